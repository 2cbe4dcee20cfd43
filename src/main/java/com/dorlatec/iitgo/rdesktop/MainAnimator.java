package com.dorlatec.iitgo.rdesktop;

import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * Holds the screens of UIScreens as its children and shows one at a time. It may be called from
 * the UI thread and from the worker thread; the view work is done on the UI thread.
 *
 * perform() runs on the worker thread: it waits on the shared sync object for the actions the
 * screens hand it (setAction and notifyAction) and runs them there, holding the sync object, so
 * that a notify or quit that comes while an action runs waits for the next wait() and is not lost.
 * A wake-up with no action pending is a quit().
 */
class MainAnimator extends FrameLayout {

	private final UIScreens ctx;
	private final Object sync = new Object();
	private final ArrayList<Screen> screens = new ArrayList<Screen>();
	private ScreenParams params;
	private volatile Screen displayed;

	MainAnimator(UIScreens ctx) {
		super(ctx);
		this.ctx = ctx;
	}

	void setParams(ScreenParams params) {
		this.params = params;
	}

	Screen getDisplayedChild() {
		return displayed;
	}

	void setBounds(int width, int height) {
		requestLayout();
		if (getBackground() != null) {
			getBackground().invalidateSelf();
		}
	}

	void setDisplayedChild(Screen screen) {
		show(screen, 0, null, null, false, null);
	}

	void setDisplayedChild(Screen screen, int state) {
		show(screen, state, null, null, false, null);
	}

	void setDisplayedChild(Screen screen, int state, Runnable after) {
		show(screen, state, null, null, false, after);
	}

	void setDisplayedChild(Screen screen, int state, Animation in, Animation out) {
		show(screen, state, in, out, false, null);
	}

	/**
	 * With self true the screen, already shown, turns out of view and back in its new state.
	 */
	void setDisplayedChild(Screen screen, int state, Animation in, Animation out, boolean self) {
		show(screen, state, in, out, self, null);
	}

	/**
	 * Going back is shown without an animation.
	 */
	void setDisplayedChildBack(Screen screen) {
		show(screen, 0, null, null, false, null);
	}

	void setDisplayedChildBack(Screen screen, int state) {
		show(screen, state, null, null, false, null);
	}

	private void show(final Screen screen, final int state, final Animation in, final Animation out,
			final boolean self, final Runnable after) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			showNow(screen, state, in, out, self, after);
		} else {
			ctx.runOnUiThread(new Runnable() {
				public void run() {
					showNow(screen, state, in, out, self, after);
				}
			});
		}
	}

	private void showNow(final Screen screen, final int state, final Animation in, Animation out,
			boolean self, final Runnable after) {
		final Screen old = displayed;
		screen.setParams(params);
		screen.setSync(sync);
		synchronized (screens) {
			if (!screens.contains(screen)) {
				screens.add(screen);
			}
		}
		final View view = screen.getView();
		if (view.getParent() == null) {
			addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		displayed = screen;
		if (self && old == screen && out != null) {
			out.setAnimationListener(new EndAnimationListener() {
				public void onAnimationEnd(Animation animation) {
					enter(screen, state, in, after);
				}
			});
			view.startAnimation(out);
			return;
		}
		if (old != null && old != screen) {
			old.giveFocus();
			final View oldView = old.getView();
			if (oldView != null) {
				if (out != null) {
					out.setAnimationListener(new EndAnimationListener() {
						public void onAnimationEnd(Animation animation) {
							if (displayed != old) {
								oldView.setVisibility(View.GONE);
							}
						}
					});
					oldView.startAnimation(out);
				} else {
					oldView.setVisibility(View.GONE);
				}
			}
		}
		enter(screen, state, in, after);
	}

	private void enter(final Screen screen, int state, Animation in, Runnable after) {
		final View view = screen.getView();
		view.setVisibility(View.VISIBLE);
		screen.setViewState(state);
		if (in != null) {
			in.setAnimationListener(new EndAnimationListener() {
				public void onAnimationEnd(Animation animation) {
					screen.onEnterEnd();
				}
			});
			view.startAnimation(in);
		} else {
			screen.onEnterEnd();
		}
		view.requestFocus();
		if (after != null) {
			after.run();
		}
	}

	private Runnable takeAction() {
		synchronized (screens) {
			for (Screen screen : screens) {
				Runnable action = screen.getAction();
				if (action != null) {
					return action;
				}
			}
		}
		return null;
	}

	/**
	 * Runs the screens' actions until a screen quits (true) or the thread is interrupted (false).
	 */
	boolean perform(ScreenParams p) {
		params = p;
		synchronized (sync) {
			try {
				while (!Thread.currentThread().isInterrupted()) {
					Runnable action = takeAction();
					while (action != null) {
						action.run();
						action = takeAction();
					}
					sync.wait();
					action = takeAction();
					if (action == null) {
						return true;
					}
					action.run();
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return false;
		}
	}
}
