/*
 * Shows a remote desktop image as one OpenGL ES 2.0 texture drawn on a full-screen quad, and
 * overlays Android views for the local cursor, the host cursor, a cursor-shape preview and a touch
 * bubble. Rectangle updates arrive from other threads through opengl_drawRect, which hands them to
 * the GL thread with queueEvent; the GL thread uploads them into the texture through
 * Texture.subImage. Cursor view changes are posted to mainHandler, so only the UI thread touches
 * views. Texture and drawing work share the redrawSync lock with vc. The GL setup in
 * opengl_onCreate and the sized texture from applyNewTextureSize must exist before opengl_onDraw
 * draws anything.
 */
package com.dorlatec.iitgo.rdesktop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.Matrix;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.dorlatec.iitgo.R;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The renderer works only when dirty: callbacks run on the GL thread, view updates on the handler
 * thread, and the paused and openglCreated flags gate all GL work.
 */
public class GLView extends GLSurfaceView {
    static final int DEBUG = 0 ;
    /**
     * Same object as vc.redrawSync, so texture rebuilds and frame drawing here are serialized with
     * whatever vc does under that lock.
     */
    Object redrawSync;
    render vc;
    /**
     * Starts true and stays true until onSurfaceCreated or onResume runs, so no GL work is done
     * before a context exists.
     */
    boolean paused = true;
    /**
     * Set only after the program and attributes are ready in opengl_onCreate and cleared first in
     * opengl_onDestroy, so queued runnables that check it skip GL calls on a missing context.
     */
    boolean openglCreated = false;

    FloatBuffer mVerticesBuffer;
    FloatBuffer mTextureBuffer;
    FloatBuffer mCursorBuffer;
    /**
     * Lower bound for the shared upload buffer when the preferred size cannot be allocated.
     */
    private static final int MIN_BUFFER_SIZE = 64 * 1024;
    private static final int PREFERRED_BUFFER_SIZE = 409600;

    private int mProgramObject;
    private int muMVPMatrixHandle;
    private int mViewMatrixHandle;

    private int mPositionLoc;
    private int mTexCoordLoc;

    private int mSamplerLoc;
    private int mCurCoordLoc;
    private int mHotCurLoc;
    private int mHostCurCoordLoc;
    private int mCurSamplerLoc;
    private int mCurSizeLoc;
    private int mShadowSamplerLoc;
    private int mShadowFlagLoc;

    int mWidth;
    int mHeight;

    int mFramebufferId = -1;
    int mRenderbufferId = -1;

    /**
     * Holds the whole desktop image; replaced by applyNewTextureSize on every resize and null
     * while no valid size is known.
     */
    Texture mTexture;
    Texture mCursor;
    Bitmap cursorShape;
    /**
     * Changes to this value, compared against oldCursorShapeCrc, decide when the trimmed cursor
     * preview is rebuilt.
     */
    int cursorShapeCrc = 0;
    boolean cursorVisible = true;
    /**
     * One direct staging buffer owned by the view and lent to every Texture through setBuffer; it
     * is allocated once and kept across surface changes.
     */
    ByteBuffer rectBuffer;
    boolean cursorShapeViewVisible;
    /**
     * Holds one of the CursorShapeViewPos constants; setCursorPosition moves the preview between
     * right and left top corners to keep it away from the cursor.
     */
    int cursorShapeViewPos = 0;
    class CursorShapeViewPos {
	public static final int UNDEFINED = 0;
	public static final int RIGHT_TOP = 1;
	public static final int LEFT_TOP = 2;
    }
    private Drawable redBubble = null;
    private Drawable greenBubble = null;
    boolean inDrag ;
    /**
     * Crc of the shape last put into cursorShapeView; equal values mean the preview can be reused.
     */
    private int oldCursorShapeCrc = 0;
    View cursorView = null;
    View hostCursorView = null;
    View cursorShapeView = null;
    View bubbleView = null;
    public static final int BUBBLE_RADIUS = 50;
    public static int CURSOR_VIEW_POSITION_X = 50;
    public static int CURSOR_VIEW_POSITION_Y = 50;
    public static int CURSOR_VIEW_RADIUS = 50;
    public static int MOUSE_CURSOR_SCALE = 3;
    Handler mainHandler = null;
    /**
     * Coalesces position updates: several calls before the UI thread runs leave several runnables,
     * but only the first one does the work, using the latest cursor coordinates.
     */
    boolean cursorPositionHasChanged;
    int mSurfaceWidth, mSurfaceHeight ;
    RectF mScreenRect;
    /**
     * Used instead of cursorShape on cursorView while the cursor is hidden, so the view keeps a
     * size but shows the blank bitmap.
     */
    Bitmap transparentCursorShape;
    private float[] tmpMat = null;
    Options options;


    /**
     * Wraps one GL texture bound to its own texture unit; units are handed out from a static bit
     * mask shared by all instances, so every texture must be released with delete to free its
     * unit.
     */
    static class Texture {
	private int id = -1;
	private int unitId = -1;
	private int width;
	private int height;
	private ByteBuffer rectBuffer;
	private boolean filter;

	/**
	 * Queries GL limits once, rejects sizes above GL_MAX_TEXTURE_SIZE, reserves a free unit,
	 * allocates an empty RGBA image and points the sampler uniform at the unit. Must run on the GL
	 * thread with the program in use, because glUniform1i sets the uniform of the current program.
	 */
	Texture(int samplerLoc, int width, int height, boolean filter) throws GLException {
	    if (maxTextureSize == -1)
		init();
	    if (maxTextureSize != -1) {
		if (width > maxTextureSize || height > maxTextureSize) {
		    throw new GLException("OpenGL ES error: Texture [" +
			    width + "x" + height + "] is too big " +
			    "(GL_MAX_TEXTURE_SIZE=" + maxTextureSize + ")");
		}
	    }
	    this.filter = filter;

	    int textureId = -1;
	    // unitMask is static, so the search and the claim of a bit happen under the class lock to
	    // keep two constructors from taking the same unit.
	    synchronized (Texture.class) {
		/* Find first free slot in bit mask.
		 * Unit numbers start at 33984 (GL_TEXTURE0).
		 */
		for (int n=0; n < maxTextureUnits; n++) {
		    // Example: with unitMask 0b011 units 0 and 1 are taken, so n=2 is chosen, textureId
		    // becomes 33984+2 and the mask becomes 0b111.
		    int mask = 1 << n;
		    if ((unitMask & mask) == 0) {
			textureId = 33984 + n;
			unitMask |= mask;
			break;
		    }
		}
	    }
	    if (textureId == -1) {
		throw new GLException("OpenGL ES error: All texture units are in use"
			+ " (GL_MAX_TEXTURE_IMAGE_UNITS=" + maxTextureUnits
			+ ")");
	    }

	    int[] arr = new int[1];
	    GLES20.glGenTextures(1, arr, 0);
	    err();
	    this.id		= arr[0];
	    this.unitId	= textureId;
	    this.width	= width;
	    this.height	= height;

	    try {
		// Binding to this texture's own unit before setting image and parameters keeps other
		// textures' bindings untouched.
		GLES20.glActiveTexture(unitId);
		err();
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id);
		err();
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA,
			this.width, this.height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
		err();

		if (filter) {
		    /* Create texture with bilinear filtering */
		    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		    err();
		    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		    err();
		} else {
		    /* Create texture with nearest-neighbour filtering */
		    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
		    err();
		    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
		    err();
		}

		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		err();
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		err();

		// The sampler takes the unit index, not the GL_TEXTUREn enum, hence the subtraction.
		GLES20.glUniform1i(samplerLoc, this.unitId - 33984);
		err();
	    } catch (GLException e) {
		// Releases the unit bit and the GL name so a failed construction leaks neither.
		delete();
		throw e;
	    }
	}

	/* Texture with no filtering */
	Texture(int samplerLoc, int width, int height) throws GLException {
	    this(samplerLoc, width, height, false);
	}

	void setBuffer(final ByteBuffer buf) {
	    this.rectBuffer = buf;
	}

	int getId() {
	    return id;
	}

	/**
	 * Only the far edges are tested: a region that ends past the right or bottom of the texture is
	 * dropped silently rather than reported.
	 */
	private boolean checkBounds(int x, int y, int w, int h) {
	    if (x + w > width) {
		return false;
	    } else if (y + h > height) {
		return false;
	    }
	    return true;
	}

	/**
	 * Fills a w×h region with one color by writing it into the shared rectBuffer and uploading
	 * that; id -1 means the texture was deleted and the call does nothing.
	 */
	void subImage(int x, int y, int w, int h, int color) throws GLException {
	    if (id == -1)
		return;
	    if (!checkBounds(x, y, w, h))
		return;
	    /* Fill buffer with color value.
	     * If fillBuffer() fails, clear the area in chunks.
	     */
	    boolean bufferFilled = fillBuffer(color, w, h, rectBuffer);
	    if (!bufferFilled) {
		doClear(color, x, y, w, h);
		return;
	    }
	    // fillBuffer works on the buffer natively, so the read position is reset to the start
	    // before GL reads the pixels.
	    rectBuffer.position(0);
	    try {
		GLES20.glActiveTexture(unitId);
		err();
		GLES20.glBindTexture(GL10.GL_TEXTURE_2D, id);
		err();
		GLES20.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, x, y, w, h,
			GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, rectBuffer);
		err();
	    } catch (GLException e) {
		Log.d(Config.TAG, "*** subImage failed: #" + id + " " + x + "," + y
			+ " " + w + "x" + h);
		throw e;
	    }
	}

	/**
	 * Uploads caller-supplied RGBA pixels directly; the buffer must hold at least w*h*4 bytes
	 * starting at its position.
	 */
	void subImage(int x, int y, int w, int h, Buffer srcBuf) throws GLException {
	    if (id == -1)
		return;
	    if (!checkBounds(x, y, w, h))
		return;
	    try {
		GLES20.glActiveTexture(unitId);
		err();
		GLES20.glBindTexture(GL10.GL_TEXTURE_2D, id);
		err();
		GLES20.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, x, y, w, h,
			GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, srcBuf);
		err();
	    } catch (GLException e) {
		throw e;
	    }
	}

	/**
	 * Copies the top-left w×h part of bmp to the texture at (x, y), going through rectBuffer; when
	 * the region does not fit in one pass it falls back to doCopy, which uploads it in row bands.
	 */
	void subImage(int x, int y, int w, int h, Bitmap bmp) throws GLException {
	    if (id == -1) {
		return;
	    } else if (!checkBounds(x, y, w, h)) {
		return;
	    }

	    try {
		// Source coordinates are always (0, 0): the bitmap holds just the update rectangle, while
		// x and y place it in the texture.
		boolean bufferFilled = cutBitmapToBuffer(bmp, 0, 0, w, h, rectBuffer);
		if (!bufferFilled) {
		    doCopy(bmp, x, y, w, h);
		    return;
		}
		GLES20.glActiveTexture(unitId);
		err();
		GLES20.glBindTexture(GL10.GL_TEXTURE_2D, id);
		err();
		GLES20.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, x, y, w, h,
			GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, rectBuffer);
		err();
	    } catch (GLException e) {
		Log.d(Config.TAG, "*** subImage failed: #" + id + " " + x + "," + y
			+ " " + w + "x" + h);
		throw e;
	    }
	}

	/**
	 * Both clear variants need the buffer set first, since doClear reads its capacity; a deleted
	 * texture is left alone.
	 */
	void clear() throws GLException {
	    if (rectBuffer == null)
		throw new GLException("clear: rectBuffer=null");
	    if (id == -1)
		return;
	    doClear(0xff000000, 0, 0, width, height);
	}

	void clear(int color) throws GLException {
	    if (rectBuffer == null)
		throw new GLException("clear: rectBuffer=null");
	    if (id == -1)
		return;
	    doClear(color, 0, 0, width, height);
	}

	/**
	 * Clears a region by filling the buffer once with the color and uploading the same rows
	 * repeatedly down the region, each band at most as tall as the buffer can hold.
	 */
	private void doClear(int color, int x, int y, int w, int h) throws GLException {
	    int lines = 1;
	    int offset = h;
	    int bufferSize = rectBuffer.capacity();
	    if (bufferSize < w * h * 4) {
		/* Buffer too small: clear in chunks of offset lines */
		offset = bufferSize / 4 / w;
		if (offset == 0)
		    return;
		// Example: capacity 409600, w=1920, h=1080 needs 8294400 bytes, so offset = 409600/4/1920
		// = 53 rows and lines = 1 + 1080/53 = 21 bands.
		lines = 1 + h / offset;
	    }
	    int dh = offset;
	    if (!fillBuffer(color, w, dh, rectBuffer))
		return;
	    try {
		GLES20.glActiveTexture(unitId);
		err();
		GLES20.glBindTexture(GL10.GL_TEXTURE_2D, id);
		err();
		for (int i=0; i<lines; ++i) {
		    // Trims the last band: in the example band 20 starts at row 1060, and 1060+53 exceeds
		    // 1080, so dh becomes 20; a band that starts exactly at h gets dh 0 and ends the loop.
		    if (i * offset + offset > h) {
			dh = h - i * offset;
		    }
		    if (dh <= 0) {
			break;
		    }
		    GLES20.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, x, y + i * offset,
			    w, dh, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, rectBuffer);
		    err();
		}
	    } catch (GLException e) {
		throw e;
	    }
	}

	/* Copy bmp buffer in chunks of lines */
	private void doCopy(Bitmap bmp, int x, int y, int w, int h) throws GLException {
	    // Bands are sized as in doClear, but each band is cut afresh from bmp at its row offset,
	    // since unlike a solid color the content differs per band.
	    int lines = 1;
	    int offset = h;
	    int bufferSize = rectBuffer.capacity();
	    if (bufferSize < w * h * 4) {
		offset = bufferSize / 4 / w;
		if (offset == 0)
		    return;
		lines = 1 + h / offset;
	    }
	    int dh = offset;
	    try {
		GLES20.glActiveTexture(unitId);
		err();
		GLES20.glBindTexture(GL10.GL_TEXTURE_2D, id);
		err();
		for (int i = 0; i < lines; ++i) {
		    int yOffset = i * offset;
		    if (yOffset + offset > h) {
			dh = h - yOffset;
		    }
		    if (dh <= 0) {
			break;
		    }
		    boolean bufferFilled = cutBitmapToBuffer(bmp, 0, yOffset, w, dh, rectBuffer);
		    if (!bufferFilled) {
			return;
		    }
		    GLES20.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, x, y + yOffset,
			    w, dh, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, rectBuffer);
		    err();
		}
	    } catch (GLException e) {
		throw e;
	    }
	}

	/**
	 * Idempotent: id -1 marks a released texture, so a second call, or a later subImage or clear,
	 * does nothing.
	 */
	void delete() {
	    if (id == -1) {
		return;
	    }
	    synchronized (Texture.class) {
		// Frees the unit bit under the same class lock the constructor uses to claim it.
		unitMask &= ~(1 << (unitId - 33984));
	    }

	    int[] arr = new int[1];
	    arr[0] = id;
	    // Cleared before the GL call so the object counts as released even if glDeleteTextures
	    // reports an error, which is ignored.
	    id = -1;
	    try {
		GLES20.glDeleteTextures(1, arr, 0);
		err();
	    } catch (GLException e1) {
	    }
	}

	/**
	 * Bit n set means texture unit GL_TEXTURE0+n is in use by some Texture.
	 */
	private static int unitMask = 0;
	private static int maxTextureSize = -1;
	private static int maxTextureUnits = -1;

	/**
	 * Runs once, on first construction, on the GL thread; the two limits stay cached for every
	 * later texture.
	 */
	private static void init() throws GLException {
	    // Row alignment 1 lets GL read rows packed with no padding, matching the tightly packed
	    // buffers filled here.
	    GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);

	    IntBuffer buf = GLHelper.createIntBuffer(1);
	    GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, buf);
	    err();

	    buf.position(0);
	    maxTextureSize = buf.get();

	    buf.position(0);
	    GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_IMAGE_UNITS, buf);
	    err();

	    buf.position(0);
	    maxTextureUnits = buf.get();
	}

	private static int nextPot(int value) {
	    value--;
	    value |= value >>  1;
	    value |= value >>  2;
	    value |= value >>  4;
	    value |= value >>  8;
	    value |= value >> 16;
	    value++;
	    return value;
	}
    }

    /**
     * Refreshes the cursor views from vc's current shape without forcing the preview to rebuild.
     */
    public void setCursorShape() { setCursorShape(false); }

    /**
     * Takes the shape and its crc from vc, posts a resize and redraw of cursorView at device
     * density to the UI thread, then refreshes the bubble and preview with the current visibility
     * and drag state. A null shape leaves everything unchanged.
     */
    public void setCursorShape(final boolean forceInvisible) {
	Bitmap newCursorShape = this.vc.getCursorShape();
	if (newCursorShape == null)
	    return;
	cursorShape = newCursorShape;
	cursorShapeCrc = vc.getCursorShapeCrc();
	if (cursorView != null) {
	    // View changes are posted through mainHandler because this method is also reached from the
	    // GL thread, for example through opengl_onCreate.
	    mainHandler.post(new Runnable() {
		public void run() {
		    // Chosen on the UI thread when the runnable runs, so the latest cursorVisible value
		    // wins.
		    Bitmap cursorShape_ = cursorVisible ? cursorShape : transparentCursorShape;
		    synchronized (redrawSync) {
			if (cursorShape_ == null)
			    return;
			int w, h;
			if (rdesktop.isTablet) {
			    w = (int)(cursorShape_.getWidth() * render.deviceDensity);
			    h = (int)(cursorShape_.getHeight() * render.deviceDensity);
			} else {
			    w = (int)(cursorShape_.getWidth() * render.deviceDensity);
			    h = (int)(cursorShape_.getHeight() * render.deviceDensity);
			}
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)cursorView.getLayoutParams();
			params.width = w;
			params.height = h;
			BitmapDrawable bmp = new BitmapDrawable(cursorShape_);
			cursorView.setBackgroundDrawable(bmp);
			cursorView.requestLayout();
			if (hostCursorView != null) {
			    // The host cursor always shows the real shape, even while the local cursor shows
			    // the transparent one.
			    if (cursorShape_ != cursorShape) {
				bmp = new BitmapDrawable(cursorShape);
			    }
			    hostCursorView.setBackgroundDrawable(bmp);
			    hostCursorView.requestLayout();
			}
		    }
		}
	    });
	}
	showCursorView(cursorShapeViewVisible, inDrag, forceInvisible);
    }

    /**
     * Default moves the preview with animation when it changes sides.
     */
    void setCursorPosition() { setCursorPosition(true); }

    /**
     * Maps vc's cursor through vc.scaleMatrix into view pixels and places cursorView, the bubble
     * and the host cursor there on the UI thread; the preview switches corners only while visible,
     * unless animation is turned off.
     */
    void setCursorPosition(final boolean animateCursorShapeViewPosition) {
	if (cursorView != null) {
	    cursorPositionHasChanged = true;
	    mainHandler.post(new Runnable() {
		public void run() {
		    // A runnable posted by a later call finds the flag already cleared and returns, since
		    // the first one already used the newest position.
		    if (cursorPositionHasChanged == false)
			return;
		    cursorPositionHasChanged = false;
		    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)cursorView.getLayoutParams();
		    float[] p = new float[2];
		    p[0] = vc.cursorX;
		    p[1] = vc.cursorY;
		    vc.scaleMatrix.mapPoints(p);
		    // Offsets the view by the hot spot so the shape's hot spot lands on the mapped point,
		    // e.g. point (200, 150) with hot spot (4, 2) gives margins left 196, top 148.
		    params.setMargins((int)p[0] - vc.hotX,
			    (int)p[1] - vc.hotY,
			    -params.width, -params.height);
		    cursorView.requestLayout();

		    if (bubbleView != null) {
			// The bubble is centred on the point using half its width; before layout the width is
			// 0 and the bubble is left where it is.
			int top = bubbleView.getWidth() / 2;
			if (top > 0) {
			    params = (RelativeLayout.LayoutParams)bubbleView.getLayoutParams();
			    params.setMargins((int)p[0] - top,
				    (int)p[1] - top,
				    -params.width, -params.height);
			    bubbleView.requestLayout();
			}
			// The preview's corner is set through the margins of the view stored in its tag, not
			// on the preview itself.
			if (cursorShapeView != null &&
				    (cursorShapeViewVisible || !animateCursorShapeViewPosition)) {
			    final View marginView = (View)cursorShapeView.getTag();
			    int newScreenPos = cursorShapeViewPos;
			    params = (RelativeLayout.LayoutParams)marginView.getLayoutParams();
			    // The preview leaves the left corner once the cursor is in the left half or the
			    // bottom half, and goes to the left corner when the cursor reaches the top-right
			    // area it covers: within CURSOR_VIEW_POSITION_X plus the diameter plus the margin
			    // view's width from the right, and within the matching distance from the top.
			    if (cursorShapeViewPos == CursorShapeViewPos.LEFT_TOP &&
				    (p[0] < vc.desktopWidth / 2 ||
					    p[1] > vc.desktopHeight / 2)) {
				newScreenPos = CursorShapeViewPos.RIGHT_TOP;
			    } else if (p[0] > vc.desktopWidth - (CURSOR_VIEW_POSITION_X + CURSOR_VIEW_RADIUS * 2) - params.width &&
				    p[1] < CURSOR_VIEW_POSITION_Y + CURSOR_VIEW_RADIUS * 2 + params.height) {
				newScreenPos = CursorShapeViewPos.LEFT_TOP;
			    }
			    if (newScreenPos != cursorShapeViewPos) {
				final RelativeLayout.LayoutParams llp = params;
				final int start = params.rightMargin;
				int newPos;
				// Both corners are given as right margins: with desktopWidth 1000 the right corner
				// is 50 and the left corner is 1000 - (50 + 100) = 850.
				if (newScreenPos == CursorShapeViewPos.RIGHT_TOP)
				    newPos = CURSOR_VIEW_POSITION_X;
				else           // LEFT_TOP
				    newPos = vc.desktopWidth - (CURSOR_VIEW_POSITION_X + CURSOR_VIEW_RADIUS * 2);
				if (!animateCursorShapeViewPosition) {
				    llp.setMargins(0, CURSOR_VIEW_POSITION_Y, newPos, 0);
				} else {
				    // Each animation step applies the listener's running x as the right margin and
				    // asks for layout again.
				    MovingAnimator.animate(newPos - start, 0, 500, new MovingAnimator.OnNextStepListener() {
					    int x = start;
					    public void onMoveBy(float dx, float dy) {
						x -= dx;
						llp.setMargins(0, CURSOR_VIEW_POSITION_Y, x, 0);
						marginView.requestLayout();
					    }
					}, mainHandler);
				}
				cursorShapeViewPos = newScreenPos;
				marginView.requestLayout();
			    }
			}
		    }
		    if (hostCursorView != null) {
			if (options.inputEnabled) {
			    hostCursorView.setVisibility(View.INVISIBLE);
			    hostCursorView.requestLayout();
			}
		    }
		    if (hostCursorView != null) {
			if (options.inputEnabled) {
			    hostCursorView.setVisibility(View.INVISIBLE);
			} else {
			    // With input off, the host cursor sits at vc's host cursor position, offset by the
			    // same hot spot.
			    params = (RelativeLayout.LayoutParams)hostCursorView.getLayoutParams();
			    p[0] = vc.hostCursorX;
			    p[1] = vc.hostCursorY;
			    vc.scaleMatrix.mapPoints(p);
			    params.setMargins((int)p[0] - vc.hotX,
				    (int)p[1] - vc.hotY,
				    -params.width, -params.height);
			}
			cursorView.requestLayout();
		    }
		}
	    });
	}
    }

    /**
     * Places hostCursorView at vc's host cursor position and shows it when that differs from the
     * local cursor; on phones it is also given a fixed 32 dp square.
     */
    void setHostCursorPosition() {
	if (hostCursorView != null) {
	    mainHandler.post(new Runnable() {
		public void run() {
		    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)hostCursorView.getLayoutParams();
		    float[] p = new float[2];
		    p[0] = vc.hostCursorX;
		    p[1] = vc.hostCursorY;
		    vc.scaleMatrix.mapPoints(p);
		    // The negative right and bottom margins are three times the view size here, unlike the
		    // single size used for the local cursor.
		    params.setMargins((int)p[0] - vc.hotX,
			    (int)p[1] - vc.hotY,
			    -params.width * 3, -params.height * 3);
		    // Identical positions leave the visibility as it was, so the host cursor is not shown
		    // over the local one.
		    if (vc.cursorX != vc.hostCursorX || vc.cursorY != vc.hostCursorY) {
			if (rdesktop.isTablet) {
			    hostCursorView.setVisibility(View.VISIBLE);
			} else {
			    ViewGroup.LayoutParams layoutParams = hostCursorView.getLayoutParams();
			    layoutParams.width = (int)(32 * render.deviceDensity);
			    layoutParams.height = (int)(32 * render.deviceDensity);
			    hostCursorView.setLayoutParams(layoutParams);
			    hostCursorView.setVisibility(View.VISIBLE);
			}
		    }
		    hostCursorView.requestLayout();
		}
	    });
	}
    }

    /**
     * Only a real change triggers a rebuild, since setCursorShape reposts view updates.
     */
    public void setCursorVisibility(boolean visible) {
	if (cursorVisible != visible) {
	    cursorVisible = visible;
	    setCursorShape();
	}
    }

    public void showCursorView(final boolean visible, final boolean isInDrag) { showCursorView(visible, isInDrag, false); }

    /**
     * Runs on the UI thread: builds the red drag and green bubble drawables once and caches them,
     * rebuilds the trimmed shape preview when the crc changed or a rebuild is forced, then shows
     * or hides bubble and preview and records the new state in cursorShapeViewVisible and inDrag.
     */
    public void showCursorView(final boolean visible, final boolean isInDrag, final boolean forceNewShapeInvisible) {
	if (bubbleView != null) {
	    mainHandler.post(new Runnable() {
		public void run() {
		    // A forced rebuild redraws only the bubble for the current drag state; the other color
		    // stays cached.
		    if (forceNewShapeInvisible || (isInDrag && redBubble == null) || (!isInDrag && greenBubble == null)) {
			int bubbleRadius, bitmapWidth;
			// Tablets get radius 50 in a 100-pixel bitmap, phones radius 100 in a 200-pixel
			// bitmap.
			if (rdesktop.isTablet) {
			    bubbleRadius = BUBBLE_RADIUS;
			    bitmapWidth = bubbleRadius * 2;
			} else {
			    bubbleRadius = BUBBLE_RADIUS * 2;
			    bitmapWidth = bubbleRadius * 2;
			}
			int circleCenter = bitmapWidth / 2;
			Bitmap cursorBubble = Bitmap.createBitmap(bitmapWidth, bitmapWidth, Bitmap.Config.ARGB_8888);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)bubbleView.getLayoutParams();
			params.height = cursorBubble.getHeight();
			params.width = cursorBubble.getWidth();
			Canvas c = new Canvas(cursorBubble);
			Paint paint = new Paint();
			paint.setColor(isInDrag ? 0x80ff0000 : 0x8000ff00);
			c.drawCircle(circleCenter, circleCenter, bubbleRadius, paint);
			if (isInDrag)
			    redBubble = new BitmapDrawable(cursorBubble);
			else
			    greenBubble = new BitmapDrawable(cursorBubble);
		    }
		    // Also read without a null check on cursorShape, so this path expects setCursorShape
		    // to have stored a shape first.
		    if (forceNewShapeInvisible || oldCursorShapeCrc != cursorShapeCrc) {
			float scale;
			Bitmap trimmed;
			int[] bounds = new int[4];
			// bounds is used as left, top, right, bottom, giving a crop of width
			// bounds[2]-bounds[0]; when no bounds are found the full shape is used.
			if (findBounds(cursorShape, bounds)) {
			    trimmed = Bitmap.createBitmap(
				    cursorShape,
				    bounds[0],
				    bounds[1],
				    bounds[2]-bounds[0],
				    bounds[3]-bounds[1]);
			    scale = (float)(CURSOR_VIEW_RADIUS * 2) / Math.max(bounds[2]-bounds[0], bounds[3]-bounds[1]);
			} else {
			    trimmed = cursorShape;
			    scale = (float)(CURSOR_VIEW_RADIUS * 2) / Math.max(cursorShape.getWidth(), cursorShape.getHeight());
			}
			// Target density scales the drawn size to 80% of the preview diameter: a 20×25 crop
			// gives scale 100/25 = 4, target density density*3.2, so it draws about 80 pixels
			// tall.
			cursorShapeView.setBackgroundDrawable(new BitmapDrawable(trimmed) {
				{
				    setTargetDensity(Math.round(cursorShape.getDensity() * scale * 0.8f));
				}
			    });
			oldCursorShapeCrc = cursorShapeCrc;
		    }
		    // Everything hides only when neither visible nor dragging; a drag alone keeps the red
		    // bubble on screen without the preview.
		    if (!visible && !isInDrag) {
			bubbleView.setVisibility(View.INVISIBLE);
			cursorShapeView.setVisibility(View.GONE);
			cursorShapeViewVisible = false;
			inDrag = false;
		    } else {
			if (isInDrag)
			    bubbleView.setBackgroundDrawable(redBubble);
			else if (visible)
			    bubbleView.setBackgroundDrawable(greenBubble);
			bubbleView.setVisibility(View.VISIBLE);
			bubbleView.requestLayout();

			if (visible) {
			    cursorShapeView.setVisibility(View.VISIBLE);
			    cursorShapeView.requestLayout();
			} else {
			    cursorShapeView.setVisibility(View.GONE);
			    cursorShapeView.requestLayout();
			}
			cursorShapeViewVisible = visible;
			inDrag = isInDrag;
		    }
		}
	    });
	}
    }

    /**
     * Swaps in a new set of cursor views and handler: the old views are hidden, and the state
     * flags reset so the next calls start from hidden and not dragging.
     */
    public void setCursorView(Handler handler, View mouse, View hostCursor, View mouseShape, View bubble) {
	if (cursorView != null)
	    cursorView.setVisibility(View.GONE);
	if (hostCursorView != null) {
	    hostCursorView.setVisibility(View.GONE);
	}
	if (cursorShapeView != null) {
	    // The tag held the margin view used by setCursorPosition; clearing it drops the old view's
	    // link to it.
	    cursorShapeView.setTag(null);
	    cursorShapeView.setVisibility(View.GONE);
	}
	if (bubbleView != null)
	    bubbleView.setVisibility(View.GONE);
	cursorShapeViewVisible = false;
	inDrag = false;
	cursorPositionHasChanged = false;

	cursorView = mouse;
	hostCursorView = hostCursor;
	cursorShapeView = mouseShape;
	bubbleView = bubble;
	mainHandler = handler;
    }

    /**
     * Shares redrawSync and options with vc; the renderer callbacks forward to the opengl_ methods
     * and log any GLException instead of letting it stop the GL thread.
     */
    public GLView(Context context, render vc) {
	super(context);
	this.vc = vc;
	redrawSync = vc.redrawSync;
	options = vc.options;
	// Must come before setRenderer, because the shaders used in opengl_onCreate need an ES 2.0
	// context.
	setEGLContextClientVersion(2);
	setRenderer(new GLSurfaceView.Renderer() {
	    public void	onSurfaceCreated(GL10 gl, EGLConfig config) {
		paused = false;
		try {
		    opengl_onCreate();
		} catch (GLException e) {
		    Log.w(Config.TAG, e);
		}
	    }
	    public void	onSurfaceChanged(GL10 gl, int width, int height) {
		try {
		    opengl_onSurfaceChanged(width, height);
		} catch (GLException e) {
		    Log.w(Config.TAG, e);
		}
	    }
	    public void	onDrawFrame(GL10 gl) {
		try {
		    opengl_onDraw();
		} catch (GLException e) {
		    Log.w(Config.TAG, e);
		}
	    }
	});
	// Frames are drawn only when a render is requested, not continuously.
	setRenderMode(RENDERMODE_WHEN_DIRTY);
	transparentCursorShape = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
    }

    /**
     * Sets paused after the base class pauses the GL thread, so later queued work skips GL calls.
     */
    public void onPause() {
	super.onPause();
	paused = true;
    }

    public void onResume() {
	super.onResume();
	paused = false;
    }

    /**
     * Cleanup is queued to run on the GL thread, where the textures and attribute state can be
     * released with GL calls.
     */
    public void	surfaceDestroyed(SurfaceHolder holder) {
	super.surfaceDestroyed(holder);
	queueEvent(new Runnable() {
	    public void	run() {
		try {
		    opengl_onDestroy();
		} catch (GLException e) {
		    Log.w(Config.TAG, e);
		}
	    }
	});
    }

    /**
     * Reads vc into a local once so the null check and the write apply to the same object.
     */
    private void requestFullUpdate() {
	render vc_ = vc;
	if (vc_ != null)
	    vc_.requestFullUpdate = true;
    }

    /**
     * Releases both textures and their units; must run on the GL thread.
     */
    private void recycle() {
	if (mTexture != null) {
	    mTexture.delete();
	    mTexture = null;
	}
	if (mCursor != null) {
	    mCursor.delete();
	    mCursor = null;
	}
    }

    /**
     * Allocates rectBuffer once on the first surface, lends it to any existing textures, and
     * resets the viewport to the new surface size.
     */
    public void	opengl_onSurfaceChanged(int width, int height) throws GLException {
	synchronized (redrawSync) {
	    mSurfaceWidth = width;
	    mSurfaceHeight = height;
	    // Allocation starts at PREFERRED_BUFFER_SIZE and, on OutOfMemoryError, retries with a
	    // lower size until it drops under MIN_BUFFER_SIZE.
	    int bufferSize = PREFERRED_BUFFER_SIZE;
	    /* Try to allocate PREFERRED_BUFFER_SIZE,
	     * if that fails, lower the size.
	     */
	    while (rectBuffer == null && bufferSize >= MIN_BUFFER_SIZE) {
		try {
		    synchronized (this) {
			ByteBuffer bb = ByteBuffer.allocateDirect(bufferSize);
			bb.order(ByteOrder.nativeOrder());
			bb.position(0);
			rectBuffer = bb;
		    }
		} catch (OutOfMemoryError e) {
		    bufferSize *= 0.8f;
		    if (bufferSize > MIN_BUFFER_SIZE)
			bufferSize = MIN_BUFFER_SIZE;
		}
	    }
	    if (rectBuffer == null)
		throw new GLException("Not enough memory for internal buffer " +
			"(" + MIN_BUFFER_SIZE + " bytes)");
	    // Textures created before the buffer existed get it now, since clearing and uploading need
	    // it.
	    if (mTexture != null)
		mTexture.setBuffer(rectBuffer);
	    if (mCursor != null)
		mCursor.setBuffer(rectBuffer);
	    mScreenRect = new RectF(0, 0, mSurfaceWidth - 1, mSurfaceHeight - 1);
	    setViewport();
	}
    }

    /**
     * Called when the desktop size changes: the texture is rebuilt on the GL thread, or the size
     * is only stored when GL is not ready so opengl_onCreate can build it later.
     */
    public void	opengl_onResize(final float width, final float height) {
	if (mWidth != (int)width || mHeight != (int)height) {
	    queueEvent(new Runnable() {
		public void	run() {
		    // When GL is not ready only the size is kept; opengl_onCreate builds the texture later
		    // when both values are above 0.
		    if (openglCreated && !paused) {
			try {
			    applyNewTextureSize((int)width, (int)height);
			} catch (GLException e) {
			    // Size -1 marks a texture that could not be built, so opengl_onCreate will not
			    // retry it.
			    mWidth = -1;
			    mHeight = -1;
			    recycle();
			}
		    } else {
			mWidth = (int)width;
			mHeight = (int)height;
		    }
		}
	    });
	    /* Update mouse cursor size. */
	    setCursorShape();
	}
    }

    /**
     * Rebuilds the desktop texture at the new size with bilinear filtering, clears it and
     * refreshes the viewport; sizes of 0 or less are ignored.
     */
    private void applyNewTextureSize(int width, int height) throws GLException {
	if (!openglCreated || paused)
	    return;
	if (width <= 0)
	    return;
	if (height <= 0)
	    return;
	if (rectBuffer == null)
	    throw new GLException("applyNewTextureSize: rectBuffer == null");
	synchronized (redrawSync) {
	    // The old texture is deleted first so its unit is free for the new one.
	    recycle();
	    mWidth = width;
	    mHeight = height;

	    mTexture = new Texture(mSamplerLoc, mWidth, mHeight, true);
	    mTexture.setBuffer(rectBuffer);
	    mTexture.clear();

	    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
	    err();
	    setViewport();
	}
    }

    /**
     * Builds the quad and shader program, enables the position and texture attributes, then
     * creates the texture for any known size and requests a full update, since a new texture
     * starts cleared.
     */
    public void	opengl_onCreate() throws GLException {
	Log.d(Config.TAG, ">>>opengl_onCreate");
	// The v coordinate is flipped relative to the vertices, so the first uploaded texture row is
	// drawn at the top of the quad.
	float[] texture = new float[]{
	    0.0f, 1.0f,
	    1.0f, 1.0f,
	    0.0f, 0.0f,
	    1.0f, 0.0f
	};
	mTextureBuffer = GLHelper.createFloatBuffer(texture);

	mCursorBuffer = GLHelper.createFloatBuffer(2);

	// Drawn as a triangle strip; the first triangle (-1,-1), (1,-1), (-1,1) runs
	// counter-clockwise, so with CCW front faces and culling on it is not culled.
	float[] vertices = new float[]{
	    -1.0f, -1.0f,
	    1.0f, -1.0f,
	    -1.0f, 1.0f,
	    1.0f, 1.0f
	};
	mVerticesBuffer = GLHelper.createFloatBuffer(vertices);
	GLES20.glFrontFace(GLES20.GL_CCW);
	err();
	GLES20.glEnable(GLES20.GL_CULL_FACE);
	err();
	// The vertex shader applies the view matrix after the per-frame matrix; the fragment shader
	// samples only s_texture.
	mProgramObject = GLHelper.loadProgram(
					       "uniform mat4 uMVPMatrix;                  \n"
					       + "uniform mat4 u_viewMatrix;                \n"
					       + "attribute vec4 a_position;                \n"
					       + "attribute vec2 a_texCoord;                \n"
					       + "attribute vec2 a_curCoord;                \n"
					       + "attribute vec2 a_hotCur;                  \n"
					       + "attribute vec2 a_hostCurCoord;            \n"
					       + "attribute vec2 a_curSize;                 \n"
					       + "varying vec2 v_texCoord;                  \n"
					       + "varying vec2 v_curCoord;                  \n"
					       + "varying vec2 v_hotCur;                    \n"
					       + "varying vec2 v_hostCurCoord;              \n"
					       + "varying vec2 v_curSize;                   \n"
					       + "varying float v_scale;                    \n"
					       + "void main()                               \n"
					       + "{                                         \n"
					       + "   gl_Position = u_viewMatrix *           \n"
					       + "               (uMVPMatrix * a_position); \n"
					       + "   v_texCoord = a_texCoord;               \n"
					       + "   v_curCoord = a_curCoord;               \n"
					       + "   v_hotCur = a_hotCur;                   \n"
					       + "   v_hostCurCoord = a_hostCurCoord;       \n"
					       + "   v_curSize = a_curSize;                 \n"
					       + "   v_scale = uMVPMatrix[0][0];            \n"
					       + "}                                         \n",
					       "precision mediump float;                                 \n"
					       + "varying vec2 v_texCoord;                                 \n"
					       + "varying vec2 v_curCoord;                                 \n"
					       + "varying vec2 v_hotCur;                                   \n"
					       + "varying vec2 v_hostCurCoord;                             \n"
					       + "varying vec2 v_curSize;                                  \n"
					       + "uniform sampler2D s_texture;                             \n"
					       + "uniform sampler2D s_cursor;                              \n"
					       + "varying float v_scale;                                   \n"
					       + "void main()                                              \n"
					       + "{                                                        \n"
					       + "  gl_FragColor = texture2D(s_texture, v_texCoord);       \n"
					       + "}                                                   \n");
	err();
	mPositionLoc = GLES20.glGetAttribLocation(mProgramObject, "a_position");
	err();
	mTexCoordLoc = GLES20.glGetAttribLocation(mProgramObject, "a_texCoord");
	err();
	mCurCoordLoc = GLES20.glGetAttribLocation(mProgramObject, "a_curCoord");
	err();
	mHotCurLoc = GLES20.glGetAttribLocation(mProgramObject, "a_hotCur");
	err();
	mHostCurCoordLoc = GLES20.glGetAttribLocation(mProgramObject, "a_hostCurCoord");
	err();
	mCurSizeLoc = GLES20.glGetAttribLocation(mProgramObject, "a_curSize");
	err();
	mSamplerLoc = GLES20.glGetUniformLocation(mProgramObject, "s_texture");
	err();
	mCurSamplerLoc = GLES20.glGetUniformLocation(mProgramObject, "s_cursor");
	err();
	muMVPMatrixHandle = GLES20.glGetUniformLocation(mProgramObject, "uMVPMatrix");
	err();
	mViewMatrixHandle = GLES20.glGetUniformLocation(mProgramObject, "u_viewMatrix");
	err();
	// The program stays in use for the life of the context, which Texture's constructor relies on
	// when it sets the sampler uniform.
	GLES20.glUseProgram(mProgramObject);
	err();
	GLES20.glEnableVertexAttribArray(mPositionLoc);
	err();
	GLES20.glEnableVertexAttribArray(mTexCoordLoc);
	err();
	/* Prepare the triangle data */
	GLES20.glVertexAttribPointer(mPositionLoc, 2, GLES20.GL_FLOAT, false, 0, mVerticesBuffer);
	err();
	GLES20.glVertexAttribPointer(mTexCoordLoc, 2, GLES20.GL_FLOAT, false, 0, mTextureBuffer);
	err();
	// GL initialized, mark as created
	openglCreated = true;
	/* mWidth<0 - texture is not created because of exception */
	if (mWidth > 0 && mHeight > 0) {
	    // Runs after openglCreated is set, since applyNewTextureSize returns early without it.
	    try {
		applyNewTextureSize(mWidth, mHeight);
	    } catch (GLException e) {
		/* On textures > GL_MAX_TEXTURE_SIZE applyNewTextureSize() throws an exception;
		 * drop the texture instead of failing.
		 */
		recycle();
		mWidth = -1;
		mHeight = -1;
		return;
	    }
	}
	// Refreshes cursor views for the new context; skipped when the texture could not be built.
	setCursorShape();
	requestFullUpdate();
    }

    /**
     * Clears openglCreated before releasing anything, so queued draw and upload runnables that run
     * later skip GL calls.
     */
    public void	opengl_onDestroy() throws GLException {
	Log.d(Config.TAG, ">>>opengl_onDestroy");
	openglCreated = false;
	recycle();
	GLES20.glDisableVertexAttribArray(mPositionLoc);
	err();
	GLES20.glDisableVertexAttribArray(mTexCoordLoc);
	err();
	GLES20.glDisable(GLES20.GL_CULL_FACE);
	err();
    }

    /**
     * Sets up a view matrix so the texture is drawn at one texel per surface pixel; skipped until
     * the surface has a size.
     */
    private void setViewport() throws GLException {
	if (mSurfaceHeight <= 0)
	    return;
	if (mSurfaceWidth <= 0)
	    return;
	final float[] m = new float[16];
	// Example: surface 1000×500 and texture 2000×1000 give factor_y = 0.5 and factor_x = 2 / 2 *
	// 0.5 = 0.5, which reduces to surface width over texture width.
	float factor_y = (float) mSurfaceHeight / mHeight;
	float factor_x = (float) mSurfaceWidth / mSurfaceHeight / ((float) mWidth / mHeight) * factor_y;
	float translate_x = factor_x * 2 - 1;
	float translate_y = factor_y * 2 - 1;
	// With factor 0.5, translate is 0, so the range -1..0 fills the viewport and a quad two units
	// wide shows 1000 of its 2000 texels.
	Matrix.orthoM(m, 0, -1, translate_x, -1, translate_y, -1, 1);
	GLES20.glUniformMatrix4fv(mViewMatrixHandle, 1, false, m, 0);
	err();

	GLES20.glViewport(0, 0, mSurfaceWidth, mSurfaceHeight);
	err();
    }

    /**
     * Turns vc.scaleMatrix and the monitor origin into a projection on the quad, then clears and
     * draws it; nothing is drawn until a texture exists.
     */
    public void	opengl_onDraw() throws GLException {
	if (!openglCreated || paused)
	    return;
	synchronized (redrawSync) {
	    if (mTexture == null)
		return;
	    float[] m = new float[16];
	    float left = vc.monitorBounds.left;
	    float top = vc.monitorBounds.top;
	    float[] matrix = new float[9];
	    vc.scaleMatrix.getValues(matrix);
	    // matrix[2] and matrix[5] are the translation of vc.scaleMatrix, and matrix[0] and
	    // matrix[4] are its scale.
	    float shiftX = matrix[2] + left;
	    float shiftY = matrix[5] + top;
	    float m_scaleX = matrix[0];
	    float m_scaleY = matrix[4];
	    // Pixels become quad units, two units spanning the texture: shiftX 100 with mWidth 2000
	    // gives 0.1.
	    float x_shift = shiftX / mWidth * 2;
	    // Converts the top-down view offset to GL's bottom-up axis: surface height 500, shiftY 0
	    // and mHeight 1000 give (500 - 1000) / 1000 * 2 = -1.
	    float y_shift = (mSurfaceHeight - (shiftY + mHeight)) / mHeight * 2;
	    Matrix.orthoM(m, 0, -1.f - x_shift, 1.f - x_shift, -1.f - y_shift, 1.f - y_shift, -1, 1);
	    /* scale handling */
	    Matrix.scaleM(m, 0, m_scaleX, m_scaleY, 1.0f);
	    // Adds (1 - scale) times the monitor edge in quad units so scaling does not pivot on the
	    // quad centre; scale 1 adds nothing, and scale 2 with left 0 adds (-1)(-1) = 1.
	    m[12] += (-1.f - (left / mWidth * 2)) * (1 - m_scaleX);
	    m[13] += ((top / mHeight * 2) + 1.f) * (1 - m_scaleY);
	    GLES20.glUniformMatrix4fv(muMVPMatrixHandle, 1, false, m, 0);
	    err();
	    try {
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		err();
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		err();
	    } catch (GLException e) {
		Log.w(Config.TAG, e);
	    }
	}
    }

    /**
     * Runs on the GL thread; upload errors are logged here, so callers see no exception.
     */
    void opengl_onDrawRect(Texture texture, int color, int x, int y, int width, int height) throws GLException {
	if (!openglCreated || paused)
	    return;
	if (texture == null)
	    return;
	try {
	    texture.subImage(x, y, width, height, color);
	} catch (GLException e) {
	    Log.w(Config.TAG, e);
	}
    }

    /**
     * Same as the color variant, but copies the bitmap's pixels.
     */
    void opengl_onDrawRect(Texture texture, Bitmap bmp, int x, int y, int width, int height) throws GLException {
	if (!openglCreated || paused)
	    return;
	if (texture == null)
	    return;
	try {
	    texture.subImage(x, y, width, height, bmp);
	} catch (GLException e) {
	    Log.w(Config.TAG, e);
	}
    }

    /**
     * Captures the current texture and converts desktop coordinates to the monitor's origin before
     * queuing, e.g. x 1500 with monitorBounds.left 1280 gives 220.
     */
    void opengl_drawRect(final int color, int x, int y, final int w, final int h) {
	final Texture t = mTexture;
	// The texture captured here may already be deleted when the runnable runs; its id is then -1
	// and the upload does nothing.
	final int left = (int)(x - vc.monitorBounds.left);
	final int top = (int)(y - vc.monitorBounds.top);
	queueEvent(new Runnable() {
	    public void run() {
		try {
		    opengl_onDrawRect(t, color, left, top, w, h);
		} catch (GLException e) {
		    Log.w(Config.TAG, e);
		}
	    }
	});
    }

    /**
     * Uploads a bitmap on the GL thread and then gives it back to pixelSource's pool, or recycles
     * it when there is no pool.
     */
    void opengl_drawRect(final Bitmap b, int x, int y, final int w, final int h,
	    final animatedMemoryImageSource pixelSource) {
	final Texture t = mTexture;
	final int left = (int)(x - vc.monitorBounds.left);
	final int top = (int)(y - vc.monitorBounds.top);
	queueEvent(new Runnable() {
	    public void run() {
		try {
		    opengl_onDrawRect(t, b, left, top, w, h);
		    /* Return Bitmap to an internal pool */
		    if (pixelSource != null) {
			pixelSource.recycleBitmap(b);
		    } else {
			b.recycle();
		    }
		} catch (GLException e) {
		    Log.w(Config.TAG, e);
		}
	    }
	});
    }

    void opengl_drawRect(Bitmap b, int x, int y, int w,
	    int h) {
	opengl_drawRect(b, x, y, w, h, null);
    }

    /**
     * Native helper: fills bounds with left, top, right and bottom of the shape's visible part,
     * returning false when none are found.
     */
    static private native boolean findBounds(Bitmap bmp, int[] bounds);

    /**
     * Native helper that writes w×h pixels of one color into buffer; a false result makes callers
     * clear in bands instead.
     */
    static native boolean fillBuffer(int color, int w, int h, Buffer buffer);

    /**
     * Native helper that copies a dst_w×dst_h block starting at (src_x, src_y) of bmp into out;
     * false means the block did not fit.
     */
    static native boolean cutBitmapToBuffer(final Bitmap bmp,
	    int src_x, int src_y, int dst_w, int dst_h, final Buffer out);

    /**
     * Called after each GL call so an error is tied to the call just made; it logs, then throws
     * GLException with the numeric and text form of the code.
     */
    static void err() throws GLException {
	int errno = GLES20.glGetError();
	if (errno != GLES20.GL_NO_ERROR) {
	    String err = GLU.gluErrorString(errno);
	    err = "code=" + errno
		    + " (0x" + Integer.toHexString(errno) + ")"
		    + " \"" + err + "\"";
	    Log.d(Config.TAG, "OpenGL ES error:" + err);
	    throw new GLException("OpenGL ES error:" + err);
	}
    }
}
