/*
 * Does the same as a LinearLayout that MaxFrameLayout does for a FrameLayout: it caps the offered
 * width and height at pixel maximums read from XML and rescales those caps when scale() is called.
 * The only change is in the rounding, where half a pixel is added before scaling.
 */
package com.dorlatec.iitgo.rdesktop;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.dorlatec.iitgo.R;

class MaxLinearLayout extends LinearLayout implements Scalable {

    /**
     * -1 means uncapped. This value is never scaled and never compared against the offered size.
     */
    private int maxWidth = -1;
    private int maxHeight = -1;
    private final boolean inEditMode = isInEditMode();
    private float currentScaleFactor = 1f;

    public MaxLinearLayout(Context context) {
        super(context);
    }

    public MaxLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        parseAttrs(context, attrs);
    }

    /**
     * Reads the MaxFrameLayout styleable, with index 0 as width and index 1 as height. There is no
     * three-argument constructor, so this runs only when the layout is inflated with attributes.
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
     * Works from the ratio of the new factor to the previous one, so calls can be chained. Values
     * that are -1 stay uncapped.
     */
    @Override
    public void scale(float scaleFactor) {
        float factor = scaleFactor / currentScaleFactor;
        if (factor != 1) {
            if (maxWidth != -1) {
                // The 0.5 is added before the multiply, so it is scaled too. Example: 101 at a
                // factor of 1.5 gives 101.5 × 1.5 = 152.25, which is stored as 152.
                maxWidth = (int) ((maxWidth + 0.5f) * factor);
            }
        }
        if (factor != 1) {
            if (maxHeight != -1) {
                maxHeight = (int) ((maxHeight + 0.5f) * factor);
            }
        }
        currentScaleFactor = scaleFactor;
        requestLayout();
    }

    /**
     * Lowers any offered size above its cap to the cap and forces EXACTLY. Example: with AT_MOST
     * 900 and maxHeight 600, the child gets EXACTLY 600. Sizes already within the cap pass through
     * unchanged.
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
        // The two sides are checked independently, so one axis can be clamped while the other is
        // not.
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
}
