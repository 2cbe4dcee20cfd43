/*
 * A RelativeLayout that reports its rectangle in screen coordinates to one listener. The rectangle
 * is recomputed and reported after a changed layout, a size change or a call to
 * notifyBoundsChanged. notifyOffscreen reports the same size moved far off screen. Every report is
 * skipped unless the view is VISIBLE, and ScaleLayoutTraits scales the children once inflation
 * finishes.
 */
package com.dorlatec.iitgo.rdesktop;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

class BoundsChangeRelativeLayout extends RelativeLayout {
    public static interface OnBoundsChangedListener {
        void onBoundsChanged(Rect bounds);
    }

    private OnBoundsChangedListener listener = null;

    /**
     * Last computed screen position and size, shared by every reporting method.
     */
    private int x;
    private int y;
    private int width;
    private int height;
    private ScaleLayoutTraits traits;

    public BoundsChangeRelativeLayout(Context context) {
        super(context);
        traits = new ScaleLayoutTraits(this, context, null);
    }

    public BoundsChangeRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        traits = new ScaleLayoutTraits(this, context, attrs);
    }

    public Rect getBounds() {
        // Passes the stored size back in, so only the screen position is refreshed.
        calculateBounds(width, height);
        return new Rect(x, y, x + width, y + height);
    }

    private void calculateBounds(int width, int height) {
        int[] loc = new int[2];
        getLocationOnScreen(loc);
        x = loc[0];
        y = loc[1];

        this.width = width;
        this.height = height;

    }

    public void setOnBoundsChangedListener(OnBoundsChangedListener listener) {
        this.listener = listener;
    }

    public void notifyBoundsChanged() {
        calculateBounds(getMeasuredWidth(), getMeasuredHeight());
        if (listener != null && getVisibility() == View.VISIBLE) {
            listener.onBoundsChanged(getBounds());
        }
    }

    public void notifyOffscreen() {
        // With a width of 300 and a height of 200, the reported rect runs from 50000,50000 to
        // 50300,50200; x and y stay there until the next recalculation.
        x = 50000;
        y = 50000;
        if (listener != null && getVisibility() == View.VISIBLE) {
            listener.onBoundsChanged(new Rect(x, y, x + width, y + height));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (changed) {
            calculateBounds(r - l, b - t);
            if (listener != null && getVisibility() == View.VISIBLE) {
                listener.onBoundsChanged(getBounds());
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        calculateBounds(w, h);
        if (listener != null && getVisibility() == View.VISIBLE) {
            listener.onBoundsChanged(getBounds());
        }
    }

    @Override
    protected void onFinishInflate() {
        // Scales the children before super.onFinishInflate runs.
        traits.scaleViewGroup(this);
        super.onFinishInflate();
    }
}
