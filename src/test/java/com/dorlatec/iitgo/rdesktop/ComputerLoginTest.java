/*
 * Tests signing in to a computer from the list, from the account login up to the point where
 * UIScreens finishes and hands the session over. signIn logs in as alice, opens a computer's
 * password screen and submits a password. handedOver then waits for the activity to finish and
 * takes the ConnectionInfo out of the RetState in its result Intent. The tests cover a right
 * password, a wrong one, a saved login that skips the password screen, and a second-factor code.
 */
package com.dorlatec.iitgo.rdesktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.dorlatec.iitgo.R;
import com.dorlatec.iitgo.stubs.Totp;
import com.dorlatec.iitgo.util.ConnectionInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Signing in to a listed computer, up to the hand-over of the session to rdesktop. */
@RunWith(RobolectricTestRunner.class)
public class ComputerLoginTest extends UiTestBase {

    /**
     * The hand-over counts only if the activity finishes with RESULT_OK and the connection info
     * passes its own isValid check.
     */
    private ConnectionInfo handedOver() throws InterruptedException {
        waitFor(() -> ui.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(ui).getResultCode());
        // RetState is read back as a Parcelable extra under the "com.dorlatec.retState" key.
        RetState state = shadowOf(ui).getResultIntent().getParcelableExtra("com.dorlatec.retState");
        assertTrue(state.connectionInfo.isValid());
        return state.connectionInfo;
    }

    private void signIn(String nickname, String password) throws InterruptedException {
        login("alice", "secret");
        waitFor(() -> shown() == screen(R.id.computerListScreen));
        tapComputer(nickname);
        waitFor(() -> shown() == screen(R.id.comppasswordScreen));
        type(R.id.comppasswordScreen, R.id.password_input, password);
        tap(R.id.comppasswordScreen, R.id.go_btn);
    }

    @Test
    public void rightPasswordHandsTheSessionOver() throws Exception {
        signIn("Office PC", "pw1");
        ConnectionInfo info = handedOver();
        // The session is expected to point at the loopback address and at the port that hostPort()
        // reports.
        assertEquals("127.0.0.1", info.userIpAddress);
        assertEquals(hostPort(), info.directPort);
        assertEquals("bob", info.username);
        assertEquals("Office PC", info.computerName);
    }

    @Test
    public void wrongPasswordShowsTheFailedState() throws Exception {
        signIn("Office PC", "nope");
        // Index 1 of comp_password_msgs is the text the password screen shows after a failed
        // attempt.
        String failed = ui.getResources().getStringArray(R.array.comp_password_msgs)[1];
        waitFor(() -> ((TextView) view(R.id.comppasswordScreen, R.id.text_please_enter)).getText().toString().equals(failed));
        // After a failure the activity stays open, so the user can try again.
        assertTrue(!ui.isFinishing());
    }

    @Test
    public void savedLoginSkipsThePasswordScreen() throws Exception {
        login("alice", "secret");
        waitFor(() -> shown() == screen(R.id.computerListScreen));
        // This taps the row's login_info control rather than the row itself, which opens the
        // saved-login screen for Office PC.
        list().getChildAt(3).findViewById(R.id.login_info).performClick(); // Office PC
        waitFor(() -> shown() == screen(R.id.loginInfoScreen));
        type(R.id.loginInfoScreen, R.id.complogin_input_password, "pw1");
        tap(R.id.loginInfoScreen, R.id.save_btn);
        waitFor(() -> shown() == screen(R.id.computerListScreen));
        tapComputer("Office PC");
        assertEquals("Office PC", handedOver().computerName);
        // The password screen's view was never attached, which shows the saved password was used
        // directly.
        assertNull(screen(R.id.comppasswordScreen).getView().getParent());
    }

    @Test
    public void wrongSecondFactorIsRefusedAndTheRightOneGoesOn() throws Exception {
        signIn("Home PC", "pw2");
        waitFor(() -> shown() == screen(R.id.googleAuthScreen));
        // "000000" is refused, and the screen shows google_auth_failed_msg.
        type(R.id.googleAuthScreen, R.id.code_input, "000000");
        tap(R.id.googleAuthScreen, R.id.go_btn);
        String refused = ui.getString(R.string.google_auth_failed_msg);
        waitFor(() -> ((TextView) view(R.id.googleAuthScreen, R.id.text_please_enter)).getText().toString().equals(refused));
        // Totp.code derives the code valid at the current time from the same secret, so the second
        // try is accepted.
        type(R.id.googleAuthScreen, R.id.code_input, Totp.code("JBSWY3DPEHPK3PXP", System.currentTimeMillis()));
        tap(R.id.googleAuthScreen, R.id.go_btn);
        assertEquals("Home PC", handedOver().computerName);
    }
}
