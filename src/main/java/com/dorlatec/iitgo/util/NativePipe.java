/*
 * Provides a blocking byte pipe whose storage is handled by the native readFromPipe and
 * writeToPipe, with an InputStream view for the consumer and OutputStream views for the producer.
 * Both sides share the sync monitor and the closed flag. Each side waits on sync while the native
 * call moves no bytes, then calls notifyAll after progress so the other side can retry. Closing
 * either stream sets closed for both and wakes all waiters, and the static initializer runs the
 * native init before any instance exists.
 */
package com.dorlatec.iitgo.util;

import android.os.SystemClock;
import android.util.Log;

import com.dorlatec.iitgo.rdesktop.Config;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class NativePipe {
	private volatile byte[] circularBuffer;
	/**
	 * available and flush treat circularBufferSize as the number of bytes still waiting in the
	 * pipe.
	 */
	private volatile int circularBufferHead;
	private volatile int circularBufferSize;
	/**
	 * Shared by every stream made from this pipe, so one close ends both directions.
	 */
	private boolean closed = false;
	private Object sync = new Object();

	public NativePipe(int bufSize) {
		circularBuffer = new byte[bufSize];
		circularBufferHead = 0;
		circularBufferSize = 0;
	}

	public InputStream getInputStream() {
		return new InputStream() {
			private byte[] oneByte = new byte[1];

			@Override
			public int read() throws IOException {
				int cnt = read(oneByte, 0, 1);
				if (cnt != 1) {
					return -1;
				}
				return oneByte[0] & 0xff;
			}

			@Override
			public int available() throws IOException {
				if(closed) {
					throw new IOException("closed");
				}
				synchronized (sync) {
					return circularBufferSize;
				}
			}

			@Override
			public void close() throws IOException {
				synchronized (sync) {
					closed = true;
					sync.notifyAll();
				}
			}

			@Override
			public int read(byte[] b) throws IOException {
				return read(b, 0, b.length);
			}

			// Blocks until the native call returns a non-zero count or the pipe closes; a zero
			// result after close becomes IOException("closed"). An interrupt closes the pipe and
			// then fails with IOException("read") because cnt stays 0, so this method never
			// returns 0.
			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				// what the writer left before closing is still read
				if(closed && circularBufferSize == 0) {
					throw new IOException("closed");
				}
				int cnt = 0;
				try {
					synchronized (sync) {
						while (true) {
							cnt = readFromPipe(b, off, len);
							if (cnt != 0 || closed) {
								break;
							}
							sync.wait();
						}
						// Wakes a writer that may be waiting for free space.
						sync.notifyAll();
					}
					if(closed && cnt <= 0) {
						throw new IOException("closed");
					}
				} catch (InterruptedException ie) {
					Log.d(Config.TAG, "read", ie);
					close();
				}
				if (cnt <= 0) {
					throw new IOException("read");
				}
				return cnt;
			}
		};
	}

	public OutputStream getOutputStream() {
		return getOutputStream(0);
	}

	/**
	 * A negative timeout is clamped to 0, which means waiting without limit.
	 */
	public OutputStream getOutputStream(int timeout) {
		if (timeout < 0) {
			timeout = 0;
		}
		final int tmout = timeout;
		return new OutputStream() {
			private byte[] oneByte = new byte[1];

			@Override
			public void write(int b) throws IOException {
				oneByte[0] = (byte) b;
				write(oneByte, 0, 1);
			}

			@Override
			public void write(byte[] b) throws IOException {
				write(b, 0, b.length);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {				
				if(closed) {
					throw new IOException("closed");
				}
				int cnt = 0;
				try {
					synchronized (sync) {
						long st = SystemClock.uptimeMillis();
						while (true) {
							cnt = writeToPipe(b, off, len);
							if (cnt != 0 || closed) {
								break;
							}
							// The deadline counts from the first attempt, not from each wait: with
							// tmout 500, a write still blocked 500 ms after it started throws
							// "timeout" even if it was woken several times.
							if (tmout > 0) {
								sync.wait(tmout);
								long lt = SystemClock.uptimeMillis();
								if((int)(lt - st) >= tmout) {
									throw new IOException("timeout");
								}
							}
							else {
								sync.wait();
							}
						}
						sync.notifyAll();
					}
					// A close that arrives while the monitor is released fails the call even when
					// writeToPipe already accepted bytes.
					if(closed) {
						throw new IOException("closed");
					}						
				} catch (InterruptedException ie) {
					Log.d(Config.TAG, "write", ie);
					close();
					throw new IOException("write " +ie);
				}
				// Only what one writeToPipe call accepted is written; a smaller count than len is
				// returned without retrying the rest.
				if (cnt <= 0) {
					throw new IOException("write");
				}
			}

			@Override
			public void close() throws IOException {
				synchronized (sync) {
					closed = true;
					sync.notifyAll();
				}
			}

			// Waits until circularBufferSize reaches 0, that is, until the reader has drained the
			// pipe, under the same deadline rule as write.
			@Override
			public void flush() throws IOException {
				if(closed) {
					throw new IOException("closed");
				}	
				try {
					synchronized (sync) {
						long st = SystemClock.uptimeMillis();
						while(true) {
							if (circularBufferSize == 0|| closed) {
								break;
							}
							if (tmout > 0) {
								sync.wait(tmout);
								long lt = SystemClock.uptimeMillis();
								if((int)(lt - st) >= tmout) {
									throw new IOException("timeout");
								}								
							}
							else {
								sync.wait();
							}
						}
						sync.notifyAll();
					}
					if(closed) {
						throw new IOException("closed");
					}										
				} catch (InterruptedException ie) {
					Log.d(Config.TAG, "flush", ie);
					close();							
					throw new IOException("flush " +ie);
				}
			}

		};
	}

	static {
		init();
	}

	private static native void init();

	private native int readFromPipe(byte[] dst, int offset, int size);

	private native int writeToPipe(byte[] src, int offset, int size);
 }
