/*
 * Builds the screens of the remote-desktop sign-in flow: an about page, a hardware-acceleration
 * setting, a membership page, the login form, per-computer password entry, a wake-up progress
 * page, the computer list, and its filter and sort pickers. createScreens constructs one anonymous
 * AbstractScreen subclass per view id and layout. The screens find each other with findById and
 * move between each other through mainAnimator.setDisplayedChild, passing a state number that the
 * target handles in onStateChanged. Shared data travels in the ScreenParams returned by
 * getParams(): credentials, the computer list, the selected item, the sort index and the filter
 * text. Network work is wrapped in a Runnable, handed to setAction and started with notifyAction.
 * Those Runnables sleep and post their view updates back through runOnUiThread.
 */
package com.dorlatec.iitgo.rdesktop;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.dorlatec.iitgo.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class IITScreenCreator extends ScreenCreator {
    /**
     * Four orderings, indexed by ScreenParams.comparatorNum: 0 is nickname A to Z, 1 is Z to A, 2
     * puts online computers first, and 3 puts offline computers first. Both online-based orders
     * break ties by nickname A to Z. compListSorting stores the tapped row index as comparatorNum,
     * so the rows of R.array.sort_options must be in this same order. The computer list's state 0
     * resets any index outside 0..3 to 0 before sorting.
     */
    private static final Comparator<ComputerState>[] sortComparators = new Comparator[] {
            new Comparator<ComputerState>() {
                public int compare(final ComputerState o1, final ComputerState o2) {
                    // Case-insensitive, so "alpha" and "Alpha" compare equal and keep no defined
                    // order between them. Every nickname must be non-null, because
                    // compareToIgnoreCase is called on the first one.
                    return o1.getNickname().compareToIgnoreCase(o2.getNickname());
                }
            },
            new Comparator<ComputerState>() {
                public int compare(final ComputerState o1, final ComputerState o2) {
                    // Swapping the operands of the ascending comparison gives Z to A.
                    return o2.getNickname().compareToIgnoreCase(o1.getNickname());
                }
            },
            new Comparator<ComputerState>() {
                public int compare(final ComputerState o1, final ComputerState o2) {
                    // For equal online status the order falls back to nickname. Otherwise an
                    // offline o1 against an online o2 returns 1, so offline entries sort after
                    // online ones. For example, [B offline, A online, C online] becomes [A, C, B].
                    if (o1.isOnline() == o2.isOnline())
                        return o1.getNickname().compareToIgnoreCase(o2.getNickname());
                    else if (!o1.isOnline() && o2.isOnline())
                        return 1;
                    else
                        return -1;
                }
            },
            new Comparator<ComputerState>() {
                public int compare(final ComputerState o1, final ComputerState o2) {
                    // Mirror of the previous comparator: an online o1 against an offline o2
                    // returns 1, so online entries go last. For example, [B offline, A online, C
                    // online] becomes [B, A, C].
                    if (o1.isOnline() == o2.isOnline())
                        return o1.getNickname().compareToIgnoreCase(o2.getNickname());
                    else if (o1.isOnline() && !o2.isOnline())
                        return 1;
                    else
                        return -1;
                }
            },
    }; 
    
    /**
     * The screen objects are not kept here. Each one is reached later only through findById(ctx,
     * id) with the same R.id value passed to its constructor, so those ids are the lookup keys for
     * every cross-screen reference below.
     */
    public void createScreens(final UIScreens ctx) {
	// About screen. It shows a bundled HTML page with the app's version written into it, and any
	// link tapped in the page opens through an external ACTION_VIEW intent instead of inside the
	// page.
	new AbstractScreen(ctx, R.id.about_page, R.layout.about_web) {
            Screen loginScreen;
            WebView wv;
            ImageView logoImage;
            
            protected void onCreate(final View view) {
                super.onCreate(view);

                if (!domobile) {
                    logoImage = (ImageView) findViewById(R.id.logo_image);

                    // The logo is shrunk on dense screens by dividing its scale by density / 2. At
                    // density 3 that divides by 1.5, so a scale of 1 becomes about 0.67. At
                    // density 2 the scale stays 1. At 1.5 it divides by 0.75, so it grows to about
                    // 1.33. At density 1 or below nothing is changed.
                    if (ctx.getResources().getDisplayMetrics().density > 1.f) {
                        logoImage.setScaleX(logoImage.getScaleX() / (ctx.getResources().getDisplayMetrics().density / 2));
                        logoImage.setScaleY(logoImage.getScaleY() / (ctx.getResources().getDisplayMetrics().density / 2));
                    }
                }

                // loginScreen is where both the close button and the back key return to.
                loginScreen = findById(ctx, R.id.loginScreen);
                final TextView close_btn = (TextView) findViewById(R.id.close_btn);

                close_btn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // domobile uses the backward transition. Otherwise the login screen is
                        // shown with state 0 and flip animations 1 and 2.
                        if (domobile)
                            mainAnimator.setDisplayedChildBack(loginScreen);
                        else
                            mainAnimator.setDisplayedChild(loginScreen, 0, new FlipAnimation(1), new FlipAnimation(2));
                    }
                });
                
                wv = (WebView) findViewById(R.id.webview);
                // Sets the client before any page is loaded, so every link navigation inside the
                // page goes through CustomWebViewClient.
                wv.setWebViewClient(new CustomWebViewClient());
                wv.getSettings().setDefaultTextEncodingName("utf-8");
                
                // On newer OS levels, phones get no zoom controls plus wide viewport and overview
                // mode, which makes the page fit the screen width. Tablets, and all devices on
                // older OS levels, get zoom controls and a wide viewport only.
                if (!UIScreens.isOSLessKitkat) {
                    WebSettings settings = wv.getSettings();

                    if (!UIScreens.isTablet) {
                        wv.getSettings().setBuiltInZoomControls(false);
                        settings.setUseWideViewPort(true);
                        settings.setLoadWithOverviewMode(true);
                    } else {
                        wv.getSettings().setBuiltInZoomControls(true);
                        wv.getSettings().setUseWideViewPort(true);
                    }
                } else {
                    wv.getSettings().setBuiltInZoomControls(true);
                    wv.getSettings().setUseWideViewPort(true);
                }

                if (domobile) {
                    float scaleFactor = new ScaleLayoutTraits(getView()).getScaleFactor();
                    
                    // With domobile, the minimum font grows exponentially with the layout scale: 8
                    // * 2^scale. A scale of 1.5 gives 8 * 2.83 = 22.6, which truncates to 22. A
                    // scale of 1 or less leaves the WebView default.
                    if (scaleFactor > 1.f)
                        wv.getSettings().setMinimumFontSize((int) (8 * Math.pow(2, scaleFactor)));
                    
                } else {
                    float scaleFactor = new ScaleLayoutTraits(getView()).getScaleFactor();
                    
                    // Without domobile, the initial zoom is the layout scale as a percentage, so
                    // 1.25 becomes 125. The wide viewport switched on above is then turned off
                    // again for this branch.
                    wv.setInitialScale((int) (scaleFactor * 100));
                    wv.getSettings().setUseWideViewPort(false);
                }

                final View v = getView();
                
                // Making the root view focusable and requesting focus lets it receive key events.
                // setBackListener hooks the back key on that view, so onBackKey works without a
                // text field having focus.
                v.setFocusable(true);
                v.setFocusableInTouchMode(true);
                setBackListener(v);
                v.requestFocus();
            }
            
            // Returning true from shouldOverrideUrlLoading stops the WebView from loading the URL
            // itself. The URL is instead sent as an ACTION_VIEW intent to whichever app handles
            // it.
            class CustomWebViewClient extends WebViewClient {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    ctx.startActivity(i);
                    return true;
                }
            }
            
            // The about page is rebuilt from assets on every state change, whatever the state, so
            // the version text always comes from the current R.string.versionName.
            protected void onStateChanged(final View view, final int state) {
                if (domobile) {
                    try {
                        InputStream stream = ctx.getAssets().open("HTML/about_jp.htm");
                        // The buffer is sized from available() and filled with a single read. The
                        // asset bytes are then decoded with the platform default charset.
                        byte[] buffer = new byte[stream.available()];
                        
                        stream.read(buffer);
                        stream.close();
                        
                        String str = new String(buffer);
                        String sub = "Version";
                        // Replace the version text in the bundled page with the app's version
                        int ind1 = str.indexOf(sub) + sub.length() + 1;
                        // ind1 skips "Version" plus one following character, and ind2 is the next
                        // '/' after it. For "Version 1.2</p>", ind1 points at "1" and ind2 at "/",
                        // so "1.2<" is cut out and replaced by versionName + "<", which puts back
                        // the consumed "<". If no '/' follows, substring throws and the catch-all
                        // below logs it, leaving the page unloaded.
                        int ind2 = str.indexOf('/', ind1);

                        // String.replace swaps every occurrence of the cut-out text in the page,
                        // not only the one after "Version".
                        str = str.replace(str.substring(ind1, ind2), ctx.getResources().getString(R.string.versionName) + "<");
                        // With domobile the page goes through loadDataWithBaseURL with an empty
                        // base URL. The other branch uses loadData.
                        wv.loadDataWithBaseURL("", str, "text/html", "charset=utf-8", "");

                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        // Tablets get the wide page and phones get the phone variant. The version
                        // is then patched the same way as in the domobile branch.
                        InputStream stream = ctx.getAssets().open(UIScreens.isTablet ? "aboutText_E.html" : "aboutText_E_phone.html");
                        byte[] buffer = new byte[stream.available()];
                        
                        stream.read(buffer);
                        stream.close();
                        
                        String str = new String(buffer);
                        String sub = "Version";
                        // Replace the version text in the bundled page with the app's version
                        int ind1 = str.indexOf(sub) + sub.length() + 1;
                        int ind2 = str.indexOf('/', ind1);

                        str = str.replace(str.substring(ind1, ind2), ctx.getResources().getString(R.string.versionName) + "<");
                        wv.loadData(str, "text/html", "utf-8");
                        
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // Returning true marks the back key as handled after going back to the login screen.
            protected boolean onBackKey() {
                mainAnimator.setDisplayedChildBack(loginScreen);
                return true;
            }
        };
        
        
	// Advanced settings. A switch stores "use_hardware_acceleration" in the activity preferences.
	// Any real change also finishes the activity two seconds later, so the new value takes effect
	// on the next start.
	new AbstractScreen(ctx, R.id.advancedSettingsScreen, R.layout.settings_screen) {
            Screen loginScreen;

            private ArrowButton back_btn;
            CustomSwitch settings_use_hardware_acceleration;
            // Mirrors the stored value. The checked-change listener compares against it, so it can
            // tell a user change from the initial setChecked.
            boolean isHardwareAccel = false;
            
            protected void onCreate(final View view) {
                super.onCreate(view);

                loginScreen = findById(ctx, R.id.loginScreen);
                back_btn = (ArrowButton) findViewById(R.id.back_btn);

                back_btn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (domobile)
                            mainAnimator.setDisplayedChildBack(loginScreen);
                        else
                            mainAnimator.setDisplayedChild(loginScreen, 0, new FlipAnimation(1), new FlipAnimation(2));
                    }
                });
                
                settings_use_hardware_acceleration = (CustomSwitch) findViewById(R.id.settings_use_hardware_acceleration);
                settings_use_hardware_acceleration.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // getPreferences(MODE_PRIVATE) is the activity's private preference file. The same
                        // key is read back in onCreate below.
                        SharedPreferences.Editor ed = ctx.getPreferences(Context.MODE_PRIVATE).edit();
                        // commit writes synchronously, so the value is on disk before the activity
                        // is finished below.
                        ed.putBoolean("use_hardware_acceleration", isChecked);
                        ed.commit();
                        
                        // Only a value that differs from the stored one schedules the exit. The
                        // field is updated first, so toggling back within the two seconds does not
                        // schedule a second finish.
                        if (isHardwareAccel != isChecked) {
                            Toast.makeText(ctx, "Closing I'm InTouchGo to apply changes ...", Toast.LENGTH_LONG).show();
                            isHardwareAccel = isChecked;
                            // A Handler created on the UI thread posts to the UI looper. After
                            // 2000 ms, while the long toast is still showing, the activity is
                            // finished.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ctx.finish();
                                }

                            }, 2000);
                        }
                    }
                });

                // This must run before setChecked below. Because isHardwareAccel already equals
                // the value being restored, the listener fired by setChecked sees no change and
                // does not close the app. A missing preference counts as true, so acceleration is
                // on by default.
                isHardwareAccel = ctx.getPreferences(Context.MODE_PRIVATE).getBoolean("use_hardware_acceleration", true);
                settings_use_hardware_acceleration.setChecked(isHardwareAccel);

                final View v = getView();
                
                v.setFocusable(true);
                v.setFocusableInTouchMode(true);
                setBackListener(v);
                v.requestFocus();
            }

            protected boolean onBackKey() {
                mainAnimator.setDisplayedChildBack(loginScreen);
                return true;
            }
            
            protected void onStateChanged(final View view, final int state) {
            }
        };
        
        
	// Membership status screen. A WebView loads a remote page once in onCreate, and the continue
	// button returns to the login screen.
	new AbstractScreen(ctx, R.id.membership_status_screen, R.layout.membership_status_screen) {
            Screen loginScreen;

            private ArrowButton ok_btn;
            private WebView wv;

            protected void onCreate(final View view) {
                super.onCreate(view);

                loginScreen = findById(ctx, R.id.loginScreen);
                ok_btn = (ArrowButton) findViewById(R.id.continue_btn);

                ok_btn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (domobile)
                            mainAnimator.setDisplayedChildBack(loginScreen);
                        else
                            mainAnimator.setDisplayedChild(loginScreen, 0, new FlipAnimation(1), new FlipAnimation(2));
                    }
                });
                
                wv = (WebView) findViewById(R.id.membership_webview);
                wv.getSettings().setDefaultTextEncodingName("utf-8");
                
                if (!UIScreens.isOSLessKitkat) {
                    WebSettings settings = wv.getSettings();

                    if (!UIScreens.isTablet) {
                        // Unlike the about page, phones keep zoom controls here as well as
                        // overview mode.
                        wv.getSettings().setBuiltInZoomControls(true);
                        settings.setUseWideViewPort(true);
                        settings.setLoadWithOverviewMode(true);
                    } else {
                        wv.getSettings().setBuiltInZoomControls(true);
                        wv.getSettings().setUseWideViewPort(true);
                    }
                } else {
                    wv.getSettings().setBuiltInZoomControls(true);
                    wv.getSettings().setUseWideViewPort(true);
                }
                

                // The page is loaded only here. onStateChanged is empty, so later visits show
                // whatever was loaded first.
                wv.loadUrl("https://locator.example/premium/expired.php3?md=1");

                final View v = getView();
                
                v.setFocusable(true);
                v.setFocusableInTouchMode(true);
                setBackListener(v);
                v.requestFocus();
            }

            protected boolean onBackKey() {
                mainAnimator.setDisplayedChildBack(loginScreen);
                return true;
            }
            
            protected void onStateChanged(final View view, final int state) {
            }
        };
        
        
	// The login screen, with two layouts chosen by Config.domobile. The domobile layout has one
	// name field, which is sent as a computer name. The other layout switches between account
	// login (prefs_loginType 1: name and password) and computer login (prefs_loginType 2: computer
	// name) inside inputArea. Go builds a login Runnable in ScreenParams and queues it, and
	// onStateChanged drives the form through states 0 to 3.
	new AbstractLoginScreen(ctx, R.id.loginScreen, Config.domobile ? R.layout.login_screen_jp : R.layout.login_screen_iit) {
            Screen certManagerScreen;
            
            
            ViewAnimator inputArea;
            ViewAnimator buttonsAnimator;
            Button toAnotherModeBtn;
            FrameLayout anotherModeContainer;
            TextView enterSomethingTxt;
            
            XEditText nameField, computerNameField;
            PEditText passwordField;
            CustomSwitch chk_saveName, chk_savePar1, chk_savePar2;
            TextView lbl_savePassword;
            TextView lbl_saveName;
            String loginNameString, computerNameString, loginIntoMyAccountString, accessMyComputerString, enterLoginNameString, enterComputerNameString;

            ViewAnimator textField;
            Button loginAutoBtn;
            ImageButton fillinListBtn;
            TextView goBtn, stopBtn, aboutBtn;
            Button digCertBtn;
            ImageView logoImage;
            
            ProgressBar progressbarField;

            ImageButton settingsBtn;
	    Screen settingsScreen;
	    Screen advancedSettingsScreen;
            
	    Screen about_page;
            Screen fillinListScreen, inputUrlScreen;

            String tempPassword, tempCompName, tempUserName;

            // The fields passed to showKeyboard. With domobile it holds the single name field.
            // Otherwise setLoginType points it at textInputsAccount or textInputsComputer to match
            // the visible page.
            TextView[] textInputs;
            TextView[] textInputsAccount;
            TextView[] textInputsComputer;
            // Records which of goBtn or stopBtn is visible. makeStop and makeGo set it together
            // with the visibilities, so the two always agree.
            boolean isStop = false;

            // Shows Stop instead of Go while a login is pending.
            private void makeStop() {
                stopBtn.setVisibility(View.VISIBLE);
                goBtn.setVisibility(View.GONE);
                isStop = true;
            }

            // Restores Go. Every view state except 1 ends by calling this.
            private void makeGo() {
                stopBtn.setVisibility(View.GONE);
                goBtn.setVisibility(View.VISIBLE);
                isStop = false;
            }
            
            
            protected void onCreate(final View view) {
                super.onCreate(view);
                
                // Lookups of the screens this form navigates to. They work only because
                // createScreens constructs every screen, and findById returns them by id.
                fillinListScreen = findById(ctx, R.id.fillinListScreen);
                inputUrlScreen = findById(ctx, R.id.inputUrlScreen);
                certManagerScreen = findById(ctx, R.id.certManagerScreen);
		about_page = findById(ctx, R.id.about_page);
                settingsScreen = findById(ctx, R.id.settingsScreen);
                advancedSettingsScreen = findById(ctx, R.id.advancedSettingsScreen);
                
                loginAutoBtn = (Button) findViewById(R.id.login_auto_btn);

                // Both this and the fill-in list button open fillinListScreen with a flip. They
                // first hide the keyboard and set the return target to this screen's state 0.
                loginAutoBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        UIScreens.hide_background = true;
                        showKeyboard(false, textInputs);
                        fillinListScreen.setNextScreen(loginScreen, 0);
                        mainAnimator.setDisplayedChild(fillinListScreen, 0, new FlipAnimation(1), new FlipAnimation(2));
                    }
                }); 

                fillinListBtn = (ImageButton) findViewById(R.id.fillin_list_btn);

                fillinListBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        UIScreens.hide_background = true;
                        showKeyboard(false, textInputs);
                        fillinListScreen.setNextScreen(loginScreen, 0);
                        mainAnimator.setDisplayedChild(fillinListScreen, 0, new FlipAnimation(1), new FlipAnimation(2));
                    }
                });

                digCertBtn = (Button) findViewById(R.id.dig_cert_btn);

                if (!domobile) {
                    logoImage = (ImageView) findViewById(R.id.logo_image);

                    // Same density-based logo scaling as the about page: the scale is divided by
                    // density / 2 when density is above 1.
                    if (ctx.getResources().getDisplayMetrics().density > 1.f) {
                        logoImage.setScaleX(logoImage.getScaleX() / (ctx.getResources().getDisplayMetrics().density / 2));
                        logoImage.setScaleY(logoImage.getScaleY() / (ctx.getResources().getDisplayMetrics().density / 2));
                    }
                }
                
                if (domobile) {
                    // The domobile layout has only the name field and its save switch. The
                    // certificate button is shown here, while the other branch hides it until
                    // onStateChanged decides.
                    nameField = (XEditText) findViewById(R.id.login_input_name);
                    chk_saveName = (CustomSwitch) findViewById(R.id.cb_save_name);
                    digCertBtn.setVisibility(View.VISIBLE);
                } else {
                    inputArea = (ViewAnimator) findViewById(R.id.login_input);
                    enterSomethingTxt = (TextView) findViewById(R.id.enter_something_text);
                    anotherModeContainer = (FrameLayout) findViewById(R.id.to_another_mode__);
		    toAnotherModeBtn = (Button) findViewById(R.id.to_another_mode_btn);

                    // Flips prefs_loginType: an account login switches to 2, a computer login to
                    // 1. It then re-shows this same screen with flips 3 and 4, so onStateChanged
                    // runs setLoginType with the new type. The button stays disabled until
                    // setLoginType re-enables it at its end.
                    toAnotherModeBtn.setOnClickListener(new View.OnClickListener() {
                        public void onClick(final View v) {
                            final ScreenParams params = (ScreenParams) getParams();

                            // Switch to the other login type
                            ctx.prefs_loginType = params.accountLogin ? 2 : 1;
                            showKeyboard(false, textInputs);
                            v.setEnabled(false);
                            mainAnimator.setDisplayedChild(loginScreen, 0, new FlipAnimation(3), new FlipAnimation(4), true);
                        }
                    });
                    
                    nameField = (XEditText) findViewById(R.id.login_input_name);
                    computerNameField = (XEditText) findViewById(R.id.login_computer_name);
                    passwordField = (PEditText) findViewById(R.id.login_input_password);
                    chk_savePar1 = (CustomSwitch) findViewById(R.id.cb_save_name);
                    chk_savePar2 = (CustomSwitch) findViewById(R.id.cb_save_password);
                    lbl_savePassword = (TextView) findViewById(R.id.cb_save_password_lbl);
                    lbl_saveName = (TextView) findViewById(R.id.cb_save_name_lbl);
                    loginNameString = ctx.getResources().getString(R.string.label_login_name);
                    computerNameString = ctx.getResources().getString(R.string.label_computer_name);
                    loginIntoMyAccountString = ctx.getResources().getString(R.string.login_to_my_account);
                    accessMyComputerString = ctx.getResources().getString(R.string.access_my_computer);
                    enterLoginNameString = ctx.getResources().getString(R.string.please_login_msg);
                    enterComputerNameString = ctx.getResources().getString(R.string.please_enter_computer_name_msg);
                    digCertBtn.setVisibility(View.GONE);
                }
                
                textField = (ViewAnimator) findViewById(R.id.login_text);
                progressbarField = (ProgressBar) findViewById(R.id.login_text_progress);

                goBtn = (TextView) findViewById(R.id.login_go_btn);
                stopBtn = (TextView) findViewById(R.id.login_stop_btn);

                stopBtn.setVisibility(View.GONE);
                
                // Cancels the pending login command if there is one, then returns the form to Go
                // and view state 0 without waiting for the worker to notice the cancel.
                stopBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View v) {
                        if (cancelCmd != null)
                            cancelCmd.cancel();

                        makeGo();
                        setViewState(0);
                    }
                });
                
                // Go handler. With no connection it only switches the view state: 2 with domobile,
                // 3 otherwise. Otherwise it fills ScreenParams for the chosen login type, stores
                // the Runnable in params.loginAction, queues it, and enters view state 1. When no
                // server URL is saved, it also queues a switch to inputUrlScreen.
                final View.OnClickListener goClickListener = new View.OnClickListener() {
                    public void onClick(final View v) {
                        if (UIScreens.INTERNET_AVAILABLE) {
                            // SessionManager.WebLogin reads its context from this static field, so
                            // it is set before any login work is queued.
                            SessionManager.WebLogin.ctx = ctx;

                            final ScreenParams params = (ScreenParams) getParams();
                            
                            // Clears the previous computer selection, so this login starts without
                            // one.
                            params.selectedItem = null;

                            final String username = nameField.getText().toString().trim();
                            
                            // Stop is shown before anything is queued, so the user can cancel at
                            // once.
                            makeStop();
                            
                            if (domobile) {
                                // With domobile the name field is a computer name. A saved user
                                // name and password are reused only when both are stored;
                                // otherwise both stay null.
                                cancelCmd = new SessionManager.CancelCmd();

                                if (username.length() > 0) {
                                    params.userName = null;
                                    params.password = null;
                                    params.computerName = username;

                                    if (params.computerName != null && ctx.prefs_userName != null && ctx.prefs_password != null) {
                                        params.userName = ctx.prefs_userName;
                                        params.password = ctx.prefs_password;
                                    }

                                    params.save_computerName = chk_saveName.isChecked();
                                    final Screen retScreen = loginScreen;
                                    params.skipFindComp = false;
                                    // Kept in params.loginAction as well as queued. retScreen and
                                    // state 1 are where connectToComputer returns to.
                                    params.loginAction = new Runnable() {
                                        public void run() {
                                            connectToComputer(retScreen, 1, ctx);
                                        }
                                    };
                                    setAction(params.loginAction);
                                    setViewState(1);

                                    // No saved server URL: a second action is queued that asks for
                                    // it on inputUrlScreen, which is set to return to this
                                    // screen's state 0. With a saved URL, the URL goes into params
                                    // instead.
                                    if (ctx.prefs_url == null || ctx.prefs_url.length() == 0) {
                                        setAction(new Runnable() {
                                            public void run() {
                                                inputUrlScreen.setNextScreen(loginScreen, 0);
                                                mainAnimator.setDisplayedChild(inputUrlScreen);
                                            }
                                        });
                                    } else {
                                        params.url = ctx.prefs_url;
                                    }

                                    notifyAction();
                                }
                            } else {
                                final String computername = computerNameField.getText().toString().trim();

                                tempCompName = computername;

                                if ((ctx.prefs_loginType == 1) && (username.length() > 0)) {
                                    // Account login. The name is trimmed, but the password is sent
                                    // exactly as typed. computerName is cleared so that a value
                                    // from an earlier computer login is not carried along.
                                    params.accountName = username;
                                    params.accountPassword = passwordField.getText().toString();
                                    params.computerName = null;
                                    // In account and computer login, each attempt creates its own
                                    // CancelCmd before it is queued, so Stop cancels it even before
                                    // it runs.
                                    cancelCmd = new SessionManager.CancelCmd();
                                    params.loginAction = new Runnable() {
                                        public void run() {
                                            connectToAccount(loginScreen, 0);
                                            // After connectToAccount returns, a cancelled command
                                            // resets the form to state 0. The reset is posted with
                                            // runOnUiThread because setViewState changes views.
                                            if (cancelCmd.isCancelled())
                                                ctx.runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        setViewState(0);
                                                    }
                                                });
                                        }

                                        // Gives the queued Runnable a readable name wherever it is
                                        // printed.
                                        public String toString() {
                                            return "loginScreen.goBtn (accountName)";
                                        }
                                    };
                                    setAction(params.loginAction);
                                    // The save switches are copied into params here.
                                    // connectToAccount persists or clears the credentials from
                                    // these flags only after a successful login.
                                    params.save_accountName = chk_savePar1.isChecked();
                                    params.save_accountPassword = chk_savePar2.isChecked();

                                    setViewState(1);

                                    if (ctx.prefs_url == null || ctx.prefs_url.length() == 0) {
                                        setAction(new Runnable() {
                                            public void run() {
                                                inputUrlScreen.setNextScreen(loginScreen, 0);
                                                mainAnimator.setDisplayedChild(inputUrlScreen);
                                            }
                                        });
                                    } else {
                                        params.url = ctx.prefs_url;
                                    }

                                    // With prefs_cse, any chosen certificate alias is cleared
                                    // before each login. The connect and wakeup error paths treat
                                    // a null alias as a first attempt, which can auto-pick a
                                    // keystore that holds a single certificate.
                                    if (ctx.prefs_cse)
                                        SessionManager.KeystoreManager.getInstance().setCertAlias(null, ctx.getApplicationContext());

                                    notifyAction();

                                } else if ((ctx.prefs_loginType == 2) && (computername.length() > 0)) {
                                    params.userName = null;
                                    params.password = null;
                                    // Computer login. In this mode chk_savePar1 is hidden, so
                                    // chk_savePar2 carries the save-computer-name choice. Saved
                                    // user credentials are attached only when both name and
                                    // password are stored.
                                    params.computerName = computername;

                                    params.save_computerName = chk_savePar2.isChecked();

                                    if (params.computerName != null && ctx.prefs_userName != null && ctx.prefs_password != null) {
                                        params.userName = ctx.prefs_userName;
                                        params.password = ctx.prefs_password;
                                    }

                                    final Screen retScreen = loginScreen;

                                    params.skipFindComp = false;
                                    cancelCmd = new SessionManager.CancelCmd();
                                    params.loginAction = new Runnable() {
                                        public void run() {
                                            connectToComputer(retScreen, 1, ctx);
                                            if (cancelCmd.isCancelled())
                                                ctx.runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        setViewState(0);
                                                    }
                                                });
                                        }

                                        public String toString() {
                                            return "loginScreen.goBtn (computerName)";
                                        }
                                    };
                                    setAction(params.loginAction);

                                    setViewState(1);

                                    if (ctx.prefs_url == null || ctx.prefs_url.length() == 0) {
                                        setAction(new Runnable() {
                                            public void run() {
                                                inputUrlScreen.setNextScreen(loginScreen, 0);
                                                mainAnimator.setDisplayedChild(inputUrlScreen);
                                            }
                                        });
                                    } else {
                                        params.url = ctx.prefs_url;
                                    }

                                    if (ctx.prefs_cse)
                                        SessionManager.KeystoreManager.getInstance().setCertAlias(null, ctx.getApplicationContext());

                                    notifyAction();
				}
                            }
                        } else {
                            // No connection: the form only shows the no-connection text, child 2
                            // with domobile or child 3 otherwise. Nothing is queued and Go stays
                            // visible.
                            if (domobile)
				setViewState(2);
                            else
				setViewState(3);
                        }
                    }
                };
		goBtn.setOnClickListener(goClickListener);

                if (domobile) {
                    // Restores a saved computer name and checks its save switch. Without one, the
                    // switch is set to !domobile, which is false in this branch.
                    if (ctx.prefs_computerName != null) {
                        nameField.setText(ctx.prefs_computerName);
                        chk_saveName.setChecked(true);
                    } else {
                        chk_saveName.setChecked(!domobile);
                    }
                    
                    
                    // Go is enabled only for a name that is not blank after trimming, so "  "
                    // leaves it disabled.
                    final TextWatcher textWatcher = new TextWatcher() {
                        public void afterTextChanged(final Editable s) {
                            int par1Length = nameField.getText().toString().trim().length();

                            goBtn.setEnabled(par1Length > 0 ? true : false);
                        }

                        public void beforeTextChanged(final CharSequence s, int start, int count, int after) {
                        }

                        public void onTextChanged(final CharSequence s, int start, int before, int count) {
                        }
                    };
                    
                    nameField.addTextChangedListener(textWatcher);
                    textInputs = new TextView[] {
                        nameField,
                    };
                } else {
                    buttonsAnimator = (ViewAnimator) findViewById(R.id.buttons);

                    // One watcher serves the name, computer name and password fields. Any edit
                    // re-runs validateFields for the current login type.
                    final TextWatcher textWatcher = new TextWatcher() {
                        public void afterTextChanged(final Editable s) {
                            validateFields();
                        }

                        public void beforeTextChanged(final CharSequence s, int start, int count, int after) {
                        }

                        public void onTextChanged(final CharSequence s, int start, int before, int count) {
                        }
                    };
                    
                    nameField.addTextChangedListener(textWatcher);

                    // Listeners are attached before the saved values are filled in. Each setText
                    // therefore runs validateFields, and Go starts out matching the restored text.
                    if (ctx.prefs_accountName != null)
                        nameField.setText(ctx.prefs_accountName);

                    computerNameField.addTextChangedListener(textWatcher);

                    if (ctx.prefs_computerName != null)
                        computerNameField.setText(ctx.prefs_computerName);

                    passwordField.setTypeface(Typeface.DEFAULT);
                    passwordField.addTextChangedListener(textWatcher);

                    if (ctx.prefs_accountPassword != null)
                        passwordField.setText(ctx.prefs_accountPassword);

                    // In this branch !domobile is true, so all three save flags start set.
                    // accountLogin follows the stored login type.
                    final ScreenParams params = (ScreenParams) getParams();
                        
                    params.save_accountName = !domobile;
                    params.save_accountPassword = !domobile;
                    params.save_computerName = !domobile;
                    params.accountLogin = ctx.prefs_loginType == 1;
                    
                    // Fixed field sets that setLoginType swaps into textInputs for account mode
                    // and computer mode.
                    textInputsAccount = new TextView[] {
                        nameField,
                        passwordField,
                    };
                    textInputsComputer = new TextView[] {
                        computerNameField,
                    };
                }
                
                aboutBtn = (TextView) findViewById(R.id.about_btn);

		aboutBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View v) {
                        UIScreens.hide_background = true;
                        showKeyboard(false, textInputs);
                        // The about page is shown with state 0, with a flip animation only when
                        // domobile is off.
                        if (domobile)
                            mainAnimator.setDisplayedChild(about_page, 0);
                        else
                            mainAnimator.setDisplayedChild(about_page, 0, new FlipAnimation(1), new FlipAnimation(2)); 
                    }
		});
                
                if (!domobile) {
                    settingsBtn = (ImageButton) findViewById(R.id.settings_btn);

                    // The settings button exists only in the non-domobile layout, and it opens the
                    // advanced settings screen.
                    settingsBtn.setOnClickListener(new View.OnClickListener() {
                        public void onClick(final View v) {
                            ctx.runOnUiThread(new Runnable() {
                                public void run() {
                                    mainAnimator.setDisplayedChild(advancedSettingsScreen);
                                }
                            });
                        }
                    });
                }

                digCertBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View v) {
                        UIScreens.hide_background = true;
                        showKeyboard(false, textInputs);
                        final Screen loginTarget = loginScreen;
                        // The certificate manager is told to return here when it closes.
                        certManagerScreen.setNextScreen(loginTarget);
                        mainAnimator.setDisplayedChild(certManagerScreen);
                    }
                });
            }


            // Enables Go, and both save switches, only when the current login type has its inputs:
            // type 1 needs a non-blank name and a non-blank password, type 2 a non-blank computer
            // name. For example, type 1 with name "bob" and password "  " gives 0 for the password
            // after trimming, so Go is disabled and false is returned. On failure only Go is
            // touched, and the switches keep their enabled state.
            private boolean validateFields() {
                if (ctx.prefs_loginType == 1) {
                    int par1Length = nameField.getText().toString().trim().length();
                    int par2Length = passwordField.getText().toString().trim().length();

                    if ((par1Length > 0) && (par2Length > 0)) {
			goBtn.setEnabled(true);
                        chk_savePar1.setEnabled(true);
                        chk_savePar2.setEnabled(true);

                        return true;
                    }
                } else if (ctx.prefs_loginType == 2) {
                    int par1Length = computerNameField.getText().toString().trim().length();

                    if (par1Length > 0) {
			goBtn.setEnabled(true);
                        chk_savePar1.setEnabled(true);
                        chk_savePar2.setEnabled(true);

                        // XEditText's erase flag is consumed once. The remembered typed computer
                        // name is dropped and the flag reset, so onStateChanged will not restore
                        // the old name.
                        if (computerNameField.getBEraseTemp()) {
                            tempCompName = null;
                            computerNameField.setBEraseTemp(false);
                        }
                        
                        return true;
                    }
                }

                goBtn.setEnabled(false);

                return false;
            }

            // 1 = account login, 2 = computer login, 0 = undefined (treated as account login)
            private void setLoginType(int loginType) {
                // Makes the form match a login type: which inputArea page is shown, labels, save
                // switches, padding, hint text and focus. It then records the type in
                // prefs_loginType and params.accountLogin. changed is true only when the inputArea
                // page actually flips. In that case the switch values still showing belong to the
                // mode being left, and they are saved into params for that mode.
                ScreenParams params = (ScreenParams) getParams();

                if (loginType == 0)
                    loginType = 1;

                View focused = null;
                boolean changed = false;

                switch (loginType) {
                    case 1:
                        if (inputArea.getDisplayedChild() != 0) {
                            inputArea.setDisplayedChild(0);
                            changed = true;
                        }
                        // Account mode drops any computer name from params. Coming from computer
                        // mode, chk_savePar2 still shows save-computer-name, so that value is
                        // stored before the switch is reused for the password.
                        params.computerName = null;
                        if (changed)
                            params.save_computerName = chk_savePar2.isChecked();

                        focused = nameField;
                        textInputs = textInputsAccount;
                        lbl_saveName.setText(loginNameString);
                        lbl_savePassword.setVisibility(View.VISIBLE);
                        chk_savePar1.setVisibility(View.VISIBLE);
                        toAnotherModeBtn.setText(accessMyComputerString);
                        // Top padding in pixels by device and certificate mode: tablet 0 with
                        // prefs_cse and 13 without, phone 15 with and 20 without.
                        if (UIScreens.isTablet)
                            if (ctx.prefs_cse)
                                anotherModeContainer.setPadding(0, 0, 0, 0);
                            else
                                anotherModeContainer.setPadding(0, 13, 0, 0);
                        else
                            if (ctx.prefs_cse)
                                anotherModeContainer.setPadding(0, 15, 0, 0);
                            else
                                anotherModeContainer.setPadding(0, 20, 0, 0);

                        enterSomethingTxt.setText(enterLoginNameString);
                        break;

                    case 2:
                        if (inputArea.getDisplayedChild() != 1) {
                            inputArea.setDisplayedChild(1);
                            changed = true;
                        }
                        // Computer mode drops the account credentials from params. Coming from
                        // account mode, both switches still hold the account save choices, so they
                        // are stored first.
                        params.accountName = null;
                        params.accountPassword = null;

                        if (changed) {
                            params.save_accountName = chk_savePar1.isChecked();
                            params.save_accountPassword = chk_savePar2.isChecked();
                        }

                        focused = computerNameField;
                        textInputs = textInputsComputer;
                        lbl_saveName.setText(computerNameString);

                        lbl_savePassword.setVisibility(View.GONE);
                        chk_savePar1.setVisibility(View.GONE);

                        
                        toAnotherModeBtn.setText(loginIntoMyAccountString);
                        // Only tablets get a new padding in computer mode. On phones the padding
                        // set for account mode stays.
                        if (UIScreens.isTablet)
                            anotherModeContainer.setPadding(0, 10, 0, 0);

                        enterSomethingTxt.setText(enterComputerNameString);
                        break;

                    default:
                        // Any other type, such as 5, is only logged. It is still stored below, and
                        // accountLogin becomes false.
                        Log.d(Config.TAG, "Undefined login type=" + loginType);
                }
                ctx.prefs_loginType = loginType;
                params.accountLogin = loginType == 1;
                
                // Fields are checked again only after a page flip. Otherwise Go keeps the state
                // the text watcher last gave it.
                if (changed)
                    validateFields();

                if (focused != null)
                    focused.requestFocus();

                // Re-enables the mode switch button, which its own click handler disabled before
                // requesting the flip.
                toAnotherModeBtn.setEnabled(true);
            }
            
            // Driven by setViewState and setDisplayedChild. textField shows child N for state N.
            // State 1 locks the form while a login runs, and states 0, 2 and 3 unlock it. Without
            // domobile it also picks the bottom button set, refills the fields, and re-applies the
            // login type before the per-state switch.
            @Override
            protected void onStateChanged(final View view, final int state) {
                if (!domobile) {
                    final ScreenParams params = (ScreenParams) getParams();

                    // Bottom buttons: child 2 while busy (state 1), otherwise child 1 with
                    // prefs_cse and child 0 without. For example, state 0 with prefs_cse shows
                    // child 1. The animator is touched only when the child actually changes.
                    int buttonsState = 0;

                    if (state == 1)
                        buttonsState = 2;
                    else if (ctx.prefs_cse)
                        buttonsState = 1;

                    if (buttonsState != buttonsAnimator.getDisplayedChild()) {
                        buttonsAnimator.setDisplayedChild(buttonsState);
                    }

                    // The fields are refilled on states 0 and 3 and whenever reinitLoginScreen is
                    // set, which is then cleared. Each field prefers the saved preference, then
                    // the value from this session (tempCompName unless the erase flag is set, or
                    // the params credentials), and is emptied otherwise.
                    if ((!domobile && state != 1 && state != 2) || ctx.reinitLoginScreen) {
                        ctx.reinitLoginScreen = false;
                        if (ctx.prefs_computerName != null) {
                            computerNameField.setText(ctx.prefs_computerName);
                        } else {
                            if (tempCompName != null && !computerNameField.getBEraseTemp())
                                computerNameField.setText(tempCompName);
                            else
                                computerNameField.setText("");
                        }

                        if (ctx.prefs_accountName != null) {
                            nameField.setText(ctx.prefs_accountName);
                        } else {
                            if (params.accountName != null)
                                nameField.setText(params.accountName);
                            else
                                nameField.setText("");
                        }

                        if (ctx.prefs_accountPassword != null) {
                            passwordField.setText(ctx.prefs_accountPassword);
                        } else {
                            if (params.accountPassword != null)
                                passwordField.setText(params.accountPassword);
                            else
                                passwordField.setText("");
                        }
                    }

                    // Runs on every state, so inputArea, labels and textInputs always match
                    // prefs_loginType before the keyboard is shown below.
                    setLoginType(ctx.prefs_loginType);

                    // Switches are first set from the params flags. Case 0 below then sets them
                    // again from the saved preferences, so on state 0 the saved preferences win.
                    if (state == 0) {
                        ScreenParams pp = (ScreenParams) getParams();

                        if (pp.accountLogin) {
                            chk_savePar1.setChecked(pp.save_accountName);
                            chk_savePar2.setChecked(pp.save_accountPassword);
                        } else {
                            chk_savePar2.setChecked(pp.save_computerName);
                        }
                    }
                }
                
                switch (state) {
                    case 0:

                        // Back on the idle form, the background is shown again. The screens opened
                        // from here set hide_background before leaving.
                        UIScreens.hide_background = false;
                        if (domobile) {
                            // With domobile, a reinit request refills the name from the saved
                            // computer name. Without one, the name is emptied and the save switch
                            // set to !domobile, which is false here.
                            if (ctx.reinitLoginScreen) {
                                ctx.reinitLoginScreen = false;
                                if (ctx.prefs_computerName != null) {
                                    nameField.setText(ctx.prefs_computerName);
                                    chk_saveName.setChecked(true);
                                } else {
                                    nameField.setText("");
                                    chk_saveName.setChecked(!domobile);
                                }
                            }

                            textField.setDisplayedChild(0);
                            nameField.setEnabled(true);
                            chk_saveName.setEnabled(true);
                            digCertBtn.setEnabled(true);
                            aboutBtn.setEnabled(true);
                            fillinListBtn.setEnabled(true);
                            goBtn.setEnabled(nameField.getText().toString().trim().length() > 0 ? true : false);
                            showKeyboard(true, textInputs);

                        } else {
                            aboutBtn.setEnabled(true);
                            textField.setDisplayedChild(0);
                            nameField.setEnabled(true);
                            passwordField.setEnabled(true);
                            computerNameField.setEnabled(true);
                            validateFields();
                            fillinListBtn.setEnabled(true);
                            digCertBtn.setEnabled(true);
                            if (ctx.prefs_cse) {
                                digCertBtn.setVisibility(View.VISIBLE);
                                digCertBtn.setPressed(false);
                            } else
                                digCertBtn.setVisibility(View.GONE);
                            toAnotherModeBtn.setEnabled(true);
                            showKeyboard(true, textInputs);

                            if (ctx.prefs_loginType == 2)
                                chk_savePar2.setChecked(ctx.prefs_saveComputerName);
                            else {
                                chk_savePar1.setChecked(ctx.prefs_saveAccountName);
                                chk_savePar2.setChecked(ctx.prefs_saveAccountPassword);
                            }
                        }
                        makeGo();

                        break;
                        
                    // Busy state: every input and secondary button is disabled, and textField
                    // shows the progress child. goBtn is enabled, but Go's click handler has
                    // already swapped it for Stop.
                    case 1:
                        if (domobile) {
                            nameField.setEnabled(false);
                            chk_saveName.setEnabled(false);
                            aboutBtn.setEnabled(false);
                            fillinListBtn.setEnabled(false);
                            goBtn.setEnabled(true);
                            digCertBtn.setEnabled(false);
                            digCertBtn.setVisibility(View.VISIBLE);
                            textField.setDisplayedChild(1);
                            progressbarField.setIndeterminate(false);
                            progressbarField.setIndeterminate(true);
                            showKeyboard(false, textInputs);

                        } else {
                            aboutBtn.setEnabled(false);
                            nameField.setEnabled(false);
                            computerNameField.setEnabled(false);
                            passwordField.setEnabled(false);
                            chk_savePar2.setEnabled(false);
                            chk_savePar1.setEnabled(false);
                            fillinListBtn.setEnabled(false);
                            digCertBtn.setEnabled(false);
                            if (ctx.prefs_cse) {
                                digCertBtn.setVisibility(View.VISIBLE);
                                // With prefs_cse the certificate button stays visible but is shown
                                // pressed while the login runs.
                                digCertBtn.setPressed(true);
                            } else
                                digCertBtn.setVisibility(View.GONE);
                            goBtn.setEnabled(true);
                            toAnotherModeBtn.setEnabled(false);
                            textField.setDisplayedChild(1);
                            progressbarField.setIndeterminate(true);
                            showKeyboard(false, textInputs);
                        }
                        break;

                    // Same unlock as state 0, but textField shows child 2, and the non-domobile
                    // branch also requests focus for the screen. The domobile branch enables Go
                    // without checking the name length.
                    case 2:
                        if (domobile) {
                            nameField.setEnabled(true);
                            chk_saveName.setEnabled(true);
                            aboutBtn.setEnabled(true);
                            fillinListBtn.setEnabled(true);
                            goBtn.setEnabled(true);
                            digCertBtn.setEnabled(true);
                            textField.setDisplayedChild(2);
                            showKeyboard(true, textInputs);

                        } else {
                            aboutBtn.setEnabled(true);
                            textField.setDisplayedChild(2);
                            nameField.setEnabled(true);
                            passwordField.setEnabled(true);
                            computerNameField.setEnabled(true);
                            validateFields();
                            fillinListBtn.setEnabled(true);
                            digCertBtn.setEnabled(true);
                            if (ctx.prefs_cse) {
                                digCertBtn.setVisibility(View.VISIBLE);
                                digCertBtn.setPressed(false);
                            } else
                                digCertBtn.setVisibility(View.GONE);
                            toAnotherModeBtn.setEnabled(true);
                            showKeyboard(true, textInputs);
                            requestFocus();
                        }
                        makeGo();
                        break;
                        
                    // The non-domobile unlock again, with textField child 3. There is no domobile
                    // split here, so this state relies on the password and computer-name fields
                    // that only the non-domobile layout sets.
                    case 3:
                        aboutBtn.setEnabled(true);
                        textField.setDisplayedChild(3);
                        nameField.setEnabled(true);
                        passwordField.setEnabled(true);
                        computerNameField.setEnabled(true);
                        validateFields();
                        fillinListBtn.setEnabled(true);
                        digCertBtn.setEnabled(true);
                        if (ctx.prefs_cse) {
                            digCertBtn.setVisibility(View.VISIBLE);
                            digCertBtn.setPressed(false);
                        } else
                            digCertBtn.setVisibility(View.GONE);
                        toAnotherModeBtn.setEnabled(true);
                        showKeyboard(true, textInputs);
                        makeGo();
                        break;
                }
            }

            protected void onDestroy() {
                // Hides the keyboard for whichever field set textInputs currently holds.
                showKeyboard(false, textInputs);
            }

            protected boolean onBackKey() {

                // Unlike the other screens, this returns false, so the back key is not consumed
                // and normal back handling continues. userExit is set first.
                ctx.userExit = true;

                return false;
            }
            
            
            // Runs inside the queued login action. It logs out any session id left in the
            // "prefs_sessionids" preferences, logs in to the account, then fetches the computer
            // list. On success it persists the save choices and shows the computer list, set to
            // return to retScreen/retState. On failure it chooses an error page from the return
            // code, unless the attempt was cancelled or the account was marked expired.
            private void connectToAccount(final Screen retScreen, final int retState) {
                final ScreenParams params = (ScreenParams) getParams();
                
                String prevSessionID = ctx.getSharedPreferences("prefs_sessionids", Context.MODE_PRIVATE).getString("prefs_server_session_id", null);
                
                if (prevSessionID != null) {
                    Log.e("milling", "\n==== leftover session id at start, calling logout!\n");
                    params.webLogin.logoutSession();
                }

                SessionManager.WebLogin.setPremium(true);
                
                // The && stops early, so the list is fetched only after a successful login. The
                // assignment inside the condition stores the list in params, and a null list
                // counts as failure.
                if (params.webLogin.accountLogin(params.url, params.accountName, params.accountPassword, cancelCmd, ctx)
                        && (params.compList = params.webLogin.getComputerList(cancelCmd)) != null) {
                    // Only the first successful account login in this screen's lifetime reads the
                    // sort and filter settings passed in the launching intent.
                    if (firstConnectToAccount) {
                        firstConnectToAccount = false;

                        final AccountSettings settings = ctx.getIntent().getParcelableExtra("com.dorlatec.accountSettings");

                        if (settings != null) {
                            params.comparatorNum = settings.comparatorNum;
                            params.sortBtnText = settings.sortBtnText;

                            // Drop a saved group filter that no longer matches any computer
                            if (settings.filterBtnText != null) {
                                // For example, a saved filter "Office" that appears in no
                                // computer's groups is reset to null. The computer list then
                                // treats null as the all-computers option.
                                boolean found = false;

                                for (ComputerState i : params.compList) {
                                    String[] groups = i.getGroups();

                                    if (groups != null) {
                                        for (String g : groups) {
                                            if (settings.filterBtnText.equals(g)) {
                                                found = true;
                                                break;
                                            }
                                        }
                                    }
                                    if (found)
                                        break;
                                }

                                if (!found)
                                    settings.filterBtnText = null;
                            }

                            params.filterBtnText = settings.filterBtnText;
                            params.accountLogin = true;
                        }
                    }

                    // With saving on, the name is kept in prefs_accountName and passed to
                    // saveSetting with true. With saving off, the preference field is nulled and
                    // passed with false. The password below follows the same pattern.
                    if (params.save_accountName) {
                        ctx.prefs_accountName = params.accountName;
                        ctx.saveSetting(ctx.prefs_accountName, true);
                    } else {
                        ctx.prefs_accountName = null;
                        ctx.saveSetting(ctx.prefs_accountName, false);
                    }

                    // The switch state itself is stored as well. The login form's state 0 reads it
                    // back into chk_savePar1.
                    ctx.prefs_saveAccountName = params.save_accountName;
                    ctx.saveSettingB("prefs_saveAccountName", ctx.prefs_saveAccountName);

                    if (params.save_accountPassword) {
                        ctx.prefs_accountPassword = params.accountPassword;
                        ctx.saveSetting(ctx.prefs_accountPassword, true);
                    } else {
                        ctx.prefs_accountPassword = null;
                        ctx.saveSetting(ctx.prefs_accountPassword, false);
                    }

                    ctx.prefs_saveAccountPassword = params.save_accountPassword;
                    ctx.saveSettingB("prefs_saveAccountPassword", ctx.prefs_saveAccountPassword);


                    // The computer list is told to return to the caller's screen and state. Go
                    // passes this screen with state 0.
                    computerListScreen.setNextScreen(retScreen, retState);
                    mainAnimator.setDisplayedChild(computerListScreen, 0);

                } else {
                    // && binds tighter than ||, so this reads (cancelCmd non-null and cancelled)
                    // or isExpired. Either way no error page appears, and isExpired is reset so
                    // the next attempt starts clean.
                    if ((cancelCmd != null) && cancelCmd.isCancelled() || params.isExpired ) {
                        if (params.isExpired)
                            params.isExpired = false;
                    } else {
                        // Return code to error_page state: 4 gives 1, 5 gives 4, 3001 gives 5, 2
                        // gives 2, 7 gives 13, and any other code gives 0. Codes 3002 and 3003
                        // instead re-show this screen in state 2 without an error page.
                        final int errcode = params.webLogin.getRetCode();

                        if (errcode == 4) {
                            error_page.setNextScreen(retScreen, retState);
                            mainAnimator.setDisplayedChild(error_page, 1);
                        } else if (errcode == 5) {
                            error_page.setNextScreen(retScreen, retState);
                            mainAnimator.setDisplayedChild(error_page, 4);
                        } else if (errcode == 3001) {
                            error_page.setNextScreen(retScreen, retState);
                            mainAnimator.setDisplayedChild(error_page, 5);
                        } else if ((errcode == 3002) || (errcode == 3003)) {
                            mainAnimator.setDisplayedChild(loginScreen, 2);
                        } else if (errcode == 2) {
                            error_page.setNextScreen(retScreen, retState);
                            mainAnimator.setDisplayedChild(error_page, 2);
                        } else if (errcode == 7) {
                            error_page.setNextScreen(retScreen, retState);
                            mainAnimator.setDisplayedChild(error_page, 13);
                        } else {
                            error_page.setNextScreen(retScreen, retState);
                            mainAnimator.setDisplayedChild(error_page, 0);
                        }
                    }
                }
            }
        };
        
        
	// Per-computer credential screen, opened from the computer list. It edits a password and
	// stores or deletes it in LoginInfoList, keyed by the selected computer's certificate string.
	new AbstractScreen(ctx, R.id.loginInfoScreen, R.layout.login_info_screen) {
            Screen loginInfoScreen = this;
            Screen certSelectScreen;
            Screen computerListScreen;

            TextView compname, cancelBtn, textPleaseEnter;
            ViewAnimator message;
            EditText password;
            TextView saveBtn;
            TextView descriptionLbl;
            Button deleteBtn;
            SessionManager.CancelCmd cancelCmd;
            TextView[] textInputs;
            
            
            protected void onCreate(final View view) {
                super.onCreate(view);
                
                // The password field starts from whatever password the computer list placed in
                // params for the selected computer.
                final ScreenParams params1 = (ScreenParams) getParams();
                
                certSelectScreen = findById(ctx, R.id.certSelectScreen);
                computerListScreen = findById(ctx, R.id.computerListScreen);
                
                compname = (TextView) findViewById(R.id.compname_lbl);
                password = (EditText) findViewById(R.id.complogin_input_password);
                password.setTypeface(Typeface.DEFAULT);
                
                if (params1.password != null)
                    password.setText(params1.password);
                
                // Save is enabled only for a password that is not blank after trimming.
                password.addTextChangedListener(new TextWatcher() {
                    public void afterTextChanged(final Editable s) {
                        int par2Length = password.getText().toString().trim().length();
                        saveBtn.setEnabled(par2Length > 0 ? true : false);
                    }

                    public void beforeTextChanged(final CharSequence s, int start, int count, int after) {
                    }

                    public void onTextChanged(final CharSequence s, int start, int before, int count) {
                    }
                });
                
                textPleaseEnter = (TextView) findViewById(R.id.text_please_enter);
                
                cancelBtn = (TextView) findViewById(R.id.complogin_cancel_btn);
                // Cancels a pending command if there is one, then returns to whichever screen
                // opened this one.
                cancelBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View v) {
                        if (cancelCmd != null)
                            cancelCmd.cancel();

                        showKeyboard(false, textInputs);
                        mainAnimator.setDisplayedChildBack(getNextScreen());
                    }
                });
                
                saveBtn = (TextView) findViewById(R.id.save_btn);
                // Online, the trimmed password is stored under the selected computer's certificate
                // with a null user name, and the screen goes back. Offline, it clicks the computer
                // list's logout button instead, which without a connection returns to the login
                // screen in state 3.
                saveBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View v) {
                        if (UIScreens.INTERNET_AVAILABLE) {
                            final ScreenParams params = (ScreenParams) getParams();

                            if (params.selectedItem != null) {
                                String cert = params.selectedItem.getCertificate();
                                LoginInfoList lil = new LoginInfoList(ctx);
                                params.userName = null;
                                params.password = password.getText().toString().trim();
                                lil.saveLoginInfo(cert, params);
                            }

                            showKeyboard(false, textInputs);
                            mainAnimator.setDisplayedChildBack(getNextScreen());
                        } else {
                            ArrowButton ok_btn = (ArrowButton) computerListScreen.findViewById(R.id.logout_btn);
                            ok_btn.performClick();
                        }
                    }
                });
                
                descriptionLbl = (TextView) findViewById(R.id.description_lbl);
                
                deleteBtn = (Button) findViewById(R.id.delete_btn);
                // Hidden at first. onStateChanged shows it only when stored login info exists for
                // the selected certificate.
                deleteBtn.setVisibility(View.GONE);
                deleteBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        final String msg = ctx.getResources().getString(R.string.dlg_are_you_sure_delete_info);
                        // Runs only after the user confirms the dialog. It deletes the entry for
                        // the selected certificate, if one is selected, and goes back.
                        final Runnable ok = new Runnable() {
                            public void run() {
                                final ScreenParams params = (ScreenParams) getParams();

                                if (params.selectedItem != null) {
                                    String cert = params.selectedItem.getCertificate();
                                    LoginInfoList lil = new LoginInfoList(ctx);
                                    lil.deleteLoginInfo(cert);
                                }

                                showKeyboard(false, textInputs);
                                mainAnimator.setDisplayedChildBack(getNextScreen());
                            }
                        };
                        makeConfirmationDialog(msg, ok).show();
                    }
                });
                
                textInputs = new TextView[] {
                    password,
                };
            }
            
            // Needs params.selectedItem to be set, which the computer list does before opening
            // this screen. notFound means nothing is stored for the certificate. It is also forced
            // true when a state 0 or reinit refill finds no password in params, which hides Delete
            // even if an entry exists.
            protected void onStateChanged(final View view, final int state) {
                final ScreenParams params1 = (ScreenParams) getParams();
                final String cert = params1.selectedItem.getCertificate();
                final LoginInfoList lil = new LoginInfoList(ctx);
                boolean notFound = lil.findLoginInfo(cert) == null;

                // State 3 freezes the screen: Save, Delete and Cancel are all disabled and nothing
                // else is refreshed.
                if (state == 3) {
                    saveBtn.setEnabled(false);
                    deleteBtn.setEnabled(false);
                    cancelBtn.setEnabled(false);
                } else {
                    // reinitComploginScreen is set by the computer list's connect when the
                    // computer is found. It forces a refill even when the state is not 0, and is
                    // cleared here.
                    if (state == 0 || ctx.reinitComploginScreen) {
                        ctx.reinitComploginScreen = false;
                        if (params1.password != null)
                            password.setText(params1.password);
                        else
                            password.setText("");

                        if (params1.password == null)
                            notFound = true;
                    }
                    int par2Length = password.getText().toString().trim().length();
                    saveBtn.setEnabled(par2Length > 0 ? true : false);
                    deleteBtn.setVisibility(notFound ? View.GONE : View.VISIBLE);
                    descriptionLbl.setVisibility(notFound ? View.VISIBLE : View.GONE);
                    cancelBtn.setEnabled(true);
                    cancelBtn.requestFocus();
                }
                // Only on state 0 is the prompt rebuilt, with a shortened computer name, and the
                // keyboard shown.
                if (state == 0) {
                    String msg = ctx.getResources().getString(R.string.auto_authentication_msg, shortenString(params1.computerName));
                    textPleaseEnter.setText(msg);
                    showKeyboard(true, textInputs, true);
                }
                // The heading keeps its previous text when the selected computer has no nickname.
                if (params1.selectedItem.getNickname() != null)
                    compname.setText(params1.selectedItem.getNickname());
            }
            
            protected boolean onBackKey() {
                if (cancelCmd != null)
                    cancelCmd.cancel();
                
                showKeyboard(false, textInputs);
                mainAnimator.setDisplayedChildBack(getNextScreen());
                
                return true;
            }
            
            protected void onDestroy() {
                showKeyboard(false, textInputs);
            }
        };
        
        
	// Wake-up progress page. State 1 runs a timer thread that fills the bar over 30 seconds. State
	// 2 asks the server whether the computer woke and then moves to the online page or error page,
	// or back to state 1 for another round. The buttons talk to the timer thread through
	// threadSync.
	new AbstractScreen(ctx, R.id.wakingUp_page, R.layout.wakingup_page) {
            Screen computerListScreen, error_page, online_page;
            
	    TextView computerName, nickname;
            TextView cancelBtn, checknowBtn;
	    Button resetBtn;
            ProgressBar progressBar;
            ViewAnimator message;
            WebView wv;
            // Set by Reset and consumed once by the state 2 check, which then calls
            // webLogin.doReset before checking.
            boolean doReset = false;
            // Lock for cancelled and nextState. The timer thread holds it for its whole loop and
            // waits on it between steps.
            private Object threadSync = new Object();
            private boolean cancelled = false;
            // The view state the timer thread moves to when it stops: 2 for a normal end, Check
            // now or Reset, and 0 for Cancel or Back.
            private int nextState = 0;
            
            
            protected void onCreate(final View view) {
                super.onCreate(view);
                
                wv = (WebView) findViewById(R.id.webview);
                
                if (!UIScreens.isOSLessKitkat) {
                    WebSettings settings =  wv.getSettings();
                    settings.setUseWideViewPort(true);
                    settings.setLoadWithOverviewMode(true);
                }
                
		computerListScreen = findById(ctx, R.id.computerListScreen);
		online_page = findById(ctx, R.id.online_page);
		error_page = findById(ctx, R.id.error_page);
                
                cancelBtn = (TextView) findViewById(R.id.cancel_btn);
                cancelBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View v) {
                        // Tells the timer to stop with next state 0, then returns to the calling
                        // screen's state 0 at once. The timer notices within one 500 ms step.
                        synchronized (threadSync) {
                            cancelled = true;
                            nextState = 0;
                        }
                        mainAnimator.setDisplayedChildBack(getNextScreen(), 0);
                    }
                });
                
                checknowBtn = (TextView) findViewById(R.id.checknow_btn);
                // Online: the timer stops early with next state 2, so the status check runs
                // without waiting out the 30 seconds. Offline: with domobile, back to the caller's
                // state 2. From the computer list, its logout button is clicked. From elsewhere,
                // back to the caller's state 3.
                checknowBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View v) {
                        synchronized (threadSync) {
                            if (UIScreens.INTERNET_AVAILABLE) {
                                cancelled = true;
                                nextState = 2;
                            } else if (domobile) {
                                mainAnimator.setDisplayedChildBack(getNextScreen(), 2);
                            } else if (getNextScreen() == findById(ctx, R.id.computerListScreen)) {
                                getNextScreen().findViewById(R.id.logout_btn).performClick();
                            } else
                                mainAnimator.setDisplayedChildBack(getNextScreen(), 3);
                        }
                    }
                });
                
                resetBtn = (Button) findViewById(R.id.reset_btn);
                resetBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View v) {
                        final String msg = ctx.getResources().getString(R.string.dlg_are_you_sure_reboot);
                        // Only after confirmation: the reset is flagged and the timer stopped with
                        // next state 2. The check that follows therefore issues the reset first.
                        final Runnable ok = new Runnable() {
                            public void run() {
                                System.out.println("Resetting...");
                                synchronized (threadSync) {
                                    doReset = true;
                                    cancelled = true;
                                    nextState = 2;
                                }
                            }
                        };
                        
                        makeConfirmationDialog(msg, ok).show();
                    }
                });
                
                progressBar = (ProgressBar) findViewById(R.id.progress_bar);
                
                final View v = getView();
                
                v.setFocusable(true);
                v.setFocusableInTouchMode(true);
                setBackListener(v);
                v.requestFocus();
            }
                
            // Rebuilds the page text on every state. The description is formatted with 30, the
            // same number of seconds the timer runs (60 steps of 500 ms). The label reads as a
            // nickname when the caller is the computer list, and as a computer name otherwise.
            protected void onStateChanged(final View view, final int state) {
                final ScreenParams params1 = (ScreenParams) getParams();

                final String verb = ctx.getResources().getString(R.string.page_online_descr, 30);
                final String hintTitle = ctx.getResources().getString(R.string.page_online_hint_title);
                final String hintDescr = ctx.getResources().getString(R.string.page_online_hint_descr);

                final String computer_namelbl, nickname_lbl, nickname;
                computer_namelbl = ctx.getResources().getString(R.string.computer_name_label);
                nickname_lbl = ctx.getResources().getString(R.string.nickname_label);

                if (getNextScreen() == computerListScreen)
                    nickname = nickname_lbl;
                else
                    nickname = computer_namelbl;

                // The two &nbsp; entities keep the label and the name apart on one line in the
                // HTML.
                final String computer_name = nickname + "&nbsp;&nbsp;" + params1.computerName;

                final String hint = makeUnderlinedBold(hintTitle) + "<br />" + hintDescr;

                setFontColor(0);

                String html = makeHtmlConcat(null, false, 2, verb, computer_name, hint);

                // With the bundled asset folder as base URL, relative references in the generated
                // HTML resolve to files under assets/HTML.
                wv.loadDataWithBaseURL("file:///android_asset/HTML", html, "text/html", "utf-8", null);

                // Cancel, Check now and Reset work only while the timer runs, in state 1. During
                // the state 2 check they are disabled.
                cancelBtn.setEnabled(state == 1);
                checknowBtn.setEnabled(state == 1);
                resetBtn.setEnabled(state == 1);
                // Reset is offered only when webLogin.isVPRO() returns true for the current
                // session.
                resetBtn.setVisibility(params1.webLogin.isVPRO() ? View.VISIBLE : View.GONE);

                switch (state) {
                    case 0:
                        progressBar.setIndeterminate(false);
                        progressBar.setProgress(0);
                        break;
                    
                    case 1:
                        progressBar.setIndeterminate(false);
                        progressBar.setProgress(0);

                        // Clears a cancel left over from an earlier round and defaults the next
                        // state to 2, so an uninterrupted timer leads into the status check.
                        synchronized (threadSync) {
                            cancelled = false;
                            nextState = 2;
                        }

                        setAction(new Runnable() {
                            public void run() {
                                // Fills the progress bar over the wake-up period unless cancelled
                                new Thread() {
                                    // 60 steps of 1.6666666 each are meant to reach 100 over 60 *
                                    // 500 ms = 30 s. The float sum can end just short, such as 99
                                    // after the int cast, so the final UI post sets 100 in any
                                    // case.
                                    private static final float progressIncrement = 1.6666666F;
                                    private static final int progressLoopCount = 60;
                                    private static final int progressQuant = 500;
                                    private static final int TIMEOUT = 30000;

                                    public void run() {
                                        int fNextState;
                                        // The loop runs with threadSync held. wait(progressQuant)
                                        // releases the lock while sleeping, which lets the button
                                        // handlers take it and set cancelled between steps.
                                        synchronized (threadSync) {
                                            if (!cancelled) {
                                                float progress = 0.f;
                                                for (int i = 0; i < progressLoopCount; ++i) {
                                                    try {
                                                        threadSync.wait(progressQuant);
                                                    } catch (InterruptedException e) {
                                                        Log.w(Config.TAG, e);
                                                        // An interrupt ends the thread without posting a
                                                        // next state, so the page stays in state 1 with the
                                                        // bar where it stopped.
                                                        return;
                                                    }
                                                    if (cancelled)
                                                        break;
                                                    progress += progressIncrement;
                                                    progressBar.setProgress((int) progress);
                                                }
                                            }
                                            // Read under the lock, so the value posted to the UI
                                            // is the one set by whichever button stopped the
                                            // timer, or 2 after a full run.
                                            fNextState = nextState;
                                        }
                                        ctx.runOnUiThread(new Runnable() {
                                            public void run() {
                                                progressBar.setProgress(100);
                                                setViewState(fNextState);
                                            }
                                        });
                                    }
                                }.start();
                            }

                            public String toString() {
                                return "wakingUp_page, state #1";
                            }
                        });
                        notifyAction();
                        break;
                        
                    // Status check. The action may first send a reset. A computer already awake
                    // goes to online_page, with state 1 when the caller is the computer list and 0
                    // otherwise. During wake steps 1 and 2, a failed checkWakenUp goes to
                    // error_page state 8. Anything not finished posts state 1, which starts
                    // another 30 second round.
                    case 2:
                        progressBar.setIndeterminate(false);
                        
                        setAction(new Runnable() {
                            public void run() {
                                int fNextState = 0;
                                final ScreenParams params = (ScreenParams) getParams();

                                if (doReset) {
                                    doReset = false;
                                    params.webLogin.doReset();
                                }
                                if (params.webLogin.isWakenUp()) {
                                    online_page.setNextScreen(getNextScreen());
                                    mainAnimator.setDisplayedChild(online_page, getNextScreen() != computerListScreen ? 0 : 1);
                                } else {
                                    if ((params.webLogin.getStep() == 1) || (params.webLogin.getStep() == 2)) {
                                        if (!params.webLogin.checkWakenUp()) {
                                            error_page.setNextScreen(getNextScreen());
                                            mainAnimator.setDisplayedChild(error_page, 8);
                                        } else if (params.webLogin.isWakenUp()) {
                                            online_page.setNextScreen(getNextScreen());
                                            mainAnimator.setDisplayedChild(online_page, getNextScreen() != computerListScreen ? 0 : 1);
                                        } else
                                            fNextState = 1;
                                    } else
                                        fNextState = 1;
                                }
                                // After switching to another screen, newState stays 0, which only
                                // resets this page's bar. A value of 1 restarts the timer.
                                final int newState = fNextState;
                                ctx.runOnUiThread(new Runnable() {
                                    public void run() {
                                        setViewState(newState);
                                    }
                                });
                            }
                            
                            public String toString() {
                                return "wakingUp_page, state #2";
                            }
                        });
                        // The bar spins without a value while the status check runs.
                        progressBar.setIndeterminate(true);

                        notifyAction();
                        break;
                }
            }

            protected boolean onBackKey() {
                // The back key behaves like Cancel: it stops the timer with next state 0 and
                // returns to the caller's state 0.
                synchronized (threadSync) {
                    cancelled = true;
                    nextState = 0;
                }
                mainAnimator.setDisplayedChildBack(getNextScreen(), 0);
                
                return true;
            }
            
            protected void onDestroy() {
                // Releases the WebView when the screen is destroyed.
                if (wv != null)
                    wv.destroy();
            }
        };
        
        
	// Computer list for a logged-in account. State 0 sorts and filters params.compList into the
	// adapter. State 1 re-selects params.selectedItem and reconnects after reloading the list.
	// State 2 reloads the list. Tapping an online computer runs connect, and tapping an offline
	// one that allows wake-up runs wakeup. Both queue network actions that end on the password,
	// Google-auth, certificate, wake-up, online or error screen.
	new AbstractScreen(ctx, R.id.computerListScreen, R.layout.computer_list) {
            Screen certSelectScreen;
            Screen loginInfoScreen;
            Screen comppasswordScreen;
            Screen googleAuthScreen;
            Screen loginScreen;
            Screen computerListScreen;
            Screen compListFilter;
            Screen compListSorting;
	    Screen wakingUp_page;
	    Screen online_page;
	    Screen error_page;
            
	    ComputerListAdapter adapter;
	    BlockingListView listView;
            Button sortBtn;
            Button filterBtn;
            TextView logoutBtn;
            View refreshBtn;
            SessionManager.CancelCmd cancelCmd;
            RelativeLayout header;
            private View.OnClickListener refreshListener;
            boolean logoutBtnClicked = false;
            String filterOptionsAll;

            protected void onCreate(final View view) {
                super.onCreate(view);

                header = (RelativeLayout) findViewById(R.id.header);

                loginScreen = findById(ctx, R.id.loginScreen);
                computerListScreen = findById(ctx, R.id.computerListScreen);
                compListFilter = findById(ctx, R.id.compListFilter);
                compListSorting = findById(ctx, R.id.compListSorting);

                error_page = findById(ctx, R.id.error_page);

                googleAuthScreen = findById(ctx, R.id.googleAuthScreen);
                comppasswordScreen = findById(ctx, R.id.comppasswordScreen);
                loginInfoScreen = findById(ctx, R.id.loginInfoScreen);
                certSelectScreen = findById(ctx, R.id.certSelectScreen);
                wakingUp_page = findById(ctx, R.id.wakingUp_page);
                online_page = findById(ctx, R.id.online_page);
                
                final ScreenParams params = (ScreenParams) getParams();
                
                filterOptionsAll = ctx.getBaseContext().getString(R.string.filter_options_all);
                
                listView = (BlockingListView) findViewById(R.id.comp_list_view);

                // An empty array rather than null, so the adapter is always built with a list.
                if (params.compList == null) {
                    params.compList = new ComputerState[0];
                }
                final ViewAnimator ha = (ViewAnimator) findViewById(R.id.head_selector);
                ha.setDisplayedChild(UIScreens.isTablet ? 1 : 0);
                if (!UIScreens.isTablet) {
                    TextView list_status = (TextView) findViewById(R.id.list_status);
                    // Right padding in pixels on phones: for a desktopWidth of 1080 it is 540 - 90
                    // - 88 = 362.
                    list_status.setPadding(0, 0, ((UIScreens.desktopWidth / 2) - (UIScreens.desktopWidth / 12) - 88), 0);
                }

                if (UIScreens.isSmallTablet && UIScreens.isPortrait) {
                    computerListScreen.findViewById(R.id.grey_logo).setVisibility(View.GONE);
                    computerListScreen.findViewById(R.id.lbl_groupby).setVisibility(View.GONE);
                    computerListScreen.findViewById(R.id.lbl_sortby).setVisibility(View.GONE);
                }

                final GlassPaneLinearLayout gplayout = (GlassPaneLinearLayout) findViewById(R.id.glass_pane);
                // The glass pane is drawn with a software layer instead of a hardware layer.
                gplayout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                
                adapter = new ComputerListAdapter(ctx, listView, gplayout, params.compList);
                // The adapter's own item listener, separate from the list click below, opens the
                // credential screen for that computer. Stored login info for its certificate is
                // copied into params, or the params credentials are cleaned, so values from
                // another computer are not carried over.
                adapter.setOnListItemClickListener(new ComputerListAdapter.OnListItemClickListener() {
                    public void onItemClick(final int pos, final ComputerState item, final View v) {
                        final ScreenParams params = (ScreenParams) getParams();
                        
                        params.selectedItem = item;
                        params.computerName = item.getNickname();
                        setParams(params);

                        String cert = params.selectedItem.getCertificate();
                        LoginInfoList lil = new LoginInfoList(ctx);
                        LoginInfo info = lil.findLoginInfo(cert);

                        if (info != null)
                            info.fillWithLoginInfo(params);
                        else
                            LoginInfo.cleanLoginInfo(params);

                        loginInfoScreen.setNextScreen(computerListScreen);
                        mainAnimator.setDisplayedChild(loginInfoScreen, 0);
                    }
                });

                listView.setAdapter(adapter);

                // Without a connection any tap logs out. Taps are ignored while the list is
                // blocked. An online computer gets its stored credentials loaded and is connected.
                // An offline computer is woken only if it allows wake-up, and otherwise the tap
                // does nothing.
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(final AdapterView<?> parent, final View view, final int pos, final long id) {
                        if (UIScreens.INTERNET_AVAILABLE) {
                            if (listView.isBlocked())
                                return;

                            final ComputerState item = (ComputerState) adapter.getItem(pos);

                            if (view instanceof BoundsChangeRelativeLayout)
                                ((BoundsChangeRelativeLayout) view).notifyBoundsChanged();

                            // With prefs_cse, the chosen certificate alias is cleared on every
                            // tap. The error paths in connect and wakeup can then auto-select a
                            // single keystore certificate again.
                            if (ctx.prefs_cse)
                                SessionManager.KeystoreManager.getInstance().setCertAlias(null, ctx.getApplicationContext());

                            if (item.isOnline()) {
                                final ScreenParams params = (ScreenParams) getParams();

                                params.selectedItem = item;
                                params.computerName = item.getNickname();

                                String cert = params.selectedItem.getCertificate();
                                LoginInfoList lil = new LoginInfoList(ctx);
                                LoginInfo info = lil.findLoginInfo(cert);
                                
                                if (info != null)
                                    info.fillWithLoginInfo(params);
                                else
                                    LoginInfo.cleanLoginInfo(params);
                                
                                connect(pos, item);

                            } else if (item.isWakeupAllowed())
                                wakeup(pos, item);
                        } else
                            findViewById(R.id.logout_btn).performClick();
                    }
                });
                
                logoutBtn = (TextView) findViewById(R.id.logout_btn);
                // Ends the web session and goes back to the login form. Without a connection the
                // form is shown in state 3, its no-connection text.
                logoutBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View v) {
                        logoutBtnClicked = true;

                        ((ScreenParams) getParams()).webLogin.logoutSession();

                        if (UIScreens.INTERNET_AVAILABLE) 
                            mainAnimator.setDisplayedChildBack(loginScreen);
                        else
                            mainAnimator.setDisplayedChildBack(loginScreen, 3);
                    }
                });
                
                filterBtn = (Button) findViewById(R.id.filter_btn);
                filterBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View v) {
                        // Both pickers are told to return to this list, which re-reads
                        // params.filterBtnText and params.sortBtnText in onStateChanged.
                        compListFilter.setNextScreen(computerListScreen);
                        mainAnimator.setDisplayedChild(compListFilter);
                    }
                });
                
                sortBtn = (Button) findViewById(R.id.sort_btn);
                sortBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View v) {
                        compListSorting.setNextScreen(computerListScreen);
                        mainAnimator.setDisplayedChild(compListSorting);
                    }
                });
                
                refreshBtn = findViewById(R.id.refresh_btn);
                // Reload action, shared by the refresh button, pull to refresh and state 2. The
                // old list is kept as backup. A cancelled reload restores it and shows the list
                // again. Any other failure goes to error_page, set to return to the login screen's
                // state 0. A success shows the list in state 0, which re-sorts and re-filters it.
                refreshListener = new View.OnClickListener() {
                    public void onClick(final View v) {
                        setAction(new Runnable() {
                            public void run() {
                                final ScreenParams params = (ScreenParams) getParams();
                                SessionManager.CancelCmd cmd = new SessionManager.CancelCmd();
                                UIScreens.ProgressMsg dlg = ctx.new ProgressMsg(ctx.getResources().getString(R.string.dlg_reloading_list), cmd);
                                ComputerState[] backup = params.compList;
                                params.compList = params.webLogin.getComputerList(cmd);
                                dlg.dismiss();
                                ctx.runOnUiThread(new Runnable() {
                                    public void run() {
                                        // Ends the pull-to-refresh indicator on the UI thread once
                                        // the fetch returns, whether it succeeded or not.
                                        listView.onRefreshComplete();
                                    }
                                });
                                if (params.compList == null) {
                                    if (!cmd.isCancelled()) {
                                        final Screen retScreen = loginScreen;
                                        final int errcode = params.webLogin.getRetCode();
                                        // Return code to error_page state: 4 gives 1, 5 gives 4,
                                        // 3001 gives 5, 2 gives 2, 7 gives 13, and any other code
                                        // also gives 2 here.
                                        if (errcode == 4) {
                                            error_page.setNextScreen(retScreen, 0);
                                            mainAnimator.setDisplayedChild(error_page, 1);
                                        } else if (errcode == 5) {
                                            error_page.setNextScreen(retScreen, 0);
                                            mainAnimator.setDisplayedChild(error_page, 4);
                                        } else if (errcode == 3001) {
                                            error_page.setNextScreen(retScreen, 0);
                                            mainAnimator.setDisplayedChild(error_page, 5);
                                        } else if (errcode == 2) {
                                            error_page.setNextScreen(retScreen, 0);
                                            mainAnimator.setDisplayedChild(error_page, 2);
                                        } else if (errcode == 7) {
                                            error_page.setNextScreen(retScreen, 0);
                                            mainAnimator.setDisplayedChild(error_page, 13);
                                        } else {
                                            error_page.setNextScreen(retScreen, 0);
                                            mainAnimator.setDisplayedChild(error_page, 2);
                                        }
                                    } else {
                                        params.compList = backup;
                                        mainAnimator.setDisplayedChild(computerListScreen, 0);
                                    }
                                } else
                                    mainAnimator.setDisplayedChild(computerListScreen, 0);
                            }
                        });
                        notifyAction();
                    }
                };
                refreshBtn.setOnClickListener(refreshListener);
                
                listView.setOnRefreshListener(new PullToRefresh.OnRefreshListener() {
                    public void onRefresh() {
                        refreshListener.onClick(refreshBtn);
                    }
                });
                
                // The sort button starts out labelled with the first short sort option.
                // onStateChanged replaces that label with params.sortBtnText once one is set.
                CharSequence text[] = ctx.getResources().getTextArray(R.array.sort_options_short);

                if (text != null && text.length > 0) {
                    sortBtn.setText(ctx.getResources().getString(R.string.sort_options_format, text[0]));
                }
                
                final View v = getView();
                
                v.setFocusable(true);
                v.setFocusableInTouchMode(true);
                setBackListener(v);
                v.requestFocus();
            }
            
            // Enables or disables the header buttons together. Focus goes back to the root view,
            // so its back-key listener keeps working while the buttons are disabled.
            private void setEnabled(final boolean enabled) {
                filterBtn.setEnabled(enabled);
                sortBtn.setEnabled(enabled);
                logoutBtn.setEnabled(enabled);
                refreshBtn.setEnabled(enabled);
                getView().requestFocus();
            }
            
            protected void onStateChanged(final View view, final int state) {
                adapter.unselectAll();
                setEnabled(true);
                
                final ScreenParams params = (ScreenParams) getParams();

                // Stores the adapter in params, so code holding only ScreenParams can reach the
                // list adapter.
                params.listAdapter = (ComputerListAdapter) listView.getAdapter();

                // A null filter means all computers, shown with the localized "all" label. After
                // this line filterBtnText is non-null.
                if (params.filterBtnText == null)
                    params.filterBtnText = filterOptionsAll;
                
                if (params.filterBtnText != null)
                    filterBtn.setText(params.filterBtnText);

                if (params.sortBtnText != null)
                    sortBtn.setText(params.sortBtnText);
                
                switch (state) {
                    case 0:
                        params.selectedItem = null;
                        
                        ComputerState[] compList = null;
                        
                        if (params.compList != null) {
			    // An index outside the comparator array, such as 7, is reset to 0 (nickname A to
			    // Z) before sorting.
			    if (params.comparatorNum >= 0 && params.comparatorNum < sortComparators.length)	    
                                Arrays.sort(params.compList, sortComparators[params.comparatorNum]);
                            else {
				params.comparatorNum = 0;
				Arrays.sort(params.compList, sortComparators[0]);
			    }
			}
                        
                        // Keeps computers whose groups contain the filter text exactly, case
                        // included. The inner break adds each computer at most once. If nothing
                        // matches, compList stays null and the full sorted list is shown below.
                        if (params.compList != null && params.filterBtnText != null && !params.filterBtnText.equals(filterOptionsAll)) {
                            List<ComputerState> list = new ArrayList<ComputerState>();

                            for (ComputerState item : params.compList) {
                                String[] groups = item.getGroups();

                                if (groups != null) {
                                    for (String group : groups) {
                                        if (params.filterBtnText.equals(group)) {
                                            list.add(item);
                                            
                                            break;
                                        }
                                    }
                                }
                            }
                            
                            if (list.size() > 0) {
                                compList = new ComputerState[list.size()];

                                list.toArray(compList);
                                adapter.setItems(compList);
                                compList = adapter.getItems();
                            }
                        }
                        
                        if (compList == null) {
                            adapter.setItems(params.compList);
                            compList = adapter.getItems();
                        }
                        
                        break;
                        
                    // Re-selects the item the params point to by equals() against the adapter's
                    // items. If it is missing, nothing happens in this state.
                    case 1:
                        compList = adapter.getItems();
                        
                        ComputerState item = null;
                        int pos = -1;
                        
                        if (params.selectedItem != null)
                            for (int i = 0; i < compList.length; ++i) {
                                if (compList[i].equals(params.selectedItem)) {
                                    item = compList[i];
                                    pos = i;
                                    break;
                                }
                            }
                        
                        if (item != null) {
                            setEnabled(false);
                            adapter.selectItem(pos);
                            
                            final int fPos = pos;
                            final ComputerState fItem = item;

                            // Reload the list to refresh the selected computer's URL, then reconnect
                            new Thread() {
                                public void run() {
                                    try {
                                        Thread.sleep(300);
                                    } catch (InterruptedException e) {
                                        Log.w(Config.TAG, e);
                                        return;
                                    }

                                    final ScreenParams params = (ScreenParams) getParams();
                                    // A failed reload keeps the list that is shown.
                                    ComputerState[] reloaded = params.webLogin.getComputerList();

                                    if (reloaded != null) {
                                        params.compList = reloaded;
                                        for (ComputerState comp : params.compList) {
                                            if (comp.equals(fItem) && comp.isOnline()) {
                                                fItem.setUrl(comp.getUrl());
                                                break;
                                            }
                                        }
                                    }

                                    if (fItem.isOnline()) {
                                        NetDialog.doInUiThread(ctx, new Runnable() {
                                            public void run() {
                                                adapter.notifyDataSetChanged();
                                                adapter.selectItem(fPos);
                                                connect(fPos, fItem);
                                            }
                                        });
                                    }
                                }
                            }.start();
                        }
                        
                        break;

                    case 2:
                        refreshListener.onClick(refreshBtn);

                        break;
                }
            }
            
            // Starts a connection to one computer. A new cancel command is passed to the adapter's
            // selection, so the row's progress can cancel it. The queued action shows a
            // cancellable progress dialog, waits 2 s and looks up the computer by certificate. It
            // then tries saved credentials, and routes to the password screen, Google auth,
            // quit(), the certificate picker or an error page.
            private void connect(final int pos, final ComputerState item) {
                Log.d(Config.TAG, "Connect...");
                cancelCmd = new SessionManager.CancelCmd();
                setEnabled(false);
                adapter.selectItem(pos, cancelCmd);

                final ScreenParams pParams = (ScreenParams) getParams();

                pParams.computerName = item.getNickname();

                setAction(new Runnable() {
                    public void run() {
                        final UIScreens.ProgressMsg dlg = ctx.new ProgressMsg(ctx.getResources().getString(R.string.dlg_connecting), cancelCmd, true);
                        final ScreenParams params = (ScreenParams) getParams();

                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            Log.w(Config.TAG, e);
                        }
                        
                        boolean passwordScreen = true;
                        RetBoolean isInvalidCertError = null;

                        if (ctx.prefs_cse)
                            isInvalidCertError = new RetBoolean(false);
                            
                        // When a user name is already in params, the one from the lookup is
                        // ignored. Otherwise the lookup's user name is written into
                        // params.userName.
                        RetVal<String> rv = params.userName != null ? new RetVal<String>() {
                            public void setValue(final String value) {
                            }
                        } : new RetVal<String>() {
                            public void setValue(final String value) {
                                params.userName = value;
                            }
                        };
                        
                        boolean found = params.webLogin.findComputerByCert(item.getCertificate(), isInvalidCertError,rv, cancelCmd);
                        boolean certSelected = false;
                        
                        if (found) {
                            ctx.reinitComploginScreen = true;
                            params.wasGoogleAuthPassed = false;
                            int passwordState = 0;
                            
                            // Saved credentials are tried only without domobile. A successful
                            // login skips the password screen. A failure with a non-zero code
                            // opens it in state 2 for code 1003 and state 1 for others. A failure
                            // with code 0 opens it in state 0.
                            if (!domobile && params.userName != null && params.password != null) {
                                if (params.webLogin.doLogin(params.userName, params.password, cancelCmd)) {
                                    passwordState = 0;
                                    passwordScreen = false;

                                } else if (params.webLogin.getRetCode() != 0) {
                                    passwordState = params.webLogin.getRetCode() == 1003 ? 2 : 1;
                                }
                            }
                            
                            dlg.dismiss();

                            // A cancel during the lookup or login logs out, clears the row
                            // selection and re-enables the header. Nothing else is shown.
                            if (cancelCmd != null && cancelCmd.isCancelled()) {

                                if (params.webLogin != null)
                                    params.webLogin.logout();

                                ctx.runOnUiThread(new Runnable() {
                                    public void run() {
                                        adapter.unselectAll();
                                        setEnabled(true);
                                    }
                                });
                                return;
                            }

                            if (passwordScreen) {
                                comppasswordScreen.setNextScreen(computerListScreen);
                                mainAnimator.setDisplayedChild(comppasswordScreen, passwordState);
                                
                            } else {
                                // After a successful saved-credentials login, Google auth is
                                // requested only if it is required and not yet passed. Otherwise
                                // quit() is called on the UI thread.
                                if (!params.wasGoogleAuthPassed && params.webLogin.isGoogleAuthRequired()) {
                                    final Runnable act = new Runnable() {
                                        public void run() {
                                            googleAuthScreen.setNextScreen(computerListScreen, 0);
                                            mainAnimator.setDisplayedChild(googleAuthScreen, 0);
                                        }
                                    };
                                    setAction(act);
                                    ctx.runOnUiThread(new Runnable() {
                                        public void run() {
                                            notifyAction();
                                        }
                                    });
                                    
                                } else {
                                    ctx.runOnUiThread(new Runnable() {
                                        public void run() {
                                            quit();
                                        }
                                    });
                                }
                            }
                            
                        } else {
                            dlg.dismiss();
                            
                            // Stores a retry of this same connect, which the single-certificate
                            // auto-selection below runs again one second later.
                            params.loginAction = new Runnable() {
                                public void run() {
                                    connect(pos, item);
                                }
                            };
                            
                            // Return code to screen: 4 gives error_page state 1, 7 gives 13, 5
                            // gives 4. With prefs_cse, an invalid-certificate result leads to
                            // certificate selection. Codes 4002 or 4006 on a wake-capable computer
                            // give error_page 6 with that computer selected. Everything else gives
                            // error_page 7. A cancelled attempt only logs out.
                            if (!cancelCmd.isCancelled()) {
                                int errcode = params.webLogin.getRetCode();

                                if (errcode == 4) {
                                    error_page.setNextScreen(computerListScreen, 0);
                                    mainAnimator.setDisplayedChild(error_page, 1);
                                } else if (errcode == 7) {
                                    error_page.setNextScreen(computerListScreen, 0);
                                    mainAnimator.setDisplayedChild(error_page, 13);
                                } else if (errcode == 5) {
                                    error_page.setNextScreen(computerListScreen, 0);
                                    mainAnimator.setDisplayedChild(error_page, 4);
                                } else if (ctx.prefs_cse && isInvalidCertError.isTrue()) {
                                    // A null alias means no certificate was chosen yet for this
                                    // attempt. The tap and Go handlers clear it with prefs_cse.
                                    boolean firstAlias = SessionManager.KeystoreManager.getInstance().getCertAlias() == null;

                                    try {
                                        KeyStore keyStore = SessionManager.KeystoreManager.getInstance().readKeystore();

                                        // With a single certificate available, select it and retry automatically
                                        if (keyStore.size() == 1 && firstAlias) {
                                            String alias = keyStore.aliases().nextElement();

                                            SessionManager.KeystoreManager.getInstance().setCertAlias(alias, ctx.getApplicationContext());
                                            // The retry runs 1000 ms later on the main handler.
                                            // certSelected keeps the row selected and the header
                                            // disabled until that retry takes over.
                                            ctx.mainHandler.postDelayed(new Runnable() {
                                                public void run() {
                                                    ScreenParams params = (ScreenParams) getParams();

                                                    params.loginAction.run();
                                                }
                                            }, 1000);
                                            certSelected = true;
                                        }
                                    }
                                    catch (KeyStoreException ex) {
                                        Log.d(Config.TAG, ex.toString());
                                    }
                                    
                                    if (!certSelected) {
                                        // isCertError is true when an already chosen certificate
                                        // was rejected, and false when none had been chosen yet.
                                        if (!firstAlias)
                                            params.isCertError = true;
                                        else
                                            params.isCertError = false;
                                        
                                        certSelectScreen.setNextScreen(computerListScreen, 0);
                                        mainAnimator.setDisplayedChild(certSelectScreen, 0);
                                    }

                                } else if ((errcode == 4002 || errcode == 4006) && item.isWakeupAllowed()) {
                                    params.computerName = item.getNickname().trim();
                                    params.selectedItem = item;
                                    
                                    error_page.setNextScreen(computerListScreen);
                                    mainAnimator.setDisplayedChild(error_page, 6);

                                } else {
                                    error_page.setNextScreen(computerListScreen);
                                    mainAnimator.setDisplayedChild(error_page, 7);
                                }
                            } else
                                if (params.webLogin != null)
                                    params.webLogin.logout();
                        }
                        
                        // The row and header are re-enabled unless a certificate retry is pending
                        // or the login went past the password screen.
                        if (!certSelected && passwordScreen) {
                            NetDialog.doInUiThread(ctx, new Runnable() { 
                                public void run() {
                                    adapter.unselectAll();
                                    setEnabled(true);
                                }
                            });
                        }
                    }
                    
                    public String toString() {
                        return "computerListScreen.connect";
                    }
                });
                notifyAction();
            }
            
            // Starts waking an offline computer. The structure matches connect: a new cancel
            // command, a disabled header and a queued action. The action waits 1 s and starts the
            // wake-up by certificate. On success it opens wakingUp_page in state 1 and re-enables
            // the list after the switch. Otherwise it picks a screen from the return code.
            private void wakeup(final int pos, final ComputerState item) {
                Log.d(Config.TAG, "Starting wakeup...");

                cancelCmd = new SessionManager.CancelCmd();
                setEnabled(false);
                adapter.selectItem(pos, cancelCmd);
                
                setAction(new Runnable() {
                    public void run() {
                        final ScreenParams params = (ScreenParams) getParams();

                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            Log.w(Config.TAG, e);
                        }
                        
                        boolean certSelected = false;
                            
                        final boolean found = params.webLogin.startWakeupByCert(item.getCertificate(), cancelCmd);

                        if (found) {
                            Log.d(Config.TAG, "Waking up...");

                            // The wake-up page reads params.computerName for its text and returns
                            // here when done.
                            params.computerName = item.getNickname().trim();
                            params.selectedItem = item;

                            wakingUp_page.setNextScreen(computerListScreen);
                            mainAnimator.setDisplayedChild(wakingUp_page, 1, new Runnable() {
                                public void run() {
                                    adapter.unselectAll();
                                    setEnabled(true);
                                }
                            });
                        } else {
                            // Stores a retry of this wakeup for the single-certificate
                            // auto-selection below.
                            params.loginAction = new Runnable() {
                                public void run() {
                                    wakeup(pos, item);
                                }
                            };
                            if (!cancelCmd.isCancelled()) {
                                int errcode = params.webLogin.getRetCode();

                                // Return code to screen: 2003 gives error_page 9, 2002 gives 10,
                                // 2444 gives 11, 2001 gives 12, and 2007 goes straight to
                                // online_page state 1. With prefs_cse, 4004 leads to certificate
                                // selection. Any other code gives error_page 8.
                                if (errcode == 2003) {
                                    error_page.setNextScreen(computerListScreen);
                                    mainAnimator.setDisplayedChild(error_page, 9);

                                } else if (errcode == 2002) {
                                    error_page.setNextScreen(computerListScreen);
                                    mainAnimator.setDisplayedChild(error_page, 10);

                                } else if (errcode == 2444) {
                                    error_page.setNextScreen(computerListScreen);
                                    mainAnimator.setDisplayedChild(error_page, 11);

                                 } else if (errcode == 2001) {
                                    error_page.setNextScreen(computerListScreen);
                                    mainAnimator.setDisplayedChild(error_page, 12);

                                } else if (errcode == 2007) {
                                    params.selectedItem = item;
                                    params.computerName = item.getNickname().trim();
                            
                                    online_page.setNextScreen(computerListScreen);
                                    mainAnimator.setDisplayedChild(online_page, 1);
                                } else if (ctx.prefs_cse && errcode == 4004) {
                                    boolean firstAlias = SessionManager.KeystoreManager.getInstance().getCertAlias() == null;
                                    
                                    try {
                                        KeyStore keyStore = SessionManager.KeystoreManager.getInstance().readKeystore();
                                        
                                        // With a single certificate available, select it and retry automatically
                                        if (keyStore.size() == 1 && firstAlias) {
                                            // Only the first alias of a keystore holding a single
                                            // entry is taken, and only when none was chosen
                                            // before.
                                            String alias = keyStore.aliases().nextElement();
                                            
                                            SessionManager.KeystoreManager.getInstance().setCertAlias(alias, ctx.getApplicationContext());
                                            ctx.mainHandler.postDelayed(new Runnable() {
                                                public void run() {
                                                    ScreenParams params = (ScreenParams) getParams();
                                                    
                                                    params.loginAction.run();
                                                }
                                            }, 1000);
                                            certSelected = true;
                                        }
                                    }
                                    catch (KeyStoreException ex) {
                                        Log.d(Config.TAG, ex.toString());
                                    }

                                    if (!certSelected) {
                                        if (!firstAlias)
                                            params.isCertError = true;
                                        else
                                            params.isCertError = false;

                                        certSelectScreen.setNextScreen(computerListScreen, 0);
                                        mainAnimator.setDisplayedChild(certSelectScreen, 0);
                                    }

                                } else {
                                    error_page.setNextScreen(computerListScreen);
                                    mainAnimator.setDisplayedChild(error_page, 8);
                                }

                            } else
                                if (params.webLogin != null)
                                    params.webLogin.logout();
                            
                            // Re-enabled unless a certificate retry is pending. That includes a
                            // cancelled attempt, which only logs out.
                            if (!certSelected) {
                                NetDialog.doInUiThread(ctx, new Runnable() {
                                    public void run() {
                                        adapter.unselectAll();
                                        setEnabled(true);
                                    }
                                });
                            }
                        }
                    }
                    
                    public String toString() {
                        return "computerListScreen.wakeup";
                    }
                });
                notifyAction();
            }


            // Cancels any pending connect or wakeup. The list view may consume the back key
            // itself; otherwise the screen returns to the login form. The key is always reported
            // as handled.
            protected boolean onBackKey() {
                if (cancelCmd != null)
                    cancelCmd.cancel();
                
                if (!listView.onBackKey())
                    mainAnimator.setDisplayedChildBack(loginScreen);

                return true;
            }
        };
        
        
	// Group filter picker. Each time it is shown, it rebuilds one radio row for the "all" option
	// plus one per distinct group in params.compList. Tapping a row stores its text in
	// params.filterBtnText and shows the computer list.
	new AbstractScreen(ctx, R.id.compListFilter, R.layout.complist_filter) {
            String filterOptions[] = null;
            ViewGroup radioGroup;
            RadioButton radioBtns[];
            View radioItems[];
            Screen computerListScreen;
            int radioSelected;
            String filterOptionsAll;

            protected void onCreate(final View view) {
                super.onCreate(view);
                
		computerListScreen = findById(ctx, R.id.computerListScreen);
                
                ScreenParams params = (ScreenParams) getParams();
                
                filterOptionsAll = ctx.getBaseContext().getString(R.string.filter_options_all);
                TextView closeBtn = (TextView) findViewById(R.id.close_btn);
                
		closeBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View v) {
                        mainAnimator.setDisplayedChildBack(getNextScreen());
		    }
                });
                
                radioGroup = (ViewGroup) findViewById(R.id.radio_group);

                final View v = getView();

                v.setFocusable(true);
                v.setFocusableInTouchMode(true);
                setBackListener(v);
                v.requestFocus();
            }

            protected void onStateChanged(final View view, final int state) {
                // Rows from the previous visit are removed, so the options follow the current
                // computer list.
                radioGroup.removeAllViews();
                
                final ScreenParams params = (ScreenParams) getParams();

                // A set removes duplicates: groups {A, B} and {B, C} give A, B and C once each.
                Set<String> filters = new HashSet<String>();

                for (ComputerState item : params.compList) {
                    String[] groups = item.getGroups();

                    if (groups != null) {
                        for (int i = 0; i < groups.length; ++i)
                            filters.add(groups[i]);
                    }
                }
                
                // Index 0 is always the "all" option, so an account without groups still gets that
                // single row.
                filterOptions = new String[filters.size() + 1];
                filterOptions[0] = filterOptionsAll;
                
                if (filters.size() > 0) {
                    final Object[] filtersArray = filters.toArray();
                    
                    // Natural String order, case-sensitive: "Zeta" sorts before "alpha".
                    Arrays.sort(filtersArray);
                    System.arraycopy(filtersArray, 0, filterOptions, 1, filters.size());
                }

                radioBtns = new RadioButton[filterOptions.length];
                radioItems = new View[filterOptions.length];
                
                LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // Starts on "all" and moves to the row whose text equals the current filter. A
                // saved group that no longer exists leaves "all" checked.
                radioSelected = 0;
                
                for (int i = 0; i < filterOptions.length; ++i) {
                    String text = filterOptions[i];
                    final View v = inflater.inflate(R.layout.complist_filter_row, null);
                    TextView tv = (TextView) v.findViewById(R.id.text);

                    tv.setText(text);
                    RadioButton radioBtn = (RadioButton) v.findViewById(R.id.radio_btn);
                    // The radio button itself does not take taps, so the whole row handles the
                    // click. It still gets the back listener, so the back key works while it has
                    // focus.
                    radioBtn.setClickable(false);
                    setBackListener(radioBtn);

                    final int num = i;
                    
                    v.setOnClickListener(new View.OnClickListener() {
                        public void onClick(final View v) {
                            // Moves the check mark only when a different row is tapped. A tap on
                            // the current row just returns.
                            if (radioItems[radioSelected] != v) {
                                radioBtns[radioSelected].setChecked(false);
                                radioBtns[num].setChecked(true);
                                radioSelected = num;
                            }
                            
                            ScreenParams params = (ScreenParams) getParams();
                            
                            params.filterBtnText = filterOptions[num];
                            
                            mainAnimator.setDisplayedChild(computerListScreen);
                        }
                    });
                    
                    radioBtns[i] = radioBtn;
                    radioItems[i] = v;

                    radioGroup.addView(v);
                    
                    if (filterOptions[i].equals(params.filterBtnText))
                        radioSelected = i;
                }
                
                radioBtns[radioSelected].setChecked(true);
                radioGroup.requestLayout();
            }
            
            protected boolean onBackKey() {
                mainAnimator.setDisplayedChildBack(getNextScreen());
                
                return true;
            }
        };
        
        
	// Sort order picker, built once in onCreate from R.array.sort_options. A row's index is stored
	// as params.comparatorNum, which indexes sortComparators, and the label built from
	// sort_options_short becomes the sort button text. It reuses the filter layout with a
	// different header.
	new AbstractScreen(ctx, R.id.compListSorting, R.layout.complist_filter) {
            CharSequence filterOptions[] = null;
            CharSequence filterOptionsShort[] = null;
            String filterOptionsFormat;
            
            ViewGroup radioGroup;
            RadioButton radioBtns[];
            View radioItems[];
            Screen computerListScreen;
            int radioSelected;

            protected void onCreate(final View view) {
                super.onCreate(view);
                
		computerListScreen = findById(ctx, R.id.computerListScreen);
                
                TextView closeBtn = (TextView) findViewById(R.id.close_btn);
                
		closeBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View v) {
                        mainAnimator.setDisplayedChildBack(getNextScreen());
		    }
                });

                TextView header = (TextView) findViewById(R.id.header);
                header.setText(ctx.getResources().getString(R.string.sort_options_sorting_order));
                
                radioGroup = (ViewGroup) findViewById(R.id.radio_group);
                
                filterOptions = ctx.getResources().getTextArray(R.array.sort_options);
                filterOptionsShort = ctx.getResources().getTextArray(R.array.sort_options_short);
                // A format with one string argument. It is filled with the short option text to
                // build the sort button label.
                filterOptionsFormat = new String(ctx.getResources().getString(R.string.sort_options_format));
                
                radioBtns = new RadioButton[filterOptions.length];
                radioItems = new View[filterOptions.length];
                
                ScreenParams params = (ScreenParams) getParams();
                
                // comparatorNum must be a valid row index here, because it is used directly to
                // check radioBtns after the loop.
                radioSelected = params.comparatorNum;
                
                LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                
                for (int i = 0; i < filterOptions.length; ++i) {
                    String text = (String) filterOptions[i];
                    final View v = inflater.inflate(R.layout.complist_filter_row, null);
                    TextView tv = (TextView) v.findViewById(R.id.text);
                    
                    tv.setText(text);
                    RadioButton radioBtn = (RadioButton) v.findViewById(R.id.radio_btn);
                    radioBtn.setClickable(false);
                    
                    final int num = i;
                    
                    v.setOnClickListener(new View.OnClickListener() {
                        public void onClick(final View v) {
                            ScreenParams params = (ScreenParams) getParams();
                            
                            if (radioItems[radioSelected] != v) {
                                radioBtns[radioSelected].setChecked(false);
                                radioBtns[num].setChecked(true);
                                radioSelected = num;
                                
                                // Label and index change together, only when another row is
                                // chosen. With a format such as "Sort: %s" and a short option
                                // "Name", the button reads "Sort: Name". The computer list sorts
                                // by comparatorNum in its state 0.
                                params.sortBtnText = String.format(filterOptionsFormat, filterOptionsShort[num]);
                                params.comparatorNum = num;
                            }
                            
                            
                            mainAnimator.setDisplayedChild(computerListScreen);
                        }
                    });
                    
                    radioBtns[i] = radioBtn;
                    radioItems[i] = v;

                    radioGroup.addView(v);
                }
                
                radioBtns[radioSelected].setChecked(true);
                
                final View v = getView();
                
                v.setFocusable(true);
                v.setFocusableInTouchMode(true);
                setBackListener(v);
                v.requestFocus();
            }
            
            
            protected boolean onBackKey() {
                // The back key returns to the opening screen without changing the sort order.
                mainAnimator.setDisplayedChildBack(getNextScreen());
                
                return true;
            }
        };
        
        
    }
}
