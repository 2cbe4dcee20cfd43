/*
 * Works out one scale factor for a layout and applies it to the layout's view tree after
 * inflation. The factor comes from screen size, density and optional XML attributes, and the
 * constructor fixes it once. scaleViewGroup then multiplies text sizes, padding, fixed dimensions
 * and margins of the descendants. It passes the factor to Scalable views and does not descend into
 * nested ScaledLayoutMarker groups.
 */
package com.dorlatec.iitgo.rdesktop;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.dorlatec.iitgo.R;

class ScaleLayoutTraits {

    private static final float OPTIMUM_WIDTH = 480;
    private static final float OPTIMUM_HEIGHT = 800;
    private float scale = 1;
    private float scaleBy = 1;
    private boolean scaleByDensity = false;

    public ScaleLayoutTraits(View self) {
        this(self, self.getContext());
    }

    public ScaleLayoutTraits(View self, Context ctxt) {
        this(self, ctxt, null);
    }

    public ScaleLayoutTraits(View self, Context ctxt, AttributeSet as) {
        parseAttrs(ctxt, as);
        DisplayMetrics metrics = ctxt.getResources().getDisplayMetrics();
        float density = metrics.density;
        // Density mode ignores screen size: density 2 gives a scale of 0.5.
        if (scaleByDensity) {
            scale = 1 / density;
        } else {
            float maxSide;
            float minSide;
            // In both branches maxSide gets the shorter screen side and minSide the longer one, so
            // they pair with the 480 and 800 references in either orientation.
            if (metrics.heightPixels < metrics.widthPixels) {
                maxSide = metrics.heightPixels;
                minSide = metrics.widthPixels;
            } else {
                maxSide = metrics.widthPixels;
                minSide = metrics.heightPixels;
            }
            float minimum_width = maxSide / OPTIMUM_WIDTH;
            float minimum_height = minSide / OPTIMUM_HEIGHT;

            // If both ratios are at or below 1, the larger one is taken, which gives the mildest
            // shrink; otherwise the smaller one. Example: 720x1280 gives 1.5 and 1.6, so 1.5,
            // while 320x480 gives 0.667 and 0.6, so 0.667.
            if (minimum_width <= 1 && minimum_height <= 1) {
                scale = Math.max(minimum_width, minimum_height);
            } else {
                scale = Math.min(minimum_width, minimum_height);
            }
        }
        scale *= scaleBy;

        // below density 2, do not enlarge small buttons/text
        if ((scale >= 1) && (density < 2)) {
            scale = 1;
        }
        Screen.scaleWeb(scale);
    }

    public float getScaleFactor() {
        return scale;
    }

    public void scaleViewGroup(ViewGroup me) {
        int children = me.getChildCount();
        for (int child = 0; child < children; child++) {
            View v = me.getChildAt(child);
            // A nested marker group scales its own children in its own onFinishInflate, which runs
            // before the parent's, so recursing would scale them twice. The nested group's own
            // padding and params are still scaled below.
            if (v instanceof ViewGroup && !(v instanceof ScaledLayoutMarker)) {
                scaleViewGroup((ViewGroup) v);
            }
            // Text size is read in pixels and set back in pixels, so no density conversion is
            // added.
            if (v instanceof TextView) {
                ((TextView) v).setTextSize(TypedValue.COMPLEX_UNIT_PX, ((TextView) v).getTextSize() * scale);
            }
            if (v instanceof Scalable) {
                ((Scalable) v).scale(scale);
            }

            boolean isWebView = (v instanceof WebView);

            v.setPadding(
                    (int) (v.getPaddingLeft() * scale),
                    (int) (v.getPaddingTop() * scale),
                    (int) (v.getPaddingRight() * scale),
                    (int) (v.getPaddingBottom() * scale));

            // don't change dynamic sizes (match_parent, wrap_content),
            // focus on concrete numbers
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            if (lp.height > 0) {
                // The compound assignment truncates to int: 48 px at scale 1.5 becomes 72.
                lp.height *= scale;
            }
            if (lp.width > 0) {
                lp.width *= scale;
            }
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams lpMargins = (ViewGroup.MarginLayoutParams) lp;
                lpMargins.leftMargin *= scale;
                lpMargins.rightMargin *= scale;
                lpMargins.topMargin *= scale;
                lpMargins.bottomMargin *= scale;
            }
            v.setLayoutParams(lp);
        }
    }

    private void parseAttrs(Context ctxt, AttributeSet as) {
        if (as == null) {
            return;
        }
        // TypedArray indices 0 and 1 follow this array's order. Absent attributes keep the
        // defaults of 1 and false.
        int[] ints = {R.attr.scaleBy, R.attr.scaleByDensity};
        TypedArray a = ctxt.obtainStyledAttributes(as, ints);
        scaleBy = a.getFloat(0, scaleBy);
        scaleByDensity = a.getBoolean(1, scaleByDensity);
        a.recycle();
    }
}
