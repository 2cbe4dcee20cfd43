/*
 * Holds a TCP socket to the user IP address and direct port from the session's connection info,
 * either adopting one passed in or opening a new one, with a read timeout applied.
 */
package com.dorlatec.iitgo.vstream;

import android.util.Log;

import com.dorlatec.iitgo.rdesktop.Config;
import com.dorlatec.iitgo.util.RDEnv;

import java.io.IOException;
import java.net.Socket;

class DirectSocket
{
	private String rdHost;
	private int rdPort;
	private Socket sock;
	/**
	 * Read timeout in milliseconds, kept at 60000 unless the environment supplies another value.
	 */
	private int sockTimeout = 60000;


    DirectSocket(Socket sock, RDEnv env) throws IOException
    {
        this.sock = sock;
        int timeout = (int) env.getTimeout();
        // A timeout of -1 keeps the default, and a socket passed in then keeps whatever timeout it
        // already has.
        if (timeout != -1)
        {
            sockTimeout = timeout;
            if (sock != null)
                if (sock.getSoTimeout() != sockTimeout)
                    sock.setSoTimeout(sockTimeout);
        }
        rdHost = env.connectionInfo.userIpAddress;
        rdPort = env.connectionInfo.directPort;
        Init();
    }

	DirectSocket(RDEnv env) throws IOException
	{
		this(null, env);
	}
	
	private void Init() throws IOException
	{
		// A connection is opened only when no socket was given, and the new socket always gets
		// sockTimeout.
		if (sock == null)
		{
			try
			{
				Log.e("UDPSocket", "Creating DirectSocket");
				Log.d(Config.TAG,"DirectSocket timeout: "+sockTimeout);
				sock = new Socket(rdHost, rdPort);
				sock.setSoTimeout(sockTimeout);
			}
			catch (IOException e)
			{
				throw e;
			}
		}
		
		return ;
	}
	
	
	Socket GetSocket()
	{
		return sock;
	}
}
