/*
 * Holds an RSA modulus and exponent as byte arrays, kept and returned by reference without
 * copying.
 */
package com.dorlatec.iitgo.crypt;

/**
 * Basic RSA public key structure
 */
public class RSAPublicKey {
    private byte[] _modulus;
    private byte[] _exponent;

    public RSAPublicKey(byte[] modulus, byte[] exponent) {
        this._modulus = modulus;
        this._exponent = exponent;
    }

    public byte[] getModulus() {
        return this._modulus;
    }

    public byte[] getExponent() {
        return this._exponent;
    }
}
