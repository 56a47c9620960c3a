/*
 * Carries a remote RSSI read result across a Parcel: setters fill status and rssi, writeToParcel
 * writes them as two ints, and CREATOR rebuilds the object from those ints.
 */
package com.cylara.acsdk.emulation.bluetooth.message.resp;

import android.os.Parcel;
import android.os.Parcelable;

public class ReadRemoteRssiResp implements Parcelable {

    int status;
    int rssi;

    public ReadRemoteRssiResp() {
    }

    /**
     * Reads status before rssi, matching writeToParcel; since both are plain ints, a mismatch
     * would not throw, it would only swap the two values.
     */
    protected ReadRemoteRssiResp(Parcel in) {
        status = in.readInt();
        rssi = in.readInt();
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(status);
        dest.writeInt(rssi);
    }

    public static final Creator<ReadRemoteRssiResp> CREATOR = new Creator<ReadRemoteRssiResp>() {
        @Override
        public ReadRemoteRssiResp createFromParcel(Parcel in) {
            return new ReadRemoteRssiResp(in);
        }

        @Override
        public ReadRemoteRssiResp[] newArray(int size) {
            return new ReadRemoteRssiResp[size];
        }
    };
}
