/*
 * Runs a Runnable on an activity's UI thread and blocks the calling thread until it finishes, then
 * hands any failure back to the caller. The Runnable itself is the monitor: the caller holds it
 * while posting and then waits on it. The posted code sets the shared done and ex slots and
 * notifies under that same lock. doInUiThread is the variant that logs an interruption instead of
 * throwing it.
 */
package com.dorlatec.iitgo.rdesktop;

import android.app.Activity;
import android.util.Log;

public class NetDialog {


    private NetDialog(){}

    public static void doInUiThread(Activity ctx, Runnable call){
        try {
            doInUiThreadInterruptable(ctx, call);
        } catch (InterruptedException e) {
            Log.w(Config.TAG, e);
        }
    }

    public static void doInUiThreadInterruptable(final Activity ctx, final Runnable call) throws InterruptedException{
        if (ctx == null) throw new InterruptedException("ctx == null");
        final long t1 = Thread.currentThread().getId();
        final boolean[] done = new boolean[]{false};
        final Throwable[] ex = new Throwable[]{null};
        // Posting while the lock is held matters: the UI thread can enter its synchronized block
        // only once wait releases the monitor, so notifyAll cannot fire before the caller is
        // waiting.
        synchronized (call){
            ctx.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(ctx instanceof Destroyable && ((Destroyable)ctx).isDestroyed()){
                        synchronized (call){
                            done[0] = true;
                            ex[0] = new InterruptedException("destroyed");
                            call.notifyAll();
                        }
                        return;
                    }
                    final long t2 = Thread.currentThread().getId();
                    // When called from the UI thread, runOnUiThread runs this at once, so done is
                    // set first and any exception propagates straight up to the caller.
                    if(t1 == t2){
                        done[0] = true;
                        call.run();
                    }else{
                        synchronized (call){
                            try{
                                call.run();
                            }catch(Throwable t){
                                ex[0] = t;
                                Log.w(Config.TAG, t);
                            }
                            done[0] = true;
                            call.notifyAll();
                            if(ex[0] instanceof Error) throw (Error)ex[0];
                        }
                    }
                }
            });
            while(!done[0]){
                try{
                    call.wait();
                }catch(InterruptedException e){
                    throw e;
                }
            }
            if(ex[0] != null){
                if(ex[0] instanceof InterruptedException) throw (InterruptedException)ex[0];
                if(ex[0] instanceof RuntimeException) throw (RuntimeException)ex[0];
                throw new RuntimeException(ex[0]);
            }
        }
    }

}
