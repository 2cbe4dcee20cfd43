/*
 * Wraps an Android managed dialog, identified by its id and optional Bundle, so that showing and
 * dismissing it through an ActivityHolder happen at most once and in order. show and dismiss share
 * one lock, set their flags first, and then block in performUIActionAndWait until the UI-side
 * callback has run. After a dismiss, show does nothing. When doDismiss runs with a live activity,
 * close drops the holder reference, so later performAction calls are ignored.
 */
package com.dorlatec.iitgo.rdesktop;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

class DialogHolder {
    private ActivityHolder activityHolder;
    private boolean dismissed = false;
    private boolean shown = false;
    private boolean closed = false;
    private int dialogId;
    private Bundle params;
    private final Object sync = new Object();
    private int seqNum;
    /**
     * Class-wide counter read and incremented under the class lock in the constructor; the first
     * instance gets 1. seqNum is only used in toString.
     */
    static int seqNumGen = 1;

    public DialogHolder(ActivityHolder holder, int dialogId, Bundle params) {
        this.dialogId = dialogId;
        this.activityHolder = holder;
        this.params = params;
        synchronized (DialogHolder.class) {
            this.seqNum = seqNumGen++;
        }
    }

    public DialogHolder(ActivityHolder holder, int dialogId) {
        this(holder, dialogId, null);
    }

    public void show() {
        rdesktop.printStack();
        synchronized(sync) {
            if (!shown && !dismissed && !closed) {
                shown = true;
                // shown is set before the UI call because doShow checks shown and closed again
                // when it runs, and skips the showDialog call if either has changed.
                activityHolder.performUIActionAndWait(this::doShow);
            }
        }
    }

    public void dismiss() {
        rdesktop.printStack();
        synchronized(sync) {
            if (!dismissed && !closed) {
                dismissed = true;
                // Clearing shown lets a show that is still pending turn into a no-op in doShow.
                shown = false;
                activityHolder.performUIActionAndWait(this::doDismiss);
            }
        }
    }

    public int getId() {
        return dialogId;
    }

    public boolean isDismissed() {
        return dismissed;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override 
    public String toString() {
        return "DialogHolder" + seqNum + "(id=" + dialogId + ")";
    }

    public void performAction(ActivityHolder.ActivityAction action) {
        if (activityHolder != null) {
            activityHolder.performAction(action);
        }
    }

    private void doDismiss(Activity activity) {
        // With a null activity nothing is closed, although dismissed is already set, so a later
        // dismiss will not retry.
        if (activity != null && !closed) {
            try {
                activity.dismissDialog(dialogId);
            } catch (IllegalArgumentException ex) {
                Log.w(Config.TAG, ex);
            }
            close();
        }
    }

    private void doShow(Activity activity) {
        if (activity != null && !closed && shown) {
            activity.showDialog(dialogId, params);
        }
    }

    private void close() {
        closed = true;
        activityHolder = null;
    }

    /**
     * Runs close when the holder is garbage collected, so the activity reference is released even
     * if dismiss never ran.
     */
    protected void finalize() {
        close();
    }
}
