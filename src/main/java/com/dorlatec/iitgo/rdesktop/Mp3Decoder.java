/*
 * Wraps a native MP3 decoder handle that is fed compressed bytes and read for decoded output.
 * feedData and decodeData coordinate through feedSync: a decode that produces nothing waits until
 * a feed or a close wakes it. Every open decoder is kept in a static list so recycle() can close
 * them all before the native library is freed. readFormat copies the stream format into fields
 * that the getters return.
 */
package com.dorlatec.iitgo.rdesktop;

import java.util.ArrayList;
import java.util.List;

class Mp3Decoder {

    /**
     * Guarded by its own monitor. Decoders are added on construction and removed on close.
     */
    private static List<Mp3Decoder> list = new ArrayList<Mp3Decoder>();
    private int formatRate;
    private int formatChannels;
    private int formatEncoding;
    private long nativeHandle = 0;
    private static final int DEBUG = 0;
    private boolean initialized = false;
    /**
     * Guards the native handle during feed, decode and close. decodeData also waits on it.
     */
    private Object feedSync = new Object();

    public Mp3Decoder() throws AudioException {
        init();
    }

    /**
     * initialized is an instance field, so each new decoder calls initLibrary0 during
     * construction.
     */
    private synchronized void init() throws AudioException {
        if (!initialized) {
            initLibrary0();
            initialized = true;
        }
        nativeHandle = newHandle0();
        if (nativeHandle == 0) {
            throw new AudioException("New handle: " + getErrorString());
        }
        // The error text is read before the handle is closed, while it can still report the
        // failure.
        if (!openFeed1(nativeHandle)) {
            String error = getErrorString();
            closeHandle1(nativeHandle);
            nativeHandle = 0;
            throw new AudioException("Open feed: " + error);
        }
        synchronized (list) {
            list.add(this);
        }
    }

    /**
     * Closing is idempotent for the native side. A closed decoder is still removed from the list,
     * which does nothing if it is already gone.
     */
    public synchronized void close() {
        if (nativeHandle != 0) {
            synchronized (feedSync) {
                closeFeed1(nativeHandle);
                closeHandle1(nativeHandle);
                nativeHandle = 0;
                // Wakes a decodeData call waiting on feedSync, which then sees the zero handle and
                // throws.
                feedSync.notifyAll();
            }
        }
        synchronized (list) {
            list.remove(this);
        }
    }

    /**
     * A len of 0 only wakes waiting decoders and does not check whether the handle is open.
     */
    public void feedData(byte[] data, int off, int len) throws AudioException {
        int fed = 0;
        synchronized (feedSync) {
            if (len == 0) {
                feedSync.notifyAll();
                return;
            }
            if (nativeHandle == 0) {
                throw new AudioException("feed1");
            }
            // A return of 0 or less is treated as a failed feed. After a successful feed, waiters
            // are notified so a blocked decode can retry.
            fed = feed4(nativeHandle, data, off, len);
            if (fed <= 0) {
                throw new AudioException("feed2: " + getErrorString());
            }
            feedSync.notifyAll();
        }
    }

    /**
     * Returns the number of output bytes written into data, which is always positive. It fills the
     * array from offset 0 and waits on feedSync until input arrives.
     */
    public int decodeData(byte[] data, boolean blocking) throws AudioException {
        synchronized (feedSync) {
            while (true) {
                if (nativeHandle == 0) {
                    throw new AudioException("decode: closed handle");
                }
                int len = decode5(nativeHandle, data, 0, data.length, blocking);
                if (len < 0) {
                    throw new AudioException("decode: " + getErrorString());
                }
                // A result of 0 means no output yet. The wait releases feedSync so feedData or
                // close can run.
                if (len != 0) {
                    return len;
                }
                // An interrupt while waiting is reported as an AudioException rather than an
                // InterruptedException.
                try {
                    feedSync.wait();
                } catch (InterruptedException ex) {
                    throw new AudioException("" + ex);
                }
            }
        }
    }

    public int getRate() {
        return formatRate;
    }

    public int getChannels() {
        return formatChannels;
    }

    public int getEncoding() {
        return formatEncoding;
    }

    /**
     * The native call fills rate, channels and encoding in that order. On failure the fields keep
     * their previous values, which are 0 before any successful read.
     */
    public boolean readFormat() {
        int[] fmt = new int[3];
        if (getFormat2(nativeHandle, fmt)) {
            formatRate = fmt[0];
            formatChannels = fmt[1];
            formatEncoding = fmt[2];
            return true;
        }
        return false;
    }

    public String getErrorString() {
        return getErrorString1(nativeHandle);
    }

    public String getLogString() {
        return getLogString1(nativeHandle);
    }

    public int getOutBlockSize() {
        return getOutBlockSize1(nativeHandle);
    }

    public int getFeedSize() {
        return getFeedSize1(nativeHandle);
    }

    /**
     * The list is copied and cleared under its lock, and the decoders are closed outside it. This
     * avoids holding the list lock while each close waits for its decoder's own monitors.
     */
    public static void recycle() {
        Mp3Decoder[] a;
        synchronized (list) {
            int size = list.size();
            if (size > 0) {
                a = new Mp3Decoder[size];
                list.toArray(a);
                list.clear();
            } else {
                a = null;
            }
        }
        if (a != null) {
            int len = a.length;
            for (int i = 0; i < len; i++) {
                a[i].close();
            }
        }
        // Runs even when there were no decoders to close.
        freeLibrary0();
    }

    private static synchronized native boolean initLibrary0();

    private native long newHandle0();

    private native boolean openFeed1(long nativeHandle);

    private native void closeHandle1(long nativeHandle);

    private native void closeFeed1(long nativeHandle);

    private native int feed4(long nativeHandle, byte[] data, int off, int len);

    private native String getErrorString1(long nativeHandle);

    private native String getLogString1(long nativeHandle);

    private native int decode5(long nativeHandle, byte[] data, int off, int len, boolean readAll);

    private native boolean getFormat2(long nativeHandle, int[] fmt);

    private native int getOutBlockSize1(long nativeHandle);

    private native int getFeedSize1(long nativeHandle);

    private static synchronized native void freeLibrary0();
}
