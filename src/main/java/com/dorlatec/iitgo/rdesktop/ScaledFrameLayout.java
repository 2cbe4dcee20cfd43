/*
 * Frame layout that, once inflated, scales its children's text, padding, fixed sizes and margins
 * by the factor from ScaleLayoutTraits.
 */
package com.dorlatec.iitgo.rdesktop;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

class ScaledFrameLayout extends FrameLayout implements ScaledLayoutMarker {
	
	ScaleLayoutTraits traits;
	
	public ScaledFrameLayout(Context ctxt, AttributeSet as) {
		super(ctxt,as);
		traits = new ScaleLayoutTraits(this, ctxt, as);
	}
	@Override
	protected void onFinishInflate() {
		traits.scaleViewGroup(this);
		super.onFinishInflate();
	}

}
