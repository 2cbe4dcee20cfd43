/*
 * Builds the on-screen keyboards and key bars for the remote desktop view and wires each button to
 * send key codes or text through v.vc.processLocalKeyEvent. Key images are cut from drawable
 * resources whose top half shows released keys and whose bottom half shows pressed keys. Key
 * rectangles come from the static border tables, are scaled by calculateFactor so the image width
 * matches the desktop width, and are laid out by absolute margins in RelativeLayouts, or in
 * LinearLayouts for the plain key bar. Modifier keys are ToggleButtons that flip bits of
 * v.vc.rfb.metaState under metaSync. metaStateChanged replays their resync runnables on the UI
 * thread. recycle detaches the stored views and drops v, so it must be the last call.
 */
package com.dorlatec.iitgo.rdesktop;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.dorlatec.iitgo.R;

import java.util.ArrayList;

class KeyboardUtil {

    rdesktop v;

    KeyboardUtil(rdesktop v) {
        this.v = v;
    }

    /**
     * Copied from Config.domobile once, when the class initialises. It selects the Japanese
     * layouts and alternative key codes.
     */
    private static boolean JAPANESE_VERSION = Config.domobile;

    /**
     * Left and right x borders, in source-image pixels, for each key of the landscape Latin
     * keyboard, listed row by row. A row starts wherever a value is smaller than the one before
     * it. The four rows of 13 pairs give keys 0–51.
     */
    private static int[] japaneseKeysLandscape = new int[]{
            9, 95,   106,192,  203,289,   300,386,   397,483,   492,578,   589,675,   686,772,   783,869,   880,966,   977,1063, 1074, 1160, 1171, 1257,
            35,121,  132,218,  229,315,   326,412,   423,509,   520,606,   617,703,   714,800,   811,897,   908,994,   1005,1091, 1102, 1188, 1189, 1257,
            60,146,  157,243,  254,340,   351,437,   448,534,   545,631,   642,728,   739,825,   836,922,   933,1019,  1030,1116, 1127, 1213, 1214, 1257,
            10,90,   100,186,  197,283,   294,380,   391,477,   488,574,   585,671,   682,768,   779,865,   876,962,   973,1059,  1071, 1156, 1166, 1264
    };

    /**
     * Top and bottom y borders for each of the four rows. Every column except the last uses these.
     */
    private static int[] japaneseKeysLandscape_heights = new int[]{
            4,61,  64,121,  125,182,  186,243
    };

    /**
     * Row borders for the last column only. Row 1 spans 64–183, making a double-height key, and
     * row 2 is -1, so no key is created there.
     */
    private static int[] japaneseKeysLandscapeLast_heights = new int[]{
            4,61,  64,183,  -1,-1,  186,244
    };

    /**
     * Portrait counterpart of japaneseKeysLandscape. It also has four rows of 13 keys, so the
     * indices 0–51 line up with the landscape table.
     */
    private static int[] japaneseKeysPortrait = new int[]{
            5,60,   65,120,   125,180,  185,240,  245,300,  305,360,  365,420,  425,480,  485,540,  545,600,  605,660,  665,720,  725,780,
            18,73,  78,133,   138,193,  198,253,  258,313,  318,373,  378,433,  438,493,  498,553,  558,613,  618,673,  678,733,  737,796,
            34,89,  94,149,   154,209,  214,269,  274,329,  334,389,  394,449,  454,509,  514,569,  574,629,  634,689,  694,749,  753,796,
            4,59,   65,120,   125,180,  185,240,  245,300,  305,360,  365,420,  425,480,  485,540,  545,600,  605,660,  665,720,  725,796
    };

    private static int[] japaneseKeysPortrait_heights = new int[]{
            6,61,  66,121,  126,181,  186,241
    };

    /**
     * Last-column row borders for portrait. Row 1 spans 22–178 and row 2 is -1, matching the
     * landscape layout.
     */
    private static int[] japaneseKeysPortraitLast_heights = new int[]{
            6,61,  22,178,  -1,-1,  186,241
    };

    private static final int moreKeyboardCodes[] = {
            65307, 65470, 65471, 65472, 65473, 65474, 65475, 65377,
            65300, 65299, 65289, 65476, 65477, 65478, 65479, 65480,
            65481, 65379, 65360, 65365, 0, 0, 0, 0, 65362, 0, 0, 65535, 65367, 65366,
            0, 0, 0, 65361, 65364, 65363, 0, 0, 0,
            0,
    };

    /**
     * One row of 12 key borders for the landscape key bar. Neighbouring keys may share a value
     * such as 213,213, which stays in the same row because only a strictly smaller value starts a
     * new one.
     */
    private static int[] japaneseKeybarLandscape = new int[]{
            0,106,107,213,213,319, 320,426, 427,533,533,640, 640,746, 747,853,853,960, 960,1066, 1067,1173,1173,1280
    };

    private static int[] japaneseKeybarPortrait = new int[]{
            0,66,67,133,134,200, 200,266, 267,333,334,400, 400,466, 467,533,534,600, 600,666, 667,733,733,799
    };

    /**
     * Indices of the key bar keys built as ToggleButtons. createMetaClickListener casts its
     * button, so every index given a meta listener must be listed here.
     */
    private static int[] japaneseKeybarMods = new int[]{
            1,2,3
    };

    private static int[] japaneseKeybarModsSingle = new int[]{
            2
    };

    private static int[] japaneseKeybarMoreMods = new int[]{
            10
    };

    /**
     * Runnables that resync each modifier toggle with metaState. createMetaClickListener adds
     * them, metaStateChanged runs them and recycle clears them.
     */
    private ArrayList<Runnable> metaKeyList = new ArrayList<Runnable>(10);

    /**
     * Key borders for the landscape function keyboard. The rows hold 10, 10, 7 and 7 keys, which
     * gives indices 0–33 as used by createJapaneseMoreKeyboardLayout.
     */
    private int[] japaneseMoreKeysLandscape = new int[]{
            55,125,177,247,299,369,421,491,543,613,665,735,787,857,909,979,1031,1101,1154,1223,
            55,125,177,247,299,369,421,491,543,613,665,735,787,857,909,979,1031,1101,1154,1223,
            55,125,177,247,299,369, 587,683, 909,979,1031,1101,1154,1223,
            55,125,177,247,299,369, 482,578, 587,683, 693,789, 909,  1224,
    };

    private int[] japaneseMoreKeysLandscape_heights = new int[]{
            6,60,  66,120,  126,180,  186,240
    };

    private int[] japaneseMoreKeysPortrait = new int[]{
            9,79,  88,158, 167,237,   246,316, 325,395,  404,474, 483,553, 562,632, 641,711, 720,790,
            9,79,  88,158, 167,237,   246,316, 325,395,  404,474, 483,553, 562,632, 641,711, 720,790,
            9,79,  88,158, 167,237,   352,448, 562,632,  641,711, 720,790,
            9,79,  88,158, 167,237,   247,343, 352,448,  458,554, 563,790,
    };

    private int[] japaneseMoreKeysPortrait_heights = new int[]{
            6,60,  66,120,  126,180,  186,240
    };

    /**
     * Function-keyboard keys built as toggles. They match the createMetaClickListener calls on
     * keys 8, 20, 21, 27 and 29.
     */
    private int[] japaneseMoreKeysMods = new int[]{
            8,20,21,27,29,
    };

    /**
     * These views are kept only so recycle can free them. Each is replaced by the next create call
     * for its kind.
     */
    private View japaneseKeyboard = null;
    private View japaneseKeybar = null;
    private View japaneseKeybar_more = null;
    private View japaneseKeybar_single = null;
    private View japaneseMoreKeyboard = null;
    /**
     * Lock object for the read-modify-write of v.vc.rfb.metaState done in this class.
     */
    private Object metaSync = new Object();

    /**
     * Recursively detaches a view tree and replaces each group's and button's background with
     * colour 0. Children are copied out before removeAllViews so the loop can still reach them
     * after they are detached.
     */
    private static void freeKeyboard(View view) {
        if (view == null) {
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup govno = (ViewGroup) view;
            int n = govno.getChildCount();
            View[] kids = new View[n];
            for (int i=n-1; i>=0; --i) {
                kids[i] = govno.getChildAt(i);
            }
            govno.removeAllViews();
            for (int i=0; i<n; ++i) {
                freeKeyboard(kids[i]);
            }
            govno.setBackgroundColor(0);
        } else
        if (view instanceof Button) {
            Button button = (Button) view;
            Drawable background = button.getBackground();
            button.setBackgroundColor(0);
        }
    }

    /**
     * Clearing metaKeyList first means a later metaStateChanged has no toggles to touch. Every
     * other method dereferences v, so none may be called after this.
     */
    public void recycle() {
        metaKeyList.clear();
        freeKeyboard(japaneseKeyboard);
        japaneseKeyboard = null;
        freeKeyboard(japaneseKeybar);
        japaneseKeybar = null;
        freeKeyboard(japaneseKeybar_more);
        japaneseKeybar_more = null;
        freeKeyboard(japaneseKeybar_single);
        japaneseKeybar_single = null;
        freeKeyboard(japaneseMoreKeyboard);
        japaneseMoreKeyboard = null;
        v = null;
    }

    /**
     * Safe to call from any thread: the toggle updates are posted to the UI thread. Nothing
     * happens once the activity reports it is destroyed.
     */
    public void metaStateChanged() {
        if (v.isDestroyed()) {
            return;
        }
        v.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (Runnable runnable : metaKeyList) {
                    runnable.run();
                }
            }
        });
    }

    /**
     * Builds equal-height rows from one key height and step. The scale factor is derived from the
     * image width.
     */
    private Button[] createJapaneseKeyboard(Bitmap keyboardImage, int[] keys, int[] modKeys,
                                            RelativeLayout keyboard, int keyHeight, int rowStep, int firstTop) {
        return createJapaneseKeyboard(keyboardImage, keys, modKeys, keyboard,
                keyHeight, rowStep, firstTop,
                calculateFactor(keyboardImage.getWidth(), keyHeight));
    }

    private Button[] createJapaneseKeyboard(Bitmap keyboardImage, int[] keys, int[] modKeys,
                                            RelativeLayout keyboard, int keyHeight, int rowStep, int firstTop, float _densityMultiplier) {
        int numRows = 0, currLeft = -1, lastLeft;
        lastLeft = -1;
        // a key to the left of the previous one starts a new row
        for (int i : keys) {
            lastLeft = currLeft;
            currLeft = i;
            if (lastLeft == -1 || currLeft < lastLeft) {
                ++numRows;
            }
        }
        // Produces top/bottom pairs spaced rowStep apart. For example, keyHeight 40, rowStep 40
        // and firstTop 0 with one row give {0,40}.
        int[] vertKeys = new int[2 * numRows];
        int top = firstTop;
        for (int i=0; i<vertKeys.length; i += 2) {
            vertKeys[i+0] = top;
            vertKeys[i+1] = top + keyHeight;
            top += rowStep;
        }
        return createJapaneseKeyboard(keyboardImage, keys, modKeys, keyboard, vertKeys, _densityMultiplier);
    }

    /**
     * Returns the scale that stretches an image of the given width across v.desktopWidth; the
     * height argument does not affect the result. For example, desktopWidth 1920 and width 1280
     * give 1.5.
     */
    private float calculateFactor(int width, int height) {
        return ((float) v.desktopWidth)/width;
    }

    /**
     * Passing a factor of 0 makes the final overload compute it from the image.
     */
    private Button[] createJapaneseKeyboard(Bitmap keyboardImage, int[] keys, int[] modKeys,
                                            RelativeLayout keyboard, int[] heights) {
        return createJapaneseKeyboard(keyboardImage, keys, modKeys, keyboard, heights, 0);
    }

    /**
     * Uses the same row borders for every column, including the last.
     */
    private Button[] createJapaneseKeyboard(Bitmap keyboardImage, int[] keys, int[] modKeys,
                                            RelativeLayout keyboard, int[] heights, float _densityMultiplier) {
        return createJapaneseKeyboard(keyboardImage, keys, modKeys, keyboard, heights, heights, _densityMultiplier);
    }

    private Button[] createJapaneseKeyboard(Bitmap keyboardImage, int[] keys, int[] modKeys,
                                            RelativeLayout keyboard, int[] heights, int[] heightsLast) {
        return createJapaneseKeyboard(keyboardImage, keys, modKeys, keyboard, heights, heightsLast, 0);
    }

    private Button[] createJapaneseKeyboard(Bitmap keyboardImage, int[] keys, int[] modKeys,
                                            RelativeLayout keyboard, int[] heights, int[] heightsLast,
                                            float _densityMultiplier) {
        // numCols counts every int in a row, rights included, and numRows keeps the largest index
        // reached. For 13 keys (26 ints) it ends at 25.
        int numRows = 0, currLeft = -1, lastLeft, numCols = 0;
        lastLeft = -1;
        for (int i : keys) {
            lastLeft = currLeft;
            currLeft = i;
            if (lastLeft == -1 || currLeft < lastLeft) {
                numCols = 0;
            }
            if (numCols > numRows) {
                numRows = numCols;
            }
            ++numCols;
        }
        // the last column uses its own row heights
        int[][] vertKeys = new int[numRows/2+1][];
        for (int i = 0; i<numRows/2; ++i) {
            vertKeys[i] = heights;
        }
        vertKeys[numRows/2] = heightsLast;
        return createJapaneseKeyboard(keyboardImage, keys, modKeys, keyboard, vertKeys, _densityMultiplier);
    }

    /**
     * Core builder: adds one button per key pair to keyboard and returns them indexed by key
     * number. An entry is null where the row borders are -1. The method returns null if keys has
     * odd length, a right border is below its left, or a button cannot be cut from the image.
     * Indices in modKeys become toggle buttons.
     */
    private Button[] createJapaneseKeyboard(Bitmap keyboardImage, int[] keys, int[] modKeys, RelativeLayout keyboard, int[][] vertKeys, float _densityMultiplier) {
        int numKeys = keys.length / 2;
        if (numKeys * 2 != keys.length) {
            Log.w(Config.TAG, ">>>>>>error 1");
            return null;
        }
        // The pressed image of each key sits this far below its released image.
        int fullKeysHeight = keyboardImage.getHeight()/2;
        if (_densityMultiplier == 0) {
            _densityMultiplier = calculateFactor(keyboardImage.getWidth(), fullKeysHeight);
        }
        Log.d("jpKb", "createJapaneseKeyboard: factor="+_densityMultiplier);
        // right and bottom start at the image's released-half size and grow if a key reaches
        // beyond it. They fix the keyboard's layout size.
        int right = keyboardImage.getWidth();
        int bottom = fullKeysHeight;
        Button[] result = new Button[numKeys];
        int lastLeft = -1;
        int currentRow = 0, currentCol = 0;
        for (int i=0; i<numKeys; ++i) {
            int currLeft = keys[2 * i + 0];
            int w = keys[2 * i + 1] - currLeft;
            if (w < 0) {
                Log.w(Config.TAG, ">>>>>error 2: key=("+keys[2 * i + 0]+","+ keys[2 * i + 1]+")");
                return null;
            }
            // Only a strictly smaller left border moves to the next row, so equal shared borders
            // stay in the same row.
            if (currLeft < lastLeft) {
                ++currentRow;
                currentCol = 0;
            }
            // vertical borders are given per column, a pair per row; -1 means no key there
            int[] colHeights = vertKeys[currentCol];
            // The row index picks the pair within the column's table. For landscape key 25 (row 1,
            // column 12) this reads heightsLast[2] and [3], which are 64 and 183, giving h = 119.
            int top = colHeights[2 * currentRow + 0];
            if (top != -1) {
                int h = colHeights[2 * currentRow + 1] - top;
                boolean isModKey = false;
                // modKeys holds key numbers (i), not columns.
                if (modKeys != null) {
                    for (int j = 0; j < modKeys.length; ++j) {
                        if (modKeys[j] == i) {
                            isModKey = true;
                            break;
                        }
                    }
                }
                Button keyButton=null;
                // Bitmap.createBitmap throws IllegalArgumentException for a rectangle outside the
                // image. The exception is swallowed here and reported through the null check
                // below.
                try {
                    keyButton = createSoftKeyboardButton(keyboardImage,
                            currLeft, top,
                            w, h, fullKeysHeight, isModKey, 255, _densityMultiplier);
                } catch(IllegalArgumentException e) {
                    ;
                }
                if (keyButton == null) {
                    Log.w(Config.TAG, ">>>>>error 3: key=(" + keys[2 * i + 0] + "," + keys[2 * i + 1] + ") " + w + "x" + h+" row="+currentRow+" col="+currentCol);
                    return null;
                }
                keyboard.addView(keyButton);
                if (currLeft + w > right) {
                    right = currLeft + w;
                }
                if (top + h > bottom) {
                    bottom = top + h;
                }
                result[i] = keyButton;
            }
            ++currentCol;
            lastLeft = currLeft;
        }
        // Adding 0.5 before the int cast rounds to the nearest pixel. For example, right 1264 ×
        // 1.5 = 1896.
        double new_w = right * _densityMultiplier;
        double new_h = bottom * _densityMultiplier;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)(new_w + 0.5), (int)(new_h + 0.5));
        params.setMargins(0,0,0,0);
        keyboard.setLayoutParams(params);
        return result;
    }

    /**
     * Builds the four-row Latin keyboard for the current orientation. It returns null if the image
     * cannot be decoded.
     */
    private RelativeLayout createJapaneseKeyboardLatin() {
        Button enter, keyList[];
        RelativeLayout japaneseKeyboard = new RelativeLayout(v);

        if (!v.portraitOrientation) {
            Bitmap bitmap = loadBitmap(R.drawable.japanese_keyboard_landscape);
            if (bitmap == null) {
                return null;
            }
            try {
                float factor = calculateFactor(bitmap.getWidth(), bitmap.getHeight() / 2);
                // The background is added before any key, so the keys draw above it.
                createBackground(japaneseKeyboard, bitmap, factor);
                // The Enter button covers 1196–1264 × 64–180 of the image. Its cover copies the
                // released image at 1196–1222 × 119–180 over the button's lower-left corner, so
                // that part keeps its released look even while Enter is pressed.
                enter = createEnterButtonTop(japaneseKeyboard, bitmap, 1196, 64, 1264, 180, 1222, 119, factor);
                // No factor is passed, so the builder recomputes the same width-based factor used
                // for the background.
                keyList = createJapaneseKeyboard(bitmap,
                        japaneseKeysLandscape, null, japaneseKeyboard,
                        japaneseKeysLandscape_heights, japaneseKeysLandscapeLast_heights);
            } finally {
                // Every key and the background hold their own cut copies, so the source can be
                // recycled here.
                bitmap.recycle();
            }
        } else {
            Bitmap bitmap = loadBitmap(R.drawable.japanese_keyboard_portrait);
            if (bitmap == null) {
                return null;
            }
            try {
                float factor = calculateFactor(bitmap.getWidth(), bitmap.getHeight() / 2);
                createBackground(japaneseKeyboard, bitmap, factor);
                enter = createEnterButtonTop(japaneseKeyboard, bitmap, 737, 66, 796, 177, 754, 117, factor);
                keyList = createJapaneseKeyboard(bitmap, japaneseKeysPortrait, null,
                        japaneseKeyboard, japaneseKeysPortrait_heights, japaneseKeysPortraitLast_heights);
            } finally {
                bitmap.recycle();
            }
        }

        // Slot 25 is the double-height last-column key of row 1, and slot 38 is row 2's
        // last-column slot, which has no button because heightsLast marks it -1. The separately
        // built Enter button takes slot 25.
        japaneseKeyboard.removeView(keyList[25]);
        japaneseKeyboard.removeView(keyList[38]);
        keyList[25] = enter;
        keyList[38] = null;

        return createJapaneseKeyboardLayout(japaneseKeyboard, keyList);
    }

    private Bitmap loadBitmap(int imageId) {
        return loadBitmap(v, imageId);
    }

    /**
     * Decodes at scale 1, the same density as DensityOptions.
     */
    public static Bitmap loadBitmap(final rdesktop v, int imageId) {
        return loadBitmap(v, imageId, 1);
    }

    public static Bitmap loadBitmap(final rdesktop v, int imageId, float _densityMultiplier) {
        Bitmap bitmap = BitmapFactory.decodeResource(
                v.getResources(),
                imageId,
                new BitmapFactory.Options() {
                    {
                        // Declaring the resource to be drawn at desktopDensity × 160 / multiplier
                        // makes decodeResource rescale it relative to the display density. For
                        // example, desktopDensity 2 and multiplier 1 give 320.
                        inDensity = (int) (v.desktopDensity * DisplayMetrics.DENSITY_DEFAULT / _densityMultiplier);
                        inPurgeable = true;
                        inInputShareable = true;
                    }
                }
        );
        if (bitmap == null) {
            return null;
        }
        return bitmap;
    }

    private void createBackground(ViewGroup parent, Bitmap bitmap, float _densityMultiplier) {
        createBackground(v, parent, bitmap, _densityMultiplier);
    }

    /**
     * Crops the top, released half of the image, scales it by the factor unless the factor is 1,
     * and adds it as a full-size background of parent. Rounding to the nearest pixel matches the
     * key buttons.
     */
    public static void createBackground(final rdesktop v,ViewGroup parent, Bitmap bitmap, float _densityMultiplier) {
        FrameLayout view = new FrameLayout(v);
        RelativeLayout.LayoutParams view_params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        view_params.setMargins(0,0,0,0);
        view.setLayoutParams(view_params);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight()/2;
        Bitmap dstBitmap;
        dstBitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h);
        if (_densityMultiplier != 1) {
            double new_w = (w * _densityMultiplier);
            double new_h = (h * _densityMultiplier);
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(dstBitmap, (int)(new_w + 0.5), (int)(new_h + 0.5), true);
            dstBitmap.recycle();
            dstBitmap = scaledBitmap;
        }
        BitmapDrawable drawable = new BitmapDrawable(v.getResources(), dstBitmap);
        view.setBackgroundDrawable(drawable);
        view.setPadding(0, 0, 0, 0);
        drawable.setFilterBitmap(true);
        parent.addView(view);
    }

    /**
     * Returns a non-clickable piece of the image positioned at (x, y) × factor, using the same
     * margin scheme as createSoftKeyboardButton. Because callers add it after a button, it draws
     * on top of that button.
     */
    private View createCover(Bitmap bitmap,int x,int y,int w,int h, float _densityMultiplier) {
        Bitmap dstBitmap;
        dstBitmap = Bitmap.createBitmap(bitmap, x, y, w, h);
        if (_densityMultiplier != 1) {
            double new_w = (w * _densityMultiplier);
            double new_h = (h * _densityMultiplier);
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(dstBitmap, (int)(new_w + 0.5), (int)(new_h + 0.5), true);
            dstBitmap.recycle();
            dstBitmap = scaledBitmap;
        }
        BitmapDrawable drawable = new BitmapDrawable(dstBitmap);
        FrameLayout cover = new FrameLayout(v);
        cover.setBackgroundDrawable(drawable);
        RelativeLayout.LayoutParams coverLayoutParams = new RelativeLayout.LayoutParams(
                (int)(w * _densityMultiplier), (int)(h * _densityMultiplier));
        coverLayoutParams.alignWithParent = true;
        coverLayoutParams.setMargins((int)(x * _densityMultiplier), (int)(y * _densityMultiplier),0,0);
        coverLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
        coverLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
        cover.setLayoutParams(coverLayoutParams);
        return cover;
    }

    /**
     * Variant whose cover spans y1 to y2_cover, which is the upper-left corner of the button.
     */
    private Button createEnterButton(ViewGroup view, Bitmap bitmap, int x1, int y1, int x2, int y2,
                                     int x2_cover, int y2_cover, float _densityMultiplier) {
        Button enter = createSoftKeyboardButton(bitmap, x1, y1, x2 - x1, y2 - y1, bitmap.getHeight()/2, false, 255, _densityMultiplier);
        if (enter == null) {
            Log.w(Config.TAG, "Enter #2");
            return null;
        }
        view.addView(enter);
        FrameLayout cover = (FrameLayout) createCover(bitmap, x1, y1, x2_cover-x1, y2_cover-y1, _densityMultiplier);
        view.addView(cover);
        return enter;
    }

    /**
     * Variant whose cover spans y2_cover to y2, which is the lower-left corner of the button.
     */
    private Button createEnterButtonTop(ViewGroup view, Bitmap bitmap, int x1, int y1, int x2, int y2,
                                        int x2_cover, int y2_cover, float _densityMultiplier) {
        Button enter = createSoftKeyboardButton(bitmap, x1, y1, x2 - x1, y2 - y1, bitmap.getHeight()/2, false, 255, _densityMultiplier);
        if (enter == null) {
            Log.w(Config.TAG, "Enter #22");
            return null;
        }
        view.addView(enter);
        FrameLayout cover = (FrameLayout) createCover(bitmap, x1, y2_cover, x2_cover-x1, y2-y2_cover, _densityMultiplier);
        view.addView(cover);
        return enter;
    }

    /**
     * Returns null when the key builder failed. Otherwise it attaches senders by slot: 0–12 form
     * the first image row, 13–25 the second, 26–38 the third and 39–51 the fourth. String keys
     * send text, and they send the second string while any bit of 0xc0 is set in metaState.
     */
    private RelativeLayout createJapaneseKeyboardLayout(RelativeLayout japaneseKeyboard, final Button[] keyList){
        if (keyList == null) {
            return null;
        }

        View.OnClickListener enterClickListener = new View.OnClickListener() {

            boolean pressed;

            {
                pressed = false;
            }

            @Override
            public void onClick(View v) {
                Log.d(Config.TAG, "enter.onClick");
                if (!pressed) {
                    pressed = true;
                    keyList[25].setPressed(pressed);
                    keyList[38].setPressed(pressed);
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            keyList[25].setPressed(false);
                            keyList[38].setPressed(false);
                            pressed = false;
                        }
                    }, 10);
                }
            }
        };

        createCodeClickListener(keyList[0], "1", "!");
        createCodeClickListener(keyList[1], "2", "\"");
        createCodeClickListener(keyList[2], "3", "#");
        createCodeClickListener(keyList[3], "4","$");
        createCodeClickListener(keyList[4], "5","%");
        createCodeClickListener(keyList[5], "6","&");
        createCodeClickListener(keyList[6], "7","'");
        createCodeClickListener(keyList[7], "8","(");
        createCodeClickListener(keyList[8], "9",")");
        // The char '0' is 48, which is at most 255, so sendSingleKey sends it as the text "0". The
        // shifted code is above 255 and goes out as a key down and up.
        createCodeClickListener(keyList[9], '0', 65375);
        // Codes above 255 are sent as a key-down followed by a key-up.
        createCodeClickListener(keyList[10], 0xfc04);
        createCodeClickListener(keyList[11], 0xfc0b);
        createCodeClickListener(keyList[12], 0xfc09);
        createCodeClickListener(keyList[13], "q", "Q");
        createCodeClickListener(keyList[14], "w", "W");
        createCodeClickListener(keyList[15], "e", "E");
        createCodeClickListener(keyList[16], "r", "R");
        createCodeClickListener(keyList[17], "t", "T");
        createCodeClickListener(keyList[18], "y", "Y");
        createCodeClickListener(keyList[19], "u", "U");
        createCodeClickListener(keyList[20], "i", "I");
        createCodeClickListener(keyList[21], "o", "O");
        createCodeClickListener(keyList[22], "p", "P");
        createCodeClickListener(keyList[23], 0xfc07);
        createCodeClickListener(keyList[24], 0xfc08);
        // Slot 25 now holds the Enter button built separately.
        createCodeClickListener(keyList[25], 0xff0d/*XK_Return*/);
        createCodeClickListener(keyList[26], "a", "A");
        createCodeClickListener(keyList[27], "s", "S");
        createCodeClickListener(keyList[28], "d", "D");
        createCodeClickListener(keyList[29], "f", "F");
        createCodeClickListener(keyList[30], "g", "G");
        createCodeClickListener(keyList[31], "h", "H");
        createCodeClickListener(keyList[32], "j", "J");
        createCodeClickListener(keyList[33], "k", "K");
        createCodeClickListener(keyList[34], "l", "L");
        createCodeClickListener(keyList[35], 0xfc02);
        createCodeClickListener(keyList[36], 0xfc01);
        createCodeClickListener(keyList[37], 0xfc0a);
        // Slot 38 is skipped because it was emptied above.
        createCodeClickListener(keyList[39], 0xff09/*XK_Tab*/);
        createCodeClickListener(keyList[40], "z", "Z");
        createCodeClickListener(keyList[41], "x", "X");
        createCodeClickListener(keyList[42], "c", "C");
        createCodeClickListener(keyList[43], "v", "V");
        createCodeClickListener(keyList[44], "b", "B");
        createCodeClickListener(keyList[45], "n", "N");
        createCodeClickListener(keyList[46], "m", "M");
        createCodeClickListener(keyList[47], 0xfc03);
        createCodeClickListener(keyList[48], 0xfc05);
        createCodeClickListener(keyList[49], 0xfc06);
        createCodeClickListener(keyList[50], 0xfc0e);
        // The single-string overload sends the same text whether or not shift bits are set.
        createCodeClickListener(keyList[51], " ");

        return japaneseKeyboard;
    }

    /**
     * Builds the function-key keyboard for the current orientation. It returns null if the image
     * cannot be decoded or if no keys are built. Each column shares one set of row borders.
     */
    public View createJapaneseMoreKeyboard() {
        RelativeLayout additionalKeysKeyboard = new RelativeLayout(v);
        if (!v.portraitOrientation) {
            Bitmap bitmap = loadBitmap(R.drawable.func_keyboard_land_jp);
            if (bitmap == null) {
                return null;
            }
            try {
                float _densityMultiplier = calculateFactor(bitmap.getWidth(), bitmap.getHeight() / 2);
                createBackground(additionalKeysKeyboard, bitmap, _densityMultiplier);
                Button[] additionalKeys = createJapaneseKeyboard(bitmap,
                        japaneseMoreKeysLandscape, japaneseMoreKeysMods,
                        additionalKeysKeyboard, japaneseMoreKeysLandscape_heights);
                // The layout is built while the return value is evaluated, before finally recycles
                // the source bitmap.
                return createJapaneseMoreKeyboardLayout(additionalKeysKeyboard, additionalKeys);
            } finally {
                bitmap.recycle();
            }
        } else {
            Bitmap bitmap = loadBitmap(R.drawable.func_keyboard_jp);
            if (bitmap == null) {
                return null;
            }
            try {
                float _densityMultiplier = calculateFactor(bitmap.getWidth(), bitmap.getHeight() / 2);
                createBackground(additionalKeysKeyboard, bitmap, _densityMultiplier);

                Button[] additionalKeys = createJapaneseKeyboard(bitmap, japaneseMoreKeysPortrait,
                        japaneseMoreKeysMods,
                        additionalKeysKeyboard, japaneseMoreKeysPortrait_heights);
                return createJapaneseMoreKeyboardLayout(additionalKeysKeyboard, additionalKeys);
            } finally {
                bitmap.recycle();
            }
        }
    }

    /**
     * keys follows the image order row by row: 0–9, 10–19, 20–26 and 27–33. Meta listeners go only
     * on the indices in japaneseMoreKeysMods, because those buttons are toggles.
     */
    private View createJapaneseMoreKeyboardLayout(final View additionalKeysKeyboard, final Button[] keys) {
        if (keys == null || keys.length == 0) {
            return null;
        }
        createCodeClickListener(keys[0], 0xff1b/*XK_Escape*/);
        createCodeClickListener(keys[1], 0xffbe/*XK_F1*/);
        // Codes 0xffbf–0xffc3 continue the run that starts at the commented F1 code.
        createCodeClickListener(keys[2], 0xffbf);
        createCodeClickListener(keys[3], 0xffc0);
        createCodeClickListener(keys[4], 0xffc1);
        createCodeClickListener(keys[5], 0xffc2);
        createCodeClickListener(keys[6], 0xffc3);
        createCodeClickListener(keys[7], 0xff61 /*XK_Print*/);
        // Sends the given code first, then toggles bit 0x8000 of metaState.
        createMetaClickListener(keys[8], 0x8000, 0x8000, 0xff14/*XK_Scroll_Lock*/);
        createCodeClickListener(keys[9], 0xff13/*XK_Pause*/);
        createCodeClickListener(keys[10], 0xff09/*XK_Tab*/);
        createCodeClickListener(keys[11], 0xffc4/*XK_F7*/);
        createCodeClickListener(keys[12], 0xffc5);
        createCodeClickListener(keys[13], 0xffc6);
        createCodeClickListener(keys[14], 0xffc7);
        createCodeClickListener(keys[15], 0xffc8);
        createCodeClickListener(keys[16], 0xffc9);
        createCodeClickListener(keys[17], 0xff63/*XK_Insert*/);
        createCodeClickListener(keys[18], 0xff50/*XK_Home*/);
        createCodeClickListener(keys[19], 0xff55/*XK_Page_Up*/);
        // Without a code, the click only toggles bit 0x0040 of metaState and sends nothing.
        createMetaClickListener(keys[20], 0x0040);
        if (!Config.domobile) {
            // Config.domobile only changes which code is sent before bit 0x4000 is toggled.
            createMetaClickListener(keys[21], 0x4000, 0x4000, 0xffe5);
        } else {
            createMetaClickListener(keys[21], 0x4000, 0x4000, 0xff44);
        }
        // The meta flags 0x0040 are part of the event itself here, so metaState is neither read
        // nor changed. The parameter is named view, which leaves v meaning the activity field.
        keys[22].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                long time = SystemClock.uptimeMillis();
                KeyEvent evDown = new KeyEvent(time, time, 0, 0xffc7/*XK_F10*/, 0, 0x0040, 0, 0);
                v.vc.processLocalKeyEvent(evDown);
                v.vc.processLocalKeyEvent(KeyEvent.changeAction(evDown, KeyEvent.ACTION_UP));
            }
        });

        createCodeClickListener(keys[23], 0xff52/*XK_Up*/);
        createCodeClickListener(keys[24], 0xffff/*XK_Delete*/);
        createCodeClickListener(keys[25], 0xff57/*XK_End*/);
        createCodeClickListener(keys[26], 0xff56/*XK_Page_Down*/);

        // Toggles bit 0x0100 of metaState.
        createMetaClickListener(keys[27], 0x0100);

        // Sends Escape with meta flags 0x0100 in the event, as a down and up pair, after checking
        // that the session exists.
        keys[28].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (v.vc == null ||
                        v.vc.rfb == null) {
                    return;
                }
                long time = SystemClock.uptimeMillis();
                KeyEvent evDown = new KeyEvent(time, time, 0, 0xff1b/*XK_Escape*/, 0, 0x0100, 0, 0);
                v.vc.processLocalKeyEvent(evDown);
                v.vc.processLocalKeyEvent(KeyEvent.changeAction(evDown, KeyEvent.ACTION_UP));
            }
        });

        // 1 << 10 is 0x400.
        createMetaClickListener(keys[29], 1 << 10);

        createCodeClickListener(keys[30], 0xff51/*XK_Left*/);
        createCodeClickListener(keys[31], 0xff54/*XK_Down*/);
        createCodeClickListener(keys[32], 0xff53/*XK_Right*/);
        createCodeClickListener(keys[33], 0xff0d/*XK_Return*/);

        return additionalKeysKeyboard;
    }

    /**
     * Returns null when JAPANESE_VERSION is off or when building fails. Any exception thrown while
     * building is logged and turned into null. On success, the view is also stored for recycle.
     */
    public View createJapaneseKeyboardAll() {
        if (!JAPANESE_VERSION) {
            return null;
        }
        try {
            RelativeLayout japanseKeyboard = createJapaneseKeyboardLatin();
            if (japanseKeyboard == null) {
                return null;
            }
            japaneseKeyboard = japanseKeyboard;
            return japanseKeyboard;
        } catch(Exception e) {
            Log.w(Config.TAG, e);
        }
        return null;
    }

    public View createMoreKeyboard() {
        // The result is stored even when it is null.
        return japaneseMoreKeyboard = createJapaneseMoreKeyboard();
    }

    private Button createSoftKeyboardButton(Bitmap bitmap, int x, int y, int w, int h, int filteredOffset, boolean toggle, int opacity) {
        return createSoftKeyboardButton(bitmap, x,y,w,h, filteredOffset, toggle, opacity, 1);
    }

    /**
     * Builds a button whose released image is cut at (x, y) and whose pressed image is cut
     * filteredOffset lower. The button is positioned by top-left margins scaled by the factor, and
     * opacity (255 opaque, 128 half) applies to every state.
     */
    private Button createSoftKeyboardButton(Bitmap bitmap, int x,int y,int w,int h, int filteredOffset, boolean toggle, int opacity, float _densityMultiplier) {
        final rdesktop v = this.v;
        Bitmap bmp_inactive = Bitmap.createBitmap(bitmap, x, y, w, h);
        if (_densityMultiplier != 1) {
            double new_w = (w * _densityMultiplier);
            double new_h = (h * _densityMultiplier);
            // Rounding to the nearest pixel here keeps the released image in step with
            // createBackground and the layout size.
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bmp_inactive, (int)(new_w + 0.5), (int)(new_h + 0.5), true);
            bmp_inactive.recycle();
            bmp_inactive = scaledBitmap;
        }
        Bitmap bmp_active = Bitmap.createBitmap(bitmap, x, y + filteredOffset, w, h);
        if (_densityMultiplier != 1) {
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bmp_active, (int)(w * _densityMultiplier), (int)(h * _densityMultiplier), true);
            bmp_active.recycle();
            bmp_active = scaledBitmap;
        }
        StateListDrawable bg = new StateListDrawable();
        Button button;
        if (toggle) {
            // setChecked is overridden so the ToggleButton's on/off label stays blank after every
            // toggle.
            button = new ToggleButton(v) {
                @Override
                public void setChecked(boolean checked) {
                    super.setChecked(checked);
                    this.setText("");
                    ((ToggleButton) this).setTextOn("");
                    ((ToggleButton) this).setTextOff("");
                }
            };
            button.setText("");
            ((ToggleButton) button).setTextOn("");
            ((ToggleButton) button).setTextOff("");
            // StateListDrawable picks the first entry that matches. An unpressed, unchecked toggle
            // shows the released image, and a checked toggle shows the pressed image. A pressed
            // but unchecked toggle falls through to the pressed entry added below.
            bg.addState(new int[]{-android.R.attr.state_pressed, -android.R.attr.state_checked},
                    new BitmapDrawable(v.getResources(), bmp_inactive) {{
                        setFilterBitmap(true);
                    }});
            bg.addState(new int[]{android.R.attr.state_checked},
                    new BitmapDrawable(v.getResources(), bmp_active) {{
                        setFilterBitmap(true);
                    }});
        } else {
            button = new Button(v);
            button.setText("");
            bg.addState(new int[]{-android.R.attr.state_pressed},
                    new BitmapDrawable(v.getResources(), bmp_inactive) {{
                        setFilterBitmap(true);
                    }});
        }

        bg.addState(new int[]{android.R.attr.state_pressed},
                new BitmapDrawable(v.getResources(), bmp_active) {{
                    setFilterBitmap(true);
                }});
        bg.setAlpha(opacity);
        button.setBackgroundDrawable(bg);
        button.setPadding(0,0,0,0);

        // For example, x = 106 with a factor of 1.5 gives a left margin of 159. Aligning to the
        // parent's top-left makes these margins absolute positions.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                (int)(w * _densityMultiplier), (int)(h * _densityMultiplier));
        params.alignWithParent = true;
        params.setMargins((int)(x * _densityMultiplier),(int)(y * _densityMultiplier),0,0);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
        button.setLayoutParams(params);
        return button;
    }

    /**
     * Uses the same mask to test and to set, and sends no code.
     */
    private void createMetaClickListener(Button button, int checkMod) {
        createMetaClickListener(button, checkMod, checkMod);
    }

    private void createMetaClickListener(Button button, final int checkMod, final int setMod) {
        createMetaClickListener(button, checkMod, setMod, -1);
    }

    /**
     * Each click sends code (unless it is -1) and then flips the state: if any checkMod bit is
     * set, all of them are cleared; otherwise the setMod bits are set. For example, with checkMod
     * 0xc0 and setMod 0x40, a state of 0 becomes 0x40, and both 0x40 and 0x80 become 0.
     */
    private void createMetaClickListener(final Button button, final int checkMod, final int setMod, final int code) {
        // The cast throws ClassCastException unless the button was built as a toggle through a
        // modKeys entry or toggle = true.
        final ToggleButton tb = (ToggleButton) button;
        tb.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (v.vc == null ||
                        v.vc.rfb == null) {
                    return;
                }
                if (code != -1) {
                    sendSingleKey(code);
                }
                // metaState is read and written under metaSync, so two quick clicks cannot lose an
                // update.
                synchronized (metaSync) {
                    int state = v.vc.rfb.metaState;
                    if ((state & checkMod) != 0) {
                        state &= ~checkMod;
                    } else {
                        state |= setMod;
                    }
                    v.vc.rfb.metaState = state;
                }
                // The toggle's own click flip is then overwritten by the runnable below, so its
                // checked state always reflects metaState.
                metaStateChanged();
            }
        });

        // Returning true consumes the long press, so no click follows it.
        tb.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Log.d(Config.TAG, "Long click");
                return true;
            }
        });

        metaKeyList.add(new Runnable() {
            @Override
            public void run() {
                if (v.vc == null ||
                        v.vc.rfb == null) {
                    return;
                }
                synchronized (metaSync) {
                    // The button is checked while any checkMod bit is set.
                    tb.setChecked((v.vc.rfb.metaState & checkMod) != 0);
                }
            }
        });
    }

    private void createCodeClickListener(Button button, final int code) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendSingleKey(code);
            }
        });
    }

    private void createCodeClickListener(Button button, final String code) {
        createCodeClickListener(button, code, code);
    }

    /**
     * Does nothing until v.vc exists. When rfb is missing, the unshifted text is sent.
     */
    private void createCodeClickListener(Button button, final String code, final String shiftedCode) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (v.vc == null) {
                    return;
                }
                long time = SystemClock.uptimeMillis();
                KeyEvent event;
                if (v.vc.rfb != null &&
                        (v.vc.rfb.metaState & 0xc0) != 0) {
                    // This KeyEvent constructor carries characters rather than a key code.
                    event = new KeyEvent(time, shiftedCode, 0, 0);
                } else {
                    event = new KeyEvent(time, code, 0, 0);
                }
                v.vc.processLocalKeyEvent(event);
            }
        });
    }

    private void createCodeClickListener(Button button, final int code, final int shiftcode) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 0x0080 | 0x0040 is 0xc0, the same shift test as the string overload.
                if (v.vc.rfb != null &&
                        (v.vc.rfb.metaState & (0x0080 | 0x0040)) != 0) {
                    sendSingleKey(shiftcode);
                } else {
                    sendSingleKey(code);
                }
            }
        });
    }

    /**
     * v.vc must already be set, because it is used without a null check. For example, 97 goes out
     * as the text "a", while 0xff09 goes out as a key-down and key-up with that code. Codes of 0
     * or below also take the key-event branch.
     */
    final void sendSingleKey(int code) {
        long time = SystemClock.uptimeMillis();
        render vc = v.vc;

        if (code > 0 && code <= 255) {
            String input = String.valueOf((char)code);
            KeyEvent event = new KeyEvent(time, input, 0, 0);
            vc.processLocalKeyEvent(event);
        } else {
            KeyEvent event = new KeyEvent(time, time, 0, code, 0, 0, 0, 0);
            vc.processLocalKeyEvent(event);
            // Print gets no key-up event
            if (code != 0xff61) {
                vc.processLocalKeyEvent(KeyEvent.changeAction(event, KeyEvent.ACTION_UP));
            }
        }
    }

    class CustomButton {
        Rect region[];
        int number;
    }

    /**
     * Turns n shared borders into n-1 adjacent left/right pairs. For example, {0,10,20} becomes
     * {0,10,10,20}.
     */
    private int[] createKeysByBorders(int[] borders) {
        int[] keys = new int[2 * (borders.length - 1)];
        for (int i=1; i<borders.length; ++i) {
            keys[2 * (i - 1) + 0] = borders[i - 1];
            keys[2 * (i - 1) + 1] = borders[i - 0];
        }
        return keys;
    }

    /**
     * Builds three one-row bars (main, "more" and "single") from the same key borders and returns
     * them in that order. The "more" bar reuses the main image with its own toggle index. Key 10
     * on each bar and key 11 on all three call v.setKeyboardState to switch between bars or hide
     * them.
     */
    public View[] createKeyJapaneseKeybar() {
        RelativeLayout japaneseKeybar;
        RelativeLayout japaneseKeybar_more;
        RelativeLayout japaneseKeybar_single;
        japaneseKeybar = new RelativeLayout(v);
        japaneseKeybar_more = new RelativeLayout(v);
        japaneseKeybar_single = new RelativeLayout(v);
        Button[] keyButtons;
        Button[] moreKeyButtons;
        Button[] singleKeyButtons;
        if (v.portraitOrientation) {
            Bitmap bitmap_all = loadBitmap(R.drawable.key_bar_all_jp);
            // Key height 40, step 40 and top 0 give a single row spanning y 0–40 of the image.
            keyButtons = createJapaneseKeyboard(bitmap_all, japaneseKeybarPortrait, japaneseKeybarMods, japaneseKeybar, 40, 40, 0);
            Bitmap bitmap_single = loadBitmap(R.drawable.key_bar_all_jp_single);
            moreKeyButtons = createJapaneseKeyboard(bitmap_all, japaneseKeybarPortrait, japaneseKeybarMoreMods, japaneseKeybar_more, 40, 40, 0);
            singleKeyButtons = createJapaneseKeyboard(bitmap_single, japaneseKeybarPortrait, japaneseKeybarModsSingle, japaneseKeybar_single, 40, 40, 0);
        } else {
            Bitmap bitmap_all = loadBitmap(R.drawable.key_bar_all_land_jp);
            keyButtons = createJapaneseKeyboard(bitmap_all, japaneseKeybarLandscape, japaneseKeybarMods, japaneseKeybar, 40, 40, 0);
            Bitmap bitmap_single = loadBitmap(R.drawable.key_bar_all_land_jp_single);
            moreKeyButtons = createJapaneseKeyboard(bitmap_all, japaneseKeybarLandscape, japaneseKeybarMoreMods, japaneseKeybar_more, 40, 40, 0);
            singleKeyButtons = createJapaneseKeyboard(bitmap_single, japaneseKeybarLandscape, japaneseKeybarModsSingle, japaneseKeybar_single, 40, 40, 0);
        }
        // only the last two keys stay on the "more" bar
        for (int i=japaneseKeybar_more.getChildCount()-1-2; i>=0; --i) {
            japaneseKeybar_more.removeViewAt(i);
        }
        for (int i=0, n=japaneseKeybar.getChildCount(); i<n; ++i) {
            ((Button)japaneseKeybar.getChildAt(i)).getBackground().setAlpha(128);
        }
        for (int i=0, n=japaneseKeybar_more.getChildCount(); i<n; ++i) {
            ((Button)japaneseKeybar_more.getChildAt(i)).getBackground().setAlpha(128);
        }
        // The colour is half-transparent grey, the same ARGB as the placeholder paint in
        // createKeybar.
        japaneseKeybar_more.setBackgroundColor(0x80434343);
        for (int i=0, n=japaneseKeybar_single.getChildCount(); i<n; ++i) {
            ((Button)japaneseKeybar_single.getChildAt(i)).getBackground().setAlpha(128);
        }
        keyButtons[0].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendSingleKey(0xff1b/*XK_Escape*/);
            }
        });
        singleKeyButtons[0].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendSingleKey(0xff1b/*XK_Escape*/);
            }
        });
        // Clearing tests both bits of 0xc0, but setting only sets 0x40.
        createMetaClickListener(keyButtons[1], 0xc0, 0x40);
        createCodeClickListener(singleKeyButtons[1], 0xff09/*XK_Tab*/);
        createMetaClickListener(keyButtons[2], 0x0300, 0x0100);
        createMetaClickListener(singleKeyButtons[2], 0x0c00, 0x0400);
        createMetaClickListener(keyButtons[3], 0x0c00, 0x0400);
        createCodeClickListener(singleKeyButtons[3], 0xff51/*XK_Left*/);
        // createKeyJapaneseKeybar also runs when only Config.useJapaneseKeybar is set, so keys 4–9
        // fall back to the standard codes when JAPANESE_VERSION is off.
        keyButtons[4].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int keyCode = JAPANESE_VERSION ? 0xfc0f : 0xff51/*XK_Left*/;
                sendSingleKey(keyCode);
            }
        });
        createCodeClickListener(singleKeyButtons[4], 0xff52/*XK_Up*/);
        keyButtons[5].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int keyCode = JAPANESE_VERSION ? 0xff5c : 0xff52/*XK_Up*/;
                sendSingleKey(keyCode);
            }
        });
        createCodeClickListener(singleKeyButtons[5], 0xff54/*XK_Down*/);
        keyButtons[6].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int keyCode = JAPANESE_VERSION ? 0xff5b : 0xff54/*XK_Down*/;
                sendSingleKey(keyCode);
            }
        });
        createCodeClickListener(singleKeyButtons[6], 0xff53/*XK_Right*/);
        keyButtons[7].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int keyCode = JAPANESE_VERSION ? 0xfc11 : 0xff53/*XK_Right*/;
                sendSingleKey(keyCode);
            }
        });
        createCodeClickListener(singleKeyButtons[7], 0xff55/*XK_Page_Up*/);
        // In the Japanese version this key sends Escape with meta flags 0x0100, the same as
        // function key 28.
        keyButtons[8].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!JAPANESE_VERSION) {
                    sendSingleKey(0xff55/*XK_Page_Up*/);
                } else {
                    if (v.vc == null ||
                            v.vc.rfb == null) {
                    return;
                    }
                    long time = SystemClock.uptimeMillis();
                    KeyEvent evDown = new KeyEvent(time, time, 0, 0xff1b/*XK_Escape*/, 0, 0x0100, 0, 0);
                    v.vc.processLocalKeyEvent(evDown);
                    v.vc.processLocalKeyEvent(KeyEvent.changeAction(evDown, KeyEvent.ACTION_UP));

                }
            }
        });
        createCodeClickListener(singleKeyButtons[8], 0xff56/*XK_Page_Down*/);
        keyButtons[9].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int keyCode = JAPANESE_VERSION ? 0xff08/*XK_BackSpace*/ : 0xff56/*XK_Page_Down*/;
                sendSingleKey(keyCode);
            }
        });
        singleKeyButtons[9].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int keyCode = JAPANESE_VERSION ? 0xff0d : 0xff0d/*XK_Return*/;
                sendSingleKey(keyCode);
            }
        });
        // Key 10 on the main, "more" and "single" bars requests keyboard states 2, 3 and 1
        // respectively.
        keyButtons[10].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                v.setKeyboardState(2);
            }
        });
        moreKeyButtons[10].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                v.setKeyboardState(3);
            }
        });
        singleKeyButtons[10].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                v.setKeyboardState(1);
            }
        });
        // A single listener shared by key 11 on all three bars. It requests state 0.
        View.OnClickListener onHideClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                v.setKeyboardState(0);
            }
        };
        keyButtons[11].setOnClickListener(onHideClick);
        moreKeyButtons[11].setOnClickListener(onHideClick);
        singleKeyButtons[11].setOnClickListener(onHideClick);

        this.japaneseKeybar = japaneseKeybar;
        this.japaneseKeybar_more = japaneseKeybar_more;
        this.japaneseKeybar_single = japaneseKeybar_single;
        return new View[]{japaneseKeybar, japaneseKeybar_more, japaneseKeybar_single};
    }

    /**
     * In the Japanese case this returns the RelativeLayout bars from createKeyJapaneseKeybar.
     * Otherwise it builds the same three bars in LinearLayouts from fixed-size slices. It returns
     * null if any of the three images fails to decode.
     */
    public View[] createKeybar() {
        View bars[];

        if (Config.useJapaneseKeybar || JAPANESE_VERSION) {
            return createKeyJapaneseKeybar();
        }
        boolean globalPortrait = v.portraitOrientation;
        // JAPANESE_VERSION is always false past the early return, so each ternary takes its second
        // branch. In landscape that gives width 66, height 40 and offset 4, so key 5 is cut from x
        // = 5 × 66 + 4 = 334.
        int bigWidth = JAPANESE_VERSION ? (globalPortrait?66:106) : (globalPortrait?40 : 66);
        int bigHeight = JAPANESE_VERSION ? 64 : 40;
        int smallOffset = JAPANESE_VERSION ? 0 : globalPortrait ? 0 : 4;
        int keybarResource = JAPANESE_VERSION ? (globalPortrait?R.drawable.key_bar_all_jp1:R.drawable.key_bar_all_land_jp1) : (globalPortrait?R.drawable.key_bar_all:R.drawable.key_bar_all_land);
        int keybarResource_single = JAPANESE_VERSION ? 0 : (globalPortrait?R.drawable.key_bar_all_single:R.drawable.key_bar_all_land_single);
        int keybarResource_more = JAPANESE_VERSION ? 0 : (globalPortrait?R.drawable.key_bar_all_second:R.drawable.key_bar_all_land_second);
        Bitmap bitmap_all = BitmapFactory.decodeResource(v.getResources(), keybarResource, new DensityOptions(this));
        Bitmap bitmap_all_more = BitmapFactory.decodeResource(v.getResources(), keybarResource_more, new DensityOptions(this));
        Bitmap bitmap_single = BitmapFactory.decodeResource(v.getResources(), keybarResource_single, new DensityOptions(this));
        if (bitmap_all == null ||
                bitmap_single == null ||
                bitmap_all_more == null) {
            return null;
        }
        // Density 0 (Bitmap.DENSITY_NONE) stops further density scaling when the slices are drawn.
        bitmap_all.setDensity(0);
        bitmap_all_more.setDensity(0);
        bitmap_single.setDensity(0);

        Button keyButtons[] = new Button[12];
        Button moreKeyButtons[] = new Button[12];
        Button singleKeyButtons[] = new Button[12];

        LinearLayout japaneseKeybar = new LinearLayout(v);
        japaneseKeybar.setOrientation(LinearLayout.HORIZONTAL);
        japaneseKeybar.setGravity(Gravity.CENTER);
        japaneseKeybar.setPadding(0,0,0,0);

        LinearLayout japaneseKeybar_more = new LinearLayout(v);
        japaneseKeybar_more.setOrientation(LinearLayout.HORIZONTAL);
        japaneseKeybar_more.setGravity(Gravity.CENTER);
        japaneseKeybar_more.setPadding(0,0,0,0);

        LinearLayout japaneseKeybar_single = new LinearLayout(v);
        japaneseKeybar_single.setOrientation(LinearLayout.HORIZONTAL);
        japaneseKeybar_single.setGravity(Gravity.CENTER);
        japaneseKeybar_single.setPadding(0,0,0,0);

        // A single factor taken from the main image scales all three bars.
        float factor = calculateFactor(bitmap_all.getWidth(), bitmap_all.getHeight() / 2);
        for (int i=0; i<12; ++i) {
            Button keyb, moreKeyb, singleKeyb;

            // Keys 1–3 of the main bar are toggles because they get meta listeners below.
            if (i != 1 && i != 2 && i!= 3) {
                keyb = createSoftKeyboardButton(bitmap_all, (i+0)*bigWidth+smallOffset, 0, bigWidth, bigHeight, bigHeight, false, 128, factor);
                singleKeyb = createSoftKeyboardButton(bitmap_single, (i+0)*bigWidth+smallOffset, 0, bigWidth, bigHeight, bigHeight, false, 128, factor);
                // The "more" bar keeps real buttons only at 10 and 11. Key 10 is a toggle that
                // starts checked.
                if (i == 10 || i== 11) {
                    if (i==10) {
                        moreKeyb = createSoftKeyboardButton(bitmap_all_more, (i + 0) * bigWidth + smallOffset, 0, bigWidth, bigHeight, bigHeight, true, 128, factor);
                        ((ToggleButton) moreKeyb).setChecked(true);
                    } else {
                        moreKeyb = createSoftKeyboardButton(bitmap_all_more, (i + 0) * bigWidth + smallOffset, 0, bigWidth, bigHeight, bigHeight, false, 128, factor);
                    }
                } else {
                    moreKeyb = null;
                }
            } else {
                keyb = createSoftKeyboardButton(bitmap_all, (i+0)*bigWidth+smallOffset, 0, bigWidth, bigHeight, bigHeight, true, 128, factor);
                // Key 2 of the "single" bar is the only toggle on that bar, matching its meta
                // listener.
                if (i==2) {
                    singleKeyb = createSoftKeyboardButton(bitmap_single, (i + 0) * bigWidth + smallOffset, 0, bigWidth, bigHeight, bigHeight, true, 128, factor);
                } else {
                    singleKeyb = createSoftKeyboardButton(bitmap_single, (i + 0) * bigWidth + smallOffset, 0, bigWidth, bigHeight, bigHeight, false, 128, factor);
                }
                moreKeyb = null;
            }
            if (moreKeyb == null) {
                // disabled grey placeholder
                moreKeyb = new Button(v);
                moreKeyb.setBackgroundDrawable(new ShapeDrawable(new RectShape()
                {
                    Paint p = new Paint();
                    {
                        p.setARGB(128, 67, 67, 67);
                    }

                    @Override
                    public void draw(Canvas canvas, Paint paint)
                    {
                        // The shape's own paint is ignored in favour of p, so the colour is always
                        // half-transparent grey.
                        super.draw(canvas, p);
                    }
                })
                {
                    @Override
                    public int getIntrinsicHeight()
                    {
                        // The intrinsic size matches a scaled real key, so WRAP_CONTENT sizes the
                        // placeholder like the other keys.
                        return (int) (bigHeight * factor);
                    }

                    @Override
                    public int getIntrinsicWidth()
                    {
                        return (int) (bigWidth * factor);
                    }

                });
                moreKeyb.setEnabled(false);
                moreKeyb.setPadding(0, 0, 0, 0);
            }

            // The height is read from the RelativeLayout params set by createSoftKeyboardButton,
            // so it is already scaled.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, keyb.getLayoutParams().height);
            params.setMargins(0, 0, 0, 0);
            // Weight 1 on every key splits any spare width evenly across the 12 slots.
            params.weight = 1;
            keyb.setLayoutParams(params);

            // This is a fresh params object because each view needs its own. The "more" key reuses
            // it below, taking the main key's height.
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, keyb.getLayoutParams().height);
            params.setMargins(0, 0, 0, 0);
            params.weight = 1;
            japaneseKeybar.addView(keyb);
            keyButtons[i] = keyb;

            moreKeyb.setLayoutParams(params);
            japaneseKeybar_more.addView(moreKeyb);
            moreKeyButtons[i] = moreKeyb;

            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, keyb.getLayoutParams().height);
            params.setMargins(0, 0, 0, 0);
            params.weight = 1;
            singleKeyb.setLayoutParams(params);
            japaneseKeybar_single.addView(singleKeyb);
            singleKeyButtons[i] = singleKeyb;
        }
        bars = new View[]{japaneseKeybar, japaneseKeybar_more, japaneseKeybar_single};

        // Every button holds its own cut copies, so the decoded images can be recycled.
        bitmap_all.recycle();
        bitmap_all_more.recycle();
        bitmap_single.recycle();

        createCodeClickListener(keyButtons[0], 0xff1b/*XK_Escape*/);
        createCodeClickListener(singleKeyButtons[0], 0xff1b/*XK_Escape*/);
        createMetaClickListener(keyButtons[1], 0xc0, 0x40);
        createCodeClickListener(singleKeyButtons[1], 0xff09/*XK_Tab*/);
        createMetaClickListener(keyButtons[2], 0x0300, 0x0100);
        createMetaClickListener(singleKeyButtons[2], 0x0c00, 0x0400);
        createMetaClickListener(keyButtons[3], 0x0c00, 0x0400);
        createCodeClickListener(singleKeyButtons[3], 0xff51/*XK_Left*/);
        createCodeClickListener(keyButtons[4], 0xff51/*XK_Left*/);
        createCodeClickListener(singleKeyButtons[4], 0xff52/*XK_Up*/);
        createCodeClickListener(keyButtons[5], 0xff52/*XK_Up*/);
        createCodeClickListener(singleKeyButtons[5], 0xff54/*XK_Down*/);
        createCodeClickListener(keyButtons[6], 0xff54/*XK_Down*/);
        createCodeClickListener(singleKeyButtons[6], 0xff53/*XK_Right*/);
        createCodeClickListener(keyButtons[7], 0xff53/*XK_Right*/);
        createCodeClickListener(singleKeyButtons[7], 0xff55/*XK_Page_Up*/);
        createCodeClickListener(keyButtons[8], 0xff55/*XK_Page_Up*/);
        createCodeClickListener(singleKeyButtons[8], 0xff56/*XK_Page_Down*/);
        createCodeClickListener(keyButtons[9], 0xff56/*XK_Page_Down*/);
        createCodeClickListener(singleKeyButtons[9], 0xff0d/*XK_Return*/);
        // The click parameter is named v, so the activity field has to be reached through
        // KeyboardUtil.this.
        keyButtons[10].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyboardUtil.this.v.setKeyboardState(2);
            }
        });
        moreKeyButtons[10].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyboardUtil.this.v.setKeyboardState(3);
            }
        });
        singleKeyButtons[10].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyboardUtil.this.v.setKeyboardState(1);
            }
        });
        View.OnClickListener onHideClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyboardUtil.this.v.setKeyboardState(0);
            }
        };
        keyButtons[11].setOnClickListener(onHideClick);
        moreKeyButtons[11].setOnClickListener(onHideClick);
        singleKeyButtons[11].setOnClickListener(onHideClick);

        this.japaneseKeybar = japaneseKeybar;
        this.japaneseKeybar_more = japaneseKeybar_more;
        this.japaneseKeybar_single = japaneseKeybar_single;

        return bars;
    }
}
