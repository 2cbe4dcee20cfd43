/*
 * Lets a RelativeLayout carry a height of its own, parsed in pixels from its layout_height
 * attribute. That height is forced as an exact height only when the parent measures with an
 * UNSPECIFIED, zero height spec. scale keeps the stored height proportional to the current scale
 * factor.
 */
package com.dorlatec.iitgo.rdesktop;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Widget can scale it's height.
 */
class FixedRelativeLayout extends RelativeLayout implements Scalable {
    /**
     * -1 means no usable height was parsed; measuring is then left entirely to RelativeLayout.
     */
    private int height = -1;
    private float currentScaleFactor = 1f;

    public FixedRelativeLayout(Context context) {
        super(context);
    }

    public FixedRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor preview, attribute parsing is skipped and the height stays -1.
        if (isInEditMode()) return;
        Resources rsrc = context.getResources();
        float density = rsrc.getDisplayMetrics().density;
        int count = attrs.getAttributeCount();
        for (int i = 0; i < count; i++) {
            String name = attrs.getAttributeName(i);
            String value = attrs.getAttributeValue(i);
            if (value != null && "layout_height".equals(name)) {
                float height = -1.0f;
                // Only values containing "dip" or "px" are parsed; anything else leaves -1.
                // Example: "48dip" at density 2 gives 96 px.
                int index = value.indexOf("dip");
                if (index != -1) {
                    try {
                        height = Float.parseFloat(value.substring(0, index));
                    } catch (NumberFormatException ex) {
                        // ignore
                    }
                    if (height != -1) {
                        this.height = (int) (density * height);
                    }
                }
                index = value.indexOf("px");
                if (index != -1) {
                    try {
                        height = Float.parseFloat(value.substring(0, index));
                    } catch (NumberFormatException ex) {
                        // flush through
                    }
                    if (height != -1) {
                        this.height = (int) (1.0f * height);
                    }
                }
                // Only the first layout_height attribute is considered.
                break;
            }
        }
    }

    @Override
    public void scale(float factor) {
        // Scaling is relative to the previous factor and truncated to int at each step. Example:
        // 96 at factor 1, then scale(1.5) gives 144, then scale(0.75) applies 0.5 and gives 72.
        float delta = factor / currentScaleFactor;
        if (delta != 1.0f && height != -1) {
            height *= delta;
        }

        currentScaleFactor = factor;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        // Every other spec combination is passed to RelativeLayout unchanged.
        if (heightSize == 0 && heightMode == MeasureSpec.UNSPECIFIED) {
            if (height != -1) {
                heightMode = MeasureSpec.EXACTLY;
                heightSize = height;
            }
        }
        super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, widthMode),
                MeasureSpec.makeMeasureSpec(heightSize, heightMode));
    }
}
