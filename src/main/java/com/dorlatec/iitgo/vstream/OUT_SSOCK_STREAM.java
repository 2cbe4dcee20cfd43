package com.dorlatec.iitgo.vstream;

import android.util.Log;

import com.dorlatec.iitgo.crypt.Cipher;
import com.dorlatec.iitgo.rdesktop.Config;
import com.dorlatec.iitgo.util.RDEnv;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Drains the pipe the channel writes into to the socket, in the frames the host reads: a type byte
 * (1 plain, 2 encrypted), the payload length in 4 bytes big-endian, then the payload, encrypted
 * once a cipher is set.
 */
class OUT_SSOCK_STREAM extends Thread {
	private static final byte C2S_PLAIN_PACKET = 1;
	private static final byte C2S_ENCRYPTED_PACKET = 2;
	/** Payload read at once; with the cipher's padding it stays far below the readers' buffer. */
	private static final int CHUNK = 32768;

	final InputStream is;
	private final OutputStream pipeOut;
	private final OutputStream sockOut;
	private final RDEnv env;
	private volatile Cipher cipher;

	OUT_SSOCK_STREAM(OutputStream pipeOut, InputStream pipeIn, OutputStream sockOut, RDEnv env) {
		this.pipeOut = pipeOut;
		this.is = pipeIn;
		this.sockOut = sockOut;
		this.env = env;
	}

	public void SetCipher(Cipher cipher) {
		this.cipher = cipher;
	}

	private boolean stopped() {
		synchronized (env.thread_stopper) {
			return env.thread_stopper.m_locked == 0;
		}
	}

	@Override
	public void run() {
		byte[] buf = new byte[CHUNK];
		byte[] header = new byte[5];
		try {
			while (!stopped()) {
				int read = is.read(buf, 0, CHUNK);
				if (read <= 0) {
					continue;
				}
				byte[] payload;
				int length;
				final Cipher c = cipher;
				if (c != null) {
					payload = c.encrypt(buf, 0, read);
					length = payload.length;
					header[0] = C2S_ENCRYPTED_PACKET;
				} else {
					payload = buf;
					length = read;
					header[0] = C2S_PLAIN_PACKET;
				}
				header[1] = (byte) (length >>> 24);
				header[2] = (byte) (length >>> 16);
				header[3] = (byte) (length >>> 8);
				header[4] = (byte) length;
				synchronized (sockOut) {
					sockOut.write(header);
					sockOut.write(payload, 0, length);
					sockOut.flush();
				}
			}
		} catch (IOException e) {
			Log.d(Config.TAG, "OUT_SSOCK_STREAM: " + e);
		} catch (Exception e) {
			Log.w(Config.TAG, e);
		} finally {
			try {
				pipeOut.close();
			} catch (IOException e) {
			}
			synchronized (env.thread_stopper) {
				env.thread_stopper.m_locked = 0;
			}
		}
		Log.d(Config.TAG, "OUT_SSOCK_STREAM: stop");
	}
}
