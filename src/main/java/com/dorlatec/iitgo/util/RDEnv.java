/*
 * Keeps the settings of one tunnel session: machine, mode, status, cookie, base URL and user, plus
 * channel and encryption options that callers set directly. GetPragma and GetURL turn these values
 * into a status string and a unique request URL. Clone copies a session so another connection can
 * start from the same settings.
 */
package com.dorlatec.iitgo.util;

public class RDEnv {
	// Constants

	public final static String postStart = "&";
	public final static String postEnd = "&";

	public final static String RDDir = "rdesktunnel";

	public final static int DIRECT_MODE = 0;
	public final static int REVERSE_MODE = 1;
	public final static int REVERSE_CONNECT_MODE = 2;
	public final static int TELEASSIST_MODE = 3;
	public final static int DIRECT_MODE_TELEASSIST = 4;
	public final static int DIRECT_MODE_UDP = 5;
	public final static int DIRECT_MODE_UDP_TELEASSIST = 6;
	public final static int BROADCAST_MODE = 7;

	public final static int INITCONNECTION = 1;
	public final static int CONNECTIONINPROGRESS = 2;

	public final static int E_ANOTHERUSER = -101;
	public final static int E_DUPLICATE_PACKET = -102;
	public final static int E_NOPARAMS = -103;
	public final static int E_ERROR = -104;
	public final static int E_SERVER_ERROR = -105;
	public final static int E_NODATA = -106;
	public final static int C_DATA = -107;
	public final static int E_FAKE_DATA = -108;

	/**
	 * Static, so one value is shared by every instance and the assignment in Clone has no effect.
	 */
	public static int INMAX = 16384;

	private String sMachine;
	private String sCookie;
	private long lStatus = 0;
	private long timeout = -1;
	private long retryDelay = 5;
	private long retryNotResp = 10;
	private int lMode = 0;
	private int BufferSize = 60000;
	public String sBaseURL;
	private String sUser;
	private String sPragma;
	public boolean bNoPragmaHeader = false;
	public int SPEED = 0;
	public ConnectionInfo connectionInfo = null;

	// security

	public boolean _SECURE = false;
	public byte encryptionAlgorithm = 0;
	public byte _CENTRAL_CHANNEL_TYPE = SOCKS5_AUTH_COMMON;
	public int packet_id = 0;
	public RDCOMMMutex PIPE_SYNC = null;
	public RDCOMMMutex thread_stopper = null;
	public RDCOMMMutex CHANNEL_STATUS = null;
	public String CHANNEL_TYPE = new String("");

	// Constructor and related methods
	public RDEnv(String Machine, int _lMode, long _lStatus, String _sCookie,
			String _sBaseURL, String _sUser) {
		sMachine = Machine;
		sCookie = _sCookie;
		lMode = _lMode;
		lStatus = _lStatus;
		sBaseURL = _sBaseURL;
		sUser = _sUser;
		MakePragma();
	}

	/**
	 * Not carried over: timeout, retryDelay, retryNotResp, packet_id, _SECURE, PIPE_SYNC,
	 * thread_stopper and CHANNEL_TYPE, which return to their defaults. CHANNEL_STATUS is shared by
	 * reference, while connectionInfo gets its own copy.
	 */
	public RDEnv Clone() {
		RDEnv ret = new RDEnv(sMachine, lMode, lStatus, sCookie, sBaseURL,
				sUser);
		ret.setBufferSize(BufferSize);
		ret.bNoPragmaHeader = bNoPragmaHeader;
		ret.SPEED = SPEED;
		ret.INMAX = INMAX;
		ret.CHANNEL_STATUS = CHANNEL_STATUS;
		ret._CENTRAL_CHANNEL_TYPE = _CENTRAL_CHANNEL_TYPE;

		ret.encryptionAlgorithm = encryptionAlgorithm;

		if (connectionInfo != null)
			ret.connectionInfo = connectionInfo.clone();

		return ret;
	}

	/**
	 * Machine "pc1", mode 0, status 1, cookie "c" and user "u" give
	 * "no-cache,MACHINE=pc1,MODE=0,STATUS=1,AP_COOKIE=c,USER=u,PACKET_ID=0".
	 */
	public void MakePragma() {
		sPragma = new String("no-cache,");
		sPragma += ("MACHINE=" + sMachine + ",MODE=" + lMode + ",STATUS="
				+ lStatus + ",AP_COOKIE=" + sCookie + ",USER=" + sUser
				+ ",PACKET_ID=" + packet_id);
	}

	/**
	 * Rebuilt on every call, so values changed by setMode, setStatus or packet_id appear without a
	 * separate MakePragma call.
	 */
	public String GetPragma() {
		MakePragma();
		return sPragma;
	}

	public String GetUser() {
		return sUser;
	}

	/**
	 * No separator is inserted after sBaseURL: base "B/" at time 12345 gives
	 * "B/rdesktunnel/12345.rdsk". The timestamp makes consecutive URLs differ.
	 */
	public String GetURL() {
		long curtime = System.currentTimeMillis();
		String suffix = new Long(curtime).toString();
		String ret = new String(sBaseURL + "rdesktunnel" + "/" + suffix
				+ ".rdsk");
		if (bNoPragmaHeader == true) {
			ret += ("?" + GetPragma());
		}
		return ret;
	}

	public long getTimeout() {
		return timeout;
	}

	// Set parameter
	public void setTimeout(long _t) {
		timeout = _t;
	}

	public void setMode(int _m) {
		lMode = _m;
	}

	public void setStatus(long _st) {
		lStatus = _st;
	}

	public void setBufferSize(int _b) {
		BufferSize = _b;
	}

	public void setRetryDelay(long _t) {
		retryDelay = _t;
	}

	public void setRetryNotResp(long _t) {
		retryNotResp = _t;
	}

	// Get parameter

	public int getMode() {
		return lMode;
	}

	public long getStatus() {
		return lStatus;
	}

	public int getBufferSize() {
		return BufferSize;
	}

	public long getRetryDelay() {
		return retryDelay;
	}

	public long getRetryNotResp() {
		return retryNotResp;
	}

	public final static byte SOCKS5_AUTH_NOAUTH = 0;
	public final static byte SOCKS5_AUTH_COMMON = -2;
	public final static byte SOCKS5_AUTH_FILETRANSF = -3;
};
