/*
 * Runs a password-change dialog inside a preference screen: three fields for the old, new and
 * confirmed new password decide whether OK is enabled, and pressing OK runs the change off the UI
 * thread and reports the result. onCreateDialogView builds the view, attaches one shared
 * TextWatcher to all three fields and picks the prompt from the preference key. showDialog then
 * takes the positive button, disables it, gives it its own click listener and re-sets the old
 * password text to rerun the watcher. The click starts an AsyncTask that calls
 * OptionsActivity.webLogin and reaches the views again through the static instance field.
 */
package com.dorlatec.iitgo.rdesktop;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.dorlatec.iitgo.R;

/** 
 * 运行于Options选项对话框内的, 修改密码的对话框.
*/
class PasswordDialogPreference extends DialogPreference {
    EditText oldPassword;
    EditText newPassword;
    EditText newPasswordConfirm;
    TextView firstMsg;
    TextView errMsg1;
    TextView errMsg2;
    /**
     * Child 2 marks a request in progress and child 1 shows errMsg1/errMsg2; the watcher and
     * onCreateDialogView read child 2 to keep input locked while a request runs.
     */
    ViewAnimator message;
    ProgressBar progressBar;
    Button okBtn;
    /**
     * Read once in the constructor; only "login_password" and "mydesktop_password" select a prompt
     * and a change call, so any other key gets an empty prompt and no call.
     */
    String preferenceKey;
    Context ctx;
    // onPostExecute()通过它访问当前的对话框
    private static PasswordDialogPreference instance;
    
    public PasswordDialogPreference(Context context, AttributeSet attributesSet) {
            super(context, attributesSet);
            ctx = context;
            preferenceKey = this.getKey();
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
    	super.onPrepareDialogBuilder(builder);
    	builder.setInverseBackgroundForced(true);
    }

	/** 实现OnClickListener接口, 响应对话框的按键事件. */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only logs; the OK button's work is done by the View listener set in showDialog.
		Log.d(Config.TAG, "Click");
	}

	/** 屏蔽对话框内各组件, 就是让组件失效, 不能输入文本, 不能点击button. */
	private void setInputEnabled(boolean enabled) {
		// okBtn is null until showDialog fetches it, as when onCreateDialogView calls this; the
		// EditTexts must already be found.
		if (okBtn != null) {
			okBtn.setEnabled(enabled);
		}
		newPassword.setEnabled(enabled);
		oldPassword.setEnabled(enabled);
		newPasswordConfirm.setEnabled(enabled);
	}

	/** 覆盖父类的showDialog方法, 以便在显示前进行一些初始化工作. */
	@Override
	protected void showDialog(Bundle state) {
		super.showDialog(state);
		
		// 根据oldPassword等是否为空, okBtn按钮暂时先还不能操作.
		Dialog dialog = getDialog();
		// button1 is the positive button, which exists only after super.showDialog has built the
		// dialog.
		okBtn = (Button) dialog.findViewById(android.R.id.button1);
		okBtn.setEnabled(false);
		
		okBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Showing child 2 before the task starts makes the TextWatcher keep okBtn
						// disabled during the request.
						message.setDisplayedChild(2);
						setInputEnabled(false);
						// onPostExecute reaches this preference's views through the static field.
						instance = PasswordDialogPreference.this;
						AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {

							private String oldPw, newPw;
							private SessionManager.WebLogin webLogin;
							
							@Override
							protected void onPreExecute() {
								// onPreExecute runs on the UI thread, so the fields are read here
								// and not in doInBackground; trimming matches the watcher's
								// checks.
								this.oldPw = oldPassword.getText().toString().trim();
								this.newPw = newPassword.getText().toString().trim();
								this.webLogin = OptionsActivity.webLogin;
							}

							@Override
							protected Integer doInBackground(Void... unused) {
								// For any other key no call is made and whatever code webLogin
								// already holds is returned.
								if ("login_password".equals(preferenceKey)) {
									webLogin.changePassword1(oldPw, newPw, false);
								} else if ("mydesktop_password".equals(preferenceKey)) {
									webLogin.changePassword2(oldPw, newPw);
								}
								
								return webLogin.getRetCode();
							}
							
							@Override
							protected void onPostExecute(Integer retCode) {
								// Code 0 closes the dialog, -1 shows the server-error pair, and
								// any other value shows the empty-or-bad-password pair.
								if (retCode == 0) {
									Dialog dialog = instance.getDialog();
									// The dialog may be gone by the time the task finishes; then
									// nothing is done.
									if (dialog  == null) {
										Log.d(Config.TAG, "onPostExecute: Dialog is null, exit");
										return;
									}
									dialog.cancel();
									
								} else {
									// 修改密码失败了, 区分是服务器错误还是密码错误
									if (retCode == -1) {
										instance.errMsg1.setText(ctx.getResources().getString(R.string.err_option_server_error1));
										instance.errMsg2.setText(ctx.getResources().getString(R.string.err_option_server_error2));
									} else {
										instance.errMsg1.setText(ctx.getResources().getString(R.string.err_option_empty_or_bad_password1));
										instance.errMsg2.setText(ctx.getResources().getString(R.string.err_option_empty_or_bad_password2));
									}
									instance.message.setDisplayedChild(1);
									// This enables okBtn directly, without the watcher's length
									// and match checks.
									instance.setInputEnabled(true);
								}
							}
						};
						task.execute();
					}
				});

		// 重新设置文本, 触发TextWatcher以刷新okBtn的状态
		oldPassword.setText(oldPassword.getText().toString());
	}
	
	/** 覆盖父类的onCreateDialogView方法, 添加Dialog的个性化定义. */
	@Override
    protected View onCreateDialogView() {
        View view = super.onCreateDialogView();
        
        // 适用于多个EditText的text change listener
    	TextWatcher textWatcher = new TextWatcher() {
			@Override // 遍历newPassword的每一个字符, 禁含非键盘字符, 不只是中文.
			public void afterTextChanged(Editable s) {
				// Text can change before showDialog has found okBtn; the check is skipped then.
				if (okBtn == null) {
					return;
				}
				
				String oldPw = oldPassword.getText().toString().trim();
				String newPw = newPassword.getText().toString().trim();
				String newPwConfirm = newPasswordConfirm.getText().toString().trim();
				
				// 密码禁含非键盘字符(ASCII 33-126), 不只是中文.
				int chineseCount = 0;
				int len = newPw.length();
				for (int i = 0; i < len; i++) {
					char ch = newPw.charAt(i);
					// Example: "abc 12" holds a space (32) and is rejected; "Abc#12" is all within
					// 33-126 and passes. chineseCount is only a flag.
					if (ch < 33 || ch > 126) {
						chineseCount = 1;
						break;
					}
				}
				
				// chineseCount>0说明含非键盘字符, 另外老口令不能为空.
				okBtn.setEnabled((chineseCount == 0) && (oldPw.length() > 0) && (newPw.length() >= 6 && newPwConfirm.length() >= 6) && newPw.equals(newPwConfirm) && message.getDisplayedChild() != 2? true : false);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
         };
		
		oldPassword = (EditText) view.findViewById(R.id.old_password);
		oldPassword.setTypeface(Typeface.DEFAULT);
		// Sharing one watcher means an edit in any field rechecks all three.
		oldPassword.addTextChangedListener(textWatcher);
		
		newPassword = (EditText) view.findViewById(R.id.new_password);
		newPassword.setTypeface(Typeface.DEFAULT);
		newPassword.addTextChangedListener(textWatcher);
		
		newPasswordConfirm = (EditText) view.findViewById(R.id.new_password_confirm);
		newPasswordConfirm.setTypeface(Typeface.DEFAULT);
		newPasswordConfirm.addTextChangedListener(textWatcher);

		// 设置各输入框的背景drawable
		message = (ViewAnimator) view.findViewById(R.id.psw_change_message);
		progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
		progressBar.setIndeterminate(true);
		Drawable top = ctx.getResources().getDrawable(R.drawable.input_field_top);
		Drawable middle = ctx.getResources().getDrawable(R.drawable.input_field_middle);
		Drawable bottom = ctx.getResources().getDrawable(R.drawable.input_field_bottom);
		oldPassword.setBackgroundDrawable(top);
		newPassword.setBackgroundDrawable(middle);
		newPasswordConfirm.setBackgroundDrawable(bottom);
		
		firstMsg = (TextView) view.findViewById(R.id.first_message);
		String promptPassword = "";
		// 登录密码变更
		if ("login_password".equals(preferenceKey)) {
			promptPassword = ctx.getResources().getString(R.string.option_prompt_reset_login_password);
		// mydesktop密码变更
		} else if ("mydesktop_password".equals(preferenceKey)) {
			promptPassword = ctx.getResources().getString(R.string.option_prompt_reset_mydesktop_password);
		}
		if (promptPassword != null && promptPassword.length() > 0) {
			// The length tip is added only when a key selected a prompt.
			promptPassword += "\n" + ctx.getResources().getString(R.string.option_prompt_reset_password_length_tip);
		}
		firstMsg.setText(promptPassword);
		
		errMsg1 = (TextView) view.findViewById(R.id.error_msg1);
		errMsg2 = (TextView) view.findViewById(R.id.error_msg2);
		// okBtn is still null here, so only the three fields are locked or unlocked.
		setInputEnabled(message.getDisplayedChild() == 2 ? false : true);

		// Reassigned on each view creation, so it points to the preference whose view was built
		// last.
		instance = this;
		return view;
	}
}
