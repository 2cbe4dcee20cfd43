/*
 * Parcelable snapshot of list settings copied from ScreenParams: a login flag, a comparator number
 * and two button texts. When Config.domobile is set, createSettings returns null, writeToParcel
 * writes a single int 1 and toString returns null. Otherwise the parcel holds a type int 0, then
 * the version, then the fields. readFromParcel accepts them only when both header values match.
 */
package com.dorlatec.iitgo.rdesktop;

import android.os.Parcel;
import android.os.Parcelable;

class AccountSettings implements Parcelable {
    public static final Parcelable.Creator<AccountSettings> CREATOR = new Parcelable.Creator<AccountSettings>() {
        @Override
        public AccountSettings createFromParcel(Parcel in) {
            AccountSettings v = new AccountSettings();
            v.readFromParcel(in);
            return v;
        }

        @Override
        public AccountSettings[] newArray(int size) {
            return new AccountSettings[size];
        }
    };

    private static final int VERSION = 2;

    boolean accountLogin;
    int comparatorNum;
    String filterBtnText;
    String sortBtnText;

    public static AccountSettings createSettings(ScreenParams params) {
        if (Config.domobile)
            return null;

        AccountSettings token = new AccountSettings();
        token.comparatorNum = params.comparatorNum;
        token.filterBtnText = params.filterBtnText;
        token.sortBtnText = params.sortBtnText;
        token.accountLogin = params.accountLogin;
        return token;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        if (!Config.domobile) {
            out.writeInt(0);   //type
            out.writeInt(VERSION);

            out.writeString(filterBtnText);
            out.writeString(sortBtnText);
            out.writeInt(comparatorNum);
            // The boolean is stored as int 1 or 0 and is read back as true for any non-zero value.
            out.writeInt(accountLogin ? 1 : 0);
        } else
            out.writeInt(1);
    }

    private void readFromParcel(Parcel in) {
        // The && short-circuits, so if the type is not 0 the version is not read. On any mismatch
        // the fields keep their defaults (null texts, 0, false); for example, the domobile form's
        // single 1 gives defaults.
        if (in.readInt() == 0 && in.readInt() == VERSION) {
            filterBtnText = in.readString();
            sortBtnText = in.readString();
            comparatorNum = in.readInt();
            accountLogin = (in.readInt() != 0);
        }
    }

    @Override
    public String toString() {
        if (!Config.domobile)
            return "[accountLogin=" + accountLogin + " comp=" + comparatorNum + " sortBtnText=" + sortBtnText + " filter=" + filterBtnText + "]";
        else
            return null;
    }
}
