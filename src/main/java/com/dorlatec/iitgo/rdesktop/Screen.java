/*
 * Each Screen wraps a layout inflated for an activity and is registered in a static table keyed by
 * the activity's hash code and a screen id, so screens can be looked up by id and torn down
 * together in recycleScreens. initialize() runs onCreate once on first use, and setViewState
 * passes each state change to onStateChanged and then applies any pending keyboard request
 * recorded by showKeyboard. A Runnable is handed between threads through setAction, notifyAction,
 * getAction and quit, all synchronized on an object given by setSync, which must be set before any
 * of them is used. Static helpers build HTML fragments whose inline styles come from font sizes
 * and margins that scaleWeb rescales.
 */
package com.dorlatec.iitgo.rdesktop;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.dorlatec.iitgo.R;

class Screen {
	/**
	 * Outer key is the activity's hashCode(), inner key is the screen id; every access locks this
	 * map.
	 */
	private static SparseArray<SparseArray<Screen>> list =
			new SparseArray<SparseArray<Screen>>();
	/**
	 * Cleared after the first input-method result arrives, so only that first result can set the
	 * hardware keyboard flag.
	 */
	private static boolean queryHwKeyboard = true;
	private static ResultReceiver resultReceiver =
			new ResultReceiver(null) {
				@Override
				protected void onReceiveResult(final int resultCode, final Bundle resultData) {
					if (!queryHwKeyboard) {
						return;
					}
					// A result other than SHOWN or UNCHANGED_SHOWN means the soft keyboard was not
					// displayed, which is taken as a sign that a hardware keyboard is attached.
					if (!(resultCode == InputMethodManager.RESULT_UNCHANGED_SHOWN
							|| resultCode == InputMethodManager.RESULT_SHOWN)) {
						UIScreens.hwkeyboardPresent = true;
					}
					queryHwKeyboard = false;
				}
	};

    /**
     * Shared by all screens; scaleWeb multiplies these values in place, so they always reflect
     * currentScaleFactor.
     */
    private static Screen.WebProperties webProperties = new Screen.WebProperties();
    private static String fontFamily;
	private static String color;
	private static String titleStyle;
	private static String descrStyle;
	private static String listStyle;
    public static float currentScaleFactor = 1.0F;
    /**
     * Pairs of (search, replacement) read two at a time by toHtml.
     */
    private static String[] map;

    /**
     * Monitor for action handoff; getAction, setAction, notifyAction and quit lock on it, so it
     * must be non-null before they run.
     */
    private Object syncObj = null;
	private Object params = null;
	private Runnable action = null;

	/**
	 * Last state passed to setViewStateInternal.
	 */
	private int state = 0;
    /**
     * True only for placeholders created by findById; such screens have no view or activity, and
     * their onCreate throws.
     */
    private boolean stub = false;

	/**
	 * Guards one-time initialization and teardown in recycleScreens.
	 */
	private final Object localSync = new Object();
	private Screen nextScreen = null;
	private int nextState = 0;

	/**
	 * Pending keyboard request; null means nothing to show or hide.
	 */
	private FocusState focusState = null;

    public View view;
    private Activity ctx;
	private boolean initialized;

	private int resourceId;

	private int screenId;

	/**
	 * Set by the base onCreate so initialize() can detect a subclass override that skipped
	 * super.onCreate().
	 */
	private boolean superOnCreateCalled = false;

	/**
	 * Immutable snapshot of one keyboard request: whether to show or hide it, which text fields it
	 * covers, and whether the first field should be left unfocused.
	 */
	private static class FocusState {
		final boolean showKeyboard;
		final TextView[] controls;
		final boolean dontFocus;

		public FocusState(boolean showKeyboard, TextView[] controls) {
			this.showKeyboard = showKeyboard;
			this.controls = controls;
			dontFocus = false;
		}

		public FocusState(boolean showKeyboard, TextView[] controls, boolean dontFocus) {
			this.showKeyboard = showKeyboard;
			this.controls = controls;
			this.dontFocus = dontFocus;
		}

		/**
		 * Yields e.g. "[true 2 control(s)]"; a null control array counts as 0.
		 */
		@Override
		public String toString() {
			return new StringBuilder()
					.append('[')
					.append(showKeyboard)
					.append(' ')
					.append(controls == null ? 0 : controls.length)
					.append(" control(s)]")
					.toString();
		}
	}

	/**
	 * Creates a stub screen for the given screen id.
     *
	 * Used by findById().
	 */
	private Screen(final int screenId) {
		// The view and context stay null, so recycleScreens skips the view steps and onDestroy for
		// this screen.
		this.screenId = screenId;
	    stub = true;
    }

    /**
     * The layout is inflated eagerly here, but onCreate is deferred until initialize().
     */
    public Screen(Activity ctx, int screenId, int resourceId) {
        this.ctx = ctx;
		initialized = false;
		this.resourceId = resourceId;
		this.screenId = screenId;

        view = View.inflate(ctx, resourceId, null);
        if (view == null) {
            throw new RuntimeException("View was not found in resource");
        }
        // The tag lets code holding only the View get back to its Screen; recycleScreens clears
        // it.
        view.setTag(this);
		setBackListener();

		final int hashCode = ctx.hashCode();
		synchronized (list) {
			SparseArray<Screen> screensList = list.get(hashCode);
			if (screensList == null) {
				screensList = new SparseArray<Screen>(20);
				list.put(hashCode, screensList);
			}
			// A second Screen with the same id for the same activity throws, and so does one whose
			// id findById already filled with a stub.
			final Screen s = screensList.get(screenId);
			if (s != null) {
				throw new RuntimeException("Screen " + UIScreens.getNameById(R.id.class, screenId) + " already defined");
			}
			screensList.put(screenId, this);
		}
		view.setKeepScreenOn(true);
    }

	/**
	 * Detaches the activity's screens from the table while holding the lock, then tears each one
	 * down outside it so onDestroy runs without blocking other lookups.
	 */
	public static final void recycleScreens(final Activity ctx) {
		final int hashCode = ctx.hashCode();
		final int len;
		final Screen[] screens;
		synchronized (list) {
			final SparseArray<Screen> screensList = list.get(hashCode);
			if (screensList == null) {
				return;
			}
			len = screensList.size();
			screens = new Screen[len];
			if (len > 0) {
				for (int i = 0; i < len; ++i) {
					screens[i] = screensList.valueAt(i);
				}
                // Emptying and removing the entry means later findById calls for this activity
                // throw.
                screensList.clear();
				list.remove(hashCode);
			}
		}
		if (len != 0) {
			for (int i = 0; i < len; ++i) {
				final Screen screen = screens[i];
				synchronized (screen.localSync) {
					final View view = screen.view;
					if (view != null) {
						// Only a screen whose view is currently inside a MainAnimator can own the
						// soft keyboard, so only it is asked to hide the keyboard before
						// destruction.
						final ViewParent par = view.getParent();
						if (par != null && par instanceof MainAnimator) {
							screen.giveFocus();
						}
					}
					// onDestroy is skipped for screens never initialized, so it only runs after a
					// matching onCreate.
					if (screen.initialized) {
						screen.onDestroy();
					}
					if (view != null) {
						view.setTag(null);
					}
					screen.view = null;
				}
			}
		}
	}


	/**
	 * Double-checked under localSync so onCreate runs at most once even if several threads call
	 * this.
	 */
	public final void initialize() {
		if (!initialized) {
			synchronized (localSync) {
				if (!initialized) {
					// Set before onCreate so a nested initialize() call from within onCreate
					// returns at once; if onCreate throws, the flag stays true and onCreate is not
					// retried.
					initialized = true;

					onCreate(view);

					if (!superOnCreateCalled) {
						throw new RuntimeException("super.onCreate() is not called in '" + screenId + '\'');
					}
				}
			}
		}
	}

	/**
	 * Finds the Screen instance by id, creating a stub if none is registered.
	 *
	 * @param screenId Id of the screen.
	 */
	public static final Screen findById(Activity ctx, int screenId) {
		final int hashCode = ctx.hashCode();
        synchronized (list) {
			final SparseArray<Screen> screensList = list.get(hashCode);
			if (screensList == null) {
				throw new RuntimeException("Activity for screen " + UIScreens.getNameById(R.id.class, screenId) + " does not exist");
			}
			Screen screen = screensList.get(screenId);
			if (screen == null) {
				// The stub takes the slot, so constructing the real Screen with this id afterwards
				// throws "already defined"; real screens must be created before any lookup of
				// their id.
				screen = new Screen(screenId);
				screensList.put(screenId, screen);
			}
			return screen;
        }
    }

	public final View getView() {
		return view;
	}

    /**
     * Throws instead of returning null and hooks the back-key listener onto the child, which only
     * takes effect when the child is focusable; the cast is unchecked, so a wrong T fails at the
     * caller.
     */
    public final <T extends View> T findViewById(int id) {
		View child = view.findViewById(id);
		if (child == null) {
			throw new RuntimeException("View was not found in resource");
		}
		setBackListener(child);
        return (T) child;
    }

	/**
	 * Sets back button listener to containing view.
     *
     * Must be called after view= resource declared.
     * Otherwise will not work.
	 */
	public final void setBackListener() {
		// The root must be focusable for key events to reach the listener, and the second overload
		// only attaches it to focusable views.
		view.setFocusable(true);
		view.setFocusableInTouchMode(true);

		setBackListener(view);
	}

	/**
	 * Sets back button listener to <code>view</code>.
     *
	 * Calls <code>onBackKey()</code> when pressing back button.
	 */
	protected final void setBackListener(View view) {
		if (view.isFocusable()) {
            view.setOnKeyListener(new View.OnKeyListener() {
				boolean backResult = false;
				boolean backDown = false;

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
                    // While the view is animating every key is consumed and ignored, including
                    // back.
                    if (v.getAnimation() != null && !v.getAnimation().hasEnded()) {
                        Log.d(Config.TAG, '"' + Screen.this.toString() + "\".onKey: in animation");
                        return true;
                    }
					// The search key is always consumed so it never reaches the system.
					if (keyCode == KeyEvent.KEYCODE_SEARCH) {
						return true;
					}
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
						// onBackKey runs on the down event and on an up that had no down; the up
						// after a down reuses the down's result so one press calls it once.
						// Example: DOWN calls onBackKey (true), UP returns the saved true without
						// a second call.
						if (keyEvent.getAction() == KeyEvent.ACTION_DOWN || !backDown) {
							backResult = onBackKey();
						}
						// backDown pairs the next UP with this DOWN; any non-DOWN action resets
						// it.
						if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
							backDown = true;
						} else {
							backDown = false;
						}
						return backResult;
                    }
					return false;
                }
            });
        }
    }

	private void printView(View view, int deep) {
    }

    protected final void printView(View view) {
    }

    /**
     * The stored request is applied with its own showKeyboard flag, so it always matches in
     * applyFocusState and is not skipped.
     */
    public final void setViewState(int state) {
        setViewStateInternal(state);

		if (focusState != null) {
			applyFocusState(focusState.showKeyboard);
		}
	}

	/**
	 * Lazily runs onCreate before the first state change so onStateChanged always sees a created
	 * screen.
	 */
	public final void setViewStateInternal(int state) {
		initialize();
		this.state = state;
		onStateChanged(view, state);
	}

	public final void setParams(Object params) {
		this.params = params;
	}

	/**
	 * Asks for the keyboard to be shown; it only happens if the pending request is a show request.
	 */
	public final void requestFocus() {
		view.requestFocus();
		applyFocusState(true);
	}

	/**
	 * Asks for the keyboard to be hidden; it only happens if the pending request is a hide
	 * request, such as the one left behind after a show.
	 */
	public final void giveFocus() {
		applyFocusState(false);
	}

	protected final Object getParams() {
		return params;
	}

	protected final Object getSync() {
		return syncObj;
	}

	public final void setSync(Object syncObj) {
		this.syncObj = syncObj;
	}

	/**
	 * Without a state argument the next screen is entered with state 0.
	 */
	protected final void setNextScreen(Screen screen) {
		nextScreen = screen;
		nextState = 0;
	}

	protected final void setNextScreen(Screen screen, int state) {
		nextScreen = screen;
		nextState = state;
	}

	protected final Screen getNextScreen() {
		return nextScreen;
	}

	protected final int getNextState() {
		return nextState;
	}

	/**
	 * Takes and clears the pending action atomically, so each action is returned to at most one
	 * caller.
	 */
	public final Runnable getAction() {
		synchronized (syncObj) {
			Runnable a = action;
			action = null;
			return a;
		}
	}

	protected final void setAction(Runnable action) {
		synchronized (syncObj) {
			this.action = action;
		}
	}

	/**
	 * Wakes one thread waiting on the sync object, but only when an action is pending; otherwise
	 * it just logs.
	 */
	protected final void notifyAction() {
		synchronized (syncObj) {
			if (action == null) {
				Log.d(Config.TAG, "notifyAction: no action in Screen " + toString());
			} else {
				syncObj.notify();
			}
		}
	}

	/**
	 * Drops any pending action and wakes a waiter, which then receives null from getAction.
	 */
	protected final void quit(boolean finish) {
		synchronized (syncObj) {
			if (action != null) {
				Log.d(Config.TAG, "quit: non-empty action (" + action + ") in Screen " + toString());
			}
			action = null;
			syncObj.notify();
		}
		// Only sets RESULT_OK on the activity; finishing the activity is left to other code.
		if (finish) {
			ctx.setResult(Activity.RESULT_OK);
		}
	}

	protected final void quit() {
		quit(false);
	}


    /**
     * Shortens a string longer than 20 chars to its first 19 chars
     * followed by "...". Returns an empty string for null.
     */
	protected static final String shortenString(String str) {
        if (str == null)
            return "";

        if (str.length() <= 20) {
            return str;
        }
        // Example: a 25-char string becomes its first 19 chars plus "...", 22 chars in total.
        return str.substring(0, 19) + "...";
	}

	/**
	 * Cuts a string of at least maxLen chars to its first maxLen - 1 chars followed by "...".
	 */
	protected static final String stringWithMaxLength(String str, int maxLen) {
		// A string of exactly maxLen chars is also cut: ("abcde", 5) gives "abcd...". A null str
		// throws.
		if (str.length() < maxLen)
			return str;
		else
			return str.substring(0, maxLen - 1) + "...";
	}


	/**
     * Создаёт диалог подтверждения с переданным текстом.
     *
     * @param msg Сообщение, которое будет выведено диалоге.
     * @param action Action, который будет выполнен при нажатии на кнопку "Да".
     */
    protected final Dialog makeConfirmationDialog(final String msg, final Runnable action) {
        // Uses the view's context, so this works only on a screen that has a view, not on a stub.
        Context ctx = view.getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

		String positiveBtn = ctx.getResources().getString(R.string.dlg_yes);
		String CancelBtn = ctx.getResources().getString(R.string.dlg_no);
		String title = ctx.getResources().getString(R.string.app_name_header);

		// Not cancelable, so the back key cannot close the dialog; only its buttons do.
		builder.setTitle(title).setMessage(MessageBox.breakLines(msg))
				.setCancelable(false).setPositiveButton(positiveBtn,
				new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog is dismissed before the action runs, so the action may open
                        // another dialog.
                        dialog.dismiss();
                        action.run();
                    }
               }).setNegativeButton(CancelBtn,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        // Create the AlertDialog object and return it
        return builder.create();
    }

	/**
	 * Создаёт информационный диалог с переданным текстом.
	 *
	 * @param msg Сообщение, которое будет выведено диалоге.
	 * @param action Action, который будет выполнен при нажатии на кнопку "OK".
	 */
	protected final Dialog makeInfoDialog(final String msg, final Runnable action) {
		Context ctx = view.getContext();
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

		String okBtn = ctx.getResources().getString(R.string.dlg_ok);
		String title = ctx.getResources().getString(R.string.app_name_header);

		// Like the confirmation dialog, but with a single OK button that dismisses and then runs
		// the action.
		builder.setTitle(title).setMessage(MessageBox.breakLines(msg))
				.setCancelable(false).setPositiveButton(okBtn,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						action.run();
					}
				});

		// Create the AlertDialog object and return it
		return builder.create();
	}

	/**
	 *
	 *
	 * @param show
	 *          Тип состояния (True - "Открыть клавиатуру" / False - "Закрыть клавиатуру")
	 */
	private void applyFocusState(boolean show) {
		// A request applies only when its direction matches show; a show request is then turned
		// into a hide request for the same controls, and a hide request is cleared, so each show
		// is followed by at most one hide.
		if (focusState == null) {
			return;
		}
		if (view == null) {
			return;
		}

		final boolean fsShow = focusState.showKeyboard;
		final boolean dontFocus = focusState.dontFocus;
		final TextView[] controls = focusState.controls;

		// Mismatched direction leaves the pending request untouched, so requestFocus and giveFocus
		// are ignored until the matching call comes.
		if (show != fsShow) {
			Log.d(Config.TAG, "applyFocusState: on=" + show + " show=" + fsShow);
			return;
		}

		if (fsShow) {
			focusState = new FocusState(false, focusState.controls);
		} else {
			focusState = null;
		}

		final InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (fsShow) {
			// Walks backwards so the first control is handled last and ends up with focus.
			for (int i = controls.length - 1; i >= 0; --i) {
				final TextView textField = controls[i];
				// Setting focus
				textField.setEnabled(true);
				textField.setFocusable(true);
				textField.setFocusableInTouchMode(true);
				// Only control 0 may take focus, unless dontFocus is set, but every control is
				// passed to showSoftInput with the shared receiver.
				if (i == 0) {
					if (!dontFocus) {
						textField.requestFocus();
					}
					imm.showSoftInput(textField, InputMethodManager.SHOW_IMPLICIT, resultReceiver);
				} else {
					imm.showSoftInput(textField, InputMethodManager.SHOW_IMPLICIT, resultReceiver);
				}
			}
		} else {
			// Each field is disabled after hiding so it cannot regain focus and reopen the
			// keyboard; the show branch re-enables it.
			for (TextView textField: controls) {
				imm.hideSoftInputFromWindow(textField.getWindowToken(), 0);
				// Stops stealing focus
				textField.setEnabled(false);
			}
		}
	}

	/**
	 * Пытается открыть клавиатуру для списка контролов.
	 *
	 * @param show
	 *            Открыть клавиатуру True\False
	 * @param controls
	 *            Список контролов, требующих фокусировки.
	 */
	protected final void showKeyboard(boolean show, TextView[] controls) {
		showKeyboard(show, controls, false);
	}

	/**
	 * Пытается открыть клавиатуру для списка контролов.
	 *
	 * @param show
	 *            Открыть клавиатуру True\False
	 * @param controls
	 *            Список контролов, требующих фокусировки.
	 * @param dontFocus
	 *            True - не фокусировать первое поле.
	 */
	protected final void showKeyboard(boolean show, TextView[] controls, boolean dontFocus) {
		// Only records the request; nothing is shown or hidden until setViewState, requestFocus or
		// giveFocus runs. A null array clears any pending request.
		if (controls != null) {
			focusState = new FocusState(show, controls, dontFocus);
		} else {
			focusState = null;
		}
	}

	static {
        // initWeb runs before map is set, which works because initWeb does not call toHtml.
        initWeb();
		map = new String[] { "\n", "<br />" };
	}

	/**
	 * Rebuilds every style string from webProperties and resets the colour to option 1.
	 */
	private static void initWeb() {
		fontFamily = "FONT-FAMILY: Helvetica;";
		setFontColor(1);
		listStyle = "MARGIN-LEFT: " + webProperties.leftMargin + "px";
	}

    public static void scaleWeb(float factor) {
		// Ratio of new to current factor, so repeated calls compound correctly. Example: current
		// 1.0, factor 1.5 turns title size 18 into 27; a later factor 2.0 gives ratio 2/1.5,
		// turning 27 into 36.
		float oldFactor = factor / Screen.currentScaleFactor;

		webProperties.titleFontSize = (webProperties.titleFontSize * oldFactor);
		webProperties.descrFontSize = (webProperties.descrFontSize * oldFactor);
		webProperties.leftMargin = (webProperties.leftMargin * oldFactor);
		webProperties.topPadding = (webProperties.topPadding * oldFactor);

        Screen.currentScaleFactor = factor;
		UIScreens.scaleFactor = factor;

		initWeb();
	}

	/**
	 * Base sizes in CSS pixels at scale factor 1.0; scaleWeb mutates them.
	 */
	static class WebProperties {
        float titleFontSize = 18.f;
        float descrFontSize = 18.f;
        float leftMargin = 25.f;
        float topPadding = 15.f;
    }

	/**
	 * Floats are concatenated directly, so a size of 27 appears as "27.0px".
	 */
	public static void setStyles() {
		titleStyle = fontFamily + color + "FONT-SIZE: " + webProperties.titleFontSize
                + "px; BORDER-BOTTOM:1px solid #38547D; PADDING-BOTTOM: 0px; FONT-WEIGHT: normal;";
		descrStyle = fontFamily + color + "FONT-SIZE: " + webProperties.descrFontSize + "px; PADDING: 0px 0px "
                + webProperties.topPadding + "px 0px; MARGIN: 0px;";
	}

	/**
	 * 1 selects the colour #38547D, any other value black; both rebuild the style strings.
	 */
	public static void setFontColor(int fontColor) {
		if (fontColor == 1) {
			color = "COLOR: #38547D;";
		} else {
			color = "COLOR: #000000;";
		}
		setStyles();
	}

	/**
	 * For the single "\n" pair this turns "a\nb" into "a<br />b"; an empty input gives an empty
	 * result.
	 */
	private static String toHtml(String str) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < map.length; i+=2) {
			int begin = 0;

			while (begin < str.length()) {
				int index = str.indexOf(map[i], begin);
				if (index == -1) {
					break;
				}
				b.append(str.substring(begin, index));
				b.append(map[i + 1]);
				// The search continues after the matched text, so each occurrence is replaced once
				// and not rescanned.
				begin = index + map[i].length();
			}
			// If the input ends with the search text, begin equals the length and nothing more is
			// appended.
			if (begin != str.length()) {
				b.append(str.substring(begin));
			}
		}
		return b.toString();
	}

	protected static final String makeBold(String str) {
		return "<B>" + str + "</B>";
	}

    protected static final String makeColored(String str, String color) {
        return "<p style=\"color:" + color + "\">" + str + "</p>";
    }

	protected static final String makeUnderlinedBold(String str) {
		return "<B><U>" + str + "</U></B>";
	}

	/**
	 * Numbering is chosen from the count: one item gives a plain paragraph, two or more a list
	 * labelled "1)", "2)" and so on.
	 */
	protected static final String makeHtml(String title, String... items) {
		return makeHtml(title, items != null && items.length > 1, items);
	}

	protected static final String makeHtml(String title, boolean numbered, String... items) {
        StringBuilder res = new StringBuilder();
        res.append("<HTML><BODY><meta name=\"viewport\"/>");

        if (title != null) {
            res.append("<P><SPAN style=\"")
                    .append(titleStyle)
                    .append("\"><SPAN>")
                    .append(title)
                    .append("</SPAN></SPAN></P>");
        }
		if (items != null && items.length > 0) {
			if (numbered) {
				res.append("<DIV style=\"");
				res.append(listStyle);
				res.append("\">");

				// The negative indent pulls each item's first line, with its number, back into the
				// list's left margin; tablets use a smaller pull.
				int tabSize = (UIScreens.isTablet) ? - 25 : -50;
				// Adds a line break before the list on small tablets.
				if (UIScreens.isSmallTablet) {
					res.append("</br>");
				}

				int i = 1;
				for (String item: items) {
					res.append("<P style=\"")
							.append("TEXT-INDENT: " + (tabSize) + "px;")
							.append(descrStyle)
							.append("\">")
							.append("<SPAN style=\"WIDTH: 25px; TEXT-ALIGN:right;\">" + i + ")&nbsp;</SPAN>")
							.append(toHtml(item))
							.append("</P>");
					++i;
				}
				res.append("</DIV>");
			} else {
				for (String item: items) {
					res.append("<P style=\"")
							.append(descrStyle)
							.append("\">")
							.append(toHtml(item))
							.append("</P>");
				}
			}
		}
        res.append("</BODY></HTML>");
        return res.toString();
    }

	/**
	 * Builds the same markup as makeHtml, but with activeIndex set (-1 means none) it switches the
	 * shared colour to option 1 at that item.
	 */
	protected static final String makeHtmlConcat(String title, boolean numbered, int activeIndex, String... items) {
		StringBuilder res = new StringBuilder();
		res.append("<HTML><BODY><meta name=\"viewport\"  />");

		if (title != null) {
			res.append("<P><SPAN style=\"")
					.append(titleStyle)
					.append("\"><SPAN>")
					.append(title)
					.append("</SPAN></SPAN></P>");
		}
		if (items != null && items.length > 0) {
			if (numbered) {
				res.append("<DIV style=\"");
				res.append(listStyle);
				res.append("\">");

				int tabSize = (UIScreens.isTablet) ? -25 : -50;

				int count = 0;
				int i = 1;
				for (String item: items) {
					// setFontColor rebuilds descrStyle, so the change affects this item, the items
					// after it and later calls to any HTML builder.
					if ((activeIndex != -1) && (count == activeIndex)) {
						setFontColor(1);
					}
					res.append("<P style=\"")
							.append("TEXT-INDENT: " + (tabSize) + "px;")
							.append(descrStyle)
							.append("\">")
							.append("<SPAN style=\"WIDTH: 25px; TEXT-ALIGN:right;\">" + i + ")&nbsp;</SPAN>")
							.append(toHtml(item))
							.append("</P>");
					++i;
					count++;
				}
				res.append("</DIV>");
			} else {
				int count = 0;
				for (String item: items) {
					if ((activeIndex != -1) && (count == activeIndex)) {
						setFontColor(1);
						res.append("<P style=\"")
								.append(descrStyle)
								.append("\">")
								.append(toHtml(item))
								.append("</P>");
					} else {
						res.append("<P style=\"")
								.append(descrStyle)
								.append("\">")
								.append(toHtml(item))
								.append("</P>");
					}
					count++;
				}
			}
		}
		res.append("</BODY></HTML>");
		return res.toString();
	}

	protected void onEnterEnd() {
	}

	/**
	 * Must return <code>false</code> if back button is not processed,
     * and <code>true</code> otherwise.
	 */
	protected boolean onBackKey() {
		return false;
	}

	/**
	 * Creates UI for representing view. Subclasses must call super.onCreate().
     *
     * @param view
     *            Root view of the screen.
	 */
	protected void onCreate(View view) {
        // A stub has no view, so creating its UI is refused.
        if (this.stub) {
            throw new RuntimeException("onCreate() of a stub screen '" + screenId + "' has been called");
        }
		// Checked by initialize() right after onCreate returns.
		superOnCreateCalled = true;
	}

	@Override
	public String toString() {
		return super.toString();
	}

	protected void onDestroy() {
	}

	protected void onStateChanged(View view, int state) {
	}
}
