/*
 * Encrypts and decrypts 8-byte blocks with Blowfish through the platform's javax.crypto provider.
 * setKey builds one encrypting and one decrypting cipher from the same key and must run before
 * encrypt or decrypt. Each later call is a single doFinal over the bytes given.
 */
package com.dorlatec.iitgo.crypt;

import javax.crypto.spec.SecretKeySpec;

/**
 * Blowfish in ECB mode, over javax.crypto.
 */
public class Blowfish extends Cipher {
    private javax.crypto.Cipher encryptor;
    private javax.crypto.Cipher decryptor;
    private byte[] key;

    public Blowfish() {
    }

    @Override
    public void setKey(byte[] key) {
        this.key = key;
        try {
            SecretKeySpec spec = new SecretKeySpec(key, "Blowfish");
            // With NoPadding, the length passed to encrypt or decrypt has to be a multiple of 8;
            // otherwise doFinal throws.
            encryptor = javax.crypto.Cipher.getInstance("Blowfish/ECB/NoPadding");
            encryptor.init(javax.crypto.Cipher.ENCRYPT_MODE, spec);
            decryptor = javax.crypto.Cipher.getInstance("Blowfish/ECB/NoPadding");
            decryptor.init(javax.crypto.Cipher.DECRYPT_MODE, spec);
        } catch (Exception e) {
            // Any provider failure, such as a key length Blowfish does not accept, comes out as
            // one unchecked exception with the cause kept.
            throw new IllegalArgumentException("Blowfish: bad key", e);
        }
    }

    @Override
    public byte[] getKey() {
        return key;
    }

    @Override
    public int getBlockSize() {
        return 8;
    }

    @Override
    protected boolean canProcessBigBlocks() {
        return true;
    }

    @Override
    protected void encrypt(byte[] pt, int ptPos, byte[] ct, int ctPos, int length) throws Exception {
        encryptor.doFinal(pt, ptPos, length, ct, ctPos);
    }

    @Override
    protected void decrypt(byte[] ct, int ctPos, byte[] pt, int ptPos, int length) throws Exception {
        decryptor.doFinal(ct, ctPos, length, pt, ptPos);
    }
}
