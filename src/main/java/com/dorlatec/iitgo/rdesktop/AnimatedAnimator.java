/*
 * ViewAnimator that, after its first layout, slides down from its previous top over one second
 * whenever a changed layout places it lower.
 */
package com.dorlatec.iitgo.rdesktop;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ViewAnimator;

class AnimatedAnimator extends ViewAnimator {
    private int x = -1;
    private int y = -1;
    private int width = -1;
    private int height = -1;

    public AnimatedAnimator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        Animation a = null;
        // height stays -1 until the first changed layout, so the first placement is not animated.
        if (changed && height != -1) {
            // Slide in from the previous position only when moving down
            if (y < top) {
                // Starts offset by the old top minus the new top. For example, moving from y 100
                // to top 300 starts at -200 and slides to 0.
                a = new TranslateAnimation(0, 0, y - top, 0);
            }
        }

        if (a != null) {
            a.setDuration(1000);
            a.setZAdjustment(Animation.ZORDER_TOP);
            startAnimation(a);
        }

        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            x = left;
            y = top;
            width = right - left;
            height = bottom - top;
        }
    }

    @Override
    public void setDisplayedChild(int whichChild) {
        super.setDisplayedChild(whichChild);
    }
}
