/*
 * Builds the app's shared screens, each an anonymous subclass made with an id by which the others
 * find it through findById, plus the helper that finishes a sign-in. Buttons run on the UI thread.
 * Anything that talks to the service is handed to the worker through setAction followed by
 * notifyAction, and that action then moves to the next screen through mainAnimator. Screens pass
 * the caller's return point along with setNextScreen, so Back and errors lead back there. They
 * share state through ScreenParams and the prefs fields of UIScreens, and goOn is the common end
 * of a successful host login.
 */
package com.dorlatec.iitgo.rdesktop;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.EditText;
import android.widget.TextView;

import com.dorlatec.iitgo.R;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Creates a set of screens for UIScreens. getCreator(className) makes the creator of that class
 * (the project's screens); getCreator(null) gives the creator of the common screens.
 */
class ScreenCreator {

	/** The preferences of the fill-in list: a computer's name, and name + "\n1", "\n2", "\n3" for its login. */
	static final String FILLIN_LIST = "fillin_list";

	/**
	 * A null class name gives this base creator. Any other name is loaded by reflection and needs
	 * a no-argument constructor; any failure, including a class that is not a ScreenCreator,
	 * becomes a RuntimeException.
	 */
	static ScreenCreator getCreator(String className) {
		if (className == null) {
			return new ScreenCreator();
		}
		try {
			return (ScreenCreator) Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new RuntimeException("Cannot create screen creator " + className, e);
		}
	}

	/**
	 * After the host login: the second factor when the host asks for it, else the screens quit (on
	 * the UI thread, so that the worker, which runs this, sees the wake-up).
	 */
	static void goOn(final UIScreens ctx, final AbstractScreen screen, ScreenParams params, Screen back, int backState) {
		// Only a login by typed name is kept; one picked from the list has selectedItem set.
		if (params.selectedItem == null && params.computerName != null) {
			// signed in by computer name: kept in the fill-in list, with what prefs_savecomplist_* keep
			String name = params.computerName;
			// Each kept field follows its prefs_savecomplist_* switch. Putting null removes that
			// key, so switching a field off also drops what an earlier login kept for this name.
			ctx.getSharedPreferences(FILLIN_LIST, Context.MODE_PRIVATE).edit()
					.putString(name, name)
					.putString(name + "\n1", ctx.prefs_savecomplist_userName ? params.userName : null)
					.putString(name + "\n2", ctx.prefs_savecomplist_password ? params.password : null)
					.putString(name + "\n3", ctx.prefs_savecomplist_wakeupPassword ? ctx.prefs_wakeupPassword : null)
					.commit();
		}
		// The code screen sets wasGoogleAuthPassed before it calls here again, so the second
		// factor is asked at most once per login.
		if (!params.wasGoogleAuthPassed && params.webLogin.isGoogleAuthRequired()) {
			Screen googleAuthScreen = Screen.findById(ctx, R.id.googleAuthScreen);
			googleAuthScreen.setNextScreen(back, backState);
			screen.mainAnimator.setDisplayedChild(googleAuthScreen, 0);
		} else {
			ctx.runOnUiThread(new Runnable() {
				public void run() {
					screen.quit();
				}
			});
		}
	}

	/** A list of names on the filter list's layout; picking one calls picked(). */
	abstract static class PickListScreen extends AbstractScreen {
		private final UIScreens ctx;
		private final int title;
		private ViewGroup rows;

		/**
		 * Every pick list shares the filter layout; only the title differs.
		 */
		PickListScreen(UIScreens ctx, int screenId, int title) {
			super(ctx, screenId, R.layout.complist_filter);
			this.ctx = ctx;
			this.title = title;
		}

		/** The names in the order shown. */
		abstract List<String> names();

		abstract void picked(String name);

		/** Whether the name is the one chosen, shown by its radio button; null shows no button. */
		Boolean chosen(String name) {
			// The default shows no radio buttons, as in the fill-in list.
			return null;
		}

		@Override
		protected void onCreate(View view) {
			super.onCreate(view);
			rows = (ViewGroup) findViewById(R.id.radio_group);
			findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onBackKey();
				}
			});
		}

		@Override
		protected void onStateChanged(View view, int state) {
			((TextView) findViewById(R.id.header)).setText(title);
			// The rows are rebuilt from names() on every state change, so a list shown again
			// reflects deletions and new entries.
			rows.removeAllViews();
			for (final String name : names()) {
				View row = View.inflate(ctx, R.layout.complist_filter_row, null);
				((TextView) row.findViewById(R.id.text)).setText(name);
				Boolean chosen = chosen(name);
				if (chosen == null) {
					row.findViewById(R.id.radio_btn).setVisibility(View.GONE);
				} else {
					((RadioButton) row.findViewById(R.id.radio_btn)).setChecked(chosen);
					// The button only shows the choice; taps go to the row's listener.
					row.findViewById(R.id.radio_btn).setClickable(false);
				}
				row.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						picked(name);
					}
				});
				rows.addView(row);
			}
		}

		@Override
		protected boolean onBackKey() {
			mainAnimator.setDisplayedChildBack(getNextScreen(), getNextState());
			return true;
		}
	}

	/** A list of the installed client certificates' aliases; picking one calls picked(). */
	abstract static class CertListScreen extends PickListScreen {

		CertListScreen(UIScreens ctx, int screenId, int title) {
			super(ctx, screenId, title);
		}

		@Override
		List<String> names() {
			// A null keystore gives an empty list, and so does a failure to list its aliases,
			// which is only logged.
			KeyStore keyStore = SessionManager.KeystoreManager.getInstance().readKeystore();
			List<String> aliases = new ArrayList<String>();
			try {
				if (keyStore != null) {
					aliases.addAll(Collections.list(keyStore.aliases()));
				}
			} catch (KeyStoreException e) {
				Log.w(Config.TAG, e);
			}
			// Aliases sort in plain string order, which is case-sensitive, unlike the fill-in
			// list.
			Collections.sort(aliases);
			return aliases;
		}

		@Override
		Boolean chosen(String alias) {
			// Compared this way round, a null current alias marks no row.
			return alias.equals(SessionManager.KeystoreManager.getInstance().getCertAlias());
		}

		@Override
		protected boolean onBackKey() {
			// With no return screen set there is nowhere to go back to, so the screens quit with
			// true.
			if (getNextScreen() == null) {
				quit(true); // shown after installing a certificate opened from outside: done
				return true;
			}
			return super.onBackKey();
		}
	}

	/**
	 * Creates the common screens.
	 */
	void createScreens(final UIScreens ctx) {
		// Asks the service's address when none is set, then runs the pending login.
		new AbstractScreen(ctx, R.id.inputUrlScreen, R.layout.input_url_screen) {
			EditText url;

			@Override
			protected void onCreate(View view) {
				super.onCreate(view);
				url = (EditText) findViewById(R.id.url_input);
				findViewById(R.id.go_btn).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Blank input is ignored. Otherwise the address gets a trailing slash, so
						// "host/app" becomes "host/app/" while "host/app/" stays as typed.
						String text = url.getText().toString().trim();
						if (text.length() == 0) {
							return;
						}
						if (!text.endsWith("/")) {
							text += "/";
						}
						final ScreenParams params = (ScreenParams) getParams();
						// Saved both as the preference and for the current login.
						ctx.prefs_url = text;
						params.url = text;
						showKeyboard(false, new TextView[] {url});
						if (params.loginAction != null) {
							// The login screen shows the login in progress while the action runs.
							mainAnimator.setDisplayedChildBack(getNextScreen(), 1);
							// The action must be set before notifyAction wakes the worker, which
							// looks for it right after waking; a wake-up with nothing pending ends
							// perform.
							setAction(params.loginAction);
							notifyAction();
						} else {
							mainAnimator.setDisplayedChildBack(getNextScreen(), getNextState());
						}
					}
				});
				findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						onBackKey();
					}
				});
			}

			@Override
			protected void onStateChanged(View view, int state) {
				// Filled from the preference each time the screen is shown, so an edit cancelled
				// earlier is discarded.
				url.setText(ctx.prefs_url == null ? "" : ctx.prefs_url);
				showKeyboard(true, new TextView[] {url});
			}

			@Override
			protected boolean onBackKey() {
				showKeyboard(false, new TextView[] {url});
				mainAnimator.setDisplayedChildBack(getNextScreen(), getNextState());
				return true;
			}
		};

		// Asks the user name and password on the computer chosen (params.selectedItem) and signs in.
		// States: 0 asks, 1 the login failed, 2 the login is locked.
		new AbstractScreen(ctx, R.id.comppasswordScreen, R.layout.comp_password_screen) {
			TextView name, message;
			EditText user, password;

			@Override
			protected void onCreate(View view) {
				super.onCreate(view);
				name = (TextView) findViewById(R.id.compname_lbl);
				message = (TextView) findViewById(R.id.text_please_enter);
				user = (EditText) findViewById(R.id.user_input);
				password = (EditText) findViewById(R.id.password_input);
				findViewById(R.id.go_btn).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The user name is trimmed, but the password is sent exactly as typed.
						login(user.getText().toString().trim(), password.getText().toString());
					}
				});
				findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						onBackKey();
					}
				});
			}

			@Override
			protected void onStateChanged(View view, int state) {
				final ScreenParams params = (ScreenParams) getParams();
				name.setText(params.selectedItem != null ? params.selectedItem.getNickname() : params.computerName);
				// The state picks the message by index, so the array needs an entry for each of
				// the three states.
				message.setText(ctx.getResources().getStringArray(R.array.comp_password_msgs)[state]);
				// The fields are reset only when connectToComputer asks for it, so coming back
				// here after a failed try keeps the typed user name.
				if (ctx.reinitComploginScreen) {
					ctx.reinitComploginScreen = false;
					user.setText(params.userName == null ? "" : params.userName);
					password.setText("");
				}
				showKeyboard(true, new TextView[] {password, user});
			}

			private void login(final String userName, final String pass) {
				final AbstractScreen self = this;
				showKeyboard(false, new TextView[] {password, user});
				// Runs on the worker, so the blocking doLogin does not hold the UI thread. The
				// progress dialog's cancel command is passed in so the user can abort the login.
				setAction(new Runnable() {
					public void run() {
						final ScreenParams params = (ScreenParams) getParams();
						SessionManager.CancelCmd cmd = new SessionManager.CancelCmd();
						UIScreens.ProgressMsg dlg = ctx.new ProgressMsg(ctx.getResources().getString(R.string.dlg_connecting), cmd, true);
						boolean ok = params.webLogin.doLogin(userName, pass, cmd);
						dlg.dismiss();
						// Cancel is checked before the result, so a cancelled login returns to
						// state 0 even if doLogin reported success.
						if (cmd.isCancelled()) {
							mainAnimator.setDisplayedChild(self, 0);
						} else if (ok) {
							// The credentials go into params only after the host accepted them.
							params.userName = userName;
							params.password = pass;
							goOn(ctx, self, params, getNextScreen(), getNextState());
						} else {
							int ret = params.webLogin.getRetCode();
							// Codes above 1000 keep the user on this screen: 1003 shows state 2,
							// and any other, such as 1002, shows state 1. Codes up to 1000 go to
							// error page state 7.
							if (ret > 1000) {
								mainAnimator.setDisplayedChild(self, ret == 1003 ? 2 : 1);
							} else {
								Screen error_page = findById(ctx, R.id.error_page);
								error_page.setNextScreen(getNextScreen());
								mainAnimator.setDisplayedChild(error_page, 7);
							}
						}
					}
				});
				notifyAction();
			}

			@Override
			protected boolean onBackKey() {
				showKeyboard(false, new TextView[] {password, user});
				mainAnimator.setDisplayedChildBack(getNextScreen(), getNextState());
				return true;
			}
		};

		// Asks the time-based code of the second factor and checks it with the host.
		// States: 0 asks, 1 the code was wrong.
		new AbstractScreen(ctx, R.id.googleAuthScreen, R.layout.google_auth_screen) {
			TextView name, message;
			EditText code;

			@Override
			protected void onCreate(View view) {
				super.onCreate(view);
				name = (TextView) findViewById(R.id.compname_lbl);
				message = (TextView) findViewById(R.id.text_please_enter);
				code = (EditText) findViewById(R.id.code_input);
				findViewById(R.id.go_btn).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						verify(code.getText().toString().trim());
					}
				});
				findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						onBackKey();
					}
				});
			}

			@Override
			protected void onStateChanged(View view, int state) {
				final ScreenParams params = (ScreenParams) getParams();
				name.setText(params.selectedItem != null ? params.selectedItem.getNickname() : params.computerName);
				message.setText(state == 1 ? R.string.google_auth_failed_msg : R.string.google_auth_msg);
				// The code field is cleared on every showing, including after a wrong code.
				code.setText("");
				showKeyboard(true, new TextView[] {code});
			}

			private void verify(final String text) {
				final AbstractScreen self = this;
				showKeyboard(false, new TextView[] {code});
				setAction(new Runnable() {
					public void run() {
						final ScreenParams params = (ScreenParams) getParams();
						if (params.webLogin.verifyGoogleAuthCode(text)) {
							// Set before goOn, so that goOn quits instead of showing this screen
							// again.
							params.wasGoogleAuthPassed = true;
							goOn(ctx, self, params, getNextScreen(), getNextState());
						} else {
							mainAnimator.setDisplayedChild(self, 1);
						}
					}
				});
				notifyAction();
			}

			@Override
			protected boolean onBackKey() {
				showKeyboard(false, new TextView[] {code});
				mainAnimator.setDisplayedChildBack(getNextScreen(), getNextState());
				return true;
			}
		};

		// The computer is online now: connects to it. States: 0 from the login by name, 1 from the list.
		new AbstractScreen(ctx, R.id.online_page, R.layout.online_page) {
			// Kept from onStateChanged because the Go button needs to know which flow brought the
			// user here.
			int state;

			@Override
			protected void onCreate(View view) {
				super.onCreate(view);
				findViewById(R.id.go_btn).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						final ScreenParams params = (ScreenParams) getParams();
						if (state == 1) {
							// the list's state 1 reconnects to params.selectedItem
							mainAnimator.setDisplayedChild(findById(ctx, R.id.computerListScreen), 1);
						} else {
							Screen login = findById(ctx, R.id.loginScreen);
							mainAnimator.setDisplayedChild(login, 1);
							// Clears skipFindComp so the retried login searches for the computer
							// again instead of going straight to sign-in.
							params.skipFindComp = false;
							// The action is queued on the login screen, where the worker's scan of
							// all screens finds it.
							login.setAction(params.loginAction);
							login.notifyAction();
						}
					}
				});
				findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						onBackKey();
					}
				});
			}

			@Override
			protected void onStateChanged(View view, int state) {
				this.state = state;
				final ScreenParams params = (ScreenParams) getParams();
				((TextView) findViewById(R.id.text)).setText(ctx.getString(R.string.page_online_msg, params.computerName));
			}

			@Override
			protected boolean onBackKey() {
				// Back always returns in state 0, whatever state the caller gave.
				mainAnimator.setDisplayedChildBack(getNextScreen(), 0);
				return true;
			}
		};

		// The fill-in list: the computers this device connected to by name. Picking one fills in the
		// login screen's computer name, and the login on it that was kept (prefs_savecomplist_*).
		new PickListScreen(ctx, R.id.fillinListScreen, R.string.fillin_list_title) {
			@Override
			List<String> names() {
				List<String> names = new ArrayList<String>();
				for (String key : ctx.getSharedPreferences(FILLIN_LIST, Context.MODE_PRIVATE).getAll().keySet()) {
					// Keys holding a line break are the saved login fields of a name, so only bare
					// names are listed.
					if (key.indexOf('\n') < 0) {
						names.add(key);
					}
				}
				Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
				return names;
			}

			@Override
			void picked(String name) {
				SharedPreferences list = ctx.getSharedPreferences(FILLIN_LIST, Context.MODE_PRIVATE);
				ctx.prefs_loginType = UIScreens.LoginType.BY_COMPUTER_NAME;
				ctx.prefs_computerName = name;
				// Fields that were not kept read as null, so the previous computer's values are
				// not carried over.
				ctx.prefs_userName = list.getString(name + "\n1", null);
				ctx.prefs_password = list.getString(name + "\n2", null);
				ctx.prefs_wakeupPassword = list.getString(name + "\n3", null);
				ctx.reinitLoginScreen = true;
				onBackKey();
			}
		};

		// The client certificates installed in the app's keystore; tapping one offers to delete it.
		new CertListScreen(ctx, R.id.certManagerScreen, R.string.cert_manager_title) {
			@Override
			void picked(final String alias) {
				makeConfirmationDialog(ctx.getString(R.string.dlg_are_you_sure_delete_cert, alias), new Runnable() {
					public void run() {
						SessionManager.KeystoreManager.getInstance().deleteCertificate(alias);
						// If the deleted certificate was the chosen one, the choice is cleared as
						// well, so no removed alias stays chosen.
						if (alias.equals(SessionManager.KeystoreManager.getInstance().getCertAlias())) {
							SessionManager.KeystoreManager.getInstance().setCertAlias(null, ctx.getApplicationContext());
						}
						// Redraws the list without the deleted alias.
						setViewState(0);
					}
				}).show();
			}
		};

		// The service asks for a client certificate: the one picked is offered, and the login tried
		// again (params.loginAction). State 0; params.isCertError when the one chosen was refused.
		new CertListScreen(ctx, R.id.certSelectScreen, R.string.cert_select_title) {
			@Override
			void picked(String alias) {
				final ScreenParams params = (ScreenParams) getParams();
				// The alias is stored first; then the caller's screen is shown and the pending
				// login is retried with it. With no pending login, only the return happens.
				SessionManager.KeystoreManager.getInstance().setCertAlias(alias, ctx.getApplicationContext());
				mainAnimator.setDisplayedChildBack(getNextScreen(), getNextState());
				if (params.loginAction != null) {
					setAction(params.loginAction);
					notifyAction();
				}
			}

			@Override
			protected void onStateChanged(View view, int state) {
				super.onStateChanged(view, state);
				// The header set by the base class is replaced when the chosen certificate was
				// refused; connectToComputer sets isCertError.
				if (((ScreenParams) getParams()).isCertError) {
					((TextView) findViewById(R.id.header)).setText(R.string.cert_refused_title);
				}
			}
		};

		// Installs a certificate opened from outside (params.certPath) with the password asked here.
		new AbstractScreen(ctx, R.id.certPasswordScreen, R.layout.cert_password) {
			EditText password;

			@Override
			protected void onCreate(View view) {
				super.onCreate(view);
				password = (EditText) findViewById(R.id.cert_password);
				findViewById(R.id.go_btn).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						final ScreenParams params = (ScreenParams) getParams();
						params.certPassword = password.getText().toString();
						// On success the manager takes over this screen's return point, so its
						// Back goes where this screen would have gone. On failure the screen stays
						// and shows its second message.
						if (SessionManager.KeystoreManager.getInstance().installCertificate(ctx, params.certPath, params.certPassword)) {
							Screen manager = findById(ctx, R.id.certManagerScreen);
							manager.setNextScreen(getNextScreen(), getNextState());
							mainAnimator.setDisplayedChild(manager);
						} else {
							((android.widget.ViewAnimator) findViewById(R.id.message)).setDisplayedChild(1);
						}
					}
				});
				findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						onBackKey();
					}
				});
			}

			@Override
			protected void onStateChanged(View view, int state) {
				final ScreenParams params = (ScreenParams) getParams();
				((TextView) findViewById(R.id.text_please_enter)).setText(
						ctx.getString(R.string.please_enter_cert_password_msg, params.certName));
				((android.widget.ViewAnimator) findViewById(R.id.message)).setDisplayedChild(0);
				// The password field is emptied each time the screen appears.
				password.setText("");
				showKeyboard(true, new TextView[] {password});
			}

			@Override
			protected boolean onBackKey() {
				mainAnimator.setDisplayedChildBack(getNextScreen(), getNextState());
				return true;
			}
		};

		// Shows the error that the state names; OK and Back go back where the caller said.
		new AbstractScreen(ctx, R.id.error_page, R.layout.error_page) {
			TextView text;

			@Override
			protected void onCreate(View view) {
				super.onCreate(view);
				text = (TextView) findViewById(R.id.error_text);
				findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						onBackKey();
					}
				});
				findViewById(R.id.wakeup_btn).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						wakeUp();
					}
				});
			}

			@Override
			protected void onStateChanged(View view, int state) {
				String[] msgs = ctx.getResources().getStringArray(R.array.error_page_msgs);
				// A state outside the array falls back to the first message instead of throwing.
				text.setText(msgs[state >= 0 && state < msgs.length ? state : 0]);
				// Only state 6, set when the computer may be woken, offers the wake-up button.
				findViewById(R.id.wakeup_btn).setVisibility(state == 6 ? View.VISIBLE : View.GONE);
			}

			/** State 6: wakes the computer up (the one chosen in the list, else the one named). */
			private void wakeUp() {
				final AbstractScreen self = this;
				setAction(new Runnable() {
					public void run() {
						final ScreenParams params = (ScreenParams) getParams();
						SessionManager.WebLogin webLogin = params.webLogin;
						boolean ok;
						// A computer from the list is woken through its certificate. One named by
						// hand first needs startWakeup to succeed, then uses the saved wake-up
						// password if there is one, else newdoWakeup.
						if (params.selectedItem != null) {
							ok = webLogin.startWakeupByCert(params.selectedItem.getCertificate(), new SessionManager.CancelCmd());
						} else {
							ok = webLogin.startWakeup() && (ctx.prefs_wakeupPassword != null
									? webLogin.doWakeup(ctx.prefs_wakeupPassword) : webLogin.newdoWakeup());
						}
						int ret = webLogin.getRetCode();
						if (ok) {
							Screen wakingUp = findById(ctx, R.id.wakingUp_page);
							wakingUp.setNextScreen(getNextScreen(), getNextState());
							mainAnimator.setDisplayedChild(wakingUp, 1);
						} else if (ret == 2007) {
							Screen online = findById(ctx, R.id.online_page);
							online.setNextScreen(getNextScreen(), getNextState());
							mainAnimator.setDisplayedChild(online, params.selectedItem != null ? 1 : 0);
						} else {
							// Other failures stay on this page with a state per code; for example,
							// 2002 gives 10, and any unlisted code gives 8. The new state hides
							// the wake-up button again.
							mainAnimator.setDisplayedChild(self, ret == 2003 ? 9 : ret == 2002 ? 10 : ret == 2444 ? 11
									: ret == 2001 ? 12 : 8);
						}
					}
				});
				notifyAction();
			}

			@Override
			protected boolean onBackKey() {
				mainAnimator.setDisplayedChildBack(getNextScreen(), getNextState());
				return true;
			}
		};
	}
}
