/*
 * Holds the result of a characteristic read: an int status followed by the same characteristic,
 * service, value and descriptor list as CharacteristicChangedResp. Setters fill it, writeToParcel
 * writes status first, and the Parcel constructor reads in that same order. Because the status int
 * leads the layout, this parcel is not interchangeable with CharacteristicChangedResp despite the
 * shared fields.
 */
package com.cylara.acsdk.emulation.bluetooth.message.resp;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class CharacteristicReadResp implements Parcelable {

    /**
     * Written and read before any other field; it is 0 when setStatus is never called.
     */
    int status;

    BluetoothGattCharacteristic characteristic;

    BluetoothGattService service;

    byte[] value;

    List descriptors;

    public CharacteristicReadResp() {
    }

    protected CharacteristicReadResp(Parcel in) {
        status = in.readInt();
        characteristic = in.readParcelable(BluetoothGattCharacteristic.class.getClassLoader());
        service = in.readParcelable(BluetoothGattService.class.getClassLoader());
        value = in.createByteArray();
        // Entries are rebuilt with DescriptorResp.CREATOR; a null list stays null.
        descriptors = in.createTypedArrayList(DescriptorResp.CREATOR);
    }

    public static final Creator<CharacteristicReadResp> CREATOR = new Creator<CharacteristicReadResp>() {
        @Override
        public CharacteristicReadResp createFromParcel(Parcel in) {
            return new CharacteristicReadResp(in);
        }

        @Override
        public CharacteristicReadResp[] newArray(int size) {
            return new CharacteristicReadResp[size];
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
        // A null value is written as length -1 and read back as null rather than as an empty
        // array.
        dest.writeByteArray(value);
        dest.writeTypedList(descriptors);
    }
}
