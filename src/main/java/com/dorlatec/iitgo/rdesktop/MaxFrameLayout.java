/*
 * Caps the size this FrameLayout is offered by its parent at a pixel maximum width and height read
 * from XML attributes. onMeasure rewrites the incoming measure specs before the normal FrameLayout
 * measuring runs. scale() keeps the caps in step with a changing scale factor by multiplying them
 * by the ratio of the new factor to the last one, then asks for a new layout.
 */
package com.dorlatec.iitgo.rdesktop;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.dorlatec.iitgo.R;

class MaxFrameLayout extends FrameLayout implements Scalable {

    /**
     * -1 means no cap. It stays -1 when the attribute is absent and is never scaled.
     */
    private int maxWidth = -1;
    private int maxHeight = -1;
    /**
     * Set during field initialisation, after the super constructor and before parseAttrs, so every
     * later method can see it. In the layout editor no attributes are read and measuring passes
     * straight through.
     */
    private final boolean inEditMode = isInEditMode();
    /**
     * The factor the caps currently reflect, so scale() can work from the ratio instead of from
     * the XML values.
     */
    private float currentScaleFactor = 1f;

    public MaxFrameLayout(Context context) {
        super(context);
    }

    public MaxFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        parseAttrs(context, attrs);
    }

    public MaxFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        parseAttrs(context, attrs);
    }

    /**
     * Reads index 0 as the width cap and index 1 as the height cap. The current -1 is passed as
     * the default, so a missing attribute leaves that side uncapped. The TypedArray is recycled
     * once both values are read.
     */
    private void parseAttrs(Context context, AttributeSet attrs) {
        if (inEditMode) {
            return;
        }
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MaxFrameLayout);
        maxWidth = a.getDimensionPixelSize(0, maxWidth);
        maxHeight = a.getDimensionPixelSize(1, maxHeight);
        a.recycle();
    }

    /**
     * Only a spec larger than the cap is changed. Example: the parent offers AT_MOST 1200 and
     * maxWidth is 800, so the child gets EXACTLY 800. The layout then fills the cap rather than
     * wrapping its content. Smaller specs keep their own mode and size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (inEditMode) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        // Height and width are handled the same way and independently, so one side can be clamped
        // while the other is not.
        if ((maxHeight != -1) && (heightSpecSize > maxHeight)) {
            heightSpecSize = maxHeight;
            heightSpecMode = MeasureSpec.EXACTLY;
        }
        if ((maxWidth != -1) && (widthSpecSize > maxWidth)) {
            widthSpecSize = maxWidth;
            widthSpecMode = MeasureSpec.EXACTLY;
        }
        super.onMeasure(MeasureSpec.makeMeasureSpec(widthSpecSize, widthSpecMode), MeasureSpec.makeMeasureSpec(heightSpecSize, heightSpecMode));
    }

    /**
     * Calls are relative, so scale(2) followed by scale(1) takes a 300 px cap to 600 and then back
     * to 300. requestLayout is needed because the new caps only take effect in the next onMeasure.
     */
    @Override
    public void scale(float scaleFactor) {
        float factor = scaleFactor / currentScaleFactor;
        if (factor != 1) {
            if (maxWidth != -1) {
                // The compound assignment truncates to int. For example, 101 times 1.5 gives
                // 151.5, which is stored as 151, so rounding can drift over repeated scaling.
                maxWidth *= factor;
            }
        }
        if (factor != 1) {
            if (maxHeight != -1) {
                maxHeight *= factor;
            }
        }
        currentScaleFactor = scaleFactor;
        requestLayout();
    }
}
