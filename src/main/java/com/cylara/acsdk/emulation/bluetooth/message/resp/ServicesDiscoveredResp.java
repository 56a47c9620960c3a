/*
 * Carries a service-discovery result across a Parcel: an int status followed by a typed list of
 * BluetoothGattService objects, each of which is written and read through that class's own
 * Parcelable support and its CREATOR.
 */
package com.cylara.acsdk.emulation.bluetooth.message.resp;

import android.bluetooth.BluetoothGattService;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class ServicesDiscoveredResp implements Parcelable {
    int status;
    List<BluetoothGattService> services;

    public ServicesDiscoveredResp() {
    }

    protected ServicesDiscoveredResp(Parcel in) {
        status = in.readInt();
        // createTypedArrayList mirrors writeTypedList, so a list left null on the sending side
        // comes back as null and an empty list comes back empty; status must be read first because
        // it is written first.
        services = in.createTypedArrayList(BluetoothGattService.CREATOR);
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setServices(List services) {
        this.services = services;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(status);
        dest.writeTypedList(services);
    }

    public static final Creator<ServicesDiscoveredResp> CREATOR = new Creator<ServicesDiscoveredResp>() {
        @Override
        public ServicesDiscoveredResp createFromParcel(Parcel in) {
            return new ServicesDiscoveredResp(in);
        }

        @Override
        public ServicesDiscoveredResp[] newArray(int size) {
            return new ServicesDiscoveredResp[size];
        }
    };
}
