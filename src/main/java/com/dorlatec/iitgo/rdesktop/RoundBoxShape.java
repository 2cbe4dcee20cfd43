/*
 * Drawable shape that outlines a padded box with square or rounded corners and divides it into a
 * grid, taking row heights and column widths from a GridBox. onResize rebuilds the whole path from
 * the current size, padding and radius, and draw only renders that path. scale rescales padding
 * and radius relative to the last factor, so a scale change shows up only at the next onResize.
 */
package com.dorlatec.iitgo.rdesktop;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.shapes.Shape;

class RoundBoxShape extends Shape {
	private Path path;
	private RectF rect;
	private float radius;
	private float leftPadding, topPadding, rightPadding, bottomPadding;
	private GridBox gridBox;
	private float strokeWidth;
	/**
	 * The factor already applied to padding and radius; scale divides by it so that repeated calls
	 * do not compound.
	 */
	private float currentScaleFactor = 1;
	
	public RoundBoxShape(float radius, float strokeWidth, RectF padding, GridBox gridBox) {
		this.path = new Path();
		this.rect = new RectF();
		this.radius = radius;
		this.leftPadding = 0;
		this.topPadding = 0;
		this.rightPadding = 0;
		this.bottomPadding = 0;
		this.gridBox = gridBox;
		this.strokeWidth = strokeWidth;
		if(padding != null) {
			leftPadding = padding.left;
			topPadding = padding.top;
			rightPadding = padding.right;
			bottomPadding = padding.bottom;
		}
	}
	
	public void scale(float scaleFactor) {
		// Example: going from factor 1.5 to 3 multiplies the stored values by 2, the same result
		// as scaling the unscaled values by 3.
		float factor = scaleFactor / currentScaleFactor;
		if(factor != 1) {
			leftPadding *= factor;
			topPadding *= factor;
			rightPadding *= factor;
			bottomPadding *= factor;
			if(radius != 0) radius *= factor;
		}
		
		currentScaleFactor = scaleFactor;
	}
	
	@Override
	public void draw(Canvas canvas, Paint paint) {
		Paint p = new Paint(paint);
		// A stroke width of 0 is Android's hairline, one pixel wide whatever the canvas scale.
		p.setStrokeWidth(0.f);
		p.setAntiAlias(false);
		canvas.drawPath(path, p);
	}
	
	@Override
	protected void onResize(float width, float height) {
		super.onResize(width, height);
		// Example: width 100, padding 4 on each side and stroke 2 give a rect from x 4 to 94,
		// because right and bottom are also inset by the stroke width.
		rect.set(leftPadding, topPadding, width - rightPadding - strokeWidth, height - bottomPadding - strokeWidth);
		path.reset();
		if(radius != 0) {
			addRoundRect(path, rect, radius);
		} else {
			path.addRect(rect, Path.Direction.CW);
		}
		float y = topPadding;
		// y adds up row heights, so after row i it is that row's bottom edge; only inner row
		// boundaries get horizontal lines.
		for(int i = 0; i < gridBox.getRows(); i++) {
			float x = leftPadding;
			y += gridBox.getHeight(i);
			// Stops at getCols() - 1 so no line is drawn at the last column's edge, where the
			// outline already is; lines past the right padding are skipped.
			for(int j = 0; j < gridBox.getCols() - 1; j++) {
				x += gridBox.getWidth(j);
				if(x < width - rightPadding) {
					path.moveTo(x - strokeWidth/2, topPadding + strokeWidth/2);
					path.lineTo(x - strokeWidth/2, height - bottomPadding - strokeWidth/2);
				}
			}
			if(i < gridBox.getRows() - 1) {
				path.moveTo(leftPadding + strokeWidth/2, y - strokeWidth/2);
				path.lineTo(width - rightPadding - strokeWidth/2, y - strokeWidth/2);
			}
		}
	}
	
	private void addRoundRect(Path path, RectF rect, float radius) {
		// Example: right 94.7 rounds to 95, giving offset 1; right 94.3 rounds to 94, giving 0; a
		// whole value such as 94 gives 1.
		float xoffset = Math.round(rect.right) >= rect.right ? 1 : 0;
		float yoffset = Math.round(rect.bottom) >= rect.bottom ? 1 : 0;
		path.moveTo(rect.left, rect.top + radius);
		addArc(path, rect.left + radius, rect.top + radius, radius, 180, 90);
		// Each straight side starts one pixel back inside the arc before it, so the pieces overlap
		// rather than leave a gap.
		path.moveTo(rect.left + radius - 1, rect.top);
		path.lineTo(rect.right - radius + xoffset, rect.top);
		addArc(path, rect.right - radius + xoffset, rect.top + radius, radius, 270, 90);
		path.moveTo(rect.right, rect.top + radius - 1);
		path.lineTo(rect.right, rect.bottom - radius + yoffset);
		addArc(path, rect.right - radius + xoffset, rect.bottom - radius + yoffset, radius, 0, 90);
		path.moveTo(rect.right - radius + 1 + xoffset, rect.bottom);
		path.lineTo(rect.left + radius, rect.bottom);
		addArc(path, rect.left + radius, rect.bottom - radius + yoffset, radius, 90, 90);
		path.moveTo(rect.left, rect.bottom - radius + 1 + yoffset);
		path.lineTo(rect.left, rect.top + radius);
	}

	// Approximates the arc with n straight segments
	private void addArc(Path path, float x, float y, float radius, float from, float sweep) {
		// With 50 segments over a 90-degree sweep, each segment covers 1.8 degrees.
		int n = 50;
		boolean first = true;
		
		for(int i = 0; i < n+1; i++) {
			double rad;
			float x2, y2;
			float ang = i*sweep/n + from;

			// Brings the angle into the range (-180, 180]; for example 270 becomes -90 and 360
			// becomes 0.
			if(ang >= 360) ang -= 360;
			if(ang < 0) ang += 360;
			if(ang > 180) ang -= 360;

			rad = ang*Math.PI/180.0;
			// y grows downward on screen, so angles run clockwise and 270 degrees is the top of
			// the circle.
			x2 = (float)Math.cos(rad)*radius + x;
			y2 = (float)Math.sin(rad)*radius + y;
			if(first) {
				first = false;
				path.moveTo(x2, y2);
			} else {
				path.lineTo(x2, y2);
			}
		}
	}
}
