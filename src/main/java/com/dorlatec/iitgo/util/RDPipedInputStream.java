/*
 * Extends PipedInputStream with a close flag checked by read, receive and available, so after
 * close any of them throws IOException("closed"). receive is what a connected PipedOutputStream
 * calls, so the writer fails as well. On the first read or receive, the internal buffer is
 * replaced by a new array of the requested size holding a copy of the old contents.
 */
package com.dorlatec.iitgo.util;

import java.io.IOException;
import java.io.PipedInputStream;

public class RDPipedInputStream extends PipedInputStream {

	private int bufSize;
	private boolean bufferHasBeenSet = false;
	private boolean closed = false;

	public RDPipedInputStream(int size) {
		super(size);
		bufSize = size;
	}

	public synchronized int read() throws IOException {
		if (!bufferHasBeenSet) {
			byte[] temp = new byte[bufSize];
			// Copies buffer.length bytes, so bufSize must be at least the current length;
			// super(size) makes the two equal.
			System.arraycopy(buffer, 0, temp, 0, buffer.length);
			buffer = temp;
			bufferHasBeenSet = true;
		}
		if(closed) {
			throw new IOException("closed");
		}
		return super.read();
	}

	public synchronized int read(byte[] b, int off, int len) throws IOException {
		if (!bufferHasBeenSet) {
			byte[] temp = new byte[bufSize];
			System.arraycopy(buffer, 0, temp, 0, buffer.length);
			buffer = temp;
			bufferHasBeenSet = true;
		}
		if(closed) {
			throw new IOException("closed");
		}
		
		return super.read(b,off, len);
	}

	protected synchronized void receive(int b) throws IOException {
		if (!bufferHasBeenSet) {
			byte[] temp = new byte[bufSize];
			System.arraycopy(buffer, 0, temp, 0, buffer.length);
			buffer = temp;
			bufferHasBeenSet = true;
		}
		if(closed) {
			throw new IOException("closed");
		}
		
		super.receive(b);
	}

	public int getBufferSize() {
		if (buffer == null) {
			return 0;
		} else {
			return buffer.length;
		}
	}

	public synchronized int available() throws IOException {
		if(closed) {
			throw new IOException("closed");
		}
		return super.available();
	}

	public synchronized void close() throws IOException {
		closed = true;
		super.close();
	}
}
