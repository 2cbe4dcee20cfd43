/*
 * Draws a grey outline around a view on displays larger than a 480x800 phone screen. The owning
 * view calls saveDisplaySize to record the display size and decide tablet mode, setBounds after
 * layout, and drawBorder from its draw method. No border is drawn in the layout editor, on smaller
 * displays or before a display size is known.
 */
package com.dorlatec.iitgo.rdesktop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.util.DisplayMetrics;
import android.view.View;

class BorderHelper {

	private static final int DEFAULT_BORDER_COLOR = 0xff555555;

	private View view;
	private int borderColor = DEFAULT_BORDER_COLOR;

	private Rect bounds = new Rect();

	private int displayWidth = -1;
	private int displayHeight = -1;

	private boolean tablet = false;
	private boolean inEditMode = false;

	private static final int SMARTPHONE_DISPLAY_WIDTH = 480;
	private static final int SMARTPHONE_DISPLAY_HEIGHT = 800;

	public BorderHelper(View _view) {
		view = _view;
		inEditMode = view.isInEditMode();
		if (view.getBackground() == null) {
			// A ViewGroup with no background may have draw(Canvas) skipped; a fully transparent
			// drawable keeps drawBorder reachable without changing how the view looks.
			view.setBackgroundDrawable(new ShapeDrawable() {
				{
					setAlpha(0); // fully transparent background
				}

				@Override
				public int getOpacity() {
					return PixelFormat.TRANSLUCENT;
				}
			});
		}
	}

	/**
	 * Screen location buffer reused by each drawBorder call.
	 */
	int[] pos = new int[2];

	public void drawBorder(Canvas canvas) {
		if (inEditMode) return; // do not draw border in edit mode
		if (!tablet) return;
		if (displayWidth == -1 || displayHeight == -1) return;

		view.getLocationOnScreen(pos);

		// Clips the width to the part on the display: with a display 1280 wide, the view at x 1000
		// and a width of 400, w becomes 280.
		int w = displayWidth - pos[0];
		if (w > bounds.width()) {
			w = bounds.width();
		}

		int h = displayHeight - pos[1];
		if (h > bounds.height()) {
			h = bounds.height();
		}

		// Drawn in the view's own coordinates, inset 1 pixel from the top-left and 2 pixels from
		// the clipped right and bottom edges.
		Rect r = new Rect(1, 1, w - 2, h - 2);

		Paint paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(borderColor);
		paint.setStrokeWidth(3);

		canvas.drawRect(r, paint);
	}

	public void setBounds(int left, int top, int right, int bottom) {
		bounds.set(left, top, right, bottom);
	}

	public void saveDisplaySize() {
		if (inEditMode) return; // skip in edit mode
		try {
			Context context = view.getContext();
			DisplayMetrics displayMetrics = context.getResources()
					.getDisplayMetrics();

			if (displayMetrics != null) {

				displayWidth = displayMetrics.widthPixels;
				displayHeight = displayMetrics.heightPixels;

				// A 800x1280 portrait display counts as tablet because 800 > 480; a 800x480
				// landscape display does not, since neither 800 > 800 nor 480 > 480.
				boolean portrain = displayWidth <= displayHeight;

				// larger than a smartphone display in the current orientation
				tablet = (portrain && (displayWidth > SMARTPHONE_DISPLAY_WIDTH || displayHeight > SMARTPHONE_DISPLAY_HEIGHT))
						|| (!portrain && (displayWidth > SMARTPHONE_DISPLAY_HEIGHT || displayHeight > SMARTPHONE_DISPLAY_WIDTH));
			}
		} catch (Exception ex) {

		}
	}

	private static String rectToString(Rect rect) {
		return rect.left + "," + rect.top + " " + rect.width() + "x" + rect.height();
	}
}
