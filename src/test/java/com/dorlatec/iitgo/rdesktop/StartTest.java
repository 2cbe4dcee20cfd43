/*
 * Checks that launching rdesktop starts UIScreens for a result, and that UIScreens, built from
 * that Intent, reaches the login screen with a visible view, name and password fields and a shown
 * go button.
 */
package com.dorlatec.iitgo.rdesktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.dorlatec.iitgo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherStartsUIScreensWithTheLoginScreen() throws Exception {
        AppRunner.giveOpenGlEs2();
        rdesktop launcher = Robolectric.buildActivity(rdesktop.class).setup().get();
        ShadowActivity.IntentForResult started = shadowOf(launcher).getNextStartedActivityForResult();
        assertNotNull(started);
        assertEquals(UIScreens.class.getName(), started.intent.getComponent().getClassName());

        // UIScreens is built from the captured Intent, as Android would start it.
        UIScreens ui = Robolectric.buildActivity(UIScreens.class, started.intent).setup().get();
        Screen login = Screen.findById(ui, R.id.loginScreen);
        // Polls at most 100 times, idling the main looper and sleeping 20 ms each round, so it
        // waits about 2 s. The assertion after the loop fails if the login screen was still not
        // displayed.
        for (int i = 0; i < 100 && ui.mainAnimator.getDisplayedChild() != login; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(ui.mainAnimator.getDisplayedChild() == login);
        View view = login.getView();
        assertEquals(View.VISIBLE, view.getVisibility());
        assertNotNull(view.findViewById(R.id.login_input_name));
        assertNotNull(view.findViewById(R.id.login_input_password));
        assertTrue(view.findViewById(R.id.login_go_btn).isShown());
    }
}
