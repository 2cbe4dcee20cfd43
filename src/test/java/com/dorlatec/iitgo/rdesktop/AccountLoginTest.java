package com.dorlatec.iitgo.rdesktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.dorlatec.iitgo.R;
import com.dorlatec.iitgo.stubs.Locator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Account login and the computer list, against the web-service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountLoginTest {

    private Locator locator;
    private UIScreens ui;

    @Before
    public void setUp() throws Exception {
        locator = new Locator(0, "../stubs/locator/data.txt");
        locator.start();
        ui = Robolectric.buildActivity(UIScreens.class).setup().get();
        waitFor(() -> shown() == screen(R.id.loginScreen));
    }

    @After
    public void tearDown() {
        locator.stop();
    }

    private Screen screen(int id) {
        return Screen.findById(ui, id);
    }

    private Screen shown() {
        return ui.mainAnimator.getDisplayedChild();
    }

    private View view(int screenId, int viewId) {
        return screen(screenId).getView().findViewById(viewId);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    private void login(String account, String password) throws InterruptedException {
        ((TextView) view(R.id.loginScreen, R.id.login_input_name)).setText(account);
        ((TextView) view(R.id.loginScreen, R.id.login_input_password)).setText(password);
        view(R.id.loginScreen, R.id.login_go_btn).performClick();
        waitFor(() -> shown() == screen(R.id.inputUrlScreen));
        ((TextView) view(R.id.inputUrlScreen, R.id.url_input)).setText(locator.url());
        view(R.id.inputUrlScreen, R.id.go_btn).performClick();
    }

    private List<String> listed() {
        ListView list = (ListView) view(R.id.computerListScreen, R.id.comp_list_view);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((ComputerState) list.getAdapter().getItem(i)).getNickname());
        }
        return names;
    }

    @Test
    public void accountLoginShowsTheAccountsComputers() throws Exception {
        login("alice", "secret");
        waitFor(() -> shown() == screen(R.id.computerListScreen));
        assertEquals(Arrays.asList("Archive", "Home PC", "Lab PC", "Office PC"), listed());
        assertEquals(locator.url(), ui.prefs_url);
    }

    @Test
    public void wrongPasswordShowsTheLoginMessageState() throws Exception {
        login("alice", "wrong");
        ViewAnimator text = (ViewAnimator) view(R.id.loginScreen, R.id.login_text);
        waitFor(() -> shown() == screen(R.id.loginScreen) && text.getDisplayedChild() == 2);
    }

    @Test
    public void sortAndFilterOrderAndNarrowTheListAndLogoutReturns() throws Exception {
        login("alice", "secret");
        waitFor(() -> shown() == screen(R.id.computerListScreen));

        view(R.id.computerListScreen, R.id.sort_btn).performClick();
        waitFor(() -> shown() == screen(R.id.compListSorting));
        ((ViewGroup) view(R.id.compListSorting, R.id.radio_group)).getChildAt(1).performClick(); // Z-A
        waitFor(() -> shown() == screen(R.id.computerListScreen));
        waitFor(() -> listed().equals(Arrays.asList("Office PC", "Lab PC", "Home PC", "Archive")));

        view(R.id.computerListScreen, R.id.filter_btn).performClick();
        waitFor(() -> shown() == screen(R.id.compListFilter));
        ViewGroup groups = (ViewGroup) view(R.id.compListFilter, R.id.radio_group);
        for (int i = 0; i < groups.getChildCount(); i++) {
            if (((TextView) groups.getChildAt(i).findViewById(R.id.text)).getText().toString().equals("Lab")) {
                groups.getChildAt(i).performClick();
            }
        }
        waitFor(() -> shown() == screen(R.id.computerListScreen));
        waitFor(() -> listed().equals(Arrays.asList("Lab PC", "Archive")));

        view(R.id.computerListScreen, R.id.logout_btn).performClick();
        waitFor(() -> shown() == screen(R.id.loginScreen));
    }
}
