package com.dorlatec.iitgo.rdesktop;

/**
 * A screen of UIScreens, with the activity's MainAnimator at hand.
 */
class AbstractScreen extends Screen {
	protected final MainAnimator mainAnimator;
	protected final boolean domobile;

	AbstractScreen(UIScreens ctx, int screenId, int layoutId) {
		super(ctx, screenId, layoutId);
		this.mainAnimator = ctx.mainAnimator;
		this.domobile = Config.domobile;
	}
}
