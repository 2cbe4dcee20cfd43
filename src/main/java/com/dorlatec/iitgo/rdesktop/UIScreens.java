/*
 * Runs the login front end as one activity whose screen flow runs on a worker thread. onCreate
 * sets hardware acceleration from a stored flag or the SDK level, records connectivity, registers
 * four broadcast receivers and sizes the display to tell phone from tablet. It then builds the
 * screens under MainAnimator, loads the saved login preferences and starts run(), which blocks in
 * the animator, turns the outcome into an activity result and finishes. onPause writes the
 * preferences back and broadcasts proxy and certificate data. The receivers and screens share
 * static flags such as INTERNET_AVAILABLE and PROXY_SAVED.
 */
package com.dorlatec.iitgo.rdesktop;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.dorlatec.iitgo.R;
import com.dorlatec.iitgo.util.ConnectionInfo;

import java.io.File;

/**
 * The activity is also the Runnable for its own worker thread, so run() executes off the UI thread
 * once onCreate has started it.
 */
public class UIScreens extends Activity implements Destroyable, Runnable
{
	private static final boolean cseEnabled = true;
	
    static { System.loadLibrary("mpg123"); }
    static { System.loadLibrary("iit-jni"); }

    public static final int IITGO_PERMISSION_REQUEST_FOR = 555;

    /**
     * Class does not override hashCode, so this is the identity hash of the Class object and can
     * differ between process starts; compare against this field rather than a copied literal.
     */
    public static final int REQUEST_CODE = UIScreens.class.hashCode();

    /**
     * Intent extra key for the AccountSettings parcel, read in run() on restore and written back
     * into the result intent on success.
     */
    public  static final String PREF_ACCOUNT_SETTINGS   = "com.dorlatec.accountSettings";
    /**
     * Intent extra key for the certificate Uri; when present, run() takes the certificate-install
     * path instead of the normal login.
     */
    public  static final String PREF_CERTIFICATE_TO_INSTALL = "com.dorlatec.certificateToInstall";
    /**
     * Intent extra key for the certificate password, used only on Android 6.0 and up to install
     * the certificate at once.
     */
    public  static final String PREF_CERTPASS_MARSHMALLOW = "com.dorlatec.iitgo.certPassword";
    /**
     * Intent extra key for the SubactivityHelper that run() tells the final result code.
     */
    public static final String PREF_SUBACTIVITY_HELPER  = "com.dorlatec.subactivityHelper";
    
    // General data
                           
    public static Dialog proxyDialog;   
    
    /**
     * Copied into the RetState that is returned on a successful login.
     */
    static boolean hwkeyboardPresent = false;    // Has HW keyboard
    public static float scaleFactor = 1.0f;

    // device type identification
  	static boolean isTablet = false;
  	/**
  	 * True only for a tablet whose dimension used for the tablet test is under 720 dp; recomputed
  	 * on every configuration change.
  	 */
  	static boolean isSmallTablet = false;
  	/**
  	 * Starts true and is set from the SDK level in onCreate.
  	 */
  	static boolean isOSLessKitkat = true;

    public static boolean isMarshmallowPlus = false;

    /**
     * Width less than height of the default display, refreshed in onCreate and
     * onConfigurationChanged; a square display counts as landscape.
     */
    public static boolean isPortrait = false;
  	public static boolean hide_background = false;
  	/**
  	 * Read from the resource R.bool.domobile and mirrored into Config; it flips the
  	 * save-credential defaults and picks the offline login screen variant.
  	 */
  	private static boolean domobile;
  	/**
  	 * Raw pixels from Display.getWidth/getHeight, not dp; divide by density for dp.
  	 */
  	public static int desktopWidth;
  	public static int desktopHeight;
  	/**
  	 * Created near the end of onCreate; the proxy receivers reach the layout listener through it.
  	 */
  	public ScreenBackgroundDrawable background;
  	
  	// proxy dialog logic flags
  	public static boolean PROXY_OKPRESS_NOINPUT = false;
  	public static boolean PROXY_DIALOG_SHOWING = false;
  	/**
  	 * Reset to false by the proxy receivers before they ask the layout listener to resolve the
  	 * proxy dialog again.
  	 */
  	public static boolean PROXY_SAVED = false;
  	
  	// flag to control at login screen
  	public static boolean INTERNET_AVAILABLE = true;
  	
  	//PROXY RECEIVER for proxy dialog...
  	BroadcastReceiver reachabilityReceiver = new BroadcastReceiver( ) 	{
  		// Copies the PROXY_STATUS extra into the shared proxy_status preference, clears
  		// PROXY_SAVED and asks the layout listener to resolve the proxy dialog again.
  		@Override
  		public void onReceive(Context context, Intent intent) {     		  
  					
  					// store proxy status in preferences
  					SharedPreferences settings = context.getSharedPreferences("proxy_credentials_file", Context.MODE_PRIVATE);
  					SharedPreferences.Editor editor = settings.edit();
  					// A broadcast without the extra stores -1.
  					editor.putInt("proxy_status", intent.getIntExtra("PROXY_STATUS", -1));
  					// commit() writes synchronously, so the new status is stored before
  					// resolveProxyDialog is called.
  					editor.commit();
  					
  					PROXY_SAVED = false;
  					background.getLayoutListener().resolveProxyDialog();
            
  		}
  	};
  	
  	//INTERNET RECEIVER for network status changes...
  	BroadcastReceiver networkStatusReceiver = new BroadcastReceiver( ) 	{
    	// Keeps the stored internet_available flag and the static INTERNET_AVAILABLE in step,
    	// treating a missing extra as online, then switches the login screen variant to match.
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		
    			// put boolean in preferences
    				SharedPreferences settings = context.getSharedPreferences("proxy_credentials_file", Context.MODE_PRIVATE);
    				SharedPreferences.Editor editor = settings.edit();
    				editor.putBoolean("internet_available", intent.getBooleanExtra("INTERNET_AVAILABLE", true));
    				editor.commit();
    				
    				INTERNET_AVAILABLE = intent.getBooleanExtra("INTERNET_AVAILABLE", true);
    				
    				setInternetLable();
    	}
  	};
  	
  	//PROXY CREDENTIALS INVALID RECEIVER...
  	BroadcastReceiver proxyCredsInvalidReceiver = new BroadcastReceiver( ) 	{
    	// Acts only when the stored proxy_status is exactly 1; for any other value, including the
    	// -1 default when nothing is stored, the broadcast is ignored.
    	@Override
    	public void onReceive(Context context, Intent intent) {     		
    		
    			SharedPreferences settings = context.getSharedPreferences("proxy_credentials_file", Context.MODE_PRIVATE);
    			SharedPreferences.Editor editor = settings.edit();
    			if(settings.getInt("proxy_status", -1) == 1) {
    				
    				editor.commit();
    				PROXY_SAVED = false;
    				background.getLayoutListener().resolveProxyDialog();
        	    }
    	}
  	};
  	
  	//CLEAR PROXY PREFERENCES RECEIVER from rdesktop...
  	BroadcastReceiver rdesktopDestroyedReceiver = new BroadcastReceiver( ) 	{
		// Asks the layout listener to clear the stored proxy preferences.
		@Override
		public void onReceive(Context context, Intent intent) {     		
				Log.v("zzz", "cleaning.....");
				background.getLayoutListener().cleanProxyPrefs();
	     }			
	};
    
   
    /**
     * PendingIntent taken from the com.dorlatec.restartIntent extra; finishActivity sends it one
     * second after finish().
     */
    PendingIntent parentIntent = null;
    /**
     * Told setInBackground(false) on resume and true on pause; a RemoteException is only logged.
     */
    RemoteAH remoteActivityHolder;

    /**
     * Created in onCreate on the UI thread, so Runnables that ProgressMsg posts from the worker
     * thread run on the UI thread.
     */
    Handler mainHandler;

    // Main UITree
    MainAnimator mainAnimator = null; 
    /**
     * Creates the animator first, then runs the project-specific screen creator and after it the
     * common creator selected by a null key.
     */
    private void createUI() 
    {
        mainAnimator = new MainAnimator(this);
        ScreenCreator.getCreator(Config.projectScreensCreator).createScreens(this); // for project screens
        ScreenCreator.getCreator(null).createScreens(this); // for common screens
    }
    /**
     * Called last in onDestroy, after the worker thread has reported that it stopped.
     */
    public void recycle() 
    {
        Screen.recycleScreens(this);
    }
    
    /**
     * Set at the start of onDestroy, before the receivers are unregistered.
     */
    private boolean destroyed = false;
    public boolean isDestroyed()
    {
        return destroyed;
    }

    @Override 
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // Uses the activity's private preferences, which are separate from the shared
        // proxy_credentials_file.
        SharedPreferences settings_parameters = this.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor_parameters = settings_parameters.edit();
		boolean enableHardwareAccel = false;
		boolean preferencePresent = false;
		
		// A missing key marks the first launch.
		if(!settings_parameters.contains("use_hardware_acceleration")) {
			Log.e("hardware_accel", "=== first time");
		}else
		{
			// The key exists on this branch, so the default of true is never used.
			enableHardwareAccel = settings_parameters.getBoolean("use_hardware_acceleration", true); 
			preferencePresent = true;
			Log.e("hardware_accel", "=== not first time");
		} 
		
	
		// On first launch the flag is set and true is stored on API 19 and up; below 19, false is
		// stored. Later launches follow only the stored value. Example: first run on API 21 sets
		// the flag and stores true, and the second run reads true and sets it again.
		if(!preferencePresent) { //first time, so set value based on SDK
			
			// Build.VERSION.SDK is a string, hence the parse with Integer.valueOf.
			if(Integer.valueOf(Build.VERSION.SDK) >= 19 ) { // it's 4.4 or above
				
				Log.e("hardware_accel", " >= 19");
				
				getWindow().setFlags(
				        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
				        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
				
				editor_parameters.putBoolean("use_hardware_acceleration", true);// turn on on default
				editor_parameters.commit();
				
			}else {
				editor_parameters.putBoolean("use_hardware_acceleration", false);// turn off on default as non supported
				editor_parameters.commit();
			}
				
		}else //not first time, so just turn on hw accel if enabled..
		{
			if(enableHardwareAccel) {
				
				Log.e("hardware_accel", "=== setting to hardware acceleration");
				getWindow().setFlags(
				        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
				        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
				
			}
		}
        
        domobile = getResources().getBoolean(R.bool.domobile);
        
        Config.domobile = domobile;
        Config.TAG = getResources().getString(R.string.TAG);
        Config.useJapaneseKeybar = getResources().getBoolean(R.bool.useJapaneseKeybar);
        
        // get connectivity status
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE); 
        // getActiveNetworkInfo returns null when there is no default network, which is treated as
        // offline below.
        NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();

        SharedPreferences settings = this.getSharedPreferences("proxy_credentials_file", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // With a network present, the device counts as offline only when it is neither available
        // nor connected.
        if(activeNetwork != null) {
        	if(!activeNetwork.isAvailable() && !activeNetwork.isConnected()) {
	        	INTERNET_AVAILABLE = false;
	    		editor.putBoolean("internet_available", false);
	    		Log.v("reachability", "from UIScreens onCreate()  NO 1");
        	}else {
	        	INTERNET_AVAILABLE = true;
		    	editor.putBoolean("internet_available", true);
		    	Log.v("reachability", "from UIScreens onCreate()  YES 1");
	        }        
        }else {
	    	INTERNET_AVAILABLE = false;
	    	editor.putBoolean("internet_available", false);
	    	Log.v("reachability", "from UIScreens onCreate()  NO 2");
	    }
        
    	// All four receivers are unregistered in onDestroy.
    	this.registerReceiver(reachabilityReceiver, new IntentFilter("NOPROXY_INTERNET"));
    	this.registerReceiver(networkStatusReceiver, new IntentFilter("NETWORK_STATUS"));
    	this.registerReceiver(proxyCredsInvalidReceiver, new IntentFilter("PROXY_CREDS_INVALID"));
    	this.registerReceiver(rdesktopDestroyedReceiver, new IntentFilter("RDESKTOP_DESTROYED"));


        mainHandler = new Handler();

        // Both extras may be absent; each later use checks for null first.
        parentIntent = (PendingIntent)getIntent().getParcelableExtra("com.dorlatec.restartIntent");
        remoteActivityHolder = (RemoteAH)getIntent().getParcelableExtra("com.dorlatec.activityHolder"); 

        // get dimensions
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
         Display display = getWindowManager().getDefaultDisplay();
         desktopWidth = display.getWidth(); 
         desktopHeight = display.getHeight();
                          
         // detect portrait mode
         isPortrait = desktopWidth < desktopHeight;
         
         if(isPortrait){
         	// Tablet test in dp (pixels divided by density): width of at least 600 dp in portrait,
         	// height of at least 550 dp in landscape. Example: 1200x1920 px at density 2.0 in
         	// portrait gives 600 dp, so a tablet; 1920x1080 px at density 3.0 in landscape gives
         	// 360 dp, so a phone.
         	isTablet = desktopWidth/getResources().getDisplayMetrics().density >= 600;
         }else
         {
         	isTablet = desktopHeight/getResources().getDisplayMetrics().density >= 550;
         }
         

         // A tablet whose tested dimension is under 720 dp is small. Example: 600 dp is small,
         // while 800x1280 px at density 1.0 in portrait gives 800 dp and is not.
         isSmallTablet = !isTablet ? false : isPortrait ? desktopWidth/getResources().getDisplayMetrics().density < 720 : desktopHeight/getResources().getDisplayMetrics().density < 720;
        
         // Phones are locked to portrait, and onConfigurationChanged locks them again.
         if(!isTablet)
         	 super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
         
         isOSLessKitkat = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;
         // Decides later in run() whether a certificate is installed directly or goes through the
         // password screen.
         isMarshmallowPlus = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
         
         Log.v("ArrowButton", "screenWidth: "+desktopWidth+"\n actualWidth: "+desktopWidth/getResources().getDisplayMetrics().density);

        // Screens must exist before the background is attached, before the content view is set and
        // before run() starts.
        createUI();

        // Load last saved in preference data into internal vars
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // Missing values stay null here and are written back in onPause.
        prefs_accountName = prefs.getString("prefs_accountName", null);
        prefs_accountPassword = prefs.getString("prefs_accountPassword", null);
        prefs_computerName = prefs.getString("prefs_computerName", null);
        prefs_url = prefs.getString("prefs_url", null); 
        
        // With no saved URL, cse is forced off even when a stored prefs_cse value exists.
        if(prefs_url == null) {
        	prefs_cse = false;
        }else {
        	prefs_cse = prefs.getBoolean("prefs_cse", false);
        }
        // Passed to WebLogin before the worker thread starts any screen flow.
        SessionManager.WebLogin.setCse(prefs_cse);
        
        prefs_userName = prefs.getString("prefs_userName", null);
        prefs_password = prefs.getString("prefs_password", null);
        
        prefs_wakeupPassword = prefs.getString("prefs_wakeupPassword", null);
        prefs_loginType = prefs.getInt("prefs_loginType", LoginType.UNKNOWN);
        prefs_saveComputerName = prefs.getBoolean("prefs_saveComputerName", true);
        prefs_saveAccountName = prefs.getBoolean("prefs_saveAccountName", true);
        prefs_saveAccountPassword = prefs.getBoolean("prefs_saveAccountPassword", true);
        // The defaults for saving credentials are the opposite of domobile: with domobile true
        // they start unsaved.
        prefs_saveUsername = prefs.getBoolean("prefs_saveUsername", !domobile);
        prefs_savePassword = prefs.getBoolean("prefs_savePassword", !domobile);
        prefs_saveWakeupPassword = prefs.getBoolean("prefs_saveWakeupPassword", !domobile);
        prefs_savecomplist_userName = prefs.getBoolean("prefs_savecomplist_userName", true);
        prefs_savecomplist_password = prefs.getBoolean("prefs_savecomplist_password", true);
        prefs_savecomplist_wakeupPassword = prefs.getBoolean("prefs_savecomplist_wakeupPassword", true);

        // Set up the background, attach it to the animator, resolve the proxy dialog, then show
        // the animator. The listener is reached through this background.
        background = new ScreenBackgroundDrawable(UIScreens.this);
		mainAnimator.setBackgroundDrawable(background); 
		
		background.getLayoutListener().resolveProxyDialog();
        
		setContentView(mainAnimator);
        
        // Started last because run() uses mainAnimator, the loaded preferences and the intent
        // extras at once.
        thread = new Thread(this);
        thread.start();
    }
    
    @Override 
    protected void onDestroy() 
    {
        destroyed = true;
        
        unregisterReceiver(reachabilityReceiver);
        unregisterReceiver(networkStatusReceiver);
        unregisterReceiver(proxyCredsInvalidReceiver);
        unregisterReceiver(rdesktopDestroyedReceiver);
        // proxyDialog is static, so it is dismissed and cleared here to keep a later instance from
        // seeing this activity's dialog.
        if (proxyDialog != null) {
    		Log.v("proxy", "dismissing proxy dialog and nullifying");
    		if(proxyDialog.isShowing())	proxyDialog.dismiss();
    		proxyDialog = null;    		
    	}
        
        super.onDestroy();
        // The worker is interrupted, then the loop spins until run() sets the volatile stopped
        // flag in its finally block. Only then does recycle() release the screens the worker may
        // still be using.
        if ( thread!=null )
            thread.interrupt();
        while (!stopped)
            ;
        recycle();
    }

    @Override 
    protected void onResume() 
    {
        super.onResume();
        
        Log.v("zeroone", "UIScreens onResume()");
        
        // The remote holder is optional; without it nothing is reported.
        if (remoteActivityHolder != null)
        {
            try {
                remoteActivityHolder.setInBackground(false);
            } catch(RemoteException e) {
                Log.d(Config.TAG, "", e);
            }
        }
    }
    
    /**
     * Broadcasts the certificate alias and stored proxy settings, reports going to background,
     * tries to refocus the current screen, saves the login preferences, and finishes if the home
     * key started the pause.
     */
    @Override 
    protected void onPause() 
    {

        super.onPause();
        
        Log.v("zeroone", "UIScreens onPause()");
        
        // broadcast certificate alias and proxy credentials
		  final Intent aapmIntent = new Intent("CREDS_N_CERTS");
		  aapmIntent.putExtra("csAlias", SessionManager.KeystoreManager.getInstance().getCertAlias() );
		  SharedPreferences settings_creds = getSharedPreferences("proxy_credentials_file", Context.MODE_PRIVATE);
		  // Defaults here are 0 for status and port and "default" for strings, unlike the -1
		  // status default the receivers use.
		  int status = settings_creds.getInt("proxy_status", 0);
		  Log.v("proxy", "sending proxyStatus: "+status);
		  aapmIntent.putExtra("proxyStatus", status);
		  aapmIntent.putExtra("pusername",settings_creds.getString("pusername", "default") );
		  aapmIntent.putExtra("ppassword",settings_creds.getString("ppassword", "default"));
		  aapmIntent.putExtra("phost",settings_creds.getString("phost", "default"));
		  aapmIntent.putExtra("pport",settings_creds.getInt("pport", 0));
		  // setPackage limits delivery of the broadcast to receivers in this app's own package.
		  aapmIntent.setPackage(getPackageName());
		  
		  sendBroadcast(aapmIntent);
	       
        
        if (remoteActivityHolder != null)
        {
            try {
                remoteActivityHolder.setInBackground(true);
            } catch(RemoteException e) {
                Log.d(Config.TAG, "", e);
            }
        }

        // Any NullPointerException while giving focus finishes the activity instead of leaving it
        // without a focused screen.
        try
        {
      	    if (mainAnimator != null)
            {
      	        Screen displayedChild = mainAnimator.getDisplayedChild();
                if (displayedChild != null)
                    displayedChild.giveFocus();
            }
      	} catch (NullPointerException ex) {
      		Log.d(Config.TAG, "Cannot focus a view: " + ex.toString());
      		this.finish();
      	}
        
        // save preferences 
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // Writes every persisted prefs_ field back; for SharedPreferences, putString with null
        // removes the key, so an unset value stays missing on the next load.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("prefs_accountName", prefs_accountName);
        editor.putString("prefs_accountPassword", prefs_accountPassword);
        editor.putString("prefs_computerName", prefs_computerName);
        editor.putString("prefs_url", prefs_url);
        editor.putBoolean("prefs_cse", prefs_cse);
        editor.putString("prefs_userName", prefs_userName);
        editor.putString("prefs_password", prefs_password);
        editor.putString("prefs_wakeupPassword", prefs_wakeupPassword);
        editor.putInt("prefs_loginType", prefs_loginType);
        editor.putBoolean("prefs_saveComputerName", prefs_saveComputerName);
        editor.putBoolean("prefs_saveAccountName", prefs_saveAccountName);
        editor.putBoolean("prefs_saveAccountPassword", prefs_saveAccountPassword);
        editor.putBoolean("prefs_saveUsername", prefs_saveUsername);
        editor.putBoolean("prefs_savePassword", prefs_savePassword);
        editor.putBoolean("prefs_saveWakeupPassword", prefs_saveWakeupPassword);
        editor.putBoolean("prefs_savecomplist_userName", prefs_savecomplist_userName);
        editor.putBoolean("prefs_savecomplist_password", prefs_savecomplist_password);
        editor.putBoolean("prefs_savecomplist_wakeupPassword", prefs_savecomplist_wakeupPassword);
        editor.commit();

        // homeKeyPressed is set by onUserLeaveHint, which the system calls before onPause when the
        // user leaves with Home.
        if (homeKeyPressed)
            finishActivity();
    }

    @Override
    protected void onUserLeaveHint()
    {
		super.onUserLeaveHint();
        
        // Read by onPause and onStop to finish the activity when the user leaves it.
        homeKeyPressed = true;
    }

    /**
     * Runs once: the finishing flag makes repeat calls return at once. It interrupts the worker,
     * finishes, then sends parentIntent from a short-lived thread after a one-second sleep. An
     * interrupt during the sleep is ignored, so the intent is then sent early.
     */
    private void finishActivity()
    {
        if (finishing)
            return;
        
        finishing = true;

        if (thread != null)
        {
            thread.interrupt();
            thread = null;
        }
        
        finish();
        
        new Thread()
        {
        	@Override
        	public void run()
            {
        		try {
                    sleep(1000);
                } catch (InterruptedException e) {}
                
                try {
                    Log.d(Config.TAG, "sending parent intent");
                    parentIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    Log.w(Config.TAG, e);
                }
        	}
        }.start();
    }
    
    @Override 
    protected void onStop()
    {
        super.onStop();
        
        // Finishes when Home was pressed or when run() has not yet reached its result. Example:
        // switching away mid-login leaves userExit false, so onStop calls finishActivity.
        if (homeKeyPressed || !userExit)
        {
            finishActivity();
        }
        }
    
   
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Phones ask for portrait again before the base handler runs. Size and orientation are then
     * recomputed; isTablet keeps its onCreate value and only isSmallTablet is recomputed.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	if(!isTablet){
	    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	        super.onConfigurationChanged(newConfig);
    	}else{
    		super.onConfigurationChanged(newConfig);
    	}
    	Display display = getWindowManager().getDefaultDisplay();
        desktopWidth = display.getWidth(); 
        desktopHeight = display.getHeight();
        
        isPortrait = desktopWidth < desktopHeight;
        
        if(isPortrait){
        	isSmallTablet = isTablet && desktopWidth/getResources().getDisplayMetrics().density < 720;
        }else {
        	isSmallTablet = isTablet && desktopHeight/getResources().getDisplayMetrics().density < 720;
        }
        
        // On a small tablet, portrait hides the logo and the group-by and sort-by labels of the
        // computer list, and landscape shows them again; other devices are left unchanged.
        if(isSmallTablet && isPortrait){
        	
        	Screen cmp = Screen.findById(this, R.id.computerListScreen);
        	cmp.findViewById(R.id.grey_logo).setVisibility(View.GONE);
        	cmp.findViewById(R.id.lbl_groupby).setVisibility(View.GONE);
        	cmp.findViewById(R.id.lbl_sortby).setVisibility(View.GONE);        	
        	
        }else if(isSmallTablet && !isPortrait){
        	
        	Screen cmp = Screen.findById(this, R.id.computerListScreen);
        	cmp.findViewById(R.id.grey_logo).setVisibility(View.VISIBLE);
        	cmp.findViewById(R.id.lbl_groupby).setVisibility(View.VISIBLE);
        	cmp.findViewById(R.id.lbl_sortby).setVisibility(View.VISIBLE);
        	
        }
        
        Log.v("smallTablet", "after orientation, smallTablet is: "+isSmallTablet);
        // The animator is resized to the new raw pixel dimensions.
        if (mainAnimator != null)
        	mainAnimator.setBounds(desktopWidth, desktopHeight);
    }
    
    
    // MiscUtils
    public void saveSetting(String key, boolean value) 
    {
        // True is stored as the key's own name as a string value and false removes the key, so
        // callers test for presence, not value.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if (value)
            editor.putString(key, key);
        else
            editor.remove(key);
        editor.commit();
    }
    
    public void saveSettingB(String key, boolean value) 
    {
        // True is stored as a boolean and false removes the key; a reader using getBoolean(key,
        // false) gets the same answer either way.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if (value)
            editor.putBoolean(key, value);
        else
            editor.remove(key);
        editor.commit();
    }
    
    /**
     * Values stored in prefs_loginType; UNKNOWN is both the field default and the preference
     * default.
     */
    static class LoginType {
        public static final int UNKNOWN   = 0;
        public static final int BY_ACCOUNT  = 1;
        public static final int BY_COMPUTER_NAME = 2;
    }
    
    /**
     * The prefs_ fields hold the login preferences in memory; onCreate loads them from the
     * activity's private preferences and onPause saves them.
     */
    String prefs_accountName;
    String prefs_accountPassword;
    String prefs_computerName;
    String prefs_url;
    boolean prefs_cse;
    String prefs_userName;
    String prefs_password;
    boolean prefs_saveUsername;
    boolean prefs_savePassword;
    boolean prefs_savecomplist_userName;
    boolean prefs_savecomplist_password;
    String prefs_wakeupPassword;
    boolean prefs_saveWakeupPassword;
    boolean prefs_savecomplist_wakeupPassword;
    String prefs_server_session_id;
    String prefs_session_id_locator;
    int	 prefs_loginType = LoginType.UNKNOWN;
    boolean prefs_saveComputerName;
    boolean prefs_saveAccountName;
    boolean prefs_saveAccountPassword;

    // Ui states transitions stuff
    boolean reinitLoginScreen = false;
    boolean reinitComploginScreen = false;
    boolean reinitWakeupPasswordScreen = false;
    
    /**
     * Set by run() just before it chooses the result, so onStop stops treating a stop as an
     * interrupted session.
     */
    boolean userExit = false;
    /**
     * Volatile because the worker thread writes it and the UI thread polls it in onDestroy.
     */
    private volatile boolean stopped = false;
    boolean homeKeyPressed = false;
    
    private boolean finishing = false;
    
    private Thread thread = null;

   
	
	/**
	 * Runs on the worker thread. RESULT_FIRST_USER is set first, so an exception before the result
	 * is chosen leaves that code; stopped is always set in finally.
	 */
	public void run() 
	{
		setResult(RESULT_FIRST_USER);
		try
		{
		    // These parameters are shared with the screens through the animator and carry the
		    // login, certificate and list settings.
		    final ScreenParams p = new ScreenParams();
		    mainAnimator.setParams(p);
	        boolean ok = false;
	        
	        final Parcelable saveAccount = getIntent().getParcelableExtra("com.dorlatec.saveAccount");
	        final Parcelable certToInstall = getIntent().getParcelableExtra(PREF_CERTIFICATE_TO_INSTALL);
	        final String certPassword = getIntent().getStringExtra(PREF_CERTPASS_MARSHMALLOW);
	        
	        SubactivityHelper subactivityHelper = (SubactivityHelper)getIntent().getParcelableExtra(PREF_SUBACTIVITY_HELPER);
	        
	        // A restore needs both a saved account and account settings whose accountLogin is
	        // true; otherwise the flow falls through to a fresh login.
	        if ((saveAccount != null) && (getIntent().getParcelableExtra(PREF_ACCOUNT_SETTINGS) != null))
	        {        
	            final AccountSettings accountSettings = getIntent().getParcelableExtra(PREF_ACCOUNT_SETTINGS);
	            if ( accountSettings != null && accountSettings.accountLogin )
	            {
	                // A null WebLogin, or a null computer list below, leaves p.webLogin unset, so
	                // the fresh-login branch runs next.
	                SessionManager.WebLogin wl = SessionManager.WebLogin.createFromAccountState(this, saveAccount);
	                
	                if ( wl != null ) {
	                	// The progress dialog is posted to the UI thread and is shown while
	                	// getComputerList blocks this worker thread.
	                	ProgressMsg pmsg = new ProgressMsg(getResources().getString(R.string.dlg_reloading_list));
	                	SessionManager.WebLogin.ctx = getApplicationContext();
		                p.compList = wl.getComputerList();
		                pmsg.dismiss();
	                	if (p.compList != null)
	                	{
	                		if(mainAnimator!=null){	                		
			                    p.webLogin = wl;
			                    if ( accountSettings != null )
			                    {
		                          p.comparatorNum = accountSettings.comparatorNum;
		                          p.filterBtnText = accountSettings.filterBtnText;
		                          p.sortBtnText = accountSettings.sortBtnText;	                            
			                    }
		                        p.accountLogin = true;

                                SessionManager.WebLogin.setPremium(true);
			                    
			                    Screen accountScreen = Screen.findById(this, R.id.loginScreen);
			                    Screen computerListScreen = Screen.findById(this, R.id.computerListScreen);
			                    // When online, the computer list is shown with the login screen as
			                    // its next screen, and perform blocks until the flow ends. When
			                    // offline, the logout button is clicked instead, and ok stays
			                    // false.
			                    if(INTERNET_AVAILABLE){
	                               mainAnimator.setDisplayedChild(computerListScreen);
	                               computerListScreen.setNextScreen(accountScreen, 0);
	                               ok = mainAnimator.perform(p);
			                    }else
			                    {
			                    	computerListScreen.findViewById(R.id.logout_btn).performClick();
			                    }
	                		}
	                	}
	                }
	            }
	        }

            // Reached on a normal start, a certificate start or a failed restore. After the
            // offline branch above, p.webLogin is already set, so this block is skipped and the
            // result becomes RESULT_FIRST_USER.
            if (p.webLogin == null)
	        {
                p.webLogin = new SessionManager.WebLogin(this);
                if (certToInstall != null)
                {
                    p.isViewCert = true;

                    p.certPath = (Uri)certToInstall;

                    String fileName = null;
                    try
                    {
                        // For file URIs the name is the last path segment; for other URIs it is
                        // read from the provider's DISPLAY_NAME column. Any failure is only logged
                        // and leaves the name null.
                        if ("file".equals(p.certPath.getScheme()))
                            fileName = p.certPath.getLastPathSegment();
                        else
                        {
                            final Cursor cursor =
                                    managedQuery(p.certPath, new String[]{android.provider.MediaStore.Files.FileColumns.DISPLAY_NAME}, null, null, null);

                            if (cursor != null && cursor.getColumnCount() > 0 && cursor.moveToNext())
                            {
                                fileName = cursor.getString(0);

                                cursor.close();
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        Log.w(Config.TAG, "", e);
                    }

                    // Android 6.0 and up
                    if (isMarshmallowPlus)
                    {

                        // On Android 6.0 and up the certificate is installed at once with the
                        // password from the intent. The cert manager screen is shown whether or
                        // not the install succeeds, and a file: source is deleted after the
                        // attempt.
                        Screen certManagerScreen = Screen.findById(this, R.id.certManagerScreen);

                        // immediate install certificate
                        if (SessionManager.KeystoreManager.getInstance().
                                installCertificate(this, p.certPath, certPassword))
                        {
                            mainAnimator.setDisplayedChild(certManagerScreen);

                            if ("file".equals(p.certPath.getScheme()))
                            {
                                final String fName = p.certPath.getPath();

                                final File file = new File(fName);

                                if (!file.delete())
                                    Log.w(Config.TAG, "Cannot delete file: '" + fName + "' URI=" + p.certPath.toString());
                            }
                        }
                        else
                        {
                            // A Toast must be shown on the UI thread, and run() is on the worker
                            // thread.
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    String text = getString(R.string.err_cert_install_failed1) +
                                            "\n" +
                                            getString(R.string.err_cert_install_failed2);

                                    Toast.makeText(UIScreens.this, text, Toast.LENGTH_LONG).show();
                                }
                            });
                        }

                        mainAnimator.setDisplayedChild(certManagerScreen);


                        if ("file".equals(p.certPath.getScheme()))
                        {
                            final String fName = p.certPath.getPath();

                            final File file = new File(fName);

                            if (!file.delete())
                                Log.w(Config.TAG, "Cannot delete file: '" + fName + "' URI=" + p.certPath.toString());
                        }
                    }
                    // Android 5 and below
                    else
                    {
                        // Without a resolved name, "attachment" is used; the password screen comes
                        // first and then the login screen.
                        p.certName = (fileName != null ? fileName : "attachment");

                        Screen accountScreen = Screen.findById(this, R.id.loginScreen);
                        Screen certPasswordScreen = Screen.findById(this, R.id.certPasswordScreen);
                        mainAnimator.setDisplayedChild(certPasswordScreen);
                        certPasswordScreen.setNextScreen(accountScreen, 0);
                    }
	            }
                else
                {
                    // On a normal start, the login screen variant is chosen from current
                    // connectivity before the flow begins.
                    p.isViewCert = false;

                	setInternetLable();
	            }
                // Blocks until the screen flow ends; its return value decides the result below.
                ok = mainAnimator.perform(p);
	        }
	        
	        Log.d(Config.TAG, "ok=" + ok);

	        userExit = true;
	        
	        // Without a certificate: ok with connection info gives RESULT_OK plus RetState,
	        // account state and settings; ok without connection info gives RESULT_CANCELED; not ok
	        // gives RESULT_FIRST_USER. With a certificate only the helper is told OK or CANCELED,
	        // and the activity result stays RESULT_FIRST_USER.
	        if (certToInstall == null)
            {
                if (ok)
                {
                    final ConnectionInfo connectionInfo = p.webLogin.getConnectionInfo();
                    if (connectionInfo != null)
                    {
                        Intent intent = new Intent();
                        RetState retState = new RetState();
                        retState.hwkeyboardPresent = hwkeyboardPresent;
                        retState.connectionInfo = connectionInfo;
                        intent.putExtra("com.dorlatec.retState", retState);
                        Parcelable accountState = p.webLogin.getAccountState();
                        if (accountState != null)
                        {
                            intent.putExtra("com.dorlatec.saveAccount", accountState);

                        }

                        // The settings extra is added only when createSettings returns a non-null
                        // value.
                        AccountSettings accountSettings = AccountSettings.createSettings(p);
                        if (accountSettings != null)
                        {
                            intent.putExtra(PREF_ACCOUNT_SETTINGS, accountSettings);
                        }
                        setResult(RESULT_OK, intent);
                        if (subactivityHelper != null)
                        {
                            subactivityHelper.subactivityFinished(RESULT_OK);
                        }
                    }
                    else
                    {
                        setResult(RESULT_CANCELED);
                        if (subactivityHelper != null)
                        {
                            subactivityHelper.subactivityFinished(RESULT_CANCELED);
                        }
                    }
                }
                else
                {
                    setResult(RESULT_FIRST_USER);
                    if (subactivityHelper != null)
                    {
                        subactivityHelper.subactivityFinished(RESULT_FIRST_USER);
                    }
                }
            }
            else
            {
                if (subactivityHelper != null)
                {
                    subactivityHelper.subactivityFinished(ok ? RESULT_OK : RESULT_CANCELED);
                }
            }
	        
	        // finish() is called from the worker thread; onDestroy then waits for stopped, which
	        // the finally block sets right after.
	        this.finish();
	    }
		finally
        {
		    stopped = true;
        }
	}
	
    /**
     * Delegates with a null keystone; the three-argument form returns an empty string for any
     * arguments.
     */
    public static String getNameById(Class<?> cls, int id)
    {
        return getNameById(cls, null, id);
    }

    public static String getNameById(Class<?> cls, String keystone, int id)
    {
    	return "";
    }
	
    /**
     * Lets the worker thread show a progress dialog without touching the UI. The constructor takes
     * a unique id and posts itself to mainHandler. run() then shows the dialog on the UI thread
     * unless dismiss or cancel already ran, because shown and dismissed are checked under the same
     * lock.
     */
    class ProgressMsg implements Runnable 
    {
        private int id;
        private Bundle bundle;
        
        private boolean shown;
        private boolean dismissed;
        private SessionManager.Cancellable cancelCmd;

        public ProgressMsg(String text)
        {
            this(text, null);
        }
        
        public ProgressMsg(String text, SessionManager.Cancellable cancelCmd)
        {
            this(text, cancelCmd, false);
        }
        
        public ProgressMsg(String text, SessionManager.Cancellable cancelCmd, boolean stopBtn)
        {
            this.cancelCmd = cancelCmd;
            // dialogSeqNo is static and may be advanced from several threads, so the class lock
            // serializes the increment.
            synchronized(UIScreens.class)
            {
                id = dialogSeqNo++;
            }
            bundle = new Bundle();
            bundle.putInt("id", id);
            bundle.putString("msg", text);
            // With a cancel command, cancelling the dialog goes to that command through a
            // RemoteCancel wrapper and the activity stays open; without one, cancelling the dialog
            // finishes the activity.
            if (cancelCmd != null)
            {
                bundle.putBoolean("finishOnDismiss", false);
                bundle.putParcelable("cancelProxy", new RemoteCancel(cancelCmd));
            }
            else
                bundle.putBoolean("finishOnDismiss", true);
            if (stopBtn)
            {
                bundle.putBoolean("stopBtn", true);
            }
            dismissed = false;
            shown = false;
            mainHandler.post(this);
        }

        /**
         * Like dismiss, and also cancels the command; marking it dismissed stops a dialog that has
         * not yet been shown from appearing.
         */
        public void cancel()
        {
            synchronized(this)
            {
                if (shown && !dismissed)
                {
                    dismissDialog(id);
                }
                if (cancelCmd != null)
                {
                    cancelCmd.cancel();
                }
                dismissed = true;
            }
        }

        public void dismiss()
        {
            synchronized(this)
            {
                if (shown && !dismissed)
                {
                    dismissDialog(id);
                }
                dismissed = true;
            }
        }

        /**
         * Cancels the command without dismissing the dialog or changing its state.
         */
        public void onCancel()
        {
            synchronized(this)
            {
                if (cancelCmd != null)
                {
                    cancelCmd.cancel();
                }
            }
        }

        /**
         * Executed on the UI thread through mainHandler; shown is set even when the dialog was
         * skipped, so a later dismiss does not call dismissDialog for it.
         */
        @Override public void run()
        {
            synchronized(this)
            {
                if (!dismissed)
                {
                    showDialog(id, bundle);
                }
                shown = true;
            }
        }
    }
    /**
     * Ids start at 1 and grow by one with each ProgressMsg.
     */
    private static int dialogSeqNo = 1;

    /**
     * Builds the dialog for showDialog(id, bundle): a message with a Stop button when stopBtn is
     * set, otherwise an indeterminate, cancelable ProgressDialog. Both use one cancel listener
     * that forwards to the remote cancel and may finish the activity.
     */
    @Override protected Dialog onCreateDialog(int id, final Bundle bundle)
    {
        String msg = bundle.getString("msg");

        if (msg == null)
            msg = "Please wait...";
        else msg = MessageBox.breakLines(msg);
        
        Log.d(Config.TAG, ">>>onCreateDialog: '" + msg + "'");
        
        boolean stopBtn = false; 
        stopBtn = bundle.getBoolean("stopBtn", false);
        
        // True only when ProgressMsg had no cancel command.
        final boolean finishOnDismiss = bundle.getBoolean("finishOnDismiss");
        final RemoteCancel proxyCancel = bundle.getParcelable("cancelProxy");
        
        final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog)
            {
              Log.d(Config.TAG, "ProgressDialog cancelled");
              if (proxyCancel != null)
                  try {
                      proxyCancel.cancel();
                  } catch (RemoteException e) {
                      Log.d(Config.TAG, "ProgressDialog.onCancel", e);
                  }
              if (finishOnDismiss)
                  finish();
            }};
            
        Dialog d = null;
        
        if (stopBtn)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(msg)
                   .setCancelable(true)
                   .setOnCancelListener(onCancelListener)
                   .setIcon(android.R.drawable.ic_dialog_info)
                   .setNegativeButton(R.string.btn_stop, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                           onCancelListener.onCancel(dialog);
                       }
                   });
            d = builder.create();
        }
        else
        {
            d = ProgressDialog.show(this, "", msg, true, true, onCancelListener);
        }
        
        // Touches outside do not cancel the dialog, but the back key still does because it stays
        // cancelable.
        d.setCanceledOnTouchOutside(false);
        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog)
            {
                Log.d(Config.TAG, "ProgressDialog: onDismiss");
            }});

        return d;
    }

	/**
	 * Chooses the login screen variant: 0 when online; when offline, 2 if domobile is set and 3
	 * otherwise.
	 */
	void setInternetLable() {
		Screen loginScreen = Screen.findById(this, R.id.loginScreen);
		if(INTERNET_AVAILABLE){
			mainAnimator.setDisplayedChild(loginScreen, 0);
		}else{
			if(domobile){
				mainAnimator.setDisplayedChild(loginScreen, 2);
			}else{
				mainAnimator.setDisplayedChild(loginScreen, 3);
			}
		}
	}
	
	/**
	 * Reads the current metrics each time and leaves the static isPortrait unchanged; a square
	 * display counts as landscape.
	 */
	public boolean isOrientationPortrait(){
		
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        
		return dm.widthPixels < dm.heightPixels;
	}
	
}
