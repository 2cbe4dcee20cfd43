package com.dorlatec.iitgo.rdesktop;

import android.graphics.Matrix;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Implementation of 2.5d transformation.
 * this type of transformation is used to implement effect of flipping thru
 * page on the next fragment.
 *
 */
class FlipAnimation extends Animation {

    /**
     * Transformation type IN.
     * Used for fragment that fading in on the screen.
     */
    public static final int IN = 1;

    /**
     * Transformation type OUT.
     * Used for fragment that going to out fade to disappear.
     */
    public static final int OUT = 2;

    /**
     * Transformation type IN_HALVED.
     * Like IN, but only the flipping half with half the duration.
     */
    public static final int IN_HALVED = 3;

    /**
     * Transformation type OUT_HALVED.
     * Like OUT, but only the flipping half with half the duration.
     */
    public static final int OUT_HALVED = 4;

    /**
     * Type of transformation.
     */
    private int type;

    private int width;
    private int height;
    private boolean reversed;
    private boolean halved;


    public FlipAnimation(int type) {
        this(type, false);
    }

    public FlipAnimation(int type, boolean reversed) {
        // The halved types fold into IN or OUT with the halved flag set. They run 500 ms instead
        // of 1000.
        if (type == IN_HALVED) {
            halved = true;
            type = IN;
        }
        if (type == OUT_HALVED) {
            halved = true;
            type = OUT;
        }
        this.type = type;
        this.reversed = reversed;
        setDuration(halved ? 500 : 1000);
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // Width and height are kept so the transform pivots on the view's centre, using integer
        // halves.
        this.width = width;
        this.height = height;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        if (type == IN) {
            applyInTransformation(interpolatedTime, t);
        } else if (type == OUT) {
            applyOutTransformation(interpolatedTime, t);
        } else {
            Log.d(Config.TAG, "Undefined type of transformation: " + type);
            // Any type other than IN or OUT, such as 0, fails on the first frame.
            throw new RuntimeException("Undefined type of transformation: " + type);
        }
    }

    private void applyInTransformation(float interpolatedTime, Transformation t) {
        // Full IN stays invisible for the first half, then flips in over the second.
        // interpolatedTime 0.75 maps to time 0.5.
        if (!halved && interpolatedTime < (1f/2)) {
            t.setTransformationType(Transformation.TYPE_ALPHA);
            t.setAlpha(0.0f);
            return;
        }
        float time = halved ? interpolatedTime : (interpolatedTime-1f/2)*2;
        t.setTransformationType(Transformation.TYPE_MATRIX);
        // scaleY runs from 0.9 to 1, horizontal scale from 0 to 1, and skewX from -0.3 (+0.3
        // reversed) to 0. At time 0.5: scaleY 0.95, skew -0.15.
        float scaleY = 1 - 0.1f*(1f-time);
        final float maxSkewX = 0.3f;
        float skewX = reversed ? maxSkewX-time*maxSkewX : -maxSkewX+time*maxSkewX;
        Matrix m = t.getMatrix();
        m.setSkew(0f, skewX, width/2, height/2);
        m.postScale(time, scaleY, width/2, height/2);
    }

    private void applyOutTransformation(float interpolatedTime, Transformation t) {
        // Full OUT flips out over the first half and stays invisible for the second.
        if (!halved && interpolatedTime > (1f/2)) {
            t.setTransformationType(Transformation.TYPE_ALPHA);
            t.setAlpha(0.0f);
            return;
        }
        // At interpolatedTime 0.25, time is 0.5: scaleX 0.5, scaleY 0.95, skewX 0.15 (-0.15
        // reversed).
        float time = halved ? interpolatedTime : interpolatedTime*2;
        t.setTransformationType(Transformation.TYPE_MATRIX);
        float scaleX = 1 - time;
        float scaleY = 1 - 0.1f*time;
        final float maxSkewX = 0.3f;
        float skewX = maxSkewX * (reversed ? -time : time);
        Matrix m = t.getMatrix();
        m.setSkew(0f, skewX, width/2, height/2);
        m.postScale(scaleX, scaleY, width/2, height/2);
    }
}
