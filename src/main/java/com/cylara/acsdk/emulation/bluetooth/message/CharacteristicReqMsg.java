/*
 * Parcelable request carrying a target made of a device address and service, characteristic and
 * descriptor UUID strings, plus a tag, a raw byte value and a flag saying whether a response is
 * wanted. The Parcel constructor and writeToParcel use the same seven-field order, CREATOR
 * rebuilds instances, and getters expose every field except the address and tag.
 */
package com.cylara.acsdk.emulation.bluetooth.message;

import android.os.Parcel;
import android.os.Parcelable;

public class CharacteristicReqMsg implements Parcelable {

    protected String deviceAddress;
    protected String serviceUuid;
    private String characteristicUuid;
    private String descriptorUuid;
    private String tag;
    private byte[] value;
    private boolean responseNeeded;

    protected CharacteristicReqMsg(Parcel in) {
        this.deviceAddress = in.readString();
        this.serviceUuid = in.readString();
        this.characteristicUuid = in.readString();
        this.descriptorUuid = in.readString();
        this.tag = in.readString();
        // createByteArray returns a new array sized from the written length prefix, or null when
        // writeByteArray was given null.
        this.value = in.createByteArray();
        // The boolean travels as one byte; writeToParcel writes 1 or 0, and any nonzero byte reads
        // as true.
        this.responseNeeded = in.readByte() != 0;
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

    /**
     * Returns the held array itself, so a caller's changes to it are seen by this object.
     */
    public byte[] getValue() {
        return value;
    }

    public boolean isResponseNeeded() {
        return responseNeeded;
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
        dest.writeString(this.tag);
        dest.writeByteArray(this.value);
        dest.writeByte((byte) (responseNeeded ? 1 : 0));
    }

    public static final Creator<CharacteristicReqMsg> CREATOR = new Creator<CharacteristicReqMsg>() {
        @Override
        public CharacteristicReqMsg createFromParcel(Parcel in) {
            return new CharacteristicReqMsg(in);
        }

        @Override
        public CharacteristicReqMsg[] newArray(int size) {
            return new CharacteristicReqMsg[size];
        }
    };
}
