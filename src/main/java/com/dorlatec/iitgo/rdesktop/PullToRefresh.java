package com.dorlatec.iitgo.rdesktop;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * List that asks its listener to refresh when it is pulled down from its top. No header view is
 * added, so the adapter and the item positions stay those of the caller.
 */
class PullToRefresh extends ListView {

	interface OnRefreshListener {
		void onRefresh();
	}

	/** Distance in dp the list must be pulled down from its top. */
	private static final float PULL_DISTANCE = 80;

	private OnRefreshListener onRefreshListener;
	private boolean blocked;
	private boolean refreshing;
	private float downY = -1;

	public PullToRefresh(Context context) {
		super(context);
	}

	public PullToRefresh(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		onRefreshListener = listener;
	}

	public void onRefreshComplete() {
		refreshing = false;
	}

	public boolean isBlocked() {
		return blocked;
	}

	public void setBlocked(boolean blocked) {
		this.blocked = blocked;
	}

	private boolean atTop() {
		return getChildCount() == 0
				|| (getFirstVisiblePosition() == 0 && getChildAt(0).getTop() >= getPaddingTop());
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = atTop() ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_UP:
			if (downY >= 0 && !refreshing && !blocked && onRefreshListener != null
					&& ev.getY() - downY > PULL_DISTANCE * getResources().getDisplayMetrics().density) {
				refreshing = true;
				onRefreshListener.onRefresh();
			}
			downY = -1;
			break;
		case MotionEvent.ACTION_CANCEL:
			downY = -1;
			break;
		}
		return super.onTouchEvent(ev);
	}
}
