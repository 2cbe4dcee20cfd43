/*
 * Carries a result code from a subactivity back to a listener through a Binder. The helper is
 * Parcelable: writeToParcel writes an interface token and the lazily created Stub binder, and the
 * unparceled copy reads that binder back as its remote. subactivityFinished sends transaction 1
 * with the code, one-way, and the Stub on the creating side reads the code and hands it to its
 * listener.
 */
package com.dorlatec.iitgo.rdesktop;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

class SubactivityHelper implements ISubactivityHelper, Parcelable {

	public interface OnSubactivityFinished {
		void onSubactivityFinished(int resultCode);
	}

	private OnSubactivityFinished listener;
	private IBinder remote;

	public SubactivityHelper(OnSubactivityFinished finishedListener) {
		listener = finishedListener;
	}

	@Override
	public void subactivityFinished(int resultCode) {
		// asBinder returns the remote read from a parcel, or creates a local Stub when there is
		// none.
		IBinder remote = asBinder();
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		data.writeInt(resultCode);
		try {
			// FLAG_ONEWAY means the call does not wait for a reply; a RemoteException is ignored.
			remote.transact(1, data, reply,
					IBinder.FLAG_ONEWAY);
		} catch (RemoteException e) {
		}
		reply.recycle();
		data.recycle();
	}

	@Override
	public IBinder asBinder() {
		if (remote == null) {
			remote = new Stub();
		}
		return remote;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {

		IBinder val = asBinder();
		out.writeInterfaceToken("ISubactivityHelper");
		out.writeStrongBinder(val);
	}

	public static final Parcelable.Creator<SubactivityHelper> CREATOR = new Parcelable.Creator<SubactivityHelper>() {
		public SubactivityHelper[] newArray(int size) {
			return new SubactivityHelper[size];
		}

		public SubactivityHelper createFromParcel(Parcel parcel) {
			return new SubactivityHelper(parcel);
		}
	};

	private SubactivityHelper(Parcel p) {
		readFromParcel(p);
	}

	private void readFromParcel(Parcel in) {
		// Fails unless the parcel starts with the token written by writeToParcel.
		in.enforceInterface("ISubactivityHelper");
		remote = in.readStrongBinder();
	}

	class Stub extends Binder {
		protected boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {
			if (code == 1) {
				if (data != null) {
					int resultCode = data.readInt();

					if (listener != null) {
						listener.onSubactivityFinished(resultCode);
					}
				}
				// Transaction 1 is reported as handled even without data or a listener; other
				// codes go to Binder's default handling.
				return true;
			}
			return super.onTransact(code, data, reply, flags);
		}
	}
}
