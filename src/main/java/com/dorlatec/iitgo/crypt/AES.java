/*
 * Encrypts and decrypts whole 16-byte blocks with AES through two native key schedules, one set up
 * for encryption and one for decryption. setKey must run before encrypt or decrypt, because both
 * schedules are built from the key there. The Cipher base decides when these per-block calls are
 * made.
 */
package com.dorlatec.iitgo.crypt;

/**
 * AES in ECB mode with a 32-byte (256-bit) key, over the native implementation.
 */
public class AES extends Cipher {
    private static final int KEY_BITS = 256;

    private final NativeAES encryptor = new NativeAES();
    private final NativeAES decryptor = new NativeAES();
    private byte[] key;

    public AES() {
    }

    @Override
    public void setKey(byte[] key) {
        this.key = key;
        // Both schedules are rebuilt on each setKey, always at 256 bits, so the key is expected to
        // hold 32 bytes.
        encryptor.setEncryptKey(key, KEY_BITS);
        decryptor.setDecryptKey(key, KEY_BITS);
    }

    @Override
    public byte[] getKey() {
        return key;
    }

    @Override
    public int getBlockSize() {
        return 16;
    }

    @Override
    protected boolean canProcessBigBlocks() {
        return true;
    }

    @Override
    protected void encrypt(byte[] pt, int ptPos, byte[] ct, int ctPos, int length) throws Exception {
        // A false result from the native call becomes a checked exception for the caller.
        if (!encryptor.encrypt(pt, ptPos, ct, ctPos, length))
            throw new Exception("AES: encryption failed");
    }

    @Override
    protected void decrypt(byte[] ct, int ctPos, byte[] pt, int ptPos, int length) throws Exception {
        if (!decryptor.decrypt(ct, ctPos, pt, ptPos, length))
            throw new Exception("AES: decryption failed");
    }
}
