package com.dorlatec.iitgo.rdesktop;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.opengl.GLSurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;

/**
 * The device's GL renderer is not there under Robolectric. GLView hands each updated rectangle to
 * the GL thread with queueEvent; this keeps what those events would upload (a bitmap or a fill at
 * its place on the monitor) in one framebuffer bitmap, the size of the monitor shown, that tests and
 * the start command read.
 */
@Implements(GLSurfaceView.class)
public class FramebufferShadow extends ShadowSurfaceView {

    private static Bitmap framebuffer;
    /** The texture's size, the monitor's, as GLView last set it. */
    private static int textureWidth, textureHeight;

    /** The framebuffer as GLView would have uploaded it, or null before the first update. */
    public static synchronized Bitmap framebuffer() {
        return framebuffer == null ? null : framebuffer.copy(Bitmap.Config.ARGB_8888, false);
    }

    public static synchronized void reset() {
        framebuffer = null;
        textureWidth = textureHeight = 0;
    }

    @Implementation
    protected void queueEvent(Runnable event) {
        Object width = captured(event, "val$width"), height = captured(event, "val$height");
        if (width instanceof Float && height instanceof Float) {
            resize((int) (float) (Float) width, (int) (float) (Float) height);
            return;
        }
        Bitmap b = (Bitmap) captured(event, "val$b");
        Object color = captured(event, "val$color");
        Object left = captured(event, "val$left"), top = captured(event, "val$top");
        Object w = captured(event, "val$w"), h = captured(event, "val$h");
        if (left == null || top == null || w == null || h == null || (b == null && color == null)) {
            return;
        }
        draw(b, color == null ? 0 : (Integer) color, (Integer) left, (Integer) top, (Integer) w, (Integer) h);
    }

    /** The texture takes the monitor's size, and a new one starts black, as GLView's does on the device. */
    private static synchronized void resize(int width, int height) {
        if (width > 0 && height > 0) {
            textureWidth = width;
            textureHeight = height;
            if (framebuffer != null && (framebuffer.getWidth() != width || framebuffer.getHeight() != height)) {
                framebuffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                framebuffer.eraseColor(0xff000000);
            }
        }
    }

    private static synchronized void draw(Bitmap b, int color, int left, int top, int w, int h) {
        if (framebuffer == null && textureWidth > 0) {
            framebuffer = Bitmap.createBitmap(textureWidth, textureHeight, Bitmap.Config.ARGB_8888);
            framebuffer.eraseColor(0xff000000);
        }
        if (framebuffer == null || left < 0 || top < 0 || left + w > framebuffer.getWidth()
                || top + h > framebuffer.getHeight()) {
            return; // no texture yet, or a rect past its edges, which the texture drops
        }
        Canvas canvas = new Canvas(framebuffer);
        if (b != null) {
            canvas.drawBitmap(b, left, top, null);
        } else {
            Paint paint = new Paint();
            paint.setColor(color);
            canvas.drawRect(left, top, left + w, top + h, paint);
        }
    }

    private static Object captured(Object event, String name) {
        try {
            Field f = event.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(event);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            return null;
        }
    }
}
