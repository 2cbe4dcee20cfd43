package com.dorlatec.iitgo.rdesktop;

import android.os.IBinder;
import android.os.ResultReceiver;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputMethodManager;

/**
 * The device's soft keyboard answers as an input method does: it reports to the ResultReceiver
 * that it is shown or hidden (rdesktop shows its key bars only on that answer).
 */
@Implements(InputMethodManager.class)
public class SoftKeyboardShadow extends ShadowInputMethodManager {

    @Implementation
    @Override
    protected boolean showSoftInput(View view, int flags, ResultReceiver resultReceiver) {
        super.showSoftInput(view, flags, null);
        if (resultReceiver != null) {
            resultReceiver.send(InputMethodManager.RESULT_SHOWN, null);
        }
        return true;
    }

    @Implementation
    @Override
    protected boolean hideSoftInputFromWindow(IBinder windowToken, int flags, ResultReceiver resultReceiver) {
        super.hideSoftInputFromWindow(windowToken, flags, null);
        if (resultReceiver != null) {
            resultReceiver.send(InputMethodManager.RESULT_HIDDEN, null);
        }
        return true;
    }
}
