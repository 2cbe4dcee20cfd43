package com.dorlatec.iitgo.rdesktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.dorlatec.iitgo.R;
import com.dorlatec.iitgo.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The remote session: rdesktop, signed in through UIScreens, against the host stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest extends SessionTestBase {

    private boolean framebufferShowsTheHost() {
        Bitmap fb = FramebufferShadow.framebuffer();
        // A missing framebuffer, or one smaller than the host's desktop, means nothing is drawn
        // yet.
        if (fb == null || fb.getWidth() < host.width() || fb.getHeight() < host.height()) {
            return false;
        }
        int[] drawn = host.pixels();
        for (int y = 0; y < host.height(); y += 7) {
            for (int x = 0; x < host.width(); x += 7) {
                // In 16-bit colour only the top bits survive: bits 19..23 of red, 10..15 of green
                // and 3..7 of blue; host red 0xFF and framebuffer red 0xF8 agree, as both have top
                // five bits 11111.
                int h = drawn[y * host.width() + x], f = fb.getPixel(x, y);
                // 16-bit colour: 5, 6 and 5 bits of red, green and blue
                if (((h >> 19) & 31) != ((f >> 19) & 31) || ((h >> 10) & 63) != ((f >> 10) & 63)
                        || ((h >> 3) & 31) != ((f >> 3) & 31)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Test
    public void theSessionShowsTheHostsDesktopAndSendsKeysAndTaps() throws Exception {
        openSession(0);
        waitFor(this::framebufferShowsTheHost);

        View frame = launcher.get().getWindow().getDecorView();
        // Commits "hi" through the editor's input connection as a soft keyboard would, so the host
        // gets a down and an up for 0x68 and 0x69, the codes of h and i.
        AppRunner.findEditor(frame).onCreateInputConnection(new EditorInfo()).commitText("hi", 1);
        long t = SystemClock.uptimeMillis();
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 200, 0));
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 160, 200, 0));

        // The tap is a press with mask 1 and a release with mask 0, both at host point 400,152.
        waitFor(() -> host.events().contains("pointer mask 0 at 400,152"));
        assertTrue(host.events().containsAll(java.util.Arrays.asList(
                "key down 0x68", "key up 0x68", "key down 0x69", "key up 0x69", "pointer mask 1 at 400,152")));
        waitFor(this::framebufferShowsTheHost); // the next update shows the text and the mark
        int mark = FramebufferShadow.framebuffer().getPixel(400, 152);
        // The mark is white: ORing in the bits that 16-bit colour drops (three of red, two of
        // green, three of blue) must give 0xffffffff.
        assertEquals(0xffffffff, mark | 0x070307);

        // a hardware keyboard's Ctrl+V: Ctrl goes with the key, not a Win key
        int ctrl = KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON;
        // The Ctrl meta state travels with each key event, so Ctrl's press and release have to
        // come from that state.
        launcher.get().frame.onKeyPreIme(KeyEvent.KEYCODE_V, new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_V, 0, ctrl));
        launcher.get().frame.onKeyPreIme(KeyEvent.KEYCODE_V, new KeyEvent(t, t, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_V, 0, ctrl));
        waitFor(() -> host.events().contains("key up 0xffe3"));
        assertTrue(host.events().contains("key down 0xffe3") && !host.events().contains("key down 0xffe7"));
    }

    @Test
    public void aHostThatRefusesTheUserEndsInTheCodesMessage() throws Exception {
        // Session 3 is refused by the host; the dialog shows the not-set-up message and its OK
        // finishes the activity.
        openSession(3);
        String notSetUp = ui.getString(R.string.err_not_set_up);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && notSetUp.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> launcher.get().isFinishing());
    }
}
