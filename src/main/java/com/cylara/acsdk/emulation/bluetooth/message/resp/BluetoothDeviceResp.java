/*
 * Describes one Bluetooth device: its name, rssi, bond state, type, alias, the platform device
 * object, its class and its service UUIDs. Setters fill it, writeToParcel flattens eight fields,
 * and the Parcel constructor reads them back in the same order via CREATOR. This class is also the
 * element type of the list in BondedDevicesResp, whose reader rebuilds every entry with this
 * CREATOR. A change to this layout therefore changes that message too.
 */
package com.cylara.acsdk.emulation.bluetooth.message.resp;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.ParcelUuid;
import android.os.Parcelable;

public class BluetoothDeviceResp implements Parcelable {

    private String name;

    private int rssi;

    private int bondState;

    private int type;

    private String alias;

    /**
     * uuids, device and deviceClass are package-private rather than private, so other classes in
     * this package can reach them directly.
     */
    ParcelUuid[] uuids;

    BluetoothDevice device;

    BluetoothClass deviceClass;

    // Held locally only: the peer's parcel layout has no slot for it.
    private int batteryLevel;

    public BluetoothDeviceResp() {
    }

    /**
     * The read order must match writeToParcel field for field. batteryLevel is not read and stays
     * 0.
     */
    protected BluetoothDeviceResp(Parcel in) {
        name = in.readString();
        rssi = in.readInt();
        bondState = in.readInt();
        type = in.readInt();
        alias = in.readString();
        // Each nested parcelable is preceded by its class name, which readParcelable resolves with
        // the given loader. A null device round-trips as null.
        device = in.readParcelable(BluetoothDevice.class.getClassLoader());
        deviceClass = in.readParcelable(BluetoothClass.class.getClassLoader());
        // The UUID array comes last; a null array is written as null and read back as null.
        uuids = in.createTypedArray(ParcelUuid.CREATOR);
    }

    public static final Creator<BluetoothDeviceResp> CREATOR = new Creator<BluetoothDeviceResp>() {
        @Override
        public BluetoothDeviceResp createFromParcel(Parcel in) {
            return new BluetoothDeviceResp(in);
        }

        @Override
        public BluetoothDeviceResp[] newArray(int size) {
            return new BluetoothDeviceResp[size];
        }
    };

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    public void setDeviceClass(BluetoothClass deviceClass) {
        this.deviceClass = deviceClass;
    }

    public void setUuids(ParcelUuid[] uuids) {
        this.uuids = uuids;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setBondState(int bondState) {
        this.bondState = bondState;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(rssi);
        dest.writeInt(bondState);
        dest.writeInt(type);
        dest.writeString(alias);
        dest.writeParcelable(device,flags);
        dest.writeParcelable(deviceClass,flags);
        dest.writeTypedArray(uuids,flags);
    }
}
