/*
 * Describes one GATT descriptor together with its owning characteristic and service, a permissions
 * int and a value. It is the element type of the descriptor lists in the three characteristic
 * messages, whose readers use this CREATOR for every entry. writeToParcel writes descriptor,
 * characteristic, service, permissions and value, and the Parcel constructor must read them in
 * that exact order.
 */
package com.cylara.acsdk.emulation.bluetooth.message.resp;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Parcel;
import android.os.Parcelable;

public class DescriptorResp implements Parcelable {

    BluetoothGattDescriptor descriptor;

    BluetoothGattCharacteristic characteristic;

    BluetoothGattService service;

     /**
      * Carried as a plain int after the three parcelables; it is 0 unless setPermissions is
      * called.
      */
     int permissions;

     byte[] value;

    public DescriptorResp() {

    }

    protected DescriptorResp(Parcel in) {
        descriptor = in.readParcelable(BluetoothGattDescriptor.class.getClassLoader());
        characteristic = in.readParcelable(BluetoothGattCharacteristic.class.getClassLoader());
        service = in.readParcelable(BluetoothGattService.class.getClassLoader());
        permissions = in.readInt();
        // The value is read last; a null array round-trips as null.
        value = in.createByteArray();
    }

    public static final Creator<DescriptorResp> CREATOR = new Creator<DescriptorResp>() {
        @Override
        public DescriptorResp createFromParcel(Parcel in) {
            return new DescriptorResp(in);
        }

        @Override
        public DescriptorResp[] newArray(int size) {
            return new DescriptorResp[size];
        }
    };

    public void setDescriptor(BluetoothGattDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    public void setPermissions(int permissions) {
        this.permissions = permissions;
    }

    public void setValue(byte[] value) {
        this.value = value;
    }

    public void setCharacteristic(BluetoothGattCharacteristic characteristic) {
        this.characteristic = characteristic;
    }

    public void setService(BluetoothGattService service) {
        this.service = service;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each parcelable is written with its class name so readParcelable can rebuild it. A null
        // one is written as a null name and read back as null.
        dest.writeParcelable(descriptor,flags);
         dest.writeParcelable(characteristic,flags);
         dest.writeParcelable(service,flags);
        dest.writeInt(permissions);
        dest.writeByteArray(value);
    }
}
