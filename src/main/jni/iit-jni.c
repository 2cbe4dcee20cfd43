/*
 * iit-jni: the app's native functions (pixel decoding and conversion, AES, the circular pipe, and
 * the MP3 encoder and decoder). Bitmaps are read and written through their own Java methods
 * (getWidth, getHeight, getPixels, setPixels), so no graphics library of the platform is needed.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/aes.h>
#include <lame/lame.h>
#include <mpg123.h>

/* ---------------------------------------------------------------- bitmaps */

/* Reads a rectangle of a bitmap as unpremultiplied 0xAARRGGBB ints. Returns NULL if it fails. */
static jint *bitmap_pixels(JNIEnv *env, jobject bmp, jint x, jint y, jint w, jint h)
{
    jclass cls = (*env)->GetObjectClass(env, bmp);
    jmethodID getPixels = (*env)->GetMethodID(env, cls, "getPixels", "([IIIIIII)V");
    jintArray arr = (*env)->NewIntArray(env, w * h);
    jint *pixels;
    if (arr == NULL)
        return NULL;
    (*env)->CallVoidMethod(env, bmp, getPixels, arr, 0, w, x, y, w, h);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        (*env)->DeleteLocalRef(env, arr);
        return NULL;
    }
    pixels = malloc(sizeof(jint) * (size_t) w * h);
    if (pixels != NULL)
        (*env)->GetIntArrayRegion(env, arr, 0, w * h, pixels);
    (*env)->DeleteLocalRef(env, arr);
    return pixels;
}

static int bitmap_size(JNIEnv *env, jobject bmp, jint *w, jint *h)
{
    jclass cls;
    if (bmp == NULL)
        return 0;
    cls = (*env)->GetObjectClass(env, bmp);
    *w = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, cls, "getWidth", "()I"));
    *h = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, cls, "getHeight", "()I"));
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return 0;
    }
    return *w > 0 && *h > 0;
}

static uint32_t crc_table[256];

static uint32_t crc32_update(uint32_t crc, const unsigned char *p, size_t n)
{
    if (crc_table[1] == 0) {
        for (uint32_t i = 0; i < 256; i++) {
            uint32_t c = i;
            for (int k = 0; k < 8; k++)
                c = (c & 1) ? 0xEDB88320u ^ (c >> 1) : c >> 1;
            crc_table[i] = c;
        }
    }
    crc = ~crc;
    while (n--)
        crc = crc_table[(crc ^ *p++) & 0xff] ^ (crc >> 8);
    return ~crc;
}

/* ---------------------------------------------------------------- render */

JNIEXPORT void JNICALL Java_com_dorlatec_iitgo_rdesktop_render_decodeIndexedData16(JNIEnv *env, jclass cls,
        jint xx, jint yy, jint w, jint h, jbyteArray srcbuf, jbyteArray palette, jshortArray dstpix)
{
    jsize srclen = (*env)->GetArrayLength(env, srcbuf), dstlen = (*env)->GetArrayLength(env, dstpix);
    jsize n = (*env)->GetArrayLength(env, palette) / 2;
    jbyte *src, *pal;
    jshort *dst;
    uint16_t colors[256];
    if (w <= 0 || h <= 0 || n < 1 || (jlong) w * h > dstlen)
        return;
    if (n > 256)
        n = 256;
    src = (*env)->GetByteArrayElements(env, srcbuf, NULL);
    pal = (*env)->GetByteArrayElements(env, palette, NULL);
    dst = (*env)->GetShortArrayElements(env, dstpix, NULL);
    for (int i = 0; i < n; i++)
        colors[i] = (uint16_t) (((pal[2 * i] & 0xff) << 8) | (pal[2 * i + 1] & 0xff));
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            int idx;
            if (n == 2) {
                jlong pos = (jlong) y * ((w + 7) / 8) + x / 8;
                if (pos >= srclen)
                    goto done;
                idx = (src[pos] >> (7 - (x & 7))) & 1;
            } else {
                jlong pos = (jlong) y * w + x;
                if (pos >= srclen)
                    goto done;
                idx = src[pos] & 0xff;
                if (idx >= n)
                    idx = 0;
            }
            dst[y * w + x] = (jshort) colors[idx];
        }
    }
done:
    (*env)->ReleaseShortArrayElements(env, dstpix, dst, 0);
    (*env)->ReleaseByteArrayElements(env, palette, pal, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, srcbuf, src, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_com_dorlatec_iitgo_rdesktop_render_copyBytesToShorts(JNIEnv *env, jclass cls,
        jbyteArray src, jint srcoffset, jshortArray dest, jint destoffset, jint len)
{
    jsize srclen = (*env)->GetArrayLength(env, src), dstlen = (*env)->GetArrayLength(env, dest);
    jint count = len / 2;
    jbyte *s;
    jshort *d;
    if (srcoffset < 0 || destoffset < 0 || count <= 0 || srcoffset + 2 * count > srclen || destoffset + count > dstlen)
        return;
    s = (*env)->GetByteArrayElements(env, src, NULL);
    d = (*env)->GetShortArrayElements(env, dest, NULL);
    for (jint i = 0; i < count; i++)
        d[destoffset + i] = (jshort) (((s[srcoffset + 2 * i] & 0xff) << 8) | (s[srcoffset + 2 * i + 1] & 0xff));
    (*env)->ReleaseShortArrayElements(env, dest, d, 0);
    (*env)->ReleaseByteArrayElements(env, src, s, JNI_ABORT);
}

/*
 * Tight's gradient filter: each component is predicted as left + up - upleft, clamped to
 * [0, max], with neighbours outside the rectangle taken as 0; the data holds the residuals.
 * comp(rows) keeps the previous and the current row of decoded components.
 */
static void gradient(const unsigned char *res, int w, int h, int ncomp, const int *max, int *rows,
        void (*emit)(void *, int, const int *), void *out)
{
    for (int y = 0; y < h; y++) {
        int *prev = rows + ((y + 1) & 1) * w * ncomp, *cur = rows + (y & 1) * w * ncomp;
        for (int x = 0; x < w; x++) {
            for (int c = 0; c < ncomp; c++) {
                int left = x > 0 ? cur[(x - 1) * ncomp + c] : 0;
                int up = y > 0 ? prev[x * ncomp + c] : 0;
                int upleft = (x > 0 && y > 0) ? prev[(x - 1) * ncomp + c] : 0;
                int p = left + up - upleft;
                if (p < 0)
                    p = 0;
                if (p > max[c])
                    p = max[c];
                cur[x * ncomp + c] = (p + res[(y * w + x) * ncomp + c]) & max[c];
            }
            emit(out, y * w + x, cur + x * ncomp);
        }
    }
}

static void emit16(void *out, int i, const int *c)
{
    ((jshort *) out)[i] = (jshort) ((c[0] << 11) | (c[1] << 5) | c[2]);
}

static void emit32(void *out, int i, const int *c)
{
    ((jint *) out)[i] = (jint) (0xFF000000u | ((uint32_t) c[2] << 16) | ((uint32_t) c[1] << 8) | (uint32_t) c[0]);
}

JNIEXPORT void JNICALL Java_com_dorlatec_iitgo_rdesktop_render_decodeGradient16(JNIEnv *env, jclass cls,
        jbyteArray srcbuf, jshortArray dstpix, jint xx, jint w, jint h, jshortArray prevrow)
{
    static const int max[3] = {31, 63, 31};
    jsize srclen = (*env)->GetArrayLength(env, srcbuf), dstlen = (*env)->GetArrayLength(env, dstpix);
    unsigned char *res;
    int *rows;
    jbyte *src;
    jshort *dst;
    if (w <= 0 || h <= 0 || xx < 0 || (jlong) w * h * 2 > srclen || xx + (jlong) w * h > dstlen)
        return;
    res = malloc((size_t) w * h * 3);
    rows = malloc(sizeof(int) * 2 * 3 * (size_t) w);
    if (res == NULL || rows == NULL)
        goto out;
    src = (*env)->GetByteArrayElements(env, srcbuf, NULL);
    for (jlong i = 0; i < (jlong) w * h; i++) {
        int v = ((src[2 * i] & 0xff) << 8) | (src[2 * i + 1] & 0xff);
        res[3 * i] = (unsigned char) ((v >> 11) & 31);
        res[3 * i + 1] = (unsigned char) ((v >> 5) & 63);
        res[3 * i + 2] = (unsigned char) (v & 31);
    }
    (*env)->ReleaseByteArrayElements(env, srcbuf, src, JNI_ABORT);
    dst = (*env)->GetShortArrayElements(env, dstpix, NULL);
    gradient(res, w, h, 3, max, rows, emit16, dst + xx);
    (*env)->ReleaseShortArrayElements(env, dstpix, dst, 0);
out:
    free(res);
    free(rows);
}

JNIEXPORT void JNICALL Java_com_dorlatec_iitgo_rdesktop_render_decodeGradient32(JNIEnv *env, jclass cls,
        jbyteArray srcbuf, jintArray dstpix, jint xx, jint w, jint h, jintArray prevrow)
{
    static const int max[3] = {255, 255, 255};
    jsize srclen = (*env)->GetArrayLength(env, srcbuf), dstlen = (*env)->GetArrayLength(env, dstpix);
    int *rows;
    jbyte *src;
    jint *dst;
    if (w <= 0 || h <= 0 || xx < 0 || (jlong) w * h * 3 > srclen || xx + (jlong) w * h > dstlen)
        return;
    rows = malloc(sizeof(int) * 2 * 3 * (size_t) w);
    if (rows == NULL)
        return;
    src = (*env)->GetByteArrayElements(env, srcbuf, NULL);
    dst = (*env)->GetIntArrayElements(env, dstpix, NULL);
    gradient((const unsigned char *) src, w, h, 3, max, rows, emit32, dst + xx);
    (*env)->ReleaseIntArrayElements(env, dstpix, dst, 0);
    (*env)->ReleaseByteArrayElements(env, srcbuf, src, JNI_ABORT);
    free(rows);
}

JNIEXPORT void JNICALL Java_com_dorlatec_iitgo_rdesktop_render_copyBytesToInts(JNIEnv *env, jclass cls,
        jbyteArray src, jint srcoffset, jintArray dest, jint destoffset, jint len)
{
    jsize srclen = (*env)->GetArrayLength(env, src), dstlen = (*env)->GetArrayLength(env, dest);
    jint count = len / 3;
    jbyte *s;
    jint *d;
    if (srcoffset < 0 || destoffset < 0 || count <= 0 || srcoffset + 3 * count > srclen || destoffset + count > dstlen)
        return;
    s = (*env)->GetByteArrayElements(env, src, NULL);
    d = (*env)->GetIntArrayElements(env, dest, NULL);
    for (jint i = 0; i < count; i++) {
        const unsigned char *p = (const unsigned char *) s + srcoffset + 3 * i;
        d[destoffset + i] = (jint) (0xFF000000u | ((uint32_t) p[2] << 16) | ((uint32_t) p[1] << 8) | p[0]);
    }
    (*env)->ReleaseIntArrayElements(env, dest, d, 0);
    (*env)->ReleaseByteArrayElements(env, src, s, JNI_ABORT);
}

JNIEXPORT jint JNICALL Java_com_dorlatec_iitgo_rdesktop_render_crc32Bitmap(JNIEnv *env, jclass cls, jobject bmp)
{
    jint w, h;
    jint *pixels;
    uint32_t crc;
    if (!bitmap_size(env, bmp, &w, &h))
        return 0;
    pixels = bitmap_pixels(env, bmp, 0, 0, w, h);
    if (pixels == NULL)
        return 0;
    crc = crc32_update(0, (const unsigned char *) &w, sizeof w);
    crc = crc32_update(crc, (const unsigned char *) &h, sizeof h);
    crc = crc32_update(crc, (const unsigned char *) pixels, sizeof(jint) * (size_t) w * h);
    free(pixels);
    return crc == 0 ? 1 : (jint) crc;
}

/* ---------------------------------------------------------------- GLView */

JNIEXPORT jboolean JNICALL Java_com_dorlatec_iitgo_rdesktop_GLView_findBounds(JNIEnv *env, jclass cls,
        jobject bmp, jintArray bounds)
{
    jint w, h, b[4];
    jint *pixels;
    int found = 0;
    if (!bitmap_size(env, bmp, &w, &h) || bounds == NULL || (*env)->GetArrayLength(env, bounds) < 4)
        return JNI_FALSE;
    pixels = bitmap_pixels(env, bmp, 0, 0, w, h);
    if (pixels == NULL)
        return JNI_FALSE;
    b[0] = w; b[1] = h; b[2] = 0; b[3] = 0;
    for (jint y = 0; y < h; y++) {
        for (jint x = 0; x < w; x++) {
            if (((uint32_t) pixels[y * w + x] >> 24) != 0) {
                found = 1;
                if (x < b[0]) b[0] = x;
                if (y < b[1]) b[1] = y;
                if (x + 1 > b[2]) b[2] = x + 1;
                if (y + 1 > b[3]) b[3] = y + 1;
            }
        }
    }
    free(pixels);
    if (found)
        (*env)->SetIntArrayRegion(env, bounds, 0, 4, b);
    return found ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_dorlatec_iitgo_rdesktop_GLView_fillBuffer(JNIEnv *env, jclass cls,
        jint color, jint w, jint h, jobject buffer)
{
    unsigned char *p = buffer == NULL ? NULL : (*env)->GetDirectBufferAddress(env, buffer);
    jlong cap = buffer == NULL ? -1 : (*env)->GetDirectBufferCapacity(env, buffer);
    unsigned char rgba[4];
    if (p == NULL || w < 0 || h < 0 || (jlong) w * h * 4 > cap)
        return JNI_FALSE;
    rgba[0] = (unsigned char) (color >> 16);
    rgba[1] = (unsigned char) (color >> 8);
    rgba[2] = (unsigned char) color;
    rgba[3] = (unsigned char) ((uint32_t) color >> 24);
    for (jlong i = 0; i < (jlong) w * h; i++)
        memcpy(p + 4 * i, rgba, 4);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_dorlatec_iitgo_rdesktop_GLView_cutBitmapToBuffer(JNIEnv *env, jclass cls,
        jobject bmp, jint src_x, jint src_y, jint dst_w, jint dst_h, jobject out)
{
    jint w, h;
    jint *pixels;
    unsigned char *p = out == NULL ? NULL : (*env)->GetDirectBufferAddress(env, out);
    jlong cap = out == NULL ? -1 : (*env)->GetDirectBufferCapacity(env, out);
    if (p == NULL || dst_w <= 0 || dst_h <= 0 || (jlong) dst_w * dst_h * 4 > cap || !bitmap_size(env, bmp, &w, &h)
            || src_x < 0 || src_y < 0 || src_x + dst_w > w || src_y + dst_h > h)
        return JNI_FALSE;
    pixels = bitmap_pixels(env, bmp, src_x, src_y, dst_w, dst_h);
    if (pixels == NULL)
        return JNI_FALSE;
    for (jlong i = 0; i < (jlong) dst_w * dst_h; i++) {
        uint32_t c = (uint32_t) pixels[i];
        p[4 * i] = (unsigned char) (c >> 16);
        p[4 * i + 1] = (unsigned char) (c >> 8);
        p[4 * i + 2] = (unsigned char) c;
        p[4 * i + 3] = (unsigned char) (c >> 24);
    }
    free(pixels);
    return JNI_TRUE;
}

/* ---------------------------------------------------------------- comctrl */

JNIEXPORT jboolean JNICALL Java_com_dorlatec_iitgo_rdesktop_comctrl_convertRichCursorShape(JNIEnv *env, jclass cls,
        jbyteArray buffer, jint width, jint height, jint scanLine, jobject target)
{
    jsize len = buffer == NULL ? 0 : (*env)->GetArrayLength(env, buffer);
    jint stride = (width + 7) / 8, tw, th;
    jlong need = (jlong) width * height * scanLine + (jlong) stride * height;
    jbyte *b;
    jint *argb;
    jintArray arr;
    jclass tcls;
    if (width <= 0 || height <= 0 || (scanLine != 1 && scanLine != 2 && scanLine != 4) || need > len
            || !bitmap_size(env, target, &tw, &th) || tw != width || th != height)
        return JNI_FALSE;
    argb = malloc(sizeof(jint) * (size_t) width * height);
    if (argb == NULL)
        return JNI_FALSE;
    b = (*env)->GetByteArrayElements(env, buffer, NULL);
    for (jint y = 0; y < height; y++) {
        for (jint x = 0; x < width; x++) {
            const unsigned char *px = (const unsigned char *) b + ((jlong) y * width + x) * scanLine;
            const unsigned char mask = ((const unsigned char *) b)[(jlong) width * height * scanLine + y * stride + x / 8];
            uint32_t r, g, bl;
            if (scanLine == 2) {
                uint32_t v = ((uint32_t) px[0] << 8) | px[1];
                r = ((v >> 11) & 31) * 255 / 31;
                g = ((v >> 5) & 63) * 255 / 63;
                bl = (v & 31) * 255 / 31;
            } else if (scanLine == 4) {
                r = px[3];
                g = px[2];
                bl = px[1];
            } else {
                r = (px[0] & 7) * 255 / 7;
                g = ((px[0] >> 3) & 7) * 255 / 7;
                bl = ((px[0] >> 6) & 3) * 255 / 3;
            }
            argb[y * width + x] = (mask >> (7 - (x & 7))) & 1
                    ? (jint) (0xFF000000u | (r << 16) | (g << 8) | bl) : 0;
        }
    }
    (*env)->ReleaseByteArrayElements(env, buffer, b, JNI_ABORT);
    arr = (*env)->NewIntArray(env, width * height);
    if (arr == NULL) {
        free(argb);
        return JNI_FALSE;
    }
    (*env)->SetIntArrayRegion(env, arr, 0, width * height, argb);
    free(argb);
    tcls = (*env)->GetObjectClass(env, target);
    (*env)->CallVoidMethod(env, target, (*env)->GetMethodID(env, tcls, "setPixels", "([IIIIIII)V"),
            arr, 0, width, 0, 0, width, height);
    (*env)->DeleteLocalRef(env, arr);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return JNI_FALSE;
    }
    return JNI_TRUE;
}

/* ---------------------------------------------------------------- crypt.NativeAES */

#define AES_HANDLE_LONGS ((jint) ((sizeof(AES_KEY) + sizeof(jlong) - 1) / sizeof(jlong)))

JNIEXPORT jint JNICALL Java_com_dorlatec_iitgo_crypt_NativeAES_getKeyHandleSize0(JNIEnv *env, jclass cls)
{
    return AES_HANDLE_LONGS;
}

JNIEXPORT jint JNICALL Java_com_dorlatec_iitgo_crypt_NativeAES_getBlockSize0(JNIEnv *env, jclass cls)
{
    return AES_BLOCK_SIZE;
}

static jboolean aes_set_key(JNIEnv *env, jbyteArray key, jint length, jlongArray handle, int encrypt)
{
    jlong buf[AES_HANDLE_LONGS];
    unsigned char k[32];
    int rc;
    if (key == NULL || handle == NULL || (length != 128 && length != 192 && length != 256)
            || (*env)->GetArrayLength(env, key) * 8 < length || (*env)->GetArrayLength(env, handle) < AES_HANDLE_LONGS)
        return JNI_FALSE;
    (*env)->GetByteArrayRegion(env, key, 0, length / 8, (jbyte *) k);
    memset(buf, 0, sizeof buf);
    rc = encrypt ? AES_set_encrypt_key(k, length, (AES_KEY *) buf) : AES_set_decrypt_key(k, length, (AES_KEY *) buf);
    if (rc != 0)
        return JNI_FALSE;
    (*env)->SetLongArrayRegion(env, handle, 0, AES_HANDLE_LONGS, buf);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_dorlatec_iitgo_crypt_NativeAES_setEncryptKey3(JNIEnv *env, jclass cls,
        jbyteArray key, jint length, jlongArray handle)
{
    return aes_set_key(env, key, length, handle, 1);
}

JNIEXPORT jboolean JNICALL Java_com_dorlatec_iitgo_crypt_NativeAES_setDecryptKey3(JNIEnv *env, jclass cls,
        jbyteArray key, jint length, jlongArray handle)
{
    return aes_set_key(env, key, length, handle, 0);
}

static jboolean aes_ecb(JNIEnv *env, jbyteArray in, jint inPos, jbyteArray out, jint outPos, jint length,
        jlongArray handle, int encrypt)
{
    jlong buf[AES_HANDLE_LONGS];
    unsigned char *data;
    if (in == NULL || out == NULL || handle == NULL || length <= 0 || length % AES_BLOCK_SIZE != 0
            || inPos < 0 || outPos < 0 || inPos + length > (*env)->GetArrayLength(env, in)
            || outPos + length > (*env)->GetArrayLength(env, out)
            || (*env)->GetArrayLength(env, handle) < AES_HANDLE_LONGS)
        return JNI_FALSE;
    data = malloc((size_t) length);
    if (data == NULL)
        return JNI_FALSE;
    (*env)->GetLongArrayRegion(env, handle, 0, AES_HANDLE_LONGS, buf);
    (*env)->GetByteArrayRegion(env, in, inPos, length, (jbyte *) data);
    for (jint i = 0; i < length; i += AES_BLOCK_SIZE)
        AES_ecb_encrypt(data + i, data + i, (const AES_KEY *) buf, encrypt ? AES_ENCRYPT : AES_DECRYPT);
    (*env)->SetByteArrayRegion(env, out, outPos, length, (jbyte *) data);
    free(data);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_dorlatec_iitgo_crypt_NativeAES_encrypt6(JNIEnv *env, jclass cls,
        jbyteArray pt, jint ptPos, jbyteArray ct, jint ctPos, jint length, jlongArray handle)
{
    return aes_ecb(env, pt, ptPos, ct, ctPos, length, handle, 1);
}

JNIEXPORT jboolean JNICALL Java_com_dorlatec_iitgo_crypt_NativeAES_decrypt6(JNIEnv *env, jclass cls,
        jbyteArray ct, jint ctPos, jbyteArray pt, jint ptPos, jint length, jlongArray handle)
{
    return aes_ecb(env, ct, ctPos, pt, ptPos, length, handle, 0);
}

/* ---------------------------------------------------------------- util.NativePipe */

static jfieldID pipe_buffer, pipe_head, pipe_size;

JNIEXPORT void JNICALL Java_com_dorlatec_iitgo_util_NativePipe_init(JNIEnv *env, jclass cls)
{
    pipe_buffer = (*env)->GetFieldID(env, cls, "circularBuffer", "[B");
    if (pipe_buffer == NULL)
        return;
    pipe_head = (*env)->GetFieldID(env, cls, "circularBufferHead", "I");
    if (pipe_head == NULL)
        return;
    pipe_size = (*env)->GetFieldID(env, cls, "circularBufferSize", "I");
}

JNIEXPORT jint JNICALL Java_com_dorlatec_iitgo_util_NativePipe_readFromPipe(JNIEnv *env, jobject thiz,
        jbyteArray dst, jint offset, jint size)
{
    jbyteArray buf = (*env)->GetObjectField(env, thiz, pipe_buffer);
    jint head = (*env)->GetIntField(env, thiz, pipe_head);
    jint stored = (*env)->GetIntField(env, thiz, pipe_size);
    jint cap, n, first;
    if (buf == NULL || dst == NULL || offset < 0 || size < 0 || offset + size > (*env)->GetArrayLength(env, dst))
        return -1;
    cap = (*env)->GetArrayLength(env, buf);
    n = size < stored ? size : stored;
    first = n < cap - head ? n : cap - head;
    if (n == 0)
        return 0;
    jbyte *tmp = malloc((size_t) n);
    if (tmp == NULL)
        return -1;
    (*env)->GetByteArrayRegion(env, buf, head, first, tmp);
    if (n > first)
        (*env)->GetByteArrayRegion(env, buf, 0, n - first, tmp + first);
    (*env)->SetByteArrayRegion(env, dst, offset, n, tmp);
    free(tmp);
    (*env)->SetIntField(env, thiz, pipe_head, (head + n) % cap);
    (*env)->SetIntField(env, thiz, pipe_size, stored - n);
    return n;
}

JNIEXPORT jint JNICALL Java_com_dorlatec_iitgo_util_NativePipe_writeToPipe(JNIEnv *env, jobject thiz,
        jbyteArray src, jint offset, jint size)
{
    jbyteArray buf = (*env)->GetObjectField(env, thiz, pipe_buffer);
    jint head = (*env)->GetIntField(env, thiz, pipe_head);
    jint stored = (*env)->GetIntField(env, thiz, pipe_size);
    jint cap, tail, first;
    if (buf == NULL || src == NULL || offset < 0 || size < 0 || offset + size > (*env)->GetArrayLength(env, src))
        return -1;
    cap = (*env)->GetArrayLength(env, buf);
    /* All or nothing: the Java side takes any non-zero count as the whole write. */
    if (size == 0 || cap - stored < size)
        return 0;
    tail = (head + stored) % cap;
    first = size < cap - tail ? size : cap - tail;
    jbyte *tmp = malloc((size_t) size);
    if (tmp == NULL)
        return -1;
    (*env)->GetByteArrayRegion(env, src, offset, size, tmp);
    (*env)->SetByteArrayRegion(env, buf, tail, first, tmp);
    if (size > first)
        (*env)->SetByteArrayRegion(env, buf, 0, size - first, tmp + first);
    free(tmp);
    (*env)->SetIntField(env, thiz, pipe_size, stored + size);
    return size;
}

/* ---------------------------------------------------------------- Mp3Encoder (LAME) */

static lame_global_flags *lame;

JNIEXPORT void JNICALL Java_com_dorlatec_iitgo_rdesktop_Mp3Encoder_init(JNIEnv *env, jobject thiz,
        jint numChannels, jint inSampleRate, jint outSampleRate, jint outBitrate, jint quality)
{
    if (lame != NULL)
        lame_close(lame);
    lame = lame_init();
    if (lame == NULL)
        return;
    lame_set_num_channels(lame, numChannels);
    lame_set_in_samplerate(lame, inSampleRate);
    lame_set_out_samplerate(lame, outSampleRate);
    if (outBitrate > 0)
        lame_set_brate(lame, outBitrate);
    lame_set_quality(lame, quality);
    if (lame_init_params(lame) < 0) {
        lame_close(lame);
        lame = NULL;
    }
}

JNIEXPORT jint JNICALL Java_com_dorlatec_iitgo_rdesktop_Mp3Encoder_encode(JNIEnv *env, jobject thiz,
        jshortArray left, jint leftOffset, jshortArray right, jint rightOffset, jint numSamples, jbyteArray mp3Buff)
{
    jshort *l, *r;
    jbyte *out;
    int n;
    if (lame == NULL)
        return -100;
    if (leftOffset < 0 || rightOffset < 0 || numSamples < 0
            || leftOffset + numSamples > (*env)->GetArrayLength(env, left)
            || rightOffset + numSamples > (*env)->GetArrayLength(env, right))
        return -101;
    l = (*env)->GetShortArrayElements(env, left, NULL);
    r = (*env)->GetShortArrayElements(env, right, NULL);
    out = (*env)->GetByteArrayElements(env, mp3Buff, NULL);
    n = lame_encode_buffer(lame, l + leftOffset, r + rightOffset, numSamples, (unsigned char *) out,
            (*env)->GetArrayLength(env, mp3Buff));
    (*env)->ReleaseByteArrayElements(env, mp3Buff, out, 0);
    (*env)->ReleaseShortArrayElements(env, right, r, JNI_ABORT);
    (*env)->ReleaseShortArrayElements(env, left, l, JNI_ABORT);
    return n;
}

JNIEXPORT jint JNICALL Java_com_dorlatec_iitgo_rdesktop_Mp3Encoder_flush(JNIEnv *env, jobject thiz, jbyteArray mp3Buff)
{
    jbyte *out;
    int n;
    if (lame == NULL)
        return -100;
    out = (*env)->GetByteArrayElements(env, mp3Buff, NULL);
    n = lame_encode_flush(lame, (unsigned char *) out, (*env)->GetArrayLength(env, mp3Buff));
    (*env)->ReleaseByteArrayElements(env, mp3Buff, out, 0);
    return n;
}

JNIEXPORT void JNICALL Java_com_dorlatec_iitgo_rdesktop_Mp3Encoder_close(JNIEnv *env, jobject thiz)
{
    if (lame != NULL) {
        lame_close(lame);
        lame = NULL;
    }
}

/* ---------------------------------------------------------------- Mp3Decoder (mpg123) */

/* PlaySound plays 22050 Hz stereo 16-bit, so the decoder gives that format. */
#define OUT_RATE 22050

static int mpg123_last_error = MPG123_OK;

JNIEXPORT jboolean JNICALL Java_com_dorlatec_iitgo_rdesktop_Mp3Decoder_initLibrary0(JNIEnv *env, jclass cls)
{
    return mpg123_init() == MPG123_OK ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_dorlatec_iitgo_rdesktop_Mp3Decoder_freeLibrary0(JNIEnv *env, jclass cls)
{
    mpg123_exit();
}

JNIEXPORT jlong JNICALL Java_com_dorlatec_iitgo_rdesktop_Mp3Decoder_newHandle0(JNIEnv *env, jobject thiz)
{
    int err = MPG123_OK;
    mpg123_handle *h = mpg123_new(NULL, &err);
    mpg123_last_error = err;
    if (h == NULL)
        return 0;
    mpg123_param(h, MPG123_FLAGS, MPG123_FORCE_STEREO | MPG123_QUIET, 0);
    mpg123_param(h, MPG123_FORCE_RATE, OUT_RATE, 0);
    mpg123_format_none(h);
    mpg123_format(h, OUT_RATE, MPG123_STEREO, MPG123_ENC_SIGNED_16);
    return (jlong) (intptr_t) h;
}

JNIEXPORT jboolean JNICALL Java_com_dorlatec_iitgo_rdesktop_Mp3Decoder_openFeed1(JNIEnv *env, jobject thiz, jlong h)
{
    return h != 0 && mpg123_open_feed((mpg123_handle *) (intptr_t) h) == MPG123_OK ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_dorlatec_iitgo_rdesktop_Mp3Decoder_closeFeed1(JNIEnv *env, jobject thiz, jlong h)
{
    if (h != 0)
        mpg123_close((mpg123_handle *) (intptr_t) h);
}

JNIEXPORT void JNICALL Java_com_dorlatec_iitgo_rdesktop_Mp3Decoder_closeHandle1(JNIEnv *env, jobject thiz, jlong h)
{
    if (h != 0)
        mpg123_delete((mpg123_handle *) (intptr_t) h);
}

JNIEXPORT jint JNICALL Java_com_dorlatec_iitgo_rdesktop_Mp3Decoder_feed4(JNIEnv *env, jobject thiz, jlong h,
        jbyteArray data, jint off, jint len)
{
    jbyte *d;
    int rc;
    if (h == 0 || data == NULL || off < 0 || len <= 0 || off + len > (*env)->GetArrayLength(env, data))
        return -1;
    d = (*env)->GetByteArrayElements(env, data, NULL);
    rc = mpg123_feed((mpg123_handle *) (intptr_t) h, (const unsigned char *) d + off, (size_t) len);
    (*env)->ReleaseByteArrayElements(env, data, d, JNI_ABORT);
    return rc == MPG123_OK ? len : -1;
}

/*
 * Returns the bytes decoded into data[off..off+len), 0 when more input is needed, negative on an
 * error. With readAll false it returns after the first read that gave output; with readAll true it
 * fills as much of the buffer as the input decodes to.
 */
JNIEXPORT jint JNICALL Java_com_dorlatec_iitgo_rdesktop_Mp3Decoder_decode5(JNIEnv *env, jobject thiz, jlong h,
        jbyteArray data, jint off, jint len, jboolean readAll)
{
    mpg123_handle *mh = (mpg123_handle *) (intptr_t) h;
    jbyte *d;
    size_t total = 0;
    int rc = MPG123_OK;
    if (h == 0 || data == NULL || off < 0 || len <= 0 || off + len > (*env)->GetArrayLength(env, data))
        return -1;
    d = (*env)->GetByteArrayElements(env, data, NULL);
    while (total < (size_t) len) {
        size_t done = 0;
        rc = mpg123_read(mh, (unsigned char *) d + off + total, (size_t) len - total, &done);
        total += done;
        if (rc == MPG123_NEW_FORMAT)
            continue;
        if (rc != MPG123_OK || (!readAll && total > 0))
            break;
    }
    (*env)->ReleaseByteArrayElements(env, data, d, 0);
    if (rc != MPG123_OK && rc != MPG123_NEED_MORE && rc != MPG123_NEW_FORMAT && rc != MPG123_DONE && total == 0)
        return -1;
    return (jint) total;
}

JNIEXPORT jstring JNICALL Java_com_dorlatec_iitgo_rdesktop_Mp3Decoder_getErrorString1(JNIEnv *env, jobject thiz, jlong h)
{
    return (*env)->NewStringUTF(env, h != 0 ? mpg123_strerror((mpg123_handle *) (intptr_t) h)
            : mpg123_plain_strerror(mpg123_last_error));
}

JNIEXPORT jstring JNICALL Java_com_dorlatec_iitgo_rdesktop_Mp3Decoder_getLogString1(JNIEnv *env, jobject thiz, jlong h)
{
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jboolean JNICALL Java_com_dorlatec_iitgo_rdesktop_Mp3Decoder_getFormat2(JNIEnv *env, jobject thiz, jlong h,
        jintArray fmt)
{
    long rate;
    int channels, encoding;
    jint f[3];
    if (h == 0 || fmt == NULL || (*env)->GetArrayLength(env, fmt) < 3
            || mpg123_getformat((mpg123_handle *) (intptr_t) h, &rate, &channels, &encoding) != MPG123_OK)
        return JNI_FALSE;
    f[0] = (jint) rate;
    f[1] = channels;
    f[2] = encoding;
    (*env)->SetIntArrayRegion(env, fmt, 0, 3, f);
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_com_dorlatec_iitgo_rdesktop_Mp3Decoder_getOutBlockSize1(JNIEnv *env, jobject thiz, jlong h)
{
    return h == 0 ? 0 : (jint) mpg123_outblock((mpg123_handle *) (intptr_t) h);
}

JNIEXPORT jint JNICALL Java_com_dorlatec_iitgo_rdesktop_Mp3Decoder_getFeedSize1(JNIEnv *env, jobject thiz, jlong h)
{
    long fill = 0;
    if (h == 0 || mpg123_getstate((mpg123_handle *) (intptr_t) h, MPG123_BUFFERFILL, &fill, NULL) != MPG123_OK)
        return 0;
    return (jint) fill;
}
