/*
 * Parcelable request carrying a device address, a request tag and three ints for transmit PHY,
 * receive PHY and PHY options; the Parcel constructor and writeToParcel share that order.
 */
package com.cylara.acsdk.emulation.bluetooth.message;

import android.os.Parcel;
import android.os.Parcelable;

public class PhyReqMsg implements Parcelable {

    protected String deviceAddress;
    protected String requestTag;
    /**
     * These three package-private ints pass through the parcel unchanged, with no validation here.
     */
    int txPhy;
    int rxPhy;
    int phyOptions;

    protected PhyReqMsg(Parcel in) {
        this.deviceAddress = in.readString();
        this.requestTag = in.readString();
        // txPhy is read before rxPhy, matching writeToParcel; both are ints, so reversing the
        // order on one side would swap them silently.
        this.txPhy = in.readInt();
        this.rxPhy = in.readInt();
        this.phyOptions = in.readInt();
    }

    public String getRequestTag() {
        return requestTag;
    }

    public int getRxPhy() {
        return rxPhy;
    }

    public int getTxPhy() {
        return txPhy;
    }

    public int getPhyOptions() {
        return phyOptions;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.deviceAddress);
        dest.writeString(this.requestTag);
        dest.writeInt(this.txPhy);
        dest.writeInt(this.rxPhy);
        dest.writeInt(this.phyOptions);
    }

    public static final Creator<PhyReqMsg> CREATOR = new Creator<PhyReqMsg>() {
        @Override
        public PhyReqMsg createFromParcel(Parcel in) {
            return new PhyReqMsg(in);
        }

        @Override
        public PhyReqMsg[] newArray(int size) {
            return new PhyReqMsg[size];
        }
    };
}
