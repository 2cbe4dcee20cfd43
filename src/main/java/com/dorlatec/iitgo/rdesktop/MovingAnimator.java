/*
 * Splits a total movement (dx, dy) into per-frame steps over a given duration, following an
 * interpolator. Each run computes how far along the curve the elapsed time is, reports the
 * difference from the previous frame to the listener, and posts itself again until the time is
 * used up. Each animation is a new instance, created and started by one of the static animate
 * overloads.
 */
package com.dorlatec.iitgo.rdesktop;

import android.os.Handler;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

class MovingAnimator implements Runnable {

    private Interpolator animateInterpolator;
    private float totalDx;
    private float totalDy;
    private int duration;
    /**
     * The cumulative offsets reported so far. Each frame's delta is taken from these, so all the
     * deltas add up to exactly the end value.
     */
    private float prevDx;
    private float prevDy;
    private long startTime;
    private long endTime;
    private OnNextStepListener listener;
    private Handler handler;

    public MovingAnimator(float dx, float dy, int duration, OnNextStepListener listener, Interpolator interpolator, Handler handler) {
        this.totalDx = dx;
        this.totalDy = dy;
        this.duration = duration;
        this.listener = listener;
        this.handler = handler;
        this.animateInterpolator = interpolator;
    }

    /**
     * Fixes the time window before the first post, because run() measures progress against
     * startTime and endTime.
     */
    private void start() {
        startTime = System.currentTimeMillis();
        endTime = startTime + duration;
        handler.post(this);
    }

    public static void animate(float dx, float dy, int duration, OnNextStepListener listener, Handler handler) {
        animate(dx, dy, duration, listener, new OvershootInterpolator(0), handler);
    }

    /**
     * new Handler() binds to the calling thread's Looper, so these overloads must be called on a
     * thread that has one. The frames then run on that thread.
     */
    public static void animate(float dx, float dy, int duration, OnNextStepListener listener) {
        animate(dx, dy, duration, listener, new OvershootInterpolator(0), new Handler());
    }

    public static void animate(float dx, float dy, int duration, OnNextStepListener listener, Interpolator interpolator) {
        animate(dx, dy, duration, listener, interpolator, new Handler());
    }

    /**
     * OvershootInterpolator with tension 0, used by the overloads without an interpolator,
     * decelerates to the end without overshooting.
     */
    public static void animate(float dx, float dy, int duration, OnNextStepListener listener, Interpolator interpolator, Handler handler) {
        MovingAnimator ma = new MovingAnimator(dx, dy, duration, listener, interpolator, handler);
        ma.start();
    }

    /**
     * Each frame reads the clock, so a late frame takes a larger step instead of stretching the
     * animation.
     */
    @Override
    public void run() {
        long ct = System.currentTimeMillis();
        // Elapsed time as a fraction of the duration, clamped to 1 so the last frame lands on the
        // end of the curve.
        float percentTime = (float) (ct - startTime) / (endTime - startTime);
        if (percentTime > 1f) {
            percentTime = 1f;
        }
        float interpolatorTime = animateInterpolator.getInterpolation(percentTime);

        float dxTemp = totalDx * interpolatorTime;
        float dyTemp = totalDy * interpolatorTime;
        // The listener gets the previous offset minus the new one, which is the opposite sign of
        // the step taken. Example: with totalDx 100 and interpolations of 0.3 then 0.5, the
        // reported dx values are -30 and then -20.
        float dx = prevDx - dxTemp;
        float dy = prevDy - dyTemp;
        prevDx = dxTemp;
        prevDy = dyTemp;

        listener.onMoveBy(dx, dy);

        // The frame at fraction 1 is delivered before the animation stops reposting.
        if (percentTime < 1f) {
            handler.post(this);
        }
    }

    /**
     * Called on the handler's thread once per frame with that frame's incremental dx and dy.
     */
    public static interface OnNextStepListener {

        public void onMoveBy(float dx, float dy);
    }
}
