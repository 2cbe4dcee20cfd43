/*
 * Two-state toggle over one attribute with states {attr, -attr}; a negative attr flips the
 * meaning, so enabled selects the negated state.
 */
package com.dorlatec.iitgo.rdesktop;

import android.widget.ImageButton;

class ToolbarToggleButton extends ToolbarMToggleButton {

	private final boolean inverse;

	public ToolbarToggleButton(ImageButton button, int attr, boolean enable) {
		if (attr < 0) {
			inverse = true;
			attr = -attr;
			enable = !enable;
		} else {
			inverse = false;
		}
		init(button, new int[] {attr, -attr}, (enable) ? 0 : 1);
	}

	public void setState(boolean newState) {
		if (inverse) {
			super.setState((newState) ? 1 : 0);
		} else {
			super.setState((newState) ? 0 : 1);
		}
	}

}
