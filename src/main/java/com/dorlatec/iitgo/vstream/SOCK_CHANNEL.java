/*
 * Opens a TCP link to the remote host, either straight or through a reverse route that may race a
 * direct attempt, and presents it as one channel stream. Reads pass through SocketStream, which
 * unpacks framed packets and decrypts them with AES once a key is installed. Writes go into a
 * native pipe that the OUT_SSOCK_STREAM pump drains onto the socket. Connect must run first: it
 * picks the socket, calls RunPumps to build both directions, then sends the open-plain byte or
 * runs DoCryptHandshake. close clears the shared ctrl_IN and ctrl_OUT stop flags before closing
 * the socket.
 */
package com.dorlatec.iitgo.vstream;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import ch.boye.httpclientandroidlib.cookie.Cookie;

import com.dorlatec.iitgo.crypt.Cipher;
import com.dorlatec.iitgo.crypt.NativeAES;
import com.dorlatec.iitgo.rdesktop.Config;
import com.dorlatec.iitgo.rdesktop.SessionManager;
import com.dorlatec.iitgo.rdesktop.rdesktop;
import com.dorlatec.iitgo.util.ConnectionInfo;
import com.dorlatec.iitgo.util.NativePipe;
import com.dorlatec.iitgo.util.RDCOMMMutex;
import com.dorlatec.iitgo.util.RDEnv;
import com.dorlatec.iitgo.util.auth;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.util.Random;

public class SOCK_CHANNEL extends CHANNEL
{
  private static final int DEBUG=0;
  
  /**
   * Filled in by the background direct-connect thread in Connect, which then takes it in place of
   * the reverse socket.
   */
  Socket directSock=null;
  
  /**
   * Scratch buffer for the single-byte read(), and also the lock that serializes those reads.
   */
  private byte[] oneByteArray=new byte[1];
  
  /**
   * Guards so that close() closes each stream at most once, even if it is called repeatedly.
   */
  private boolean is_Closed=false;
  private boolean os_Closed=false;
  private byte[] _cipher_key;

  /**
   * Stop flags handed to the pump environments as thread_stopper: nonzero means keep running, and
   * close() sets m_locked to 0.
   */
  private RDCOMMMutex ctrl_IN=new RDCOMMMutex ();
  private RDCOMMMutex ctrl_OUT=new RDCOMMMutex ();
  
  /**
   * Locks around every access to is, also given to IN_ENV and OUT_ENV as PIPE_SYNC.
   */
  private RDCOMMMutex IN_PIPE_SYNC=new RDCOMMMutex ();
  private RDCOMMMutex OUT_PIPE_SYNC=new RDCOMMMutex();

  private RDEnv env;
  
  private RDEnv IN_ENV, OUT_ENV;

  private Socket sock;
  private InputStream is;
  private OutputStream os;  

  private auth secur;

  private SocketStream socketStream;
  
  private static Random random = null;
  
  static 
  {
    random = new Random ();
  }
  
  /**
   * Pipe of 256000 bytes: os writes into it and OUT_STREAM reads from its input end.
   */
  private NativePipe pipe;
  /**
   * Returned by GetOutputStream, so that callers write through this channel's write methods.
   */
  private SimOutputStream _sim_os;
  private OUT_SSOCK_STREAM OUT_STREAM;
  private InputStream _out_stream_is;

  
  /**
   * Command bytes sent to the server; the S2C values below are the reply bytes that
   * DoCryptHandshake reads.
   */
  static final byte C2S_CHANNEL_OPEN_PLAIN=1;
  static final byte C2S_CHANNEL_OPEN_ENCRYPTED=2;
  static final byte C2S_CHANNEL_CLOSE=3;
  static final byte C2S_CHANNEL_CIPHER=5;
  static final byte C2S_CHANNEL_CIPHER_SESSION_KEY=6;
  static final byte C2S_CHANNEL_CIPHER_TEST=7;
  
  static final byte S2C_CHANNEL_OPENED=1;
  static final byte S2C_CHANNEL_CLOSED=2;
  static final byte S2C_CHANNEL_CIPHER_INIT_OK=3;
  static final byte S2C_CHANNEL_CIPHER_PUBLIC_KEY=4;
  static final byte S2C_CHANNEL_CIPHER_TEST_RESP=5;

  /**
   * Static flag shared by all instances: each constructor clears it and setFakeInterrupt sets it.
   */
  private static boolean fakeInterrupt = false;
  
  // this is for proxy settings
  public static String proxyHost = "";
  public static int proxyPort = 0;
  public static String proxyUsername = "";
  public static String proxyPassword = "";
  
/**
 * Requires SessionManager.WebLogin.ctx to be set. The proxy fields are only overwritten when
 * proxy_status is 1; otherwise they keep their earlier static values.
 */
SOCK_CHANNEL()
  { 
	fakeInterrupt = false;
	SharedPreferences proxy = SessionManager.WebLogin.ctx.getSharedPreferences("proxy_credentials_file", 0); 
	if (proxy.getInt("proxy_status", -1) == 1)
	{
		proxyHost = proxy.getString("phost", "default");
		proxyPort = proxy.getInt("pport", 0);
		proxyUsername = proxy.getString("pusername", "default");
		proxyPassword = proxy.getString("ppassword", "default");
	}
    
  }
  
/**
 * Opens the socket to the central server or directly to the remote host
 * and starts the data pumps over it.
 */
  @Override
  public boolean Connect (final RDEnv envx)
  throws IOException, Exception
  {
    // Invalid or missing connection info returns false before any field is touched.
    if ((envx == null) || (envx.connectionInfo == null) || (!envx.connectionInfo.isValid ()))
      return false;

    boolean ret = true;
    env = envx;
    // One-element array so that the anonymous thread can report back through a final variable.
    final boolean[] directConnected = {false};
    String sBaseURL = envx.sBaseURL;
    
    long ltime = System.currentTimeMillis();
    
    byte centralChannel = env._CENTRAL_CHANNEL_TYPE;
    
    // ***
    // try opening tcp socket connections to remote host directly
    // or to our central server
    try
    {
      if(envx.connectionInfo.isReverse())
      {    
        if(envx.connectionInfo.tryDirect)
        {
          directSock = null;
          
          // The direct attempt runs in the background. It sets directConnected before checkMac, so
          // a socket that connects but fails the MAC check still triggers the 3-second wait below.
          // Only a matching host is published into the field.
          new Thread()
          {
            public void run()
            {
              try
              {
                Socket directSock = new DirectSocket (envx).GetSocket();
                directConnected[0] = true;
                checkMac(directSock, envx.connectionInfo.userMacAddress);
                SOCK_CHANNEL.this.directSock = directSock; 
              }
              catch(IOException e)
              {
                // Any IOException, including a failed MAC check, disables further direct tries for
                // this connection info.
                envx.connectionInfo.tryDirect = false;
              }
            }
            
          }.start();
        }
        
        
        // Fetches reverse info over HTTP only when it is missing. Failure throws, and the outer
        // catch turns that into a false return.
        if(!envx.connectionInfo.hasEnoughInfo())
          RequestConnectionInfo();
        sock = new ReverseSocket (envx).GetSocket();
        
        // if reverse connection is ready, we give 3 seconds
        // for direct to manage to answer, otherwise we have
        // to conclude that direct is too slow
        if((directSock==null) && (directConnected[0]) )
          try
          {
            Thread.sleep(3000);
          }
          catch(InterruptedException e)
          {
            throw e;
          }

        // The field is cleared after it is taken so that the same socket is not reused by a later
        // Connect.
        if(directSock!=null)
        {
          sock=directSock;
          directSock=null;
          envx.connectionInfo.typeOfConnection=ConnectionInfo.TypeOfConnection.DIRECT;
          rdesktop.IS_DIRECT = true;
        }
        else
        {
          envx.connectionInfo.typeOfConnection=ConnectionInfo.TypeOfConnection.CENTRAL;
          rdesktop.IS_DIRECT = false;
        }
      }
      else
        sock = new DirectSocket (envx).GetSocket();
    }
    catch (Exception e)
    {
    	Log.w (Config.TAG, e);
    	return false;
    }
    
    try
    {
      // Option failures are only logged, because the socket is still usable with its default
      // settings.
      sock.setTcpNoDelay (false);
      sock.setReceiveBufferSize (128000);
      sock.setSendBufferSize (128000);
    }
    catch (Exception e)
    {
    	Log.w (Config.TAG, e);
    } 
    
    // this will run both in and out data pipes
    RunPumps();
    
   
    // DoCryptHandshake either returns true or throws, so ret is always true when it is returned
    // below.
    if (envx._SECURE)
    {
      ret = DoCryptHandshake ();
    }
    else
    {
      // A buffer of size 1 plus flush sends the single C2S_CHANNEL_OPEN_PLAIN byte at once.
      DataOutputStream dataStream = new DataOutputStream (new BufferedOutputStream (os, 1));
      dataStream.writeByte(0x01);  //open_plain - SOCK_CHANNEL_OPEN_PLAIN ...
      dataStream.flush();
    }

    if (env.CHANNEL_STATUS != null)
    {
      synchronized (env.CHANNEL_STATUS)
      {
        env.CHANNEL_STATUS.m_locked = 3;
      }
    }
    return ret;
  }

  /**
   * Returns this channel as its input stream
   * Must be unique for this CHANNEL
   */
  @Override
  public InputStream GetInputStream ()
  throws IOException
  {
    // Returns the channel itself, whose read methods wrap socketStream under IN_PIPE_SYNC.
    if (is == null)
      throw new IOException ("SOCK_CHANNEL error: InputStream was not initialized");
    
    return this;
  }
	
  /**
   * Returns the OUTPUTSTREAM instance
   * Must be unique for this CHANNEL
   */
  @Override
  public OutputStream GetOutputStream ()
  throws IOException
  {
    if (os == null)
      throw new IOException ("SOCK_CHANNEL error: OutputStream was not initialized");
    // Returns _sim_os rather than the raw pipe stream, so that close and flush also go through
    // this channel.
    return _sim_os;
  }		
  
  /**
   * Each pump gets its own clone of env with its own stop flag and lock. Input is capped at 32768
   * and output at 256000, and env itself is set to 256000.
   */
  private void RunPumps ()
  throws Exception
  {
    pipe = new NativePipe (256000);
    os = pipe.getOutputStream (3000); //timeout
    IN_ENV = env.Clone (); 
    IN_ENV.thread_stopper = ctrl_IN;
    IN_ENV.PIPE_SYNC = IN_PIPE_SYNC;
    IN_ENV.INMAX = 32768; 
    
    OUT_ENV = env.Clone ();
    OUT_ENV.thread_stopper = ctrl_OUT;
    OUT_ENV.PIPE_SYNC = OUT_PIPE_SYNC;
    OUT_ENV.INMAX = 256000;

    env.INMAX = 256000; 

    socketStream = new SocketStream (sock.getInputStream ());
    // A negative timeout keeps SocketStream's 60-second default; zero disables its watchdog.
    if(env.getTimeout()>=0)
      socketStream.setTimeout(env.getTimeout());
    
    is = socketStream;
    
    // The pump reads what os wrote into the pipe and sends it out on the socket's output stream.
    OUT_STREAM = new OUT_SSOCK_STREAM (os, pipe.getInputStream (), sock.getOutputStream (), OUT_ENV);
    _out_stream_is=OUT_STREAM.is;
    OUT_STREAM.start ();
    _sim_os = new SimOutputStream (this);
  }
		
		
  /**
   * Sends the bytes {4, 0}, then expects the peer to echo back exactly mac.length() bytes in one
   * read. For a 17-character mac, 17 bytes must arrive in that read and decode as UTF-8 to an
   * equal string. A null mac, a short read, a mismatch or any other error closes the socket and
   * throws IOException.
   */
  static void checkMac(Socket sock, String mac) throws IOException
  {
    if(mac==null)
    {
      sock.close();
      throw new IOException("Connected to a wrong system");
    }
    
    try
    {
      int maclen=mac.length();
      DataInputStream in = new DataInputStream(sock.getInputStream());
      OutputStream out = sock.getOutputStream();

      out.write(new byte[]{4, 0});
      
      byte[] macb = new byte[maclen];
      if(in.read(macb)!=maclen)
      {
        sock.close();
        throw new IOException("Connected to a wrong system");
      }

      String smac;
      
      try
      {
        smac = new String(macb, "UTF-8");
      }
      catch(UnsupportedEncodingException e)
      {
        sock.close();
        throw new IOException("Connected to a wrong system");
      }
      
      if(!mac.equals(smac))
      {
        sock.close();
        throw new IOException("Connected to a wrong system");
      }
    }
    catch(Throwable e)
    {
      sock.close();
      throw new IOException("Connected to a wrong system");
    }
  }

  
  /**
   * Exception thrown if other thread has cleared ctrl_IN to terminate the data in stream pump
   * @throws IOException 
   */
  private void CheckDataAvailability (int len) 
  throws IOException
  {
    // Polls every 20 ms until len bytes are available, as long as ctrl_IN stays nonzero. An
    // interrupt returns without error, while a cleared flag ends in the IOException below.
    while(Check_ctrl_IN ())
    {
      if(len<=available())
        return;
      try
      {
        Thread.sleep (20);
      }
      catch (InterruptedException e)
      {
    	  Log.w (Config.TAG, e);
    	  return;
      }
    }
    throw new IOException ("IN_SSOCK_STREAM error: terminated");
  }
  
   

  /**
   * Returns the number of bytes available in the input buffer
   */
  @Override
  public int available ()
  throws IOException
  {
    // Reports socketStream's count under the same lock the reads use.
    synchronized (IN_PIPE_SYNC)
    {
      return is.available ();
    }
  }
  
  @Override
  public int read ()
  throws IOException
  {
    synchronized (oneByteArray)
    {
      // read(byte[], int, int) loops until the requested byte arrives or throws. The value is
      // masked to the range 0 to 255.
      int res = read (oneByteArray, 0, 1);

      if (res == 1)
        return oneByteArray[0] & 0xFF;

      if (res == -1)
        return -1;

      throw new IOException(
          "read() got " + res);
    }    
  }
  
  @Override
  public int read (byte buf[]) throws IOException
  {
    return read (buf, 0, buf.length);
  }

  /**
   * Changes the flag under the class lock, the same lock isFakeInterrupt uses.
   */
  public static void setFakeInterrupt()
  {
    synchronized(SOCK_CHANNEL.class){
      fakeInterrupt = true;
    }
  }
  
  private static boolean isFakeInterrupt()
  {
    synchronized(SOCK_CHANNEL.class){
      return fakeInterrupt;
    }
  }
  
  /**
   * Blocks until exactly len bytes are read: each partial result moves offset forward, and a zero
   * result simply loops again. For len 10, reads of 4 and then 6 return 10. End of stream closes
   * the whole channel and throws.
   */
  @Override
  public int read(byte[] buffer, int offset, int len) throws IOException
  {
    int rresult = 0, result = 0;

    while (len > 0)
    {
      try
      {
        synchronized (IN_PIPE_SYNC)
        {
          result = is.read(buffer, offset, len);
        }
        
        if (result < 0)
        { 
          close ();
          throw new IOException ("IN_SSOCK_STREAM error: terminated");
        }
      }
      catch (IOException ex)
      {
      	Log.w (Config.TAG, ex); 
        throw ex;
      }

      if (result > 0)
      {
        len -= result;
        offset += result;
        rresult += result;
      }
    }
    return rresult;
  }
  
  @Override
  public void close ()
  {
    // Steps are ordered as streams, then stop flags, then socket. Each step catches its own
    // IOException so the later steps still run.
    rdesktop.printStack();
    try
      {
        if (!is_Closed)
        {
          is_Closed = true;
          is.close ();
        }
      }
      catch (IOException e)
      {
    	  Log.w (Config.TAG, e);
      }

      try
      {
        if (!os_Closed)
        {
          os_Closed = true;
          os.close ();
        }
      }
      catch (IOException e)
      {
    	  Log.w (Config.TAG, e);
      }

      // Clearing the flags stops the pumps and makes CheckDataAvailability throw.
      synchronized (ctrl_IN)
      {
        ctrl_IN.m_locked = 0;
      }

      synchronized (ctrl_OUT)
      {
        ctrl_OUT.m_locked = 0;
      }

      try
      {
        if (sock != null)
        {
          Log.d (Config.TAG, "Socket closed");
          sock.close ();
          sock = null;
        }
      }
      catch (IOException e)
      {
    	  Log.w (Config.TAG, e);
      }
    
  }
		
  @Override
  public void write (byte[] buffer) throws IOException
  {
    // All writes land in the native pipe; OUT_STREAM forwards them, encrypting once SetCipher has
    // been called.
    os.write (buffer, 0x00, buffer.length);
  }
	
  @Override
  public void write (byte[] buffer, int offset, int len)
  throws IOException
  {
    os.write (buffer, offset, len);
  }
	
  @Override
  public void write (int b)
  throws IOException
  {
    os.write (b);
  }
  
  @Override
  public void flush ()
  throws IOException
  {
      os.flush ();
  }
  

  private boolean Check_ctrl_IN ()
  {
    synchronized (ctrl_IN)
    {
      // True while the input side is allowed to run.
      return (ctrl_IN.m_locked != 0);
    }
  }

  private boolean Check_ctrl_OUT ()
  {
    synchronized (ctrl_OUT)
    {
      return (ctrl_OUT.m_locked != 0);
    }
  }
	
  
/**
 * Performs the encrypted channel handshake with the server
 *
 */
  private boolean DoCryptHandshake ()
  throws Exception
  {
    // Reads the server's replies through this channel, and sends commands straight into the pipe
    // via os.
    secur = new auth (this, os);
    os.write (C2S_CHANNEL_OPEN_ENCRYPTED);

    boolean cont = true;

    while (cont == true)
    {
      //reply commands
      int cmd = read ();
      if (cmd < 0)
        throw new IOException ();

      switch (cmd)
      {
        case S2C_CHANNEL_OPENED:
          break;

        // The incoming decrypt key is installed before C2S_CHANNEL_CIPHER is sent, so that packets
        // the server encrypts after the exchange can already be read. If the requested algorithm
        // fails to initialize, algorithm 6 is tried once and recorded in env. A failure of 6
        // itself is rethrown.
        case S2C_CHANNEL_CIPHER_PUBLIC_KEY:
          // get the public RSA key and do key exchange
          if (!secur.GetRSAPublicKey ())
            throw new Exception ("SOCK_CHANNEL:DoCryptHandshake :: RSAPublicKey fail");
          
          try
          {
            secur.InitCipher (env.encryptionAlgorithm);
          }
          catch (Exception e)
          {
            Log.d (Config.TAG, "cannot create cipher=" + env.encryptionAlgorithm);
            
            if (env.encryptionAlgorithm != 6)
            {
              secur.InitCipher ((byte) 6);
              env.encryptionAlgorithm = 6;
            }
            else
            {
              throw e;
            }
              
          }
          
          // IN
          Cipher c = Cipher.getInstance (env.encryptionAlgorithm);  
          if (c == null)
            throw new Exception ("SOCK_CHANNEL:DoCryptHandshake (IN): unsupported cipher:" + env.encryptionAlgorithm);
          c.setKey (secur.GetCipherKey ());
          socketStream.setCipher (c); 
          
          os.write (C2S_CHANNEL_CIPHER);
          
          //S - request the key exchange
          secur.DoCipherKeyExchange ();
          break;

        // The outgoing cipher is set only after the server confirms, which ends the loop.
        case S2C_CHANNEL_CIPHER_INIT_OK:
        	
          // OUT
          c = Cipher.getInstance (env.encryptionAlgorithm);
    
          if (c==null)
            throw new Exception ("SOCK_CHANNEL:DoCryptHandshake (OUT): unsupported cipher:" + env.encryptionAlgorithm);
          c.setKey (secur.GetCipherKey ());
          OUT_STREAM.SetCipher (c);
          cont = false;
          break;

        default:
          throw new Exception ("SOCK_CHANNEL:DoCryptHandshake :: unknown response from server");
      }
    } 
    
    return true;   
  }
  
  
  /**
   * Makes at most two attempts. The URL carries the current time and the central channel type, and
   * the request sends the session cookie for connectionInfo.sessionId. A body longer than 4 bytes
   * is parsed as reverse info. The method returns once hasEnoughInfo holds, and throws IOException
   * after two failed attempts.
   */
  private void RequestConnectionInfo ()
  throws IOException
  {
    for (int attempt=0; attempt < 2; attempt++)
    {
      SessionManager.HttpReq req = null;
      String url = env.sBaseURL +
        "rdesktunnel" + "/" + System.currentTimeMillis() + ".rdsk" +
        "?MACHINE=" + "127.0.0.1" + "," +
        "MODE=" + "8" + "," +
        "STATUS=" + "5" + "," +
        "AP_COOKIE=" + "0" + "," +
        "USER=" + "1" + "," +
        "PACKET_ID=" + "0" + "," +
        "PROTO=" + env._CENTRAL_CHANNEL_TYPE + "&";
      
      boolean infoRead;
      
      try
      {
        Cookie cookie = SessionManager.HttpReq.SavedCookie.getHostSessionCookie (env.connectionInfo.sessionId, env.sBaseURL);
        
        // A null cookie makes getName throw, which counts as a failed attempt.
        Log.e (Config.TAG, "====SessionId cookie: " + cookie.getName ());
        
        req = new SessionManager.HttpReq (url, cookie, 60000);
        
        infoRead = req.getContentLength() > 4;
        if (infoRead)
          env.connectionInfo.readReverseInfo(req.getAsInputStream());
      }
      catch (Exception ex)
      {
        try
        {
          if (null != req)
            req.close ();
          Log.w (Config.TAG, ex);
        }
        catch (Exception closeEx)
        {
          Log.w (Config.TAG, closeEx);
        }
        continue;
      }
      
      try
      {
        req.close ();
        if (infoRead && env.connectionInfo.hasEnoughInfo())
          return;
      }
      catch (Exception ex)
      {
        Log.w (Config.TAG, ex);
      }
    }
    
    throw new IOException ("Cannot request connection info");
  }

  
  /**
   * Each packet is one type byte, a 4-byte big-endian length, then the payload. Type 2 payloads
   * are AES-decrypted and have their trailing padding removed. Decoded bytes wait in out_buffer,
   * starting at head for bufferSize bytes, and are handed out over later reads.
   */
  class SocketStream extends InputStream
  {
    private final static int S2C_PLAIN_PACKET = 1;    //unencrypted packet
    private final static int S2C_ENCRYPTED_PACKET = 2;//encrypted packet
    
    /**
     * Upper limit on a single packet's payload, checked before the payload is read.
     */
    private final static int BUFSIZE=140000;          //in/out buffers size
    
    private boolean closed = false;
    private NativeAES aes=null;         //handle to the AES Crypto Provider instance
    private byte[] oneByte={(byte)0x00};
    
    /**
     * Updated on successful reads, not on writes. The watchdog compares it against the timeout.
     */
    private volatile long lastSent=0;
    /**
     * Refreshed by the watchdog about once a second. Most reads copy it into lastSent, so the idle
     * time is measured with one-second resolution.
     */
    private volatile long now=0;
    /**
     * Set by the watchdog. The next checkClosed then closes the stream.
     */
    private volatile boolean interrupted=false;
    
    private long timeout=(60*1000); // default is 1min
    
    private byte[] in_buffer=new byte[BUFSIZE];
    private byte[] out_buffer=new byte[BUFSIZE];
    private int head=0;
    private int bufferSize=0;
    private boolean eof=false;
    private byte[] readBuf = new byte[4];
    
    private InputStream is;
    
    public SocketStream (InputStream is)
    {
      this.is = is;
      now=SystemClock.uptimeMillis();
      lastSent=now;
      
      // Watchdog that wakes every second. With a 60000 ms timeout and the last read at time t, a
      // check after t+60000 sets interrupted and exits. It also exits once the stream is closed.
      // The timeout is read on every pass, so setTimeout after construction still applies.
      new Thread()
      {
        public void run ()
        {
          try
          {
            while(!(closed || interrupted))
            {
              long time = SystemClock.uptimeMillis();
              
              if ((timeout > 0) && ((time-lastSent) > timeout)) 
              {
                interrupted=true;
                break;
              }
              else 
                now=time;
              
              Thread.sleep(1000);
            }
            
          }
          catch (InterruptedException e)
          {
            interrupted=true;
          }
        }
      }.start();
    }
    
    private void checkClosed () throws IOException
    {
      if(interrupted)
        close ();
      if(closed)
        throw new IOException ("closed");
    }
    
    
    /**
     * Only the cipher's key is used; it goes into NativeAES as a 256-bit decrypt key.
     */
    public void setCipher(Cipher c)
    {
      aes = new NativeAES();
      aes.setDecryptKey(c.getKey(), 256);
    }
    
    
    public void setTimeout(long timeout)
    {
      this.timeout=timeout; 
    }
    
    
    @Override
    public int read() throws IOException
    {
      // Unlike the array reads, this one stamps lastSent with the current time rather than with
      // now.
      checkClosed ();
      
      int val=readAndDecrypt(oneByte,0,1);
      
      if(val>0)
      {
        lastSent=SystemClock.uptimeMillis ();
        return oneByte[0]&0xff;
      }
      return -1; 
    }


    
    @Override
    public int available () throws IOException
    {
      checkClosed ();
      
      // Decoded bytes come first. Otherwise the raw socket count minus 5 header bytes is reported,
      // floored at 0: 12 raw bytes give 7 and 5 give 0. For encrypted packets this overstates the
      // payload, since padding is removed later.
      if(bufferSize>0)
        return bufferSize;
      
      int val=is.available ();
      
      if(val>5) val-=5;
      else val=0;
      
      if(val!=0)
        lastSent=now;
      
      return val;
    }
    
    
    @Override
    public void close () throws IOException
    {
      if(!closed)
      {
        closed = true;
        is.close ();
      }
    }

    
    @Override
    public int read(byte[] b) throws IOException
    {
      checkClosed ();
      
      int val=readAndDecrypt(b,0,b.length);
      
      if(val>0)
        lastSent = now;
      
      return val;
    }
    
    
    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
      checkClosed ();
      
      int val=readAndDecrypt(b,off,len);
      
      if(val>0)
        lastSent = now;
      
      return val;
    }
    
    
    /**
     * Returns at most one packet's worth per call: any buffered data is copied out, up to len
     * bytes, and the loop stops. With an empty buffer it reads the next packet and loops to copy
     * from it. A zero-length plain packet just leads to the next read. Once eof is set it stays
     * set, so every later call returns -1.
     */
    private int readAndDecrypt(byte[] b, int off, int len) throws IOException
    { 
      int result = 0;
      
      while((len>0) && (!eof))
      {
        if(bufferSize>0)
        {
          if(bufferSize<len)
            len=bufferSize;
          
          System.arraycopy(out_buffer, head, b, off, len);
          bufferSize-=len;
          result+=len;
          head+=len;
          break;
        }
           
        int readBytes;
        int packetType;
        
        try
        {
          int timeouts=100;
          
          // A type byte of 0 is retried up to 100 times at 10 ms intervals, about one second,
          // before it is treated as end of stream.
          for(;;)
          {
            packetType = is.read ();
            if(packetType!=0) break;
            if(--timeouts>0) 
              Thread.sleep (10);
            else
              break;
          }
        }
        catch (InterruptedException e)
        {
          packetType=-1;
        }
        
        if (packetType==0)
        {
          eof=true;
          Log.d(Config.TAG, "*** packetType == 0");
          break;
        }
        
        if (packetType<0)
        {
          eof=true;
          Log.d(Config.TAG, "*** packetType < 0");
          break;
        }
        
        if((packetType==S2C_PLAIN_PACKET) || 
            (packetType==S2C_ENCRYPTED_PACKET))
        {
          int packetSize=readInt(is);
          
          // Sizes are checked before reading, so a payload can never overrun in_buffer.
          if((packetSize<0) || (packetSize>BUFSIZE))
            throw new IOException("bad packet size");
          
          int pos=0;
          
          while(pos<packetSize)
          {
            try
            {
              int timeouts=100;
              
              // Same retry rule as the type byte: up to 100 zero-length reads, 10 ms apart, then
              // end of stream.
              for(;;)
              {
                readBytes=is.read(in_buffer,pos,packetSize - pos);
                if(readBytes!=0) break;
                if(--timeouts>0) 
                  Thread.sleep (10); //10 ms timeout for each attempt 
                else
                  break;
              }
            }
            catch (InterruptedException e)
            {
              readBytes=-1;
            } 

            if (readBytes<=0)
            {
              Log.d(Config.TAG, "*** readBytes == " + readBytes);
              eof=true;
              break;
            }
            pos+=readBytes;
          }
          
          if(eof)
            break;
            
          if(packetType==S2C_ENCRYPTED_PACKET)
          {
            if(aes==null)
              throw new IOException("aes is not set");
            
            if(packetSize==0)
              throw new IOException("bad packet size");
            
            if(!aes.decrypt(in_buffer, 0, out_buffer, 0, packetSize))
              throw new IOException("decrypting failed");
            
            // The last decrypted byte gives the padding length, which must lie between 1 and
            // packetSize-1. A 32-byte packet ending in 5 leaves 27 usable bytes.
            byte padding=out_buffer[packetSize-1];
            
            if((padding<=0) || (padding>=packetSize))
              throw new IOException("bad padding");
            
            packetSize-=padding;
          }
          else
          {
            System.arraycopy(in_buffer, 0, out_buffer, 0, packetSize);
          }
          
          head=0;
          bufferSize=packetSize;   
          
          continue;
        }
        
        throw new IOException("bad packet type");
      }
      
      if(result==0)
        return -1;
      
      return result;
    }
    
    
    /**
     * Collects 4 bytes in readBuf, allowing up to 100 empty reads 10 ms apart. It then assembles
     * them big-endian, so bytes 00 00 01 00 give 256. End of stream or too many empty reads throws
     * EOFException.
     */
    private int readInt(java.io.InputStream is) throws IOException
    {
      int result = 0;
      int size = 4;
      int timeouts = 100;
      
      for (;;)
      {
        int read = is.read(readBuf, result, size - result);
        if (read < 0)
          throw new EOFException ("EOF reading int");
        else if (read == 0)
        {
          if ((--timeouts) > 0)
            try
            {
              Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
            	Log.w (Config.TAG, e);
              throw new IOException("interrupted reading int");
            }
          else
            throw new EOFException ("connection closed reading int");
        }
        else
        {
          result += read;
          if (result >= size)
            break;
        }
      }
      
      return ((readBuf[0] & 0xFF) << 24) | ((readBuf[1] & 0xFF) << 16) | ((readBuf[2] & 0xFF) << 8)
          | (readBuf[3] & 0xFF);
    }
  }
}
