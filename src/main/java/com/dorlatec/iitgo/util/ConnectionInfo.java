/*
 * Holds the parameters for one remote-desktop connection. createFromMap fills them from a map with
 * upper-case keys, and for mode 1 readReverseInfo completes them from a stream. isValid checks the
 * fields that every mode needs. hasEnoughInfo also checks the mode-specific ones: reverse host,
 * port and certificate for mode 1, and user IP, MAC and direct port for mode 0. The object moves
 * between Android components as a Parcelable, so writeToParcel and readFromParcel must list the
 * fields in the same order.
 */
package com.dorlatec.iitgo.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public final class ConnectionInfo implements Parcelable, Cloneable {
	/**
	 * Fixed set of connection kinds compared by identity; getById maps the int written to a parcel
	 * back to the shared instance.
	 */
	public static final class TypeOfConnection {
		public static final TypeOfConnection UNKNOWN = new TypeOfConnection(-1);
		public static final TypeOfConnection CENTRAL = new TypeOfConnection(1);
		public static final TypeOfConnection DIRECT = new TypeOfConnection(2);
		public static final TypeOfConnection UDP = new TypeOfConnection(3);
		public final int id;
		private TypeOfConnection(int id) {
			this.id = id;
		}
		/**
		 * Any id that matches none of CENTRAL, DIRECT or UDP, including -1, yields UNKNOWN, so
		 * reading a parcel never creates a new instance.
		 */
		public static TypeOfConnection getById(int id) {
			if(id == CENTRAL.id) {
				return CENTRAL;
			}
			if(id == DIRECT.id) {
				return DIRECT;
			}
			if(id == UDP.id) {
				return UDP;
			}
			return UNKNOWN;
		}
	}

	/**
	 * -1 means no MODE was given; 0 and 1 select the branches in hasEnoughInfo and getMasterHost.
	 */
	public int mode = -1;

	public int DEBUG = -1;
	public int sessionTimeout = -1;
	public String sessionId;
	public int webPort = -1;
	public int directPort = -1;

	public int tryUdp = -1;
	public String version, portal, lang, computerName;

	public String username, passwordParam;

	public boolean tryDirect = true;
	public TypeOfConnection typeOfConnection = TypeOfConnection.UNKNOWN;

	/**
	 * A missing key leaves a string field null and an int field -1. An int value that does not
	 * parse, such as "abc" for WEBPORT, also falls back to -1. tryDirect and the connection type
	 * are reset, so a new object never carries an earlier choice.
	 */
	public static ConnectionInfo createFromMap(Map<String, String> map) {
		if(map == null) {
			return null;
		}
		ConnectionInfo cl = new ConnectionInfo();
		cl.baseUrl = getParam(map, "URL", null);
		cl.host = getParam(map, "HOST", null);
		cl.mode = getParam(map, "MODE", -1);
		cl.DEBUG = getParam(map, "DEBUG", -1);
		cl.sessionTimeout = getParam(map, "SESSIONTIMEOUT", -1);
		cl.sessionId = getParam(map, "SESSION_ID", null);
		cl.webPort = getParam(map, "WEBPORT", -1);
		cl.directPort = getParam(map, "DIRECTPORT", -1);
		cl.userIpAddress = getParam(map, "USER_WORK_STN", null);
		cl.userMacAddress = getParam(map, "MAC_ADDR", null);
		cl.tryUdp = getParam(map, "TRY_UDP", -1);
		cl.version = getParam(map, "VERSION", null);
		cl.portal = getParam(map, "PORTAL", null);
		cl.lang = getParam(map, "LANG", null);
		cl.computerName = getParam(map, "COMPUTERNAME", null);
		cl.username = getParam(map, "USERNAME", null);
		cl.passwordParam = getParam(map,"PASSWORD", null);
		cl.tryDirect = true;
		cl.typeOfConnection = TypeOfConnection.UNKNOWN;
		return cl;
	}

	public String baseUrl, host;
	public String userIpAddress, userMacAddress;

	// Reverse connection data part
	public String certificate, reverseHost;
	public int reversePort = -1;

	/**
	 * Expects three text lines: host, port number, certificate. The fields are cleared first and
	 * reverseHost is set only after all three are read, so a failed read leaves hasEnoughInfo
	 * false. A missing port line makes readLine return null, which parseInt rejects, so it
	 * surfaces as an IOException.
	 */
	public void readReverseInfo(InputStream is) throws IOException {
		certificate = null;
		reverseHost = null;
		reversePort = -1;
		DataInputStream dis = new DataInputStream(is);
		String host = dis.readLine();
		try {
			reversePort = Integer.parseInt(dis.readLine());
		} catch (NumberFormatException e) {
			throw new IOException(e.toString());
		}
		certificate = dis.readLine();
		reverseHost = host;
	}
		
	public boolean isReverse() {
		return mode == 1;
	}

	public boolean isValid() {
		return mode != -1 && username != null && passwordParam != null && computerName != null && baseUrl != null;
	}
	
	/**
	 * Modes other than 0 and 1 never count as enough, even when isValid holds.
	 */
	public boolean hasEnoughInfo() {
		if(isValid()) {
			if(mode == 1) {
				return reverseHost != null && reversePort != -1 && certificate != null;
			}
			if(mode == 0) {
				return userIpAddress != null && userMacAddress != null && directPort != -1;
			}
		}
		return false;
	}
	
	/**
	 * Mode 0 takes the address from USER_WORK_STN and mode 1 takes the HOST parameter; any other
	 * mode gives null.
	 */
	public String getMasterHost() {
		if(mode == 0) {
			return userIpAddress;
		}
		if(mode == 1) {
			return host;
		}
		return null;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public ConnectionInfo clone() {
		try {
			return (ConnectionInfo)super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException("Cannot clone ConnectionInfo:" + e);
		}
	}

	/**
	 * The name is upper-cased before the lookup, so map keys must already be upper case; a value
	 * that is present but empty is returned as it is.
	 */
	private static String getParam(Map<String, String> map, String name, String defaultValue) {
		String paramValue = map.get(name.toUpperCase());
		if(paramValue == null) {
			return defaultValue;
		}
		return paramValue;

	}

	/**
	 * Only a null or unparsable value gives the default: "8080" gives 8080, while "80x" gives
	 * defaultValue.
	 */
	private static int getParam(Map<String, String> map, String name,int defaultValue) {
		String paramValue = map.get(name.toUpperCase());
		if(paramValue != null)
			try{
				return Integer.parseInt(paramValue);
			} catch (NumberFormatException e) {
			}
		return defaultValue;
	}


	@Override
	public void writeToParcel(Parcel parcel, int parcelableFlags) {
		parcel.writeString(baseUrl);
		parcel.writeString(host);
		parcel.writeInt(mode);
		parcel.writeInt(DEBUG);
		parcel.writeInt(sessionTimeout);
		parcel.writeString(sessionId);
		parcel.writeInt(webPort);
		parcel.writeInt(directPort);
		parcel.writeString(userIpAddress);
		parcel.writeString(userMacAddress);
		parcel.writeInt(tryUdp);
		parcel.writeString(version);
		parcel.writeString(portal);
		parcel.writeString(lang);
		parcel.writeString(computerName);
		parcel.writeString(username);
		parcel.writeString(passwordParam);
		parcel.writeString(certificate);
		parcel.writeString(reverseHost);
		parcel.writeInt(reversePort);
		parcel.writeInt(tryDirect ? 1 : 0);
		parcel.writeInt(typeOfConnection.id);
	}

	private void readFromParcel(Parcel parcel) {
		baseUrl = parcel.readString();
		host = parcel.readString();
		mode = parcel.readInt();
		DEBUG = parcel.readInt();
		sessionTimeout = parcel.readInt();
		sessionId = parcel.readString();
		webPort = parcel.readInt();
		directPort = parcel.readInt();
		userIpAddress = parcel.readString();
		userMacAddress = parcel.readString();
		tryUdp = parcel.readInt();
		version = parcel.readString();
		portal = parcel.readString();
		lang = parcel.readString();
		computerName = parcel.readString();
		username = parcel.readString();
		passwordParam = parcel.readString();
		certificate = parcel.readString();
		reverseHost = parcel.readString();
		reversePort = parcel.readInt();
		tryDirect = parcel.readInt() != 0;
		typeOfConnection = TypeOfConnection.getById(parcel.readInt());
	}

	public static final Creator<ConnectionInfo> CREATOR = new Creator<ConnectionInfo>() {
		public ConnectionInfo createFromParcel(Parcel in) {
			ConnectionInfo ret = new ConnectionInfo();
			ret.readFromParcel(in);
			return ret;
		}
		public ConnectionInfo[] newArray(int size) {
			return new ConnectionInfo[size];
		}
	};

	/**
	 * Bytes 1 and -1 give "{0x1,0xff}", with no zero padding and no spaces; a null array gives
	 * "{null}".
	 */
	public static String array2String(byte data[]) {
		return array2String(data, 0, data == null ? 0 : data.length);
	}

	/**
	 * Covers indices ofs to ofs+len-1, and len 0 gives "{}". The & 0xff turns a negative byte such
	 * as -1 into 255 before hex conversion.
	 */
	public static String array2String(byte data[], int ofs, int len) {
		if(data == null) {
			return "{null}";
		}
		final StringBuilder sb = new StringBuilder("{");
		boolean first = true;
		for (int j = ofs; j < ofs+len; j++) {
			if(first) {
				first = false;
			} else {
				sb.append(',');
			}
			sb.append("0x").append(Integer.toHexString(((int)data[j]) & 0xff));
		}
		return sb.append('}').toString();
	}
}
