package com.dorlatec.iitgo.rdesktop;

import android.view.View;
import android.widget.Toast;

import com.dorlatec.iitgo.R;

/**
 * The login screen's base: the screens it leads to, the cancel command of the running login, and
 * the login by computer name.
 */
class AbstractLoginScreen extends AbstractScreen {
	protected Screen loginScreen;
	protected Screen computerListScreen;
	protected Screen error_page;
	protected SessionManager.CancelCmd cancelCmd;
	protected boolean firstConnectToAccount = true;
	private final UIScreens uiScreens;

	AbstractLoginScreen(UIScreens ctx, int screenId, int layoutId) {
		super(ctx, screenId, layoutId);
		uiScreens = ctx;
		loginScreen = this;
	}

	@Override
	protected void onCreate(View view) {
		super.onCreate(view);
		computerListScreen = findById(uiScreens, R.id.computerListScreen);
		error_page = findById(uiScreens, R.id.error_page);
	}

	/**
	 * Connects to the computer named in the params. Runs on the worker thread.
	 */
	void connectToComputer(final Screen retScreen, int retState, final UIScreens ctx) {
		// Connecting by computer name is not available yet: say so and go back to the login screen.
		ctx.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(ctx, "Connecting by computer name is not available yet", Toast.LENGTH_LONG).show();
			}
		});
		mainAnimator.setDisplayedChild(retScreen, 0);
	}
}
