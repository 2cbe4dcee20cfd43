/*
 * A MaxLinearLayout that outlines itself through BorderHelper: draw paints the border after the
 * children, and changed layouts pass bounds to the helper. Attach and configuration changes
 * refresh the display size the helper tests.
 */
package com.dorlatec.iitgo.rdesktop;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.util.AttributeSet;

class BorderMaxLinearLayout extends MaxLinearLayout {

	private BorderHelper borderHelper;

	public BorderMaxLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Created in the constructor, before any layout, so draw and onLayout always find a
		// helper.
		borderHelper = new BorderHelper(this);
		borderHelper.saveDisplaySize();
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		borderHelper.drawBorder(canvas);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (changed) {
			borderHelper.setBounds(l, t, r, b);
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
