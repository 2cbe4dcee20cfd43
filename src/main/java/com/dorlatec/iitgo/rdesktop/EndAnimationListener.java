package com.dorlatec.iitgo.rdesktop;

import android.view.animation.Animation;

/**
 * Animation listener for code that only needs the end of an animation.
 */
abstract class EndAnimationListener implements Animation.AnimationListener {
	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
