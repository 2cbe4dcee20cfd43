package com.dorlatec.iitgo.rdesktop;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dorlatec.iitgo.R;

/**
 * Creates a set of screens for UIScreens. getCreator(className) makes the creator of that class
 * (the project's screens); getCreator(null) gives the creator of the common screens.
 */
class ScreenCreator {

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
						String text = url.getText().toString().trim();
						if (text.length() == 0) {
							return;
						}
						if (!text.endsWith("/")) {
							text += "/";
						}
						final ScreenParams params = (ScreenParams) getParams();
						ctx.prefs_url = text;
						params.url = text;
						showKeyboard(false, new TextView[] {url});
						if (params.loginAction != null) {
							// The login screen shows the login in progress while the action runs.
							mainAnimator.setDisplayedChildBack(getNextScreen(), 1);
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
			}

			@Override
			protected void onStateChanged(View view, int state) {
				String[] msgs = ctx.getResources().getStringArray(R.array.error_page_msgs);
				text.setText(msgs[state >= 0 && state < msgs.length ? state : 0]);
			}

			@Override
			protected boolean onBackKey() {
				mainAnimator.setDisplayedChildBack(getNextScreen(), getNextState());
				return true;
			}
		};
	}
}
