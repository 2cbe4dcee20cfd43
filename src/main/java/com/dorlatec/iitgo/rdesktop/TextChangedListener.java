package com.dorlatec.iitgo.rdesktop;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Lets a lambda act as a TextWatcher: only afterTextChanged is forwarded, to onInput.
 */
@FunctionalInterface
interface TextChangedListener extends TextWatcher {
    void onInput(Editable s);

    @Override
    default void afterTextChanged(Editable s) {
        // handler used to react on text input changes
        // so it's enough to define only one overloading
        onInput(s);
    }

    /**
     * Lets a lambda be passed where a TextWatcher is expected.
     */
    static TextWatcher of(TextChangedListener x) {
        return x;
    }

    @Override
    default void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // nothing
    }

    @Override
    default void onTextChanged(CharSequence s, int start, int before, int count) {
        // nothing
    }
}
