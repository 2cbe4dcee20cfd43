/*
 * A one-second view animation that flips a view around its horizontal center line. OUT squashes
 * the height to zero with a growing horizontal skew during the first half, then stays invisible.
 * IN stays invisible for the first half, then grows from zero height while its skew returns to
 * none. An OUT view and an IN view started together hand over at the midpoint, and reversed flips
 * the skew direction. initialize caches the view size for the pivot, and applyTransformation
 * throws for any type other than IN or OUT.
 */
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
class HorFlipAnimation extends Animation {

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
     * Type of transformation.
     */
    private int type;

    private int width;
    private int height;
    private int x;
    private int y;
    private boolean reversed;


    public HorFlipAnimation(int type) {
        this(type, false);
    }

    public HorFlipAnimation(int type, boolean reversed) {
        this.type = type;
        this.reversed = reversed;
        setDuration(1000);
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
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
            throw new RuntimeException("Undefined type of transformation: " + type);
        }
    }

    private void applyInTransformation(float interpolatedTime, Transformation t) {
        // An alpha of 0 hides the incoming view while the outgoing half plays.
        if (interpolatedTime < (1f/2)) {
            t.setTransformationType(Transformation.TYPE_ALPHA);
            t.setAlpha(0.0f);
            return;
        }
        // Maps 0.5..1 to 0..1. For example, 0.75 becomes 0.5, giving scaleY 0.5, scaleX 0.95 and,
        // when not reversed, skewX -0.15.
        interpolatedTime = (interpolatedTime-1f/2)*2;
        t.setTransformationType(Transformation.TYPE_MATRIX);
        float scaleX = 1 - 0.1f*(1f-interpolatedTime);
        final float maxSkewX = 0.3f;
        float skewX = reversed ? maxSkewX-interpolatedTime*maxSkewX : -maxSkewX+interpolatedTime*maxSkewX;
        Matrix m = t.getMatrix();
        // setSkew replaces the matrix, and the scale is applied after it; both pivot on the view
        // center, halved with integer division.
        m.setSkew(skewX, 0f, width/2, height/2);
        m.postScale(scaleX, interpolatedTime, width/2, height/2);
    }

    private void applyOutTransformation(float interpolatedTime, Transformation t) {
        if (interpolatedTime > (1f/2)) {
            t.setTransformationType(Transformation.TYPE_ALPHA);
            t.setAlpha(0.0f);
            return;
        }
        // Maps 0..0.5 to 0..1. For example, 0.25 becomes 0.5, giving scaleY 0.5, scaleX 0.95 and,
        // when not reversed, skewX 0.15.
        interpolatedTime = interpolatedTime*2;
        t.setTransformationType(Transformation.TYPE_MATRIX);
        float scaleY = 1 - interpolatedTime;
        float scaleX = 1 - 0.1f*interpolatedTime;
        final float maxSkewX = 0.3f;
        float skewX = maxSkewX * (reversed ? -interpolatedTime : interpolatedTime);
        Matrix m = t.getMatrix();
        m.setSkew(skewX, 0f, width/2, height/2);
        m.postScale(scaleX, scaleY, width/2, height/2);
    }

    /**
     * Both overrides return true, telling the animation framework that the view's bounds and its
     * transformation matrix change while it runs.
     */
    @Override
    public boolean willChangeBounds() {
        return true;
    }

    @Override
    public boolean willChangeTransformationMatrix() {
        return true;
    }
}
