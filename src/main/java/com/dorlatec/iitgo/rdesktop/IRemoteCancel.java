package com.dorlatec.iitgo.rdesktop;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

interface IRemoteCancel extends IInterface {
    /**
     * Interface descriptor. It is used in invocations.
     */
    String descriptor = "IRemoteCancel";

    /**
     * The only call. Its code is FIRST_CALL_TRANSACTION, shared by both sides.
     */
    void cancel() throws RemoteException;

    /**
     * Transaction code for cancel().
     */
    public static final int CANCEL_TRANSACTION = IBinder.FIRST_CALL_TRANSACTION;
}
