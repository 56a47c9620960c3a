/*
 * Holds the same scan fields as BleScanResp but lays them out with the ScanResult first, so a
 * parcel written by one of the two classes cannot be read by the other. The only constructor is
 * protected and there are no setters. Fields therefore get values only by reading a parcel through
 * CREATOR, and writeToParcel writes them back in the same order.
 */
package com.cylara.acsdk.emulation.bluetooth.message.resp;

import android.bluetooth.le.ScanResult;
import android.os.Parcel;
import android.os.ParcelUuid;
import android.os.Parcelable;

public class BtStartScanResp implements Parcelable {

    private int callbackType;

    private ScanResult scanResult;
    private String deviceAddress;
    private int rssi;
    private String deviceName;
    private ParcelUuid[] serviceUuids;
    private int txPower;


    protected BtStartScanResp(Parcel in) {
        // The ScanResult is read first here, unlike in BleScanResp where it is last. This order
        // must stay matched with writeToParcel.
        scanResult = in.readParcelable(ScanResult.class.getClassLoader());
        callbackType = in.readInt();
        deviceAddress = in.readString();
        deviceName = in.readString();
        rssi = in.readInt();
        txPower = in.readInt();
        serviceUuids = in.createTypedArray(ParcelUuid.CREATOR);
    }

    public static final Creator<BtStartScanResp> CREATOR = new Creator<BtStartScanResp>() {
        @Override
        public BtStartScanResp createFromParcel(Parcel in) {
            return new BtStartScanResp(in);
        }

        @Override
        public BtStartScanResp[] newArray(int size) {
            return new BtStartScanResp[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(scanResult,flags);
        dest.writeInt(callbackType);
        dest.writeString(deviceAddress);
        dest.writeString(deviceName);
        dest.writeInt(rssi);
        dest.writeInt(txPower);
        // A null UUID array is written as -1 and restored as null.
        dest.writeTypedArray(serviceUuids,flags);
    }
}
