/*
 * Carries a device name and address through a Parcel: writeToParcel emits the two strings, and
 * CREATOR rebuilds an instance through the protected Parcel constructor, which must read them back
 * in the same order.
 */
package com.cylara.acsdk.emulation.bluetooth.message;

import android.os.Parcel;
import android.os.Parcelable;

public class BleDevice implements Parcelable {

    protected String name;
    protected String address;

    /**
     * Reads name then address, mirroring writeToParcel; either comes back null if null was
     * written.
     */
    protected BleDevice(Parcel in) {
        this.name = in.readString();
        this.address = in.readString();
    }

    public String getName() {
        return this.name;
    }

    public String getAddress() {
        return this.address;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.address);
    }

    public static final Creator<BleDevice> CREATOR = new Creator<BleDevice>() {
        @Override
        public BleDevice createFromParcel(Parcel in) {
            return new BleDevice(in);
        }

        @Override
        public BleDevice[] newArray(int size) {
            return new BleDevice[size];
        }
    };
}
