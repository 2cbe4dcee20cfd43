/*
 * Draws a checkbox from one sprite image stacked as four equal strips, from top: checked enabled,
 * unchecked enabled, checked disabled, unchecked disabled. init decodes the sprite at the screen
 * density and current scale factor, cuts the strips into a StateListDrawable background and makes
 * a click toggle the box. setChecked refreshes the drawable state, where onCreateDrawableState
 * adds the checked flag so the background picks the matching strip. scale reloads the sprite when
 * the factor changes, and onMeasure caps the size on tablets and derives the baseline from the
 * measured height.
 */
package com.dorlatec.iitgo.rdesktop;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Checkable;
import android.widget.FrameLayout;

import com.dorlatec.iitgo.R;

/**
 * Чекбокс, рисуемый из спрайта R.drawable.checkbox с четырьмя состояниями.
 *
 */

class ChkBox extends FrameLayout implements Checkable, Scalable {
    private final static int[] CHECKED_STATE_SET = {
            android.R.attr.state_checked
    };
    private final static int[] UNCHECKED_STATE_SET = {
            -android.R.attr.state_checked
    };


    private static final int DEFAULT_BASELINE = 22;
    /**
     * Size of one sprite strip, set by init; onMeasure caps the view to it and scales the baseline
     * against defaultHeight.
     */
    private int defaultHeight, defaultWidth;

    private boolean enabled = true;
    private boolean checked = false;
    private int baseline = DEFAULT_BASELINE;
    private float scaleFactor = 1f;

    public ChkBox(Context context) {
        super(context);
        init();
    }

    public ChkBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        parseAttrs(context, attrs);
        init();
        // Applies the enabled attribute read by parseAttrs, so the drawable state selects the
        // enabled or disabled strips.
        setEnabled(enabled);
    }


    private void init() {
        StateListDrawable states = new StateListDrawable();
        Bitmap bitmap = loadBitmap(R.drawable.checkbox, scaleFactor);

        int w = bitmap.getWidth();
        // The four state images are stacked vertically, so each strip is a quarter of the height;
        // e.g. a 100-pixel-high sprite gives 25-pixel strips.
        int h = bitmap.getHeight() / 4;

        defaultWidth = w;
        defaultHeight = h;

        createState(states, bitmap, 0, h * 0, w, h,
                new int[]{android.R.attr.state_checked, android.R.attr.state_enabled});
        createState(states, bitmap, 0, h * 1, w, h,
                new int[]{-android.R.attr.state_checked, android.R.attr.state_enabled});
        createState(states, bitmap, 0, h * 2, w, h,
                new int[]{android.R.attr.state_checked, -android.R.attr.state_enabled});
        createState(states, bitmap, 0, h * 3, w, h,
                new int[]{-android.R.attr.state_checked, -android.R.attr.state_enabled});
        // The strips have already been cut out by createState, so the full sprite is released
        // here.
        bitmap.recycle();

        //noinspection deprecation
        setBackgroundDrawable(states);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                toggle();
            }
        });
    }

    private void parseAttrs(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ChkBox);
        // Attributes 0 and 1 of the ChkBox styleable give enabled and checked; missing attributes
        // keep the field defaults.
        enabled = a.getBoolean(0, enabled);
        checked = a.getBoolean(1, checked);

        a.recycle();
    }

    public void scale(float factor) {

        // A new factor reloads the sprite at that scale.
        float k = factor / scaleFactor;

        // An unchanged factor skips the reload; otherwise the sprite is decoded again at the new
        // factor and layout is requested because defaultWidth and defaultHeight change.
        if (k != 1f) {
            scaleFactor = factor;
            init();
            requestLayout();
        }
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved for the checked or unchecked entry merged on the next line.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        mergeDrawableStates(drawableState, isChecked() ? CHECKED_STATE_SET : UNCHECKED_STATE_SET);
        return drawableState;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Pushes the merged state to the StateListDrawable background so it shows the matching
        // strip.
        getBackground().setState(getDrawableState());
        invalidate();
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        // Rebuilds the drawable state, which runs onCreateDrawableState and then
        // drawableStateChanged.
        refreshDrawableState();
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    public int getBaseline() {
        return baseline;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (UIScreens.isTablet) {
            // limit the size to the size of one checkbox state image
            int hm = View.MeasureSpec.getMode(heightMeasureSpec);
            int hs = View.MeasureSpec.getSize(heightMeasureSpec);

            int wm = View.MeasureSpec.getMode(widthMeasureSpec);
            int ws = View.MeasureSpec.getSize(widthMeasureSpec);

            // A spec larger than one strip becomes an EXACTLY spec of the strip size; e.g. with
            // 40-pixel strips a 60-pixel height limit becomes exactly 40.
            if (hs > defaultHeight) {
                hs = defaultHeight;
                hm = View.MeasureSpec.EXACTLY;
            }

            if (ws > defaultWidth) {
                ws = defaultWidth;
                wm = View.MeasureSpec.EXACTLY;
            }

            widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(ws, wm);
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(hs, hm);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Keeps the baseline proportional to the drawn height; e.g. a measured height of twice
        // defaultHeight gives a baseline of 44.
        baseline = (int) (((float) getMeasuredHeight() / defaultHeight) * DEFAULT_BASELINE);
    }

    private void createState(StateListDrawable stateListDrawable, Bitmap bitmap,
                             int rx, int ry, int rw, int rh, final int[] states) {

        Bitmap stateBmp = Bitmap.createBitmap(bitmap, rx, ry, rw, rh);
        BitmapDrawable d = new BitmapDrawable(getResources(), stateBmp);
        stateListDrawable.addState(states, d);
    }

    private Bitmap loadBitmap(final int resId, final float scaleFactor) {
        final float density = getResources().getDisplayMetrics().density;

        return BitmapFactory.decodeResource(getResources(), resId,
                new BitmapFactory.Options() {{
                    // Dividing the screen density by scaleFactor makes decodeResource enlarge the
                    // image by about scaleFactor; e.g. density 2 and factor 1.5 give inDensity
                    // 213, so a 320-dpi screen gets roughly 1.5 times the pixels.
                    inDensity = (int)(density * DisplayMetrics.DENSITY_DEFAULT / scaleFactor);
                    inPurgeable = true;
                    inInputShareable = true;
                }});
    }
}
