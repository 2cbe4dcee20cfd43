/*
 * Tests connecting by computer name instead of through the account's computer list, and waking an
 * offline computer. connectByName switches the login screen to name mode, enters the name, and
 * then gives the service URL on the URL screen. connectedTo waits for UIScreens to finish and
 * returns the computer name from the RetState it hands over. A known name reaches the password
 * screen, while an unknown one ends on the error page.
 */
package com.dorlatec.iitgo.rdesktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorlatec.iitgo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Connecting by computer name, and waking an offline computer up. */
@RunWith(RobolectricTestRunner.class)
public class ComputerNameTest extends UiTestBase {

    /**
     * Name mode is entered first, because the computer-name field is only shown after that tap.
     */
    private void connectByName(String name) throws InterruptedException {
        tap(R.id.loginScreen, R.id.to_another_mode_btn);
        waitFor(() -> view(R.id.loginScreen, R.id.login_computer_name).isShown());
        type(R.id.loginScreen, R.id.login_computer_name, name);
        tap(R.id.loginScreen, R.id.login_go_btn);
        waitFor(() -> shown() == screen(R.id.inputUrlScreen));
        // The URL comes from the base class's locator, so the name is looked up at the test
        // service.
        type(R.id.inputUrlScreen, R.id.url_input, locator.url());
        tap(R.id.inputUrlScreen, R.id.go_btn);
    }

    /**
     * Fails unless the activity finished with RESULT_OK and a valid ConnectionInfo.
     */
    private String connectedTo() throws InterruptedException {
        waitFor(() -> ui.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(ui).getResultCode());
        RetState state = shadowOf(ui).getResultIntent().getParcelableExtra("com.dorlatec.retState");
        assertTrue(state.connectionInfo.isValid());
        return state.connectionInfo.computerName;
    }

    @Test
    public void aComputerNameOfTheServiceReachesTheHandOver() throws Exception {
        connectByName("Office PC");
        waitFor(() -> shown() == screen(R.id.comppasswordScreen));
        // When connecting by name, the user name is typed on the password screen as well.
        type(R.id.comppasswordScreen, R.id.user_input, "bob");
        type(R.id.comppasswordScreen, R.id.password_input, "pw1");
        tap(R.id.comppasswordScreen, R.id.go_btn);
        assertEquals("Office PC", connectedTo());

        // the next start offers the name in the fill-in list, and picking it fills it in
        ui = Robolectric.buildActivity(UIScreens.class).setup().get();
        // The freshly built UIScreens starts on the login screen again.
        waitFor(() -> shown() == screen(R.id.loginScreen));
        tap(R.id.loginScreen, R.id.fillin_list_btn);
        waitFor(() -> shown() == screen(R.id.fillinListScreen));
        ((ViewGroup) view(R.id.fillinListScreen, R.id.radio_group)).getChildAt(0).performClick();
        waitFor(() -> shown() == screen(R.id.loginScreen));
        // Picking the entry fills in both the computer name and the user name saved with it.
        assertEquals("Office PC", ((TextView) view(R.id.loginScreen, R.id.login_computer_name)).getText().toString());
        assertEquals("bob", ui.prefs_userName);
    }

    @Test
    public void anUnknownNameShowsItsErrorState() throws Exception {
        connectByName("Nowhere");
        waitFor(() -> shown() == screen(R.id.error_page));
        // Index 7 of error_page_msgs is the message expected for a name the service does not know.
        String msg = ui.getResources().getStringArray(R.array.error_page_msgs)[7];
        assertEquals(msg, ((TextView) view(R.id.error_page, R.id.error_text)).getText().toString());
    }

    @Test
    public void anOfflineComputerIsWokenUpAndThenConnected() throws Exception {
        login("alice", "secret");
        waitFor(() -> shown() == screen(R.id.computerListScreen));
        // Lab PC is offline, so tapping it opens the wake-up page instead of the password screen.
        tapComputer("Lab PC");
        waitFor(() -> shown() == screen(R.id.wakingUp_page));
        // "Check now" polls the computer, and once it is up the online page offers to go on to the
        // password screen.
        tap(R.id.wakingUp_page, R.id.checknow_btn);
        waitFor(() -> shown() == screen(R.id.online_page));
        tap(R.id.online_page, R.id.go_btn);
        waitFor(() -> shown() == screen(R.id.comppasswordScreen));
        type(R.id.comppasswordScreen, R.id.password_input, "pw3");
        tap(R.id.comppasswordScreen, R.id.go_btn);
        assertEquals("Lab PC", connectedTo());
    }
}
