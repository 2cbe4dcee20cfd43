/*
 * Mutable set of public fields for one login flow: server address, user and account credentials,
 * client certificate data, the computer list with its adapter and selection, sort and filter
 * labels, follow-up actions, and save_ flags marking which inputs to keep. It has no behaviour;
 * screens read and write the fields directly.
 */
package com.dorlatec.iitgo.rdesktop;

import android.net.Uri;

class ScreenParams {

	public String url;
	public String userName;
	public String password;
	public String certName;
	public String certPassword;
	public Uri certPath;
	public boolean accountLogin;
	public String accountName;
	public String accountPassword;
	public ComputerState[] compList;
	public ComputerState selectedItem;
	public ComputerListAdapter listAdapter;
	public String computerName;
	public String wakeupPassword;
	public Runnable nextAction;
	public Runnable loginAction;
	public SessionManager.WebLogin webLogin;
	public int comparatorNum;
	public String sortBtnText;
	public String filterBtnText;
	public boolean skipFindComp;
	public boolean save_userName;
	public boolean save_password;
	public boolean save_accountName;
	public boolean save_accountPassword;
	public boolean save_computerName;
	public boolean save_wakeupPassword;
	public boolean isViewCert = false;
	public boolean isExpired = false;
    public boolean isCertError;
    public boolean wasGoogleAuthPassed = false;
}
