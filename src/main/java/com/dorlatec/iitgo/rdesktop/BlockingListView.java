/*
 * A PullToRefresh list that, while blocked, swallows touch, trackball and key-up input and keeps a
 * chosen row in view. The selected position is set from outside. setBlocked, onLayout and
 * onSizeChanged scroll to it, and the back key clears the adapter's selection instead of being
 * passed on.
 */
package com.dorlatec.iitgo.rdesktop;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

class BlockingListView extends PullToRefresh {

	/**
	 * -1 means there is no row to keep in view.
	 */
	private int selectedPosition = -1;

	public BlockingListView(Context context) {
		super(context);
		init();
	}

	public BlockingListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
	}

	@Override
	public boolean isBlocked() {
		return super.isBlocked();
	}

	public void setSelectedPosition(int selectedPosition) {
		this.selectedPosition = selectedPosition;
	}

	@Override
	public void setBlocked(boolean blocked) {
		// Scrolls only on the switch from unblocked to blocked, not when the list is already
		// blocked.
		if (blocked && !super.isBlocked() && selectedPosition != -1) {
			smoothScrollToPosition(selectedPosition);
		}

		super.setBlocked(blocked);
	}

	public boolean onBackKey() {
		if (super.isBlocked()) {
			((ComputerListAdapter) getAdapter()).unselectAll();
			return true;
		}
		return false;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (super.isBlocked()) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				return onBackKey();
			}
			// Every other key-up is consumed while blocked.
			return true;
		} else {
			return super.onKeyUp(keyCode, event);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (super.isBlocked()) {
			return true;
		} else {
			return super.onTouchEvent(event);
		}
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		if (super.isBlocked()) {
			return true;
		} else {
			return super.onTrackballEvent(event);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (changed) {
			if (selectedPosition != -1) {
				smoothScrollToPosition(selectedPosition);
			}
		}

	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (selectedPosition != -1) {
			smoothScrollToPosition(selectedPosition);
		}
	}

}
