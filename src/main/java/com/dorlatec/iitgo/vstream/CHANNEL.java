/*
 * Abstract byte channel that callers read as an InputStream and write through raw byte writes,
 * created by simple class name within this package. Subclasses supply the connection, the stream
 * accessors and the byte-level I/O, and Connect takes the session environment and reports success
 * as a boolean.
 */
package com.dorlatec.iitgo.vstream;

import android.util.Log;

import com.dorlatec.iitgo.rdesktop.Config;
import com.dorlatec.iitgo.util.RDEnv;

import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class CHANNEL extends InputStream implements DataOutput {
	/**
	 * Loads "<this package>.clientType" by reflection and calls its no-argument constructor. A
	 * missing class, a wrong type or a failing constructor is logged and yields null, so callers
	 * must check the result.
	 */
	public static CHANNEL getInstance(String clientType) {
	    final String className = CHANNEL.class.getPackage().getName()+'.'+clientType;
	    try {
	        return (CHANNEL)Class.forName(className).newInstance();
        }
        catch (Throwable t) {
            Log.w(Config.TAG, t);
            return null;
        }
    }

	public abstract InputStream GetInputStream() throws IOException;
	public abstract OutputStream GetOutputStream() throws IOException;
	
	public abstract boolean Connect(RDEnv env) throws IOException, Exception;

	@Override
	public abstract void close() throws IOException;

	public abstract void flush() throws IOException;

	public abstract void write(byte[] b, int off, int len) throws IOException;
	public abstract void write(byte[] b) throws IOException;
	public abstract void write(int b) throws IOException;

	/**
	 * The typed DataOutput writes do nothing here, so only the abstract byte writes send data
	 * unless a subclass overrides these.
	 */
	public void writeInt(int v) {}
	public void writeDouble(double v) {}
	public void writeFloat(float v) {}
	public void writeUTF(String str) {}
	public void writeBoolean(boolean v) {}
	public void writeByte(int v) {}
	public void writeBytes(String s) {}
	public void writeChar(int v) {}
	public void writeChars(String s) {}
	public void writeLong(long v) {}
	public void writeShort(int v) {}
}
