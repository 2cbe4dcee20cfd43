package com.dorlatec.iitgo.rdesktop;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.dorlatec.iitgo.R;
import com.dorlatec.iitgo.stubs.Host;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** rdesktop, signed in to Office PC through UIScreens, against the host stand-in. */
public abstract class SessionTestBase extends UiTestBase {

    protected ActivityController<rdesktop> launcher;
    private ShadowActivity.IntentForResult request;
    protected Host host;

    @Override
    protected int hostPort() throws Exception {
        // The host is created on first use, because startUi asks for the port before anything else
        // exists. Port 0 lets the system pick a free one, and status 0 is not among the statuses
        // the host refuses.
        if (host == null) {
            host = new Host(0, 0);
            host.start();
        }
        return host.port();
    }

    @Override
    protected Intent launchIntent() throws Exception {
        AppRunner.giveOpenGlEs2();
        FramebufferShadow.reset();
        launcher = Robolectric.buildActivity(rdesktop.class).setup();
        // The request is kept so that openSession can route UIScreens' result back to the same
        // Intent.
        request = shadowOf(launcher.get()).getNextStartedActivityForResult();
        return request.intent;
    }

    /** Ends the session, as the user would, so that no thread of it outlives the test. */
    @After
    public void endSession() throws Exception {
        // Nothing is done when building the activity failed or it is already finishing.
        if (launcher != null && !launcher.get().isFinishing()) {
            if (launcher.get().options != null) {
                launcher.get().options.enableSound(false);
            }
            launcher.get().finishApplication(false);
            // waitFor fails the test if rdesktop is not finishing within its roughly 10 s of
            // polling.
            waitFor(() -> launcher.get().isFinishing());
        }
    }

    @After
    public void stopHost() throws Exception {
        if (host != null) {
            host.stop();
        }
    }

    /** Signs in to Office PC and hands UIScreens' result back to rdesktop, as Android does. */
    protected void openSession(int status) throws Exception {
        // The status is set before login so that the host answers this sign-in with it.
        host.setStatus(status);
        login("alice", "secret");
        waitFor(() -> shown() == screen(R.id.computerListScreen));
        tapComputer("Office PC");
        waitFor(() -> shown() == screen(R.id.comppasswordScreen));
        type(R.id.comppasswordScreen, R.id.password_input, "pw1");
        tap(R.id.comppasswordScreen, R.id.go_btn);
        // UIScreens finishes after the go tap. rdesktop then goes through pause, stop and restart,
        // as it would when returning to the foreground, before it receives the result and resumes.
        waitFor(() -> ui.isFinishing());
        launcher.pause().stop().restart();
        shadowOf(launcher.get()).receiveResult(request.intent, shadowOf(ui).getResultCode(), shadowOf(ui).getResultIntent());
        launcher.resume();
    }


    protected ActivityController<OptionsActivity> options;
    private ShadowActivity.IntentForResult optionsRequest;

    /** The toolbar's settings button, and OptionsActivity started from its Intent as Android does. */
    protected OptionsActivity open() throws Exception {
        android.view.View knob = AppRunner.shown(launcher.get().getWindow().getDecorView(), R.id.toolbar_knob);
        if (knob != null) {
            knob.performClick(); // rolls the toolbar down
        }
        AppRunner.shown(launcher.get().getWindow().getDecorView(), R.id.settings_btn).performClick();
        optionsRequest = shadowOf(launcher.get()).getNextStartedActivityForResult();
        // rdesktop is paused before OptionsActivity is created and stopped only after its setup,
        // which is the order of a real activity transition.
        launcher.pause();
        options = Robolectric.buildActivity(OptionsActivity.class, optionsRequest.intent).setup();
        launcher.stop();
        return options.get();
    }

    /** Hands the options' result back to rdesktop once they finish. */
    protected void back() throws Exception {
        // This needs an earlier open(); otherwise options and optionsRequest are still null.
        waitFor(() -> options.get().isFinishing());
        options.pause();
        launcher.restart();
        shadowOf(launcher.get()).receiveResult(optionsRequest.intent, shadowOf(options.get()).getResultCode(),
                shadowOf(options.get()).getResultIntent());
        launcher.resume();
        options.stop().destroy();
    }

    protected void clickPreference(String key) {
        ListView list = options.get().getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The preference is matched by identity against the adapter's rows. The click passes
            // no row view, and a key with no row fails with an AssertionError.
            if (list.getAdapter().getItem(i) == options.get().findPreference(key)) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

}
