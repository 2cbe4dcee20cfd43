/*
 * Background thread that reads raw bytes from a socket stream, queues them in an internal pipe,
 * and unpacks packets made of a type byte (1 plain, 2 encrypted), a 4-byte big-endian length and a
 * payload. Encrypted payloads are decrypted with the cipher given to SetCipher, and each payload
 * is then written to the pipe feeding the caller's RDPipedInputStream. The thread runs until end
 * of stream, a read error or env.thread_stopper.m_locked becoming 0. On exit it closes both pipe
 * ends and sets m_locked to 0 so that other threads see the stop.
 */
package com.dorlatec.iitgo.vstream;

import android.util.Log;

import com.dorlatec.iitgo.crypt.Cipher;
import com.dorlatec.iitgo.rdesktop.Config;
import com.dorlatec.iitgo.util.RDCOMMMutex;
import com.dorlatec.iitgo.util.RDEnv;
import com.dorlatec.iitgo.util.RDPipedInputStream;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedOutputStream;
import java.util.Date;

class IN_SSOCK_STREAM extends Thread
{
	private static final byte S2C_ENCRYPTED_PACKET = 2;
	private static final byte S2C_PLAIN_PACKET = 1;

	private Cipher _cipher;
	private InputStream sockIn;
	private PipedOutputStream out;
	private boolean eof;
	private int leftover = 0;
	private byte[] leftover_buf;
	private int packet_type = 0;
	private int BUFSIZE = 140000;
	private int mLastBytes = 0;
	private long mLastUpdate;
	private long mStartTime;
	private int total_bytes = 0;
	private int pipe_size = 0;
	private RDPipedInputStream bufPipe;
	private DataInputStream bufIn;
	private PipedOutputStream bufOut;
	private RDPipedInputStream _internal_is;

	private RDEnv env;
	private RDCOMMMutex mutex = new RDCOMMMutex();

	public IN_SSOCK_STREAM(RDPipedInputStream _is, InputStream _iis, RDEnv _env) throws IOException
	{
		env = _env;
		eof = false;

		// The internal pipe holds two reads' worth of bytes, 280000.
		pipe_size = BUFSIZE * 2;

		out = new PipedOutputStream();
		out.connect(_is);
		_internal_is = _is;

		sockIn = _iis;
		bufPipe = new RDPipedInputStream(pipe_size);
		bufOut = new PipedOutputStream(bufPipe);
		bufIn = new DataInputStream(new BufferedInputStream(bufPipe, BUFSIZE));
		mLastUpdate = 0;
		mLastUpdate = new Date().getTime();
	}

	public void SetCipher(Cipher cipher){
		_cipher = cipher;
	}

	public void run()
	{
		int read = 0;
		byte[] buf = new byte[BUFSIZE];
		
		Log.d(Config.TAG, "IN_SSOCK_STREAM: start");

		try
		{
			while (!eof)
			{
				// Checked under the shared lock on each pass, so another thread can stop this loop
				// by clearing m_locked.
				synchronized (env.thread_stopper)
				{
					if (env.thread_stopper.m_locked == 0)
					{
						break;
					}
				}

				try
				{
					// End of stream sets eof but still runs CleanBuffer once more, so packets
					// already queued are delivered; an IOException leaves the loop at once.
					read = sockIn.read(buf, 0, BUFSIZE);
					if (read < 0)
					{
						eof = true;
						read = 0;
					}
				}
				catch (EOFException e)
				{
					Log.d(Config.TAG, "EOFException thrown reading from socket: " + e.toString());
					eof = true;
					read = 0;
				}
				catch (IOException e)
				{
					Log.d(Config.TAG, "IOException thrown reading from socket: " + e.toString());
					eof = true;
					break;
				}

				total_bytes += read;

				if (read > 0)
					bufOut.write(buf, 0, read);
				else
				{
					sleep(1);
				}

				CleanBuffer();

			}
		}
		catch (Exception e)
		{
			Log.w(Config.TAG, e);
		}
		catch (OutOfMemoryError oe)
		{
			Log.w(Config.TAG, oe);
		}
		finally
		{
			try
			{
				out.close();
			}
			catch (IOException e)
			{
			}
			;
			try
			{
				_internal_is.close();
			}
			catch (IOException e)
			{
			}
			;
		}
		notify_close();
		Log.d(Config.TAG, "IN_SSOCK_STREAM: stop");
	}

	private void CleanBuffer() throws IOException, Exception
	{
		int bread = 0;
		try {
			// Loops while bytes are buffered or a fully read packet is waiting to be written;
			// leftover is the number of payload bytes still missing from leftover_buf.
			while (av() > 0 || (leftover == 0 && leftover_buf != null))
			{
				if (leftover == 0)
				{
					if (leftover_buf != null)
					{
						
						if(packet_type == S2C_ENCRYPTED_PACKET){
							if (_cipher == null){
								throw new IOException("IN_SSOCK_STREAM error: cipher is not initialized");
							}
							else {
								leftover_buf = _cipher.decrypt(leftover_buf);
							}
						}

						out.write(leftover_buf, 0, leftover_buf.length);

						if (eof)
						{
							return;
						}

						leftover_buf = null;
					}
					// Waits until more than the 5 header bytes are buffered, so the type and
					// length are never read partially.
					if (av() <= 5)
						return;

					packet_type = bufIn.readUnsignedByte();

					if(packet_type != S2C_PLAIN_PACKET && packet_type != S2C_ENCRYPTED_PACKET){
						throw new IOException("IN_SSOCK_STREAM error: packet type - " + packet_type);
					}

					leftover = bufIn.readInt();
					if (leftover < 0) {
						throw new IOException("IN_SSOCK_STREAM error: packet length - " + leftover);
					}
					leftover_buf = new byte[leftover];
				}
				bread = 0;
				// Takes whatever part of the payload is buffered. For a 300-byte packet, reading
				// 200 bytes leaves leftover at 100 until a later call.
				if (av() > 0 && leftover > 0)
				{
					bread = bufIn.read(leftover_buf, leftover_buf.length - leftover, leftover);
				}
				leftover -= bread;
			}
		}
		catch (Exception e){
			Log.w(Config.TAG, e);
			throw e;
		}
	}

	private int av() throws IOException
	{
		return bufIn.available();
	}

	private void notify_close()
	{
		synchronized (env.thread_stopper)
		{
			env.thread_stopper.m_locked = 0;
		}
	}

	/**
	 * Bytes per second since the last update, computed only after more than 1000 ms have passed;
	 * for example, 5000 more bytes over 2 s give 2500. Returns 0 when env.SPEED is 0 or when less
	 * than a second has passed.
	 */
	private long progress(int plus_bytes) throws Exception
	{
		long byteps = 0;
		if (env.SPEED == 0)
		{
			return 0;
		}
		long curr = new Date().getTime();

		if ((curr - mLastUpdate) > 1000)
		{
			float sec = (curr - mLastUpdate) / 1000.0F;
			float rate = (plus_bytes - mLastBytes) / sec;
			mLastUpdate = curr;
			mLastBytes = plus_bytes;

			byteps = (long) rate;
		}
		return byteps;
	}
}
