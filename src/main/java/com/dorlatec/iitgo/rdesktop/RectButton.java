/*
 * Button whose measured width follows the width of its text plus a fixed margin.
 */
package com.dorlatec.iitgo.rdesktop;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.Button;

/** Rectangular shape button */

class RectButton extends Button {
	public RectButton(Context context) {
		super(context);
	}

	public RectButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
    /**
     * Measures the text with a new Paint that only copies the text size, adds 136 px and passes
     * that with the original width mode; height is passed unchanged. Example: text 64 px wide
     * gives a width spec of 200, which an EXACTLY mode then uses as the final width.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        
    	int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        
        // < Calculates the width of the text >
        Paint text_paint = new Paint();
        Rect bound_rect = new Rect();
        
        text_paint.setTextSize(getTextSize());
        text_paint.getTextBounds(getText().toString(), 0, getText().length(), bound_rect);
        int width = bound_rect.width();
        // <end>
        
        super.onMeasure(
        		MeasureSpec.makeMeasureSpec(width + 136, widthMode), 
        		MeasureSpec.makeMeasureSpec(heightSize, heightMode) 
        );
    }	
}
