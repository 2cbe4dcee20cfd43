/*
 * A Drawable that holds the view state of one remote-desktop session. It runs the RFB-style
 * handshake and authentication, then a message loop that decodes framebuffer updates (copy, Tight
 * palette/gradient/raw/zlib, solid fill, JPEG, cursor shape and position) and hands decoded pixels
 * to the GL view. It also turns touch gestures into pointer, click and key events. A single
 * scaleMatrix maps framebuffer coordinates to view pixels, and gestures, reinit and redraws
 * post-multiply it, mostly under redrawSync. The expected order of calls is
 * connectAndAuthenticate, doProtocolInitialisation, setPixelFormat or init, and then
 * processNormalProtocol, which blocks on the calling thread while a second thread issues periodic
 * update requests.
 */
package com.dorlatec.iitgo.rdesktop;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

import com.dorlatec.iitgo.R;
import com.dorlatec.iitgo.crypt.RSAAlgorithm;
import com.dorlatec.iitgo.crypt.RSAPublicKey;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.Inflater;

/**
 * The one-argument draw is empty. Painting goes through callDraw, which calls draw(Canvas, Rect,
 * Matrix) with scaleMatrix. The intrinsic size reported to Android is the view-pixel size held in
 * desktopWidth and desktopHeight, not the framebuffer size.
 */
class render extends Drawable {

    static final  boolean OPENGL_DRAWING_MODE = true;
    public static final boolean SURFACE_DRAWING_MODE = true;
    private static final int MAX_BUFFER_CNT = 5;
    private static final int DEBUG = 0;
    /**
     * The request thread considers a periodic update request only once more than this many
     * milliseconds have passed since lastRequestTime.
     */
    private static final int INCREMENTAL_UPDATE_PERIOD = 3000;
    /**
     * If this many milliseconds have passed since lastUpdateTime, the next periodic request is
     * sent as non-incremental, and lastUpdateTime is reset to that moment.
     */
    private static final int FULL_UPDATE_PERIOD = 20000;
    /**
     * Passed as the delay to postRedraw after decoded rectangles and cursor moves. The
     * two-argument postRedraw only asks the GL view to render, so the value does not change timing
     * there.
     */
    static final int REDRAW_TIMEOUT = 50;
    
    private static final int SCROLL_TIMEOUT = 10;
    private static final int TURBO_SCROLL_TIMEOUT = 1;

    private static final int STEP_SCREEN_SCROLL = 3;
    private static final int STEP_SCREEN_TURBO_SCROLL = 10;

    private static final int HOR_SCREEN_TURBO_SCROLL = 15;
    private static final int HOR_SCREEN_SCROLL = 30;
    private static final int VER_SCREEN_TURBO_SCROLL = 15;
    private static final int VER_SCREEN_SCROLL = 30;

    private static final boolean SURFACE_DRAWING = true;

    /**
     * Passed as the dirty rectangle when only the cursor moved, in contrast to null, which marks
     * the whole view for redraw.
     */
    static final Rect EMPTY_RECT = new Rect();

    /**
     * Keyboard states are compared only against KBD_STATE_OFF here. Any other state makes the fit
     * calculations use the display's heightPixels instead of the view height.
     */
    public static final int KBD_STATE_OFF = 0;
    public final static int KBD_STATE_BUILTIN = 1;
    public final static int KBD_STATE_MORE = 2;
    public static final int KBD_STATE_THIRD = 3;

    /**
     * Size of the drawing area in view pixels. scaleMatrix maps monitorBounds (framebuffer
     * coordinates) into a box of this size, and all edge margins are tenths or twentieths of it.
     */
    int desktopWidth;
    int desktopHeight;
    /**
     * Stored by reinit and passed back in by the short reinit overloads; no placement math reads
     * it.
     */
    private int desktopX;
    private int desktopY;

    /**
     * Backing image of framebuffer size; memGraphics draws on it. It is replaced under
     * memImageSync when the size or pixel config changes, and handleCopyRect copies within it.
     */
    Bitmap memImage;
    Canvas memGraphics;

    /**
     * Scratch pixel arrays fetched from pixelsSource for the rectangle being decoded, w*h entries
     * each. Only the array that matches bytesPixel is valid.
     */
    short pixels16[];
    int pixels32[];
    /**
     * Bytes per pixel of the format sent by setPixelFormat (1, 2 or 4). Every decoder branches on
     * it, and 3 is accepted wherever 4 is.
     */
    int bytesPixel;
    // comctrl object
    comctrl rfb;
    /**
     * Four persistent zlib streams indexed by the low two bits of the Tight subencoding. An entry
     * is cleared when the server sets that stream's reset bit and is recreated on next use, so
     * each stream's dictionary carries across rectangles.
     */
    Inflater[] tightInflaters;
    Inflater zlibInflater;
    byte[] zlibBuf;
    int zlibBufLen = 0;
    /**
     * Current zoom in view pixels per framebuffer pixel, kept equal to the scale inside
     * scaleMatrix. The local cursor is pre-scaled by 1/factor so it keeps its on-screen size at
     * any zoom.
     */
    float factor = 1.0f;
    boolean implement_update = false;
    ScaleGestureDetector scaleGestureDetector;
    GestureDetector gestureDetector;
    DraggingGestureDetector draggingGestureDetector;
    GLView glView;

    /**
     * Framebuffer region of the selected monitor. Fit, clamping, drag limits and update requests
     * all use it.
     */
    RectF monitorBounds;
    /**
     * Smallest zoom that still fits the monitor in the view on both axes. It is recomputed by
     * reinit and enforced, together with MAX_SCALE, when a pinch ends.
     */
    private float minScale = 1.0f;
    private static final float MAX_SCALE = 5.0f;
    Options options;
    /**
     * Shared output buffer returned by getMousePos. Callers read it before the next call, since
     * each call overwrites it.
     */
    private float[] mousePosPoint = new float[2];
    private boolean initialized = false;
    public static float deviceDensity;

    /**
     * The bundled cursor bitmap, shrunk to 85%. It is used until the server sends a shape, and
     * again when a rich shape fails to decode.
     */
    private Bitmap defaultCursorShape;
    private Bitmap cursorShape;
    Matrix scaleMatrix = new Matrix();    
    private Paint scalePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Held while memImage is drawn or replaced, so draw never paints a bitmap that is being
     * swapped.
     */
    private Object memImageSync = new Object();
    private Rect destRect = new Rect();
    private Rect localCursorRect = new Rect();
    private Rect hostCursorRect = new Rect();
    private RectF drawClipRect = new RectF();
    /**
     * Set once the framebuffer is sized or the server reports a user switch. processNormalProtocol
     * checks it to decide whether to run onConnect at once or store it.
     */
    boolean bConnected = false;
    /**
     * Pending connect callback. It is taken and cleared under the monitor of this object, so a
     * stored callback runs once, either in updateFramebufferSize or on message 21.
     */
    private Runnable onConnect = null;
    private Object protocolSync = new Object();
    private Thread protocolThread = null;
    /**
     * Zero disables periodic requests: processNormalProtocol resets it to 0, and the request
     * thread waits until it is positive and more than INCREMENTAL_UPDATE_PERIOD old.
     */
    volatile long lastRequestTime = 0;
    /**
     * Time of the last received update rectangle or forced full request. It decides when the
     * periodic request must be non-incremental.
     */
    private volatile long lastUpdateTime = 0;
    Random rand = new Random();
    /**
     * One-shot flag: after the next framebuffer update, the follow-up request is sent as
     * non-incremental and the flag is cleared.
     */
    boolean requestFullUpdate = false;
    /**
     * Checksum of cursorShape, recomputed whenever the shape changes and exposed through
     * getCursorShapeCrc.
     */
    int cursorShapeCrc = 0;
    /**
     * Cursor hotspot and bitmap size in pixels. The hotspot is clamped inside the bitmap when the
     * server sends a shape.
     */
    int hotX = 0;
    int hotY = 0;
    private int cursorW = 0;
    private int cursorH = 0;

    /**
     * Local cursor in framebuffer coordinates (fractional). It is what the user moves, and clicks
     * are sent at its truncated value.
     */
    float cursorX = 0;
    float cursorY = 0;
    /**
     * Host cursor position. setCursorPos copies the local cursor here only when input is enabled
     * or the move is forced, and handleCursorPos sets it from the server. draw shows a second
     * cursor while the two differ.
     */
    int hostCursorX = 0;
    int hostCursorY = 0;

    static final int tightZlibBufferSize = 512;
    /**
     * Buffer for compressed Tight data. It grows to the larger of 8192 bytes and the announced
     * length, and is never shrunk.
     */
    byte[] zlibDataBuf = new byte[3000];
    /**
     * Inflate target. It grows to the rectangle's uncompressed size when too small and is reused
     * across rectangles.
     */
    byte[] dataBuf  = new byte[10000];

    /**
     * Pixel store for the current format, rebuilt by updateFramebufferSize. It supplies the
     * per-rectangle arrays and builds the bitmap handed to the GL view.
     */
    animatedMemoryImageSource pixelsSource;
    animatedMemoryImageSource amis = null;
    ActivityHolder activityHolder;

    /**
     * Copied from options on every reinit. When set, decoders only mark rectangles dirty, and a
     * single redraw is posted after the whole update message.
     */
    boolean slowSpeedBooster = false;
    boolean needRedraw = false;
    int[] taskCnt = {0};
    private SparseArray<byte []> jpegBufferList = new SparseArray<byte []>();
    private int maxBufferCnt = 0;
    private long maxJpegSize = 0;
    /**
     * Decoder scratch space handed to BitmapFactory through inTempStorage and reused for every
     * JPEG rectangle.
     */
    private byte [] jpegDecodingTemp = new byte[16 *1024];
    private BitmapFactory.Options jpegDecodingOptions = new BitmapFactory.Options() {
       {
           // RGB_565 output uses two bytes per pixel instead of four for ARGB_8888.
           inPreferredConfig = Bitmap.Config.RGB_565;
           inTempStorage = jpegDecodingTemp;
       }
    };
    private final Object scrollSync = new Object();

    private int newMouseX = -1;
    private int newMouseY = -1;
    private Thread scrollThread = null;
    /**
     * Surface that callDraw locks and posts. It must be set before callDraw runs.
     */
    SurfaceHolder surfaceHolder = null;
    boolean updateNeeded = false;
    Object updateSync = new Object();
    Object redrawSync = new Object();
    private long lastUpdate = 0;

    /**
     * Set by any dirty mark. When true, callDraw repaints the whole surface; otherwise it repaints
     * only redrawRect mapped to screen pixels.
     */
    private boolean erase = false;
    private Rect redrawRect = new Rect(0,0,0,0);
    private RectF clipRect = new RectF();
    private Rect screenClipRect = new Rect();

    /**
     * Stores options and the UI holder, selects the monitor, then runs a MODE_INIT reinit. That
     * reinit places the cursor at the monitor centre, builds scaleMatrix and installs all gesture
     * and touch listeners. Only then is the cursor bitmap loaded, because the cursor rectangle
     * depends on the hotspot and size that setDefaultCursorShape sets.
     */
    render(rdesktop v) throws IOException{
        activityHolder = v.activityHolder;
        this.options = v.options;
        tightInflaters = new Inflater[4];
        options.setMonitor(this, options.selectedMonitor);
        reinit(0, 0, v.desktopWidth, v.desktopHeight, RenderMode.MODE_INIT, v);

        BitmapFactory.Options opt = new BitmapFactory.Options();
        deviceDensity = v.getApplicationContext().getResources().getDisplayMetrics().density;
        opt.inDensity = (int) (DisplayMetrics.DENSITY_DEFAULT * v.desktopDensity);
		Bitmap bmp = BitmapFactory.decodeResource(
				v.getResources(),
				R.drawable.def_cursor_shape,
				new BitmapFactory.Options() {
                    {
                        // With inDensity overridden, the resource decoder scales the bitmap by the
                        // target density over 160 times desktopDensity, so the cursor follows the
                        // remote desktop's density.
                        inDensity = (int) (DisplayMetrics.DENSITY_DEFAULT * v.desktopDensity);
                    }
                });
		// Shrinks to 85% with truncation: for example, a 40x40 decoded bitmap becomes 34x34.
		defaultCursorShape = Bitmap
				.createScaledBitmap(bmp, (int)(bmp.getWidth() * 0.85), (int)(bmp.getHeight() * 0.85), false);

        setDefaultCursorShape();
        setLocalCursorRect();
        // The GL view, if present, takes the default shape right away rather than waiting for a
        // server shape.
        if (glView != null) {
            glView.setCursorShape();
        }
    }
    
    /**
     * Only stores the value; scaleMatrix keeps its scale until a later reinit compares factor with
     * minScale or resets it for MODE_INIT.
     */
    void setZoomFactor(float factor) {
    	this.factor = factor;
    }

    /**
     * Rebuilds placement with the current origin and size, which are reread on the UI thread.
     */
    void reinit(int mode) {
        reinit(desktopX, desktopY, desktopWidth, desktopHeight, mode);
    }

    void reinit(final int mode, rdesktop v) {
        reinit(desktopX, desktopY, desktopWidth, desktopHeight, mode, v);
    }

    /**
     * Blocks until the UI thread has run the action. Inside it, the width and height are reread
     * from the activity, overriding the values passed here, and the full reinit runs with the
     * activity as context.
     */
    void reinit(final int x, final int y, final int desktopWidth, final int desktopHeight, final int mode) {
        this.desktopWidth = desktopWidth;
        this.desktopHeight = desktopHeight;
        rdesktop.printStack();
        activityHolder.performUIActionAndWait(new ActivityHolder.Action(activityHolder) {
            @Override
            public void perform(rdesktop desktop) {
                render.this.desktopWidth = desktop.desktopWidth;
                render.this.desktopHeight = desktop.desktopHeight;
                reinit(x, y, render.this.desktopWidth, render.this.desktopHeight,
                        mode, desktop );

            }
        });
    }

    /**
     * Recomputes scaleMatrix for the given mode and then clamps it. The order is: reset for
     * MODE_INIT, enforce minScale, apply zoom or fit, keep the cursor a tenth of the view from
     * each edge, then keep the monitor filling or centred in the view. Each call also creates new
     * scale, gesture and dragging detectors and re-registers the frame's focus and touch
     * listeners, so the latest call's listeners are the ones in effect.
     */
    void reinit(int desktopX, int desktopY, int desktopWidth, int desktopHeight, final int mode, final rdesktop v) {

        slowSpeedBooster = options.slowSpeedBooster;
        
        // The GL view is told the monitor size in framebuffer pixels before any placement work.
        if (glView != null) {
            glView.opengl_onResize(monitorBounds.width(), monitorBounds.height());
        }
        // MODE_INIT starts from an identity matrix. It translates so the monitor's centre lands on
        // the view centre, then scales by factor about that centre. Example: monitor 1920x1080,
        // view 1280x720, translation (-320,-180), so framebuffer (960,540) maps to (640,360).
        if (mode == RenderMode.MODE_INIT) {
            this.desktopWidth = desktopWidth;
            this.desktopHeight = desktopHeight;
            scaleMatrix = new Matrix();
            setCursorPos((int)monitorBounds.centerX(), (int)monitorBounds.centerY(), true);
            scaleMatrix.postTranslate(-(monitorBounds.width() - this.desktopWidth) / 2.0f,
                        -(monitorBounds.height() - this.desktopHeight) / 2.0f);
            scaleMatrix.postScale(factor, factor, desktopWidth / 2, desktopHeight / 2);
            // Sends the centred cursor to the host; processLocalMouseEvent drops it if input is
            // not yet enabled.
            processLocalMouseEvent(cursorX, cursorY);
        }

        int dx = (desktopWidth - this.desktopWidth) / 2;
        int dy = (desktopHeight - this.desktopHeight) / 2;
        this.desktopWidth = desktopWidth;
        this.desktopHeight = desktopHeight;
        this.desktopX = desktopX;
        this.desktopY = desktopY;
        // The parameter is changed after it has been stored in the field. Only the fit and
        // minScale calculations below see the display height in place of the view height while a
        // keyboard is shown.
        if (!Config.domobile && options.keyboardState != KBD_STATE_OFF) {
            desktopHeight = v.getResources().getDisplayMetrics().heightPixels;
        }

        // Example: view 1280x720, monitor 1920x1080, giving min(0.667, 0.667) = 0.667. A factor of
        // 0.5 is then raised by post-scaling 1.333 about the view centre.
        minScale = Math.min(desktopWidth/monitorBounds.width(), desktopHeight/monitorBounds.height());
        if (factor < minScale) {
        	float scale = minScale / factor;
        	scaleMatrix.postScale(scale, scale,  this.desktopWidth/2,  this.desktopHeight/2);
        	factor = minScale;
        	setLocalCursorRect();
        }
        setLocalCursorRect();
        
        // Sets an absolute zoom of 1.5 by post-scaling with 1.5 divided by the current scale.
        // Since scaleMatrix holds only scale and translation, this lands exactly on 1.5. Example:
        // a current scale of 0.75 is post-scaled by 2. The pivot is the cursor's screen point, so
        // the cursor stays put, and fit mode is switched off.
        if (mode == RenderMode.MODE_ZOOM) {
        	float[] m = new float[9];
        	scaleMatrix.getValues(m);
        	float sx = 1.5f / m[Matrix.MSCALE_X];
        	float sy = 1.5f / m[Matrix.MSCALE_Y];
        	factor = 1.5f;
        	float mousePos[] = new float[2];
        	mousePos[0] = cursorX;
        	mousePos[1] = cursorY;
        	scaleMatrix.mapPoints(mousePos);
        	
        	scaleMatrix.postScale(sx, sy, mousePos[0], mousePos[1]);
            if (options.fitMode) {
                options.fitMode = false;
                v.zoomButton.setState(options.fitMode);
            }
        	
        } else if (options.fitMode || mode == RenderMode.MODE_FIT) {
            // bestView fits at one framebuffer pixel per view pixel; otherwise the absolute scale
            // becomes the smaller of the two view/monitor ratios. Both use the same
            // divide-by-current-scale trick about the view centre.
            if (options.bestView) {
                
                float[] m = new float[9];
                scaleMatrix.getValues(m);
                float sx = 1.0f / m[Matrix.MSCALE_X];
                float sy = 1.0f / m[Matrix.MSCALE_Y];
                factor = 1.0f;
                scaleMatrix.postScale(sx, sy,  desktopWidth/2,  desktopHeight/2);
            } else {
                float sf = Math.min(desktopWidth/monitorBounds.width(), desktopHeight/monitorBounds.height());
                float[] m = new float[9];
                scaleMatrix.getValues(m);
                float sx = sf / m[Matrix.MSCALE_X];
                float sy = sf / m[Matrix.MSCALE_Y];
                factor = sf;
                scaleMatrix.postScale(sx, sy,  desktopWidth/2,  desktopHeight/2);
            }
            // Fitting always leaves fitMode on and the zoom button in step with it.
            if (!options.fitMode) {
                options.fitMode = true;
                v.zoomButton.setState(options.fitMode);
            }
        }  

        // Keeps the cursor's screen point at least a tenth of the view from each edge. Example:
        // view width 1280 gives a margin of 128, so a cursor at screen x 50 shifts the view right
        // by 78.
        float[] mousePos = new float[2];
        mousePos[0] = cursorX;
        mousePos[1] = cursorY;

        scaleMatrix.mapPoints(mousePos);

        int hInsideBounds = this.desktopWidth/10;
        int vInsideBounds = this.desktopHeight/10;

        if( mousePos[0] - hInsideBounds < 0 )
            scaleMatrix.postTranslate(-(mousePos[0] - hInsideBounds), 0);
        else if( mousePos[0] + hInsideBounds > this.desktopWidth )
            scaleMatrix.postTranslate( this.desktopWidth - (mousePos[0] + hInsideBounds), 0);
        if( mousePos[1] - vInsideBounds < 0 )
            scaleMatrix.postTranslate(0, -(mousePos[1] - vInsideBounds));
        else if( mousePos[1] + vInsideBounds > this.desktopHeight )
            scaleMatrix.postTranslate(0, this.desktopHeight - (mousePos[1] + vInsideBounds));

        // Runs after the cursor margin, so it wins where the two conflict. A monitor narrower than
        // the view is centred; a wider one is shifted to close any gap at an edge. Example: mapped
        // width 1000 in a 1280 view with left at 50 shifts by 90, putting left at 140.
        RectF bounds = new RectF();
        scaleMatrix.mapRect(bounds, monitorBounds);

        if( bounds.width() < this.desktopWidth )
            scaleMatrix.postTranslate( -bounds.left + (this.desktopWidth - bounds.width())/2, 0);
        else if( bounds.left > 0 )
            scaleMatrix.postTranslate( -bounds.left, 0);
        else if( bounds.right < this.desktopWidth )
            scaleMatrix.postTranslate( this.desktopWidth - bounds.right, 0);

        if( bounds.height() < this.desktopHeight )
            scaleMatrix.postTranslate( 0, -bounds.top + (this.desktopHeight - bounds.height())/2);
        else if( bounds.top > 0 )
            scaleMatrix.postTranslate( 0, -bounds.top);
        else  if( bounds.bottom < this.desktopHeight )
            scaleMatrix.postTranslate( 0, this.desktopHeight - bounds.bottom);
    
        
        // In SCREEN_MOVES mode the cursor is pinned to the view centre after every placement.
        if (options.mouseMode == Options.MouseMode.SCREEN_MOVES) {
                centerMouse(false);
        }
        if (glView != null) {
            glView.setCursorPosition(false);
        }
        // Shared with the gesture listener. Once a pinch has scaled in the current touch sequence,
        // fling, scroll and long press are ignored. onDown clears it at the next single-finger
        // touch.
        final boolean[] scaling = new boolean[1];
        scaleGestureDetector = new ScaleGestureDetector(v,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    private boolean inScale = false;
                    private boolean scaled = false;
                    private PointF lastFocus = null;

                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        // Ratios within 1% of unity are ignored. Returning false makes
                        // ScaleGestureDetector keep accumulating span, so slow pinches still
                        // register once they pass the threshold.
                        float ratio = detector.getScaleFactor();
                        if (ratio > 0.99f && ratio < 1.01f)
                            return false;
                        scaled = true;
                        // The static didScale tells the frame's touch listener not to treat the
                        // following second-finger lift as a right click.
                        didScale = true;
                        scaling[0] = true;

                        PointF focus = new PointF(detector.getFocusX(),
                                detector.getFocusY());
                        lastFocus = focus;
                        float newFactor = factor * ratio;
                        // Tablet mode zooms about the fingers' focus. The other modes zoom about
                        // the cursor's screen point, so the cursor stays under the same screen
                        // spot; lastFocus is still the finger focus and is used for clamping at
                        // the end.
                        if (options.mouseMode == Options.MouseMode.TABLET) {
                            synchronized (redrawSync) {
                                factor = newFactor;
                                scaleMatrix.postScale(ratio, ratio, focus.x,
                                        focus.y);
                            }
                        } else {
                            synchronized (redrawSync) {
                                float cp[] = new float[2];
                                cp[0] = cursorX;
                                cp[1] = cursorY;
                                scaleMatrix.mapPoints(cp);

                                focus.x = cp[0];
                                focus.y = cp[1];
                                factor = newFactor;
                                // The cursor rectangle is in framebuffer units scaled by 1/factor,
                                // so it is refreshed after factor changes.
                                setLocalCursorRect();
                                scaleMatrix.postScale(ratio, ratio, focus.x,
                                        focus.y);
                            }
                            setCursorPos(cursorX, cursorY);
                        }
                        postRedraw(0);
                        return true;
                    }

                    @Override
                    public boolean onScaleBegin(ScaleGestureDetector detector) {
                        inScale = true;
                        scaled = false;
                        return true;
                    }

                    @Override
                    public void onScaleEnd(ScaleGestureDetector detector) {
                        // If no step passed the 1% threshold, nothing changed and the placement
                        // logic is skipped.
                        if (inScale && !scaled) {
                            inScale = false;
                            return;
                        }
                        synchronized (redrawSync) {
                            // Below minScale, bestView re-fits through reinit and returns early.
                            // Otherwise the view is scaled back up about the last focus. Example:
                            // factor 0.5 with minScale 0.667 is post-scaled by 1.333.
                            if (factor < minScale && lastFocus != null) {
                                float scale = minScale / factor;
                                setLocalCursorRect();
                                if (options.bestView) {
                                    reinit(RenderMode.MODE_FIT);
                                    v.zoomButton.setState(1);
                                    return;
                                } else {
                                    scaleMatrix.postScale(scale, scale,
                                            lastFocus.x, lastFocus.y);
                                    factor = minScale;
                                    setCursorPos(cursorX, cursorY);
                                    postRedraw(0);
                                }
                            } else if (factor > MAX_SCALE && lastFocus != null) {
                                float scale = MAX_SCALE / factor;
                                setLocalCursorRect();
                                scaleMatrix.postScale(scale, scale,
                                        lastFocus.x, lastFocus.y);
                                factor = MAX_SCALE;
                            }
                            float mousePos[] = new float[2];
                            mousePos[0] = cursorX;
                            mousePos[1] = cursorY;

                            scaleMatrix.mapPoints(mousePos);
                            // Placement after a pinch depends on the mouse mode. SCREEN_MOVES
                            // re-centres the cursor; TABLET only keeps the monitor inside the
                            // view; the remaining mode keeps a 5% cursor margin and then applies
                            // the same screen clamp as reinit.
                            if (options.mouseMode == Options.MouseMode.SCREEN_MOVES) {
                            	float[] s = {render.this.desktopWidth / 2, render.this.desktopHeight / 2};
                            	scaleMatrix.postTranslate(s[0] - mousePos[0], s[1] - mousePos[1]);
                            } else if (options.mouseMode == Options.MouseMode.TABLET) {
                                float[] offset = {0,0};
                                if (boxScreen(offset)) {
                                    scaleMatrix.postTranslate(offset[0], offset[1]);
                                }
                            } else {
                                int hInsideBounds = (int)(render.this.desktopWidth * 0.05f);
                                int vInsideBounds = (int)(render.this.desktopHeight * 0.05f);

                                if( mousePos[0] - hInsideBounds < 0 )
                                    scaleMatrix.postTranslate(-(mousePos[0] - hInsideBounds), 0);
                                else if( mousePos[0] + hInsideBounds > render.this.desktopWidth )
                                    scaleMatrix.postTranslate( render.this.desktopWidth - (mousePos[0] + hInsideBounds), 0);
                                if( mousePos[1] - vInsideBounds < 0 )
                                    scaleMatrix.postTranslate(0, -(mousePos[1] - vInsideBounds));
                                else if( mousePos[1] + vInsideBounds > render.this.desktopHeight )
                                    scaleMatrix.postTranslate(0, render.this.desktopHeight - (mousePos[1] + vInsideBounds));

                                RectF bounds = new RectF();
                                scaleMatrix.mapRect(bounds, monitorBounds);

                                if( bounds.width() < render.this.desktopWidth )
                                    scaleMatrix.postTranslate( -bounds.left + (render.this.desktopWidth - bounds.width())/2, 0);
                                else if( bounds.left > 0 )
                                    scaleMatrix.postTranslate( -bounds.left, 0);
                                else if( bounds.right < render.this.desktopWidth )
                                    scaleMatrix.postTranslate( render.this.desktopWidth - bounds.right, 0);

                                if( bounds.height() < render.this.desktopHeight )
                                    scaleMatrix.postTranslate( 0, -bounds.top + (render.this.desktopHeight - bounds.height())/2);
                                else if( bounds.top > 0 )
                                    scaleMatrix.postTranslate( 0, -bounds.top);
                                else  if( bounds.bottom < render.this.desktopHeight )
                                    scaleMatrix.postTranslate( 0, render.this.desktopHeight - bounds.bottom);
                            }
                            setCursorPos(cursorX, cursorY);
                            postRedraw(0);
                            
                            // With bestView, an active fit mode stays on only if the zoom is
                            // exactly 1, and nothing changes when fit mode is off. Otherwise fit
                            // mode is turned on or off by exact comparison of factor with the fit
                            // scale.
                            if (options.bestView) {
                                if (options.fitMode)
                                    if (factor == 1.0f) {
                                        options.fitMode = true;
                                        v.zoomButton.setState(options.fitMode);
                                    } else {
                                        options.fitMode = false;
                                        v.zoomButton.setState(options.fitMode);
                                    }
                            } else {
                                // Recomputes the fit scale the same way reinit does, including the
                                // display height while a keyboard is shown, so the exact
                                // comparison below can match.
                                int desktopWidth = render.this.desktopWidth;
                                int desktopHeight = render.this.desktopHeight;
                                if (!Config.domobile && options.keyboardState != KBD_STATE_OFF) {
                                    desktopHeight = v.getResources().getDisplayMetrics().heightPixels;
                                }
                                float sf = Math.min(desktopWidth/monitorBounds.width(), desktopHeight/monitorBounds.height());
                                if (options.fitMode) {
                                    if (factor != sf) {
                                        options.fitMode = false;
                                        v.zoomButton.setState(options.fitMode);
                                    }
                                } else {
                                    if (factor == sf) {
                                        options.fitMode = true;
                                        v.zoomButton.setState(options.fitMode);
                                    }                           
                                }
                            }
                        }
                        inScale = false;
                    }
                });

        gestureDetector = new GestureDetector(v, new GestureDetector.OnGestureListener() {

            @Override
            public boolean onDown(MotionEvent e) {
                // Refusing the down event during a pinch or with several pointers keeps the
                // gesture detector from starting scrolls or flings for multi-finger input.
                if (scaleGestureDetector.isInProgress()
                        || e.getPointerCount() != 1)
                    return false;
                scaling[0] = false;
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                    float velocityY) {
                if( scaling[0] )
                    return false;

                // A fling moves a total of 0.2 times the release velocity over 400 ms. Example:
                // 2000 px/s gives 400 px. OvershootInterpolator with tension 0 reduces to 1 +
                // (t-1)^3, a decelerating curve that reaches 1 at the end.
                final long duration = 400;
                final float velX = velocityX * 0.4f / 2.0f;
                final float velY = velocityY * 0.4f / 2.0f;
                final long startTime = System.currentTimeMillis();
                final long endTime = startTime + duration;
                final Interpolator interpolator = new OvershootInterpolator(0.f);

                final Runnable onAnimateStepRef[] = new Runnable[1];

                Runnable onAnimateStep = new Runnable() {
                    float prevX = 0;
                    float prevY = 0;

                    @Override
                    public void run() {
                        long now = System.currentTimeMillis();

                        float progress = (float) (now - startTime) / (endTime - startTime);

                        float inter = interpolator.getInterpolation(progress);
                        // Each step applies only the change since the previous step, so the steps
                        // add up to the total displacement. The sign is flipped because fling
                        // velocity follows the finger, while the move helpers take scroll
                        // distances (old minus new).
                        float prevInterX = prevX;
                        float prevInterY = prevY;

                        float curX = inter * velX;
                        float curY = inter * velY;
                        prevX = curX;
                        prevY = curY;

                        curX = prevInterX - curX;
                        curY = prevInterY - curY;
                        if (options.mouseMode == Options.MouseMode.SCREEN_MOVES) {
                            doMoveScreen(curX, curY, false);
                            postRedraw(0);
                        } else if (options.mouseMode == Options.MouseMode.TABLET) {
                            doMoveTabletMode(curX, curY);
                            postRedraw(0);
                        } else {
                            doMoveMouse(curX, curY, false);
                            postRedraw(0, EMPTY_RECT);
                        }

                        // The runnable reposts itself through the one-element array until progress
                        // reaches 1, giving one step per main-loop pass. The final step may run
                        // with progress slightly above 1.
                        if (progress < 1)
                            v.mainHandler.post(onAnimateStepRef[0]);
                    }
                };
                onAnimateStepRef[0] = onAnimateStep;
                v.mainHandler.post(onAnimateStep);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if( scaling[0] )
                    return;
                
                // Long presses go to the dragging detector, which starts its drag handling from
                // them.
                draggingGestureDetector.onLongPressEvent(e);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                    float distanceY) {
                if( scaling[0] )
                    return false;

                // Tablet and screen modes pan the view. The remaining mode moves the cursor and
                // asks for a full redraw (null) only when the view scrolled to follow it;
                // otherwise it passes EMPTY_RECT.
                if (options.mouseMode == Options.MouseMode.SCREEN_MOVES) {
                        doMoveScreen(distanceX, distanceY, false);
                        postRedraw(0);
                } else if (options.mouseMode == Options.MouseMode.TABLET) {
                        doMoveTabletMode(distanceX, distanceY);
                        postRedraw(0);
                } else {
                        boolean centered = doMoveMouse(distanceX, distanceY, false);
                        postRedraw(0, centered ? null : EMPTY_RECT);
                }
                return true;
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Single clicks are sent from onSingleTapConfirmed instead, so a double tap does
                // not also send a single click.
                return false;
            }

        }, v.mainHandler, true);

        gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // In tablet mode the cursor first jumps to the tap point with no button held, so
                // the double click lands where the user tapped.
                if (options.mouseMode == Options.MouseMode.TABLET) {
                    float pos[] = getMousePos(e.getX(), e.getY());
                    processLocalMouseEvent(pos[0], pos[1], false);
                    setCursorPos(pos[0], pos[1]);
                }
                processMouseDoubleClickEvent();
                return true;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (options.mouseMode == Options.MouseMode.TABLET) {
                    float pos[] = getMousePos(e.getX(), e.getY());
                    processLocalMouseEvent(pos[0], pos[1], false);
                    setCursorPos(pos[0], pos[1]);
                }
                // The right-button option is one-shot: after a right click, the UI thread clears
                // it and resets the button's state.
                if (options.rightMouse) {
                    processRightMouseClickEvent();
                    v.runOnUiThread(new Runnable() {
                        public void run() {
                            if (v.rightMouseButton != null) {
                                options.rightMouse = false;
                                v.rightMouseButton.setState(false);
                            }
                        }
                    });

                } else {
                    processMouseClickEvent();
                }
                return true;
            }

        });

		// Drags are routed by mouse mode. The notified flag decides whether a button press is sent
		// (touchDown is sent as !notified) and whether the GL cursor view is shown.
		draggingGestureDetector = new DraggingGestureDetector(options, this.desktopWidth, this.desktopHeight) {
			
						@Override
			protected void onDrag(MotionEvent event, float dx, float dy, boolean notified) {
				// Tablet drags send the finger's framebuffer position with the button held unless
				// notified, and move the cursor there.
				if (options.mouseMode == Options.MouseMode.TABLET) {					
					synchronized (redrawSync) {
						float pos[] = getMousePos(event.getX(), event.getY());
						processLocalMouseEvent(pos[0], pos[1], !notified);
						setCursorPos(pos[0], pos[1]);
                        if (glView != null && !notified) {
                        	glView.showCursorView(true, true);
                        }
					}
				} else if (options.mouseMode == Options.MouseMode.SCREEN_MOVES) {
				    if (glView != null && !notified) {
				        glView.showCursorView(false, true);
				    }
		            doMoveScreen(dx, dy, true);
		            postRedraw(0);
				} else {	
                    if (glView != null && !notified) {
                        glView.showCursorView(false, true);
                    }
					doMoveMouse(dx, dy, true);
					postRedraw(0, EMPTY_RECT);
				}				
			}
			
			@Override
			protected boolean onDragBegin(MotionEvent event, boolean notified) {
				if (options.mouseMode == Options.MouseMode.TABLET) {					
					float pos[] = getMousePos(event.getX(), event.getY());
					processLocalMouseEvent(pos[0], pos[1], false);
					setCursorPosForced(pos[0], pos[1]);
                    if (glView != null) {
                    	glView.showCursorView(true, !notified);
                    }
				} else if (options.mouseMode == Options.MouseMode.MOUSE_MOVES || 
                		options.mouseMode == Options.MouseMode.SCREEN_MOVES) {
                    if (glView != null && !notified) {
                        glView.showCursorView(false, true);
                    }
				}
				if (!notified) {
					processLocalMouseEvent(cursorX, cursorY, true);
				}
				return true;
			}
			
			@Override
			protected void onDragEnd(MotionEvent event) {
				// Releases the button at the cursor's current position and hides the GL cursor
				// view.
				processLocalMouseEvent(cursorX, cursorY, false);
                if (glView != null) {
                	glView.showCursorView(false, false);
                }				
			}
		};

        v.frame.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            
            @Override
            public void onFocusChange(final View view, boolean hasFocus) {
                if (!hasFocus) {
                    // the focus comes back half a second later, without holding up the UI thread
                    view.postDelayed(new Runnable() {
                        public void run() {
                            if( view instanceof rdesktop.RDesktopFrame )
                                ((rdesktop.RDesktopFrame)view).requestFocus();
                        }
                    }, 500);
                }
            }
        });
        
        // The dragging detector sees each event first, and the gesture detector gets it only if
        // dragging did not consume it. The scale detector always sees every event.
        v.frame.setOnTouchListener(new View.OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    
                   boolean consumed = draggingGestureDetector.onTouchEvent(event) || 
                           gestureDetector.onTouchEvent(event);
                   boolean consumed1 = scaleGestureDetector.onTouchEvent(event);
                   // A second finger lifting without any scaling is sent as a right click; after a
                   // pinch, the lift only clears didScale.
                   if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP) {
                       Log.e("", "");
                       if (!didScale) {
                    	   processRightMouseClickEvent();
                       } else {
                           didScale = false;
                       }
                   }
                   return consumed || consumed1;
                } catch (Exception e) {
                    Log.w(Config.TAG, e);
                    return true;
                }
            }
            
        });
        postRedraw(REDRAW_TIMEOUT);
    }
    
    /**
     * Static, so it is shared by every render instance and survives reinit.
     */
    public static boolean didScale = false;

    /**
     * Maps a view point to framebuffer coordinates through the inverse of scaleMatrix. Negative
     * view coordinates are clamped to 0 first. Example: scale 2 with translation (100,50) maps
     * view (300,250) to (100,100). Returns null when the matrix cannot be inverted, and otherwise
     * returns the shared mousePosPoint buffer.
     */
    float[] getMousePos(float x, float y) {
        Matrix m = new Matrix();
        if( scaleMatrix.invert(m) ) {
            synchronized (redrawSync) {
                if( x < 0 ) x = 0;
                if( y < 0 ) y = 0;

                mousePosPoint[0] = x;
                mousePosPoint[1] = y;

                m.mapPoints(mousePosPoint);
            }
            return mousePosPoint;
        }
        return null;
    }
    private void setCursorPosForced(float x, float y) {
        setCursorPos(x, y, false, true);
        
    }
    private void setCursorPos(float x, float y) {
        setCursorPos(x, y, false, false);
    }

    private void setCursorPos(float x, float y, boolean force) {
        setCursorPos(x, y, force, false);
    }
    
    /**
     * Moves the local cursor. The host copy follows only when forced or when input is enabled, so
     * with input off draw shows a separate host cursor. fnf is passed negated to the GL view.
     */
    private void setCursorPos(float x, float y, boolean force, boolean fnf) {
        cursorX = x;
        cursorY = y;
        if( force || options.inputEnabled ) {
            hostCursorX = (int)cursorX;
            hostCursorY = (int)cursorY;            
        }
        setLocalCursorRect();
        if (glView != null) {
        	glView.setCursorPosition(!fnf);
        }
    }

	public void setCursorVisibility(boolean visible) {
		if (glView != null) {
			glView.setCursorVisibility(visible);
		}
	}
    /**
     * Translates the view so the cursor's screen point lands on the view centre. With animation,
     * MovingAnimator spreads the move over 500 ms and each step's amounts are applied as negated
     * translations under redrawSync.
     */
    public void centerMouse(boolean anim) {
        synchronized (redrawSync) {
            float[] s = {desktopWidth / 2, desktopHeight / 2};
            float cp[] = new float[2];
            cp[0] = cursorX;
            cp[1] = cursorY;
            scaleMatrix.mapPoints(cp);
            if (anim) {
                MovingAnimator.animate(s[0] - cp[0], s[1] - cp[1], 500, new MovingAnimator.OnNextStepListener() {
                    @Override
                    public void onMoveBy(float dx, float dy) {
                        synchronized (redrawSync) {
                            scaleMatrix.postTranslate(-dx, -dy);
                        }
                        setCursorPos(cursorX, cursorY);
                        postRedraw(0);
                    }
                });
            } else {
                scaleMatrix.postTranslate(s[0] - cp[0], s[1] - cp[1]);
                setCursorPos(cursorX, cursorY);
                postRedraw(0);
            }
        }
    }
    
    /**
     * Adds up the cursor margin (except in tablet mode) and the screen clamp, both computed from
     * the same current matrix. The total is animated over 500 ms only if it is non-zero.
     */
    public void centerScreen() {
        synchronized (redrawSync) {
            float[] offset = {0,0};
            boolean shifted = false;
            if (options.mouseMode != Options.MouseMode.TABLET) {
                shifted = boxCursor(offset) || shifted;
            }
            shifted = boxScreen(offset) || shifted;
            if ((shifted) && (offset[0] != 0 || offset[1] != 0)) {
                MovingAnimator.animate(offset[0], offset[1], 500, new MovingAnimator.OnNextStepListener() {
                    @Override
                    public void onMoveBy(float dx, float dy) {
                        synchronized (redrawSync) {
                            scaleMatrix.postTranslate(-dx, -dy);
                        }
                        setCursorPos(cursorX, cursorY);
                        postRedraw(0);
                    }
                });
            }
        }
    }
    /**
     * Adds to offset rather than overwriting it, so results can be combined with boxScreen.
     * Example: view width 1280 and cursor at screen x 1200 gives a margin of 128 and adds -48.
     */
    private boolean boxCursor(float[] offset) {

        boolean boxed = false;

        float[] mousePos = new float[2];
        mousePos[0] = cursorX;
        mousePos[1] = cursorY;

        scaleMatrix.mapPoints(mousePos);

        int hInsideBounds = desktopWidth/10;
        int vInsideBounds = desktopHeight/10;
       
        if( mousePos[0] - hInsideBounds < 0 ) {
            offset[0] += -(mousePos[0] - hInsideBounds);
            boxed = true;
        } else if( mousePos[0] + hInsideBounds > desktopWidth ) {
            offset[0] += desktopWidth - (mousePos[0] + hInsideBounds);
            boxed = true;
        }
        if( mousePos[1] - vInsideBounds < 0 ) {
            offset[1] += -(mousePos[1] - vInsideBounds);
            boxed = true;
        } else if( mousePos[1] + vInsideBounds > desktopHeight ) {
            offset[1] += desktopHeight - (mousePos[1] + vInsideBounds);
            boxed = true;
        }
        return boxed;
    }

    /**
     * Computes the same clamp that reinit applies directly: a monitor smaller than the view is
     * centred on that axis, and a larger one is moved to close a gap at the nearer edge.
     */
    private boolean boxScreen(float[] offset) {
        boolean boxed = false;
        RectF bounds = new RectF();
        scaleMatrix.mapRect(bounds, monitorBounds);

        if( bounds.width() < desktopWidth ) {
            offset[0] += -bounds.left + (desktopWidth - bounds.width())/2;
            boxed = true;
        } else if( bounds.left > 0 ) {
            offset[0] += -bounds.left;
            boxed = true;
        } else if( bounds.right < desktopWidth ) {
            offset[0] += desktopWidth - bounds.right;
            boxed = true;
        }
        if( bounds.height() < desktopHeight ) {
            offset[1] += -bounds.top + (desktopHeight - bounds.height())/2;
            boxed = true;
        } else if( bounds.top > 0 ) {
            offset[1] += -bounds.top;
            boxed = true;
        } else  if( bounds.bottom < desktopHeight ) {
            offset[1] += desktopHeight - bounds.bottom;
            boxed = true;
        }
        return boxed;
    }

    private void doMoveTabletMode(float dx, float dy) {
        synchronized (redrawSync) {
            // Pans by the negated scroll distance, then pulls the monitor back into the view if
            // the pan opened a gap.
            scaleMatrix.postTranslate(-dx, -dy);
            float[] offset = {0,0};
            if (boxScreen(offset)) {
                scaleMatrix.postTranslate(offset[0], offset[1]);
            }
        }    
    }
    /**
     * Pans the view and undoes the pan if the view centre would leave the monitor. Otherwise,
     * outside tablet mode, the cursor is moved to the framebuffer point under the view centre and
     * sent to the host when it or the host position changed. Example: view 1280x720 at scale 2
     * with translation (-100,-60) puts the cursor at (370,210).
     */
    private void doMoveScreen(float dx, float dy, boolean moveMouse) {
        synchronized (redrawSync) {
            scaleMatrix.postTranslate(-dx, -dy);
            
            float[] init = { monitorBounds.left, monitorBounds.top, monitorBounds.right, monitorBounds.bottom};
            scaleMatrix.mapPoints(init);
            if ((init[0] > desktopWidth/2 || init[1] > desktopHeight/2 ||
            	 init[2] < desktopWidth/2 || init[3] < desktopHeight/2) ) {
            	scaleMatrix.postTranslate(dx, dy);
            } else if (options.mouseMode != Options.MouseMode.TABLET) {
                Matrix inverted = new Matrix();
                if( scaleMatrix.invert(inverted) ) {
                	float std[] = { desktopWidth/2, desktopHeight /2};
                	inverted.mapPoints(std);
                	if ((int)std[0] != cursorX || (int)std[1] != cursorY 
                					|| (int)std[0] != hostCursorX ||
                		(int)std[1] != hostCursorY) {
                		processLocalMouseEvent((int)std[0], (int)std[1], moveMouse);
                		setCursorPos((int)std[0],(int)std[1]);
                	}
                } else {
                    Log.d(Config.TAG, "Cannot invert matrix");
                }
            }
        }
        
    }

    // Returns true if the screen was scrolled to follow the cursor.
    private boolean doMoveMouse(float dx, float dy, boolean notified) {
        // Moves the cursor by the negated drag in screen pixels: the cursor is mapped to screen,
        // shifted, then mapped back. Moves that would leave the monitor are dropped. When the
        // shifted point is within a tenth of the view from an edge and the monitor extends past
        // that edge, the view scrolls by the drag amount, limited so the monitor edge does not
        // pass the view edge. Returns whether it scrolled.
        synchronized (redrawSync) {
            float[] vec1 = new float[2];
            vec1[0] = cursorX;
            vec1[1] = cursorY;
            scaleMatrix.mapPoints(vec1);
            Matrix inverted = new Matrix();
            if( !scaleMatrix.invert(inverted) ) {
                    Log.d(Config.TAG, "Cannot invert matrix");
                return false;
            }
            
            float[] vec2 = new float[2];
            vec1[0] -= dx;
            vec1[1] -= dy;
            inverted.mapPoints(vec2, vec1);
            if( vec2[0] < monitorBounds.left || vec2[0] >= monitorBounds.right || vec2[1] < monitorBounds.top || vec2[1] >= monitorBounds.bottom)
                return false;

            boolean centered = false;
            // The old cursor rectangles are marked dirty before the move, and again after it, so
            // both the old and the new spot get repainted.
            addDirtyRectUnlocked(localCursorRect);
            addDirtyRectUnlocked(hostCursorRect);
            processLocalMouseEvent( vec2[0], vec2[1],notified );
            setCursorPos(vec2[0], vec2[1]);
            float[] init = { monitorBounds.left, monitorBounds.top, monitorBounds.right, monitorBounds.bottom};
            scaleMatrix.mapPoints(init);
            RectF bounds = new RectF(init[0], init[1], init[2], init[3]);
            // Scroll once the cursor comes within a tenth of the view from an edge
            if( dx > 0 && (Math.round(bounds.left) < 0) && vec1[0] < desktopWidth / 10 ){
                if( dx > -bounds.left )
                    dx = -bounds.left;
                scaleMatrix.postTranslate(dx, 0);
                centered = true;
            } else if( dx < 0  && (Math.round(bounds.right) > desktopWidth) && vec1[0] > desktopWidth * 9 / 10 ){
                if( dx < -(bounds.right - desktopWidth) )
                    dx = -(bounds.right - desktopWidth);
                scaleMatrix.postTranslate(dx, 0);
                centered = true;
            }
            if( dy > 0 && (Math.round(bounds.top) < 0) && vec1[1] < desktopHeight / 10 ){
                if( dy > -bounds.top )
                    dy = -bounds.top;
                scaleMatrix.postTranslate(0, dy);
                centered = true;
            } else if( dy < 0 && (Math.round(bounds.bottom) > desktopHeight) && vec1[1] > desktopHeight * 9 / 10 ) {
                if( dy < -(bounds.bottom - desktopHeight) )
                    dy = -(bounds.bottom - desktopHeight);
                scaleMatrix.postTranslate(0, dy);
                centered = true;
            }

            // A scroll changes the whole picture, so everything is marked dirty instead of just
            // the cursor areas.
            if (centered)
                addDirtyRectUnlocked(null);
            else {
                addDirtyRectUnlocked(localCursorRect);
                addDirtyRectUnlocked(hostCursorRect);
            }

            return centered;
        }
    }

    void setDefaultCursorShape() {
        // The hotspot and 32x32 size are fixed values, whatever size the scaled default bitmap
        // actually has.
        cursorShape = defaultCursorShape;
        cursorShapeCrc = crc32Bitmap(cursorShape);
    	hotX = 10;
        hotY = 6;
        cursorW = 32;
        cursorH = 32;
    }


    private void setLocalCursorRect() {
        // Framebuffer-space rectangle covered by the cursor when drawn at 1/factor, rounded
        // outward. Example: factor 2, hotspot (10,6), size 32x32 and cursor (100,100) give
        // (95,97)-(111,113).
        localCursorRect.set((int) cursorX - (int)Math.ceil((float)hotX / factor),
                (int) cursorY - (int)Math.ceil((float)hotY / factor),
                (int) cursorX + (int)Math.ceil((float)(cursorW - hotX) / factor),
                (int) cursorY + (int)Math.ceil((float)(cursorH - hotY) / factor));
    }

    private void setHostCursorRect() {
        // Unscaled, because draw paints the host cursor at framebuffer scale.
        hostCursorRect.set(hostCursorX - hotX, hostCursorY - hotY, hostCursorX - hotX + cursorW, hostCursorY - hotY + cursorH);
    }
    



    /**
     * Sends the pixel format, which also sizes the backing image, then re-places the view with the
     * boxed mode. The first call also selects the monitor before placement.
     */
    void init() throws IOException {
        setPixelFormat();
        if (!initialized) {
            options.setMonitor(this, options.selectedMonitor);
            reinit(RenderMode.MODE_SHIFT_BOXED);
        } else {
            reinit(RenderMode.MODE_SHIFT_BOXED);
        }
        enableInput(options.inputEnabled);
        initialized = true;
    }



    @Override 
    public int getIntrinsicWidth() {
        return desktopWidth;
    }

    @Override 
    public int getIntrinsicHeight() {
        return desktopHeight;
    }

    /**
     * Clips to the monitor's screen rectangle and, if given, the dirty rectangle, and draws
     * nothing when the clip is empty. Otherwise it fills black and draws the framebuffer through
     * the matrix. The host cursor is drawn at framebuffer scale only while it differs from the
     * local one and hostCursorIsShowing is set. The local cursor is pre-scaled by 1/factor about
     * its hotspot, so at factor 2 it still appears at its bitmap size on screen.
     */
    public void draw(Canvas canvas, Rect clip, Matrix matrix) {
        
        if (memImage == null || canvas == null) {
            return;
        } 
        synchronized (memImageSync) {
            matrix.mapRect(drawClipRect, monitorBounds);
            if (canvas.clipRect(drawClipRect) && (clip == null || canvas.clipRect(clip))) {
                canvas.drawColor(Color.BLACK);
                canvas.drawBitmap(memImage, matrix, scalePaint);
                if (cursorShape != null) {
                    if ((hostCursorX != cursorX || hostCursorY != cursorY) && options.hostCursorIsShowing) {
                        Matrix m = new Matrix(matrix);
                        m.preTranslate(hostCursorX - hotX, hostCursorY - hotY);
                        canvas.drawBitmap(cursorShape, m, scalePaint);
                    }
                    Matrix m = new Matrix(matrix);
                    m.preTranslate(cursorX - hotX, cursorY - hotY);
                    m.preScale(1f / factor, 1f / factor, hotX, hotY);
                    canvas.drawBitmap(cursorShape, m, scalePaint);
                }
            }
        }
    }

    public synchronized void enableInput(boolean enabled) {
        if (enabled) {
            options.inputEnabled = true;
        } else {
            options.inputEnabled = false;
        }
    }

    public void setPixelFormat() throws IOException {
        // The previous colour settings are saved in options before the new format is chosen.
        options.oldEightBitColors = options.eightBitColors;
        options.oldSixteenBitColors = options.sixteenBitColors;

        // Three formats: 8-bit true colour with maxima 7,7,3 and shifts 0,3,6; 16-bit big-endian
        // 5-6-5 with red at bit 11; and 32-bit little-endian depth 24 with red in the low byte.
        // bytesPixel records the matching size.
        if( options.eightBitColors ) {
            rfb.writeSetPixelFormat(8, 8, false, true, 7, 7, 3, 0, 3, 6);
            bytesPixel = 1;
        } else if( options.sixteenBitColors ){
            rfb.writeSetPixelFormat(16, 16, true, true, 31, 63, 31, 11, 5, 0);
            bytesPixel = 2;
        } else {
            rfb.writeSetPixelFormat(32, 24, true, true, 255, 255, 255, 0, 8, 16);
            bytesPixel = 4; 
        }
        updateFramebufferSize();
    }

    /**
     * Picks a pixel store for the format, then reconciles the backing image with the framebuffer
     * size. A missing image only checks the monitor list; a same-size image with another config is
     * copied into a new one; a changed size gets a new blank image. The monitor list is dropped
     * when its last entry no longer matches the framebuffer, and setMonitor rebuilds selection
     * whenever the list was dropped or the resolution changed. Finally the session is marked
     * connected and any pending onConnect runs once.
     */
    void updateFramebufferSize() {
        int w = rfb.framebufferWidth;
        int h = rfb.framebufferHeight;

        pixels32 = null;
        pixels16 = null;
        // A one-byte format reaches the else branch, which logs and returns without touching the
        // image or connection state.
        if (bytesPixel == 2) {
            pixelsSource = new animatedMemoryImageSource(bytesPixel);
        } else if (bytesPixel == 3 || bytesPixel == 4) {
            pixelsSource = new animatedMemoryImageSource(bytesPixel);  
        } else {
            Log.d(Config.TAG, "updateFramebufferSize: unknown pixel size=" + bytesPixel);
            return;
        }

        // Update the size of the backing image
        boolean resolutionChanged = true;
        // With no image yet, resolutionChanged stays true, so the first successful call always
        // re-selects the monitor.
        if (memImage == null) {
            synchronized (memImageSync) {
                synchronized (options.monitorInfoLock) {
                    if (options.monitorList != null && options.monitorList.length > 0) {
                        // The last monitor entry is compared with the framebuffer size by
                        // truncated width and height.
                        RectF mon = options.monitorList[options.monitorList.length - 1];
                        if ((int)mon.width() != w || (int)mon.height() != h) {
                            options.monitorList = null;
                        }
                    } else {
                        options.monitorList = null;
                    }
                }
            }
        } else if (memImage.getWidth() == w && memImage.getHeight() == h) {
            if (memImage.getConfig() != pixelsSource.getConfig()) {
                synchronized (memImageSync) {
                    Bitmap oldImage = memImage;
                    memImage = Bitmap.createBitmap(w, h, pixelsSource.getConfig());
                    memGraphics = new Canvas(memImage);
                    // Same size, so this copies the old pixels into the new config before the old
                    // bitmap is recycled.
                    memGraphics.drawBitmap(oldImage, null, new Rect(0,0, oldImage.getWidth(), oldImage.getHeight()), new Paint(Paint.FILTER_BITMAP_FLAG));
                    oldImage.recycle();
                }
                resolutionChanged = false;
            } else if (options.monitorList != null && options.monitorList.length > 0
                    && (options.monitorList[options.monitorList.length - 1].width() !=w 
                    || options.monitorList[options.monitorList.length - 1].height() != h )) {
                synchronized (options.monitorInfoLock) {
                    options.monitorList = null;
                }
            } else {
                resolutionChanged = false;
            }
        } else {
            synchronized (memImageSync) {
                memImage = Bitmap.createBitmap(w, h, pixelsSource.getConfig());
                memGraphics = new Canvas(memImage);
                synchronized (options.monitorInfoLock) {
                    options.monitorList = null;
                }
            }
        }
        if (options.monitorList == null || resolutionChanged) {
            options.setMonitor(render.this, options.selectedMonitor);
        }
        bConnected = true;
        Runnable onConnect = null;
        // The callback is taken and cleared under the same lock that processNormalProtocol uses to
        // store it, so the two threads cannot both run or both miss it.
        synchronized (render.this) {
            onConnect = render.this.onConnect;
            render.this.onConnect = null;
        }
        if (onConnect != null) {
            onConnect.run();
        }
        postRedraw(REDRAW_TIMEOUT);
    }


    // RFB hook functions

    int connectAndAuthenticate(rdesktop v, String username, String password, boolean sharedConnection) throws Exception {
        // Returns 0 on success and a negative code after showing a dialog for refusals; it throws
        // on protocol or authentication errors. An existing connection is closed and the Tight
        // streams reset first. An empty or null password returns -1 before any connection is made.
        // Security types 10 and 20 send the user name with a one-byte length prefix, read a server
        // mask, then read the auth scheme; any other type throws.
        if( rfb != null ) {
            rfb.close();
            rfb = null;
        }
        tightInflaters = new Inflater[4];
        if (password == null || password.length() == 0) {
            return -1;
        }

        try {
                rfb = new comctrl(activityHolder, this);
        } catch (IOException e) {
            Log.d(Config.TAG, "connectAndAuthenticate: Cannot connect to RFB server");
            throw new Exception("Cannot connect to RFB server: " + e.toString());
        }

        // A version status of 0 is answered with version message 1. -101 means another user holds
        // the session and is returned without throwing; any other status shows a dialog and
        // throws.
        int status = rfb.readVersionMsg();
        if (status == 0) 
            rfb.writeVersionMsg(1);
        else if (status == -101) {
            MessageBox.showMessageDialog(1,
                    activityHolder.getResources().getString(R.string.err_another_user), 
                    activityHolder);
            return status;
        } else {
            MessageBox.showMessageDialog(1, 
                    activityHolder.getResources().getString(R.string.err_unable_to_connect), 
                    activityHolder);
            throw new Exception("Init failed- " + status);
        }
        int stype = rfb.is.readByte();

        if (stype == 10 || stype == 20) {
            // String.getBytes uses the platform default charset. A three-byte name goes out as
            // four bytes: the length 3, then the name.
            byte[] tmp = username.getBytes();
            byte[] un = new byte[tmp.length + 1];
            un[0] = (byte) tmp.length;
            for (int i = 1; i <= tmp.length; i++) {
                un[i] = tmp[i - 1];
            }
            rfb.write(un); // Send user
            int mask = rfb.readServerMask();
            // Masks 0, 1, 2 and 4 continue; 3, 5 and 6 show a dialog and return. Mask 7 asks the
            // user only when the connection was not requested as shared: an answer of 2 hangs up,
            // and otherwise sound is turned off.
            switch (mask) {
                case 0 :
                case 1 :
                case 2 :
                    break;
                case 3 :
                    MessageBox.showMessageDialog(1, 
                            activityHolder.getResources().getString(R.string.err_not_set_up), 
                            activityHolder);
                    return -2;
                case 4 :
                    break;
                case 5 :
                    MessageBox.showMessageDialog(1, 
                            activityHolder.getResources().getString(R.string.err_not_enabled), 
                            activityHolder);
                    return -1;
                case 6 :
                    MessageBox.showMessageDialog(1, 
                            activityHolder.getResources().getString(R.string.err_exclusive), 
                            activityHolder);
                    return -1;    
                case 7 :
                    // Shared session, warn user
                    if (!sharedConnection) {
                        int res = MessageBox.showMessageDialog(2, 
                                activityHolder.getResources().getString(R.string.err_shared),
                                activityHolder);
                        if (res == 2) {
                            return -2; // User cancelled, hang up
                        }
                        options.soundEnabled = false;
                        OptionsActivity.soundCheckboxEnabled = -1;
                    }
                    break;    
            }

            int authScheme = rfb.readAuthScheme();
            // Scheme 1 sends nothing, 2 runs the RSA exchange, 3 shows a dialog and returns -2,
            // and any other value throws.
            switch (authScheme) {
            case 1:
                // No authentication
                break;
            case 2:
                { // RSA-encrypted password
                // Modulus and exponent each arrive as one unsigned length byte followed by that
                // many bytes, so each is at most 255 bytes long.
                byte[] mod = new byte[rfb.is.readUnsignedByte()];
                rfb.is.readFully(mod);
                byte[] exp = new byte[rfb.is.readUnsignedByte()];
                rfb.is.readFully(exp);
                RSAPublicKey pKey = new RSAPublicKey(mod, exp);
                // Encrypt password with RSA
                MessageDigest md5 = null;
                try {
                    md5 = MessageDigest.getInstance("MD5");
                } catch (Exception e) {
                    Log.w(Config.TAG, e);
                }
                byte[] encrypted;
                // The password's default-charset bytes are encrypted with the server's public key,
                // with the MD5 digest passed to the RSA routine.
                encrypted = RSAAlgorithm.publicKeyEncrypt(password.getBytes() , pKey, md5);

                byte[] len = new byte[1];
                // The ciphertext length is sent as a single byte before the ciphertext itself.
                len[0] = (byte) encrypted.length;
                rfb.os.write(len);
                rfb.os.write(encrypted);
                int authResult = 1;
                try {
                    // A 4-byte result: 0 succeeds, 1 fails, 2 means too many tries, and anything
                    // else throws. A read error is treated as a failed login.
                    authResult = rfb.is.readInt();
                } catch (IOException eio) {
                    // An IOException attempting to read here probably
                    // means we have bad auth
                    rfb.close();
                    rfb = null;
                    Log.d(Config.TAG, "BAD auth");
                    authResult = 1;
                }
                switch (authResult) {

                    case 0 :
                        break;
                    case 1 :
                            Log.d(Config.TAG, "RD authentication failed");
                        throw new Exception("RD authentication failed");
                    case 2 :
                        throw new Exception("RD authentication failed - too many tries");
                    default :
                        throw new Exception("Unknown RD authentication result " + authResult);
                    }
                }
                break;
            case 3 :
                MessageBox.showMessageDialog(1,
                        activityHolder.getResources().getString(R.string.err_not_set_up),
                        activityHolder);
                return -2;
            default :
                throw new Exception("Unknown RD authentication scheme " + authScheme);
            }
        } else if (stype != 20)
            throw new Exception("Init failed");
        return 0;
    }

    /**
     * The 16-bit pixel format is sent before the encodings, in that order, right after the init
     * exchange.
     */
    void doProtocolInitialisation() throws IOException {
        rfb.writeClientInit();
        rfb.readServerInit();
        sendPixelEncodingsInit(16, 16, true, true, 31, 63, 31, 11, 5, 0);
        
        setEncodings();
    }

    /**
     * Builds a 20-byte SetPixelFormat-style message. Byte 0 is the type 0 and bytes 1 and 2 carry
     * fixed values. Bytes 4 to 7 are bpp, depth, and the big-endian and true-colour flags; the
     * colour maxima follow as big-endian 16-bit values, then the three shifts, and the last three
     * bytes stay 0. Example: redmax 31 becomes 0x00, 0x1F. A write failure is printed, not thrown.
     */
    void sendPixelEncodingsInit(int bpp, int depth, boolean bigendian, boolean truecolor, int redmax, int greenmax, int bluemax, int redshift, int greenshift, int blueshift) throws IOException {
        byte[] buf = new byte[20];

        buf[0] = 0; // msg-type
        buf[4] = (byte) bpp;
        buf[5] = (byte) depth;
        buf[6] = (byte) (bigendian ? 1 : 0);
        buf[7] = (byte) (truecolor ? 1 : 0);

        buf[8] = (byte)((redmax >> 8) & 0xff);
        buf[9] = (byte)(redmax & 0xff);

        buf[10] = (byte)((greenmax >> 8) & 0xff); 
        buf[11] = (byte)(greenmax & 0xff);

        buf[12] = (byte)((bluemax >> 8) & 0xff);
        buf[13] = (byte)(bluemax & 0xff);

        buf[14] = (byte) redshift;
        buf[15] = (byte) greenshift;
        buf[16] = (byte) blueshift;

        buf[1] = 7;
        buf[2] = (byte) 0x51;

        try {
            rfb.write(buf);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    void setEncodings() {
        try {
            // Encodings are sent only once the session is in normal protocol, so calls made
            // earlier do nothing.
            if (rfb != null && rfb.inNormalProtocol) {
                int[] encodings;
                // The two lists differ only by -27, which is added when JPEG compression is on.
                // The values follow the RFB encoding numbers: 7 Tight, -247 and -27 Tight
                // compression and JPEG quality levels, -239 rich cursor, -232 pointer position,
                // -224 last rectangle, -223 desktop size.
                if (options.useJpegCompression) {
                    encodings = new int[]{7, -247, -27, -239, -232, -224, -223};
                } else {
                    encodings = new int[]{7, -247, -239, -232, -224, -223};
                }
                int nEncodings = encodings.length;
                rfb.writeSetEncodings(encodings, nEncodings);
            }

        } catch (Exception e) {
            Log.w(Config.TAG, e);
        }
    }

    public void processNormalProtocol(Runnable onConnect) throws Exception {
        boolean done_ = false;
        // If already connected, the callback runs at once on this thread. Otherwise it is stored
        // for the message loop to run when the framebuffer is sized or a user switch arrives.
        synchronized (this) {
            if (bConnected) {
                done_ = true;
                this.onConnect = null;
            } else {
                this.onConnect = onConnect;
            }
        }
        if (done_) {
            onConnect.run();
        }
        lastRequestTime = 0;
        // Background poller that asks for updates the server has not sent. Each due request covers
        // the monitor rectangle and is incremental, except the first one after the activity
        // becomes active again, or one made more than 20 s after the last update. When nothing is
        // due it sleeps one second.
        final Thread sendUpdateRequestThread = new Thread() {
            public void run() {
                boolean scr = true;
                try {
                	
                	while (!Thread.currentThread().isInterrupted() && !activityHolder.isFinished()) {
                		long t0 = SystemClock.uptimeMillis();
                		if (!activityHolder.isActive()) {
                		    scr = true;
                		}
                		if (rfb != null && lastRequestTime > 0 
                				&& t0 > lastRequestTime + INCREMENTAL_UPDATE_PERIOD
                				&& options.changeFormatAction == null) {
                		    boolean request = !(activityHolder.isActive());
                			RectF bounds = monitorBounds;
                			int x =(int) bounds.left;
                			int y =  (int) bounds.top;
                			int w =  (int)bounds.width();
                			int h = (int)bounds.height();
                			boolean incremental;
                			// scr records whether the previous send happened while inactive, and
                			// an inactive spell also sets it. So the first due request while
                			// active is a full one, and later ones stay incremental.
                			if (t0 < lastUpdateTime + FULL_UPDATE_PERIOD && (request || !scr)) {
                				incremental = true;
                			} else {
                    			lastUpdateTime = t0; 
                				incremental = false;
                			}
                			boolean inBackground = activityHolder.isInBackground();
                			boolean inRequest = Config.domobile && options.currentSubactivity == OptionsActivity.REQUEST_CODE;
                			boolean skipRequest = false;
                			// Requests are skipped while in the background, except in the mobile
                			// build while the options sub-activity is open.
                			if (!inRequest || !inBackground) {
                			    skipRequest = inBackground;
                			}
                			if (!skipRequest) {
                                rfb.writeFramebufferUpdateRequest(x, y, w,
                                        h, incremental);
                			}
                			scr = request;
                		} else
                		    Thread.sleep(1000);
                    }

                } catch (Exception e) {
                    Log.d(Config.TAG, "sendUpdateRequestThread exits: " + e);
                }
            }
        };
        sendUpdateRequestThread.start();

        // The message loop runs on the calling thread and ends only by exception; the finally
        // block then stops the request thread.
        try {
        	doProcessNormalProtocol();
        } finally {
            if( sendUpdateRequestThread.isAlive() )
                sendUpdateRequestThread.interrupt();
        }
    }

   
    private void doProcessNormalProtocol() throws Exception {
        // status from the server
        int msgType;
        // Starts with one full-frame request and a fresh lastUpdateTime before reading any
        // messages.
        rfb.writeFramebufferUpdateRequest(0, 0, rfb.framebufferWidth, rfb.framebufferHeight, false);
        lastUpdateTime = SystemClock.uptimeMillis();
        while (true) {
            msgType = rfb.readServerMessageType();
            switch (msgType) {
            // On -2 the loop checks for interruption and runs any pending format-change action
            // under changeFormatSync. If one ran, it requests a full frame, throwing if the
            // connection was dropped meanwhile.
            case -2:
                    if (Thread.currentThread().isInterrupted())
                        throw new InterruptedException();
                boolean updateFrame = false;
                synchronized(options.changeFormatSync) {
                    if (options.changeFormatAction != null) {
                    	Runnable r = options.changeFormatAction;
                    	options.changeFormatAction = null;
                        r.run();
                        updateFrame = true;
                    }
                }
                if (updateFrame) {
                        if (rfb == null)
                            throw new InterruptedException();
                        rfb.writeFramebufferUpdateRequest(0, 0, rfb.framebufferWidth, rfb.framebufferHeight,
                                false);
                }
                break;
            case 0 :
                boolean skipUpdateFrameRequest = false;
                // - framebuffer update
                rfb.readFramebufferUpdate();

                // Rectangles are handled one by one. A last-rectangle marker or a desktop-size
                // change stops the loop early, and an unknown encoding throws, since its payload
                // length cannot be skipped.
                for (int i = 0; i < rfb.updateNRects; i++) {
                    rfb.readFramebufferUpdateRectHdr();
                    lastUpdateTime = SystemClock.uptimeMillis();
                    int rx = rfb.updateRectX;
                    int ry = rfb.updateRectY;
                    int rw = rfb.updateRectW;
                    int rh = rfb.updateRectH;

                    if (rfb.updateRectEncoding == -224) {
                        // no more rectangles in this update
                        break;
                    } else if (rfb.updateRectEncoding == 1) {
                        handleCopyRect(rx, ry, rw, rh);
                    } else if (rfb.updateRectEncoding == 7) {
                        handleTightRect(rx, ry, rw, rh);
                    } else if (rfb.updateRectEncoding == -223) {
                        // A size change rebuilds the backing image and makes the follow-up request
                        // non-incremental (the request's incremental flag is the negation of
                        // skipUpdateFrameRequest).
                        rfb.setFramebufferSize(rw, rh, true);
                        updateFramebufferSize();
                        skipUpdateFrameRequest = true;
                        break;
                    } else if (rfb.updateRectEncoding == -240) {
                        handleXCursorShape(rx, ry, rw, rh);
                    } else if (rfb.updateRectEncoding == -239) {
                        handleRichCursorShape(rx, ry, rw, rh);
                    } else if (rfb.updateRectEncoding == -232) {
                        handleCursorPos(rx, ry);
                    } else {
                        throw new Exception("Unknown RFB rectangle encoding " + rfb.updateRectEncoding);
                    }
                }
                // With the booster on, one redraw is posted for the whole update instead of one
                // per rectangle.
                if (slowSpeedBooster) 
                    postRedraw(0, EMPTY_RECT);
                // After a resize in SCREEN_MOVES mode, the cursor is re-synced to the framebuffer
                // point under the view centre.
                if (skipUpdateFrameRequest && scaleMatrix != null && options.mouseMode == Options.MouseMode.SCREEN_MOVES) {
                        float[] std = { desktopWidth / 2, desktopHeight / 2};
                        Matrix m = new Matrix(scaleMatrix);
                        if( scaleMatrix.invert(m) ) {
                            
                        	m.mapPoints(std);
                        	if ((int)std[0] != cursorX || (int)std[1] != cursorY) {
	                                    
	                            processLocalMouseEvent((int) (std[0]), (int)(std[1]));
	                            setCursorPos((int)std[0],(int)std[1]);
	                        }
	                    }                	
                }

                if (requestFullUpdate){
                    requestFullUpdate = false;
                    skipUpdateFrameRequest = true;
                }
                boolean inBackground = activityHolder.isInBackground();
                boolean inRequest = Config.domobile && options.currentSubactivity == OptionsActivity.REQUEST_CODE;
                boolean skipRequest = false;
                if (!inRequest || !inBackground) {
                    skipRequest = inBackground;
                }
                // While a format change is pending, no request is sent; the -2 branch requests a
                // full frame after running it.
                if (!skipRequest && options.changeFormatAction == null)
                    rfb.writeFramebufferUpdateRequest(monitorBounds, !skipUpdateFrameRequest);

                break;
            case 1 :
                // - Set colour map entries
                throw new Exception("Can't handle SetColourMapEntries message");
            case 2 :
                // - Ring bell
                break;
            case 3 :
                // - Cut text
                rfb.readServerCutText();
                break;
            case 4 :
                // - framebuffer resize
                rfb.is.read(); // padding
                // After one padding byte, the new width and height arrive as unsigned 16-bit
                // values.
                int w =  rfb.is.readUnsignedShort();
                int h = rfb.is.readUnsignedShort();
                if (w != rfb.framebufferWidth || h != rfb.framebufferHeight){
                    
                }
                rfb.setFramebufferSize(w, h, false);
                
                updateFramebufferSize();

                break;
            case 16 :
                // Reads a code byte, a reason short, another short and two more bytes. Only code 1
                // acts.
                int code = rfb.is.readByte();
                int reason = rfb.is.readShort();
                rfb.is.readShort();
                byte[] msg = new byte[2];
                rfb.is.readFully(msg);
                if (code == 1) {
                    // Any reason other than 4 ends the session with a dialog and throws to leave
                    // the loop.
                    if (reason != 4) {
                        MessageBox.showMessageDialog(
                                1,
                                activityHolder.getResources().getString(R.string.err_session_terminated), 
                                activityHolder);
                        Log.d(Config.TAG, "Server request to disconnect");
                        activityHolder.finishApplication();
                        throw new IOException("Disconnected");
                    } else {

                        long startMillis = SystemClock.uptimeMillis();
                        int n = MessageBox.showMessageDialog(
                                2,
                                activityHolder.getResources().getString(R.string.err_timeout_warning), 
                                activityHolder);
                        // The session ends if the user chose 2, took more than 150,000 ms to
                        // answer, or the connection was dropped meanwhile. Choosing 1 resends the
                        // pointer at the cursor.
                        if (n == 2 || 
                                SystemClock.uptimeMillis() > startMillis + 2.5 * 60 * 1000 ||
                                rfb == null) {
                            activityHolder.finishApplication();
                            throw new IOException("Disconnected");
                        }
                        if (n == 1) {
                            processLocalMouseEvent(cursorX, cursorY);
                        }
                    }
                }
                break;
            case 21:
                // Message 21 requests a full frame unless a format change is pending, echoes 21
                // back, marks the session connected and runs any stored connect callback once.
                rfb.userSwitched = true;
                if (options.changeFormatAction == null) {
                    rfb.writeFramebufferUpdateRequest(0, 0, rfb.framebufferWidth, rfb.framebufferHeight, false);

                }
                rfb.write(21);
                bConnected = true;
                Runnable orc = null;
                synchronized(render.this) {
                    orc = onConnect;
                    onConnect = null;
                }
                if (orc != null)
                    orc.run();
                break;
            default :
                throw new Exception("Unknown RFB message type " + msgType);
            }
        }
    }
    
    public Bitmap getCursorShape() {
        return cursorShape;        
    }
    
    public int getCursorShapeCrc() {
    	return cursorShapeCrc;
    }

    /**
     * Marks the old cursor areas dirty, reads the new shape and recomputes its checksum. The
     * hotspot is clamped inside the bitmap (for example, xhot 40 on a 32-wide shape becomes 31),
     * then both cursor rectangles are rebuilt for the new size.
     */
    private void handleXCursorShape(int xhot, int yhot, int width, int height) throws IOException {
        synchronized (redrawSync) {
            addDirtyRectUnlocked(localCursorRect);
            addDirtyRectUnlocked(hostCursorRect);
            cursorShape = rfb.readXCursorShape(width, height);
            cursorShapeCrc = crc32Bitmap(cursorShape);
            cursorW = width;
            cursorH = height;
            if (xhot < width) {
            	hotX = xhot;
            } else {
            	hotX = width - 1;
            }
            if (yhot < height) {
                hotY = yhot;
            } else {
                hotY = height - 1;
            }
            if (glView != null) {
            	glView.setCursorShape();
            }
            setLocalCursorRect();
            setHostCursorRect();
            addDirtyRectUnlocked(hostCursorRect);
        }
		postRedraw(0, localCursorRect);
    }

    private void handleRichCursorShape(int xhot, int yhot, int width, int height) throws IOException {
        synchronized (redrawSync) {
            addDirtyRectUnlocked(localCursorRect);
            addDirtyRectUnlocked(hostCursorRect);
            // If the shape cannot be read, the default bitmap is used, while the size and hotspot
            // still come from the message.
            Bitmap bmp = rfb.readRichCursorShape(width, height, bytesPixel);
            if (bmp == null) {
            	bmp = defaultCursorShape;
            }
            cursorShape = bmp;
            cursorShapeCrc = crc32Bitmap(cursorShape);
            cursorW = width;
            cursorH = height;
            if (xhot < width) {
            	hotX = xhot;
            } else {
            	hotX = width - 1;
            }
            if (yhot < height) {
                hotY = yhot;
            } else {
                hotY = height - 1;
            }
            if (glView != null) {
            	glView.setCursorShape();
            }
            setLocalCursorRect();
            setHostCursorRect();
            addDirtyRectUnlocked(hostCursorRect);
        }
		postRedraw(0, localCursorRect);
    }
    
    private void handleCursorPos(int xhot, int yhot) throws IOException {
        // Acts only when the position changed. The area of the previous host cursor is marked
        // dirty before the coordinates are replaced.
        if (xhot != hostCursorX || yhot != hostCursorY) {
            synchronized (redrawSync) {
            	addDirtyRectUnlocked(new Rect(hostCursorX - hotX, hostCursorY - hotY, 
            			hostCursorX - hotX + cursorW, hostCursorY - hotY + cursorH));    
               	hostCursorX = xhot;
               	hostCursorY = yhot;
            }
            setHostCursorRect();
            if (glView != null && options.hostCursorIsShowing) {
            	glView.setHostCursorPosition();
            }
            postRedraw(REDRAW_TIMEOUT, hostCursorRect);
        }
	}

    void handleCopyRect(int x, int y, int w, int h) throws IOException {

        // Copies a w by h block within the backing image from the source read from the stream to
        // the target rectangle.
        rfb.readCopyRect();
        destRect.set(x, y, x + w, y + h);
        memGraphics.drawBitmap(memImage, new Rect(rfb.copyRectSrcX, rfb.copyRectSrcY, rfb.copyRectSrcX + w, rfb.copyRectSrcY + h), destRect, null);
        if (!slowSpeedBooster) 
            postRedraw(REDRAW_TIMEOUT, destRect);
        else 
            addDirtyRect(destRect);
    }


    void recycleBuffer(byte [] buf) {
    }

    private byte [] findSuitableBuffer(int length) {
        return null;
    }
    void handleTightRect(int x, int y, int w, int h) throws Exception {
        byte[] data;

        // The sum is taken in long so that a huge x or y plus w cannot wrap around and pass the
        // check.
        if (x < 0 || y < 0 || w < 0 || h < 0
                || (long) x + w > rfb.framebufferWidth
                || (long) y + h > rfb.framebufferHeight) {
            throw new Exception("Incorrect tight rectangle: " + x + "," + y + " " + w + "x" + h);
        }

        // The low four bits flag resets of zlib streams 0 to 3. The high four bits are the
        // subencoding: 8 fill, 9 JPEG, 0 to 7 basic, where bit 2 means an explicit filter and bits
        // 0 and 1 pick the stream. Example: 0x95 resets streams 0 and 2 and selects JPEG.
        int fl = rfb.is.readUnsignedByte();

        boolean cutZlibFlag = false;

        for (int i = 0; i < 4; i++) {
            if ((fl & 0x01) != 0) {
                // reset zlib stream
                tightInflaters[i] = null;
                cutZlibFlag = true;
            }
            fl = fl >> 1;
        }

        // An out-of-range subencoding throws, unless a reset bit was also set, in which case the
        // rectangle is dropped without reading further.
        if (fl > 0x09) {
            if (cutZlibFlag) return;
            throw new Exception("Incorrect tight subencoding: " + fl);
        }

        // Handle solid rectangles.
        if (fl == 0x08) {
            // A 16-bit fill colour is two big-endian bytes in 5-6-5. Each channel is widened with
            // its low bits set to one, so 31 becomes 255. A 32-bit fill colour is three bytes in
            // red, green, blue order. Fills go only to the GL view.
            if (bytesPixel == 2) {
                byte[] b = new byte[2];
                rfb.is.readFully(b);
                short color = colorFromBytes16(b[0], b[1]);
                int colorr = Color.rgb(getRed16(color) | 0x07, getGreen16(color) | 0x03, getBlue16(color) | 0x07);
                destRect.set(x, y, x + w, y + h);
                if (glView != null) {
                	glView.opengl_drawRect(colorr, x, y, w, h);	
                }
                if( !slowSpeedBooster )
                	postRedraw(REDRAW_TIMEOUT, destRect);
                else
                    addDirtyRect(destRect);
            } else if (bytesPixel == 3 || bytesPixel == 4) {    	
                byte[] b = new byte[3];
                rfb.is.readFully(b);
                int color = colorFromBytes(b[0], b[1], b[2]);
                int colorr = Color.rgb(getRed(color), getGreen(color), getBlue(color));

                destRect.set(x, y, x + w, y + h);
                if (glView != null) {
                	glView.opengl_drawRect(colorr, x, y, w, h);
                }
                if( !slowSpeedBooster )
                    postRedraw(REDRAW_TIMEOUT, destRect);
                else 
                    addDirtyRect(destRect);
            } else {
                throw new Exception("Unknown bytes per pixel=" + bytesPixel);
            }
            return;
        }
        
        // Read palette data
        int paletteSize = 0;
        byte[] palette = null;
        boolean bigPalette = false;
        boolean useGradient = false;
        // a 32-bit pixel comes as 3 bytes (r, g, b)
        int rowSize = w * (bytesPixel == 4 ? 3 : bytesPixel);
        // Filter 1 is a palette: a count byte plus one, from 2 to 256 entries of two or three
        // bytes each. Two colours use one bit per pixel with rows padded to whole bytes, so width
        // 10 gives 2 bytes per row; larger palettes use one byte per pixel. Filter 2 is gradient
        // and 0 is plain copy.
        if ((fl & 0x04) != 0) {
            int filter = rfb.is.readUnsignedByte();
            if (filter == 1) {
                paletteSize = rfb.is.readUnsignedByte() + 1;
                if (paletteSize < 2)
                    throw new Exception("Incorrect tight palette size: " + paletteSize);
                if (bytesPixel == 2) {
                    palette = new byte[paletteSize * 2];
                    rfb.is.readFully(palette, 0, palette.length);                   
                } else if (bytesPixel == 3 || bytesPixel == 4) {
                    palette = new byte[paletteSize * 3];
                    rfb.is.readFully(palette, 0, palette.length);  
                } else {
                    throw new Exception("Incorrect pixel size=" + bytesPixel);
                }
                bigPalette = paletteSize == 2;
                rowSize = bigPalette ? (w + 7) / 8 : w;
            } else {
                if (filter == 2) {
                    useGradient = true;
                } else if (filter != 0) {
                    throw new Exception("Incorrect tight filter id: " + filter);
                }
            }
        }

        // Read data rectangle
        int uncompressedSize = rowSize * h;
        
        // Data shorter than 12 bytes arrives uncompressed with no length prefix. Example: a 3x1
        // true-colour 32-bit rectangle is 9 raw bytes.
        if (uncompressedSize < 12) {
            if (paletteSize != 0) {
                // Indexed colors.
            	if (bytesPixel == 2) {
            		pixels16 = pixelsSource.getArray16(w, h);
            	} else if (bytesPixel == 3 || bytesPixel == 4) {
            		pixels32 = pixelsSource.getArray32(w, h);
            	}
                data = new byte[uncompressedSize];
                rfb.is.readFully(data);
                if (!bigPalette) {
                    checkPaletteIndices(data, uncompressedSize, paletteSize);
                }
                decodeIndexedData(x, y, w, h, data, palette);
            } else {
                // Truecolor data.
                if (bytesPixel == 2) {
                    byte[] bdata = new byte[w * 2];
                    if (useGradient) {
                        Log.d(Config.TAG, "Gradient is not supported for not compressed data");
                        rfb.is.readFully(new byte[uncompressedSize]); // skipped, so the stream stays in step
                    } else {
                        pixels16 = pixelsSource.getArray16(w, h);
                        int idx = 0;
                        int n2 = y + h;
                        // 16-bit raw rows are read one at a time into a 2w-byte buffer and packed
                        // big-endian into shorts.
                        for (int dy = y; dy < n2; dy++) {
                            rfb.is.readFully(bdata);
                            int j1 = 0 * bytesPixel;
                            int j2 = j1 + w * bytesPixel;
                            for (int j = j1; j < j2; j += 2) {
                                pixels16[idx++] = colorFromBytes16(bdata[j + 0], bdata[j + 1]);
                            }
                        }
                    }
                } else if (bytesPixel == 3 || bytesPixel == 4) {
                    data = new byte[w*h*3];
                    if (useGradient) {
                        Log.d(Config.TAG, "Gradient is not supported for not compressed data");
                        rfb.is.readFully(data); // skipped, so the stream stays in step
                    } else {
                        pixels32 = pixelsSource.getArray32(w, h);
                        rfb.is.readFully(data);
                        int idx = 0;
                        int x2 = h * w * 3;
                        for (int n = 0; n < x2; n += 3) {
                            pixels32[idx++] = colorFromBytes(data[n + 0],data[n + 1],data[n + 2]);
                        }
                    }
                } else {
                    throw new Exception("Incorrect pixel size=" + bytesPixel);
                }
            }
        } else {

            // The compressed length comes as a compact 1- to 3-byte value. The buffer is grown to
            // at least 8192 bytes or to that length.
            int dataSize = rfb.readCompactLen();
            if (zlibDataBuf == null || zlibDataBuf.length < dataSize)
                zlibDataBuf = new byte[dataSize < 8192 ? 8192 : dataSize];

            data = zlibDataBuf;
            rfb.is.readFully(data, 0, dataSize);

            // Jpeg compressed.
            if (fl == 0x09) {
                // JPEG data is decoded and drawn directly, before any zlib step, since it is not
                // deflated.
                decodeJpeg(data, dataSize, x, y, w, h);                
                destRect.set(x, y, x + w, y + h);
                if( !slowSpeedBooster )
                    postRedraw(REDRAW_TIMEOUT, destRect);
                else 
                    addDirtyRect(destRect);
                return;
            }

            // Bits 0 and 1 choose one of the four persistent streams. A new inflater is made only
            // on first use or after a reset, because later data depends on the stream's earlier
            // output.
            int streamId = fl & 0x3;

            Inflater inflater = tightInflaters[streamId];

            if (inflater == null) {
                inflater = new Inflater();

                tightInflaters[streamId] = inflater;
            }
            // Inflates up to the rectangle's uncompressed size into the shared buffer.
            inflater.setInput(data, 0, dataSize);
            if (dataBuf.length < uncompressedSize)
            	dataBuf = new byte[uncompressedSize];
            inflater.inflate(dataBuf, 0, uncompressedSize);
            data = dataBuf;
           
        	
            if (paletteSize != 0) {
                // Indexed colors.
            	if (bytesPixel == 2) {
            		pixels16 = pixelsSource.getArray16(w, h);
            	} else if (bytesPixel == 3 || bytesPixel == 4) {
            		pixels32 = pixelsSource.getArray32(w, h);
                    Arrays.fill(pixels32, 0);
            	}
                // Two-colour data is bit-packed, so every index is 0 or 1 and needs no range
                // check.
                if (!bigPalette) {
                    checkPaletteIndices(data, uncompressedSize, paletteSize);
                }
                decodeIndexedData(x, y, w, h, data, palette);
            } else {
                // Truecolor data.
                if (bytesPixel == 2) {
                	pixels16 = pixelsSource.getArray16(w, h);
                    if (useGradient) {
                        // The gradient decoder gets a scratch row buffer of 2w entries.
                        decodeGradient16(dataBuf, pixels16, 0, w,h, new short[w * 2]);
                    } else {
                        copyBytesToShorts(dataBuf, 0, pixels16, 0, w * h * 2);
                    }
                } else if (bytesPixel == 3 || bytesPixel ==4) {                  	
                	pixels32 = pixelsSource.getArray32(w, h);
                    if (useGradient) {
                        decodeGradient32(dataBuf, pixels32, 0, w,h, new int[w * 2]);
                    } else {
                        
                        Arrays.fill(pixels32, 0);
                        // Three bytes per pixel are expanded into packed colours, w*h*3 bytes in
                        // all.
                        copyBytesToInts(dataBuf, 0, pixels32, 0,w * h * 3);
                    }
                } else {
                    throw new Exception("Incorrect pixel size=" + bytesPixel);
                }
            }
        }
        // Any decoded rectangle that reaches this point is turned into a bitmap and drawn to the
        // GL view.
        handleUpdatedPixels(x, y, w, h);

        return;
    }

    private static void checkPaletteIndices(byte[] buf, int len, int paletteSize) throws Exception {
        // Each index byte must be below the palette size. Example: with 4 colours, an index of 4
        // throws.
        for (int i = 0; i < len; i++) {
            if ((buf[i] & 0xff) >= paletteSize)
                throw new Exception("Incorrect tight palette index: " + (buf[i] & 0xff));
        }
    }

    static int colorFromBytes(byte r, byte g, byte b) {
    	// Returns an opaque ARGB colour with the first byte as red.
    	return makeRGB(r, g, b);
    }
    
    static short colorFromBytes16(byte b1, byte b2) {
        // b1 is the high byte. Its sign extension is dropped by the cast to short, so 0xF8, 0x00
        // gives 0xF800, pure red in 5-6-5.
        int val = (b1 << 8) | (((int)b2) & 0xff);
        return (short)(val);
    }
    private static void toHexDigit(int n, StringBuffer sb) {

        // Only the low four bits count, so a shifted byte's sign bits are ignored.
        n = n & 0xF;
        if (n >= 0 && n <= 9) {
            sb.append((char) ('0' + n)); // int 0-9 to char '0'-'9'

        } else {
            sb.append((char) ('a' + n - 10)); // int 10-15 to char 'a'-'f'

        }
    }

    private static String hex(byte[] arr) {
        return hex(arr, 0, arr.length);
    }

    /**
     * Two hex digits per byte, separated by colons. Example: {0x0A, 0xFF} gives "0a:ff". The
     * separator test uses the array length, not the end of the range.
     */
    private static String hex(byte[] arr, int off, int len) {
        StringBuffer sb = new StringBuffer();
        for (int i = off; i < off + len; i++) {
            toHexDigit(arr[i] >> 4, sb);
            toHexDigit(arr[i], sb);
            if (i < arr.length - 1)
                sb.append(':');
        }
        return sb.toString();
    }


    private native static void decodeIndexedData16(int xx, int yy, int w, int h, byte[] srcbuf, byte[] palette, short[] dstpix);

    /**
     * For 32-bit formats each palette entry is three bytes, and the colour is built with the third
     * byte as red and the first as blue.
     */
    void decodeIndexedData(int xx, int yy, int w, int h, byte[] srcbuf, byte[] palette) throws Exception{
        if (bytesPixel == 2) {
            decodeIndexedData16(xx, yy, w, h, srcbuf, palette, pixels16);
        } else if (bytesPixel == 3 || bytesPixel == 4) {
            // A two-entry palette means one bit per pixel, most significant bit first. Each row
            // decodes w/8 full bytes, then the top w%8 bits of the next byte. Example: w=10 gives
            // a row of 2 bytes, 8 pixels from the first and bits 7 and 6 of the second.
            if (palette.length / 3 == 2) {
                // Two colors: one bit per pixel, rows padded to whole bytes
                int rowBytes = (w + 7) / 8;
                int idx = 0;
                for (int y = 0; y < h; y++) {
                    for (int i = 0; i < w / 8; i++) {
                        int b = srcbuf[y * rowBytes + i] & 0xff;
                        for (int bit = 7; bit >= 0; bit--) {
                            int palIdx = (b >> bit) & 1;
                            pixels32[idx++] = colorFromBytes(palette[palIdx * 3 + 2], palette[palIdx * 3 + 1], palette[palIdx * 3]);
                        }
                    }
                    for (int bit = 7; bit >= 8 - w % 8; bit--) {
                        int b = srcbuf[y * rowBytes + w / 8] & 0xff;
                        int palIdx = (b >> bit) & 1;
                        pixels32[idx++] = colorFromBytes(palette[palIdx * 3 + 2], palette[palIdx * 3 + 1], palette[palIdx * 3]);
                    }
                }
            } else {
                int idx = 0;
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        int palIdx = (srcbuf[y * w + x] & 0xff) * 3;
                        pixels32[idx++] = colorFromBytes(palette[palIdx + 2], palette[palIdx + 1], palette[palIdx]);
                    }
                }
            }
        } else
            throw new Exception("Invalid pixel size=" + bytesPixel);
    }


    void decodeJpeg(byte[] jpegData, int length, int x, int y, int w, int h) {
        // The buffer is offered back after decoding; recycleBuffer does nothing with it.
        decodeJpegInternal(jpegData, length, x, y, w, h);
        recycleBuffer(jpegData);
    }

    /**
     * Decodes with the shared RGB_565 options. Exceptions and out-of-memory errors are logged and
     * return false; a decoded bitmap is drawn only to the GL view, and the backing image is left
     * unchanged.
     */
    private boolean decodeJpegInternal(byte[] jpegData, int dataSize, int x, int y, int w, int h)  {
        Bitmap bi = null;
        try {
            bi = BitmapFactory.decodeByteArray(jpegData, 0, dataSize, jpegDecodingOptions);
        } catch (Exception e) {
            Log.w(Config.TAG, e);
        } catch (OutOfMemoryError e) {
            Log.w(Config.TAG, e);
        }
        
        if (bi == null) {
            return false;
        }
        destRect.set(x, y, x + w, y + h);
        if (glView != null) {        	
        	glView.opengl_drawRect(bi, x, y, w, h);
        }
        return true;
    }

    void handleUpdatedPixels(int x, int y, int w, int h) {
        // Without a pixel store (an unsupported format) the rectangle is ignored.
        if (pixelsSource == null) return;

        destRect.set(x, y, x + w, y + h);
        
        Bitmap image = pixelsSource.createBitmap();
        if (glView != null) {
        	glView.opengl_drawRect(image, x, y, w, h, null);        	
        }
        
        if( !slowSpeedBooster )
            postRedraw(REDRAW_TIMEOUT, destRect);
        else
            addDirtyRect(destRect);

    }

    private boolean isInputEnabled() {
        // All three must hold: a live connection, normal protocol, and input switched on.
        return (rfb != null && rfb.inNormalProtocol && options.inputEnabled);
    }
    public void processLocalKeyEvent(KeyEvent e) {
        if (isInputEnabled()) {
            try {
                // A failed send closes and drops the connection, so later input is ignored because
                // isInputEnabled turns false.
                rfb.writeKeyEvent(e);
            } catch (Exception ex) {
                Log.w(Config.TAG, ex);
                rfb.close();
                rfb = null;
            }
        }
    }

    public void processMouseClickEvent() {
        if (isInputEnabled()) {
            try {
                rfb.writeMouseClickEvent((int) cursorX, (int) cursorY);
            } catch (Exception ex) {
                Log.w(Config.TAG, ex);
                rfb.close();
                rfb = null;
            }
        }
    }

    public void processMouseDoubleClickEvent() {
        if (isInputEnabled()) {
            try {
                rfb.writeMouseDoubleClickEvent((int) cursorX, (int) cursorY);
            } catch (Exception ex) {
                Log.w(Config.TAG, ex);
                rfb.close();
                rfb = null;
            }
        }
    }

    public void processRightMouseClickEvent() {
        if( isInputEnabled() ) {
            try {
                rfb.writeRightMouseClickEvent((int) cursorX, (int) cursorY);
            } catch (Exception ex) {
                rfb.close();
                Log.w(Config.TAG, ex);
            }
        }
    }


    
    public void processLocalMouseEvent(float x, float y) {
    	
		// Coordinates are truncated toward zero before sending.
		int x_ = (int)x;
		int y_ = (int)y;
        if (isInputEnabled()) {
            try {
                rfb.writePointerEvent(x_, y_);
            } catch (Exception ex) {
                Log.w(Config.TAG, ex);
                rfb.close();
                rfb = null;
            }
        }
    }
    
    public void processLocalMouseEvent(float x, float y, boolean touchDown) {
		int x_ = (int)x;
		int y_ = (int)y;
        if (isInputEnabled()) {
            try {
            	// touchDown is sent as the button state of the pointer event.
            	rfb.writePointerEvent(x_, y_, touchDown);
            } catch (Exception ex) {
                Log.w(Config.TAG, ex);
                if (rfb != null) {
                    rfb.close();
                    rfb = null;
                }
            }
        }
    }
    @Override
    public void draw(Canvas canvas) {}

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }

    @Override
    public void setAlpha(int a) {}
    @Override
    public void setColorFilter(ColorFilter cf) {}


    /**
     * Blocks the calling thread for 500 ms and then asks the frame for focus. Any exception is
     * ignored.
     */
    void focusLost(View frame) { 
        try {
            Thread.sleep(500);
            if (frame instanceof rdesktop.RDesktopFrame)
                ((rdesktop.RDesktopFrame)frame).requestFocus();

        } catch (Exception e) {

        }
    }
    void focusGained(View frame) {
    }
	public void postRedraw(final int delayMs) {
		postRedraw(delayMs, null);
	}
	
	/**
	 * Ignores the rectangle and marks the whole surface for repaint. Callers hold redrawSync.
	 */
	private void addDirtyRectUnlocked( Rect r ) {
        erase = true;
        updateNeeded = true;
	}
	public void addDirtyRect( Rect r ) {
        synchronized (redrawSync) {
           addDirtyRectUnlocked(r);
        }
	}

	public void callDraw() {
		Matrix matrix = scaleMatrix;
		Canvas c = null;
		Rect rescale = null;
        // Without an erase, only the accumulated redrawRect is repainted, mapped to screen and
        // rounded outward to whole pixels.
        if (!erase) {

            clipRect.set(redrawRect);
            matrix.mapRect(clipRect);
            clipRect.roundOut(screenClipRect);
            rescale = screenClipRect;
        } else erase = false;

        try {

            // A full repaint locks the whole surface and clears it to black before drawing.
            if (rescale == null) {
                c = surfaceHolder.lockCanvas();
                c.drawColor(Color.BLACK);
            } else {
                c = surfaceHolder.lockCanvas(rescale);
            }
            draw(c, rescale, matrix);            
        } catch( Exception e ) {
            
        } finally {
        	// The canvas is posted whenever it was locked, even if drawing threw, and the dirty
        	// state is always cleared.
        	if( c != null ) {
                surfaceHolder.unlockCanvasAndPost(c);
        	}
            redrawRect.setEmpty();
            updateNeeded = false;
        }
	}


	public void postRedraw(final int delayMs, Rect dirtyRect) {
        // Only asks the GL view to render when one exists; the delay and the rectangle are not
        // used.
        if (glView != null)
            glView.requestRender();
	}



    private native static  void bitmapToBitmap(Bitmap src, Bitmap dst, int xoffset, int yoffset);

    private static int constrainColorComp(int color) {
        // Example: 300 becomes 255 and -5 becomes 0.
        if (color > 255)
            color = 255;
        else if (color < 0)
            color = 0;
        return color;
    }

    private native static void copyBytesToShorts(byte[] src, int srcoffset, short[] dest, int destcoffset, int len);

    private native static void decodeGradient16(byte[] srcbuf, short[] dstpix, int xx,int w, int h, short[] prevrow);
    
    private native static void decodeGradient32(byte[] srcbuf, int[] dstpix, int xx,int w, int h, int[] prevrow);

    private native static void copyBytesToInts(byte[] src, int srcoffset, int[] dest, int destcoffset, int len);
    
    static int makeRGB(int r, int g, int b) {
    	// Masking each byte lets negative Java bytes work, so (byte)0xC8, which is -56,
    	// contributes 200. Alpha is always 0xff.
    	return (0xff << 24) | ((r & 0xff) << 16) |
    			((g & 0xff) << 8) | (b & 0xff);
    }
    
    static short makeRGB16(int r, int g, int b) {
    
    	// Keeps the top 5, 6 and 5 bits. Example: (255,128,0) gives 31<<11 | 32<<5 = 0xFC00.
    	return (short)((((r >> 3) & 0x1f) << 11) | (((g >> 2) & 0x3f) << 5) | ((b >> 3)  & 0x1f));
    		
    }
    
    static int getRed(int rgb) {
		return  (rgb>> 16) & 0xff;
	}
    
    static int getGreen(int rgb) {    
    	return  (rgb >> 8) & 0xff;	
	}
	
    static int getBlue(int rgb) {
		return  rgb & 0xff;	
	}
    
    static int getRed16(int rgb) {
		// Widens a 5- or 6-bit channel by shifting left with zero low bits, so 31 becomes 248. The
		// fill path ORs in ones to reach 255.
		return  ((rgb >> 11) & 0x1f) << 3;
	}
	
    static int getGreen16(int rgb) {
		return  ((rgb >> 5) & 0x3f) << 2;
	}
	
    static int getBlue16(int rgb) {
		return  (rgb  & 0x1f) << 3;	
	}


   /**
    * Its result is stored in cursorShapeCrc each time cursorShape changes.
    */
   public static native int crc32Bitmap(Bitmap bmp);

    private static final class ScrollingMode {
        public static final ScrollingMode NO_SCROLLING = new ScrollingMode();
        public static final ScrollingMode NORMAL = new ScrollingMode();
        public static final ScrollingMode TURBO = new ScrollingMode();
    }

    /**
     * Modes for reinit. MODE_INIT, MODE_ZOOM and MODE_FIT have their own branches; the other modes
     * only get the shared clamping, plus a fit when options.fitMode is on.
     */
    static class RenderMode {
        public static final int MODE_NONE = 0;
        public static final int MODE_SHIFT = 1;
        public static final int MODE_FIT = 2;
        public static final int MODE_ZOOM = 3;
        public static final int MODE_INIT = 4;
        public static final int MODE_SHIFT_BOXED = 5;
    }

}
