/*
 * Checks three native pieces against plain Java: the gradient decoder in render, reached by
 * reflection, against a Java encoder of the same filter; NativeAES against the JCE's AES in ECB
 * mode; and NativePipe's ring buffer across its wrap and on a write that does not fit. The class
 * initializer of UIScreens has to run first, in load, so the libraries are loaded before any
 * native is called.
 */
package com.dorlatec.iitgo.rdesktop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorlatec.iitgo.crypt.NativeAES;
import com.dorlatec.iitgo.util.NativePipe;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** The rules the natives of iit-jni rest on, where a fault would not show in a job's test. */
@RunWith(RobolectricTestRunner.class)
public class NativesTest {

    /**
     * Runs once, before the tests of the class, since each of them calls into the libraries.
     */
    @BeforeClass
    public static void load() throws Exception {
        Class.forName(UIScreens.class.getName()); // its static initializer loads the libraries
    }

    @Test
    public void gradientFilteredRectDecodesToThePixelsEncoded() throws Exception {
        // A 7 by 5 image; with the seed fixed, each run encodes the same pixels.
        int w = 7, h = 5;
        int[][][] px = new int[h][w][3];
        Random rnd = new Random(7);
        // The ramp plus noise is masked to 0..255 and wraps, so some predictions left + up -
        // upleft fall outside 0..255 and the clamp is used; for example left 250, up 250 and
        // upleft 20 give 480, which is clamped to 255.
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                for (int c = 0; c < 3; c++)
                    px[y][x][c] = (x * 40 + y * 25 + c * 60 + rnd.nextInt(30)) & 255;
        // Tight's gradient filter, as a host encodes it: residual = pixel - clamp(left + up - upleft).
        byte[] residuals = new byte[w * h * 3];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                for (int c = 0; c < 3; c++) {
                    // Pixels off the image count as 0, so the first row is predicted from the left
                    // only and the first column from above only.
                    int left = x > 0 ? px[y][x - 1][c] : 0, up = y > 0 ? px[y - 1][x][c] : 0;
                    int upleft = x > 0 && y > 0 ? px[y - 1][x - 1][c] : 0;
                    int p = Math.max(0, Math.min(255, left + up - upleft));
                    // The byte cast keeps the difference modulo 256: pixel 10 with prediction 200
                    // stores (byte) -190, which is 66, and the decoder has to add it back with the
                    // same wrap.
                    residuals[(y * w + x) * 3 + c] = (byte) (px[y][x][c] - p);
                }
        int[] out = new int[w * h];
        Method m = render.class.getDeclaredMethod("decodeGradient32", byte[].class, int[].class, int.class,
                int.class, int.class, int[].class);
        m.setAccessible(true);
        // A static method, hence the null receiver; the arguments are output offset 0, the image
        // size and a fresh int array of 2*w.
        m.invoke(null, residuals, out, 0, w, h, new int[w * 2]);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int[] p = px[y][x];
                // Expects opaque pixels with channel 0 in the low byte and channel 2 in bits
                // 16..23, so channel values 10, 20, 30 give 0xFF1E140A.
                assertEquals(0xFF000000 | p[2] << 16 | p[1] << 8 | p[0], out[y * w + x]);
            }
    }

    @Test
    public void nativeAesMatchesJavaxCryptoEcb() throws Exception {
        // A 32-byte key, hence the key size 256 below; 64 bytes of data are four 16-byte blocks,
        // so NoPadding needs no padding.
        byte[] key = new byte[32];
        byte[] data = new byte[64];
        new Random(1).nextBytes(key);
        new Random(2).nextBytes(data);
        Cipher jce = Cipher.getInstance("AES/ECB/NoPadding");
        jce.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        byte[] expected = jce.doFinal(data);

        NativeAES enc = new NativeAES();
        assertTrue(enc.setEncryptKey(key, 256));
        byte[] ct = data.clone();
        // Source and destination are the same array at offset 0, so this also checks that
        // encrypting in place matches the JCE.
        assertTrue(enc.encrypt(ct, 0, ct, 0, ct.length)); // in place
        assertArrayEquals(expected, ct);

        NativeAES dec = new NativeAES();
        assertTrue(dec.setDecryptKey(key, 256));
        byte[] pt = new byte[64];
        // A second instance set with the decrypt key, writing into a fresh array, must give back
        // the original data.
        assertTrue(dec.decrypt(ct, 0, pt, 0, 64));
        assertArrayEquals(data, pt);
    }

    @Test
    public void pipeKeepsOrderAcrossTheWrapAndRefusesAWriteLargerThanTheFreeSpace() throws Exception {
        // A pipe of 10 bytes: writing and reading 7 moves both ends to 7, so the next 6 bytes run
        // past the end and go on at the start.
        NativePipe pipe = new NativePipe(10);
        OutputStream os = pipe.getOutputStream();
        InputStream is = pipe.getInputStream();
        byte[] buf = new byte[10];
        os.write(new byte[] {1, 2, 3, 4, 5, 6, 7});
        assertEquals(7, is.read(buf, 0, 7));
        os.write(new byte[] {8, 9, 10, 11, 12, 13}); // wraps at the end of the buffer
        // Asks for up to 10 bytes but gets the 6 that are there, in the order written.
        assertEquals(6, is.read(buf, 0, 10));
        assertArrayEquals(new byte[] {8, 9, 10, 11, 12, 13}, java.util.Arrays.copyOf(buf, 6));

        os.write(new byte[] {1, 2, 3, 4, 5, 6});
        // writeToPipe is private and reached by reflection, so the refused write's return value
        // can be checked.
        Method write = NativePipe.class.getDeclaredMethod("writeToPipe", byte[].class, int.class, int.class);
        write.setAccessible(true);
        assertEquals(0, write.invoke(pipe, new byte[5], 0, 5)); // 4 free: nothing is stored
        // The read still returns exactly the six bytes written before, so the refused write added
        // nothing and moved nothing.
        assertEquals(6, is.read(buf, 0, 10));
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6}, java.util.Arrays.copyOf(buf, 6));
    }
}
