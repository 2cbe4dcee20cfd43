/*
 * Carries out the client side of a session-key exchange over a pair of streams. GetRSAPublicKey
 * must read the server key and InitCipher must create a random symmetric key before
 * DoCipherKeyExchange sends that key RSA-encrypted. Without either step the exchange returns false
 * and writes nothing. Integers on the wire are 4-byte big-endian.
 */
package com.dorlatec.iitgo.util;

import android.util.Log;

import com.dorlatec.iitgo.crypt.Cipher;
import com.dorlatec.iitgo.crypt.RSAAlgorithm;
import com.dorlatec.iitgo.crypt.RSAPublicKey;
import com.dorlatec.iitgo.rdesktop.Config;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;

public class auth {

	private byte[] Cipher_key = null;

	public auth(InputStream _is, OutputStream _os) {
		is = _is;
		os = _os;
	}

	/**
	 * Reads two length-prefixed blocks, modulus then key bytes; a prefix of 00 00 00 80 means 128
	 * bytes follow.
	 */
	public boolean GetRSAPublicKey() throws IOException {
		int modulus_size = readInt(is);
		byte[] modulus = readBytes(is, modulus_size);
		int key_size = readInt(is);
		byte[] key = readBytes(is, key_size);
		RSA_key = new RSAPublicKey(modulus, key);
		return true;
	}

	public void InitCipher(byte alg) throws IOException {
		_cipher = Cipher.getInstance(alg);
		if (_cipher == null) {
			throw new IOException("Cipher is not supported");
		}
		// The key length is twice the cipher block size, for example 32 bytes for a 16-byte block.
		Cipher_key = new byte[_cipher.getBlockSize() * 2];
		SecureRandom r = new SecureRandom();
		r.nextBytes(Cipher_key);
		_cipher.setKey(Cipher_key);
	}

	public boolean DoCipherKeyExchange() throws IOException {
		if (_cipher != null) {
			if (RSA_key != null) {
				// If MD5 is unavailable, the warning is logged and null is passed on to
				// publicKeyEncrypt.
				MessageDigest md5 = null;
				try {
					md5 = MessageDigest.getInstance("MD5");
				} catch (Exception ex) {
					Log.w(Config.TAG, ex);
					md5 = null;
				}
				byte[] encryptedSessionKey = RSAAlgorithm.publicKeyEncrypt(_cipher.getKey(), RSA_key, md5);
				// Sends the algorithm, then the length of the encrypted key, then the encrypted
				// key itself.
				os.write(_cipher.getAlgorithm());
				writeInt(os, encryptedSessionKey.length);
				os.write(encryptedSessionKey);

				return true;
			}
			return false;
		}
		return false;
	}

	public Cipher DoRdesktopKeyExchange() {
		return null;
	}

	/**
	 * Returns null until InitCipher has succeeded.
	 */
	public byte[] GetCipherKey() {
		if (_cipher != null)
			return _cipher.getKey();
		else
			return null;
	}

	private void writeInt(OutputStream os, int v) throws IOException {
		intBuffer[0] = (byte) (v >>> 24);
		intBuffer[1] = (byte) (v >>> 16);
		intBuffer[2] = (byte) (v >>> 8);
		intBuffer[3] = (byte) v;
		os.write(intBuffer);
	}

	/**
	 * Loops because read may deliver fewer than 4 bytes; bytes 00 00 01 00 give 256.
	 */
	private int readInt(InputStream is) throws IOException {
		int pos = 0;
		while (pos < 4) {
			int n = is.read(intBuffer, pos, 4 - pos);
			if (n <= 0) {
				throw new EOFException("EOF reading int");
			}
			pos += n;
		}
		return ((intBuffer[0] & 0xff) << 24) | ((intBuffer[1] & 0xff) << 16) | ((intBuffer[2] & 0xff) << 8)
				| (intBuffer[3] & 0xff);
	}

	/**
	 * A negative length is rejected and a length of 0 returns an empty array. Data is read in
	 * chunks of at most 4096 bytes, and a stream that ends early throws EOFException.
	 */
	private byte[] readBytes(InputStream is, int size) throws IOException {
		if (size < 0) {
			throw new IOException("Invalid length " + size);
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.min(size, 4096));
		byte[] chunk = new byte[4096];
		int remaining = size;
		while (remaining > 0) {
			int n = is.read(chunk, 0, Math.min(chunk.length, remaining));
			if (n <= 0) {
				throw new EOFException("EOF reading data");
			}
			bos.write(chunk, 0, n);
			remaining -= n;
		}
		return bos.toByteArray();
	}

	InputStream is;
	OutputStream os;
	private RSAPublicKey RSA_key;
	private Cipher _cipher;
	/**
	 * Scratch buffer shared by readInt and writeInt, so calls on one instance must not overlap
	 * across threads.
	 */
	byte[] intBuffer = new byte[4];
}
