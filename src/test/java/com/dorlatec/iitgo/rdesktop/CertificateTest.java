/*
 * Tests client certificates end to end: a PKCS#12 file opened through ViewCert is installed with
 * its password, listed and deleted in UIScreens' certificate manager, and chosen on the selection
 * screen when a computer asks for one. pkcs12 makes each file with the JDK's keytool. install
 * drives ViewCert through the password and the permission grant, then starts UIScreens from the
 * Intent that ViewCert launched. Results are checked by reading the keystore through the
 * KeystoreManager singleton, not only through the views.
 */
package com.dorlatec.iitgo.rdesktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorlatec.iitgo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Collections;

/** Client certificates: installing one opened from outside, the manager, and the selection. */
@RunWith(RobolectricTestRunner.class)
public class CertificateTest extends UiTestBase {

    /** A PKCS#12 file with one key and certificate, made with the JDK's keytool. */
    private static File pkcs12(String alias, String password) throws Exception {
        // Each call gets its own temp directory, so two files with the same alias do not collide:
        // the two pkcs12("office", "secret1") calls in the first test make two separate files.
        File dir = Files.createTempDirectory("cert").toFile();
        File file = new File(dir, alias + ".p12");
        // keytool is taken from the running JDK's java.home, and -noprompt with both passwords
        // given lets it run unattended. inheritIO sends its output to the test log.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + alias,
                "-validity", "30", "-storetype", "PKCS12", "-keystore", file.getPath(),
                "-storepass", password, "-keypass", password, "-noprompt").inheritIO().start();
        // A nonzero exit fails here, before the app is handed a file that may not exist.
        assertEquals(0, p.waitFor());
        return file;
    }

    /**
     * Reads the keystore through KeystoreManager on each call, so every assertion sees the state
     * after the last install or delete.
     */
    private KeyStore keystore() {
        return SessionManager.KeystoreManager.getInstance().readKeystore();
    }

    /** Opens the file with ViewCert, enters the password, and starts UIScreens from ViewCert's Intent. */
    private void install(File file, String password) throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
        // setup() takes ViewCert through create, start and resume with the ACTION_VIEW Intent
        // pointing at the file.
        ActivityController<ViewCert> viewCert = Robolectric.buildActivity(ViewCert.class, view).setup();
        ((TextView) viewCert.get().findViewById(R.id.cert_password)).setText(password);
        viewCert.get().findViewById(R.id.go_btn).performClick();
        // the permission dialog: granted, and the activity comes back
        viewCert.pause();
        // Robolectric shows no real permission dialog, so the grant is delivered straight to the
        // activity while it is paused, as the dialog would leave it.
        viewCert.get().onRequestPermissionsResult(555, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        viewCert.resume();
        // ViewCert hands over by starting UIScreens for a result. The test checks the target class
        // and then builds that activity from the same Intent.
        Intent started = shadowOf(viewCert.get()).getNextStartedActivityForResult().intent;
        assertEquals(UIScreens.class.getName(), started.getComponent().getClassName());
        // Replaces ui, so the helpers the test calls next act on this UIScreens instance.
        ui = Robolectric.buildActivity(UIScreens.class, started).setup().get();
        waitFor(() -> shown() == screen(R.id.certManagerScreen));
    }

    @Test
    public void aCertificateIsInstalledWithItsPasswordListedAndDeleted() throws Exception {
        // With the wrong password, install still ends on the manager screen, but nothing is added
        // to the keystore.
        install(pkcs12("office", "secret1"), "wrong");
        // aliases() returns an Enumeration, so Collections.list turns it into a list for contains.
        assertFalse(Collections.list(keystore().aliases()).contains("office/office")); // named subject/issuer

        // A new file is made again rather than reused, and this time the password matches the one
        // keytool was given.
        install(pkcs12("office", "secret1"), "secret1");
        assertTrue(keystore().containsAlias("office/office"));
        // Only one certificate is installed, so it is the first and only row.
        ViewGroup rows = (ViewGroup) view(R.id.certManagerScreen, R.id.radio_group);
        assertEquals("office/office", ((TextView) rows.getChildAt(0).findViewById(R.id.text)).getText().toString());

        // Tapping the row opens a confirmation dialog, and its positive button deletes the entry.
        rows.getChildAt(0).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The row disappears only after the deletion has run, so the keystore is checked after
        // waiting for that.
        waitFor(() -> rows.getChildCount() == 0);
        assertFalse(keystore().containsAlias("office/office"));
    }

    @Test
    public void aComputerThatWantsACertificateLeadsToTheSelectionAndTheRetryGoesOn() throws Exception {
        // two certificates installed, and the service's address known with its certificate mode on
        for (String alias : new String[] {"first", "second"}) {
            // Installs both certificates directly through KeystoreManager, without going through
            // the ViewCert screens.
            assertTrue(SessionManager.KeystoreManager.getInstance().installCertificate(ui,
                    Uri.fromFile(pkcs12(alias, "secret2")), "secret2"));
        }
        // commit() writes synchronously, so the UIScreens built on the next line reads the URL and
        // the prefs_cse flag at startup.
        ui.getPreferences(0).edit().putString("prefs_url", locator.url()).putBoolean("prefs_cse", true).commit();
        ui = Robolectric.buildActivity(UIScreens.class).setup().get();
        waitFor(() -> shown() == screen(R.id.loginScreen));
        type(R.id.loginScreen, R.id.login_input_name, "carol");
        type(R.id.loginScreen, R.id.login_input_password, "carol1");
        tap(R.id.loginScreen, R.id.login_go_btn);
        waitFor(() -> shown() == screen(R.id.computerListScreen));
        // "Secure PC" is the computer whose request for a certificate leads to the selection
        // screen.
        tapComputer("Secure PC");
        waitFor(() -> shown() == screen(R.id.certSelectScreen));
        ViewGroup rows = (ViewGroup) view(R.id.certSelectScreen, R.id.radio_group);
        // Rows follow install order here, so index 1 is the second certificate.
        rows.getChildAt(1).performClick(); // "second/second"
        // The choice is stored in KeystoreManager before the retry, and the retry then reaches the
        // computer password screen.
        assertEquals("second/second", SessionManager.KeystoreManager.getInstance().getCertAlias());
        waitFor(() -> shown() == screen(R.id.comppasswordScreen));
    }
}
