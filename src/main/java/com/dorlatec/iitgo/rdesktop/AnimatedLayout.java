/*
 * RelativeLayout that animates every changed layout after the first. It slides from its previous
 * top to its new top over one second, with bottom Z-order adjustment.
 */
package com.dorlatec.iitgo.rdesktop;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

class AnimatedLayout extends RelativeLayout {
    private int x = -1;
    private int y = -1;
    private int width = -1;
    private int height = -1;

    public AnimatedLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        Animation a = null;
        if (changed && height != -1) {
            // Slide from the previous vertical position to the new one
            a = new TranslateAnimation(0, 0, y - top, 0) {
                Interpolator interpolator;
                {
                    if (top < AnimatedLayout.this.y)
                        interpolator = new LinearInterpolator();
                    else
                        interpolator = new LinearInterpolator();
                }
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    // Feeds the animation's interpolated time through this interpolator before the
                    // translation is applied.
                    super.applyTransformation(interpolator.getInterpolation(interpolatedTime), t);
                }
            };
        }

        if (a != null) {
            a.setDuration(1000);
            a.setZAdjustment(Animation.ZORDER_BOTTOM);
            startAnimation(a);
        }

        super.onLayout(changed, left, top, right, bottom);
        // Position and size are saved after layout so the next changed layout can compute its
        // starting offset.
        if (changed) {
            x = left;
            y = top;
            width = right - left;
            height = bottom - top;
        }
    }
}
