/*
 * Holds the result of a characteristic write: status, characteristic, service, value and a
 * DescriptorResp list, in that order in both writeToParcel and the Parcel constructor. The layout
 * is byte-for-byte the same as CharacteristicReadResp, so the receiving side must already know
 * which of the two it expects; the bytes alone do not tell them apart.
 */
package com.cylara.acsdk.emulation.bluetooth.message.resp;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class CharacteristicWriteResp implements Parcelable {

    /**
     * The first int in the parcel; it is 0 unless setStatus is called.
     */
    int status;

    BluetoothGattCharacteristic characteristic;

    BluetoothGattService service;

    byte[] value;

    List descriptors;

    public CharacteristicWriteResp() {
    }

    protected CharacteristicWriteResp(Parcel in) {
        status = in.readInt();
        characteristic = in.readParcelable(BluetoothGattCharacteristic.class.getClassLoader());
        service = in.readParcelable(BluetoothGattService.class.getClassLoader());
        value = in.createByteArray();
        // Each entry is decoded with DescriptorResp.CREATOR, so the list set on the sender must
        // hold DescriptorResp items.
        descriptors = in.createTypedArrayList(DescriptorResp.CREATOR);
    }

    public static final Creator<CharacteristicWriteResp> CREATOR = new Creator<CharacteristicWriteResp>() {
        @Override
        public CharacteristicWriteResp createFromParcel(Parcel in) {
            return new CharacteristicWriteResp(in);
        }

        @Override
        public CharacteristicWriteResp[] newArray(int size) {
            return new CharacteristicWriteResp[size];
        }
    };

    public void setStatus(int status) {
        this.status = status;
    }

    public void setCharacteristic(BluetoothGattCharacteristic characteristic) {
        this.characteristic = characteristic;
    }

    public void setService(BluetoothGattService service) {
        this.service = service;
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
        dest.writeInt(status);
        dest.writeParcelable(characteristic,flags);
        dest.writeParcelable(service,flags);
        // A null value goes out as length -1 and comes back as null.
        dest.writeByteArray(value);
        dest.writeTypedList(descriptors);
    }
}
