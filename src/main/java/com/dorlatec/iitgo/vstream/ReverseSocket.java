package com.dorlatec.iitgo.vstream;

import android.util.Log;

import com.dorlatec.iitgo.rdesktop.Config;
import com.dorlatec.iitgo.util.RDEnv;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * The connection through the central relay (reverse mode): a TCP connection to the relay named by
 * the reverse info, carried in the fake TLS record layer, opened with a SOCKS5-style greeting whose
 * method byte is the environment's channel type (-2 desktop, -3 sound) and which presents the
 * certificate of the reverse info. The relay answers 05 00 when it has joined the connection to
 * the host; from then on the socket carries the channel as a direct one does.
 */
class ReverseSocket {
	private static final int SOCKS_VERSION = 5;
	private static final int SUCCEEDED = 0;

	private final Socket sock;

	ReverseSocket(RDEnv env) throws IOException {
		int timeout = (int) env.getTimeout();
		Socket s = new Socket();
		s.connect(new InetSocketAddress(env.connectionInfo.reverseHost, env.connectionInfo.reversePort),
				timeout > 0 ? timeout : 60000);
		s.setSoTimeout(timeout > 0 ? timeout : 60000);
		sock = new FakeSSLSocket(s);
		try {
			byte[] cert = env.connectionInfo.certificate.getBytes(StandardCharsets.UTF_8);
			byte[] greeting = new byte[5 + cert.length];
			greeting[0] = SOCKS_VERSION;
			greeting[1] = 1;
			greeting[2] = env._CENTRAL_CHANNEL_TYPE;
			greeting[3] = (byte) (cert.length >> 8);
			greeting[4] = (byte) cert.length;
			System.arraycopy(cert, 0, greeting, 5, cert.length);
			// one write, so the greeting is one record
			OutputStream out = sock.getOutputStream();
			out.write(greeting, 0, greeting.length);
			out.flush();
			byte[] reply = new byte[2];
			new DataInputStream(sock.getInputStream()).readFully(reply);
			if (reply[0] != SOCKS_VERSION || reply[1] != SUCCEEDED) {
				throw new IOException("ReverseSocket: the relay refused the connection (" + reply[1] + ")");
			}
		} catch (IOException e) {
			Log.d(Config.TAG, "ReverseSocket: " + e);
			s.close();
			throw e;
		}
	}

	Socket GetSocket() {
		return sock;
	}
}
