/*
 * Shows a modal Android alert and blocks the calling worker thread until the user presses a
 * button. The result is returned as MB_IDYES, MB_IDNO or MB_CANCEL. showMessageDialog starts a
 * helper thread with its own Looper and a Handler stored in a MessageBoxHolder. The dialog's
 * buttons, built by buildMessageBox, post the choice to that Handler, which records it and quits
 * the Looper. The helper then wakes the caller through the shared sync monitor.
 */
package com.dorlatec.iitgo.rdesktop;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.dorlatec.iitgo.R;

class MessageBox {

    /**
     * Shared counter, so each call gets a fresh dialog id starting from rdesktop.MESSAGE_DIALOG.
     */
    private static int dialogId = rdesktop.MESSAGE_DIALOG;

    /**
     * Turns each two-character sequence of a backslash followed by n into a real line break.
     * Example: the literal text a\nb becomes two lines, a and b.
     */
    static String breakLines(CharSequence text) {
        StringBuilder builder = new StringBuilder(text);
        // Starting at -1 works because a negative fromIndex is treated as 0. After each
        // replacement the search restarts at the same index, which now holds the single newline
        // character and cannot match again.
        int index = -1;
        while ((index = builder.indexOf("\\n", index)) != -1) {
            builder.replace(index, index + "\\n".length(), "\n");
        }
        return builder.toString();
    }

    /**
     * Box types choose the buttons: MB_YESNO gives Yes/No, MB_OK gives OK only, MB_CANCEL gives
     * Cancel only, and MB_OKCANCEL gives OK/Cancel.
     */
    public static final int MB_OK = 1;
    public static final int MB_YESNO = 2;
    public static final int MB_CANCEL = 3;
    public static final int MB_OKCANCEL = 4;

    /**
     * Result codes are posted to the holder's Handler. Their values overlap the type constants, so
     * MB_IDYES equals MB_OK.
     */
    public static final int MB_IDYES = 1;
    public static final int MB_IDNO = 2;

    /**
     * Any positive button reports MB_IDYES and any negative button reports MB_IDNO, whatever its
     * label. Each click dismisses the holder first and then posts to loopHandler if one is set.
     */
    public static Dialog buildMessageBox(int type, CharSequence msg, final MessageBoxHolder mbh, Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        String pos = null;
        if (type == MB_YESNO) {
            pos = activity.getResources().getString(R.string.dlg_yes);
        } else if ((type == MB_OK) || (type == MB_OKCANCEL)) {
            pos = activity.getResources().getString(R.string.dlg_ok);
        }
        String neg = null;
        if (type == MB_YESNO) {
            neg = activity.getResources().getString(R.string.dlg_no);
        } else if ((type == MB_CANCEL) || (type == MB_OKCANCEL)) {
            neg = activity.getResources().getString(R.string.dlg_cancel);
        }
        // An unknown type gives no buttons at all, so null is returned instead of a dialog that
        // could never be closed.
        if ((pos == null) && (neg == null)) {
            return null;
        }
        // setCancelable(false) means only a button can close the dialog, so the waiting thread
        // always gets a button message.
        builder.setTitle(activity.getResources().getString(R.string.app_name_header))
                .setMessage(breakLines(msg))
                .setCancelable(false);
        if (pos != null) {
            builder.setPositiveButton(pos, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    mbh.dismiss();
                    if (mbh.loopHandler != null) {
                        mbh.loopHandler.sendEmptyMessage(MB_IDYES);
                    }
                }
            });
        }
        if (neg != null) {
            builder.setNegativeButton(neg, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    mbh.dismiss();
                    if (mbh.loopHandler != null) {
                        mbh.loopHandler.sendEmptyMessage(MB_IDNO);
                    }
                }
            });
        }
        return builder.create();
    }

    /**
     * Throws InterruptedException if the activity has already finished or the caller is
     * interrupted while waiting.
     */
    public static int showMessageDialog(int type, String message, ActivityHolder activityH) throws InterruptedException {
        if (activityH.isFinished()) {
            throw new InterruptedException();
        }

        Bundle data = new Bundle();
        data.putInt("type", type);
        data.putString("message", message);
        // Shared by the caller and the helper thread. The single-element arrays let the anonymous
        // thread write back the Looper and the result.
        final Object sync = new Object();
        final Looper[] looper = new Looper[1];
        // Starts as MB_CANCEL, so a message other than yes, no or cancel ends the wait with
        // MB_CANCEL.
        final int[] result = new int[]{MB_CANCEL};
        // The caller holds sync until sync.wait() releases it. The helper's first block cannot run
        // before then, so its later notifyAll cannot fire before the caller is waiting.
        synchronized (sync) {
            int id = getNextId();
            // If the dialog id is refused, MB_CANCEL is returned without showing anything.
            if (!rdesktop.checkDialog(activityH, id)) {
                return MB_CANCEL;
            }

            final MessageBoxHolder mbh = (MessageBoxHolder) activityH.addDialog(new MessageBoxHolder(activityH, id, data));
            // The thread builds a Looper-backed Handler and shows the dialog while holding sync.
            // It runs the loop until the handler quits it, then notifies the caller.
            Thread t = new Thread() {
                public void run() {
                    synchronized (sync) {
                        Looper.prepare();
                        looper[0] = Looper.myLooper();
                        // NO and CANCEL both map to MB_IDNO. Every message quits the Looper, so a
                        // single button press ends the loop.
                        mbh.loopHandler = new Handler(looper[0], new Handler.Callback() {
                            public boolean handleMessage(Message msg) {
                                switch (msg.what) {
                                case MB_IDYES:
                                    result[0] = MB_IDYES;
                                    looper[0].quit();
                                    break;

                                case MB_IDNO:
                                case MB_CANCEL:
                                    result[0] = MB_IDNO;
                                    looper[0].quit();
                                    break;

                                default:
                                    looper[0].quit();
                                }
                                return true;
                            }
                        });
                        mbh.show();
                    }
                    // sync is free while the dialog is up, so an interrupted caller can leave.
                    Looper.loop();
                    // Taking sync again here makes the notify wait until the caller is inside
                    // sync.wait().
                    synchronized (sync) {
                        sync.notifyAll();
                    }
                }
            };
            // A second check for a finished activity, just before the helper thread starts.
            if (activityH.isFinished()) {
                throw new InterruptedException();
            }
            t.start();
            try {
                // Returns once the helper calls notifyAll after its Looper quits.
                sync.wait();
            } catch (InterruptedException ex) {
                // On interrupt, the dialog is closed and the helper's Looper is quit before the
                // exception is rethrown.
                Log.w(Config.TAG, ex);
                mbh.dismiss();
                looper[0].quit();
                throw ex;
            }
            return result[0];
        }
    }

    /**
     * Synchronized on the class, so two concurrent callers never receive the same id.
     */
    private static synchronized int getNextId() {
        return dialogId++;
    }

    final Object sync = new Object();
}
