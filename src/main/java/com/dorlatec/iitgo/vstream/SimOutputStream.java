/*
 * Turns a CHANNEL into a plain OutputStream by passing every write and flush to that channel.
 * Closing the stream closes the whole channel.
 */
package com.dorlatec.iitgo.vstream;

import java.io.IOException;
import java.io.OutputStream;

class SimOutputStream extends OutputStream 
{
	private CHANNEL _ch;
	
	SimOutputStream (CHANNEL ch) throws Exception
	{
		if (ch != null)
			_ch = ch;
		else
			throw new Exception ("SimOutputStream() ch is null");
	}
	
	@Override
	public void close () throws IOException 
	  {
	    _ch.close ();
	  }

	@Override
	  public void flush () throws IOException 
	  {
	    _ch.flush ();
	  }

	@Override
	  public void write (byte b[]) throws IOException 
	  {
	    _ch.write (b);
	  }
	
	@Override
	  public void write (byte b[], int off, int len) throws IOException 
	  {
	    _ch.write (b, off, len);
	  }
	
	@Override
	  public void write (int b) throws IOException 
	  {
	    _ch.write (b);
	  }
}
