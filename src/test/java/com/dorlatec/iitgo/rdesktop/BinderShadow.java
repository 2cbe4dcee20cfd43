package com.dorlatec.iitgo.rdesktop;

import android.os.Binder;
import android.os.DeadObjectException;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowProcess;

/**
 * A Binder answers in the process that made it (see ProcessShadow), and once that process was killed,
 * a call to one of the app's Binders fails with DeadObjectException, as on Android. The framework's
 * Binders, which Robolectric keeps for the whole run, stay.
 */
@Implements(Binder.class)
public class BinderShadow extends ShadowBinder {

    @RealObject
    private Binder binder;

    private final int owner = Process.myPid();

    @Implementation
    @Override
    protected boolean transact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (ShadowProcess.wasKilled(owner) && binder.getClass().getName().startsWith("com.dorlatec.")) {
            throw new DeadObjectException();
        }
        Integer caller = ProcessShadow.enter(owner);
        try {
            return super.transact(code, data, reply, flags);
        } finally {
            ProcessShadow.leave(caller);
        }
    }
}
