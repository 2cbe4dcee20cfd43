/*
 * Wraps a native AES implementation behind an opaque key handle whose size comes from the native
 * library. A successful setEncryptKey or setDecryptKey call must come first: it allocates the
 * handle on first use, lets native code fill it and records the native block size. If that call
 * fails, the handle is discarded. The block and bulk encrypt/decrypt methods pass the handle to
 * native code and return false when no key is set or the native call fails.
 */
package com.dorlatec.iitgo.crypt;

import android.util.Log;

import com.dorlatec.iitgo.rdesktop.Config;

public class NativeAES {
    /**
     * Null means no usable key, so every encrypt and decrypt method returns false until a key call
     * succeeds.
     */
    private long[] keyHandle;
    /**
     * Set from native code after each successful key call; encryptBlock and decryptBlock process
     * exactly this many bytes.
     */
    private int blockSize;

    public NativeAES() {
    }

    public boolean setEncryptKey(byte[] key, int length) {
        // The key handle size is reported by the native library
        if (this.keyHandle == null)
            this.keyHandle = new long[getKeyHandleSize0()];

        if (setEncryptKey3(key, length, this.keyHandle)) {
            this.blockSize = getBlockSize0();
        } else {
            Log.d(Config.TAG, "setEncryptKey3 returned false");
            // Dropping the handle makes later crypt calls fail immediately and forces a fresh
            // allocation on the next key call.
            this.keyHandle = null;
            return false;
        }

        return true;
    }

    /**
     * Fills the same keyHandle array as setEncryptKey, so the handle holds whichever key was set
     * last.
     */
    public boolean setDecryptKey(byte[] key, int length) {
        if (this.keyHandle == null)
            this.keyHandle = new long[getKeyHandleSize0()];

        if (setDecryptKey3(key, length, this.keyHandle)) {
            this.blockSize = getBlockSize0();
        } else {
            Log.d(Config.TAG, "setDecryptKey3 returned false");
            this.keyHandle = null;
            return false;
        }

        return true;
    }

    public boolean encryptBlock(byte[] pt, int ptPos, byte[] ct, int ctPos) {
        if (this.keyHandle == null) {
            Log.d(Config.TAG, "encryptBlock: keyHandle == null");
            return false;
        }

        if (encrypt6(pt, ptPos, ct, ctPos, blockSize, this.keyHandle))
            return true;

        Log.d(Config.TAG, "encrypt6 returned false");

        return false;
    }

    public boolean decryptBlock(byte[] ct, int ctPos, byte[] pt, int ptPos) {
        if (this.keyHandle == null) {
            Log.d(Config.TAG, "decryptBlock: keyHandle == null");
            return false;
        }

        if (decrypt6(ct, ctPos, pt, ptPos, blockSize, this.keyHandle))
            return true;

        Log.d(Config.TAG, "decrypt6 returned false");

        return false;
    }

    /**
     * Unlike encryptBlock, this processes a caller-given length instead of blockSize, and returns
     * false without logging when no key is set.
     */
    public boolean encrypt(byte[] pt, int ptPos, byte[] ct, int ctPos, int length) {
        if (this.keyHandle == null)
            return false;

        if (encrypt6(pt, ptPos, ct, ctPos, length, this.keyHandle))
            return true;

        Log.d(Config.TAG, "encrypt6 returned false");

        return false;
    }

    public boolean decrypt(byte[] ct, int ctPos, byte[] pt, int ptPos, int length) {
        if (this.keyHandle == null)
            return false;

        if (decrypt6(ct, ctPos, pt, ptPos, length, this.keyHandle))
            return true;

        Log.d(Config.TAG, "decrypt6 returned false");

        return false;
    }

    private static native boolean setEncryptKey3(byte[] key, int length, long[] keyHandle_);

    private static native boolean setDecryptKey3(byte[] key, int length, long[] keyHandle_);

    private static native boolean encrypt6(byte[] pt, int ptPos, byte[] ct, int ctPos, int length, long[] keyHandle_);

    private static native boolean decrypt6(byte[] ct, int ctPos, byte[] pt, int ptPos, int length, long[] keyHandle_);

    private static native int getKeyHandleSize0();

    private static native int getBlockSize0();
}
