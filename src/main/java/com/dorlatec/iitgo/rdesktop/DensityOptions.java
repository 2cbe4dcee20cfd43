/*
 * Bitmap decode options that treat each resource as drawn at desktopDensity ×
 * DisplayMetrics.DENSITY_DEFAULT (160); for example, 1.5 gives inDensity 240.
 */
package com.dorlatec.iitgo.rdesktop;

import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

class DensityOptions extends BitmapFactory.Options {
    final KeyboardUtil keyboard;
    DensityOptions(KeyboardUtil _keyboard) {
        super();
        keyboard = _keyboard;
        inDensity = (int) (keyboard.v.desktopDensity * DisplayMetrics.DENSITY_DEFAULT);
        inPurgeable = true;
        inInputShareable = true;
    }
}
