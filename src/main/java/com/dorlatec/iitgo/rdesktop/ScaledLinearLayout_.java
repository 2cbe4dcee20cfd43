/*
 * Fits a virtual 480x800 area into the display by scaling and centering the layout's drawing, then
 * maps touches back into that area. The display size is read once in the constructor. Drawing and
 * touch handling use the same scale and offsets, so they stay aligned.
 */
package com.dorlatec.iitgo.rdesktop;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.Display;
import android.view.WindowManager;
import android.widget.LinearLayout;

class ScaledLinearLayout_ extends LinearLayout {
    private static final float
            OPTIMUM_WIDTH = 480,
            OPTIMUM_HEIGHT = 800;
    private float scale = 1;
    private Display display;
    private float offsetX;
    private float offsetY;
    private Context context;
    private Matrix matrix = new Matrix();

    public ScaledLinearLayout_(Context ctxt, AttributeSet as) {
        super(ctxt, as);
        context = ctxt;
        display = ((WindowManager) ctxt.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        scale = Math.min(display.getWidth() / OPTIMUM_WIDTH, display.getHeight() / OPTIMUM_HEIGHT);
        // On 720x1280 the scale is min(1.5, 1.6) = 1.5, offsetX is 0 and offsetY is (1280 - 1200)
        // / 2 = 40, so a touch at (360, 640) maps to (240, 400).
        offsetX = (display.getWidth() - (OPTIMUM_WIDTH * scale)) / 2;
        offsetY = (display.getHeight() - (OPTIMUM_HEIGHT * scale)) / 2;
    }

    @Override
    public boolean dispatchTouchEvent(android.view.MotionEvent ev) {
        ev.setLocation((ev.getX() - offsetX) / scale, (ev.getY() - offsetY) / scale);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void dispatchDraw(android.graphics.Canvas c) {
        c.save();
        c.concat(matrix);
        c.scale(scale, scale);
        c.translate(offsetX / scale, offsetY / scale);
        super.dispatchDraw(c);
        c.restore();
    }
}
