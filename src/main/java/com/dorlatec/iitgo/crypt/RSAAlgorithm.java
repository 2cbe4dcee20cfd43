package com.dorlatec.iitgo.crypt;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;

/**
 * RSA algorithm manipulation routines
 */
public class RSAAlgorithm {
    private static final SecureRandom RANDOM = new SecureRandom();

    private static byte nonZeroRandomByte() {
        byte b;
        do {
            b = (byte) RANDOM.nextInt(256);
        } while (b == 0);
        return b;
    }

    /**
     * Perform an RSA public key encrypt operation
     *
     * @param in  input
     * @param key the key
     * @param md5 not used; padding bytes are taken from a SecureRandom
     * @return returns input data encrypted
     */
    public static byte[] publicKeyEncrypt(final byte[] in, final RSAPublicKey key, MessageDigest md5) {
        byte[] ink = new byte[key.getModulus().length];

        ink[0] = 0;
        ink[1] = 2;

        int i, ini = 2;

        // PKCS#1 type 2 padding
        for (i = 2; i < key.getModulus().length - in.length - 1; i++)
            ink[ini++] = nonZeroRandomByte();

        ink[ini++] = 0;

        // cat pad with input text
        for (i = 0; i < in.length; i++)
            ink[ini++] = in[i];

        final BigInteger modulus = new BigInteger(1, key.getModulus());
        final BigInteger exponent = new BigInteger(1, key.getExponent());

        BigInteger exp1 = new BigInteger(1, ink);

        // encrypt this input with the modulus and prime exponent
        final BigInteger encrypted = exp1.modPow(exponent, modulus);

        final byte crypted[] = encrypted.toByteArray();

        for (i = 0; crypted[i] == 0; i++) ; // skip leading zero bytes

        // left-pad the result with zeros up to the modulus length
        for (ini = 0; ini < ink.length - crypted.length + i; ini++)
            ink[ini] = 0;

        // store the trimmed, encrypted text back into the output buffer
        for (ini = ink.length - crypted.length + i; ini < ink.length; ini++)
            ink[ini] = crypted[i++];

        return ink;
    }

    public static byte[] encrypt(byte[] in, byte[] exponent, byte[] modulus) {
        final BigInteger mod = new BigInteger(1, modulus);
        final BigInteger exp = new BigInteger(1, exponent);

        BigInteger input = new BigInteger(1, in);

        final BigInteger encrypted = input.modPow(exp, mod);

        return encrypted.toByteArray();
    }

    public static byte[] stripPKCSPadding(byte[] bytes) {
        byte firstByte = bytes[0];

        int index = 1;
        for (; index < bytes.length; index++)
            if (bytes[index] == 0)
                break;

        byte[] data = new byte[bytes.length - index - 1];
        System.arraycopy(bytes, index + 1, data, 0, data.length);

        return data;
    }
}
