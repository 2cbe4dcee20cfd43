/*
 * Turns soft-keyboard input into key events given straight to one OnKeyListener instead of editing
 * any text buffer. Committed text is split into characters, each mapped through the built-in
 * keyboard's character map, and every resulting event goes out through sendKeyEvent. A single
 * backspace becomes a DEL down/up pair. sendKeyEvent is the one exit point, so every path reaches
 * the listener together with the target view.
 */
package com.dorlatec.iitgo.rdesktop;

import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;

final class RDInputConnection extends BaseInputConnection {
  View targetView;
  View.OnKeyListener onKeyListener;

  /**
   * Loaded on the first commitText call and reused for later ones.
   */
  KeyCharacterMap characterMap = null;

  public RDInputConnection(View targetView, View.OnKeyListener onKeyListener) {
    super(targetView, false);
    this.onKeyListener = onKeyListener;
    this.targetView    = targetView;
  }

  @Override
  public boolean commitText(CharSequence text, int newCursorPosition) {
    if (characterMap == null) {
        characterMap = KeyCharacterMap.load(KeyCharacterMap.BUILT_IN_KEYBOARD);
    }
    char[] chars = new char[1];
    // Each send overwrites result, so only the last event decides the return value; earlier
    // failures don't stop the loop, and empty text returns true.
    boolean result = true;
    for (int i = 0; i < text.length(); i++) {
      chars[0] = text.charAt(i);
      // Yields the key events that type this character, or null when no key sequence on that
      // keyboard produces it.
      KeyEvent[] events = characterMap.getEvents(chars);
      if (events != null) {
        for (int eventi = 0; eventi < events.length; eventi++) {
          result = sendKeyEvent(events[eventi]);
        }
      } else {
        // No key mapping for this character: send it as a character event
        KeyEvent kevt = new KeyEvent(SystemClock.uptimeMillis(),
            String.valueOf(chars), 0, 0);
        result = sendKeyEvent(kevt);
      }
    }
    return result;
  }

  @Override
  public boolean deleteSurroundingText(int leftLength, int rightLength) {
    // Only one character deleted before the cursor becomes a backspace key; any other range falls
    // back to the base class. If the down event fails, the up event is not sent.
    if (leftLength == 1 && rightLength == 0) {
      KeyEvent kevt = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
      boolean downSent = this.sendKeyEvent(kevt);
      if (!downSent) {
        return false;
      }
      KeyEvent kevt2 = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL);
      return this.sendKeyEvent(kevt2);
    } else {
      return super.deleteSurroundingText(leftLength, rightLength);
    }
  }

  @Override
  public boolean sendKeyEvent(KeyEvent event) {
    // Character events built above carry KEYCODE_UNKNOWN, so the listener must read their
    // characters from the event itself.
    return onKeyListener.onKey(targetView, event.getKeyCode(), event);
  }
}
