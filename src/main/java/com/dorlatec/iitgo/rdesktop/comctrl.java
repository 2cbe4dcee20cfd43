/*
 * Speaks an RFB-style remote desktop protocol over a stream that RD_STREAM supplies. The
 * constructor opens that stream on the activity's side through ActivityHolder. Each handshake
 * reader and writer after that (version, features mask, auth scheme, service message, client and
 * server init, monitor list) consumes or produces exactly one message, so they must run in the
 * order the peer sends and expects. After the handshake, readServerMessageType polls for server
 * messages, which the framebuffer, cut-text and cursor readers then decode. User input is encoded
 * into the shared eventBuf and sent through the synchronized write methods. Framebuffer size,
 * pixel format, the current update rectangle and the last requested region are fields shared by
 * these steps.
 */
package com.dorlatec.iitgo.rdesktop;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;

import com.dorlatec.iitgo.util.ConnectionInfo;
import com.dorlatec.iitgo.util.RDEnv;
import com.dorlatec.iitgo.vstream.RD_STREAM;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

// *****************************************************
// constants
// *****************************************************
public class comctrl {
  /**
   * With DEBUG at 0, the log calls guarded by DEBUG > 1 never run.
   */
  private static final int  DEBUG = 0;
  // defines some basic message identifiers

  // -- Client --> Server
  final int SetPixelFormat = 0;
  final int FixColourMapEntries = 1;
  final int SetEncodings = 2;
  final int FramebufferUpdateRequest = 3;
  final int KeyboardEvent = 4;
  final int PointerEvent = 5;
  final int ClientCutText = 6;
  /**
   * writeCtrlAltDel sends this value as a single byte, with no other fields.
   */
  final int KeyEventCtrlAltDel = 7;

  // Hextile subencoding mask bits
  final int HextileRaw = 1;
  final int HextileBackgroundSpecified = 2;
  final int HextileForegroundSpecified = 4;
  final int HextileAnySubrects = 8;
  final int HextileSubrectsColoured = 16;

  // -- Server --> Client
  static final int FramebufferUpdate = 0;
  static final int SetColourMapEntries = 1;
  static final int Bell = 2;
  static final int ServerCutText = 3;

  // defines authentication schemes
  static final int NoAuth = 1;
  static final int VncAuth = 2;

  // defines encoding schemes
  static final int EncodingRaw = 0;
  static final int EncodingCopyRect = 1;
  static final int EncodingRRE = 2;
  static final int EncodingCoRRE = 4;
  static final int EncodingHextile = 5;
  static final int EncodingZlib = 6;
  static final int EncodingTight = 7;
  
  // defines a few 'pseudo-encodings'
  static final int EncodingLastRect = -224;
  static final int EncodingNewFBSize = -223;
  static final int EncodingCompressLevel0 = -256;
  static final int EncodingQualityLevel0 = -32;
  static final int EncodingXCursor = -240;
  static final int EncodingRichCursor = -239;
  static final int rfbEncodingPointerPos = -232;

  static final byte rfbProtocolOscillator = 0x03;
  
  // RFB service types
  static final int rfbService = 0x10;
  static final int rfbAuth = 0x02;
  
  //Service Requests
  static final short rfbViewHostCursorFeature = 0x0002;
  static final short rfbInputEnabledFeature = 0x0800;
  static final short rfbKeepSessionAlways = 0x0002;
  
  //server capability
  static final int rfbAudioStreaming = 20;
  static final int rfbRemoteMic = 34;
  
  //service response
  static final int rfbOK = 0;
  static final int rfbNoAuth = 1;
  static final int rfbNoSuchUser = 3;
  static final int rfbVersionNotSupported = 4;
  static final int rfbFeatureDisabled = 5;
  static final int rfbFeatureInExclusiveUse = 6;
  static final int rfbFeatureInSharedUse = 7;
  
  static final int rfbDisconnect = 1;
  static final int rfbServerSessionTimeout = 2;
  static final int rfbServerUserLogOff = 3;
  static final int rfbServerSessionTimeoutWarning = 4;
  static final int rfbResizeFrameBuffer = 4;
  static final int rfbServerReconnect = 5;
  static final int rfbServerReboot = 6;
  
  static final int rfbUserSwitch = 21;
  
  // VNC authentication results
  static final int VncAuthOK = 0;
  static final int VncAuthFailed = 1;
  static final int VncAuthTooMany = 2;
  static final int VncAuthNotEnabled = 3;
  
  // TightVNC-specific
  static final int TightExplicitFilter = 0x04;
  static final int TightFill = 0x08;
  static final int TightJpeg = 0x09;
  static final int TightMaxSubencoding = 0x09;
  static final int TightMinToCompress = 12;
  static final int TightFilterCopy = 0x00;
  static final int TightFilterPalette = 0x01;
  static final int TightFilterGradient = 0x02;
  static final int ConnFailed = 0;

  /**
   * The click writers pass the literal masks 1 and 4, which equal these two constants.
   */
  private static final byte LEFT_MOUSE_BUTTON = 0x01;
  private static final byte RIGHT_MOUSE_BUTTON = 0x04;

  // modifier bits
  public static final int KEY_MOD_LEFT_CTRL   = 0x0100;
  /**
   * Each modifier has its own bit, so masks combine with OR. prepareModifierKeyEvents turns every
   * set Alt, Shift, Ctrl and Win bit into a key event. CAPS and SCROLL_LOCK are only reported by
   * decodeModifiers.
   */
  public static final int KEY_MOD_LEFT_SHIFT  = 0x0040;
  public static final int KEY_MOD_LEFT_ALT    = 0x0400;
  public static final int KEY_MOD_LEFT_WIN    = 0x1000;
  public static final int KEY_MOD_RIGHT_CTRL  = 0x0200;
  public static final int KEY_MOD_RIGHT_SHIFT = 0x0080;
  public static final int KEY_MOD_RIGHT_ALT   = 0x0800;
  public static final int KEY_MOD_RIGHT_WIN   = 0x2000;
  public static final int KEY_MOD_CAPS        = 0x4000;
  public static final int KEY_MOD_SCROLL_LOCK = 0x8000;
  
  // -- protocol specs
  final String versionMsgOrig = "RFB 009.000\n";
  /**
   * writeVersionMsg sends this string when asked for protocol 1, and versionMsgOrig for any other
   * value.
   */
  final String versionMsg01 = "RFB 009.002\n";

  int depth;
  
  String CL_COOKIE;
  /**
   * Built in init and handed to RD_STREAM.Init, which opens the connection.
   */
  RDEnv envDownStream = null;
  Options options;
  ConnectionInfo connectionInfo;

  render vc;
  public int    framebufferWidth;    // desktop (and the connection screen) width
  public int    framebufferHeight;   //             height
  int metaState = 0;  // keyboard meta state; -1 suppresses modifier key events
  /**
   * Set by readServerMask from the server's 4-byte feature bits.
   */
  int featuresMask = 0;

  /**
   * Becomes true once readServerInit has consumed the server init message.
   */
  boolean inNormalProtocol = false;

  boolean SpecMouseEvents = false;

  // the socket and i/o streams
  Socket sock;
  /**
   * close replaces these with streams that throw on every read or write.
   */
  DataInputStream is;
  OutputStream os;

  // server framebuffer parameters
  int bitsPerPixel;
  boolean trueColour;
  boolean bigEndian;
  int redMax, redShift;
  int greenMax, greenShift;
  int blueMax, blueShift;
  String desktopName;
  
  // info about current framebuffer update
  int updateNRects;
  /**
   * Overwritten by each readFramebufferUpdateRectHdr call, so they describe only the rectangle
   * just read.
   */
  int updateRectX, updateRectY, updateRectW, updateRectH, updateRectEncoding;
  int copyRectSrcX, copyRectSrcY;
  RD_STREAM stream;

  boolean bThrdStart=false;
  int iInit = 0;
  boolean userSwitched = false;
  
  /**
   * Runs init through performActionAndWait, so the constructor returns only after the stream is
   * open or has failed.
   */
  public comctrl(ActivityHolder activityHolder, render vc) throws IOException {
    
    this.activityHolder = activityHolder;
    this.vc = vc;
    
    // The anonymous Action cannot throw a checked exception, so any failure is parked in this
    // one-slot array and rethrown on the caller's thread.
    final Exception[] exception = new Exception[]{ null };
    activityHolder.performActionAndWait(new ActivityHolder.Action(this.activityHolder) {
      @Override
      public void perform(rdesktop activity) {
        try {
          init(activity);
        } catch (Exception e) {
          exception[0] = e;
        }
      }
    });
    if (exception[0] != null) {
      // IOException and RuntimeException are rethrown as they are. Any other exception becomes a
      // RuntimeException that carries only its text.
      if (exception[0] instanceof IOException) throw (IOException)exception[0];
      if (exception[0] instanceof RuntimeException) throw (RuntimeException)exception[0];
      throw new RuntimeException(exception[0].toString());
    }
  }
  
  ActivityHolder activityHolder;
  
  /**
   * Copies options and connection info from the activity, then configures an RDEnv and opens
   * RD_STREAM with it. is and os are valid only after this returns without throwing.
   */
  private void init(final rdesktop activity) throws Exception {
    options = activity.options;
    this.connectionInfo = activity.connectionInfo;
    ConnectionInfo connectionInfo = activity.connectionInfo;
    int nConnectionId = connectionInfo.mode;
    
    Log.d(Config.TAG, "Proto constructor start " );
    
    // The cookie is the current time in milliseconds as a decimal string, so two connections made
    // in the same millisecond get the same value.
    CL_COOKIE = Long.toString(System.currentTimeMillis());

    //create env.
    envDownStream = new RDEnv (
        null, 
        nConnectionId, 
        1L, 
        CL_COOKIE,
        connectionInfo.baseUrl, 
        connectionInfo.username
    );
    envDownStream.connectionInfo = connectionInfo;
    
    envDownStream.CHANNEL_TYPE = "SOCK_CHANNEL";
    envDownStream.bNoPragmaHeader = false;
    
    stream = new RD_STREAM();
    
    envDownStream._SECURE = true;
    envDownStream.encryptionAlgorithm = 31;
    envDownStream._CENTRAL_CHANNEL_TYPE = -2;

    // A failure in stream.Init is logged and always reaches the caller as an IOException. A non-IO
    // cause keeps only its toString text.
    try {
      stream.Init(
          activity.codeBase,
          envDownStream);
    } catch (Exception s) {
      Log.w(Config.TAG,s);
      if (s instanceof IOException) throw (IOException)s;
      throw new IOException(s.toString()); 
    }

    is = new DataInputStream(stream.GetInputStream());
    // Both streams come from the initialised RD_STREAM. The input side is wrapped in
    // DataInputStream so the readers can take big-endian shorts and ints directly.
    os = stream.GetOutputStream();
  }

  // -- Close the stream and replace the i/o streams by ones that always fail
  void close() {
    // A failure in the first try block is only logged, so the local streams are still closed in
    // the second block.
    Log.d(Config.TAG, getClass().getName() + ".close()");
    try {
      // This write goes to the raw output stream and bypasses the synchronized write methods.
      os.write(200);
      Thread.sleep(1000);
      stream.close();
    } catch (Exception e) { Log.w(Config.TAG,e); }
    try {
      if (is != null) is.close();
      if (os != null) os.close();
    } catch (IOException e) { Log.w(Config.TAG,e); }
    is = new DataInputStream(new InputStream() {

      @Override
      public int read() throws IOException {
        throw new IOException("Input stream is closed");
      }
    });
    // From here on, any later read or write by another method fails with IOException instead of
    // touching the closed stream.
    os = new OutputStream() {

      @Override
      public void write(int oneByte) throws IOException {
        throw new IOException("Output stream is closed");
      }
    };
  }

  // -- Write the data to the server
  synchronized void write(byte[] b, int off, int len) throws IOException {
    // All three write overloads lock on this object, so concurrent senders cannot interleave bytes
    // within one call. Any failure is logged and rethrown as a plain IOException("write").
    try {
      os.write(b, off, len);
    } catch (Exception e) {
      Log.w(Config.TAG,e);
      throw new IOException("write");
    }
  }
  synchronized void write(byte[] b) throws IOException {
    try {
      os.write(b);
    } catch (Exception e) {
      Log.w(Config.TAG,e);
      throw new IOException("write");
    }
  }
  
  // -- Write a single byte to the server
  synchronized void write(int i) throws IOException {
    try {
      os.write(i);
    } catch (Exception e) {
      Log.w(Config.TAG,e);
      throw new IOException("write");
    }
  }
	  
  /**
   * Flushes before and after the single byte so it leaves on its own. It writes to os directly
   * without the lock that the write methods hold.
   */
  void writeCtrlAltDel() throws IOException {
    os.flush();
    os.write(KeyEventCtrlAltDel);
    os.flush();
  }

  // -- Read the version message sent by the RFB server
  int readVersionMsg() throws IOException
  {
    // The reply starts with a 4-byte big-endian preamble length.
    int preambleLen = is.readInt();
    // With a non-zero preamble, only the bytes already available are drained and the length is
    // returned; no version string is parsed.
    if (preambleLen != 0)
    { is.readFully(new byte[is.available()]);
      return preambleLen;
    }
    // A zero preamble is followed by a 12-byte version string of the form "RFB ddd.ddd\n".
    byte[] b = new byte[12];
    is.readFully(b);
    // check for "RFB "
    if ( b[0]==82 && b[1]==70 && b[2]==66 && b[3]==32 &&
      // check for version and "\n" at the end
      b[4]>=48 && b[4]<=57 && b[5]>=48 && b[5]<=57 && b[6]>=48 && b[6]<=57
      && b[7]==46
      && b[8]>=48 && b[8]<=57 && b[9]>=48 && b[9]<=57 && b[10]>=48 && b[10]<=57
      && b[11]==10
    ){
      // Each digit's ASCII code minus 48 gives its value, so "RFB 009.002\n" yields serverMajor 9
      // and serverMinor 2.
      serverMajor = 100*(b[4]-48)+10*(b[5]-48)+b[6]-48;
      serverMinor = 100*(b[8]-48)+10*(b[9]-48)+b[10]-48;
    }
    else {
      // The 12 bytes are logged as text before rejecting the host.
      Log.d(Config.TAG, "Received version string: " + ConnectionInfo.array2String(b));
      throw new IOException("Host is not an RFB server");
    }
    return 0;
  }
  int serverMajor, serverMinor;
  
  // -- Write the client version message
  void writeVersionMsg(int protocolV) throws IOException {
    // getBytes uses the platform default charset, which makes no difference for these ASCII
    // strings.
    write(protocolV==1 ? versionMsg01.getBytes() : versionMsgOrig.getBytes());
  }

  /**
   * Reads one sub-protocol byte, one ignored byte and a 4-byte features mask. It can only switch
   * options off, never on. For example, mask 0x0802 keeps both input and host cursor, while 0x0002
   * disables input.
   */
  int readServerMask() throws IOException {
     int subProtocolVersion = is.readByte();
     int unused2 = is.readByte();
     // two bytes, then the 4-byte features mask
     featuresMask = is.readInt();     
     
     // Without the input feature bit, user input is disabled in options and in the renderer, if
     // there is one.
     if ( (featuresMask & rfbInputEnabledFeature) != rfbInputEnabledFeature ) {
       options.inputEnabled = false;
       if (vc != null) vc.enableInput(false);
      } 
     if ( (featuresMask & rfbViewHostCursorFeature) != rfbViewHostCursorFeature ) {
       options.hostCursorIsShowing  = false;
      } 

    // readByte is signed, so a sub-protocol byte of 0x80 or more comes back negative.
    return subProtocolVersion;
  }
  
  /**
   * Reads a 4-byte scheme number. 0 means refusal and is followed by a length-prefixed UTF-8
   * reason, which becomes the IOException message.
   */
  int readAuthScheme() throws IOException {
    int authScheme = is.readInt();
    if(authScheme == 0){
      // extract reason string
     int reasonLen = is.readInt();
      byte[] reason = readBytes(reasonLen);
      throw new IOException(stringFromBytes(reason));
    }
    // Only schemes 1, 2 and 3 are accepted; any other value ends the handshake.
    if (authScheme!=1 && authScheme!=2 && authScheme!=3) {
      throw new IOException("Unknown authentication scheme from RFB server " + authScheme);
    }
    return authScheme;
  }
  
  /**
   * Sends an 8-byte message: the service type 16 (equal to rfbService), the request type, addData
   * as a big-endian short, then four zero bytes. For example, addData 0x0800 gives bytes 2 and 3
   * the values 0x08 and 0x00.
   */
  void writeServiceMsg(byte type, short addData)  throws IOException {
    byte[] b = new byte[8];
    b[0]=16;
    b[1]= type;
    b[2]= (byte)((addData&0xFF00)>>8);
    b[3]= (byte)((addData&0xFF));
    write(b);
  }
  
  // -- Write a ClientInit message
  void writeClientInit() throws IOException {
    // ClientInit is a single byte: 1 to share the desktop, 0 otherwise.
    if (options.shareDesktop)
      write(1);
    else
      write(0);
  }

    // -- Read the server initialisation message
  void readServerInit() throws IOException {
    // Fields arrive in fixed order: width, height, bpp, depth, endian flag, true-colour flag,
    // three 16-bit maxima, three shift bytes, 3 padding bytes, then a length-prefixed name.
    framebufferWidth = is.readUnsignedShort();
    framebufferHeight = is.readUnsignedShort();
    bitsPerPixel = is.readUnsignedByte();
    depth = is.readUnsignedByte();
    bigEndian = (is.readUnsignedByte() != 0);
    trueColour = (is.readUnsignedByte() != 0);
    redMax = is.readUnsignedShort();
    greenMax = is.readUnsignedShort();
    blueMax = is.readUnsignedShort();
    redShift = is.readUnsignedByte();
    greenShift = is.readUnsignedByte();
    blueShift = is.readUnsignedByte();
    byte[] unused = new byte[3];
    is.readFully(unused);
    // readBytes rejects a negative length and reads the name in chunks. The name is decoded as
    // UTF-8.
    byte[] nameBytes = readBytes(is.readInt());
    desktopName = stringFromBytes(nameBytes);
    inNormalProtocol = true;

    // The monitor block is read right after server init, so the server must send it immediately
    // after the name.
    readMonitorInfo();
  }

  /**
   * Reads a monitor count followed by one rectangle per monitor, then hands the list to the
   * activity and waits until it has been applied.
   */
  void readMonitorInfo() throws IOException {
    // The count is the high byte of the short, so 0x0200 means 2 monitors and the low byte is
    // discarded.
    int monitors = is.readUnsignedShort() >> 8;
    final RectF[] list = new RectF[monitors];
    for (int mi = 0; mi < monitors; mi++) {
      // Each coordinate is read big-endian and then byte-swapped, so it arrives little-endian. For
      // example, the bytes 0x00 0x04 give 0x0004, which is swapped to 1024.
      int left = swap16IfLE(is.readUnsignedShort());
      int top = swap16IfLE(is.readUnsignedShort());
      int right = swap16IfLE(is.readUnsignedShort());
      int bottom = swap16IfLE(is.readUnsignedShort());
      list[mi] = new RectF(left, top, right, bottom);
    }

    activityHolder.performActionAndWait(new ActivityHolder.Action(activityHolder) {
      @Override
      public void perform(rdesktop activity) {
        int selectedMonitor;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        boolean prefsExist = (prefs != null);
        // The stored "monitor" preference, defaulting to 1, and the new list are published
        // together under monitorInfoLock so readers see a consistent pair.
        if (prefsExist) {
          synchronized(options.monitorInfoLock) {
            selectedMonitor = OptionsActivity.readIntPreference(prefs, "monitor", 1);
            options.selectedMonitor = selectedMonitor;
            options.monitorList = list;
          }
        }
        // Runs even when prefs is null, using whatever selectedMonitor options already holds.
        options.setMonitor(vc, options.selectedMonitor);
      }
    });
  }

  /**
   * Only updates the stored size. With readMonitors true, it also consumes a monitor block from
   * the stream, so that flag must match what the server sent.
   */
  void setFramebufferSize(int width, int height, boolean readMonitors) throws IOException {
    this.framebufferWidth = width;
    this.framebufferHeight = height;
    
    if (readMonitors) {
      readMonitorInfo();
    }
  }

  int readServerMessageType() throws IOException {
    // poll for new data with a growing sleep; -2 if nothing arrived
    int tries=100, sleepTime=1;
    // Sleeps run 1, 2, … 49 ms and then stay at 50 ms, which gives about 3.8 s of sleeping over
    // 100 tries before -2 is returned. An interrupt ends the wait with an IOException.
    while (tries-- > 0) {
      if (is.available() > 0) return is.read();
      try { Thread.sleep(sleepTime); } catch (InterruptedException e) { Log.w(Config.TAG,e);throw new IOException(e.toString()); }
      if (sleepTime < 50) sleepTime++;
    }
    return -2;
  }

  // -- Read a FramebufferUpdate message
  void readFramebufferUpdate() throws IOException {
    // The message-type byte has already been consumed by readServerMessageType, so this reads a
    // padding byte and then the rectangle count.
    is.readByte(); // padding
    updateNRects = is.readUnsignedShort();
  }

  // -- Read the header of a single rectangle in a FramebufferUpdate message
  boolean wereZlibUpdates = false;
  /**
   * Reads one 12-byte rectangle header. wereZlibUpdates latches to true on the first Zlib or Tight
   * rectangle and is never cleared here.
   */
  void readFramebufferUpdateRectHdr() throws IOException {
    updateRectX = is.readUnsignedShort();
    updateRectY = is.readUnsignedShort();
    updateRectW = is.readUnsignedShort();
    updateRectH = is.readUnsignedShort();
    updateRectEncoding = is.readInt();
    if (updateRectEncoding==EncodingZlib || updateRectEncoding==EncodingTight) wereZlibUpdates = true;
    // The LastRect and NewFBSize pseudo-encodings skip the bounds check. Any other rectangle must
    // fit the current framebuffer: at width 1024, x=1000 with w=30 reaches 1030 and throws.
    if (updateRectEncoding == EncodingLastRect ||
        updateRectEncoding == EncodingNewFBSize) {
    } else {
      // sanity
      if (
          updateRectX + updateRectW > framebufferWidth ||
          updateRectY + updateRectH > framebufferHeight
      ) {
        throw new IOException(
            "Framebuffer update rectangle too large: " +
            updateRectW + "x" + updateRectH + " at (" +
            updateRectX + "," + updateRectY + ")"
        );
      }
    }
  }
  /**
   * Reads the source position of a CopyRect rectangle, after its header.
   */
  void readCopyRect() throws IOException {
    copyRectSrcX = is.readUnsignedShort();
    copyRectSrcY = is.readUnsignedShort();
  }
    
  // -- Read server cut text
  String readServerCutText() throws IOException {
    // Three padding bytes come before the 4-byte length of the UTF-8 text.
    byte[] unused = new byte[3];
    is.readFully(unused);
    byte[] bytes = readBytes(is.readInt());
    return stringFromBytes(bytes);
  }

  // -- Read len bytes from the server, growing the buffer as data arrives
  private byte[] readBytes(int len) throws IOException {
    // A length of 0 returns an empty array without reading.
    if (len < 0) throw new IOException("Invalid length from RFB server: " + len);
    // The buffer grows as bytes arrive and is allocated in chunks of at most 8192 bytes, so a huge
    // length from the server is not allocated up front. A stream that ends early raises
    // EOFException.
    ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(len, 8192));
    byte[] chunk = new byte[Math.min(len, 8192)];
    while (len > 0) {
      int n = is.read(chunk, 0, Math.min(len, chunk.length));
      if (n < 0) throw new EOFException();
      out.write(chunk, 0, n);
      len -= n;
    }
    return out.toByteArray();
  }

  // -- Read a 'CompactLen' (as used in the TightVNC encoding)
  int readCompactLen() throws IOException {
    // Each of the first two bytes carries 7 value bits, plus a continuation flag in its top bit.
    // The third byte adds 8 bits. For example, 0x81 0x01 gives 1 | (1<<7) = 129, and the maximum
    // is 2^22-1.
    int b = is.readUnsignedByte();
    int n = b & 0x7F;
    if ((b & 0x80)!=0) {
      b = is.readUnsignedByte();
      n |= (b & 0x7F) << 7;
      if ((b & 0x80)!=0) {
        n |= (is.readUnsignedByte() & 0xFF) << 14;
      }
    }
    return n;
  }

  // -- Read an XCursor shape as two RGB565 bitmaps: b[0] the pixels, b[1] the mask
  boolean _readCursorShape(int w, int h, Bitmap[] b) throws IOException {
    // The first RGB triple is used for clear bits and the second for set bits. Both the colour
    // plane and the mask plane have (w+7)/8 bytes per row, most significant bit first.
    int x, y;
    short[] rgb = new short[w * h];
    byte[] rgb2 = new byte[6];
    is.readFully(rgb2);
    short s0 = render.makeRGB16(rgb2[0], rgb2[1], rgb2[2]);
    short s1 = render.makeRGB16(rgb2[3], rgb2[4], rgb2[5]);
    short[] c = new short[] { s0, s1 };

    // Rows are padded to whole bytes. For example, w=10 uses 2 bytes per row.
    int bytesPerRow0 = (w + 7) / 8;
    byte[] b0 = new byte[bytesPerRow0 * h];
    is.readFully(b0);

    // convert XCursor bits to RGB16
    int k0 = 0;
    // For each row, the full bytes are expanded first. The second loop then takes the top w%8 bits
    // of the partial byte; with w=10 that is bits 7 and 6. When w%8 is 0, that loop runs from 7
    // down to 8 and does nothing.
    for (y=0; y<h; y++) {
      for (x=0; x<w / 8; x++) {
        byte b00 = b0[y*bytesPerRow0+x];
        for (int t=7; t>=0; t--) {
          rgb[k0++]=c[ (b00>>>t) & 1];
        }
      }
      // this fixes the last Byte
      for (int t=7; t>=8-w%8; t--) {
        rgb[k0++] = c[(b0[y*bytesPerRow0+x] >>> t) & 1];
      }
    }

    // The mask plane reuses b0 because it has the same size as the colour plane.
    is.readFully(b0);

    short[] rgb__ = new short[w * h];
    // Set mask bits become the RGB565 value of (255,0,255); clear bits become 0.
    short xMask = render.makeRGB16(255, 0, 255);
    int k = 0;
    for (y=0; y<h; y++) {
      for (x=0; x<w / 8; x++) {
        byte b00 = b0[y*bytesPerRow0+x];
        for (int t=7; t>=0; t--) {
          rgb__[k++]= ((b00>>>t)&1)!=0 ?xMask :0;
        }
      }
      for (int t=7; t>=8-w%8; t--) {
        rgb__[k++]= ((b0[y*bytesPerRow0+x]>>>t)&1)!=0 ?xMask :0;
      }
    }

    // The 16-bit arrays are copied straight into RGB_565 bitmaps, one short per pixel.
    ShortBuffer sb = ShortBuffer.wrap(rgb);
    Bitmap bmc = Bitmap.createBitmap(w,h,Bitmap.Config.RGB_565);
    bmc.copyPixelsFromBuffer(sb);
    b[0] = bmc;

    ShortBuffer sb_ = ShortBuffer.wrap(rgb__);
    Bitmap bmm_ = Bitmap.createBitmap(w,h,Bitmap.Config.RGB_565);
    bmm_.copyPixelsFromBuffer(sb_);
    b[1] = bmm_;
    
    return true;
  }

  /**
   * Reused across rich-cursor reads and grown only when a larger shape arrives.
   */
  private byte[] cursorShapeBuffer = null;
  
  Bitmap readRichCursorShape(int w, int h, int scanLine) throws IOException {
    if (w <= 0 || h <= 0) return null;
    // The pixel data takes w*h*scanLine bytes, followed by a 1-bit mask with whole-byte rows. For
    // example, 32x32 with scanLine 4 gives 4096+128 = 4224 bytes.
    int size = (w * h) * scanLine + (((w+7) / 8) * h);
    if (cursorShapeBuffer==null || cursorShapeBuffer.length<size)
      cursorShapeBuffer = new byte[size];
    is.readFully(cursorShapeBuffer, 0, size);
    Bitmap cur = Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_8888);
    // The native routine fills the bitmap. On failure, the bitmap is recycled and null is
    // returned, but the shape's bytes have still been consumed.
    if (convertRichCursorShape(cursorShapeBuffer, w, h, scanLine, cur)) return cur;
    cur.recycle();
    return null;
  }
  
  /**
   * Returns null for empty sizes without reading anything. Otherwise it reads 6 colour bytes, then
   * a colour bit plane and a mask bit plane of the same size, and builds an ARGB bitmap.
   */
  Bitmap readXCursorShape(int w, int h) throws IOException {
    if (w <= 0 || h <= 0) return null;
    int x, y;
    int[] rgb = new int[w * h];
    byte[] rgb2 = new byte[6];
    is.readFully(rgb2);
    int[] c = new int[2];
    // A set bit selects the first triple, so the indexes are reversed compared with
    // _readCursorShape.
    c[1] = render.makeRGB(rgb2[0], rgb2[1], rgb2[2]); //foreground color
    c[0] = render.makeRGB(rgb2[3], rgb2[4], rgb2[5]); //background color

    int bytesPerRow0 = (w + 7) / 8;
    byte[] b0 = new byte[bytesPerRow0 * h];
    is.readFully(b0);

    // convert XCursor bits to RGB
    int k0 = 0;
    // Rows are handled the same way as in _readCursorShape: full bytes first, then the top w%8
    // bits of the padded last byte.
    for (y=0; y<h; y++) {
      for (x=0; x<w / 8; x++) {
        byte b00 = b0[y*bytesPerRow0+x];
        for (int t=7; t>=0; t--) {
          rgb[k0++] = c[(b00>>>t) & 1];
        }
      }
      // this fixes the last Byte
      for (int t=7; t>=8-w%8; t--) {
        rgb[k0++] = c[(b0[y*bytesPerRow0+x] >>> t) & 1];
      }
    }

    is.readFully(b0);

    // apply the mask as alpha channel
    int k = 0;
    for (y=0; y<h; y++) {
      for (x=0; x<w / 8; x++) {
        byte b00 = b0[y*bytesPerRow0+x];
        for (int t=7; t>=0; t--) {
          // Set mask bits make the pixel opaque (alpha 0xff). Clear bits zero the alpha channel
          // and keep the RGB.
          if (((b00>>>t)&1)!=0) rgb[k++] |= 0xff000000;
          else rgb[k++] &= 0xffffff;
        }
      }
      for (int t=7; t>=8-w%8; t--) {
        if (((b0[y*bytesPerRow0+x]>>>t)&1)!=0) rgb[k++] |= 0xff000000;
        else rgb[k++] &= 0xffffff;
      }
    }
    IntBuffer bi = IntBuffer.wrap(rgb);
    Bitmap bmc = Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_8888);
    bmc.copyPixelsFromBuffer(bi);
    return bmc;
  }

  /**
   * Write position in eventBuf. Each public writer resets it to 0, prepares its events, and sends
   * bytes 0 to eventBufLen-1.
   */
  private int eventBufLen;
  /**
   * Holds the bytes of one input action: 8 bytes per key event and 6 per pointer event. Several
   * writers lock on it.
   */
  private byte[] eventBuf = new byte[72];
  private int pointerMask = 0;

  /**
   * Lists the set modifiers in a fixed order (Alt, Shift, Ctrl, Win, CAPS), joined by '+'. For
   * example, 0x0440 gives "AltL+ShiftL". Scroll lock is not listed.
   */
  String decodeModifiers(int modifiers) {
    StringBuffer buf = new StringBuffer();
    if ((modifiers & KEY_MOD_LEFT_ALT) != 0)
      buf.append("+AltL");
    if ((modifiers & KEY_MOD_RIGHT_ALT) != 0)
      buf.append("+AltR");
    if ((modifiers & KEY_MOD_LEFT_SHIFT) != 0)
      buf.append("+ShiftL");
    if ((modifiers & KEY_MOD_RIGHT_SHIFT) != 0)
      buf.append("+ShiftR");
    if ((modifiers & KEY_MOD_LEFT_CTRL) != 0)
      buf.append("+CtrlL");
    if ((modifiers & KEY_MOD_RIGHT_CTRL) != 0)
      buf.append("+CtrlR");
    if ((modifiers & KEY_MOD_LEFT_WIN) != 0)
      buf.append("+WinL");
    if ((modifiers & KEY_MOD_RIGHT_WIN) != 0)
      buf.append("+WinR");
    if ((modifiers & KEY_MOD_CAPS) != 0)
      buf.append("+CAPS");
    // Each name is appended with a leading '+', so substring(1) drops only the first one.
    if (buf.length() == 0) return "(no modifiers)";
    return buf.substring(1);
  }
  
  /**
   * The fallback string is returned only if the UTF-8 charset cannot be found.
   */
  private static String stringFromBytes(byte[] bts) {
    try {
      return new String(bts, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      Log.w(Config.TAG,e);
      return "(stringFromBytes failed)";
    }
  }
  
  // JNI functions
  private static native boolean convertRichCursorShape(byte[] buffer, int width, int height, int scanLine, Bitmap target);

  // ----------------------------------
  // KEYBOARD HANDLING
  // ----------------------------------
  
  private void prepareKeyEvent(int keyCode, final boolean down)  throws IOException {
    if (DEBUG > 1) Log.d(Config.TAG, "prepareKeyEvent: 0x" + Integer.toHexString(keyCode) + " " + (down?"down":"up"));
    // Appends an 8-byte key event: type 4, the down flag, two zero bytes, then the keysym as a
    // big-endian int.
    eventBuf[eventBufLen++] = (byte)KeyboardEvent;
    eventBuf[eventBufLen++] = (byte)(down?1:0);
    eventBuf[eventBufLen++] = 0; // padding
    eventBuf[eventBufLen++] = 0;
    eventBuf[eventBufLen++] = (byte)(keyCode >> 24);
    eventBuf[eventBufLen++] = (byte)(keyCode >> 16);
    eventBuf[eventBufLen++] = (byte)(keyCode >> 8);
    eventBuf[eventBufLen++] = (byte)(keyCode);
  }

  /**
   * Uses the current metaState, so a value of -1 adds no modifier events.
   */
  private void prepareModifierKeyEvents(KeyEvent keyEvent) throws IOException {
    prepareModifierKeyEvents(keyEvent, metaState);
  }

  // the event's own meta state is added only for letters, digits and keysyms
  private void prepareModifierKeyEvents(KeyEvent keyEvent, int modifiers) throws IOException {
    // -1 means modifier events are suppressed, as the Alt-code path in writeKeyEvent relies on.
    if (modifiers == -1) return;
    int keyCode = keyEvent.getKeyCode();
    // The event's own meta bits count only when the key code lies in the ASCII letter or digit
    // range or in 0xFF00 to 0xFFFF.
    boolean addEventMeta = (keyCode >= 97 && keyCode <= 122) || (keyCode >= 65 && keyCode <= 90)
        || (keyCode >= 48 && keyCode <= 57) || (keyCode >= 0xFF00 && keyCode <= 0xFFFF);
    // the platform's Shift bits are the client's; its Ctrl and Alt bits are turned into the client's
    int meta = keyEvent.getMetaState();
    // A right-side Ctrl or Alt wins over the generic bit, so only one of left or right is set for
    // each of these modifiers.
    int eventMeta = (meta & KeyEvent.META_SHIFT_MASK)
        | ((meta & KeyEvent.META_CTRL_RIGHT_ON) != 0 ? KEY_MOD_RIGHT_CTRL : (meta & KeyEvent.META_CTRL_ON) != 0 ? KEY_MOD_LEFT_CTRL : 0)
        | ((meta & KeyEvent.META_ALT_RIGHT_ON) != 0 ? KEY_MOD_RIGHT_ALT : (meta & KeyEvent.META_ALT_ON) != 0 ? KEY_MOD_LEFT_ALT : 0);
    // The up or down direction comes from the event's action. Any action other than DOWN is
    // treated as a release.
    prepareModifierKeyEvents(addEventMeta ? modifiers | eventMeta : modifiers,
        keyEvent.getAction() == KeyEvent.ACTION_DOWN);
  }
	  
  // -- Prepare key events for all modifiers set in the mask
  private void prepareModifierKeyEvents(int modifiers, final boolean down)  throws IOException {
    // Modifiers are emitted in the same order (Alt, Shift, Ctrl, Win) for both press and release;
    // the release order is not reversed.
    modifiers = correctModifiers(modifiers);
    // Each set bit becomes the matching keysym: 0xffe9/0xffea for left/right Alt, 0xffe1/0xffe2
    // for Shift, 0xffe3/0xffe4 for Ctrl, and 0xffe7/0xffe8 for Win.
    if ((modifiers & KEY_MOD_LEFT_ALT) == KEY_MOD_LEFT_ALT)   prepareKeyEvent(0xffe9, down);
    if ((modifiers & KEY_MOD_RIGHT_ALT) == KEY_MOD_RIGHT_ALT)   prepareKeyEvent(0xffea, down);
    if ((modifiers & KEY_MOD_LEFT_SHIFT) == KEY_MOD_LEFT_SHIFT) prepareKeyEvent(0xffe1, down);
    if ((modifiers & KEY_MOD_RIGHT_SHIFT) == KEY_MOD_RIGHT_SHIFT) prepareKeyEvent(0xffe2, down);
    if ((modifiers & KEY_MOD_LEFT_CTRL) == KEY_MOD_LEFT_CTRL) prepareKeyEvent(0xffe3, down);
    if ((modifiers & KEY_MOD_RIGHT_CTRL) == KEY_MOD_RIGHT_CTRL) prepareKeyEvent(0xffe4, down);
    if ((modifiers & KEY_MOD_LEFT_WIN) == KEY_MOD_LEFT_WIN) prepareKeyEvent(0xffe7, down);
    if ((modifiers & KEY_MOD_RIGHT_WIN) == KEY_MOD_RIGHT_WIN) prepareKeyEvent(0xffe8, down);
    
  }
  /**
   * Swaps the two low bytes every time it is called. For example, 0x0102 becomes 0x0201.
   */
  private static int swap16IfLE(int s) {
    s = s & 0xffff;
    s = (s >> 8) | (s << 8);
    return s & 0xffff;
  }
  /**
   * Maps five specific characters to fixed codes and leaves all others unchanged. For example, '€'
   * becomes 0x80, which writeKeyEvent later types as Alt 0128.
   */
  private char unicode2ansi(char w) {
    switch (w) {
      case '\u03c0':
        return (char)0xb6;
      case '\u20ac':
        return (char)0x80;
      case '\u2122':
        return (char)0x99;
      case '\u2022':
        return (char)0x95;
      case (char)0xffe6:
        return '\\';
    }
    return w;
  }

  private static String decodeAction(int action) {
    return "";
  }
  /**
   * A pure bit adjustment. If bit 0x02 is set while bits 0x10 and 0x20 are clear, 0x10 is added
   * (0x02 becomes 0x12). If bit 0x01 is set without 0x40 or 0x80, left Shift (0x40) is added, so a
   * generic Shift bit still produces a Shift key event.
   */
  private int correctModifiers(int modifiers) {
    if ((modifiers & 50) == 2) {
      modifiers |= 0x10;
    }
    if ((modifiers & 0xC1) == 1) {
      modifiers |= KEY_MOD_LEFT_SHIFT;
    }
    return modifiers;
  }

  /**
   * Sends the left-button press and release in one write, wrapped in modifier presses and releases
   * unless metaState is -1.
   */
  void writeMouseClickEvent(int x, int y) throws IOException {
    synchronized (eventBuf) {
      eventBufLen = 0;
      // metaState is read once, so the modifier presses and releases in this click use the same
      // mask.
      int mod = metaState;
      if (mod != -1) prepareModifierKeyEvents(mod, true );
      preparePointerEvent(x, y, (byte)1);
      preparePointerEvent(x, y, false);
      if (mod != -1) prepareModifierKeyEvents(mod, false);
      write(eventBuf, 0, eventBufLen);
    }
  }
  private void preparePointerEvent(int x,int y,boolean down) {
    preparePointerEvent(x, y, (byte)(down?1:0));
  }
  /**
   * Appends a 6-byte pointer event: type 5, the button mask, then x and y as big-endian 16-bit
   * values. For example, x=1025 gives 0x04 0x01.
   */
  private void preparePointerEvent(int x,int y,byte mask) {
      eventBuf[eventBufLen++] = 5;
      eventBuf[eventBufLen++] = mask;
      eventBuf[eventBufLen++] = (byte)((x >> 8) & 0xff);
      eventBuf[eventBufLen++] = (byte)(x & 0xff);
      eventBuf[eventBufLen++] = (byte)((y >> 8) & 0xff);
      eventBuf[eventBufLen++] = (byte)(y & 0xff);
  }
  /**
   * Two left-button press/release pairs go out in one write, with no modifier events.
   */
  void writeMouseDoubleClickEvent(int x, int y) throws IOException {
    synchronized (eventBuf) {
      eventBufLen = 0;
      preparePointerEvent(x, y, (byte)1);
      preparePointerEvent(x, y, false);
      preparePointerEvent(x, y, (byte)1);
      preparePointerEvent(x, y, false);
      write(eventBuf, 0, eventBufLen);
    }
  }

  /**
   * Sends a move with no buttons held.
   */
  void writePointerEvent(int x,int y) throws IOException {
    writePointerEvent(x, y, false);
  }
  
  void writePointerEvent(int x,int y,boolean down) throws IOException {
    synchronized (eventBuf) {
      eventBufLen = 0;
      preparePointerEvent(x, y, down);
      write(eventBuf, 0, eventBufLen);
    }
  }
  
  /**
   * Mask 4 presses the right button, and the second event releases it.
   */
  void writeRightMouseClickEvent(int x,int y) throws IOException {
    synchronized (eventBuf) {
      eventBufLen = 0;
      preparePointerEvent(x, y, (byte)4);
      preparePointerEvent(x, y, false);
      write(eventBuf, 0, eventBufLen);
    }
  }
  
  /**
   * Turns a platform key event into characters or a control key, then delegates to the private
   * writeKeyEvent. A Delete keysym with Ctrl and Alt both held in metaState sends the Ctrl-Alt-Del
   * byte instead.
   */
  void writeKeyEvent(KeyEvent keyEvent) throws IOException {
    int keyCode = keyEvent.getKeyCode();
    char[] convertChar = null;
    boolean processKeyEvent;
    // A multi-character event with no key code carries its text in getCharacters. If that text is
    // null, convertChar stays null and the private writer logs and drops the event.
    if (keyCode == KeyEvent.KEYCODE_UNKNOWN && keyEvent.getAction() == KeyEvent.ACTION_MULTIPLE) 
    {
      String chars= keyEvent.getCharacters();
      if (chars != null) convertChar = chars.toCharArray();
      processKeyEvent = true;
    } 
    else 
    {
     // Only the Shift bits of metaState are added to the event's own meta state, and none are
     // added when metaState is -1.
     int mod = keyEvent.getMetaState() | (((metaState == -1) ?(0) :(metaState))&(KEY_MOD_RIGHT_SHIFT|KEY_MOD_LEFT_SHIFT));
     if (keyEvent.getKeyCode() == 0xFFFF && (metaState & (KEY_MOD_LEFT_ALT | KEY_MOD_RIGHT_ALT)) !=0  && 
         (metaState & (KEY_MOD_LEFT_CTRL | KEY_MOD_RIGHT_CTRL)) !=0) {
       writeCtrlAltDel();
       processKeyEvent = false;
     }
     else 
     {
       // A result of 0 means the key produces no character, so convertChar stays null and the key
       // is handled as a control key by its code.
       int nChar = keyEvent.getUnicodeChar(mod);
       if (nChar != 0) {
         // Code points above 0xFFFF become a surrogate pair. An invalid value becomes a single
         // '?'.
         if (nChar > 0xFFFF) {
           try {
             convertChar = Character.toChars(nChar);
           } catch (IllegalArgumentException e) {
             convertChar = new char[]{'?'};
           }
         } else {
           char c = (char)nChar;
           // With Shift in mod, a lowercase ASCII letter is uppercased by subtracting 0x20, so 'q'
           // becomes 'Q'.
           if ((mod & (KEY_MOD_LEFT_SHIFT | KEY_MOD_RIGHT_SHIFT)) != 0 && c >= 'a' && c <= 'z')
             c -= 0x20;
           convertChar = new char[]{ c };
         }
       }
       processKeyEvent = true;
     }
    }  
  
    if (processKeyEvent)
    {
      // a single non-ASCII char is sent on key up only, as a MULTIPLE event
      if (convertChar != null && convertChar.length == 1 && convertChar[0] > 0x7f) 
      { 
        // The press of a single non-ASCII character is dropped. The release is rebuilt as a
        // MULTIPLE event carrying that character, so the character is sent only once.
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) return;
        if (keyEvent.getAction() == KeyEvent.ACTION_UP)
          keyEvent = new KeyEvent(keyEvent.getEventTime(), String.valueOf(convertChar), keyEvent.getDeviceId(), 0);
        convertChar[0] = unicode2ansi(convertChar[0]);
      }

      // Any other action on a non-ASCII character keeps its original event but still gets the
      // unicode2ansi mapping.
      writeKeyEvent(convertChar, keyEvent);
    }
  }
  
  private void writeKeyEvent(char[] c, KeyEvent keyEvent) throws IOException {
    int keyCode = keyEvent.getKeyCode();
    int action = keyEvent.getAction();
    // Returns early when there is neither a real key code on a non-MULTIPLE event nor any
    // character to send.
    if (!((keyCode != KeyEvent.KEYCODE_UNKNOWN && action != KeyEvent.ACTION_MULTIPLE)
      || (c != null && c.length != 0))) {
      Log.d(Config.TAG, " -- unknown key pressed (no chars)");
      return;
    }
    // A MULTIPLE event is expanded into a press and release for each character, using synthetic
    // events whose key code is unknown, so each one reaches the character path below.
    if (action== KeyEvent.ACTION_MULTIPLE) {
      // send every char as KeyDown & KeyUp event
      long time = keyEvent.getEventTime();
      boolean ascii = true;
      for (char cc: c) {
        if (cc >= 0 && cc <= 255 && !Character.isHighSurrogate(cc)) continue;
        ascii = false;
        break;
      }
      // Characters 128 to 255 are typed as Alt plus a keypad code. Characters beyond 255 make the
      // whole string non-ASCII, and then no key events are written here.
      if (ascii) {
        KeyEvent kEvent = new KeyEvent(time, "", keyEvent.getDeviceId(), 0);
        KeyEvent alt = new KeyEvent(time, time, KeyEvent.ACTION_DOWN, 0xffe9, 0, 0, keyEvent.getDeviceId(), 0);
        KeyEvent altUp = KeyEvent.changeAction(alt, KeyEvent.ACTION_UP);
        char[] cb = new char[1];
        for (int i=0;i<c.length;i++) {
          cb[0] = c[i];
          if (cb[0] >127) {
            // Alt + decimal code on the numeric keypad
            int oldMetaState = this.metaState;
            // Setting metaState to -1 keeps the synthetic Alt and digit events free of extra
            // modifiers. The finally block restores the value even if a write fails.
            this.metaState = -1;
            try {
              writeKeyEvent(null,alt);
              // A leading 0 is added, and each digit is shifted by 0xff80 into a keypad keysym.
              // For example, 233 becomes "0233", which is sent as 0xffb0, 0xffb2, 0xffb3, 0xffb3
              // between Alt down and Alt up.
              String code = "0"+Integer.toString(cb[0]);
              for (int ic=0;ic<code.length();ic++) {
                cb[0] = (char)(    code       .charAt(ic)+0xff80);  // '0' -> 0xFFB0
                writeKeyEvent(cb, KeyEvent.changeAction(kEvent, KeyEvent.ACTION_DOWN));
                writeKeyEvent(cb, KeyEvent.changeAction(kEvent, KeyEvent.ACTION_UP));
              }
              writeKeyEvent(null,altUp);
            } finally {
              this.metaState = oldMetaState;
            }
          } else {
            // ASCII characters are sent as their own code, since sym falls back to c2 below.
            writeKeyEvent(cb, KeyEvent.changeAction(kEvent, KeyEvent.ACTION_DOWN));
            writeKeyEvent(cb, KeyEvent.changeAction(kEvent, KeyEvent.ACTION_UP));
          }
        }
      } else {
        if (DEBUG > 1) {
          StringBuffer sb = new StringBuffer();
          for (char cs: c)
            sb.append(" 0x").append(Integer.toHexString(cs));
          Log.d(Config.TAG," -- will cut & paste: " + sb.toString());
        }
      }
      return;
    }
    // c2 is the single character's code, or -1 when there is no character or more than one.
    int c2 = (c != null && c.length == 1) ? (c[0] & 0xffff) : -1;
    int sym;
    switch (keyCode) {
      case KeyEvent.KEYCODE_TAB:
        sym = 0xFF09; break;
      case KeyEvent.KEYCODE_INSERT:
        sym = 0xFF63; break;
      case KeyEvent.KEYCODE_ENTER:
        sym = 0xFF0D; break;
      case KeyEvent.KEYCODE_DEL:
        sym = 0xFF08; break;
      case KeyEvent.KEYCODE_PAGE_UP:
        sym = 0xFF55; break;
      case KeyEvent.KEYCODE_PAGE_DOWN:
        sym = 0xFF56; break;
      case KeyEvent.KEYCODE_ESCAPE:
        sym = 0xFF1B; break;
      case KeyEvent.KEYCODE_FORWARD_DEL:
        sym = 0xFFFF; break;
      case KeyEvent.KEYCODE_DPAD_UP:
        sym = 0xFF52; break;
      case KeyEvent.KEYCODE_DPAD_DOWN:
        sym = 0xFF54; break;
      case KeyEvent.KEYCODE_DPAD_LEFT:
        sym = 0xFF51; break;
      case KeyEvent.KEYCODE_DPAD_RIGHT:
        sym = 0xFF53; break;
        // fkeys
      case KeyEvent.KEYCODE_F1:
        sym = 0xFFBE; break;
      case KeyEvent.KEYCODE_F2:
        sym = 0xFFBF; break;
      case KeyEvent.KEYCODE_F3:
        sym = 0xFFC0; break;
      case KeyEvent.KEYCODE_F4:
        sym = 0xFFC1; break;
      case KeyEvent.KEYCODE_F5:
        sym = 0xFFC2; break;
      case KeyEvent.KEYCODE_F6:
        sym = 0xFFC3; break;
      case KeyEvent.KEYCODE_F7:
        sym = 0xFFC4; break;
      case KeyEvent.KEYCODE_F8:
        sym = 0xFFC5; break;
      case KeyEvent.KEYCODE_F9:
        sym = 0xFFC6; break;
      case KeyEvent.KEYCODE_F10:
        sym = 0xFFC7; break;
      case KeyEvent.KEYCODE_F11:
        sym = 0xFFC8; break;
      case KeyEvent.KEYCODE_F12:
        sym = 0xFFC9; break;
      default:
        // key codes in this range are already keysyms
        if (keyCode >= 0xF000 && keyCode <= 0xFFFF) sym = keyCode;
        else sym = c2;
    }
    // A key with no mapping and no single character is logged and sends nothing.
    if (sym == -1) {
      Log.d(Config.TAG, " -- unknown control key: 0x" + Integer.toHexString(keyCode));
      return;
    }
    int mods = metaState;
    // With domobile set, uppercase letters and the listed symbols get left Shift added when
    // metaState holds no Shift. indexOf(int) matches sym as a character code.
    if (Config.domobile && ((sym>=65 && sym<=90) || "~!@#$%^&*()_+".indexOf(sym) != -1) && (mods & (KEY_MOD_LEFT_SHIFT | KEY_MOD_RIGHT_SHIFT)) == 0) {
      mods |= KEY_MOD_LEFT_SHIFT;
    }
    // F10: modifiers are released separately after a short delay
    boolean delayedRelease = sym == 0xFFC7;

    // This path fills eventBuf without locking it. The write call below still serialises the
    // actual send.
    eventBufLen = 0;
    boolean down = action == KeyEvent.ACTION_DOWN;
    // On press, modifiers go before the key. On release, they go after it, so the server sees
    // modifier down, key down, key up, modifier up.
    if (down)
      prepareModifierKeyEvents(keyEvent, mods);
    prepareKeyEvent(sym, down);
    if (!down && !delayedRelease)
      prepareModifierKeyEvents(keyEvent, mods);
    write(eventBuf, 0, eventBufLen);
    // For F10, the key release is sent first. The modifier releases follow after a flush and a 500
    // ms pause, and only if there are any.
    if (!down && delayedRelease) {
      eventBufLen = 0;
      prepareModifierKeyEvents(keyEvent, mods);
      if (eventBufLen > 0) {
        os.flush();
        try { Thread.sleep(500); } catch (InterruptedException e) { Log.w(Config.TAG,e); }
        write(eventBuf, 0, eventBufLen);
      }
    }
  }

  
  /**
   * Builds an 8-byte header (type, three zero bytes, big-endian length) followed by the text.
   * getBytes uses the platform default charset, so the length counts encoded bytes, not
   * characters.
   */
  void writeClientCutText(String text) throws IOException {
    byte[] bytes = text.getBytes();
    int len = bytes.length;
    byte[] buf = new byte[8 + len];
    buf[0] = (byte)ClientCutText;
    buf[4] = (byte)((len >> 24) & 0xFF);
    buf[5] = (byte)((len >> 16) & 0xFF);
    buf[6] = (byte)((len >> 8) & 0xFF);
    buf[7] = (byte)(len & 0xFF);
    System.arraycopy(bytes, 0, buf, 8, len);
    write(buf);
  }

  // a changed region is always requested as a full (non-incremental) update
  public void writeFramebufferUpdateRequest(
      int x, int y, int w, int h, boolean inc) throws IOException {
    // Records the time of this request on the renderer before sending.
    if (vc != null) vc.lastRequestTime = SystemClock.uptimeMillis();
    
    // The previous region starts at 0,0,0,0, so the first incremental request for any other region
    // is sent as a full update. Repeating the same region keeps it incremental.
    if (inc && (x!=prevUpdateRequestX || y!=prevUpdateRequestY || 
        w!=prevUpdateRequestWidth || h!=prevUpdateRequestHeight)) {
      prevUpdateRequestX = x;
      prevUpdateRequestY = y;
      prevUpdateRequestWidth = w;
      prevUpdateRequestHeight = h;
      inc = false;
    }
    // A 12-byte message: type, incremental flag, x, y, w and h as big-endian 16-bit values, and
    // two zero bytes. For example, x=300 is sent as 0x01 0x2C.
    write(new byte[] {
          (byte)FramebufferUpdateRequest, (byte)(inc? 1: 0),
          (byte)((x >> 8) & 0xFF), (byte)(x & 0xFF), (byte)((y >> 8) & 0xFF), (byte)(y & 0xFF),
          (byte)((w >> 8) & 0xFF), (byte)(w & 0xFF), (byte)((h >> 8) & 0xFF), (byte)(h & 0xFF)
          , 0, 0
    });
  }
  /**
   * The float edges and sizes are truncated toward zero. For example, left 10.7 becomes 10 and
   * width 99.9 becomes 99.
   */
  public void writeFramebufferUpdateRequest(RectF r, boolean inc) throws IOException {
    writeFramebufferUpdateRequest((int)r.left, (int)r.top, (int)r.width(), (int)r.height(), inc);
  }
  /**
   * The last region sent; it is updated only when an incremental request names a different region.
   */
  private int prevUpdateRequestX = 0;
  private int prevUpdateRequestY = 0;
  private int prevUpdateRequestWidth = 0;
  private int prevUpdateRequestHeight = 0;
  
  void writeSetPixelFormat(
      int bpp, int depth, boolean bigEndian, boolean trueColour,
      int redMax, int greenMax, int blueMax,
      int redShift, int greenShift, int blueShift)  throws IOException {
    // A 20-byte message. Bytes 17 to 19 stay zero, and 16-bit maxima are written big-endian.
    byte[] b = new byte[20];
    b[0] = (byte)SetPixelFormat;
    b[4] = (byte)bpp;
    b[5] = (byte)depth;
    b[6] = (byte)(bigEndian ? 1 : 0);
    b[7] = (byte)(trueColour ? 1 : 0);
    b[8] = (byte)((redMax >> 8) & 0xFF);
    b[9] = (byte)(redMax & 0xFF);
    b[10] = (byte)((greenMax >> 8) & 0xFF);
    b[11] = (byte)(greenMax & 0xFF);
    b[12] = (byte)((blueMax >> 8) & 0xFF);
    b[13] = (byte)(blueMax & 0xFF);
    b[14] = (byte)redShift;
    b[15] = (byte)greenShift;
    b[16] = (byte)blueShift;
    // Bytes 1 and 2 are filled with fixed values after the format fields.
    b[1] = (byte)0x7;
    b[2] = (byte)0x51;
    write(b);
  }

  void writeFixColourMapEntries(
      int firstColour, int nColours, int[] r, int[] g, int[] b) throws IOException {
    // A 6-byte header followed by 6 bytes per colour. r, g and b must each hold at least nColours
    // entries.
    byte[] buf = new byte[6 + nColours * 6];

    buf[0] = (byte)FixColourMapEntries;
    buf[2] = (byte)((firstColour >> 8) & 0xFF);
    buf[3] = (byte)(firstColour & 0xFF);
    buf[4] = (byte)((nColours >> 8) & 0xFF);
    buf[5] = (byte)(nColours & 0xFF);

    // Each colour component is written as a big-endian 16-bit value in red, green, blue order.
    for (int i=0; i<nColours; i++) {
      buf[6 + 6*i    ] = (byte)((r[i] >> 8) & 0xFF);
      buf[6 + 6*i + 1] = (byte)(r[i] & 0xFF);
      buf[6 + 6*i + 2] = (byte)((g[i] >> 8) & 0xFF);
      buf[6 + 6*i + 3] = (byte)(g[i] & 0xFF);
      buf[6 + 6*i + 4] = (byte)((b[i] >> 8) & 0xFF);
      buf[6 + 6*i + 5] = (byte)(b[i] & 0xFF);
    }

    write(buf);
  }

  void writeSetEncodings(int[] encs, int len) throws IOException {
    // A 4-byte header (type, zero, 16-bit count) followed by 4 bytes per encoding. Only the first
    // len entries of encs are sent.
    byte[] buf = new byte[4 + len * 4];

    buf[0] = (byte)SetEncodings;
    buf[2] = (byte)((len >> 8) & 0xFF);
    buf[3] = (byte)(len & 0xFF);

    for (int i = 0; i < len; i++) {
      int encoder = encs[i];
      // Each encoding is a big-endian 32-bit value, so a pseudo-encoding such as -224 is sent as
      // FF FF FF 20.
      buf[4 + 4*i] = (byte)((encoder >> 24) & 0xFF);
      buf[5 + 4*i] = (byte)((encoder >> 16) & 0xFF);
      buf[6 + 4*i] = (byte)((encoder >> 8) & 0xFF);
      buf[7 + 4*i] = (byte)(encoder & 0xFF);
    }

    write(buf);
  }

}
