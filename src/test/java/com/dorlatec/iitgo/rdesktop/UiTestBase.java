package com.dorlatec.iitgo.rdesktop;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorlatec.iitgo.R;
import com.dorlatec.iitgo.stubs.Locator;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** UIScreens against the web-service stand-in, with the helpers the screen tests share. */
public abstract class UiTestBase {

    protected Locator locator;
    protected UIScreens ui;

    @Before
    public void startUi() throws Exception {
        // hostPort() runs before launchIntent(), and SessionTestBase relies on this order to start
        // its host before the activity exists.
        locator = new Locator(0, "../stubs/locator/data.txt", hostPort());
        locator.start();
        ui = Robolectric.buildActivity(UIScreens.class, launchIntent()).setup().get();
        waitFor(() -> shown() == screen(R.id.loginScreen));
    }

    /** The port the web service hands out for the computers' sessions. */
    protected int hostPort() throws Exception {
        // Fixed port for tests that never start a host; subclasses that do start one override
        // this.
        return 5901;
    }

    /** The Intent UIScreens is started with; null as when a test starts it alone. */
    protected Intent launchIntent() throws Exception {
        return null;
    }

    @After
    public void stopLocator() {
        locator.stop();
    }

    protected Screen screen(int id) {
        return Screen.findById(ui, id);
    }

    /**
     * Returns the screen the main animator displays, which the tests compare by identity with
     * screen(id).
     */
    protected Screen shown() {
        return ui.mainAnimator.getDisplayedChild();
    }

    protected View view(int screenId, int viewId) {
        return screen(screenId).getView().findViewById(viewId);
    }

    protected void type(int screenId, int viewId, String text) {
        ((TextView) view(screenId, viewId)).setText(text);
    }

    protected void tap(int screenId, int viewId) {
        view(screenId, viewId).performClick();
    }

    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each round advances the main looper's clock by 20 ms and also sleeps 20 ms of real time,
        // so background threads make progress. After 500 rounds, about 10 s, it gives up. A
        // condition that turns true at round 3 still gets one more idle and then the assertion.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertTrue(condition.getAsBoolean());
    }

    /** Logs in to the account, entering the stand-in's address when asked. */
    protected void login(String account, String password) throws InterruptedException {
        type(R.id.loginScreen, R.id.login_input_name, account);
        type(R.id.loginScreen, R.id.login_input_password, password);
        tap(R.id.loginScreen, R.id.login_go_btn);
        // Login returns right after tapping go on the URL screen; callers wait for the next screen
        // themselves.
        waitFor(() -> shown() == screen(R.id.inputUrlScreen));
        type(R.id.inputUrlScreen, R.id.url_input, locator.url());
        tap(R.id.inputUrlScreen, R.id.go_btn);
    }

    protected ListView list() {
        return (ListView) view(R.id.computerListScreen, R.id.comp_list_view);
    }

    /** Taps the row of the computer with that nickname. */
    protected void tapComputer(String nickname) {
        ListView list = list();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The first row whose nickname matches is tapped. getChildAt takes an index relative
            // to the first visible row and gives null for a row that is not laid out, so the click
            // then carries no view.
            if (((ComputerState) list.getAdapter().getItem(i)).getNickname().equals(nickname)) {
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
                return;
            }
        }
        throw new AssertionError("no computer " + nickname);
    }
}
