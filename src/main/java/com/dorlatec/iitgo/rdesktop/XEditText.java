package com.dorlatec.iitgo.rdesktop;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.dorlatec.iitgo.R;

/**EditText extension with an X button that clears the text*/
class XEditText extends EditText implements Scalable
{
	// Disables the X clearing feature
	private final static boolean DISABLE_X_FEATURE = false;

	
	private boolean bEraseTemp=false;
	
	protected Drawable x;
	private boolean xShown;
	
	private float currectScaleFactor = 1;
	private Drawable background;

	/**
	 * Class constructor
	 * 
	 * */
	public XEditText(Context context) {
		super(context);
        init();
	}

	/**
	 * Class constructor
	 * 
	 * @param attrs Attribute set for the view
	 * */
	public XEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Class constructor
	 * 
	 * @param attrs Attribute set for the view
	 * @param defStyle Style definition to use
	 * */
	public XEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	/**
	 * Initialize the control 
	 * 
	 * */
	private void init() {
		// In the layout editor x stays null and no X is shown.
		if (isInEditMode())
			return;

		// Load X button image
		float scaledDensity = getResources().getDisplayMetrics().density;
		x = getResources().getDrawable(R.drawable.cleartext);
		background = getBackground();
		// Bounds are the intrinsic size divided by density. For example, 48 px at density 2 gives
		// 24.
		x.setBounds(0, 0, (int)((x.getIntrinsicWidth()) / scaledDensity), (int)(x.getIntrinsicHeight() / scaledDensity));
		
		// setText from the layout ran before x existed and may have marked it shown
		xShown = false;
		showOrHideX(getText());

		this.setBackgroundDrawable(background);
	}

	@Override
	public void scale(float currentScaleFactor) {
		// The ratio is taken against the previous factor. Going from 1 to 2 doubles the bounds,
		// and 2 back to 1 halves them.
		float scale = currentScaleFactor / this.currectScaleFactor;

		if (scale != 1) {
			Rect bounds = x.getBounds();
			x.setBounds(0,  0,  
					(int)(bounds.width()*scale),
					(int)(bounds.height()*scale));
		}
		this.currectScaleFactor = currentScaleFactor;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (!DISABLE_X_FEATURE) {
			if (xShown && isEnabled()) {
				Drawable right = getCompoundDrawables()[2]; 
				if (right != null) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						// The hit area is measured from the right padding edge using the intrinsic
						// width, not the scaled bounds. The event still reaches super.
						if (event.getX() > getWidth() - getPaddingRight() - x.getIntrinsicWidth()) {
							setText("");
							// Marks that the text was cleared by the X. It is never reset here.
							setBEraseTemp(true);
						}
					} 
				}
			}
		}
		
		return super.onTouchEvent(event);
	}
	
	@Override
	public void setText(CharSequence text, TextView.BufferType type) {
		if (!DISABLE_X_FEATURE) {
			// Runs before super.setText, which itself triggers onTextChanged.
			showOrHideX(text);	
		}
		super.setText(text, type);
	}

	/**
	 * Show X button
	 * 
	 * */
	private void showX() {
		// Skips setCompoundDrawables when the state is already right, avoiding a needless
		// relayout.
		if (xShown)
			return;
		Drawable[] current = getCompoundDrawables();
		current[2] = x;
		setCompoundDrawables(current[0], current[1], current[2], current[3]);
		xShown = true;
	}

	/**
	 * Hide X button
	 * 
	 * */
	private void hideX() {
		if (!xShown) 
			return;
		Drawable[] current = getCompoundDrawables();
		current[2] = null;
		setCompoundDrawables(current[0], current[1], current[2], current[3]);
		xShown = false;
	}
	
	/**
	 * Show or hide X button depending on characters sequence
	 * 
	 * @param s Characters sequence
	 * */
	private void showOrHideX(CharSequence s) {
		int length = s.length();
		if (length > 0) {
			showX();
		}
		else {
			hideX();
		}
	}

	/**
	 * edit text callback
	 * 
	 * @param s Characters sequence
	 * @param start Start position of the changed text
	 * @param before Length of the replaced text
	 * @param count Length of the new text
	 * */	
	@Override
	protected void onTextChanged(CharSequence s, int start, int before,
			int count) {
		super.onTextChanged(s, start, before, count);

		if (!DISABLE_X_FEATURE) showOrHideX(s);
	}
	
	public void setBEraseTemp(boolean bEraseTemp)
	{	
		this.bEraseTemp=bEraseTemp;		
	}
	
	public boolean getBEraseTemp()
	{
		return bEraseTemp;
	}

	public Drawable getXDrawable() {
		return x;
	}
}
