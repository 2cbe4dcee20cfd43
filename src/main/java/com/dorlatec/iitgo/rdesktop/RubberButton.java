/*
 * Button that sizes itself from its own text size plus compound padding. It enforces a minimum
 * width and height read from RubberButton styleable attributes, and it can grow past the size the
 * parent offers. Text width and height are computed once in init(). scale() later multiplies them
 * and the minimums relative to the last factor, so onMeasure uses the scaled values. In
 * layout-editor mode, attribute parsing, font loading and custom measuring are all skipped.
 */
package com.dorlatec.iitgo.rdesktop;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.dorlatec.iitgo.R;

class RubberButton extends Button implements Scalable {

	private boolean editMode;
	private int txtWidth, txtHeight;
	/**
	 * When true, onMeasure ignores the text width and enforces only minWidth horizontally.
	 */
	private boolean dontStretch = false;
	private int minWidth = 0, minHeight = 0;
	private float scaleFactor = 1;	

	public RubberButton(Context context) {
		super(context);
		editMode = isInEditMode();
		init();
	}
	
	public RubberButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		editMode = isInEditMode();
		parseAttrs(context, attrs);
		init();
	}
	
	public RubberButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		editMode = isInEditMode();
		parseAttrs(context, attrs);
		init();
	}
	
	private void init() {
		// In editor previews txtWidth and txtHeight stay 0; onMeasure also falls back to the
		// default measuring then.
		if(editMode) return;
		
		if(!Config.domobile) {
			Typeface tf;
			
			try {
				tf = Typeface.createFromAsset(getContext().getAssets(), "ffff.dat");
				
				if(tf != null) {
					setTypeface(tf);
					// Non-white text also gets fake bold, which the padding correction below
					// checks for.
					if(getTextColors().getDefaultColor() != Color.WHITE) {
						getPaint().setFakeBoldText(true);
					}
				}
			} catch (Exception e) {
			}
		}
		
		String text = getText().toString();
		Rect bounds = new Rect();
		Paint paint = getPaint();
		paint.getTextBounds(text, 0, text.length(), bounds);
		// Width is rounded to the nearest pixel, while height comes from the text's bounding box.
		txtWidth = (int)(paint.measureText(text)+0.5f);
		txtHeight = bounds.height();
		// Fake bold text is wider, so the left padding shrinks to compensate
		if(getPaint().isFakeBoldText()) {
			// Example: left padding 10 with a 6-character label gives 7; negative results are
			// clamped to 0.
			int left = getPaddingLeft() - text.length()/2;
			setPadding(left >= 0 ? left : 0, getPaddingTop(), getPaddingRight(), getPaddingBottom());
		}
	}
	
	private void parseAttrs(Context context, AttributeSet attrs) {
		if(editMode) return;
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RubberButton);

		// Indices into R.styleable.RubberButton: 0 dontStretch, 1 minWidth, 2 minHeight
		minWidth = a.getDimensionPixelSize(1, minWidth);
		minHeight = a.getDimensionPixelSize(2, minHeight);
		if(a.getInt(0, 0) != 0) {
			this.dontStretch = true;
		}
		
		a.recycle();
	}
	
	public void scale(float scaleFactor) {
		float factor = scaleFactor / this.scaleFactor;
		if(factor != 1) {
			// The +1 terms round widths up, for example txtWidth 40 at factor 1.5 gives (41 * 1.5
			// + 1) = 62.5, truncated to 62; heights are only truncated.
			minWidth = (int)((minWidth+1)*factor + 1);
			minHeight = (int)(minHeight*factor);
			txtWidth = (int)((txtWidth+1)*factor + 1);
			txtHeight = (int)(txtHeight*factor);
			this.scaleFactor = scaleFactor;
		}
	}	
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if(editMode) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		
		int width, height;
		int extraWidth, extraHeight;
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		
		extraHeight = getCompoundPaddingTop() + getCompoundPaddingBottom();
		height = txtHeight + extraHeight; 
		// Example: txtHeight 20 plus compound padding 16 gives 36; with minHeight 48 the button
		// asks for 48.
		if(height < minHeight) height = minHeight;
		// When the parent offers less than needed, the spec becomes EXACTLY at the needed size, so
		// the button grows past the parent's limit rather than shrinking.
		if(heightSize < height) {
			heightSize = height;
			heightMode = MeasureSpec.EXACTLY;
		}
		
		if(!dontStretch) {
			extraWidth = getCompoundPaddingLeft() + getCompoundPaddingRight();
			width = txtWidth + extraWidth; 
			if(width < minWidth) width = minWidth;
			if(widthSize < width) {
				widthSize = width;
				widthMode = MeasureSpec.EXACTLY;
			}
		} else {
			if(widthSize < minWidth) {
				widthSize = minWidth;
				widthMode = MeasureSpec.EXACTLY;
			}
		}
		
		// Offered sizes at least as large as needed pass through unchanged, with their original
		// mode.
		super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, widthMode),
				MeasureSpec.makeMeasureSpec(heightSize, heightMode));
	}
}
