/*
 * Receives a certificate file opened from another app and hands it to UIScreens for installation.
 * On API level 23 and up, onCreate shows a password screen; its go button saves the password in
 * the activity's private preferences and asks for storage read permission, and
 * onRequestPermissionsResult records a grant flag there. Each onResume reads that flag: while it
 * is unset the screen shows the file name, and once it is set (or below API 23) the flag is
 * cleared and UIScreens is started for a result with the uri, the saved password and a
 * SubactivityHelper. onActivityResult shows a success dialog that finishes the activity when
 * dismissed.
 */
package com.dorlatec.iitgo.rdesktop;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.dorlatec.iitgo.R;

public class ViewCert extends Activity {
	String fileName;
	EditText password;
	TextView textPleaseEnter;
	/**
	 * Set in onCreate from the SDK level and used to gate both the password screen and the
	 * password extra; being static, every instance shares it.
	 */
	public static boolean isMarshmallowPlus;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isMarshmallowPlus = Build.VERSION.SDK_INT >= 23;
		if(isMarshmallowPlus){
			setContentOfThis();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The certificate uri comes from the launching intent; without it the activity finishes.
		Uri data = getIntent().getData();
		if (data != null) {	

			Uri certFileUri = getIntent().getData();
			//test if file is available, it throws exception otherwise
			try {
				// Probes the uri through a content provider client so that an unreadable uri
				// raises an exception here; any exception is swallowed and the flow carries on
				// either way.
				ContentProviderClient client = getContentResolver().acquireContentProviderClient(certFileUri);
				try {
					client.getType(certFileUri);
				} catch (Throwable e) {
					if (client != null) {
						try {
							client.release();
						} catch (Throwable e1) {
							// A failure while releasing is attached to the original error rather
							// than replacing it.
							ThrowableCompat.addSuppressed(e, e1);
						}
					}
					throw e;
				}
				if (client != null) client.release();
			} catch (Exception e) {
			}
				
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			// Set to true only by onRequestPermissionsResult after a grant and reset to false
			// before UIScreens starts, so on API 23 and up each install needs a fresh grant.
			boolean bIsPermissionGranted = prefs.getBoolean("gomail_certinstallpermission_granted", false);
			if(isMarshmallowPlus && !bIsPermissionGranted){
				String fileName = null;
	            String scheme = certFileUri.getScheme();
	            // File uris carry the name in their path; other schemes are queried for the
	            // display name column, and if neither yields a name the text falls back to
	            // attachment.
	            if ("file".equals(scheme)) {
	            	fileName = certFileUri.getLastPathSegment();
	            }
	            else {
	            	try {
		                String[] proj = { OpenableColumns.DISPLAY_NAME };
		                Cursor cursor = getContentResolver().query(certFileUri, proj, null, null, null);
		                if (cursor != null && cursor.getColumnCount() > 0 && cursor.moveToNext()) {
		                    fileName = cursor.getString(0);
		                    cursor.close();
		                }
		            	} catch (Exception e) {
		                Log.w(Config.TAG, "", e);
		            }
	            }
	            if (fileName == null) {
	            	fileName = "attachment";
	            }
	            String text = getResources().getString(R.string.please_enter_cert_password_msg, fileName);
	            // textPleaseEnter exists only because setContentOfThis ran in onCreate under the
	            // same API check.
	            textPleaseEnter.setText(text);
			}
			else{
					// Clearing the flag first means a later resume shows the password screen
					// again.
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("gomail_certinstallpermission_granted",false);
					editor.commit();
					Intent intent = new Intent(getBaseContext(), UIScreens.class);
					intent.putExtra("com.dorlatec.certificateToInstall", certFileUri);
					if(isMarshmallowPlus){
						// The password stored by the go button is read once, passed as an extra
						// and then removed from preferences.
						String certPassword = prefs.getString("gomail_certinstallpass", null);
						intent.putExtra("com.dorlatec.iitgo.certPassword", certPassword);
						
						editor.putString("gomail_certinstallpass",null);
						editor.commit();
					}
					// When the helper reports RESULT_OK it opens the rdesktop activity in a new
					// task; other codes do nothing.
					SubactivityHelper subactivityHelper = new SubactivityHelper(new SubactivityHelper.OnSubactivityFinished() {
						@Override
						public void onSubactivityFinished(int resultCode) {
							if ( resultCode == RESULT_OK ) {
								Intent intent = new Intent(Intent.ACTION_MAIN, null);
								intent.addCategory(Intent.CATEGORY_LAUNCHER);
								intent.setComponent(new ComponentName(getPackageName(), rdesktop.class.getName()));
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								ViewCert.this.startActivity(intent);
							}
						}
					});

					// add helper to the intent
					intent.putExtra("com.dorlatec.subactivityHelper", subactivityHelper);

					// let's call certificates instalation
					ViewCert.this.startActivityForResult(intent, UIScreens.REQUEST_CODE);
			}
		}
		else {
			Log.w(Config.TAG, "data is not provided");
			super.onCreate(null);
			Log.v("finish","finishing ViewCert 81");
			ViewCert.this.finish();
		}
	}
	
	@TargetApi(Build.VERSION_CODES.M)
	public void setContentOfThis()
	{
		
		View contentView= View.inflate(this, R.layout.cert_password, null);
		setContentView(contentView);
		
		password = (EditText)contentView.findViewById(R.id.cert_password);
		password.setTypeface(Typeface.DEFAULT);
		password.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void afterTextChanged(Editable s) {
				int length=s.toString().trim().length();
				
			}
		});
		final ViewAnimator message = (ViewAnimator)contentView.findViewById(R.id.message);
		
		textPleaseEnter = (TextView)contentView.findViewById(R.id.text_please_enter);
		ArrowButton go_btn = (ArrowButton)contentView.findViewById(R.id.go_btn);
		go_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String enteredPass = password.getText().toString();
				SharedPreferences.Editor preferencesEditor = getPreferences(MODE_PRIVATE).edit();
				preferencesEditor.putString("gomail_certinstallpass", enteredPass);
				preferencesEditor.commit();
				// The password is committed before the permission request so that it is still
				// there when the next onResume reads it.
				if (checkSelfPermission("android.permission.ACCESS_ALL_DOWNLOADS") != PackageManager.PERMISSION_GRANTED) {
					// Request code 555 is the one matched in onRequestPermissionsResult.
					requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 555);
					
				}
			}
		});
		TextView cancel_btn = (TextView)contentView.findViewById(R.id.cancel_btn);
		cancel_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel opens the rdesktop activity in a new task; this activity is not finished
				// here.
				Intent intent = new Intent(Intent.ACTION_MAIN, null);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.setComponent(new ComponentName(getPackageName(), rdesktop.class.getName()));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ViewCert.this.startActivity(intent);
			}
		});
		
	
	}
	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Log.e("","");
		// Only request 555 is handled here; any other code goes to the superclass.
		if(requestCode == 555){
			// an interrupted request delivers empty results
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
				SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
				editor.putBoolean("gomail_certinstallpermission_granted", true);
				editor.commit();
			}
			else{
		        // A denial leaves the flag false, so the next resume shows the password screen
		        // again.
		        Toast.makeText(this, "READ_EXTERNAL_STORAGE Denied", Toast.LENGTH_SHORT).show();
			}
		}
		else{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Only the result code is checked. On failure the activity stays open.
	 */
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			if ( resultCode == RESULT_OK ) {
				// success
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// The dialog cannot be cancelled, so the OK button is the only way out, and
				// dismissing it finishes the activity.
				final String btnText = getResources().getString(R.string.dlg_ok);
				builder.setTitle(getResources().getString(R.string.app_name_header))
				.setMessage(MessageBox.breakLines("The certificate has been successfully installed"))
				.setCancelable(false)
				.setPositiveButton(btnText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
				AlertDialog alert = builder.create();
				alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss( DialogInterface dialog ) {  Log.v("finish","finishing ViewCert 153");ViewCert.this.finish(); }
				});
				alert.show();
			}
	}
}
