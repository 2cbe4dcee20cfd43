/*
 * Turns a long press followed by one-finger moves into begin, drag and end callbacks for
 * subclasses. onLongPressEvent starts dragging if onDragBegin accepts the event, and starts
 * targeting in tablet mouse mode. onTouchEvent then reports deltas from the last saved point, and
 * ends the drag when the touch leaves the desktop rectangle or stops being a single-finger move.
 * While targeting, a Handler polls every 50 ms. Once the timeout passes with no movement, it
 * clears targeting and sends a zero-delta onDrag with a synthetic move at the saved point.
 */
package com.dorlatec.iitgo.rdesktop;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;

/**
 * Gesture detector for dragging.
 * This class encapsulates targeting logic of left mouse button.
 * Targeting mode ends after a timeout without mouse movement.
 * This class also checks if touch position is inside desktop area.
 */
abstract class DraggingGestureDetector {
	private float savedX;
	private float savedY;
	private long targetingStart;
	private boolean targeting;
    private long targetingTimeout;

    final float MIN_DISTANCE = 0.5f;
    /**
     * The first timeout, 500 ms, applies right after the long press; each later movement switches
     * it to 800 ms.
     */
    final long TARGETING_TIMEOUT0 = 500;
    final long TARGETING_TIMEOUT = 800;

    Options options;

    private boolean inDragging;
    private Handler loopHandler;

    int desktopWidth;
    int desktopHeight;
    
    public DraggingGestureDetector(Options options, int desktopWidth, int desktopHeight) {
        savedX = 0;
        savedY = 0;
        targetingStart = 0;
        targeting = false;
        this.options = options;
        inDragging = false;

    	// The Handler binds to the Looper of the constructing thread, so the detector must be
    	// built on a looper thread, and the polling runs there.
    	loopHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				if (!targeting) {
					return true;
				}
				long time = SystemClock.uptimeMillis();
				// Example: the long press at 1000 ms ends targeting at the first poll after 1500.
				// A move at 1300 resets the start with the 800 ms timeout, which pushes the end
				// past 2100.
				if (time - targetingStart > targetingTimeout) {
					targeting = false;
					MotionEvent fakeEvent = MotionEvent.obtain(targetingStart, time,
						MotionEvent.ACTION_MOVE, savedX, savedY, 0); 
					// targeting is already false here, so the subclass receives the end of
					// targeting as a zero-delta drag.
					onDrag(fakeEvent, 0, 0, targeting);
					fakeEvent.recycle();
				} else {
					loopHandler.sendEmptyMessageDelayed(0, 50);
				}
				return true;
			}
    	});
    	
        this.desktopWidth = desktopWidth;
        this.desktopHeight = desktopHeight;
    }

    /**
     * Long press event.
     * 
     * @param event event
     */
    public void onLongPressEvent(MotionEvent event) {
        // Targeting is used only in tablet mode.
        if (options.mouseMode == Options.MouseMode.TABLET) {
        	targeting = true;
        } else {
        	targeting = false;
        }
        if (onDragBegin(event, targeting)) {
            inDragging = true;
        }
        if (targeting) {
            targetingTimeout = TARGETING_TIMEOUT0;
            targetingStart = SystemClock.uptimeMillis();
            loopHandler.sendEmptyMessageDelayed(0, 50);
        }
    }
    
    protected abstract boolean onDragBegin(MotionEvent event, boolean targeting);
    protected abstract void onDrag(MotionEvent event, float deltaX, float deltaY, boolean targeting);
    protected abstract void onDragEnd(MotionEvent event);

    /**
     * Touch event.
     * 
     * @param event MotionEvent
     * @return true if drag action consumes this event.
     */
    public boolean onTouchEvent(MotionEvent event) {
        boolean consumed = false;
        float x = event.getX();
        float y = event.getY();
        if (!inDragging) {
            // While not dragging, the position is only tracked, so the first delta after a long
            // press is measured from the last point seen.
            savedX = x;
            savedY = y;
        } else if (x < 0 || x >= desktopWidth || y < 0 || y >= desktopHeight) {
            inDragging = false;
            targetingStart = 0;
            targeting = false;
            onDragEnd(event);
            return false;
        } else {
            // The delta is saved minus current, so moving right gives a negative deltaX: saved 100
            // and x 103 give -3.
            float deltaX = savedX - x;
            float deltaY = savedY - y;
            // A move under 0.5 px on both axes sends no onDrag. The saved point is still updated
            // below, so such small moves are dropped, not accumulated.
            if (deltaX >= MIN_DISTANCE || deltaX <= -MIN_DISTANCE
                    || deltaY >= MIN_DISTANCE || deltaY <= -MIN_DISTANCE) {
                onDrag(event, deltaX, deltaY, targeting);
                if (targeting) {
                    // mouse moved - reset timer
                    targetingStart = SystemClock.uptimeMillis();
                    targetingTimeout = TARGETING_TIMEOUT;
                }
            }
            if (event.getPointerCount() == 1 && event.getAction() == MotionEvent.ACTION_MOVE) {
                consumed = true;
                savedX = x;
                savedY = y;
            } else {
                // Any other event, such as a lift, a cancel or a second finger, sends one last
                // delta and then onDragEnd, and is not consumed.
                inDragging = false;
                x = savedX - x;
                y = savedY - y;
                onDrag(event, x, y, targeting);
                targetingStart = 0;
                targeting = false;
                onDragEnd(event);
            }
        }
        return consumed;
    }
}
