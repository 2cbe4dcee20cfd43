package com.dorlatec.iitgo.rdesktop;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface. Both sides must use the same descriptor and transaction codes.
 */
interface IRemoteAH extends IInterface {
    /**
     * Interface descriptor. It is used in invocations.
     */
    String descriptor = "IRemoteAH";

    /**
     * Code FIRST_CALL_TRANSACTION + 1, while setInBackground takes + 0, the reverse of declaration
     * order.
     */
    int getFeaturesMask() throws RemoteException;

    void setInBackground(boolean b) throws RemoteException;

    /**
     * Transaction code for getFeaturesMask().
     */
    public static final int GET_FEATURES_MASK_TRANSACTION = IBinder.FIRST_CALL_TRANSACTION + 1;

    /**
     * Transaction code for setInBackground(boolean inBackground).
     */
    public static final int SET_IN_BACKGROUND_TRANSACTION = IBinder.FIRST_CALL_TRANSACTION + 0;
}
