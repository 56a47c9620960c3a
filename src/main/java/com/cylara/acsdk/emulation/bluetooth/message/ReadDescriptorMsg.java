/*
 * Parcelable request naming a descriptor to read by device address and service, characteristic and
 * descriptor UUID strings, with a getter for each. The four strings are written and read in one
 * shared order, and CREATOR rebuilds instances from the parcel.
 */
package com.cylara.acsdk.emulation.bluetooth.message;

import android.os.Parcel;
import android.os.Parcelable;

public class ReadDescriptorMsg implements Parcelable {

    protected String deviceAddress;
    private String serviceUuid;
    private String characteristicUuid;
    private String descriptorUuid;

    /**
     * All four fields are strings, so an order mismatch with writeToParcel would not fail; it
     * would return the wrong UUID from a getter. Null strings come back as null.
     */
    protected ReadDescriptorMsg(Parcel in) {
        this.deviceAddress = in.readString();
        this.serviceUuid = in.readString();
        this.characteristicUuid = in.readString();
        this.descriptorUuid = in.readString();
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public String getServiceUuid() {
        return serviceUuid;
    }

    public String getCharacteristicUuid() {
        return characteristicUuid;
    }

    public String getDescriptorUuid() {
        return descriptorUuid;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.deviceAddress);
        dest.writeString(this.serviceUuid);
        dest.writeString(this.characteristicUuid);
        dest.writeString(this.descriptorUuid);
    }

    public static final Creator<ReadDescriptorMsg> CREATOR = new Creator<ReadDescriptorMsg>() {
        @Override
        public ReadDescriptorMsg createFromParcel(Parcel in) {
            return new ReadDescriptorMsg(in);
        }

        @Override
        public ReadDescriptorMsg[] newArray(int size) {
            return new ReadDescriptorMsg[size];
        }
    };
}
