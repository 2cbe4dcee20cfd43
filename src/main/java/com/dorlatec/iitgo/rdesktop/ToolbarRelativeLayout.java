/*
 * RelativeLayout that hands scaling to ScaleLayoutTraits and reports that object's scale factor
 * capped at 1, so it never reports enlargement.
 */
package com.dorlatec.iitgo.rdesktop;

import android.content.Context;
import android.widget.RelativeLayout;

class ToolbarRelativeLayout extends RelativeLayout implements ScaledLayoutMarker {

	ScaleLayoutTraits traits;

	public ToolbarRelativeLayout(Context context) {
		super(context);

		traits = new ScaleLayoutTraits(this, context, null);
	}

	public void scale() {
		traits.scaleViewGroup(this);
	}

	public float getScaleFactor() {
		float f = traits.getScaleFactor();
		return (f < 1f) ? f : 1f;
	}
}
