/*
 * Parcelable carrier for a ConnectionInfo and a hardware-keyboard flag; writeToParcel and
 * readFromParcel must keep the same field order.
 */
package com.dorlatec.iitgo.rdesktop;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorlatec.iitgo.util.ConnectionInfo;

class RetState implements Parcelable {
	public ConnectionInfo connectionInfo;
	public boolean hwkeyboardPresent;
	
	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<RetState> CREATOR = new Parcelable.Creator<RetState>() {
		public RetState[] newArray(int size) {
			return new RetState[size];
		}
	
		public RetState createFromParcel(Parcel in) {
			RetState rstate = new RetState();
			rstate.readFromParcel(in);
			return rstate;
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(connectionInfo, flags);
		// The boolean travels as the int 1 or 0, and any non-zero value reads back as true.
		dest.writeInt(hwkeyboardPresent ? 1 : 0);
	}
	
	private void readFromParcel(Parcel in) {
		// This class's loader is passed so readParcelable can load the ConnectionInfo class.
		connectionInfo = in.readParcelable(getClass().getClassLoader());
		hwkeyboardPresent = in.readInt() != 0;
	}
}
