/*
 * Walks the app's other screens from the login screen: about, advanced settings, the membership
 * screen for an expired computer, the proxy sign-in dialog and the offline state. Screens are
 * reached with tap and type on views looked up by screen and id, and each step waits until shown()
 * is the expected screen. The proxy test builds its own UIScreens with proxy system properties
 * set, so the dialog appears at start, and clears those properties afterwards whether or not it
 * passes.
 */
package com.dorlatec.iitgo.rdesktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ViewAnimator;

import com.dorlatec.iitgo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

import java.net.Authenticator;

/** About, advanced settings, membership status, proxy sign-in and network status. */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest extends UiTestBase {

    @Test
    public void theAboutPageShowsTheVersion() throws Exception {
        tap(R.id.loginScreen, R.id.about_btn);
        waitFor(() -> shown() == screen(R.id.about_page));
        ShadowWebView web = shadowOf((android.webkit.WebView) view(R.id.about_page, R.id.webview));
        // The page may be loaded with loadData or with a base URL, so the data is taken from
        // whichever the shadow recorded.
        String page = web.getLastLoadData() != null ? web.getLastLoadData().data : web.getLastLoadDataWithBaseURL().data;
        // The < after the version ends the match there, so a version that only begins with the
        // expected one does not pass.
        assertTrue(page.contains("Version " + ui.getString(R.string.versionName) + "<"));
        tap(R.id.about_page, R.id.close_btn);
        waitFor(() -> shown() == screen(R.id.loginScreen));
    }

    @Test
    public void theHardwareAccelerationSwitchIsStored() throws Exception {
        tap(R.id.loginScreen, R.id.settings_btn);
        waitFor(() -> shown() == screen(R.id.advancedSettingsScreen));
        CompoundButton sw = (CompoundButton) view(R.id.advancedSettingsScreen, R.id.settings_use_hardware_acceleration);
        boolean was = sw.isChecked();
        sw.performClick();
        // The stored value is read with the old state as default, so a value that was never
        // written reads as the old state and fails the check.
        assertEquals(!was, ui.getPreferences(0).getBoolean("use_hardware_acceleration", was));
    }

    @Test
    public void anExpiredComputerShowsTheMembershipScreen() throws Exception {
        // Switches the login screen to its other mode, where the computer name field shows, then
        // types a computer name and goes on.
        tap(R.id.loginScreen, R.id.to_another_mode_btn);
        waitFor(() -> view(R.id.loginScreen, R.id.login_computer_name).isShown());
        type(R.id.loginScreen, R.id.login_computer_name, "Old PC");
        tap(R.id.loginScreen, R.id.login_go_btn);
        waitFor(() -> shown() == screen(R.id.inputUrlScreen));
        type(R.id.inputUrlScreen, R.id.url_input, locator.url());
        tap(R.id.inputUrlScreen, R.id.go_btn);
        waitFor(() -> shown() == screen(R.id.membership_status_screen));
    }

    @Test
    public void theProxyDialogStoresWhatTheUserEntered() throws Exception {
        // Set before the activity is built, so UIScreens finds a proxy configured when it starts
        // and opens the proxy dialog.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "3128");
        try {
            ActivityController<UIScreens> controller = Robolectric.buildActivity(UIScreens.class).setup();
            ui = controller.get();
            // The dialog is held in a static field of UIScreens, filled once the activity has
            // started.
            waitFor(() -> UIScreens.proxyDialog != null && UIScreens.proxyDialog.isShowing());
            AlertDialog dialog = (AlertDialog) UIScreens.proxyDialog;
            ((EditText) dialog.findViewById(R.id.proxy_username)).setText("proxyuser");
            ((EditText) dialog.findViewById(R.id.proxy_password)).setText("proxypass");
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            SharedPreferences prefs = ui.getSharedPreferences("proxy_credentials_file", Context.MODE_PRIVATE);
            waitFor(() -> "proxyuser".equals(prefs.getString("pusername", null)));
            assertEquals("proxypass", prefs.getString("ppassword", null));
            assertEquals(1, prefs.getInt("proxy_status", 0));
            // The app's Authenticator answers a proxy request on port 3128 with the stored user,
            // and a server request with null.
            assertEquals("proxyuser", Authenticator.requestPasswordAuthentication("127.0.0.1", null, 3128, "http",
                    "", "basic", null, Authenticator.RequestorType.PROXY).getUserName());
            assertNull(Authenticator.requestPasswordAuthentication("127.0.0.1", null, 8181, "http",
                    "", "basic", null, Authenticator.RequestorType.SERVER));
            // The port stored is the one given in http.proxyPort.
            assertEquals(3128, prefs.getInt("pport", 0));
            // on leaving, the credentials go to the session's receiver, and only inside the app
            controller.pause();
            // Takes the first broadcast with that action; the package check shows the intent is
            // addressed to this app alone.
            Intent creds = shadowOf(ui.getApplication()).getBroadcastIntents().stream()
                    .filter(i -> "CREDS_N_CERTS".equals(i.getAction())).findFirst().get();
            assertEquals(ui.getPackageName(), creds.getPackage());
            assertEquals("proxyuser", creds.getStringExtra("pusername"));
        } finally {
            // All four proxy properties are cleared, so later tests in the same JVM run without a
            // proxy.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
    }

    @Test
    public void losingTheNetworkShowsTheOfflineLoginState() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the broadcast makes the login screen look again, and its text
        // shows child 3.
        shadowOf(cm).setActiveNetworkInfo(null);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ViewAnimator text = (ViewAnimator) view(R.id.loginScreen, R.id.login_text);
        waitFor(() -> text.getDisplayedChild() == 3);
        // A connected Wi-Fi network brings the login text back to child 0.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.CONNECTED));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> text.getDisplayedChild() == 0);
    }
}
