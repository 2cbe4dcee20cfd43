/*
 * Hand-written Binder IPC for two calls. The same class is the service side, which wraps an
 * ActivityHolder and answers transactions in onTransact, and also the client proxy, whose remote
 * field holds another process's binder. Transaction code 1 carries a background flag one-way, and
 * code 2 returns the holder's features mask as an int. Proxies come from asInterface or CREATOR,
 * so writeToParcel and readFromParcel must stay paired.
 */
package com.dorlatec.iitgo.rdesktop;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

class RemoteAH extends Binder implements IRemoteAH, Parcelable {
	
	/**
	 * Set only on proxies, by asInterface or readFromParcel; null means this object is the local
	 * service.
	 */
	private IBinder remote;
	private ActivityHolder activityHolder;
	
	public RemoteAH(ActivityHolder activityHolder) {
		this();
		this.activityHolder = activityHolder;
	}
	
	private RemoteAH() {
		// Registering under the "IRemoteAH" descriptor lets queryLocalInterface on this binder
		// return the object itself, so same-process callers skip parceling.
		this.attachInterface(this, "IRemoteAH");
	}
	
	@Override
	public IBinder asBinder() {
		// Proxies forward to the peer binder; a local instance transacts with itself, which
		// reaches its own onTransact.
		return remote != null ? remote : this;
	}
	
	public static IRemoteAH asInterface(IBinder obj) {
		if(obj == null) { return null; }
		
		IRemoteAH in = (IRemoteAH)obj.queryLocalInterface("IRemoteAH");
		if(in != null) { return in; }
		
		RemoteAH proxy = new RemoteAH();
		proxy.remote = obj;
		return proxy;
	}

	@Override
	public void setInBackground(boolean background) throws RemoteException {
		IBinder remote = this.asBinder();
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		data.writeInt(background ? 1 : 0);
		// The call is one-way, so the caller gets no result and nothing is read from reply.
		remote.transact(1, data, reply, IBinder.FLAG_ONEWAY);
		reply.recycle();
		data.recycle();
	}

	@Override
	public int getFeaturesMask() throws RemoteException {
		IBinder remote = this.asBinder();
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		int ret;
		remote.transact(2, data, reply, 0);
		// Reads the single int written by case 2 of onTransact, so both sides must agree on the
		// layout.
		ret = reply.readInt();
		reply.recycle();
		data.recycle();
		return ret;
	}	
	
	@Override
	protected boolean onTransact(int code, Parcel data, Parcel reply,
			int flags) throws RemoteException {
		switch (code) {
		case 1:
			boolean background = data.readInt() != 0;
			activityHolder.setInBackground(background);
			return true;
		case 2:
			reply.writeInt(activityHolder.getFeaturesMask());
			return true;
		}
		// Unknown codes fall through to Binder's default handling.
		return super.onTransact(code, data, reply, flags);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<RemoteAH> CREATOR = new Parcelable.Creator<RemoteAH>() {
		public RemoteAH[] newArray(int size) {
			return new RemoteAH[size];
		}

		public RemoteAH createFromParcel(Parcel in) {
			RemoteAH rproxy = new RemoteAH();
			rproxy.readFromParcel(in);
			return rproxy;
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This token is checked by enforceInterface in readFromParcel, so both must use the same
		// descriptor string.
		dest.writeInterfaceToken("IRemoteAH");
		dest.writeStrongBinder(this);
	}
	
	private void readFromParcel(Parcel in) {
		in.enforceInterface("IRemoteAH");
		remote = in.readStrongBinder();
	}
}
