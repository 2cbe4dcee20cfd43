/*
 * Shows a title-less, transparent screen with a "disconnecting" progress dialog while a worker
 * thread waits for a previous process to end, then opens rdesktop. onCreate records the start
 * time, shows dialog 0 and starts the thread, which runs run(). run reads a RestartHelper from the
 * launching intent, polls until that process is gone or the time limit passes, kills it if needed,
 * and forwards two extras to rdesktop. The finally block in run finishes the screen whether or not
 * it launches, and onDestroy interrupts the thread to cut the wait short.
 */
package com.dorlatec.iitgo.rdesktop;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.Process;
import android.util.Log;
import android.view.Window;
import android.widget.FrameLayout;

import com.dorlatec.iitgo.R;

public class BackgroundActivity extends Activity implements Runnable {
    public static final int REQUEST_CODE = BackgroundActivity.class.hashCode();

    /**
     * Worker thread running run(); onDestroy interrupts it, and run clears it once the wait is
     * over.
     */
    Thread self;
    private static final long FINISH_TIMEOUT = 10 * 1000; // 10 sec
    /**
     * Set in onCreate, so the 10 second limit counts from screen creation, including the time
     * taken to start the thread.
     */
    long startTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startTime = System.currentTimeMillis();
        requestWindowFeature(Window.FEATURE_NO_TITLE); // no title bar

        FrameLayout fakeLayout = new FrameLayout(this) {{
            // hide layout
            setBackgroundColor(Color.TRANSPARENT);
        }};

        setContentView(fakeLayout);
        Bundle args = new Bundle();
        args.putString("msg", getResources().getString(R.string.dlg_disconnecting));
        // onCreateDialog builds dialog 0 from the "msg" argument; without that argument no dialog
        // is created.
        showDialog(0, args);
        self = new Thread(this);
        self.start();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            removeDialog(0);
        } catch (Exception ignored) {}
        Thread thread = self;
        // Interrupting ends the poll loop or throws out of a sleep, so run skips the launch and
        // only finishes.
        if (thread != null) thread.interrupt();
    }

    public void run() {
        try {
            Intent intent = getIntent();
            RestartHelper helper = intent.getParcelableExtra(RestartHelper.PREF_RESTART_HELPER);
            int pid = helper.getPid();
            // A pid equal to this process means there is nothing to wait for, so run goes straight
            // to finish without starting rdesktop.
            if (pid != Process.myPid()) {
                long t = System.currentTimeMillis();
                if (pid != -1) {
                    // wait for the previous process to exit, then kill it if still alive
                    while (((t - startTime) < FINISH_TIMEOUT) && !Thread.currentThread ().isInterrupted() && helper.isAlive()) {
                        Thread.sleep(500);
                        t = System.currentTimeMillis();
                    }
                    if (helper.isAlive()) {
                        helper.kill();
                    }
                    // If the thread was interrupted, this sleep throws at once and rdesktop is not
                    // started.
                    Thread.sleep(1000);
                    // Clearing self keeps a later onDestroy from interrupting the thread while it
                    // launches rdesktop.
                    self = null;
                }
                intent = new Intent(getBaseContext(),
                        rdesktop.class);
                
                // The extras come from getIntent() because intent now holds the new intent.
                intent.putExtra("com.dorlatec.saveAccount", (Parcelable) getIntent().getParcelableExtra("com.dorlatec.saveAccount"));
                intent.putExtra("com.dorlatec.accountSettings", (Parcelable) getIntent().getParcelableExtra("com.dorlatec.accountSettings"));
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                
                startActivity(intent);
            }
        } catch (InterruptedException e) {
            Log.w(Config.TAG, e);
        } finally {
        	Log.v("finish", "finishing BackgroundActivity 109");
            // Runs on success, on interrupt and on the same-pid path, so the screen always closes.
            finish();
        }
    }


    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog = null;

        switch (id) {
            case 0:
                String msg;
                if (args != null && (msg = args.getString("msg")) != null) {
                    // Indeterminate and cancelable; cancelling it finishes the activity, and
                    // onDestroy then interrupts the worker.
                    dialog = ProgressDialog.show(this, "", msg, true, true, new DialogInterface.OnCancelListener () {
                        public void onCancel(final DialogInterface dialog) {
                        	Log.v("finish", "finishing BackgroundActivity 124");
                            finish();
                        }
                    });
                    // Touches outside the dialog do not cancel it.
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialog) {

                        }
                    });
                }
            break;
            default:
                // Any other id yields null.
                dialog = null;
        }
        return dialog;
    }
}
