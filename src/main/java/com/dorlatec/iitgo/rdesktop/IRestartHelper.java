package com.dorlatec.iitgo.rdesktop;

import android.os.IBinder;
import android.os.IInterface;

/**
 * API for communication with restart helper.
 */
interface IRestartHelper extends IInterface {
    /**
     * Interface descriptor. It is used in invocations.
     */
    String descriptor = "IRestartHelper";


    /**
     * Codes run on from FIRST_CALL_TRANSACTION in declaration order. A new method needs + 3 so
     * existing codes stay put.
     */
    boolean isAlive();

    int getPid();

    void kill();

    /**
     * Transaction code for isAlive().
     */
    int ISALIVE_TRANSACTION = IBinder.FIRST_CALL_TRANSACTION;

    /**
     * Transaction code for getPid().
     */
    int GETPID_TRANSACTION = IBinder.FIRST_CALL_TRANSACTION + 1;

    /**
     * Transaction code for kill().
     */
    int KILL_TRANSACTION = IBinder.FIRST_CALL_TRANSACTION + 2;

}
