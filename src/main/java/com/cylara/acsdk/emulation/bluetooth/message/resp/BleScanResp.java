/*
 * Carries one BLE scan hit across a Parcel. A caller fills it through the setters, the platform
 * turns it into bytes with writeToParcel, and the receiving side rebuilds it through CREATOR and
 * the Parcel constructor. Both methods must visit the same seven fields in the same order, because
 * a Parcel holds no field names and a shifted read would put an int into a string slot. No getters
 * are declared, so the values can only be reached by reading the parcel back.
 */
package com.cylara.acsdk.emulation.bluetooth.message.resp;

import android.bluetooth.le.ScanResult;
import android.os.Parcel;
import android.os.ParcelUuid;
import android.os.Parcelable;

public class BleScanResp implements Parcelable {
    private int callbackType;

    private ScanResult scanResult;
    private String deviceAddress;
    private int rssi;
    private String deviceName;
    private ParcelUuid[] serviceUuids;
    private int txPower;
    // Held locally only: the peer's parcel layout has no slot for these.
    private int deviceType;
    private int bondState;

    public BleScanResp() {
    }

    /**
     * Reads in exactly the order writeToParcel writes: callbackType, address, name, rssi, txPower,
     * UUID array, then the ScanResult. deviceType and bondState stay 0 here.
     */
    protected BleScanResp(Parcel in) {
        callbackType = in.readInt();
        deviceAddress = in.readString();
        deviceName = in.readString();
        rssi = in.readInt();
        txPower = in.readInt();
        // A null array written by writeTypedArray comes back as null, not as an empty array.
        serviceUuids = in.createTypedArray(ParcelUuid.CREATOR);
        // The ScanResult class loader lets the nested parcelable's class be found when it is
        // rebuilt. A null scanResult is written as a null class name and read back as null.
        scanResult = in.readParcelable(ScanResult.class.getClassLoader());
    }

    public static final Creator<BleScanResp> CREATOR = new Creator<BleScanResp>() {
        @Override
        public BleScanResp createFromParcel(Parcel in) {
            return new BleScanResp(in);
        }

        @Override
        public BleScanResp[] newArray(int size) {
            return new BleScanResp[size];
        }
    };

    public void setScanResult(ScanResult scanResult) {
        this.scanResult = scanResult;
    }
    public void setCallbackType(int callbackType) {
        this.callbackType = callbackType;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setServiceUuids(ParcelUuid[] serviceUuids) {
        this.serviceUuids = serviceUuids;
    }

    public void setTxPower(int txPower) {
        this.txPower = txPower;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public void setBondState(int bondState) {
        this.bondState = bondState;
    }

    @Override
    public int describeContents() {
        // No field holds a file descriptor, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(callbackType);
        dest.writeString(deviceAddress);
        dest.writeString(deviceName);
        dest.writeInt(rssi);
        dest.writeInt(txPower);
        dest.writeTypedArray(serviceUuids,flags);
        dest.writeParcelable(scanResult,flags);
    }
}
