/*
 * A LinearLayout that draws a BorderHelper border on top of its children. It gives the helper new
 * bounds when layout changes and refreshes the display size on creation, on attach and on
 * configuration change.
 */
package com.dorlatec.iitgo.rdesktop;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;

class BorderLinearLayout extends LinearLayout {

	private BorderHelper borderHelper;

	public BorderLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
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
			// Only the width and height of these parent-relative bounds affect the border.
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
