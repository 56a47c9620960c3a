/*
 * Parcelable request holding a device address, a UUID string and an integer MTU, which
 * writeToParcel and the Parcel constructor handle in that order through CREATOR.
 */
package com.cylara.acsdk.emulation.bluetooth.message;

import android.os.Parcel;
import android.os.Parcelable;

public class MtuReqMsg implements Parcelable {

    protected String deviceAddress;
    protected String uuid;
    /**
     * Package-private, so classes in this package can read or set mtu directly as well as through
     * getMtu.
     */
    int mtu;

    protected MtuReqMsg(Parcel in) {
        this.deviceAddress = in.readString();
        this.uuid = in.readString();
        // The MTU is read as written, with no bounds applied here.
        this.mtu = in.readInt();
    }

    public int getMtu() {
        return mtu;
    }

    public String getUuid() {
        return uuid;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.deviceAddress);
        dest.writeString(this.uuid);
        dest.writeInt(this.mtu);
    }

    public static final Creator<MtuReqMsg> CREATOR = new Creator<MtuReqMsg>() {
        @Override
        public MtuReqMsg createFromParcel(Parcel in) {
            return new MtuReqMsg(in);
        }

        @Override
        public MtuReqMsg[] newArray(int size) {
            return new MtuReqMsg[size];
        }
    };
}
