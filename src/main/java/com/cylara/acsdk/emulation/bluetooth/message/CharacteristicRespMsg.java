/*
 * Parcelable response describing a characteristic or descriptor: target UUIDs, a tag, six flags
 * and a list of values. Unlike the request types it has a public no-argument constructor and
 * setters, so a sender can build one field by field; writeToParcel then flattens it and CREATOR
 * rebuilds it on the receiving side. The flag and list reads in the Parcel constructor follow the
 * exact order of writeToParcel.
 */
package com.cylara.acsdk.emulation.bluetooth.message;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class CharacteristicRespMsg implements Parcelable {

    protected String deviceAddress;
    protected String serviceUuid;
    private String characteristicUuid;
    private String descriptorUuid;
    private String tag;
    private boolean success;
    private boolean notify;
    private boolean indicate;
    private boolean write;
    private boolean read;
    private boolean acknowledged;
    private List values;

    protected CharacteristicRespMsg(Parcel in) {
        this.deviceAddress = in.readString();
        this.serviceUuid = in.readString();
        this.characteristicUuid = in.readString();
        this.descriptorUuid = in.readString();
        this.tag = in.readString();
        // Six flags follow as one byte each, in the order success, notify, indicate, write, read,
        // acknowledged; reordering them on only one side would swap flags with no error.
        this.success = in.readByte() != 0;
        this.notify = in.readByte() != 0;
        this.indicate = in.readByte() != 0;
        this.write = in.readByte() != 0;
        this.read = in.readByte() != 0;
        this.acknowledged = in.readByte() != 0;
        // Values come back as an ArrayList of strings, or null if a null list was written.
        this.values = in.createStringArrayList();
    }

    public void setServiceUuid(String serviceUuid) {
        this.serviceUuid = serviceUuid;
    }

    public void setCharacteristicUuid(String characteristicUuid) {
        this.characteristicUuid = characteristicUuid;
    }

    public void setDescriptorUuid(String descriptorUuid) {
        this.descriptorUuid = descriptorUuid;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setNotify(boolean notify) {
        this.notify = notify;
    }

    public void setIndicate(boolean indicate) {
        this.indicate = indicate;
    }

    public void setWrite(boolean write) {
        this.write = write;
    }

    public void setAcknowledged(boolean acknowledged) {
        this.acknowledged = acknowledged;
    }

    /**
     * The list is stored as given, not copied; writeStringList later writes each element as a
     * string, so the elements must be strings.
     */
    public void setValues(List values) {
        this.values = values;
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
        dest.writeByte((byte) (this.success ? 1 : 0));
        dest.writeByte((byte) (this.notify ? 1 : 0));
        dest.writeByte((byte) (this.indicate ? 1 : 0));
        dest.writeByte((byte) (this.write ? 1 : 0));
        dest.writeByte((byte) (this.read ? 1 : 0));
        dest.writeByte((byte) (this.acknowledged ? 1 : 0));
        dest.writeStringList(this.values);
    }

    public static final Creator<CharacteristicRespMsg> CREATOR = new Creator<CharacteristicRespMsg>() {
        @Override
        public CharacteristicRespMsg createFromParcel(Parcel in) {
            return new CharacteristicRespMsg(in);
        }

        @Override
        public CharacteristicRespMsg[] newArray(int size) {
            return new CharacteristicRespMsg[size];
        }
    };

    /**
     * Fields start at Java defaults (null strings and list, false flags) until the setters fill
     * them.
     */
    public CharacteristicRespMsg() {
    }
}
