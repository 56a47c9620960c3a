/*
 * Reports a characteristic change: the characteristic, its service, the value bytes and a list of
 * DescriptorResp entries. A sender fills it with the setters. writeToParcel writes the four fields
 * in order, and the Parcel constructor reads them back the same way, decoding each list entry with
 * DescriptorResp.CREATOR. A change to DescriptorResp's layout therefore changes this message's
 * bytes too.
 */
package com.cylara.acsdk.emulation.bluetooth.message.resp;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class CharacteristicChangedResp implements Parcelable {

    BluetoothGattCharacteristic characteristic;

    BluetoothGattService service;

    /**
     * Sent as its own byte array after the two parcelables; null round-trips as null.
     */
    byte[] value;

    /**
     * Elements must be DescriptorResp, since the reader uses that creator for every entry.
     */
    List descriptors;

    public CharacteristicChangedResp() {
    }

    protected CharacteristicChangedResp(Parcel in) {
        characteristic = in.readParcelable(BluetoothGattCharacteristic.class.getClassLoader());
        service = in.readParcelable(BluetoothGattService.class.getClassLoader());
        value = in.createByteArray();
        // A null list is read back as null, and an empty list as an empty list.
        descriptors = in.createTypedArrayList(DescriptorResp.CREATOR);
    }

    public static final Creator<CharacteristicChangedResp> CREATOR = new Creator<CharacteristicChangedResp>() {
        @Override
        public CharacteristicChangedResp createFromParcel(Parcel in) {
            return new CharacteristicChangedResp(in);
        }

        @Override
        public CharacteristicChangedResp[] newArray(int size) {
            return new CharacteristicChangedResp[size];
        }
    };

    public void setService(BluetoothGattService service) {
        this.service = service;
    }

    public void setCharacteristic(BluetoothGattCharacteristic characteristic) {
        this.characteristic = characteristic;
    }

    public void setValue(byte[] value) {
        this.value = value;
    }

    public void setDescriptors(List descriptors) {
        this.descriptors = descriptors;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(characteristic,flags);
        dest.writeParcelable(service,flags);
        dest.writeByteArray(value);
        dest.writeTypedList(descriptors);
    }
}
