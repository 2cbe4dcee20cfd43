/*
 * A FrameLayout that draws a BorderHelper border over its contents. It gives the helper the layout
 * bounds on each changed layout. It re-reads the display size at construction, on attach and after
 * configuration changes, because the helper's tablet check depends on orientation.
 */
package com.dorlatec.iitgo.rdesktop;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.FrameLayout;

class BorderFrameLayout extends FrameLayout {

	private BorderHelper borderHelper;

	public BorderFrameLayout(Context context, AttributeSet attrs) {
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
		// Called after super.draw so the border sits over the children.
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

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		borderHelper.saveDisplaySize();
	}

}
