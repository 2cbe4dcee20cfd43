/*
 * LinearLayout whose startAnimation sets inAnimation and installs an end listener. setVisibility
 * reads inAnimation to decide whether GONE is deferred, and the listener applies a deferred GONE
 * when the animation ends.
 */
package com.dorlatec.iitgo.rdesktop;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.LinearLayout;

class AnimatingLayout1 extends LinearLayout {
    private boolean pendingGone = false;
    private boolean inAnimation = false;

    public AnimatingLayout1(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setVisibility(int visibility) {
        // While animating, hide without removing from layout; go GONE once the animation ends
        if (visibility == View.GONE && inAnimation) {
            super.setVisibility(INVISIBLE);
            pendingGone = true;
        } else {
            // Any other visibility cancels a pending GONE. For example, setting VISIBLE during the
            // animation keeps the view visible after it ends.
            pendingGone = false;
            super.setVisibility(visibility);
        }
    }

    @Override
    public void startAnimation(Animation animation) {
        if (animation != null) {
            // This listener replaces any listener already set on the animation. It calls
            // super.setVisibility so the pending GONE is applied directly instead of being
            // deferred again.
            animation.setAnimationListener(new EndAnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    inAnimation = false;
                    if (pendingGone) {
                        AnimatingLayout1.super.setVisibility(View.GONE);
                        pendingGone = false;
                    }
                }
            });
        }
        inAnimation = true;
        super.startAnimation(animation);
    }
}
