/*
 * Hosts a remote desktop session inside one Android activity and keeps it going through pauses,
 * rotations and reconnects. onResume does one of two things: it launches the login screens
 * (UIScreens) when there is no valid ConnectionInfo or a certificate is waiting, or it starts a
 * worker through ActivityHolder. The worker runs startDesktop, which starts a SessionManager
 * keep-alive and then loops in connectAndProcessRfb, connecting, authenticating and running the
 * protocol through the render object vc. RDesktopFrame stacks the GL view, cursor layers, keybars,
 * toolbar and exit panel, and its key listener and the toolbar buttons feed input to vc. vc,
 * options, activityHolder and the account parcels reach the next instance through saveObjects and
 * loadObjects, and onDestroy of a finishing instance calls closeApplication, which tears the
 * session down and kills the process two seconds later.
 */
package com.dorlatec.iitgo.rdesktop;

import android.app.Activity;
import android.app.ActivityManager;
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
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.inputmethodservice.Keyboard;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.os.StrictMode;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dorlatec.iitgo.R;
import com.dorlatec.iitgo.util.ConnectionInfo;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Activity plus the Destroyable contract; isDestroyed is answered from runState, which the
 * lifecycle callbacks below set, rather than from the platform's own flag.
 */
public class rdesktop extends Activity implements Destroyable {

    private static final int DEBUG = 0;

    public final static int RESULT_CLOSE_APPLICATION = 1;
    /**
     * Static, so it survives activity recreation; changeKnob and onConfigurationChanged show knob2
     * when it is true and knob1 when it is false.
     */
    public static boolean IS_DIRECT;

    /**
     * Derived from the class object's identity hash, so it stays fixed while the process lives but
     * is not a compile-time constant and may differ between runs.
     */
    public final static int REQUEST_CODE = rdesktop.class.hashCode();

    /**
     * One-shot guard for changeKnob: the first dismissal of the progress dialogs picks the knob
     * image and later calls do nothing; onConfigurationChanged sets the knobs directly without
     * consulting it.
     */
    private boolean isKnobSet = false;

    static {
        // Runs once when the class is initialised, so both native libraries are loaded before any
        // instance method can run; a missing library fails class loading with
        // UnsatisfiedLinkError.
        System.loadLibrary("mpg123");
        System.loadLibrary("iit-jni");
    }

    /**
     * Copy of the proxy_status preference, refreshed in startDesktop; credsNCertReceiver writes
     * that preference from its broadcast.
     */
    public static int proxyStatus;
    /**
     * Set in onCreate from a boolean resource and mirrored into Config. It decides where the
     * keybars live (inside the frame or in its parent), whether the Japanese keyboard exists, how
     * setKeyboardState treats the system keyboard and whether the toolbar is rebuilt after
     * connecting.
     */
    private static boolean domobile;
    /**
     * Decided in onCreate from the screen in dp: portrait compares the width with 600, landscape
     * compares the height with 550, and small tablets stay under 720. Example: 1200 x 1920 px at
     * density 2 is portrait with 600 dp, so the screen counts as a tablet and as a small tablet.
     */
    public static boolean isTablet;

    /**
     * Density and size used for toolbar layout and viewer sizing; onCreate, onResume and
     * onConfigurationChanged read them from the display, and RDesktopFrame.onLayout overwrites the
     * size with the frame's own bounds.
     */
    float desktopDensity;
    int desktopWidth, desktopHeight;
    /**
     * isPortrait comes from the raw display size in onCreate and drives the tablet test;
     * portraitOrientation comes from display metrics and helps choose between the portrait and
     * landscape toolbars.
     */
    boolean isPortrait;
    boolean isSmallTablet;
    boolean portraitOrientation;
    Options options;
    RDesktopFrame frame;
    View toolbar = null;
    Handler mainHandler = null;
    render vc = null;
    /**
     * PendingIntent that relaunches this activity with the extra quit set, so such a launch only
     * finishes itself in onCreate. It is cancelled wherever the application should not come back,
     * and rebuilt when login returns a new account.
     */
    private PendingIntent restartIntent = null;
    private Parcelable saveAccount = null;
    private Parcelable accountSettings = null;
    View exit_confirmation = null;
    Object progressDialogSync = new Object();
    KeyboardUtil keyboardUtil = null;
    View keybar, keybar_more, keybar_single, moreKeyboard, japaneseKeyboard;
    ImageView knob1, knob2;

    /**
     * Saved to the activity's private preferences in onPause and read back in onCreate;
     * prefs_accountSettings is stored as the hex string from parcelable2String and supplies
     * accountSettings when no extra did.
     */
    String prefs_computerName;
    String prefs_url;
    String prefs_userName;
    String prefs_password;
    String prefs_wakeupPassword;
    Parcelable prefs_accountSettings;

    URL codeBase = null;

    /**
     * Keeps closeApplication from sending the web logout more than once per instance.
     */
    private boolean logoutSent = false;
    /**
     * Cleared by finishApplication(false) and copied from saved state by onCreate and loadObjects.
     * While it is true, finish may start BackgroundActivity and finishApplication leaves
     * restartIntent alive.
     */
    private boolean restartApplication = true;

    /**
     * Dialog ids whose order matters: checkDialog and onCreateDialog treat ids below
     * MESSAGE_DIALOG as progress dialogs and ids from MESSAGE_DIALOG up as message boxes that push
     * progress dialogs aside.
     */
    public static int DELAY_DIALOG = 1;
    public static int ACQUIRING_DIALOG = 2;
    public static int WAIT_DIALOG = 3;
    public static int MESSAGE_DIALOG = 4;

    private static Object enableSoundThreadSync = new Object();
    private static Thread enableSoundThread = null;

    /**
     * Keep-alive started in startDesktop with the sesalive.php address under codeBase;
     * closeApplication interrupts it and drops the reference.
     */
    SessionManager sm;

    /**
     * Runs on the worker that onResume starts through activityHolder and blocks until the session
     * loop ends; the worker Runnable calls activityHolder.finishApplication right after this
     * returns.
     */
    void startDesktop() {

        // Hides any soft keyboard left over from the login screens before the desktop takes over
        // the frame's window.
        synchronized (this) {
            InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(frame.getWindowToken(), 0);
        }

        // Cleared because finishApplication and closeApplication set it, and while it is true the
        // loop below finishes the application on its first pass.
        bDisconnected = false;

        try {
            codeBase = new URL(connectionInfo.baseUrl);
        } catch (MalformedURLException e) {
            Log.w(Config.TAG, e);
        }

        // An interrupt that arrives while codeBase is being built stops here, before the session
        // manager thread exists.
        if (Thread.currentThread().isInterrupted()) return;

        // Plain string concatenation, so connectionInfo.baseUrl must end with a slash for the file
        // name to become a new path segment; without the slash the name is glued onto the last
        // segment.
        String sesaliveUrl = codeBase.toString() + "sesalive.php";
        SharedPreferences preferences = getApplicationContext().getSharedPreferences(
                "proxy_credentials_file",
                Context.MODE_PRIVATE);
        // Stores the application context rather than the activity in this static field, so the
        // field does not keep a destroyed activity alive.
        SessionManager.WebLogin.ctx = getApplicationContext();
        proxyStatus = preferences.getInt("proxy_status", 0);

        // The login helper handed to the manager is rebuilt from saveAccount, the account parcel
        // that onCreate or onActivityResult last stored.
        this.sm = new SessionManager(sesaliveUrl, 60000, activityHolder,
                SessionManager.WebLogin.createFromAccountState(rdesktop.this,
                        saveAccount), getApplicationContext());
        this.sm.start();
        // Catching Throwable keeps any failure inside the loop from escaping the worker Runnable,
        // so its follow-up call to activityHolder.finishApplication still runs.
        try {
            connectAndProcessRfb();
        } catch (Throwable e2) {
            // just in case
            Log.w(Config.TAG, e2);
        }

    }

    /**
     * Set by finishApplication, finishApplicationOnEntry and closeApplication and reset by
     * startDesktop; connectAndProcessRfb checks it at the top of every pass.
     */
    boolean bDisconnected = false;

    /**
     * Session loop. Each inner pass connects when vc has no rfb, or reuses the existing one, and
     * then blocks in processNormalProtocol. When the protocol ends normally the inner loop breaks
     * and the outer loop starts over with failed at 0. An IOException, which includes every
     * wrapped exception from processNormalProtocol, closes rfb and retries after 5 s with no
     * limit. Other exceptions count towards failed, and the fourth in a row ends the application.
     * The method returns on interrupt, on a finished holder or after a fatal error.
     */
    private void connectAndProcessRfb() throws InterruptedException {

        while (true) {
            // Counts consecutive failures that are not I/O errors. Trace: failures 1, 2 and 3 each
            // sleep 5 s and retry; the fourth makes failed 4, which is greater than 3, and ends
            // the session.
            int failed = 0;
            while (true) {

                // A disconnect requested from elsewhere only asks the holder to finish here; the
                // loop leaves through the isFinished check once the holder reports it.
                if (bDisconnected)
                    activityHolder.finishApplication();

                if (activityHolder.isFinished()) {
                    return;
                }

                try {
                    try {
                        // A null rfb means there is no live connection: the first start, or a
                        // reconnect after an error closed it. A non-null rfb, as in a vc carried
                        // over by loadObjects, is reused and the handshake and vc.init are
                        // skipped.
                        if (this.vc.rfb == null) {
                            if (activityHolder.isConnected()) {
                                // Only when a connection existed before: the worker waits while
                                // the UI thread locks the current orientation and shows the DELAY
                                // dialog, unless a dialog is already listed; with no network it
                                // finishes instead.
                                activityHolder.performUIActionAndWait(activity -> {
                                    if ((!activityHolder.isFinished()) && (activityHolder.dialogList.isEmpty())) {
                                        setRequestedOrientation(getCurrentOrientation(false));
                                        if (UIScreens.INTERNET_AVAILABLE) {
                                            createProgressDialog(DELAY_DIALOG);
                                        } else {
                                            finishApplication();
                                        }
                                    }
                                });

                            }
                            // A negative handshake result is final. There is no retry, and
                            // finishApplicationOnEntry finishes with restart allowed and always
                            // starts BackgroundActivity.
                            if (vc.connectAndAuthenticate(this, connectionInfo.username,
                                    connectionInfo.passwordParam, activityHolder.isConnected()) < 0) {
                                Log.w(Config.TAG, "Could not connect");
                                finishApplicationOnEntry(true);
                                return;
                            }
                            if (Thread.currentThread().isInterrupted()) return;

                            // For non-domobile builds whose connection type is known and is not
                            // CENTRAL, the toolbar is replaced on the UI thread once the
                            // connection is up, inflated again by createDomobileToolbar from the
                            // current options.
                            if (!domobile && (frame != null) &&
                                    (connectionInfo.typeOfConnection != ConnectionInfo.TypeOfConnection.UNKNOWN) &&
                                    (connectionInfo.typeOfConnection != ConnectionInfo.TypeOfConnection.CENTRAL)) {

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            frame.removeView(toolbar);

                                            createDomobileToolbar();
                                            frame.addView(toolbar);
                                        } catch (Exception ex) {
                                            Log.w(Config.TAG, ex);
                                        }
                                    }
                                });
                            }

                            try {

                                // A failed protocol start shows the session-terminated message and
                                // finishes. It then throws, so the I/O handler below closes rfb,
                                // and after its 5 s sleep the isFinished check returns.
                                vc.doProtocolInitialisation();
                            } catch (IOException e) {
                                System.out
                                        .println("IOException in doProtocolInitialisation(): "
                                                + e.toString());

                                dismissProgressDialog();
                                MessageBox.showMessageDialog(RESULT_CLOSE_APPLICATION,
                                        getResources().getString(R.string.err_session_terminated), activityHolder);
                                activityHolder.finishApplication();
                                throw new IOException("Could not init RFB protocol");
                            }
                            if (Thread.currentThread().isInterrupted()) return;
                            // Publishes the server's feature mask; runOptionsActivity later hands
                            // it to OptionsActivity through getFeaturesMask.
                            activityHolder.setConnected(vc.rfb.featuresMask);
                            vc.init();
                            activityHolder.performUIAction(activity -> frame.requestLayout());
                        } else {
                            // Reused connection: only the feature mask is published again;
                            // protocol initialisation and vc.init are skipped.
                            activityHolder.setConnected(vc.rfb.featuresMask);
                        }

                        if (Thread.currentThread().isInterrupted()) return;

                        // Releases the orientation lock taken while the dialog was up, so the
                        // sensor can rotate the screen during the session.
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

                        if (this.options != null && this.options.soundEnabled)
                            this.options.enableSound(true);

                        try {
                            // The callback handed to processNormalProtocol dismisses the progress
                            // dialogs and schedules one hide of all keyboards 500 ms later on a
                            // non-daemon Timer thread, which cancels itself after that single run.
                            vc.processNormalProtocol(() -> {
                                dismissProgressDialog();
                                final Timer timer = new Timer(false);
                                timer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        setKeyboardState(0);
                                        timer.cancel();
                                    }
                                }, 500); // 0.5 sec
                            });
                        } catch (OutOfMemoryError e) {
                            // Running out of memory is fatal: there is no retry, the message is
                            // shown and the application finishes.
                            dismissProgressDialog();
                            MessageBox.showMessageDialog(RESULT_CLOSE_APPLICATION,
                                    getResources().getString(R.string.err_session_terminated), activityHolder);
                            activityHolder.finishApplication();
                            return;
                        } catch (Exception e) {
                            // Any exception from processNormalProtocol resets the failure count
                            // and leaves as an IOException unless it is an interrupt, so errors
                            // during the protocol are retried without limit; the
                            // NullPointerException case also logs the stack first.
                            failed = 0;
                            if (e instanceof IOException) {
                                throw (IOException) e;
                            } else if (e instanceof InterruptedException) {
                                throw (InterruptedException) e;
                            } else if (e instanceof NullPointerException) {
                                Log.w(Config.TAG, e);
                                throw new IOException(e.toString());
                            }

                            throw new IOException(e.toString());
                        }
                        // the protocol ended normally, start over
                        break;
                    } catch (InterruptedException e) {
                        return;
                    } catch (IOException e) {
                        // Closes and forgets the connection so the next pass does a full connect
                        // and handshake; only an interrupt cuts the 5 s pause short, and it ends
                        // the loop.
                        Log.w(Config.TAG, "connectAndProcessRfb:", e);
                        if (vc != null && vc.rfb != null) {
                            vc.rfb.close();
                            vc.rfb = null;
                        }
                        try {
                            Thread.sleep(5000);
                        } catch (InterruptedException e2) {
                            Log.w(Config.TAG, e2);
                            return;
                        }
                        continue;
                    } catch (Exception e) {
                        // Errors raised before processNormalProtocol, during connect or init, land
                        // here and are counted in failed.
                        Log.w(Config.TAG, "connectAndProcessRfb: ", e);
                        if (vc != null && vc.rfb != null) {
                            vc.rfb.close();
                            vc.rfb = null;
                        }

                        failed++;
                        if (failed > 3) {
                            // With no network, the application finishes directly without showing
                            // the message.
                            if (UIScreens.INTERNET_AVAILABLE) {
                                dismissProgressDialog();
                                MessageBox.showMessageDialog(RESULT_CLOSE_APPLICATION,
                                        getResources().getString(R.string.err_session_terminated), activityHolder);
                                activityHolder.finishApplication();
                            } else {
                                finishApplication();
                            }
                            return;
                        }
                        try {
                            Thread.sleep(5000);
                        } catch (InterruptedException e2) {
                            Log.w(Config.TAG, e2);
                            return;
                        }
                        continue;
                    }
                } finally {
                    // Runs after every pass, including continue, break and return, so sound is
                    // disconnected before each reconnect.
                    if (options != null)
                        options.disconnectSound();
                }
            }
        }
    }

    /**
     * Stops the foreground monitor and clears the background flag; onResume calls it when the
     * activity comes back and onDestroy calls it on teardown.
     */
    private void stopCheckActivityThread() {
        if (checkActivityThread != null) {
            checkActivityThread.stopThread();
            checkActivityThread = null;
            activityHolder.setInBackground(false);
        }
    }

    private void runOptionsActivity() {
        // The flag keeps onUserLeaveHint and checkHomeButton from reading this screen change as
        // the user going home. The result comes back in onActivityResult under
        // OptionsActivity.REQUEST_CODE, and a fresh RemoteAH built from activityHolder travels in
        // the Intent as a Parcelable.
        Intent intent = new Intent(getBaseContext(), OptionsActivity.class);
        subactivityStarted = true;
        options.currentSubactivity = OptionsActivity.REQUEST_CODE;
        intent.putExtra("com.dorlatec.restartIntent", restartIntent);
        intent.putExtra("com.dorlatec.featuresMask", activityHolder.getFeaturesMask());
        intent.putExtra("com.dorlatec.saveAccount", saveAccount);
        remoteActivityHolder = new RemoteAH(activityHolder);
        intent.putExtra("com.dorlatec.activityHolder", (Parcelable) remoteActivityHolder);
        // FLAG_ACTIVITY_NO_USER_ACTION stops the platform from calling onUserLeaveHint for this
        // launch.
        startActivityForResult(intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION),
                OptionsActivity.REQUEST_CODE);
    }

    // state: 0 - hidden, 1 - keyboard with keybar, 2 - more keyboard, 3 - single keybar
    void setKeyboardState(int state) {
        // Does nothing before the viewer exists. The checks for states 2 and 3 read
        // options.keyboardState before it is overwritten at the end, so they test the previous
        // state. Every path stores the new state and clears hadExternalKeyboard, and a value
        // outside 0 to 3 changes no view but is still stored.
        if (vc == null)
            return;
        Configuration config;
        config = getResources().getConfiguration();
        InputMethodManager mgr = null;
        mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // State 0 hides the system keyboard and every bar this activity draws; the Japanese
        // keyboard exists only in domobile builds.
        if (state == 0) {
            mgr.hideSoftInputFromWindow(frame.getWindowToken(), 0);
            keybar_more.setVisibility(View.GONE);
            keybar.setVisibility(View.GONE);
            keybar_single.setVisibility(View.GONE);
            moreKeyboard.setVisibility(View.GONE);
            if (domobile)
                japaneseKeyboard.setVisibility(View.GONE);
        } else if (state == 1) {
            if (frame != null)
                frame.requestFocus();
            // domobile uses its own bars instead of the system keyboard: the keybar, plus the
            // Japanese keyboard unless options report a hardware keyboard.
            if (domobile) {
                mgr.hideSoftInputFromWindow(frame.getWindowToken(), 0);
                keybar.setVisibility(View.VISIBLE);
                keybar_more.setVisibility(View.GONE);
                keybar_single.setVisibility(View.GONE);
                moreKeyboard.setVisibility(View.GONE);
                japaneseKeyboard.setVisibility(options.hw_keyboard ? View.GONE : View.VISIBLE);
            } else {
                // Non-domobile forces the system keyboard up and makes the keybar visible from the
                // ResultReceiver on mainHandler once the input method reports back, whatever
                // result it gives.
                mgr.showSoftInput(frame, InputMethodManager.SHOW_FORCED, new ResultReceiver(
                        mainHandler) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        if (resultCode != InputMethodManager.RESULT_UNCHANGED_SHOWN
                                && resultCode != InputMethodManager.RESULT_SHOWN) {
                            {
                                keybar.setVisibility(View.VISIBLE);
                                keybar.requestLayout();
                            }
                        } else {
                            keybar.setVisibility(View.VISIBLE);
                            keybar.requestLayout();
                        }
                    }
                });
                keybar_single.setVisibility(View.GONE);
                moreKeyboard.setVisibility(View.GONE);
            }
        } else if (state == 2) {
            // The system keyboard is hidden first only when it was the previous state (1), no
            // external keyboard was seen and the build is not domobile. In that case the more
            // keyboard appears from the callback once the hide result is not a shown result; for
            // example, a soft keyboard that was up gives RESULT_HIDDEN and the bars appear. In
            // every other case they appear at once.
            if (domobile
                    || options.keyboardState != 1
                    || options.hadExternalKeyboard) {
                keybar_more.setVisibility(View.VISIBLE);
                moreKeyboard.setVisibility(View.VISIBLE);
                keybar_single.setVisibility(View.GONE);
            } else {
                mgr.hideSoftInputFromWindow(frame.getWindowToken(), 0, new ResultReceiver(mainHandler) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        if (resultCode != InputMethodManager.RESULT_UNCHANGED_SHOWN
                                && resultCode != InputMethodManager.RESULT_SHOWN) {
                            {
                                keybar_more.setVisibility(View.VISIBLE);
                                moreKeyboard.setVisibility(View.VISIBLE);
                                keybar_single.setVisibility(View.GONE);
                            }
                        }
                    }
                });
            }
            keybar.setVisibility(View.GONE);
            if (domobile)
                japaneseKeyboard.setVisibility(View.GONE);

        } else if (state == 3) {
            // Same pattern for the single keybar, but the deferred path is taken only when the
            // previous state was already 3.
            if (!domobile && options.keyboardState == 3 && !options.hadExternalKeyboard)
                mgr.hideSoftInputFromWindow(frame.getWindowToken(), 0, new ResultReceiver(
                        mainHandler) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        if (resultCode != InputMethodManager.RESULT_UNCHANGED_SHOWN
                                && resultCode != InputMethodManager.RESULT_SHOWN) {
                            {
                                keybar_more.setVisibility(View.GONE);
                                keybar_single.setVisibility(View.VISIBLE);
                                moreKeyboard.setVisibility(View.GONE);
                            }
                        }
                    }
                });
            else {
                keybar_more.setVisibility(View.GONE);
                keybar_single.setVisibility(View.VISIBLE);
                moreKeyboard.setVisibility(View.GONE);
            }
        }
        options.keyboardState = state;
        options.hadExternalKeyboard = false;
    }

    /**
     * Cuts the given rectangle out and, when scale is not 1, resizes it with filtering, rounding
     * each side to the nearest pixel: width 101 at scale 0.5 gives (int)(50.5 + 0.5) = 51. The
     * intermediate crop is recycled only when a scaled copy replaces it.
     */
    private static Bitmap cropBitmap(Bitmap bitmap, int x, int y, int width, int height,
                                     float scale) {
        Bitmap result = Bitmap.createBitmap(bitmap, x, y, width, height);
        if (scale != 1.0f) {
            Bitmap bitmap2 = Bitmap.createScaledBitmap(result, (int) (width * scale + 0.5),
                    (int) (height * scale + 0.5), true);
            result.recycle();
            result = bitmap2;
        }
        return result;
    }

    public void changeKnob() {
        // Posts to the UI thread because its caller, dismissProgressDialog, also runs on the
        // worker thread; knob2 is shown for direct connections and knob1 otherwise.
        runOnUiThread(new Runnable() {
            public void run() {
                if (!isKnobSet) {
                    isKnobSet = true;
                    if (IS_DIRECT) {
                        knob1.setVisibility(View.INVISIBLE);
                        knob2.setVisibility(View.VISIBLE);
                    } else {
                        knob1.setVisibility(View.VISIBLE);
                        knob2.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Multiplies the view's layout width and height and all four paddings by scale, truncating
     * each; at density 2.75 a 24 px width becomes 66. The layout sizes must be explicit pixel
     * values, because the negative MATCH_PARENT and WRAP_CONTENT constants would be multiplied as
     * well.
     */
    private void scaleImageView(View v, float scale) {
        v.getLayoutParams().width = (int) (v.getLayoutParams().width * scale);
        v.getLayoutParams().height = (int) (v.getLayoutParams().height * scale);
        v.setLayoutParams(v.getLayoutParams());
        v.setPadding((int) (v.getPaddingLeft() * scale), (int) (v.getPaddingTop() * scale),
                (int) (v.getPaddingRight() * scale), (int) (v.getPaddingBottom() * scale));
    }

    /**
     * Gives every ImageButton child top and bottom padding of a tenth of its layout height, and no
     * left or right padding. The factor sits just under 0.2, so a 120 px button gets 120 *
     * 0.19999999 / 2 = 11.9999994, truncated to 11 rather than 12.
     */
    private void scaleToolbarButtons(RelativeLayout toolbarButtons) {
        for (int i = 0; i < toolbarButtons.getChildCount(); i++) {
            View child = toolbarButtons.getChildAt(i);
            if (child instanceof ImageButton) {
                int toolbarPadding = (int) (child.getLayoutParams().height * 0.19999999f / 2);
                child.setPadding(0, toolbarPadding, 0, toolbarPadding);
            }
        }
    }

    /**
     * Result codes compared in onActivityResult and the SubactivityHelper callback; RESULT_OK and
     * RESULT_CANCELED have the same values as Activity's, and RESULT_CLOSE_APPLICATION repeats the
     * outer class constant.
     */
    class ActivityResult {
        public final static int RESULT_CLOSE_APPLICATION = 1;
        public final static int RESULT_OK = -1;
        public final static int RESULT_CANCELED = 0;
    }

    /**
     * Inflates the tablet or phone toolbar and wires its buttons to options and vc. It needs
     * desktopWidth, desktopDensity, portraitOrientation and options set first, and it runs again
     * after rotation and after connecting. The bar counts as small when half its dp width is under
     * 316: 1080 px at density 3 is 360 dp, and 180 < 316, so it is small and the portrait bar is
     * used even in landscape.
     */
    private void createDomobileToolbar() {

        FrameLayout.LayoutParams params_fh;
        int width = desktopWidth;
        float dpWidth = (float) width / desktopDensity;
        if (isTablet)
            toolbar = View.inflate(this, R.layout.tablet_toolbar,
                    null);
        else
            toolbar = View.inflate(this, R.layout.smartphone_toolbar,
                    null);
        final ViewAnimator toolbar_switcher = (ViewAnimator) toolbar
                .findViewById(R.id.toolbar_switcher);
        boolean small = dpWidth / 2 < 316;
        RelativeLayout own_toolbar = ((!this.portraitOrientation) && (!small)) ? (RelativeLayout) toolbar
                .findViewById(R.id.landscape_toolbar)
                : (RelativeLayout) toolbar.findViewById(R.id.portrait_toolbar);
        final float scale = getResources().getDisplayMetrics().density;

        // The chosen bar is fixed at 42 dp high, so density 2 gives 84 px.
        params_fh = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                (int) (42 * scale));

        params_fh.height = (int) (42 * scale);
        own_toolbar.setLayoutParams(params_fh);

        ImageButton rollup = (ImageButton) own_toolbar.findViewById(R.id.rollup_btn);
        RelativeLayout.LayoutParams rollupParams = (RelativeLayout.LayoutParams) rollup
                .getLayoutParams();

        // Only the rollup's size and left padding are multiplied by the density; its other
        // paddings keep their layout values.
        rollupParams.width *= scale;
        rollupParams.height *= scale;
        rollup.setPadding((int) (rollup.getPaddingLeft() * scale), rollup.getPaddingTop(),
                rollup.getPaddingRight(), rollup.getPaddingBottom());

        rollup.setLayoutParams(rollupParams);

        if (isTablet) {
            ImageView logoImage = ((ImageView) own_toolbar.findViewById(R.id.iitlogo_img));
            logoImage.getLayoutParams().width *= scale;
            logoImage.getLayoutParams().height *= scale;

            RelativeLayout toolbarButtons = ((RelativeLayout) own_toolbar
                    .findViewById(R.id.toolbar_buttons));
            if (toolbarButtons != null) {
                scaleToolbarButtons(toolbarButtons);
            }
        }

        if (isSmallTablet || (isTablet && small)) {
            toolbar.findViewById(R.id.portrait_toolbar).findViewById(R.id.iitlogo_img)
                    .setVisibility(View.GONE);
        }

        // toolbarOn selects switcher child 1 under the same condition that picks the portrait bar,
        // and child 0 otherwise. Child 2 is what the rollup button shows, and the knob brings the
        // bar back.
        boolean toolbarOn = this.portraitOrientation || small;

        View knob = toolbar.findViewById(R.id.toolbar_knob);
        knob1 = (ImageView) toolbar.findViewById(R.id.knob1);
        knob2 = (ImageView) toolbar.findViewById(R.id.knob2);

        // knob1 and knob2 are reassigned on every rebuild, so changeKnob and
        // onConfigurationChanged always act on the current toolbar's knobs.
        knob1.setAlpha(0.75f);
        knob2.setAlpha(0.75f);

        if (isTablet) {
            scaleImageView(knob, scale);
            scaleImageView(knob1, scale);
            scaleImageView(knob2, scale);
        }

        // disconnect button
        View.OnClickListener disconnect_clicked = new View.OnClickListener() {
            // Swaps the toolbar for the exit confirmation panel; INVISIBLE rather than GONE keeps
            // the toolbar's space in the layout.
            public void onClick(View v) {
                exit_confirmation.setVisibility(View.VISIBLE);
                toolbar.setVisibility(View.INVISIBLE);
            }
        };

        ImageButton btn = (ImageButton) own_toolbar.findViewById(R.id.disconnect_btn);

        btn.setOnClickListener(disconnect_clicked);

        // keyboard button
        Keyboard qwerty = new Keyboard(this, R.xml.qwerty);
        Keyboard symbols = new Keyboard(this, R.xml.symbols);
        Keyboard symbols_shift = new Keyboard(this, R.xml.symbols_shift);

        View.OnClickListener keyboard_clicked = new View.OnClickListener() {
            static final int STATE_QWERTY = 0;
            static final int STATE_SYMBOLS = 1;
            static final int STATE_SYMBOLS_SHIFT = 2;
            int state = STATE_QWERTY;

            // Acts only when input is enabled: any visible keyboard state (1, 2 or 3) hides
            // everything, and otherwise the system or domobile keyboard comes up in state 1.
            public void onClick(View v) {
                if (options != null && options.inputEnabled) {
                    if (options.keyboardState == 2
                            || options.keyboardState == 1
                            || options.keyboardState == 3) {
                        setKeyboardState(0);
                    } else {
                        setKeyboardState(1);
                    }
                }
            }
        };

        btn = (ImageButton) own_toolbar.findViewById(R.id.keyboard_btn);

        btn.setOnClickListener(keyboard_clicked);

        // cad button
        View.OnClickListener cad = new View.OnClickListener() {
            // Sends Ctrl+Alt+Del through rfb only when input is enabled and a connection exists; a
            // write failure is only logged.
            public void onClick(View v) {
                if (options != null && options.inputEnabled) {
                    if (vc != null && vc.rfb != null) {
                        try {
                            vc.rfb.writeCtrlAltDel();
                        } catch (IOException e) {
                            Log.w(Config.TAG, e);
                        }
                    }
                }
            }
        };
        btn = (ImageButton) own_toolbar.findViewById(R.id.cad_btn);
        btn.setOnClickListener(cad);

        btn = (ImageButton) own_toolbar.findViewById(R.id.mouse_btn);
        rightMouseButton = new ToolbarToggleButton(btn,
                android.R.attr.state_first, options.rightMouse);
        // Flips the right-button mode in options and mirrors the new value on the toggle's
        // drawable state.
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (options != null && options.inputEnabled) {
                    options.rightMouse = !options.rightMouse;
                    rightMouseButton.setState(options.rightMouse);
                }
            }
        });

        btn = (ImageButton) own_toolbar.findViewById(R.id.cursor_btn);
        this.screenMovesButton = new ToolbarMToggleButton(btn, new int[]{
                R.attr.state_1, R.attr.state_2, R.attr.state_3}, options.mouseMode);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // cycle the mouse modes: screen -> mouse -> tablet -> screen
                if (options.mouseMode == Options.MouseMode.SCREEN_MOVES)
                    options.mouseMode = Options.MouseMode.MOUSE_MOVES;
                else if (options.mouseMode == Options.MouseMode.MOUSE_MOVES)
                    options.mouseMode = Options.MouseMode.TABLET;
                else if (options.mouseMode == Options.MouseMode.TABLET)
                    options.mouseMode = Options.MouseMode.SCREEN_MOVES;
                // After the switch, the cursor is hidden only in TABLET mode; SCREEN_MOVES
                // recentres the mouse, and the other modes recentre the screen.
                screenMovesButton.setState(options.mouseMode);

                if (vc != null) {
                    vc.setCursorVisibility(options.mouseMode != Options.MouseMode.TABLET);
                    if (options.mouseMode == Options.MouseMode.SCREEN_MOVES)
                        vc.centerMouse(true);
                    else
                        vc.centerScreen();
                }
            }
        });

        btn = (ImageButton) own_toolbar.findViewById(R.id.zoom_btn);
        zoomButton = new ToolbarToggleButton(btn, -android.R.attr.state_first,
                options.fitMode);
        // Asks vc to reinit with mode 2 when fit mode is off and with mode 3 when it is on; this
        // handler changes neither options.fitMode nor zoomButton itself.
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!options.fitMode)
                    vc.reinit(2, rdesktop.this);
                else
                    vc.reinit(3, rdesktop.this);
            }
        });

        View.OnClickListener settings = new View.OnClickListener() {
            public void onClick(View v) {
                runOptionsActivity();
            }
        };

        own_toolbar.findViewById(R.id.settings_btn).setOnClickListener(settings);

        View.OnClickListener rollup_clicked = new View.OnClickListener() {
            // Rolls the bar up and records that in options, so a toolbar rebuilt after rotation or
            // reconnect also starts rolled up.
            public void onClick(View v) {
                toolbar_switcher.setDisplayedChild(2);
                options.toolbarIsShowing = false;
            }
        };

        own_toolbar.findViewById(R.id.rollup_btn).setOnClickListener(rollup_clicked);

        final int toolbarOnInt = toolbarOn ? 1 : 0;
        View.OnClickListener knob_clicked = new View.OnClickListener() {
            public void onClick(View v) {
                toolbar_switcher.setDisplayedChild(toolbarOnInt);
                options.toolbarIsShowing = true;
            }
        };
        knob.setOnClickListener(knob_clicked);

        if (options.toolbarIsShowing) {
            toolbar_switcher.setDisplayedChild(toolbarOnInt);
        } else {
            toolbar_switcher.setDisplayedChild(2);
        }

        TranslateAnimation translate_appear = new TranslateAnimation(0, 0, 0,
                own_toolbar.getHeight());

        TranslateAnimation translate_disappear = new TranslateAnimation(0,
                own_toolbar.getHeight(), 0, 0);

        toolbar_switcher.setInAnimation(translate_appear);
        toolbar_switcher.setOutAnimation(translate_disappear);

    }

    /**
     * Toggle wrappers kept as fields so the click handlers can update their drawable state; each
     * toolbar rebuild replaces them.
     */
    ToolbarToggleButton rightMouseButton = null;
    ToolbarMToggleButton screenMovesButton = null;
    ToolbarToggleButton zoomButton = null;
    /**
     * copyNum counts how many times state was carried into a new instance through loadObjects;
     * here it and allocatedMemory only travel through SavedObjects.
     */
    private int copyNum = 0;
    private long allocatedMemory = 0;

    // Create the exit confirmation panel
    private View createExitConfirmation() {
        // Cancel brings the toolbar back; terminate hides the panel and finishes with restart
        // allowed through finishApplication().
        final View confirmation_view = View.inflate(this, R.layout.exit_confirmation,
                null);

        Button btn = (Button) confirmation_view.findViewById(R.id.cancel);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                confirmation_view.setVisibility(View.GONE);
                toolbar.setVisibility(View.VISIBLE);
            }
        });

        btn = (Button) confirmation_view.findViewById(R.id.terminate);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                confirmation_view.setVisibility(View.GONE);
                finishApplication();
            }
        });

        return confirmation_view;
    }

    public void finishApplication() {
        finishApplication(true);
    }

    /**
     * Ends the session and may be called from any thread; it returns at once if finish already ran
     * or a finishing state was restored. A false restart sticks through restartApplication and
     * cancels restartIntent. The holder is marked finished before the connection closes, so the
     * worker loop exits at its next pass instead of reconnecting, and the web logout follows
     * finish().
     */
    public void finishApplication(boolean restart) {
        if (isFinishingApplication())
            return;
        if (!restart)
            restartApplication = false;
        if (!restartApplication && restartIntent != null)
            restartIntent.cancel();

        activityHolder.setFinished();
        bDisconnected = true;
        // vc.rfb may be cleared by the worker between this check and close; the try swallows the
        // NullPointerException such a race raises.
        try {
            if ((vc != null) && (vc.rfb != null)) {
                vc.rfb.close();
                vc.rfb = null;
            }
        } catch (NullPointerException e) {
        }
        finish();
        SessionManager.WebLogin.createFromAccountState(rdesktop.this,
                saveAccount).logout();
    }

    /**
     * Same teardown as finishApplication but without the web logout, used when the first handshake
     * fails; it ends in finishOnEntry, which always starts BackgroundActivity.
     */
    public void finishApplicationOnEntry(boolean restart) {
        if (isFinishingApplication())
            return;
        if (!restart)
            restartApplication = false;
        if (!restartApplication && restartIntent != null)
            restartIntent.cancel();

        activityHolder.setFinished();
        bDisconnected = true;
        try {
            if ((vc != null) && (vc.rfb != null)) {
                vc.rfb.close();
                vc.rfb = null;
            }
        } catch (NullPointerException e) {
        }
        finishOnEntry();
    }

    /**
     * finishing covers both this instance's own finish and a finishing state restored from
     * SavedObjects, which isFinishing alone would not report.
     */
    public boolean isFinishingApplication() {
        return (this.isFinishing() || finishing);
    }

    private void closeApplication() {
        closeApplication(false);
    }

    /**
     * Final teardown, run from onDestroy of a finishing instance or from a background thread in
     * onResume. Under the activity lock it drops the connection, stops the session manager, sound
     * and worker, sends the logout once if logged in, and calls Mp3Decoder.recycle. The finally
     * block then starts a thread that waits 2 s, cancels restartIntent unless restart is true, and
     * kills the whole process.
     */
    private void closeApplication(final boolean restart) {
        try {
            synchronized (this) {
                bDisconnected = true;
                if ((vc != null) && (vc.rfb != null)) {
                    vc.rfb.close();
                    vc.rfb = null;
                }

                if (sm != null) {
                    sm.interrupt();
                    sm = null;
                }

                if (options != null) {
                    options.enableSound(false);
                }
                if (activityHolder != null) {
                    activityHolder.stopWorkerThread();
                }
                if (this.activityHolder != null && this.activityHolder.isLoggedIn() && !logoutSent) {
                    logoutSent = true;
                    SessionManager.WebLogin.createFromAccountState(
                            rdesktop.this, saveAccount).logout();
                }
                Mp3Decoder.recycle();
            }
        } finally {
            (new Thread() {
                @Override
                public void run() {
                    try {

                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                    }
                    if (!restart) {
                        restartIntent.cancel();
                    }
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }).start();

        }
    }

    /**
     * Turns drawable state attribute ids into readable text. A negative id means the state is
     * absent and gets a non- prefix, and unknown ids print as decimal. Example: {-state_pressed,
     * state_checked} gives " non-state_pressed state_checked" with a leading space; an empty array
     * gives an empty string.
     */
    private static String decodeState(int[] states) {
        String res = "";
        for (int st : states) {
            boolean neg = false;
            if (st < 0) {
                st = -st;
                neg = true;
            }
            String txt = "state_first";
            switch (st) {
                case android.R.attr.state_first:
                case android.R.attr.state_selected:
                    txt = "state_first";
                    break;
                case android.R.attr.state_pressed:
                    txt = "state_pressed";
                    break;
                case android.R.attr.state_focused:
                    txt = "state_selected";
                    break;
                case android.R.attr.state_window_focused:
                    txt = "state_window_focused";
                    break;
                case android.R.attr.state_enabled:
                    txt = "state_enabled";
                    break;
                case android.R.attr.state_checked:
                    txt = "state_checked";
                    break;
                case android.R.attr.state_multiline:
                    txt = "state_multiline";
                    break;
                default:
                    txt = Integer.toString(st);
                    break;
            }
            res += " " + (neg ? "non-" : "") + txt;
        }
        return res;
    }

    /**
     * When shown is true, enables and makes focusable every field, focusing the first and forcing
     * the keyboard for it while passing flag 1 for the rest. When it is false, hides the keyboard
     * for each field's window and disables the field. An empty array changes nothing.
     */
    void showKeyboard(boolean shown, TextView[] fields) {
        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (shown) {
            for (int i = 0; i < fields.length; i++) {
                View x = fields[i];
                x.setEnabled(true);
                x.setFocusable(true);
                x.setFocusableInTouchMode(true);
                if (i == 0) {
                    fields[0].requestFocus();
                    mgr.showSoftInput(x, InputMethodManager.SHOW_FORCED);
                } else {
                    mgr.showSoftInput(x, 1);
                }
            }
        } else {
            for (int i = 0; i < fields.length; i++) {
                View x = fields[i];
                mgr.hideSoftInputFromWindow(x.getWindowToken(), 0);
                x.setEnabled(false);
            }
        }

    }

    /**
     * Turns the current display rotation into a fixed orientation used to lock the screen while a
     * dialog is up. Width >= height counts as landscape: rotations 180 and 270 give reverse
     * landscape, 0 and 90 landscape. In portrait, 180 and 270 give reverse portrait. Without a
     * window manager the result is portrait.
     */
    private int getCurrentOrientation(boolean isPortrait) {
        // Without a window manager or display, the portrait default stands.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        int currentOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        if (wm != null && wm.getDefaultDisplay() != null) {
            DisplayMetrics dm = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(dm);
            boolean isWidthLessHeight = dm.widthPixels < dm.heightPixels;
            int orientation = wm.getDefaultDisplay().getRotation();
            if (!isWidthLessHeight) {
                switch (orientation) {
                    case Surface.ROTATION_270:
                    case Surface.ROTATION_180:
                        currentOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                        break;
                    case Surface.ROTATION_0:
                    case Surface.ROTATION_90:
                        currentOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                        break;
                    default:
                        currentOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                }
            } else {
                // In portrait, rotations 0 and 90 both fall to plain portrait; for example, 1080 x
                // 2400 at rotation 180 gives reverse portrait.
                switch (orientation) {
                    case Surface.ROTATION_270:
                    case Surface.ROTATION_180:
                        currentOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                        break;
                    default:
                        currentOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                }
            }
        }

        return currentOrientation;
    }

    /**
     * Runs before onResume when a subactivity returns, so the connectionInfo set here decides
     * whether onResume starts the worker or shows the login screens again. The subactivity flags
     * are cleared first so that leaving the app counts as going home again. Any subactivity
     * returning RESULT_CLOSE_APPLICATION ends the application without restart.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        subactivityStarted = false;
        options.currentSubactivity = 0;
        if (resultCode == ActivityResult.RESULT_CLOSE_APPLICATION) {
            restartIntent.cancel();
            finishApplication(false);
        } else if (requestCode == OptionsActivity.REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // SendKey carries a key request from the options screen: -1 means none, 0 to 4
                    // pick a fixed key with its modifier set, and 5 and up map linearly to key
                    // codes.
                    int key_code = data.getIntExtra("com.dorlatec.SendKey", -1);
                    if (key_code != -1) {
                        long when = SystemClock.uptimeMillis();
                        // Codes from 5 up become key_code - 5 + 65470, so 5 gives 65470 and 16
                        // gives 65481; a down event and an up event are sent back to back.
                        if (key_code >= 5) {
                            KeyEvent key = new KeyEvent(when, when, KeyEvent.ACTION_DOWN,
                                    key_code - 5 + 65470, 0, 0, 0, 0);
                            vc.processLocalKeyEvent(key);
                            key = KeyEvent.changeAction(key, KeyEvent.ACTION_UP);
                            vc.processLocalKeyEvent(key);
                        } else if (vc.rfb != null) {
                            comctrl rfb = vc.rfb;
                            KeyEvent key;
                            int key_sym = 0;
                            // The fixed keys use a temporary modifier mask: the current metaState
                            // is saved, replaced for the down/up pair and restored afterwards, so
                            // modifiers the user holds survive. A code outside 0 to 4 leaves
                            // key_sym at 0 and sends nothing.
                            int saveMeta = rfb.metaState;
                            rfb.metaState = 0;
                            switch (key_code) {
                                case 0:
                                    key_sym = 0xffff;
                                    rfb.metaState = 1280;
                                    break;
                                case 1:
                                    key_sym = 0xff09;
                                    rfb.metaState = 1024;
                                    break;
                                case 2:
                                    key_sym = 0xff1b;
                                    rfb.metaState = 256;
                                    break;
                                case 3:
                                    key_sym = 0xff1b;
                                    rfb.metaState = 1024;
                                    break;
                                case 4:
                                    key_sym = 0xff08;
                                    rfb.metaState = 1024;
                                    break;
                            }
                            if (key_sym != 0) {
                                key = new KeyEvent(when, when, KeyEvent.ACTION_DOWN, key_sym, 0,
                                        0, 0, 0);
                                vc.processLocalKeyEvent(key);
                                key = KeyEvent.changeAction(key, KeyEvent.ACTION_UP);
                                vc.processLocalKeyEvent(key);
                            }
                            rfb.metaState = saveMeta;
                        }
                    } else {
                        // With no key request, a Refresh flag asks vc for a full screen update,
                        // but only while connected and while no format change is pending, checked
                        // under changeFormatSync.
                        boolean needRefresh = data.getBooleanExtra("com.dorlatec.iitgo.Refresh", false);
                        if (needRefresh) {
                            synchronized (options.changeFormatSync) {
                                if (options.changeFormatAction == null && vc.rfb != null) {
                                    vc.requestFullUpdate = true;
                                }
                            }
                        }
                    }
                }
            } else if (resultCode == Activity.RESULT_CANCELED && (options == null || options.disconnectOnBackground)) {
                // Backing out of the options screen ends the application without restart when
                // disconnect-on-background is set or options are missing.
                restartIntent.cancel();
                finishApplication(false);
            }

        } else if (requestCode == UIScreens.REQUEST_CODE) {

            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // A LaunchWeb result opens the URL in an external viewer only when it parses
                    // with both a scheme and a host; the subactivity flag then keeps the trip to
                    // the browser from counting as going home.
                    if (data.getBooleanExtra("com.dorlatec.LaunchWeb", false)) {
                        String url = data.getStringExtra("com.dorlatec.LaunchWebUrl");
                        if (url != null) {
                            try {
                                Uri uri = Uri.parse(url);
                                if (uri.getScheme() != null && uri.getHost() != null) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION));
                                    subactivityStarted = true;
                                    options.currentSubactivity = Uri.class.hashCode();
                                }
                            } catch (Exception e) {
                                Log.w(Config.TAG, e);
                            }
                        }
                    } else {
                        // Otherwise the login screens return connection details; a valid
                        // ConnectionInfo marks the holder logged in, and together they let
                        // onResume start the session.
                        RetState retState = (RetState) data.getParcelableExtra("com.dorlatec.retState");
                        if (retState != null) {
                            connectionInfo = retState.connectionInfo;
                            if (connectionInfo != null && connectionInfo.isValid()) {
                                activityHolder.setLoggedIn();
                            }
                        }
                        Parcelable returnedSaveAccount = data.getParcelableExtra("com.dorlatec.saveAccount");
                        Parcelable returnedAccountSettings = data.getParcelableExtra("com.dorlatec.accountSettings");
                        // A changed account or settings parcel replaces restartIntent with one
                        // built from the current launch intent, carrying the new extras plus quit,
                        // so a later relaunch uses them. Settings are kept only when an account
                        // parcel came back with them.
                        if (returnedSaveAccount != null || returnedAccountSettings != null) {
                            if (this.restartIntent != null) {
                                this.restartIntent.cancel();
                            }
                            Intent intent = new Intent(getIntent());
                            intent.removeExtra("com.dorlatec.saveAccount");
                            intent.removeExtra("com.dorlatec.accountSettings");
                            if (returnedSaveAccount != null) {
                                intent.putExtra("com.dorlatec.saveAccount",
                                        returnedSaveAccount);
                                saveAccount = returnedSaveAccount;
                                if (returnedAccountSettings != null) {
                                    intent.putExtra("com.dorlatec.accountSettings",
                                            returnedAccountSettings);
                                    accountSettings = returnedAccountSettings;
                                    prefs_accountSettings = accountSettings;

                                }
                            }
                            this.restartIntent = PendingIntent.getActivity(
                                    getBaseContext(),
                                    0,
                                    intent.putExtra("quit", true),
                                    getIntent().getFlags() | PendingIntent.FLAG_IMMUTABLE);
                        }
                    }
                }
            } else if (resultCode == Activity.RESULT_CANCELED
                    && !SessionManager.WebLogin.isRunningMembership
                    && !SessionManager.WebLogin.isRunningSettings) {
                // Cancelling the login screens ends the application without restart, unless
                // WebLogin's membership or settings flow is running.
                restartIntent.cancel();
                finishApplication(false);
            }
        }
    }

    /**
     * Decides whether a dialog may be shown. A message box (id MESSAGE_DIALOG or above) is always
     * allowed and first dismisses any open progress dialog; a progress dialog is refused while any
     * dialog is still open. Example: with WAIT open, a DELAY request returns false, while a
     * MESSAGE request dismisses WAIT and returns true. A null list allows anything.
     */
    static boolean checkDialog(ActivityHolder activityHolder, int dialog) {
        DialogHolder[] dialogList = activityHolder.getDialogList();
        boolean canShow = true;
        if (dialogList != null) {
            if (dialog >= MESSAGE_DIALOG) {
                for (DialogHolder d : dialogList) {
                    if (!d.isDismissed() && d.getId() < MESSAGE_DIALOG)
                        d.dismiss();
                }
            } else {
                for (DialogHolder d : dialogList) {
                    if (!d.isDismissed()) {
                        canShow = false;
                        break;
                    }
                }
            }
        }
        return canShow;
    }

    // Create a progress dialog and display it
    private void createProgressDialog(int dialogNum) {

        // Skips the request when checkDialog refuses it; otherwise it registers the holder with
        // activityHolder, where onCreateDialog later looks it up by id, and shows it.
        if (!checkDialog(activityHolder, dialogNum)) {
            return;
        }
        DialogHolder holder = activityHolder.addDialog(new DialogHolder(activityHolder, dialogNum));
        Thread.currentThread().getStackTrace()[3].toString();
        holder.show();
    }

    // Dismiss the progress dialog if it exists
    private void dismissProgressDialog() {
        // Dismisses only the two connection dialogs, leaving WAIT and message boxes up, and lets
        // changeKnob pick the knob image the first time it runs.
        activityHolder.dismissDialog(DELAY_DIALOG);
        activityHolder.dismissDialog(ACQUIRING_DIALOG);
        changeKnob();
    }


    /**
     * Platform callback for a dialog id, decided by the holder registered under that id. A missing
     * or closed holder is dropped from the list and from the platform cache, and no dialog is
     * returned. A MessageBoxHolder gets a message box built from the bundle's type and message;
     * ids 1 to 3 get a spinner ProgressDialog whose cancel finishes the application; anything else
     * throws.
     */
    @Override
    protected Dialog onCreateDialog(final int id, Bundle data) {
        DialogHolder dh = null;
        synchronized (activityHolder.dialogList) {
            dh = activityHolder.dialogList.get(id);
            if (dh == null || dh.isClosed()) {
                if (dh != null) {
                    activityHolder.dialogList.remove(Integer.valueOf(id));
                    this.removeDialog(id);
                }
                return null;
            }
        }
        String message;
        if (id >= MESSAGE_DIALOG && dh instanceof MessageBoxHolder) {
            MessageBoxHolder mbh = (MessageBoxHolder) dh;
            return MessageBox.buildMessageBox(data.getInt("type"), data.getString("message"), mbh, this);
        } else {
            if (id == DELAY_DIALOG) {
                message = this.getResources().getString(R.string.dlg_delay);
            } else if (id == ACQUIRING_DIALOG) {
                message = this.getResources().getString(R.string.dlg_acquiring_screen);
            } else if (id == WAIT_DIALOG) {
                message = this.getResources().getString(R.string.dlg_wait);
            } else {
                throw new RuntimeException("Invalid Dialog");
            }
        }
        final DialogHolder handler = dh;

        // Back can cancel it but a touch outside cannot; cancelling dismisses the holder before
        // finishing.
        Dialog dialog = ProgressDialog.show(this, "", message, true, true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                handler.dismiss();
                activityHolder.finishApplication();

            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });

        return dialog;
    }

    /**
     * Drops closed holders, iterating the id array from getDialogNums rather than the list it
     * removes from.
     */
    private void cleanDialogList(boolean force) {
        synchronized (activityHolder.dialogList) {
            Integer[] dialogNums = activityHolder.getDialogNums();
            if (dialogNums != null)
                for (int dialog : dialogNums) {
                    if (activityHolder.dialogList.get(dialog).isClosed()) {
                        activityHolder.dialogList.remove(Integer.valueOf(dialog));
                    }
                }
        }
    }

    /**
     * Serialises a Parcelable through a Parcel and writes each byte as two lowercase hex digits,
     * padding single digits: byte 10 becomes 0a and byte -1 becomes ff, so the text is twice the
     * byte count. onPause stores the result in preferences.
     */
    public static String parcelable2String(Parcelable parcelable) {
        StringBuilder builder = new StringBuilder();
        Parcel parcel = Parcel.obtain();
        parcel.setDataPosition(0);
        parcel.writeParcelable(parcelable, 0);
        byte[] bytes = parcel.marshall();
        parcel.recycle();
        for (int i = 0; i < bytes.length; i++) {
            String hex = Integer.toHexString(bytes[i] & 0xff);
            if (hex.length() < 2)
                builder.append('0');
            builder.append(hex);
        }
        return builder.toString();
    }

    /**
     * Reverses parcelable2String: each hex pair becomes one byte, a trailing odd character is
     * ignored because length/2 truncates, and non-hex text throws NumberFormatException. Example:
     * "0aff" gives bytes 10 and -1. The Parcelable class is resolved with this class's loader, so
     * that loader must be able to see it.
     */
    public static Parcelable string2Parcelable(String str) {
        char[] hex = new char[2];
        int length = str.length() / 2;
        byte[] bytes = new byte[length];
        for (int i = 0; i < str.length() - 1; i += 2) {
            hex[0] = str.charAt(i);
            hex[1] = str.charAt(i + 1);
            int value = Integer.parseInt(String.valueOf(hex), 16);
            bytes[i / 2] = (byte) value;
        }
        Parcel parcel = Parcel.obtain();
        parcel.setDataPosition(0);
        parcel.unmarshall(bytes, 0, length);
        parcel.setDataPosition(0);
        Parcelable parcelable = parcel.readParcelable(rdesktop.class.getClassLoader());
        parcel.recycle();
        return parcelable;
    }

    /**
     * Set by RDesktopFrame.onLayout and cleared in onStart; the delayed runnable in onResume
     * requests a layout only if none has happened since the activity started.
     */
    private boolean layoutDone = false;

    /**
     * Builds or restores the activity, in an order that matters. Receivers are registered before
     * the quit check because onDestroy unregisters both unconditionally, and unregistering a
     * receiver that was never registered throws. Saved state is loaded before restartIntent,
     * activityHolder and options are filled in, so restored objects take precedence. The keybars,
     * toolbar and exit panel must exist before frame.createViewer attaches them.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle icicle) {
        runState = RunState.CREATED;
        // Lifts StrictMode checks for this thread, so blocking calls made on the main thread are
        // not flagged.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                .permitAll().build());
        ContextCompat.registerReceiver(this, credsNCertReceiver,
                new IntentFilter("CREDS_N_CERTS"), ContextCompat.RECEIVER_NOT_EXPORTED);
        domobile = getResources().getBoolean(R.bool.domobile);
        Config.domobile = domobile;
        Config.TAG = getResources().getString(R.string.TAG);
        Config.useJapaneseKeybar = getResources().getBoolean(
                R.bool.useJapaneseKeybar);
        ContextCompat.registerReceiver(this, networkStatusReceiver, new IntentFilter(
                "NETWORK_STATUS"), ContextCompat.RECEIVER_NOT_EXPORTED);
        boolean showToolbar = false;

        // A relaunch through restartIntent carries quit=true: it only initialises the base class
        // and finishes, and quitActivity makes onDestroy skip the session teardown.
        if (getIntent().getBooleanExtra("quit", false)) {
            this.quitActivity = true;
            super.onCreate(null);
            Log.v("finish", "finishing rdesktop 1858");
            finish();
            return;
        }

        mainHandler = new Handler();

        // A retained instance from a configuration change takes precedence over the bundled copy
        // written by onSaveInstanceState.
        SavedObjects savedObjects = (SavedObjects) getLastNonConfigurationInstance();
        if (savedObjects == null && icicle != null)
            savedObjects = (SavedObjects) icicle.getParcelable("saved_state");
        if (savedObjects != null) {
            // A saved finishing state carries over, with its restart choice, so this instance
            // finishes as well.
            if (savedObjects.finishing) {
                finishing = true;
                restartApplication = savedObjects.restartApplication;
            }
            if (savedObjects.connectionInfo != null
                    && savedObjects.connectionInfo.isValid()) {

                loadObjects(savedObjects);
                if (savedObjects.bExitConfitmation) {
                    showToolbar = true;
                }
            }

        }
        // The saved bundle reaches the platform only when the restored connection details are
        // valid; otherwise the base class starts with null, as on a fresh launch.
        if (savedObjects != null && savedObjects.connectionInfo != null
                && savedObjects.connectionInfo.isValid()) {

            super.onCreate(icicle);

        } else {
            super.onCreate(null);
        }

        // Built once per instance; a restored account or settings parcel replaces the launch
        // extras so that a relaunch carries it.
        if (this.restartIntent == null) {
            Intent intent = new Intent(getIntent());
            if (saveAccount == null)
                saveAccount = getIntent().getParcelableExtra(
                        "com.dorlatec.saveAccount");
            if (saveAccount != null) {
                intent.removeExtra("com.dorlatec.saveAccount");
                intent.putExtra("com.dorlatec.saveAccount",
                        saveAccount);
            }
            if (accountSettings == null)
                accountSettings = getIntent().getParcelableExtra(
                        "com.dorlatec.accountSettings");
            if (accountSettings != null) {
                intent.removeExtra("com.dorlatec.accountSettings");
                intent.putExtra("com.dorlatec.accountSettings",
                        accountSettings);
                prefs_accountSettings = accountSettings;
            }
            this.restartIntent = PendingIntent.getActivity(getBaseContext(), 0,
                    intent.putExtra("quit", true), getIntent().getFlags()
                            | PendingIntent.FLAG_IMMUTABLE);
        }
        if (activityHolder == null) {
            activityHolder = new ActivityHolder(this);
        }

        // A holder that is already finished, for example one carried over from a finishing
        // instance, makes this instance finish as well, right after options exist.
        if (activityHolder.isFinished())
            finishing = true;

        if (options == null)
            options = new Options(activityHolder);

        if (finishing) {
            finishApplication(restartApplication);
            return;
        }

        SharedPreferences saved = getPreferences(Activity.MODE_PRIVATE);
        prefs_computerName = saved.getString("prefs_computerName", null);
        prefs_url = saved.getString("prefs_url", null);
        prefs_userName = saved.getString("prefs_userName", null);
        prefs_password = saved.getString("prefs_password", null);
        prefs_wakeupPassword = saved.getString("prefs_wakeupPassword", null);
        // Settings fall back to the hex string saved in onPause when neither the launch intent nor
        // saved state supplied them.
        if (prefs_accountSettings == null) {
            String params = saved.getString("prefs_accountSettings", "");
            if (params != null && params.length() > 0)
                prefs_accountSettings = string2Parcelable(params);
        }
        if (accountSettings == null)
            accountSettings = prefs_accountSettings;
        DisplayMetrics dm = rdesktop.this.getResources().getDisplayMetrics();
        desktopDensity = dm.density;
        portraitOrientation = dm.widthPixels < dm.heightPixels;

        frame = new RDesktopFrame();
        frame.setKeepScreenOn(true);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
        Display display = getWindowManager().getDefaultDisplay();
        float density = getResources().getDisplayMetrics().density;
        desktopWidth = display.getWidth();
        desktopHeight = display.getHeight();

        isPortrait = desktopWidth < desktopHeight;
        if (isPortrait) {
            isTablet = (desktopWidth / density >= 600);
            isSmallTablet = isTablet && (desktopWidth / density < 720);
        } else {
            isTablet = (desktopHeight / density >= 550);
            isSmallTablet = isTablet && (desktopHeight / density < 720);
        }

        keyboardUtil = new KeyboardUtil(this);
        createDomobileToolbar();
        exit_confirmation = createExitConfirmation();

        // createKeybar may return null, and then the keybar fields keep whatever they held before.
        View[] keybars = keyboardUtil.createKeybar();
        if (keybars != null) {
            keybar = keybars[0];
            keybar_more = keybars[1];
            keybar_single = keybars[2];
        }

        moreKeyboard = keyboardUtil.createMoreKeyboard();
        if (domobile)
            japaneseKeyboard = keyboardUtil.createJapaneseKeyboardAll();
        keyboardUtil.metaStateChanged();
        exit_confirmation.setVisibility(showToolbar ? View.VISIBLE : View.GONE);
        toolbar.setVisibility(showToolbar ? View.INVISIBLE : View.VISIBLE);
        // createViewer adds the GL view, overlays and bars and applies the keyboard state; an
        // interrupt while building ends the application.
        try {
            frame.createViewer();
        } catch (InterruptedException e) {
            Log.w(Config.TAG, e);
            finishing = true;
            finishApplication(this.restartApplication);
        }
        // Binds the holder to this instance and starts polling whether the task is still in front.
        activityHolder.setActivity(this);
        startCheckActivityThread();
    }

    public static void printStack() {
    }

    /**
     * Unregisters both receivers and broadcasts RDESKTOP_DESTROYED first, for every destroy
     * including quit launches. A normal destroy then drops view references, stops sound and the
     * worker if finishing, and detaches the GL view from vc so the next instance builds a new one
     * around the retained vc. Only a finishing instance reaches closeApplication; a destroy for a
     * configuration change leaves the session running.
     */
    @Override
    protected void onDestroy() {

        this.unregisterReceiver(networkStatusReceiver);
        this.unregisterReceiver(credsNCertReceiver);
        Intent broadcastIntent = new Intent("RDESKTOP_DESTROYED");
        this.getApplication().getApplicationContext()
                .sendBroadcast(broadcastIntent);
        super.onDestroy();
        if (quitActivity) {
            runState = RunState.DESTROYED;
            return;
        }
        stopCheckActivityThread();

        // The handler is kept locally so its pending callbacks, such as the delayed focus runnable
        // from onResume, can be purged after the field is cleared.
        Handler save_mainHandler = mainHandler;
        mainHandler = null;
        moreKeyboard = null;
        japaneseKeyboard = null;
        keybar = null;
        keybar_more = null;
        keybar_single = null;
        if (keyboardUtil != null) {
            keyboardUtil.recycle();
            keyboardUtil = null;
        }
        exit_confirmation = null;

        if (isFinishingApplication()) {
            if (this.activityHolder.isLoggedIn() && !logoutSent) {
                logoutSent = true;
            }
            if (options != null) {
                options.enableSound(false);
            }
            activityHolder.stopWorkerThread();
        }

        // Replacing the content view detaches the old hierarchy from the window before the GL view
        // is removed from its parent.
        setContentView(new FrameLayout(this));
        if (vc != null) {
            GLView save_glView = vc.glView;
            if (save_glView != null) {
                save_glView.setCursorView(null, null, null, null, null);
                vc.glView = null;
            }
            if (save_glView != null)
                ((ViewGroup) save_glView.getParent()).removeView(save_glView);
        }

        runState = RunState.DESTROYED;

        System.gc();
        System.gc();

        save_mainHandler.removeCallbacksAndMessages(null);

        if (isFinishingApplication()) {
            closeApplication(restartApplication);
        }
    }

    /**
     * Coming back cancels the 5 s finish that checkHomeButton may have started.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        runState = RunState.RESTARTED;
        homeKeyPressed = false;
        if (dieOnHomeKey != null) {
            dieOnHomeKey.interrupt();
            dieOnHomeKey = null;
        }
    }


    /**
     * Clears layoutDone so that onResume's delayed runnable forces a layout unless the frame lays
     * out first.
     */
    protected void onStart() {
        super.onStart();
        runState = RunState.STARTED;
        layoutDone = false;
    }

    private boolean homeKeyPressed = false;

    /**
     * The platform calls this when the user leaves, for example with the home key, but not for
     * launches that carry FLAG_ACTIVITY_NO_USER_ACTION, which every startActivity call here adds;
     * subactivityStarted filters out the rest.
     */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (!subactivityStarted)
            homeKeyPressed = true;
    }

    private Thread dieOnHomeKey = null;

    /**
     * Called at the end of onPause. After the home key with disconnect-on-background set, it
     * finishes without restart and relaunches itself with quit, reordered to the front, so that
     * new instance only finishes. Otherwise, unless it is already finishing, rotating or in a
     * subactivity, it starts a thread that finishes without restart after 5 s unless onResume,
     * onRestart or onRetainNonConfigurationInstance interrupts it first.
     */
    private void checkHomeButton() {
        if (homeKeyPressed && (options == null || options.disconnectOnBackground)) {
            finishApplication(false);
            startActivity(getIntent()
                    .putExtra("quit", true)
                    .setFlags(getIntent().getFlags() & (~Intent.FLAG_ACTIVITY_NEW_TASK)
                            | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                            | Intent.FLAG_ACTIVITY_NO_USER_ACTION));
            return;
        }
        if (this.isFinishingApplication() || configurationChanged || subactivityStarted)
            return;
        if (options == null || options.disconnectOnBackground) {
            dieOnHomeKey = new Thread() {
                public void run() {
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        Log.w(Config.TAG, e);
                        return;
                    }
                    if (!Thread.currentThread().isInterrupted())
                        finishApplication(false);
                }
            };
            dieOnHomeKey.start();
        }
    }

    protected void onStop() {
        super.onStop();
        runState = RunState.STOPPED;
    }

    /**
     * Saves preferences with a synchronous commit, saves the options and detaches from the holder.
     * It pauses sound (unless rotating) and the GL view, then marks the app as backgrounded,
     * starts the monitor thread and checks for the home key.
     */
    protected void onPause() {
        super.onPause();

        runState = RunState.PAUSED;
        SharedPreferences.Editor saved = getPreferences(MODE_PRIVATE).edit();
        saved.putString("prefs_computerName", prefs_computerName);
        saved.putString("prefs_url", prefs_url);
        saved.putString("prefs_userName", prefs_userName);
        saved.putString("prefs_password", prefs_password);
        saved.putString("prefs_wakeupPassword", prefs_wakeupPassword);
        if (prefs_accountSettings != null)
            saved.putString("prefs_accountSettings",
                    parcelable2String(prefs_accountSettings));
        saved.commit();
        OptionsActivity.saveOptions(this);
        activityHolder.clearActivity();
        this.cleanDialogList(false);

        if (!configurationChanged && options != null)

            options.pauseSound();
        if (this.vc != null) {
            if (this.vc.glView != null)
                this.vc.glView.onPause();
        }
        if (activityHolder != null)
            activityHolder.setInBackground(true);
        startCheckActivityThread();
        checkHomeButton();
    }

    private long getAllocatedMemory() {
        return 0;
    }

    /**
     * Cancels the home-key timer and the monitor; a finishing instance closes on a separate thread
     * and returns. Without usable login details, or with a certificate to install, it starts
     * UIScreens; otherwise it starts the session worker. One second later, on mainHandler, focus
     * and the stored keyboard state are applied again.
     */
    @Override
    protected void onResume() {
        super.onResume();

        runState = RunState.RUNNING;
        homeKeyPressed = false;
        if (dieOnHomeKey != null) {
            dieOnHomeKey.interrupt();
            dieOnHomeKey = null;
        }
        if (activityHolder != null)
            activityHolder.setInBackground(false);
        stopCheckActivityThread();

        if (finishing) {
            (new Thread() {
                public void run() {
                    closeApplication();
                }
            }).start();

            return;
        }

        Display display = getWindowManager().getDefaultDisplay();
        desktopWidth = display.getWidth();
        desktopHeight = display.getHeight();
        if (this.certificateToInstall != null || connectionInfo == null
                || !connectionInfo.isValid()) {
            if (!isFinishingApplication()) {
                Intent intent = new Intent(getBaseContext(),
                        UIScreens.class);
                subactivityStarted = true;
                options.currentSubactivity = UIScreens.REQUEST_CODE;
                intent.putExtra("com.dorlatec.restartIntent",
                        restartIntent);
                remoteActivityHolder = new RemoteAH(this.activityHolder);
                intent.putExtra(
                        "com.dorlatec.activityHolder",
                        (Parcelable) remoteActivityHolder);
                if (this.saveAccount != null)
                    intent.putExtra("com.dorlatec.saveAccount",
                            saveAccount);
                if (this.accountSettings != null)
                    intent.putExtra("com.dorlatec.accountSettings",
                            accountSettings);

                // The pending certificate is handed over once and then cleared, so the next resume
                // with valid details goes straight to the session.
                if (this.certificateToInstall != null) {
                    intent.putExtra(
                            "com.dorlatec.certificateToInstall",
                            certificateToInstall);
                    certificateToInstall = null;
                }

                // The helper ends the application without restart when the login screens report a
                // cancel or close result.
                intent.putExtra("com.dorlatec.subactivityHelper", new SubactivityHelper(new SubactivityHelper.OnSubactivityFinished() {
                    @Override
                    public void onSubactivityFinished(int resultCode) {
                        if (resultCode == ActivityResult.RESULT_CANCELED || resultCode == RESULT_CLOSE_APPLICATION)
                            finishApplication(false);
                    }
                }));
                startActivityForResult(intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION),
                        UIScreens.REQUEST_CODE);
            }
        } else {

            // On the worker: with no earlier connection and no dialog open, it locks the
            // orientation and shows the ACQUIRING dialog before connecting; when startDesktop
            // returns, for any reason, the holder is told to finish.
            Runnable startWorker = new Runnable() {
                public void run() {

                    if ((!activityHolder.isConnected()) &&
                            activityHolder.dialogList.isEmpty()) {
                        setRequestedOrientation(getCurrentOrientation(false));
                        createProgressDialog(ACQUIRING_DIALOG);
                    }
                    startDesktop();
                    activityHolder.finishApplication();
                }
            };

            activityHolder.startWorkerThread(startWorker);
        }
        activityHolder.setActivity(rdesktop.this);


        this.cleanDialogList(true);
        OptionsActivity.loadOptions(this);
        mainHandler.postDelayed(new Runnable() {
            public void run() {
                if (rdesktop.this.frame != null) {
                    rdesktop.this.frame.setFocusable(true);
                    rdesktop.this.frame.setFocusableInTouchMode(true);
                    rdesktop.this.frame.requestFocus();
                    if (!layoutDone)
                        rdesktop.this.frame.requestLayout();
                }
                setKeyboardState(options.keyboardState);
            }
        }, 1000);
        if (vc != null && vc.glView != null) {
            vc.glView.onResume();
        }
        options.resumeSound();

    }

    /**
     * Cancels the 5 s finish timer that onPause may have started, and hands vc, options, the
     * holder and the account state to the next instance through saveObjects.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        if (dieOnHomeKey != null) {
            dieOnHomeKey.interrupt();
            dieOnHomeKey = null;
        }
        configurationChanged = true;
        return saveObjects();
    }

    /**
     * Drops closed dialogs before the platform saves state, then stores SavedObjects under
     * saved_state for onCreate to read when no retained instance is available.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        cleanDialogList(false);
        super.onSaveInstanceState(outState);
        outState.putBoolean("saved", true);
        outState.putParcelable("saved_state", saveObjects());
    }

    /**
     * Rebuilds the overlay UI in place when the platform delivers a configuration change to this
     * instance instead of recreating it. Pending gestures get ACTION_CANCEL so no half-finished
     * pinch or drag carries into the new size. Every child but the GL view is removed from the
     * frame, and every sibling of the frame is removed from its parent, because createViewer adds
     * them all again and a view that still has a parent cannot be added.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        WindowManager wm = (WindowManager) this.getSystemService(WINDOW_SERVICE);

        if (wm != null && wm.getDefaultDisplay() != null) {
            DisplayMetrics dm = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(dm);

            desktopDensity = dm.density;

            portraitOrientation = dm.widthPixels < dm.heightPixels;
        } else {
            desktopDensity = 1.5f;
            portraitOrientation = true;
        }


        Display display = getWindowManager().getDefaultDisplay();
        desktopWidth = display.getWidth();
        desktopHeight = display.getHeight();
        if (options.keyboardState != 0) {
            InputMethodManager mgr = null;
            mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(frame.getWindowToken(), 0);
        }
        boolean confirmationVisible = (this.exit_confirmation != null && this.exit_confirmation
                .getVisibility() == View.VISIBLE);
        if (vc != null) {
            long event_time = SystemClock.uptimeMillis();
            MotionEvent cancelEvent = MotionEvent.obtain(event_time, event_time,
                    MotionEvent.ACTION_CANCEL, 0f, 0f, 0);
            if (vc.draggingGestureDetector != null)
                vc.draggingGestureDetector
                        .onTouchEvent(cancelEvent);
            if (vc.gestureDetector != null)
                vc.gestureDetector.onTouchEvent(cancelEvent);
            if (vc.scaleGestureDetector != null)
                vc.scaleGestureDetector.onTouchEvent(cancelEvent);
            cancelEvent.recycle();
        }
        if (!domobile) {
            frame.removeView(keybar);
            frame.removeView(keybar_more);
            frame.removeView(keybar_single);
        }
        frame.removeView(toolbar);
        frame.removeView(this.exit_confirmation);
        // Children are copied into an array first because removing views while indexing the live
        // list would shift the indices.
        View[] frameViews = new View[frame.getChildCount()];
        for (int i = 0; i < frameViews.length; i++) {
            frameViews[i] = frame.getChildAt(i);
        }
        for (View v : frameViews) {
            if (!(v instanceof GLView))
                frame.removeView(v);
        }
        ViewGroup parent = (ViewGroup) (frame.getParent());
        View[] parentViews = new View[parent.getChildCount()];
        for (int i = 0; i < parentViews.length; i++)
            parentViews[i] = parent.getChildAt(i);
        for (View v : parentViews) {
            if (v != frame)
                parent.removeView(v);
        }
        keyboardUtil.recycle();
        keyboardUtil = new KeyboardUtil(this);
        createDomobileToolbar();
        exit_confirmation = createExitConfirmation();

        View[] keybars = keyboardUtil.createKeybar();
        if (keybars != null) {
            keybar = keybars[0];
            keybar_more = keybars[1];
            keybar_single = keybars[2];
        }
        moreKeyboard = keyboardUtil.createMoreKeyboard();
        if (domobile)
            japaneseKeyboard = keyboardUtil.createJapaneseKeyboardAll();
        keyboardUtil.metaStateChanged();

        // The exit panel keeps the visibility it had before the rebuild, and the toolbar stays
        // hidden while the panel shows.
        exit_confirmation.setVisibility(confirmationVisible ? View.VISIBLE : View.GONE);
        toolbar.setVisibility(confirmationVisible ? View.INVISIBLE : View.VISIBLE);
        if (IS_DIRECT) {
            knob1.setVisibility(View.INVISIBLE);
            knob2.setVisibility(View.VISIBLE);
        } else {
            knob1.setVisibility(View.VISIBLE);
            knob2.setVisibility(View.INVISIBLE);
        }
        try {
            frame.createViewer();
        } catch (InterruptedException e) {
            Log.w(Config.TAG, e);
            finishing = true;
            finishApplication(this.restartApplication);
        }
    }

    /**
     * Sets finishing before super.finish so isFinishingApplication is true at once. Only the first
     * finish of a connected session that may restart starts BackgroundActivity with a
     * RestartHelper and the account parcels; once restartHelper is set, no second launch happens.
     */
    @Override
    public void finish() {
        Log.v("finish", "finishing rdesktop 2486");
        finishing = true;
        if (restartHelper == null && restartApplication
                && activityHolder != null && activityHolder.isConnected()) {
            Intent intent = new Intent(getBaseContext(), BackgroundActivity.class);
            this.restartHelper = new RestartHelper();
            intent.putExtra(RestartHelper.PREF_RESTART_HELPER, restartHelper);
            intent.putExtra("com.dorlatec.saveAccount", saveAccount);
            intent.putExtra("com.dorlatec.accountSettings", accountSettings);
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION));
        }
        super.finish();
    }

    /**
     * Like finish, but starts BackgroundActivity unconditionally; it is used on the path where the
     * first handshake fails.
     */
    public void finishOnEntry() {
        finishing = true;
        Intent intent = new Intent(getBaseContext(), BackgroundActivity.class);
        this.restartHelper = new RestartHelper();
        intent.putExtra(RestartHelper.PREF_RESTART_HELPER, restartHelper);
        intent.putExtra("com.dorlatec.saveAccount", saveAccount);
        intent.putExtra("com.dorlatec.accountSettings", accountSettings);
        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION));
        super.finish();
    }

    /**
     * The exit panel counts as shown when it is VISIBLE or INVISIBLE, not only VISIBLE, and
     * onCreate then shows it again.
     */
    private SavedObjects saveObjects() {
        SavedObjects obj = new SavedObjects();
        obj.vc = vc;
        obj.options = options;
        obj.bExitConfitmation = (this.exit_confirmation != null && this.exit_confirmation
                .getVisibility() != View.GONE);
        obj.restartApplication = this.restartApplication;
        obj.finishing = this.finishing;
        obj.copyNum = this.copyNum;
        obj.allocatedMemory = this.allocatedMemory;
        obj.activityHolder = activityHolder;
        obj.saveAccount = this.saveAccount;
        obj.accountSettings = this.accountSettings;
        obj.connectionInfo = connectionInfo;
        return obj;
    }


    /**
     * copyNum grows by one per carry-over, and a missing holder is replaced by a new one bound to
     * this instance.
     */
    private void loadObjects(SavedObjects obj) {
        this.vc = obj.vc;
        this.options = obj.options;

        this.allocatedMemory = obj.allocatedMemory;
        this.restartApplication = obj.restartApplication;
        this.finishing = obj.finishing;
        if ((this.activityHolder = obj.activityHolder) == null)
            this.activityHolder = new ActivityHolder(this);
        this.copyNum = obj.copyNum + 1;
        this.saveAccount = obj.saveAccount;
        this.accountSettings = obj.accountSettings;
        this.connectionInfo = obj.connectionInfo;
    }

    /**
     * Values for runState; isDestroyed reports DESTROYED, and CheckActivityThread treats PAUSED as
     * being in the background.
     */
    static class RunState {
        public final static int UNKNOWN = -1;
        public final static int CREATED = 1;
        public final static int STARTED = 2;
        public final static int RUNNING = 3;
        public final static int PAUSED = 4;
        public final static int STOPPED = 5;
        public final static int RESTARTED = 6;
        public final static int DESTROYED = 7;
    }

    /**
     * Permission results by name, denials included; once a name is present, requestPermission
     * answers from here without asking again.
     */
    private final Map<String, Integer> grantedPermissions = new ConcurrentHashMap<String, Integer>();
    private final Object permissionSync = new Object();

    /**
     * Records each result and wakes every thread waiting in requestPermission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        for (int i = 0; i < permissions.length; i++) {
            Log.d(Config.TAG, "Permission " + permissions[i] + " "
                    + (grantResults[i] == PackageManager.PERMISSION_GRANTED ? "GRANTED"
                    : "NOT GRANTED"));
            grantedPermissions.put(permissions[i], grantResults[i]);
        }
        synchronized (permissionSync) {
            permissionSync.notifyAll();
        }
    }

    /**
     * Blocks until the user answers, so it must run off the main thread: the result callback
     * arrives on the main thread and could not run while that thread waits. Cached and
     * already-granted results return at once; otherwise it asks with request code 0 and checks
     * again every 3 s or whenever it is woken.
     */
    public boolean requestPermission(final String permission)
            throws InterruptedException {
        Integer permissionResult = grantedPermissions.get(permission);

        if (permissionResult != null) {
            return permissionResult == PackageManager.PERMISSION_GRANTED;
        }
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            Log.d(Config.TAG, "Permission " + permission + " already granted");
            grantedPermissions.put(permission, PackageManager.PERMISSION_GRANTED);
            return true;
        }
        synchronized (permissionSync) {
            Log.d(Config.TAG, "Requesting permission " + permission);
            ActivityCompat.requestPermissions(this, new String[]{permission}, 0);
            do {
                permissionSync.wait(3000);
                permissionResult = grantedPermissions.get(permission);
            } while (permissionResult == null);
        }

        return permissionResult == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Lifecycle state written by each callback; it stays UNKNOWN until onCreate runs.
     */
    private int runState = RunState.UNKNOWN;

    @Override
    public boolean isDestroyed() {
        return runState == RunState.DESTROYED;
    }

    public int getRunState() {
        return runState;
    }

    CheckActivityThread checkActivityThread = null;
    public ActivityHolder activityHolder = null;

    public RemoteAH remoteActivityHolder = null;
    /**
     * configurationChanged stops checkHomeButton from starting its timer and onPause from pausing
     * sound; subactivityStarted marks a screen launched from here; finishing is set by finish,
     * finishOnEntry and restored state.
     */
    private boolean configurationChanged = false;
    private boolean subactivityStarted = false;
    private boolean finishing = false;
    ConnectionInfo connectionInfo = null;
    /**
     * A certificate waiting to be installed; while it is non-null, onResume routes to UIScreens
     * and hands it over once.
     */
    Uri certificateToInstall = null;
    /**
     * Handles the NETWORK_STATUS broadcast, registered as not exported. It stores
     * INTERNET_AVAILABLE, which defaults to true when the extra is missing, both in the proxy
     * preferences and in the static flag the connect loop reads.
     */
    BroadcastReceiver networkStatusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            SharedPreferences settings = context.getSharedPreferences(
                    "proxy_credentials_file", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();

            boolean status = intent.getBooleanExtra("INTERNET_AVAILABLE", true);
            editor.putBoolean("internet_available", status);
            editor.commit();
            UIScreens.INTERNET_AVAILABLE = status;
        }
    };

    /**
     * Handles CREDS_N_CERTS: passes the certificate alias to KeystoreManager and stores the proxy
     * status, credentials, host and port, with 0 for a missing status or port. It also clears the
     * static HttpReq.localContext; startDesktop reads proxy_status from the same preferences.
     */
    BroadcastReceiver credsNCertReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            SessionManager.KeystoreManager.getInstance().setCertAlias(intent.getStringExtra("csAlias"), context);

            SharedPreferences settings = context.getSharedPreferences(
                    "proxy_credentials_file", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();

            editor.putInt("proxy_status",
                    intent.getIntExtra("proxyStatus", 0));
            editor.putString("pusername", intent.getStringExtra("pusername"));
            editor.putString("ppassword", intent.getStringExtra("ppassword"));
            editor.putString("phost", intent.getStringExtra("phost"));
            editor.putInt("pport", intent.getIntExtra("pport", 0));
            editor.commit();
            SessionManager.HttpReq.localContext = null;
            Log.v("proxy",
                    "putting proxyStatus from intent: "
                            + intent.getIntExtra("proxyStatus", 0));
        }
    };

    /**
     * Polls every 3 s whether this activity's task is in front. Among at most three running tasks
     * it finds the first whose base is this activity or BackgroundActivity. A task found but not
     * first in the list, or first while the activity is paused, marks the app as backgrounded; no
     * task found at all, with disconnect-on-background set, finishes without restart and ends the
     * thread. The thread never clears the background flag; stopCheckActivityThread does.
     */
    final private class CheckActivityThread extends Thread {
        final String myClassName = rdesktop.class.getName();
        final String backgroundClassName = BackgroundActivity.class.getName();
        private boolean stopping = false;
        private Object sync = new Object();

        /**
         * The waiting run loop releases sync, so this can take the lock and wake the loop at once
         * instead of waiting out the 3 s.
         */
        public void stopThread() {
            synchronized (sync) {
                stopping = true;
                sync.notify();
            }
        }

        public void run() {
            if (myClassName == null)
                return;

            try {
                ActivityManager am = (ActivityManager) rdesktop.this.getSystemService(ACTIVITY_SERVICE);
                synchronized (sync) {
                    while (!Thread.currentThread().isInterrupted() && !stopping && !activityHolder.isFinished()) {
                        List<ActivityManager.RunningTaskInfo> taskInfo;
                        taskInfo = am.getRunningTasks(3);
                        int idx = -1;
                        for (int i = 0; i < taskInfo.size(); i++) {
                            String top = taskInfo.get(i).baseActivity.getClassName();
                            if (myClassName.equals(top) || backgroundClassName.equals(top)) {
                                idx = i;
                                break;
                            }
                        }
                        if (idx != 0)
                            activityHolder.setInBackground(true);
                        if (idx == 0 && runState == RunState.PAUSED) {
                            activityHolder.setInBackground(true);
                        } else if (idx == 0) {
                            myClassName.equals(taskInfo.get(0).topActivity.getClassName());
                        }
                        if (idx == -1 && (options == null || options.disconnectOnBackground)) {
                            finishApplication(false);
                            break;
                        }
                        sync.wait(3000);
                    }
                }

            } catch (InterruptedException e) {
            }
        }


    }

    private boolean quitActivity = false;

    private RestartHelper restartHelper = null;

    /**
     * Keeps at most one monitor: a call while one is referenced does nothing.
     */
    private void startCheckActivityThread() {
        if (checkActivityThread == null) {
            checkActivityThread = new CheckActivityThread();
            checkActivityThread.start();
        }
    }

    /**
     * Root view of the desktop. It hosts the GL view and overlays, copies its own size into
     * desktopWidth and desktopHeight, and routes keys through RDKeyListener both before the IME
     * and through its own InputConnection.
     */
    class RDesktopFrame extends RelativeLayout {
        View.OnKeyListener onKeyListener = new RDKeyListener();

        public RDesktopFrame() {
            super(rdesktop.this);
        }

        /**
         * Creates vc on first use, initialising and loading options from OptionsActivity, or
         * reinits an existing vc to the current size with mode 2 in fit mode and 5 otherwise.
         * Views are added in drawing order: GL view, first and second layer, cursor shape border,
         * hidden layer, keybars in non-domobile builds, toolbar and exit panel, so later views
         * draw above the desktop.
         */
        void createViewer() throws InterruptedException {
            if (rdesktop.this.vc == null) {
                try {
                    rdesktop.this.vc = new render(rdesktop.this);
                    rdesktop.this.options.changeFormatAction = null;
                    OptionsActivity.initOptions(rdesktop.this);
                    OptionsActivity.loadOptions(rdesktop.this);
                } catch (IOException e) {
                    Log.w(Config.TAG, e);
                    throw new RuntimeException(e);
                }
            } else {
                rdesktop.this.vc.reinit(0, 0, rdesktop.this.desktopWidth, rdesktop.this.desktopHeight,
                        rdesktop.this.options.fitMode ? 2 : 5, rdesktop.this);
            }
            // Once onDestroy has cleared vc.glView a new GLView is made; onConfigurationChanged
            // keeps the existing one, which stays in the frame.
            if (rdesktop.this.vc.glView == null) {
                ActivityManager am = (ActivityManager) rdesktop.this.getSystemService(ACTIVITY_SERVICE);
                // 0x20000 is OpenGL ES 2.0
                if (am.getDeviceConfigurationInfo().reqGlEsVersion < 0x20000)
                    throw new RuntimeException("Open GL ES 2.0 is required!!");
                rdesktop.this.vc.glView = new GLView(rdesktop.this, rdesktop.this.vc);
                GLView glView = rdesktop.this.vc.glView;
                RelativeLayout.LayoutParams glParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                glParams.setMargins(0, 0, 0, 0);
                glParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
                glParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
                glView.setLayoutParams(glParams);
                addView(glView);
            }

            FrameLayout firstLayer = new FrameLayout(rdesktop.this);
            RelativeLayout.LayoutParams firstParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            firstParams.setMargins(0, 0, 0, 0);
            firstParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
            firstParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
            firstLayer.setLayoutParams(firstParams);
            addView(firstLayer);

            FrameLayout secondLayer = new FrameLayout(rdesktop.this);
            RelativeLayout.LayoutParams secondParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            secondParams.setMargins(0, 0, 0, 0);
            secondParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
            secondParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
            secondLayer.setLayoutParams(secondParams);
            addView(secondLayer);

            // the cursor view is scaled relative to an 800 pixel screen
            GLView.CURSOR_VIEW_RADIUS = (int) (Math.min(rdesktop.this.desktopWidth, rdesktop.this.desktopHeight)
                    / 800.0f * 50.0f);
            // Example: a 1080 x 1920 frame gives a radius of 1080 / 800 * 50 = 67.5, truncated to
            // 67, and the border view sits that far from the top and right edges.
            GLView.CURSOR_VIEW_POSITION_X = GLView.CURSOR_VIEW_RADIUS;
            GLView.CURSOR_VIEW_POSITION_Y = GLView.CURSOR_VIEW_RADIUS;
            final FrameLayout cursorShapeBorder = new FrameLayout(rdesktop.this);
            int size = GLView.CURSOR_VIEW_RADIUS * 2;
            // The border scales with the radius at 6 px per 50 px and is never thinner than 2:
            // radius 67 gives (int)8.04 = 8. The stroke circle of radius 67 - 4 = 63 keeps the 8
            // px stroke inside the 134 px bitmap.
            int borderWidth = (int) (GLView.CURSOR_VIEW_RADIUS / 50.0f * 6.0f);
            if (borderWidth < 2)
                borderWidth = 2;
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setDither(true);
            paint.setColor(0xFFFFFF00);
            float center = size / 2;
            canvas.drawCircle(center, center, GLView.CURSOR_VIEW_RADIUS, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(borderWidth);
            paint.setColor(0xFFC0C000);
            canvas.drawCircle(center, center, GLView.CURSOR_VIEW_RADIUS - borderWidth / 2, paint);
            cursorShapeBorder.setBackgroundDrawable(new BitmapDrawable(bitmap));
            FrameLayout.LayoutParams shapeParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            shapeParams.gravity = Gravity.CENTER;
            // the shape view keeps its border in step
            FrameLayout cursorShape = new FrameLayout(rdesktop.this) {
                @Override
                public void setVisibility(int visibility) {
                    cursorShapeBorder.setVisibility(visibility);
                    super.setVisibility(visibility);
                }

                @Override
                public void requestLayout() {
                    cursorShapeBorder.requestLayout();
                    super.requestLayout();
                }
            };
            cursorShapeBorder.addView(cursorShape, shapeParams);
            RelativeLayout.LayoutParams borderParams = new RelativeLayout.LayoutParams(size, size);
            borderParams.setMargins(0, GLView.CURSOR_VIEW_POSITION_Y, GLView.CURSOR_VIEW_POSITION_X, 0);
            borderParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            borderParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            cursorShapeBorder.setLayoutParams(borderParams);
            cursorShapeBorder.setVisibility(View.GONE);
            addView(cursorShapeBorder);
            // The shape carries its border as its tag, so code holding only cursorShape can reach
            // the container.
            cursorShape.setTag(cursorShapeBorder);

            FrameLayout hiddenLayer = new FrameLayout(rdesktop.this);
            RelativeLayout.LayoutParams hiddenParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            hiddenParams.setMargins(0, 0, 0, 0);
            hiddenParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
            hiddenParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
            hiddenLayer.setLayoutParams(hiddenParams);
            hiddenLayer.setVisibility(View.INVISIBLE);
            addView(hiddenLayer);

            rdesktop.this.vc.glView.setCursorView(rdesktop.this.mainHandler, firstLayer, secondLayer,
                    cursorShape, hiddenLayer);
            // When vc already has a cursor shape, the GL view shows it and positions it at once
            // instead of waiting for the next update.
            if (rdesktop.this.vc.getCursorShape() != null) {
                rdesktop.this.vc.glView.setCursorShape(true);
                rdesktop.this.vc.glView.setHostCursorPosition();
                rdesktop.this.vc.glView.setCursorPosition(false);
            }
            rdesktop.this.vc.setCursorVisibility(rdesktop.this.options.mouseMode != Options.MouseMode.TABLET);

            // Non-domobile keybars sit inside the frame over the desktop, centred at its bottom;
            // domobile keybars go into the parent instead.
            if (!domobile) {
                RelativeLayout.LayoutParams keybarParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                keybarParams.setMargins(0, 0, 0, 0);
                keybarParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
                keybarParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
                keybarParams.alignWithParent = true;
                rdesktop.this.keybar.setLayoutParams(keybarParams);
                rdesktop.this.keybar.setVisibility(View.GONE);
                addView(rdesktop.this.keybar);

                RelativeLayout.LayoutParams keybarMoreParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                keybarMoreParams.setMargins(0, 0, 0, 0);
                keybarMoreParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
                keybarMoreParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
                keybarMoreParams.alignWithParent = true;
                rdesktop.this.keybar_more.setLayoutParams(keybarMoreParams);
                rdesktop.this.keybar_more.setVisibility(View.GONE);
                addView(rdesktop.this.keybar_more);

                RelativeLayout.LayoutParams keybarSingleParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                keybarSingleParams.setMargins(0, 0, 0, 0);
                keybarSingleParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
                keybarSingleParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
                keybarSingleParams.alignWithParent = true;
                rdesktop.this.keybar_single.setLayoutParams(keybarSingleParams);
                addView(rdesktop.this.keybar_single);
            }
            addView(rdesktop.this.toolbar);

            RelativeLayout.LayoutParams confirmationParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            confirmationParams.setMargins(0, 0, 0, 0);
            confirmationParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
            confirmationParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
            confirmationParams.alignWithParent = true;
            rdesktop.this.exit_confirmation.setLayoutParams(confirmationParams);
            addView(rdesktop.this.exit_confirmation);

            // On the first build the frame has no parent yet, so a new RelativeLayout becomes the
            // content view and the frame is added to it below; on rebuilds the existing parent is
            // reused.
            RelativeLayout parent = (RelativeLayout) rdesktop.this.frame.getParent();
            boolean attached;
            if (parent == null) {
                parent = new RelativeLayout(rdesktop.this);
                rdesktop.this.setContentView(parent);
                attached = false;
            } else {
                attached = true;
            }

            RelativeLayout.LayoutParams moreParams = (RelativeLayout.LayoutParams) rdesktop.this.moreKeyboard
                    .getLayoutParams();
            moreParams.setMargins(0, 0, 0, 0);
            moreParams.alignWithParent = true;
            moreParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
            moreParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
            rdesktop.this.moreKeyboard.setLayoutParams(moreParams);
            rdesktop.this.moreKeyboard.setId(R.id.more_keyboard);
            rdesktop.this.moreKeyboard.setVisibility(View.GONE);
            parent.addView(rdesktop.this.moreKeyboard);

            // domobile stacks the bars in the parent from the bottom up: more keyboard, Japanese
            // keyboard above it, keybar above that and keybar_more on top. A newly attached frame
            // is laid out above keybar_more, and alignWithParent lets each view fall back to the
            // parent when its anchor cannot be used.
            if (domobile) {
                RelativeLayout.LayoutParams japaneseParams = (RelativeLayout.LayoutParams) rdesktop.this.japaneseKeyboard
                        .getLayoutParams();
                japaneseParams.alignWithParent = true;
                japaneseParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
                japaneseParams.addRule(RelativeLayout.ABOVE, R.id.more_keyboard);
                rdesktop.this.japaneseKeyboard.setLayoutParams(japaneseParams);
                rdesktop.this.japaneseKeyboard.setId(R.id.japanese_keyboard);
                rdesktop.this.japaneseKeyboard.setVisibility(View.GONE);
                parent.addView(rdesktop.this.japaneseKeyboard);

                RelativeLayout.LayoutParams keybarParams = (RelativeLayout.LayoutParams) rdesktop.this.keybar
                        .getLayoutParams();
                keybarParams.alignWithParent = true;
                keybarParams.setMargins(0, 0, 0, 0);
                keybarParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
                keybarParams.addRule(RelativeLayout.ABOVE, R.id.japanese_keyboard);
                rdesktop.this.keybar.setLayoutParams(keybarParams);
                rdesktop.this.keybar.setId(R.id.keybar);
                rdesktop.this.keybar.setVisibility(View.GONE);
                parent.addView(rdesktop.this.keybar);

                RelativeLayout.LayoutParams keybarMoreParams = (RelativeLayout.LayoutParams) rdesktop.this.keybar_more
                        .getLayoutParams();
                keybarMoreParams.alignWithParent = true;
                keybarMoreParams.setMargins(0, 0, 0, 0);
                keybarMoreParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
                keybarMoreParams.addRule(RelativeLayout.ABOVE, R.id.keybar);
                rdesktop.this.keybar_more.setLayoutParams(keybarMoreParams);
                rdesktop.this.keybar_more.setId(R.id.keybar_more);
                rdesktop.this.keybar_more.setVisibility(View.GONE);
                parent.addView(rdesktop.this.keybar_more);

                if (!attached) {
                    RelativeLayout.LayoutParams frameParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    frameParams.setMargins(0, 0, 0, 0);
                    frameParams.alignWithParent = true;
                    frameParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
                    frameParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
                    frameParams.addRule(RelativeLayout.ABOVE, R.id.keybar_more);
                    setLayoutParams(frameParams);
                    parent.addView(rdesktop.this.frame);
                }

                RelativeLayout.LayoutParams keybarSingleParams = (RelativeLayout.LayoutParams) rdesktop.this.keybar_single
                        .getLayoutParams();
                keybarSingleParams.alignWithParent = true;
                keybarSingleParams.setMargins(0, 0, 0, 0);
                keybarSingleParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
                keybarSingleParams.addRule(RelativeLayout.ALIGN_BOTTOM, 1);
                rdesktop.this.keybar_single.setLayoutParams(keybarSingleParams);
                rdesktop.this.keybar_single.setId(R.id.keybar_single);
                rdesktop.this.keybar_single.setVisibility(View.GONE);
                parent.addView(rdesktop.this.keybar_single);
            } else if (!attached) {
                RelativeLayout.LayoutParams frameParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                frameParams.setMargins(0, 0, 0, 0);
                frameParams.alignWithParent = true;
                frameParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
                frameParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
                frameParams.addRule(RelativeLayout.ABOVE, R.id.more_keyboard);
                setLayoutParams(frameParams);
                parent.addView(rdesktop.this.frame);
            }
            // Ends by taking focus, so key events reach the listener, and by applying the saved
            // keyboard state to the new views.
            requestLayout();
            setFocusable(true);
            setFocusableInTouchMode(true);
            requestFocus();
            rdesktop.this.setKeyboardState(rdesktop.this.options.keyboardState);
        }

        /**
         * Copies the frame's own size into desktopWidth and desktopHeight, and treats any size
         * change as a change even when the platform does not. vc then reinits to the new bounds
         * (mode 2 in fit mode, 5 otherwise), and non-domobile builds apply the keyboard state
         * again. Example: a rotation from 1080 x 1920 to 1920 x 1080 triggers one reinit.
         */
        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            int width = right - left;
            int height = bottom - top;
            if (rdesktop.this.desktopWidth != width || rdesktop.this.desktopHeight != height) {
                rdesktop.this.desktopWidth = width;
                rdesktop.this.desktopHeight = height;
                changed = true;
            }
            if (changed && rdesktop.this.vc != null) {
                rdesktop.this.vc.reinit(left, top, width, height, rdesktop.this.options.fitMode ? 2 : 5,
                        rdesktop.this);
            }
            if (!domobile && changed) {
                rdesktop.this.setKeyboardState(rdesktop.this.options.keyboardState);
            }
            rdesktop.this.layoutDone = true;
        }

        /**
         * Gives the input method an RDInputConnection bound to the same key listener, with no
         * full-screen extract editor and no action key; onCheckIsTextEditor returns true, so a
         * connection is always created.
         */
        @Override
        public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
            if (!onCheckIsTextEditor())
                return null;
            outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NONE;
            outAttrs.inputType = 0;
            return new RDInputConnection(this, onKeyListener);
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            return super.onKeyDown(keyCode, event);
        }

        /**
         * Every key goes to RDKeyListener before the input method sees it, so back can close this
         * activity's keyboards and the exit panel first; the listener's return value decides
         * whether the event is consumed.
         */
        @Override
        public boolean onKeyPreIme(int keyCode, KeyEvent event) {
            return onKeyListener.onKey(rdesktop.this.frame, event.getKeyCode(), event);
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {
            return super.onKeyUp(keyCode, event);
        }

        @Override
        public boolean onCheckIsTextEditor() {
            return true;
        }

        /**
         * Consumes every long press, so the platform takes no long-press action.
         */
        @Override
        public boolean onKeyLongPress(int keyCode, KeyEvent event) {
            return true;
        }

        /**
         * Back, or code -3, on key down hides any visible keyboard, and otherwise toggles the exit
         * panel against the toolbar; menu opens the options screen. Volume keys stay unconsumed,
         * so the music stream volume set in onCreate changes. Shift and Alt are not forwarded,
         * every other key goes to vc once it exists, and everything except the volume keys is
         * consumed, including the key-up of back.
         */
        private final class RDKeyListener implements View.OnKeyListener {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_BACK || keyCode == -3)
                        && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (rdesktop.this.options.keyboardState != 0) {
                        rdesktop.this.setKeyboardState(0);
                    } else if (rdesktop.this.exit_confirmation.getVisibility() == View.GONE) {
                        rdesktop.this.exit_confirmation.setVisibility(View.VISIBLE);
                        rdesktop.this.toolbar.setVisibility(View.INVISIBLE);
                    } else {
                        rdesktop.this.exit_confirmation.setVisibility(View.GONE);
                        rdesktop.this.toolbar.setVisibility(View.VISIBLE);
                    }
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_DOWN) {
                    rdesktop.this.runOptionsActivity();
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
                    return false;
                if (keyCode != KeyEvent.KEYCODE_SHIFT_LEFT && keyCode != KeyEvent.KEYCODE_SHIFT_RIGHT
                        && keyCode != KeyEvent.KEYCODE_ALT_LEFT && keyCode != KeyEvent.KEYCODE_ALT_RIGHT
                        && rdesktop.this.vc != null) {
                    rdesktop.this.vc.processLocalKeyEvent(event);
                }
                return true;
            }
        }
    }

}
