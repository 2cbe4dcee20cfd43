/*
 * An EditText whose three constructors each write a verbose log line under the tag "HeaderTitle"
 * and then call an empty init method.
 */
package com.dorlatec.iitgo.rdesktop;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.EditText;

class HeaderTitle extends EditText {
	
	public HeaderTitle(Context context) {
		super(context);
		Log.v("HeaderTitle", "sup");
		init();	
	}

	public HeaderTitle(Context context, AttributeSet attrs) {
		super(context, attrs);
		Log.v("HeaderTitle", "sup2");
		init();
	}
	
	public HeaderTitle(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Log.v("HeaderTitle", "sup3");
		init();
	}
	private void init() {
	}

}
