/*
 * Tests the running session's controls: toolbar buttons, the key bar and function keys, taps, the
 * terminate path with BackgroundActivity in its own process, leaving with Home, and the host's
 * service messages answered in alert dialogs. Actions go through click, which finds the shown view
 * with an id, and touch, a down and an up at one point. Results are read from the host's event
 * log, the locator's requests or the activity's finishing state. answer waits for an alert with
 * the expected text before pressing a button, so a test never answers a dialog that has not yet
 * appeared.
 */
package com.dorlatec.iitgo.rdesktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Process;
import android.preference.PreferenceManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dorlatec.iitgo.R;
import com.dorlatec.iitgo.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

/** The session screen's controls, the host's messages, and leaving the session. */
@RunWith(RobolectricTestRunner.class)
public class SessionControlsTest extends SessionTestBase {

    /**
     * Starts from session 0 with the 16-bit desktop already sent.
     */
    private void connected() throws Exception {
        openSession(0);
        waitFor(() -> host.events().contains("sent the desktop (16 bit)"));
    }

    /** Clicks the view with that id that is on the screen (each toolbar variant has its own). */
    private void click(int id) {
        View view = AppRunner.shown(launcher.get().getWindow().getDecorView(), id);
        // Fails at once if no shown view has the id, for example while the toolbar is still rolled
        // up.
        assertTrue(view != null);
        view.performClick();
    }

    private void touch(float x, float y) {
        View frame = launcher.get().getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same point, which the session takes as a tap.
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private void answer(int messageId, int button) throws InterruptedException {
        String message = ui.getString(messageId);
        // Runs of whitespace in the dialog's text become single spaces before the compare, so line
        // breaks in the message do not matter.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                        .replaceAll("\\s+", " ")));
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    }

    @Test
    public void toolbarControlsReachTheHost() throws Exception {
        connected();
        click(R.id.toolbar_knob); // rolls the toolbar down
        click(R.id.cad_btn);
        waitFor(() -> host.events().contains("ctrl-alt-del"));

        // With the mouse button pressed first, the tap arrives as mask 4 instead of a plain tap's
        // mask 1, at the same host point 400,152.
        click(R.id.mouse_btn); // the next tap is a right click
        touch(160, 200);
        waitFor(() -> host.events().contains("pointer mask 4 at 400,152"));

        click(R.id.keyboard_btn); // the keyboard with its key bar
        ViewGroup keybar = (ViewGroup) launcher.get().keybar;
        waitFor(() -> keybar.getVisibility() == View.VISIBLE);
        keybar.getChildAt(2).performClick(); // Ctrl latch
        keybar.getChildAt(0).performClick(); // Esc
        waitFor(() -> host.events().contains("key down 0xff1b"));
        // indexOf gives the first such event, so the check is that Ctrl went down before Esc.
        int ctrl = host.events().indexOf("key down 0xffe3");
        assertTrue(ctrl >= 0 && ctrl < host.events().indexOf("key down 0xff1b"));

        keybar.getChildAt(10).performClick(); // More: the function keyboard
        ViewGroup functionKeys = (ViewGroup) launcher.get().moreKeyboard;
        waitFor(() -> functionKeys.getVisibility() == View.VISIBLE);
        functionKeys.getChildAt(2).performClick(); // F1, after the backdrop and Esc
        waitFor(() -> host.events().contains("key down 0xffbe"));
    }

    @Test
    public void terminateEndsTheSessionAndLogsOut() throws Exception {
        connected();
        click(R.id.toolbar_knob);
        click(R.id.disconnect_btn);
        // The disconnect button first shows the terminate choice, which has to be on screen before
        // it can be clicked.
        waitFor(() -> AppRunner.shown(launcher.get().getWindow().getDecorView(), R.id.terminate) != null);
        click(R.id.terminate);
        waitFor(() -> launcher.get().isFinishing());
        waitFor(() -> locator.requests().contains("GET /iServer/html/logout.php"));
        waitFor(() -> host.events().contains("client said goodbye") || host.events().contains("session closed by the client"));

        // BackgroundActivity, in its own process, starts rdesktop anew with the account once this process is gone
        Intent handedOn = shadowOf(launcher.get()).getNextStartedActivity(); // the latest
        assertEquals(BackgroundActivity.class.getName(), handedOn.getComponent().getClassName());
        ActivityController<BackgroundActivity> background =
                Robolectric.buildActivity(BackgroundActivity.class, ProcessShadow.handedOn(handedOn));
        ProcessShadow.createIn(handedOn.getComponent(), background::setup);
        // Read after createIn has restored the calling thread, so this is the main process's pid,
        // the one expected to be killed below.
        int pid = Process.myPid();
        // Destroying the session activity ends this process; only after that does
        // BackgroundActivity start rdesktop.
        launcher.pause().stop().destroy();
        waitFor(() -> shadowOf(background.get()).peekNextStartedActivity().getComponent().getClassName()
                .equals(rdesktop.class.getName()));
        assertTrue(ShadowProcess.wasKilled(pid));
        Intent again = shadowOf(background.get()).peekNextStartedActivity();
        // The restarted rdesktop must get both the saved account and its settings as extras.
        assertNotNull(again.getParcelableExtra("com.dorlatec.saveAccount"));
        assertNotNull(again.getParcelableExtra("com.dorlatec.accountSettings"));
    }

    @Test
    public void homeKeepsTheSessionUnlessTheOptionsSayDisconnectInTheBackground() throws Exception {
        connected();
        // Home: leave, pause and stop, then come back; a tap afterwards still reaches the host, so
        // the session survived.
        launcher.userLeaving().pause().stop();
        launcher.restart().resume();
        touch(160, 200);
        waitFor(() -> host.events().contains("pointer mask 1 at 400,152"));
        assertFalse(launcher.get().isFinishing());

        launcher.pause();
        // commit writes the option synchronously, while the activity is paused and before it
        // resumes.
        PreferenceManager.getDefaultSharedPreferences(ui).edit().putBoolean("disconnect_on_background", true).commit();
        launcher.resume();
        launcher.userLeaving().pause();
        // Now leaving finishes at once, and the next activity is rdesktop with quit set.
        assertTrue(launcher.get().isFinishing());
        Intent next = shadowOf(launcher.get()).peekNextStartedActivity(); // closes the app, no restart
        assertEquals(rdesktop.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("quit", false));
    }

    @Test
    public void aTimeoutWarningAnsweredYesKeepsTheSessionAndNoEndsIt() throws Exception {
        connected();
        host.serviceMessage(Host.TIMEOUT_WARNING);
        answer(R.string.err_timeout_warning, AlertDialog.BUTTON_POSITIVE);
        // After yes, the test waits for a pointer event to reach the host and checks that the
        // activity is not finishing.
        waitFor(() -> host.events().stream().anyMatch(e -> e.startsWith("pointer")));
        assertFalse(launcher.get().isFinishing());

        host.serviceMessage(Host.TIMEOUT_WARNING);
        answer(R.string.err_timeout_warning, AlertDialog.BUTTON_NEGATIVE);
        waitFor(() -> launcher.get().isFinishing());
    }

    @Test
    public void aSharedSessionGoesOnWhenTheUserAgrees() throws Exception {
        // Session 7 asks whether to join a shared session; after yes the desktop is sent and sound
        // stays off.
        openSession(7);
        answer(R.string.err_shared, AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> host.events().contains("sent the desktop (16 bit)"));
        assertFalse(launcher.get().options.soundEnabled);
    }

    @Test
    public void aKeepAliveWithAReasonEndsTheSessionWithItsMessage() throws Exception {
        locator.endSessions(2);
        openSession(0);
        answer(R.string.err_session_expired, AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> launcher.get().isFinishing());
    }
}
