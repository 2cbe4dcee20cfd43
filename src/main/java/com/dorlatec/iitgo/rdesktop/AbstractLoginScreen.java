package com.dorlatec.iitgo.rdesktop;

import android.view.View;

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
	void connectToComputer(Screen retScreen, int retState, UIScreens ctx) {
		final ScreenParams params = (ScreenParams) getParams();
		final SessionManager.WebLogin webLogin = params.webLogin;
		RetBoolean needCert = new RetBoolean(false);
		boolean found = params.skipFindComp
				|| webLogin.findComputer(params.url, params.computerName, needCert, cancelCmd, ctx);
		if (cancelCmd != null && cancelCmd.isCancelled()) {
			return; // the caller goes back to the login screen
		}
		if (params.isExpired) {
			params.isExpired = false; // the membership screen is shown
			return;
		}
		if (found) {
			ctx.prefs_saveComputerName = params.save_computerName;
			ctx.prefs_computerName = params.save_computerName ? params.computerName : null;
			params.selectedItem = null;
			params.wasGoogleAuthPassed = false;
			if (params.userName != null && params.password != null
					&& webLogin.doLogin(params.userName, params.password, cancelCmd)) {
				ScreenCreator.goOn(ctx, this, params, retScreen, retState);
			} else if (cancelCmd == null || !cancelCmd.isCancelled()) {
				int ret = webLogin.getRetCode();
				Screen comppasswordScreen = findById(ctx, R.id.comppasswordScreen);
				ctx.reinitComploginScreen = true;
				comppasswordScreen.setNextScreen(retScreen, retState);
				mainAnimator.setDisplayedChild(comppasswordScreen, ret == 1003 ? 2 : ret > 1000 ? 1 : 0);
			}
			return;
		}
		int err = webLogin.getRetCode();
		Screen next;
		int state;
		if (ctx.prefs_cse && needCert.isTrue()) {
			next = findById(ctx, R.id.certSelectScreen);
			state = 0;
			params.isCertError = SessionManager.KeystoreManager.getInstance().getCertAlias() != null;
		} else {
			next = error_page;
			// 6: the computer is offline and may be woken up
			state = (err == 4002 || err == 4006) && webLogin.checkWakeup() ? 6
					: err == 4 ? 1 : err == 5 ? 4 : err == 2 ? 2 : err == 7 ? 13 : 7;
		}
		next.setNextScreen(retScreen, retState);
		mainAnimator.setDisplayedChild(next, state);
	}
}
