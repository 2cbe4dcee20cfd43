package com.dorlatec.iitgo.rdesktop;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.preference.ListPreference;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.dorlatec.iitgo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The session's options: special keys, refresh, colour depth, monitor and password changes. */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest extends SessionTestBase {

    /**
     * Opens session 0 and waits for the host to report the 16-bit desktop, the state these tests
     * start from.
     */
    private void connected() throws Exception {
        openSession(0);
        waitFor(() -> host.events().contains("sent the desktop (16 bit)"));
    }

    private void sendKey(int position) throws Exception {
        open();
        clickPreference("special_keys");
        // The keys are the first list in the latest dialog's views; performItemClick at a position
        // chooses that entry.
        ListView keys = AppRunner.firstList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        keys.performItemClick(null, position, position);
        back();
    }

    @Test
    public void aSpecialKeyAndAFunctionKeyReachTheHost() throws Exception {
        connected();
        sendKey(0); // Ctrl+Alt+Del
        waitFor(() -> host.events().contains("ctrl-alt-del"));
        sendKey(5); // F1
        waitFor(() -> host.events().contains("key down 0xffbe"));
    }

    @Test
    public void refreshAsksForAFullUpdate() throws Exception {
        connected();
        // Counts the requests already made, so a full update asked for while connecting is not
        // taken for the refresh's; the test passes only when the count grows.
        int before = (int) host.events().stream().filter(e -> e.equals("full update requested")).count();
        open();
        clickPreference("refresh");
        back();
        waitFor(() -> host.events().stream().filter(e -> e.equals("full update requested")).count() > before);
    }

    @Test
    public void thirtyTwoBitColoursChangeThePixelFormatAndTheNextUpdate() throws Exception {
        connected();
        open();
        ((ListPreference) options.get().findPreference("color_depth")).setValue("32");
        // The value is set on the preference directly, then the options screen is left with a back
        // press and the session screen with back.
        options.get().onBackPressed();
        back();
        // render applies the new format on its own thread once the input is idle
        for (int i = 0; i < 200 && !host.events().contains("sent the desktop (32 bit)"); i++) {
            Thread.sleep(50);
        }
        waitFor(() -> host.events().contains("sent the desktop (32 bit)"));
        // 32-bit pixels reach the bitmap as raw R,G,B,A bytes, as on a device; where this runtime's
        // bitmaps keep B,G,R,A in memory, red and blue come out swapped.
        Bitmap probe = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        probe.copyPixelsFromBuffer(java.nio.ByteBuffer.wrap(new byte[] {(byte) 0xff, 0, 0, (byte) 0xff}));
        // True when this runtime keeps bytes as R,G,B,A: the red byte written first then reads
        // back as 0xff0000.
        boolean rgba = (probe.getPixel(0, 0) & 0xffffff) == 0xff0000;
        waitFor(() -> {
            Bitmap fb = FramebufferShadow.framebuffer();
            int[] drawn = host.pixels();
            // Samples every 997th pixel of the host's array, with i % width as the column and i /
            // width as the row.
            for (int i = 0; i < drawn.length; i += 997) {
                int p = drawn[i] & 0xffffff;
                // When the runtime swaps, red and blue of the host pixel are exchanged, so
                // 0x123456 is expected as 0x563412, with green unchanged.
                int expected = rgba ? p : (p & 0xff00) | (p >> 16) | ((p & 0xff) << 16);
                if (fb == null || (fb.getPixel(i % host.width(), i / host.width()) & 0xffffff) != expected) {
                    return false;
                }
            }
            return true;
        });
    }

    @Test
    public void aMonitorOfTheHostIsShownAndCentredOn() throws Exception {
        connected();
        host.setMonitors(2); // 400 px each, then the whole 800x480 desktop; monitor 1 is the one stored
        // With monitor 1 shown, the pointer is centred at 200,240, the middle of the left 400 by
        // 480 half.
        waitFor(() -> host.events().contains("pointer mask 0 at 200,240"));
        open();
        ((ListPreference) options.get().findPreference("monitor")).setValue("2");
        options.get().onBackPressed();
        back();
        // After choosing entry 2 the centre moves to 600,240, the middle of the right half.
        waitFor(() -> host.events().contains("pointer mask 0 at 600,240"));
        waitFor(() -> { // the right half: at 100,50 its yellow block, where the left half has a red one
            Bitmap fb = FramebufferShadow.framebuffer();
            // A framebuffer whose width is not 400 still shows the whole desktop, so it counts as
            // not yet switched.
            int p = fb == null || fb.getWidth() != 400 ? 0 : fb.getPixel(100, 50);
            // Yellow here means red and green above 0xc0 and blue below 0x40.
            return (p >> 16 & 0xff) > 0xc0 && (p >> 8 & 0xff) > 0xc0 && (p & 0xff) < 0x40;
        });
    }

    /**
     * Fills the three fields and confirms, then waits until the dialog has closed or the message
     * has moved from busy to child 1; returns null when the dialog closed and the error text when
     * it stayed open.
     */
    private String changePassword(String old, String newPassword) throws Exception {
        clickPreference("login_password");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.old_password)).setText(old);
        ((EditText) dialog.findViewById(R.id.new_password)).setText(newPassword);
        ((EditText) dialog.findViewById(R.id.new_password_confirm)).setText(newPassword);
        dialog.findViewById(android.R.id.button1).performClick(); // the message shows "busy" (child 2)
        TextView error = (TextView) dialog.findViewById(R.id.error_msg1);
        ViewAnimator message = (ViewAnimator) dialog.findViewById(R.id.psw_change_message);
        waitFor(() -> !dialog.isShowing() || message.getDisplayedChild() == 1);
        return dialog.isShowing() ? error.getText().toString() : null;
    }

    @Test
    public void aPasswordChangeNeedsTheRightOldPassword() throws Exception {
        connected();
        open();
        // The three changes run in order and each rests on the one before: the first succeeds, the
        // second reuses the old password and is refused, and the third uses the password just set.
        assertEquals(null, changePassword("pw1", "newpass1"));
        assertEquals(ui.getString(R.string.err_option_empty_or_bad_password1), changePassword("pw1", "other12"));
        assertEquals(null, changePassword("newpass1", "pw1again")); // the new one is the stored one
    }
}
