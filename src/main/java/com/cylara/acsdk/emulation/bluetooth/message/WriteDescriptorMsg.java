/*
 * Parcelable request to write a descriptor: device address, service, characteristic and descriptor
 * UUID strings, an int write type and the bytes to write. writeToParcel and the Parcel constructor
 * share this order, CREATOR rebuilds instances, and getters expose every field.
 */
package com.cylara.acsdk.emulation.bluetooth.message;

import android.os.Parcel;
import android.os.Parcelable;

public class WriteDescriptorMsg implements Parcelable {

    protected String deviceAddress;
    private String serviceUuid;
    private String characteristicUuid;
    private String descriptorUuid;
    private int writeType;
    private byte[] value;

    protected WriteDescriptorMsg(Parcel in) {
        this.deviceAddress = in.readString();
        this.serviceUuid = in.readString();
        this.characteristicUuid = in.readString();
        this.descriptorUuid = in.readString();
        // writeType is an int passed through unchanged; it sits between the strings and the byte
        // array, so both sides must keep it in this position.
        this.writeType = in.readInt();
        // Yields a new array of the written length, or null if a null value was written.
        this.value = in.createByteArray();
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public String getDescriptorUuid() {
        return descriptorUuid;
    }

    public String getServiceUuid() {
        return serviceUuid;
    }

    public String getCharacteristicUuid() {
        return characteristicUuid;
    }

    public int getWriteType() {
        return writeType;
    }

    /**
     * Returns the held array itself, not a copy.
     */
    public byte[] getValue() {
        return value;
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
        dest.writeInt(this.writeType);
        dest.writeByteArray(this.value);
    }

    public static final Creator<WriteDescriptorMsg> CREATOR = new Creator<WriteDescriptorMsg>() {
        @Override
        public WriteDescriptorMsg createFromParcel(Parcel in) {
            return new WriteDescriptorMsg(in);
        }

        @Override
        public WriteDescriptorMsg[] newArray(int size) {
            return new WriteDescriptorMsg[size];
        }
    };
}
