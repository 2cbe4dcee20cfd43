package com.dorlatec.iitgo.rdesktop;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The password field of the login screen, inflated from layout XML.
 */
class PEditText extends EditText {
	public PEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PEditText(Context context) {
		super(context);
	}
}
