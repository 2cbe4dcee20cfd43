/*
 * Tests how Screen actions run: an action given with setAction and notifyAction runs on a worker
 * thread, not the main thread. A notifyAction from another thread while an action is still running
 * is not lost, and it runs on the same worker. quit() ends the loop, so UIScreens finishes with
 * RESULT_CANCELED. Robolectric's main looper does not run by itself here, so each wait idles it in
 * rounds of 20 ms, up to 250 rounds (about 5 s).
 */
package com.dorlatec.iitgo.rdesktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.dorlatec.iitgo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainAnimatorTest {

    private static void idleUntil(CountDownLatch latch) throws InterruptedException {
        for (int i = 0; i < 250 && latch.getCount() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void actionsRunOnTheWorkerAndAWakeUpDuringAnActionIsNotLost() throws Exception {
        final UIScreens ui = Robolectric.buildActivity(UIScreens.class).setup().get();
        final Screen login = Screen.findById(ui, R.id.loginScreen);
        // Posted UI work only runs when the main looper is idled, so the login screen only becomes
        // the shown child inside this loop.
        for (int i = 0; i < 250 && ui.mainAnimator.getDisplayedChild() != login; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Records the thread each action ran on, so the test can compare them at the end.
        final Thread[] ran = new Thread[2];
        final CountDownLatch firstRunning = new CountDownLatch(1);
        final CountDownLatch releaseFirst = new CountDownLatch(1);
        final CountDownLatch secondDone = new CountDownLatch(1);

        // The first action blocks until releaseFirst is counted down, which keeps the worker busy.
        login.setAction(new Runnable() {
            public void run() {
                ran[0] = Thread.currentThread();
                firstRunning.countDown();
                try {
                    releaseFirst.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        login.notifyAction();
        assertTrue(firstRunning.await(5, TimeUnit.SECONDS));

        // A second action handed over from another thread while the first still runs.
        Thread other = new Thread() {
            public void run() {
                // This hand-over comes from a third thread while the worker is still inside the
                // first action.
                login.setAction(new Runnable() {
                    public void run() {
                        ran[1] = Thread.currentThread();
                        secondDone.countDown();
                    }
                });
                login.notifyAction();
            }
        };
        other.start();
        // The 100 ms pause lets the other thread finish its notifyAction before the first action
        // is released, so the wake-up lands while the worker is busy.
        Thread.sleep(100);
        releaseFirst.countDown();
        assertTrue(secondDone.await(5, TimeUnit.SECONDS));
        assertNotSame(Looper.getMainLooper().getThread(), ran[0]);
        // Both actions running on the same thread shows that one worker runs them one after the
        // other.
        assertTrue(ran[0] == ran[1]);

        // quit() ends perform(): UIScreens finishes, with no connection made.
        login.quit();
        for (int i = 0; i < 250 && !ui.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(ui.isFinishing());
        // A cancel result shows that no connection was handed over.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(ui).getResultCode());
    }
}
