/*
 * A MaxFrameLayout whose BorderHelper border is drawn over its children after super.draw. Bounds
 * go to the helper on each changed layout. The display size is re-read at construction, on attach
 * and on configuration change, so the tablet check follows orientation.
 */
package com.dorlatec.iitgo.rdesktop;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.util.AttributeSet;

class BorderMaxFrameLayout extends MaxFrameLayout {

	private BorderHelper borderHelper;

	public BorderMaxFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		borderHelper = new BorderHelper(this);
		borderHelper.saveDisplaySize();
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		borderHelper.drawBorder(canvas);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed) {
			borderHelper.setBounds(left, top, right, bottom);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		borderHelper.saveDisplaySize();
	}

	/**
	 * Rotation swaps the display's width and height, which can flip the tablet decision.
	 */
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		borderHelper.saveDisplaySize();
	}

}
