/*
 * A LinearLayout that, when switched on, draws a veil of 60% opaque black (alpha 153 of 255) over
 * its children, leaving one rectangle given in screen coordinates uncovered. setOn converts that
 * rectangle to the layout's own coordinates and requests a redraw. dispatchDraw paints the
 * children first and then the veil, clipped so the rectangle stays clear. onMeasure records the
 * size the veil covers.
 */
package com.dorlatec.iitgo.rdesktop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.widget.LinearLayout;

class GlassPaneLinearLayout extends LinearLayout {

    private Paint myPaint;

    private RectF litRect = new RectF();  // area left uncovered while the pane is on

    private boolean isOn = false;

    private float height;

    private float width;

    public GlassPaneLinearLayout(Context context) {
        super(context);
        init();
    }

    public GlassPaneLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        myPaint = new Paint();
        myPaint.setARGB(153, 0, 0, 0); // semi-transparent black
        myPaint.setAntiAlias(true);
    }

    public void setOn(int x, int y, int width, int height) {
        int[] screenPos = new int[2];
        getLocationOnScreen(screenPos);
        // Screen coordinates become layout coordinates: with the layout at (0, 100), a rectangle
        // at (20, 150) becomes (20, 50).
        x -= screenPos[0];
        y -= screenPos[1];
        litRect.left = x;
        litRect.top = y;
        litRect.right = x + width;
        litRect.bottom = y + height;
        this.isOn = true;
        invalidate();
    }

    public void setOff() {
        this.isOn = false;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);     
        if (isOn) {
            // The clip is applied between save and restore so it does not affect later drawing on
            // the same canvas.
            canvas.save();
            float[] points = new float[4];
            points[0] = litRect.left;
            points[1] = litRect.top;
            points[2] = litRect.right;
            points[3] = litRect.bottom;
            // The rectangle's corners are passed through the canvas's current matrix before the
            // region is built.
            canvas.getMatrix().mapPoints(points);
            Region region = new Region();
            region.set((int) points[0], (int) points[1], (int) points[2], (int) points[3]);
            RectF drawRegion = new RectF();
            drawRegion.set(0, 0, width, height);
            // DIFFERENCE excludes the rectangle, so the veil is painted everywhere else in the
            // measured area.
            canvas.clipPath(region.getBoundaryPath(), Region.Op.DIFFERENCE);
            canvas.drawRect(drawRegion, myPaint);
            canvas.restore();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // These values are cached for dispatchDraw; before the first measure they are 0 and the
        // veil covers nothing.
        this.height = super.getMeasuredHeight();
        this.width = super.getMeasuredWidth();
    }
}
