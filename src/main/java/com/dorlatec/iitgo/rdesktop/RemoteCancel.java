/*
 * Binder wrapper that carries a single one-way cancel request to a SessionManager.Cancellable,
 * possibly in another process. The local object runs cancellable.cancel() when transaction code 1
 * arrives. A proxy built by asInterface or CREATOR keeps the peer binder in remote and sends that
 * code. Only the binder itself is parceled, with no interface token.
 */
package com.dorlatec.iitgo.rdesktop;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

class RemoteCancel extends Binder implements IRemoteCancel, Parcelable {
	
	private IBinder remote;
	private SessionManager.Cancellable cancellable;
	
	public RemoteCancel(SessionManager.Cancellable cancellable) {
		this();
		this.cancellable = cancellable;
	}
	
	private RemoteCancel() {
		this.attachInterface(this, "IRemoteCancel");
	}
	
	@Override
	public IBinder asBinder() {
		// A proxy returns the peer binder; a local instance returns itself, so cancel() on it goes
		// straight into its own onTransact.
		return remote != null ? remote : this;
	}
	
	public static IRemoteCancel asInterface(IBinder obj) {
		if(obj == null) { return null; }
		
		IRemoteCancel in = (IRemoteCancel)obj.queryLocalInterface("IRemoteCancel");
		if(in != null) { return in; }
		
		RemoteCancel proxy = new RemoteCancel();
		proxy.remote = obj;
		return proxy;
	}

	@Override
	public void cancel() throws RemoteException {
		IBinder remote = this.asBinder();
		Parcel data = Parcel.obtain();
		// A one-way call needs no reply parcel, so null is passed and the caller gets no result
		// back.
		remote.transact(1, data, null, IBinder.FLAG_ONEWAY);
		data.recycle();
	}

	@Override
	protected boolean onTransact(int code, Parcel data, Parcel reply,
			int flags) throws RemoteException {
		switch (code) {
		case 1:
			cancellable.cancel();
			return true;
		}
		return super.onTransact(code, data, reply, flags);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<RemoteCancel> CREATOR = new Parcelable.Creator<RemoteCancel>() {
		public RemoteCancel[] newArray(int size) {
			return new RemoteCancel[size];
		}
	
		public RemoteCancel createFromParcel(Parcel in) {
			RemoteCancel rproxy = new RemoteCancel();
			rproxy.readFromParcel(in);
			return rproxy;
		}
	};
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Because asBinder() is used here, re-parceling a proxy passes on the original peer binder
		// and not the proxy object.
		dest.writeStrongBinder(asBinder());
	}
	
	private void readFromParcel(Parcel in) {
		remote = in.readStrongBinder();
	}
}
