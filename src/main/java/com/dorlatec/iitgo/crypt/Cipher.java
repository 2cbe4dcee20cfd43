package com.dorlatec.iitgo.crypt;

import android.util.Log;

import com.dorlatec.iitgo.rdesktop.Config;

import java.io.IOException;

/**
 * Abstract cipher implementation
 */
public abstract class Cipher {
    public static final byte _CIPHER_NONE = (byte) 0;   // Off
    public static final byte _CIPHER_IDEA = (byte) 1;
    public static final byte _CIPHER_DES = (byte) 2;
    public static final byte _CIPHER_3DES = (byte) 3;
    public static final byte _CIPHER_TSS = (byte) 4;
    public static final byte _CIPHER_RC4 = (byte) 5;
    public static final byte _CIPHER_BLOWFISH = (byte) 6;
    public static final byte _CIPHER_AES = (byte) 31;

    private byte algorithm;
    private byte[] paddingBuffer = new byte[16 * 1024];

    /**
     * Create a new cipher.
     *
     * @param algorithm The algorithm to use. Only Blowfish and AES are currently supported.
     * @return The new cipher (or null if the algorithm isn't supported).
     * @see #_CIPHER_BLOWFISH
     * @see #_CIPHER_AES
     */
    public static Cipher getInstance(byte algorithm) {
        String name = null;

        if (algorithm == _CIPHER_BLOWFISH) {
            name = "com.dorlatec.iitgo.crypt.Blowfish";
        } else if (algorithm == _CIPHER_AES) {
            name = "com.dorlatec.iitgo.crypt.AES";
        }

        Cipher ret;
        if (null != name) {
            try {
                ret = (Cipher) Class.forName(name).newInstance();
            } catch (Throwable e) {
                Log.w(Config.TAG, e);
                ret = null;
            }
        } else {
            ret = null;
        }

        if (null != ret) {
            ret.algorithm = algorithm;
        }
        return ret;
    }

    public abstract void setKey(byte[] key);

    public abstract byte[] getKey();

    public abstract int getBlockSize();

    /**
     * Encrypt a raw block without padding.
     *
     * @param pt     input / plain text
     * @param ptPos  The position in pt where to start encrypting
     * @param ct     output / ciphertext
     * @param ctPos  The position in ct where to start store the output
     * @param length The length of the block
     * @throws Exception If something goes wrong
     */
    protected abstract void encrypt(byte[] pt, int ptPos, byte[] ct, int ctPos, int length) throws Exception;

    public byte[] encrypt(byte[] data) throws Exception {
        return this.encrypt(data, 0, data.length);
    }

    /**
     * Encrypt a block of data.
     *
     * @param data   The data to encrypt.
     * @param pos    The position in data to start from
     * @param length The number of bytes to encrypt
     * @throws Exception If something goes wrong
     */
    public byte[] encrypt(byte[] data, int pos, int length) throws Exception {
        byte[] crypt;

        final int blockSize = getBlockSize();
        final byte blockBoundaryRemainder = (byte) (blockSize - (length % blockSize));

        if (this.paddingBuffer.length < length + blockBoundaryRemainder)
            this.paddingBuffer = new byte[length + blockBoundaryRemainder];

        System.arraycopy(data, pos, this.paddingBuffer, 0, length);

        for (int i = 0; i < blockBoundaryRemainder; i++)
            this.paddingBuffer[length + i] = blockBoundaryRemainder;

        crypt = new byte[length + blockBoundaryRemainder];

        if (canProcessBigBlocks())
            this.encrypt(this.paddingBuffer, 0, crypt, 0, length + blockBoundaryRemainder);
        else {
            final int blockCount = (length + blockBoundaryRemainder) / blockSize;
            for (int block = 0; block < blockCount; block++) {
                final int blockPos = block * blockSize;
                this.encrypt(this.paddingBuffer, blockPos, crypt, blockPos, blockSize);
            }
        }

        return crypt;
    }

    protected boolean canProcessBigBlocks() {
        return false;
    }

    /**
     * Decrypt a raw block without removing padding.
     *
     * @param ct     input / ciphertext
     * @param ctPos  The position in ct where to start decrypting
     * @param pt     output / plain text
     * @param ptPos  The position in pt where to start store the output
     * @param length The length of the block
     * @throws Exception If something goes wrong
     */
    protected abstract void decrypt(byte[] ct, int ctPos, byte[] pt, int ptPos, int length) throws Exception;

    public byte[] decrypt(byte[] data) throws Exception {
        return this.decrypt(data, 0, data.length);
    }

    /**
     * Decrypt a block of data.
     *
     * @param data   The data to decrypt.
     * @param pos    The position in data where to start the decryption
     * @param length The length of the encrypted block
     * @throws Exception If something goes wrong
     */
    public byte[] decrypt(byte[] data, int pos, int length) throws Exception {
        byte[] plain;

        final int blockSize = getBlockSize();
        if (length % blockSize != 0)
            throw new IOException("Bad encrypted data (length)");

        if (this.paddingBuffer.length < length)
            this.paddingBuffer = new byte[length];

        if (canProcessBigBlocks())
            decrypt(data, pos, this.paddingBuffer, 0, length);
        else {
            final int blockCount = length / blockSize;
            for (int block = 0; block < blockCount; block++) {
                final int blockPos = block * blockSize;
                decrypt(data, pos + blockPos, this.paddingBuffer, blockPos, blockSize);
            }
        }

        final int blockBoundaryRemainder = this.paddingBuffer[length - 1];
        if (length - blockBoundaryRemainder <= 0)
            throw new IOException("Bad encrypted data (padding)");

        plain = new byte[length - blockBoundaryRemainder];
        System.arraycopy(this.paddingBuffer, 0, plain, 0, length - blockBoundaryRemainder);

        return plain;
    }

    public final byte getAlgorithm() {
        return this.algorithm;
    }

    public String getAlgorithmName() {
        return "Algorithm-" + (this.getAlgorithm() & 0xFF);
    }

    public void setKey(String key) {
        this.setKey(key.getBytes());
    }
}
