/*
 * Sets a floor on the size a LinearLayout is offered, using pixel minimums for width and height
 * read from XML. Too-small specs are raised to the minimum before normal measuring. scale()
 * multiplies the minimums by the ratio between successive scale factors and requests a new layout.
 */
package com.dorlatec.iitgo.rdesktop;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.dorlatec.iitgo.R;

class MinLinearLayout extends LinearLayout implements Scalable {

    /**
     * -1 means there is no minimum for that side.
     */
    private int minWidth = -1;
    private int minHeight = -1;
    private final boolean inEditMode = isInEditMode();
    private float currentScaleFactor = 1f;

    public MinLinearLayout(Context context) {
        super(context);
    }

    public MinLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        parseAttrs(context, attrs);
    }

    /**
     * Reads the MinFrameLayout styleable, with index 0 as width and index 1 as height. A missing
     * attribute keeps -1.
     */
    private void parseAttrs(Context context, AttributeSet attrs) {
        if (inEditMode) {
            return;
        }
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MinFrameLayout);
        minWidth = a.getDimensionPixelSize(0, minWidth);
        minHeight = a.getDimensionPixelSize(1, minHeight);
        a.recycle();
    }

    /**
     * An offered size below the minimum is raised to it and made EXACTLY. Example: AT_MOST 200
     * with minHeight 300 becomes EXACTLY 300, so the view can end up larger than its parent
     * offered. Larger specs pass through unchanged.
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
        // This also applies to an UNSPECIFIED spec whose size is 0, which becomes EXACTLY at the
        // minimum.
        if ((minHeight != -1) && (heightSpecSize < minHeight)) {
            heightSpecSize = minHeight;
            heightSpecMode = MeasureSpec.EXACTLY;
        }
        if ((minWidth != -1) && (widthSpecSize < minWidth)) {
            widthSpecSize = minWidth;
            widthSpecMode = MeasureSpec.EXACTLY;
        }
        super.onMeasure(MeasureSpec.makeMeasureSpec(widthSpecSize, widthSpecMode), MeasureSpec.makeMeasureSpec(heightSpecSize, heightSpecMode));
    }

    /**
     * Only the ratio to the last factor is applied. For example, scale(1.5) after scale(1)
     * multiplies by 1.5, and a later scale(1) multiplies by about 0.667.
     */
    @Override
    public void scale(float scaleFactor) {
        float factor = scaleFactor / currentScaleFactor;
        if (factor != 1) {
            if (minWidth != -1) {
                // Half a pixel is added before scaling and the result is truncated. For example,
                // 200 at a factor of 1.5 becomes 300.75, which is stored as 300.
                minWidth = (int) ((minWidth + 0.5f) * factor);
            }
        }
        if (factor != 1) {
            if (minHeight != -1) {
                minHeight = (int) ((minHeight + 0.5f) * factor);
            }
        }
        currentScaleFactor = scaleFactor;
        requestLayout();
    }
}
