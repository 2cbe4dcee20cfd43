/*
 * Text view whose measured width comes from its own text: the text's bounds width plus 50,
 * multiplied by display density. The height spec passes through unchanged.
 */
package com.dorlatec.iitgo.rdesktop;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

class ArrowButton extends TextView {
    public ArrowButton(Context context) {
        super(context);
    }

    public ArrowButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        int hMode = MeasureSpec.getMode(heightMeasureSpec);

        int wSize = MeasureSpec.getSize(widthMeasureSpec);
        int hSize = MeasureSpec.getSize(heightMeasureSpec);

        // Width is the text width plus room for the arrow, scaled by density
        Paint textPaint = new Paint();
        Rect r = new Rect();
        textPaint.setTextSize(getTextSize());
        textPaint.getTextBounds(getText().toString(), 0, getText().length(), r);
        // The incoming width size is discarded. For example, 100 px of text at density 2 gives (50
        // + 100) * 2 = 300, truncated to an int by the compound assignment.
        wSize = 50 + r.width();
        final float scale = getResources().getDisplayMetrics().density;
        wSize *= scale;

        super.onMeasure(MeasureSpec.makeMeasureSpec(wSize, wMode), MeasureSpec.makeMeasureSpec(hSize, hMode));
    }
}
