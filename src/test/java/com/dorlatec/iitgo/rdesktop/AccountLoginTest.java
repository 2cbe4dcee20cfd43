/*
 * Drives account login, the computer list and its sort, filter and logout controls through the
 * UiTestBase helpers. Screens change on the app's own threads, so each step acts and then uses
 * waitFor until the expected screen or list appears.
 */
package com.dorlatec.iitgo.rdesktop;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.dorlatec.iitgo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Account login and the computer list, against the web-service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountLoginTest extends UiTestBase {

    /**
     * Reads nicknames in adapter order, so equality checks both which computers are listed and
     * their order.
     */
    private List<String> listed() {
        ListView list = list();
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
        // After login the four computers appear A to Z by nickname.
        assertEquals(Arrays.asList("Archive", "Home PC", "Lab PC", "Office PC"), listed());
        assertEquals(locator.url(), ui.prefs_url);
    }

    @Test
    public void wrongPasswordShowsTheLoginMessageState() throws Exception {
        login("alice", "wrong");
        ViewAnimator text = (ViewAnimator) view(R.id.loginScreen, R.id.login_text);
        // The test tells a refused login apart only by login_text showing child 2, not by its
        // text.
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
        // The reorder can land after the list screen returns, so the list itself is awaited.
        waitFor(() -> listed().equals(Arrays.asList("Office PC", "Lab PC", "Home PC", "Archive")));

        view(R.id.computerListScreen, R.id.filter_btn).performClick();
        waitFor(() -> shown() == screen(R.id.compListFilter));
        ViewGroup groups = (ViewGroup) view(R.id.compListFilter, R.id.radio_group);
        for (int i = 0; i < groups.getChildCount(); i++) {
            // The Lab group is matched by its label, not its position.
            if (((TextView) groups.getChildAt(i).findViewById(R.id.text)).getText().toString().equals("Lab")) {
                groups.getChildAt(i).performClick();
            }
        }
        waitFor(() -> shown() == screen(R.id.computerListScreen));
        // Only Lab PC and Archive pass the Lab filter, and they keep the Z to A order chosen
        // before.
        waitFor(() -> listed().equals(Arrays.asList("Lab PC", "Archive")));

        view(R.id.computerListScreen, R.id.logout_btn).performClick();
        waitFor(() -> shown() == screen(R.id.loginScreen));
    }
    @Test
    public void aFailedReloadOfTheSelectedComputerKeepsTheListForTheFilter() throws Exception {
        login("alice", "secret");
        waitFor(() -> shown() == screen(R.id.computerListScreen));
        ScreenParams params = (ScreenParams) screen(R.id.computerListScreen).getParams();
        // The fourth computer is selected and the Lab filter is set directly in the params.
        params.selectedItem = params.compList[3];
        params.filterBtnText = "Lab";
        locator.stop();
        ui.mainAnimator.setDisplayedChild(screen(R.id.computerListScreen), 1);
        // No screen change marks the failed reload, so a fixed sleep gives it time.
        Thread.sleep(1500);
        view(R.id.computerListScreen, R.id.filter_btn).performClick();
        waitFor(() -> shown() == screen(R.id.compListFilter));
        ((ViewGroup) view(R.id.compListFilter, R.id.radio_group)).getChildAt(0).performClick();
        waitFor(() -> shown() == screen(R.id.computerListScreen));
        // Choosing child 0 lists all four, so the failed reload left the full list for the filter.
        assertEquals(4, listed().size());
    }
}
