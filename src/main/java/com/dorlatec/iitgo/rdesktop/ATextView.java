/*
 * Text view that reads the bold text style from its XML attributes. Outside the layout editor, and
 * unless Config.domobile is set, it applies a typeface loaded once from an asset and shared by
 * every instance.
 */
package com.dorlatec.iitgo.rdesktop;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

class ATextView extends TextView {
    private boolean bold;
    private static Typeface font;

    public ATextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray texts = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.textStyle});
        int style = texts.getInt(0, 0);
        // Only a style of exactly BOLD sets the flag, so BOLD|ITALIC (value 3) leaves it false.
        if (style == Typeface.BOLD)
            bold = true;

        texts.recycle();
        initFont();
    }

    private void initFont() {
        if (isInEditMode()) {
            return;
        }

        if (!Config.domobile) {
            try {
                if (font == null) {
                    synchronized (ATextView.class) {
                        // This is checked again inside the class lock so that only one thread
                        // creates the shared typeface; a failed load leaves the default typeface
                        // in place.
                        if (font == null) {
                            font = Typeface.createFromAsset(getContext().getAssets(), "ffff.dat");
                        }
                    }
                }

                if (font != null) {
                    setTypeface(font, bold ? Typeface.BOLD : Typeface.NORMAL);
                }
            } catch (Exception ignore) {
            }
        }
    }
}
