/*
 * A request holding a match mode and an int array of match values. The only constructor is
 * protected, so instances come from a parcel through CREATOR and are read with the two getters.
 * writeToParcel writes the mode first, then the array.
 */
package com.cylara.acsdk.emulation.bluetooth.message.resp;

import android.os.Parcel;
import android.os.Parcelable;

public class DevicesMatchingReq implements Parcelable {

    private int matchMode;
    private int[] matchValues;

    protected DevicesMatchingReq(Parcel in) {
        matchMode = in.readInt();
        // A null array written by writeIntArray is restored as null, so getMatchValues can return
        // null.
        matchValues = in.createIntArray();
    }

    public static final Creator<DevicesMatchingReq> CREATOR = new Creator<DevicesMatchingReq>() {
        @Override
        public DevicesMatchingReq createFromParcel(Parcel in) {
            return new DevicesMatchingReq(in);
        }

        @Override
        public DevicesMatchingReq[] newArray(int size) {
            return new DevicesMatchingReq[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(matchMode);
        dest.writeIntArray(matchValues);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getMatchMode() {
        return matchMode;
    }

    public int[] getMatchValues() {
        // Returns the stored array itself, so changes made by the caller show in this object.
        return matchValues;
    }
}
