/*
 * Single-line TextView showing the given text, left-aligned unless a Gravity value is passed.
 */
package com.dorlatec.iitgo.vstream;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

class Label extends TextView
{
	public Label(String str, Context c)
	{
		this(str, Gravity.LEFT, c);
	}
	
	public Label(CharSequence str, int align, Context c)
	{
		super(c);
		setLines(1);
		setText(str);
		setGravity(align);
	}
}
