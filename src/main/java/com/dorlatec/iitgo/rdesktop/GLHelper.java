/*
 * Static helpers for OpenGL ES 2.0: compiling shaders, linking a vertex and a fragment shader into
 * a program, and allocating direct, native-order NIO buffers for passing arrays to GLES20 calls.
 * Shader and program failures are reported by returning 0 and logging the GL info log, not by
 * throwing, so callers must check for 0. The GL methods need a current GL context on the calling
 * thread.
 */
package com.dorlatec.iitgo.rdesktop;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

public class GLHelper {

    private static final String TAG = Config.TAG;

    public static int loadShader(int type, String shaderCode) {
        int shader = GLES20.glCreateShader(type);
        // glCreateShader returns 0 when it cannot create a shader, for example when no context is
        // current.
        if (shader == 0) {
            return 0;
        }
        GLES20.glShaderSource(shader, shaderCode);
        GLES20.glCompileShader(shader);

        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            Log.e(TAG, GLES20.glGetShaderInfoLog(shader));
            // The failed shader is deleted so its handle is not leaked, and 0 signals the failure.
            GLES20.glDeleteShader(shader);
            shader = 0;
        }
        return shader;
    }

    public static int loadProgram(String vertexShader, String fragmentShader) {
        int[] linked = new int[1];

        // Each early return deletes whatever shaders were already created.
        int vs = loadShader(GLES20.GL_VERTEX_SHADER, vertexShader);
        if (vs == 0) {
            return 0;
        }
        int fs = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
        if (fs == 0) {
            GLES20.glDeleteShader(vs);
            return 0;
        }
        int program = GLES20.glCreateProgram();
        if (program == 0) {
            GLES20.glDeleteShader(vs);
            GLES20.glDeleteShader(fs);
            return 0;
        }
        GLES20.glAttachShader(program, vs);
        GLES20.glAttachShader(program, fs);
        GLES20.glLinkProgram(program);
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);

        if (linked[0] == 0) {
            Log.e(TAG, "Error linking program:");
            Log.e(TAG, GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            program = 0;
            GLES20.glDeleteShader(vs);
            GLES20.glDeleteShader(fs);
        } else {
            // Shaders attached to a program can be deleted once it is linked; GL frees them only
            // when the program itself is released.
            GLES20.glDeleteShader(vs);
            GLES20.glDeleteShader(fs);
        }
        return program;
    }

    public static FloatBuffer createFloatBuffer(float[] array) {
        return createFloatBuffer(array, 0, array.length);
    }

    public static FloatBuffer createFloatBuffer(int size) {
        return createFloatBuffer(null, 0, size);
    }

    public static FloatBuffer createFloatBuffer(float[] array, int offset, int size) {
        // GL reads the memory directly, so the buffer must be direct and in native byte order. For
        // example, size 6 gives 24 bytes.
        ByteBuffer bb = ByteBuffer.allocateDirect(size * Float.BYTES);
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer buf = bb.asFloatBuffer();
        // With a null array the buffer stays zero-filled, since allocateDirect zeroes its memory;
        // a non-null array copies elements offset to offset+size.
        if (array != null) {
            buf.put(array, offset, size);
        }
        // put leaves the position at size, so it is reset to 0 for GL to read from the start.
        buf.position(0);
        return buf;
    }

    public static ShortBuffer createShortBuffer(short[] array) {
        return createShortBuffer(array, 0, array.length);
    }

    public static ShortBuffer createShortBuffer(short[] array, int offset, int size) {
        ByteBuffer dlb = ByteBuffer.allocateDirect(size * Short.BYTES);
        dlb.order(ByteOrder.nativeOrder());
        ShortBuffer buf = dlb.asShortBuffer();
        buf.put(array, offset, size);
        buf.position(0);
        return buf;
    }

    public static IntBuffer createIntBuffer(int size) {
        return createIntBuffer(null, 0, size);
    }

    public static IntBuffer createIntBuffer(int[] array) {
        return createIntBuffer(array, 0, array.length);
    }

    public static IntBuffer createIntBuffer(int[] array, int offset, int size) {
        ByteBuffer dlb = ByteBuffer.allocateDirect(size * Integer.BYTES);
        dlb.order(ByteOrder.nativeOrder());
        IntBuffer buf = dlb.asIntBuffer();
        if (array != null) {
            buf.put(array, offset, size);
        }
        buf.position(0);
        return buf;
    }
}
