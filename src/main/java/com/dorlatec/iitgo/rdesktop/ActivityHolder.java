/*
 * Lets worker threads run code against the current rdesktop activity even while no activity is
 * attached. Actions that arrive with no activity are queued in pendingActions and replayed by
 * setActivity, which also carries out a deferred finish. Waiting callers block on the sync
 * monitor, which setActivity and Action.run wake with notifyAll. The holder also tracks
 * connection, login and finish state, a map of dialogs keyed by id, and one worker thread.
 */
package com.dorlatec.iitgo.rdesktop;

import android.app.Application;
import android.content.res.Resources;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivityHolder {
    public static final String PREF_ACTIVITY_HOLDER = "com.dorlatec.activityHolder";
    
    private Application application;
    private rdesktop activity;
    /**
     * Monitor guarding activity, pendingActions, pendingFinish and workerThread. The waiting
     * methods release it inside wait() so that Action.run on the UI thread can take it.
     */
    private Object sync = new Object();
    /**
     * Holds actions waiting for an activity, plus UI actions that have been posted but have not
     * yet run.
     */
    private List<Action> pendingActions = new ArrayList<Action>();
    private boolean pendingFinish = false;
    private boolean finished = false;
    private boolean connected = false;
    /**
     * Set by setConnected; AudioThread tests the audio feature bit here.
     */
    private int featuresMask = 0;
    private boolean loggedIn = false;
    private Thread workerThread = null;
    private boolean inBackground = false;
    public Map<Integer, DialogHolder> dialogList = null;
    Options options;


    public ActivityHolder(rdesktop activity) {
        this.activity = activity;
        this.application = activity.getApplication();
        dialogList = new HashMap<Integer, DialogHolder>();
        this.options = activity.options;
    }

    public void setOptions(Options options) {
        this.options = options;
    }

    public Options getOptions() {
        return options;
    }

    public boolean isActive() {
        synchronized (sync) {
            return activity != null;
        }
    }

    public void setInBackground(boolean inBackground) {
        this.inBackground = inBackground;
    }

    public boolean isInBackground() {
        return inBackground;
    }

    public Application getApplication() {
        return application;
    }

    public Resources getResources() {
        return application.getResources();
    }

    /**
     * Ignored while an activity is already set, so clearActivity must come first. Queued actions
     * are copied out and the list is cleared before replay. Each then runs on this thread with
     * caller -1, so Action.run performs it directly under the lock already held here.
     */
    public void setActivity(rdesktop activity) {
        synchronized (sync) {
            if (this.activity != null)
                return;
            
            this.activity = activity;
            if (pendingActions.size() > 0) {
                Action[] actions = new Action[pendingActions.size()];
                actions = pendingActions.toArray(actions);
                pendingActions.clear();
                for (Action action : actions) {
                    action.setCallerThread(-1);
                    action.run();
                }
            }
            // A finish requested while no activity was attached is carried out now, unless the new
            // activity is already finishing.
            if (pendingFinish && !this.activity.isFinishingApplication()) {
                this.activity.finishApplication();
            }
            pendingFinish = false;
            // Wakes callers blocked in performActionAndWait or performUIActionAndWait.
            sync.notifyAll();
        }
    }

    public void clearActivity() {
        synchronized (sync) {
            activity = null;
        }
    }

    /**
     * With an activity set, the action runs at once on the calling thread and under the lock.
     * Otherwise it stays queued until setActivity replays it.
     */
    public void performAction(Action action) {
        synchronized (sync) {
            if (activity != null) {
                action.perform(activity);
            } else {
                pendingActions.add(action);
                rdesktop.printStack();
            }
        }
    }

    /**
     * Wraps the callback so that InterruptedException is dropped and any other exception is logged
     * instead of escaping to the caller or the UI thread.
     */
    public void performAction(final ActivityAction aa) {
        performAction(new Action(this) {
            @Override
            protected void perform(rdesktop activity) {
                try {
                    aa.perform(activity);
                } catch (InterruptedException ignore) {
                } catch (Exception e) {
                    Log.e(Config.TAG, e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Like performAction, but with no activity the caller blocks until an activity is set, the
     * holder is finished or the thread is interrupted. A thread that is already interrupted
     * returns without queuing.
     */
    public void performActionAndWait(Action action) {
        synchronized (sync) {
            if (activity != null) {
                action.perform(activity);
            } else {
                if (Thread.currentThread().isInterrupted())
                    return;

                pendingActions.add(action);
                rdesktop.printStack();

                // wait releases sync so setActivity can run on another thread. The loop re-checks
                // activity because wait also returns on the 2-second timeout.
                do {
                    try {
                        sync.wait(2000);
                    } catch (InterruptedException e) {
                        Log.w(Config.TAG, e);
                        break;
                    }
                    // action.activityHolder is this holder, so waiting stops once the application
                    // finishes; the action then stays queued.
                    if (action.activityHolder.isFinished())
                        break;
                } while (activity == null);
            }
        }
    }

    public void performActionAndWait(final ActivityAction aa) {
        performActionAndWait(new Action(this) {
            @Override
            protected void perform(rdesktop activity) {
                try {
                    aa.perform(activity);
                } catch (InterruptedException ignore) {
                } catch (Exception e) {
                    Log.e(Config.TAG, e.getMessage(), e);
                }
            }
        });
    }

    /**
     * The action is queued first so that setActivity will run it if no activity is set.
     * runOnUiThread runs it immediately when called on the UI thread, and then it is done and
     * dequeued here. Otherwise Action.run dequeues it on the UI thread once this method releases
     * sync.
     */
    public void performUIAction(Action action) {
        synchronized (sync) {
            pendingActions.add(action);
            if (activity != null) {
                activity.runOnUiThread(action);
                if (action.isDone())
                    pendingActions.remove(action);
            }
        }
    }

    public void performUIAction(final ActivityAction aa) {
        performUIAction(new Action(this) {
            @Override
            protected void perform(rdesktop activity) {
                try {
                    aa.perform(activity);
                } catch (InterruptedException ignore) {
                } catch (Exception e) {
                    Log.e(Config.TAG, e.getMessage(), e);
                }
            }
        });
    }


    /**
     * Queues the action the same way as performUIAction, then blocks until the action reports
     * done. wait releases sync so the posted Action.run can take it, perform and call notifyAll.
     * The 2-second timeout re-checks done and interruption.
     */
    public void performUIActionAndWait(Action action) {
        synchronized (sync) {
            pendingActions.add(action);
            if (activity != null) {
                activity.runOnUiThread(action);
                if (action.isDone())
                    pendingActions.remove(action);
            }
            while (!action.isDone()) {
                if (Thread.currentThread().isInterrupted())
                    break;
                try {
                    sync.wait(2000);
                } catch (InterruptedException e) {
                    Log.w(Config.TAG, e);
                    break;
                }
            }
        }
    }

    public void performUIActionAndWait(final ActivityAction aa) {
        performUIActionAndWait(new Action(this) {
            @Override
            protected void perform(rdesktop activity) {
                try {
                    aa.perform(activity);
                } catch (InterruptedException ignore) {
                } catch (Exception e) {
                    Log.e(Config.TAG, e.getMessage(), e);
                }
            }
        });
    }

    @FunctionalInterface
    public interface ActivityAction {
        void perform(rdesktop activity) throws Exception;
    }

    /**
     * Runnable wrapper that records the id of the thread that created it. run() passes the
     * holder's current activity to perform and then marks the action done.
     */
    public abstract static class Action implements Runnable {
        private static final int DEBUG = 0;
        private static int actionSeqNum = 1;
        private boolean done = false;
        private long callerThread = -1;
        private ActivityHolder activityHolder;
        private int actionNum;

        public Action(ActivityHolder activityHolder) {
            this.activityHolder = activityHolder;
            this.callerThread = Thread.currentThread().getId();
        }

        public void run() {
            long curThread = Thread.currentThread().getId();
            // On the creating thread, or with caller -1 set by setActivity, it performs directly
            // without taking sync, since the caller already holds it. On any other thread, such as
            // the UI thread for a posted action, it takes sync, dequeues itself, performs and
            // wakes the waiters.
            if (callerThread == -1 || callerThread == curThread) {
                perform(activityHolder.activity);
                this.done = true;
            } else {
                synchronized (activityHolder.sync) {
                    activityHolder.pendingActions.remove(this);
                    perform(activityHolder.activity);
                    this.done = true;
                    activityHolder.sync.notifyAll();
                }
            }
        }

        public void setCallerThread(long callerThread) {
            this.callerThread = callerThread;
        }

        public boolean isDone() {
            return done;
        }

        public String toString() {
            return super.toString();
        }

        protected abstract void perform(rdesktop activity);
    }

    /**
     * Once true, the result stays true. While false and an activity is set, it is refreshed under
     * the lock from activity.isFinishingApplication(). The unlocked first check keeps the finished
     * case cheap.
     */
    public boolean isFinished() {
        if (!finished) {
            synchronized (sync) {
                if (activity != null) {
                    if (!finished) {
                        finished = activity.isFinishingApplication();
                    }
                }
            }
        }
        return finished;
    }

    public void setFinished() {
        finished = true;
    }

    /**
     * Runs at most once. With no activity attached, the finish is deferred to setActivity through
     * pendingFinish.
     */
    public void finishApplication() {
        synchronized (sync) {
            if (finished)
                return;
            finished = true;
            if (activity != null)
                activity.finishApplication();
            else
                pendingFinish = true;
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public int getFeaturesMask() {
        return featuresMask;
    }

    /**
     * Nothing in this class sets connected back to false.
     */
    public void setConnected(int featuresMask) {
        this.connected = true;
        this.featuresMask = featuresMask;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public void setLoggedIn() {
        this.loggedIn = true;
    }

    /**
     * A live dialog with the same id wins and is returned in place of the new one, while a
     * dismissed one is replaced. The map is changed under its own lock.
     */
    public DialogHolder addDialog(DialogHolder dialog) {
        int id = dialog.getId();
        DialogHolder existedDialog;
        synchronized (dialogList) {
            existedDialog = dialogList.get(id);
            if (existedDialog != null) {
                if (existedDialog.isDismissed())
                    dialogList.remove(id);
                else
                    return existedDialog;
            }
            dialogList.put(id, dialog);
        }
        if (existedDialog != null && !existedDialog.isDismissed())
            existedDialog.dismiss();
        return dialog;
    }

    /**
     * Removes the dialog under the map lock and dismisses it outside the lock. Unknown ids are
     * ignored.
     */
    public void dismissDialog(int id) {
        DialogHolder dialog;
        synchronized (dialogList) {
            dialog = dialogList.get(id);
            if (dialog == null)
                return;
            dialogList.remove(id);
        }
        dialog.dismiss();
    }

    /**
     * Returns null rather than an empty array when no dialogs are held. The array is a snapshot
     * taken under the lock.
     */
    public DialogHolder[] getDialogList() {
        synchronized (dialogList) {
            DialogHolder[] dialogs = null;
            int count = dialogList.size();
            if (count > 0) {
                dialogs = new DialogHolder[count];
                dialogList.values().toArray(dialogs);
            }
            return dialogs;
        }
    }

    /**
     * Also returns null when the map is empty. Key order follows the HashMap, not the order in
     * which dialogs were added.
     */
    public Integer[] getDialogNums() {
        synchronized (dialogList) {
            Integer[] nums = null;
            int count = dialogList.size();
            if (count > 0) {
                nums = new Integer[count];
                dialogList.keySet().toArray(nums);
            }
            return nums;
        }
    }

    /**
     * Allows one live worker at a time, so a call while the previous thread is alive is ignored.
     * The thread is created under the lock but started after the lock is released.
     */
    public void startWorkerThread(Runnable worker) {
        Thread thread;
        synchronized (sync) {
            if (workerThread != null && workerThread.isAlive())
                return;
            thread = workerThread = new Thread(worker);
        }
        thread.start();
    }

    /**
     * Interrupts a live worker without joining it and then forgets it, so startWorkerThread can
     * start a new worker before the old one ends.
     */
    public void stopWorkerThread() {
        synchronized (sync) {
            if (workerThread != null && workerThread.isAlive())
                workerThread.interrupt();
            workerThread = null;
        }
    }

}
