/*
 * Shrinks a frame layout's drawing toward its top-left corner on screens smaller than 480x800,
 * while children are still measured and laid out at full size. The constructor builds the drawing
 * matrix and its inverse. dispatchDraw applies the matrix to the canvas, and dispatchTouchEvent
 * maps touches through the inverse so they reach the children where they are drawn.
 */
package com.dorlatec.iitgo.rdesktop;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;

class ScaledFrameLayout1 extends FrameLayout {
    private static final float
            OPTIMUM_WIDTH = 480,
            OPTIMUM_HEIGHT = 800;
    private float scale = 1;
    private Matrix matrix;
    private Matrix inverse;

    public ScaledFrameLayout1(Context ctxt, AttributeSet as) {
        super(ctxt, as);
        DisplayMetrics metrics = ctxt.getResources().getDisplayMetrics();
        float maxSide;
        float minSide;
        if (metrics.heightPixels < metrics.widthPixels) {
            maxSide = metrics.heightPixels;
            minSide = metrics.widthPixels;
        } else {
            maxSide = metrics.widthPixels;
            minSide = metrics.heightPixels;
        }
        scale = Math.min(maxSide / OPTIMUM_WIDTH, minSide / OPTIMUM_HEIGHT);
        matrix = new Matrix();
        // At or above the reference size the matrix stays identity, so nothing is enlarged.
        if (scale < 1) {
            matrix.setScale(scale, scale, (float) 0.0, (float) 0.0);
        }
        inverse = new Matrix();
        matrix.invert(inverse);
    }

    @Override
    public boolean dispatchTouchEvent(android.view.MotionEvent m) {
        float[] coordinates = new float[2];
        coordinates[0] = m.getX();
        coordinates[1] = m.getY();
        // At scale 0.5 a touch at (100, 200) becomes (200, 400). The event is changed in place.
        inverse.mapPoints(coordinates);
        m.setLocation(coordinates[0], coordinates[1]);
        return super.dispatchTouchEvent(m);
    }

    ;

    @Override
    public void dispatchDraw(android.graphics.Canvas c) {
        c.save();
        c.concat(matrix);
        super.dispatchDraw(c);
        c.restore();
    }

    ;
}
