/*
 * Switch with no added behavior; both constructors pass straight to Switch.
 */
package com.dorlatec.iitgo.rdesktop;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

class CustomSwitch extends Switch {
	public CustomSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public CustomSwitch(Context context) {
		super(context);
	}
}
