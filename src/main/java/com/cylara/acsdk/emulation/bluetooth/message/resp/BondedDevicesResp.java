/*
 * Wraps a list of bonded devices for transport. setDevices stores the list, writeToParcel writes
 * it as a typed list, and the Parcel constructor rebuilds each entry with
 * BluetoothDeviceResp.CREATOR.
 */
package com.cylara.acsdk.emulation.bluetooth.message.resp;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class BondedDevicesResp implements Parcelable {

    /**
     * Must hold only BluetoothDeviceResp elements, because the reader decodes every entry with
     * that creator.
     */
    List devices;

    public BondedDevicesResp() {

    }

    protected BondedDevicesResp(Parcel in) {
        devices = in.createTypedArrayList(BluetoothDeviceResp.CREATOR);
    }

    public static final Creator<BondedDevicesResp> CREATOR = new Creator<BondedDevicesResp>() {
        @Override
        public BondedDevicesResp createFromParcel(Parcel in) {
            return new BondedDevicesResp(in);
        }

        @Override
        public BondedDevicesResp[] newArray(int size) {
            return new BondedDevicesResp[size];
        }
    };

    public void setDevices(List devices) {
        this.devices = devices;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null list is written as a length of -1 and read back as null.
        dest.writeTypedList(devices);
    }
}
