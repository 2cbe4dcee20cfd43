/*
 * Saves a session's flags, copy number and three parcelable records through Android's Parcel
 * mechanism, so they survive an activity or process restart. CREATOR builds a fresh instance and
 * fills it through readFromParcel. Because a Parcel is read in sequence, writeToParcel and
 * readFromParcel must keep the same field order. Only the three booleans, copyNum and the three
 * parcelables are written, so activityHolder, options, vc and allocatedMemory come back null or
 * zero after a round trip.
 */
package com.dorlatec.iitgo.rdesktop;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorlatec.iitgo.util.ConnectionInfo;

class SavedObjects implements Parcelable {
    boolean bExitConfitmation;

    ActivityHolder activityHolder;
    Options options;
    render vc;
    boolean restartApplication;
    boolean finishing;

    int copyNum;

    Parcelable saveAccount;
    Parcelable accountSettings;
    ConnectionInfo connectionInfo;
    long allocatedMemory;

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(bExitConfitmation ? 1 : 0);
        out.writeInt(restartApplication ? 1 : 0);
        out.writeInt(finishing ? 1 : 0);
        out.writeInt(copyNum);
        out.writeParcelable(saveAccount, flags);
        out.writeParcelable(accountSettings, flags);
        out.writeParcelable(connectionInfo, flags);
    }

    public static final Parcelable.Creator<SavedObjects> CREATOR = new Parcelable.Creator<SavedObjects>() {
        public SavedObjects createFromParcel(Parcel in) {
            SavedObjects result = new SavedObjects();
            result.readFromParcel(in);
            return result;
        }

        public SavedObjects[] newArray(int size) {
            return new SavedObjects[size];
        }
    };

    private void readFromParcel(Parcel in) {
        bExitConfitmation = in.readInt() != 0;
        restartApplication = in.readInt() != 0;
        finishing = in.readInt() != 0;
        copyNum = in.readInt();
        activityHolder = null;
        // Uses this class's loader so that the app's own nested parcelable classes can be
        // instantiated.
        saveAccount = in.readParcelable(getClass().getClassLoader());
        accountSettings = in.readParcelable(getClass().getClassLoader());
        connectionInfo = in.readParcelable(getClass().getClassLoader());
    }
}
