/*
 * Parcelable handle that lets one process ask the process that created it whether it is alive, ask
 * for its pid, or tell it to kill itself. The creating side lazily makes a Stub in asBinder and
 * ships it through writeToParcel. On the receiving side, CREATOR stores the unparceled binder in
 * remote. There, isAlive, getPid and kill send transaction codes 1, 2 and 3, and Stub.onTransact
 * answers them with its local implementation.
 */
package com.dorlatec.iitgo.rdesktop;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;

class RestartHelper implements IRestartHelper, Parcelable {
	
	private IBinder remote;
	
	@Override
	public boolean isAlive() {
		IBinder remote = this.asBinder();
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		// Stays false when the transaction throws, so a peer process that has died reads as not
		// alive.
		boolean ret = false;
		
		try {
			remote.transact(1, data, reply, 0);
			ret = reply.readInt() != 0;
		} catch (RemoteException e) {}
		
		reply.recycle();
		data.recycle();
		
		return ret;
	}

	@Override
	public int getPid() {
		IBinder remote = this.asBinder();
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		// Stays -1 when the call fails, a value no process id takes.
		int ret = -1;
		
		try {
			remote.transact(2, data, reply, 0);
			ret = reply.readInt();
		} catch (RemoteException e) {}
		
		reply.recycle();
		data.recycle();
		
		return ret;
	}

	@Override
	public void kill() {
		IBinder remote = this.asBinder();
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		
		try {
			// Sent one-way, since the target process dies while handling it and could not send a
			// reply.
			remote.transact(3, data, reply, IBinder.FLAG_ONEWAY);
		} catch (RemoteException e) {}
		
		reply.recycle();
		data.recycle();
	}
	
	@Override
	public IBinder asBinder() {
		// After readFromParcel has set remote to a binder, that binder is returned instead and no
		// Stub is created.
		if(remote == null) {
			remote = new Stub();
		}
		
		return remote;
	}
	
	static class Stub extends Binder {
		
		/**
		 * Runs inside the process that owns this Stub, so myPid() and killProcess act on that
		 * process.
		 */
		private IRestartHelper local = new IRestartHelper() {
			public IBinder asBinder() {
				return Stub.this;
			}

			@Override
			public boolean isAlive() {
				return true;
			}

			@Override
			public int getPid() {
				return android.os.Process.myPid();
			}

			@Override
			public void kill() {
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		};
		
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply,
        		int flags) throws RemoteException
        {
            switch (code) {
            case 1:
            	// reply can be null for one-way callers, in which case the write is skipped.
            	if(reply != null) {
            		reply.writeInt(local.isAlive() ? 1 : 0);
            	}
                return true;
            case 3:
            	// Kills the current process, so the return below may never be reached.
            	local.kill();
            	return true;
            case 2:
            	if(reply != null) {
            		reply.writeInt(local.getPid());
            	}
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }		
	}	
		
	@Override
	public int describeContents() { return 0; }

	public static final Parcelable.Creator<RestartHelper> CREATOR = new Parcelable.Creator<RestartHelper>() {
		public RestartHelper[] newArray(int size) {
			return new RestartHelper[size];
		}

		public RestartHelper createFromParcel(Parcel in) {
			RestartHelper rhelper = new RestartHelper();
			rhelper.readFromParcel(in);
			return rhelper;
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		Log.v("finish", "writing to parcel");
		IBinder remote = asBinder();
		// Must match the enforceInterface check in readFromParcel, or unparceling throws.
		dest.writeInterfaceToken("IRestartHelper");
		dest.writeStrongBinder(remote);
	}

	public static String PREF_RESTART_HELPER = "com.dorlatec.iitgo.restartHelper";
	
	private void readFromParcel(Parcel in) {
		Log.v("finish", "reading from parcel");
		in.enforceInterface("IRestartHelper");
		remote = in.readStrongBinder();
	}	
}
