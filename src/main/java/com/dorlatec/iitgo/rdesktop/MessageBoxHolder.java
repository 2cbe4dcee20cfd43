/*
 * Carries a message dialog's state along with the Handler that its button clicks post their result
 * to.
 */
package com.dorlatec.iitgo.rdesktop;

import android.os.Bundle;
import android.os.Handler;

class MessageBoxHolder extends DialogHolder {

    /**
     * Set by the helper thread in showMessageDialog after the holder is built. While it is null, a
     * click only dismisses the dialog.
     */
    Handler loopHandler;

    public MessageBoxHolder(ActivityHolder act, int id, Bundle data) {
        this(act, id, data, null);
    }

    public MessageBoxHolder(ActivityHolder act, int id, Bundle data, Handler loopH) {
        super(act, id, data);
        loopHandler = loopH;
    }
}
