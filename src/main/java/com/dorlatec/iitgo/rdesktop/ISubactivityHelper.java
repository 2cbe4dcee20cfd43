package com.dorlatec.iitgo.rdesktop;

import android.os.IBinder;
import android.os.IInterface;

/**
 * API for communication of main activity with subactivity.
 */
interface ISubactivityHelper extends IInterface {

    /**
     * Interface descriptor. It is used in invocations.
     */
    String descriptor = "ISubactivityHelper";


    /**
     * The only call, code FIRST_CALL_TRANSACTION. resultCode is passed through as given.
     */
    void subactivityFinished(int resultCode);

    /**
     * Transaction code for subactivityFinished(int resultCode).
     */
    int SUBACTIVITY_FINISHED_TRANSACTION = IBinder.FIRST_CALL_TRANSACTION;
}
