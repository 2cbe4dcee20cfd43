/*
 * Connects to the host through the channel that CHANNEL.getInstance gives for the environment's
 * channel type; the stream getters and close then delegate to it, so Init must succeed before a
 * stream is asked for.
 */
package com.dorlatec.iitgo.vstream;

import com.dorlatec.iitgo.util.RDEnv;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * A connection to the host over the channel type that the environment names.
 */
public class RD_STREAM {
	private CHANNEL channel;

	public RD_STREAM() {
	}

	public void Init(URL codeBase, RDEnv env) throws Exception {
		channel = CHANNEL.getInstance(env.CHANNEL_TYPE);
		// A null channel means the channel type is not one CHANNEL knows, and Init fails at once.
		if (channel == null) {
			throw new IOException("RD_STREAM: unknown channel type " + env.CHANNEL_TYPE);
		}
		if (!channel.Connect(env)) {
			throw new IOException("RD_STREAM: cannot connect");
		}
	}

	public InputStream GetInputStream() throws IOException {
		return channel.GetInputStream();
	}

	public OutputStream GetOutputStream() throws IOException {
		return channel.GetOutputStream();
	}

	public void close() throws IOException {
		if (channel != null) {
			channel.close();
		}
	}
}
