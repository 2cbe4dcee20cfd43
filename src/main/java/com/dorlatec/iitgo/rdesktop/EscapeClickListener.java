/*
 * Click handler that sends Escape to the remote session. It returns early until keyboard.v.vc and
 * its rfb both exist.
 */
package com.dorlatec.iitgo.rdesktop;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;

class EscapeClickListener implements View.OnClickListener {
    final KeyboardUtil keyboard;
    EscapeClickListener(KeyboardUtil _keyboard) {
        keyboard = _keyboard;
    }

    @Override
    public void onClick(View v) {
        if (keyboard.v.vc == null ||
                keyboard.v.vc.rfb == null) {
            return;
        }
        long time = SystemClock.uptimeMillis();
        KeyEvent evDown = new KeyEvent(time, time, 0, 0xff1b/*XK_Escape*/, 0, 0x200, 0, 0);
        keyboard.v.vc.processLocalKeyEvent(evDown);
        // changeAction copies the down event's code, time and meta flags (0x200), so the key-up
        // matches the key-down.
        keyboard.v.vc.processLocalKeyEvent(KeyEvent.changeAction(evDown, KeyEvent.ACTION_UP));
    }
}
