/*
 * Moves five strings through a Parcel: a device address, service, characteristic and descriptor
 * UUIDs, and a string value. The constructor and writeToParcel share one field order, and with no
 * getters or setters the data is only reachable through the parcel.
 */
package com.cylara.acsdk.emulation.bluetooth.message;

import android.os.Parcel;
import android.os.Parcelable;

public class CharacteristicMsg implements Parcelable {

    protected String deviceAddress;
    protected String serviceUuid;
    private String characteristicUuid;
    private String descriptorUuid;
    private String value;

    /**
     * Field order here is the wire format: since all five are strings, swapping two reads would
     * put, say, the service UUID into characteristicUuid without any error.
     */
    protected CharacteristicMsg(Parcel in) {
        this.deviceAddress = in.readString();
        this.serviceUuid = in.readString();
        this.characteristicUuid = in.readString();
        this.descriptorUuid = in.readString();
        this.value = in.readString();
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
        dest.writeString(this.value);
    }

    public static final Creator<CharacteristicMsg> CREATOR = new Creator<CharacteristicMsg>() {
        @Override
        public CharacteristicMsg createFromParcel(Parcel in) {
            return new CharacteristicMsg(in);
        }

        @Override
        public CharacteristicMsg[] newArray(int size) {
            return new CharacteristicMsg[size];
        }
    };
}
