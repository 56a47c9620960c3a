/*
 * Carries a BLE scan request: a list of ScanFilter and one ScanSettings. The only constructor is
 * protected, so instances are created from a parcel through CREATOR and then read with the two
 * getters.
 */
package com.cylara.acsdk.emulation.bluetooth.message.resp;

import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class BtStartScanReq implements Parcelable {
    /**
     * A raw List; after unparceling, its entries are ScanFilter objects.
     */
    private List filters;
    private ScanSettings settings;

    protected BtStartScanReq(Parcel in) {
        // Filters come first and settings second, matching writeToParcel. Each filter is rebuilt
        // with ScanFilter.CREATOR, and a list written as null reads back as null.
        filters = in.createTypedArrayList(ScanFilter.CREATOR);
        settings = in.readParcelable(ScanSettings.class.getClassLoader());
    }

    public static final Creator<BtStartScanReq> CREATOR = new Creator<BtStartScanReq>() {
        @Override
        public BtStartScanReq createFromParcel(Parcel in) {
            return new BtStartScanReq(in);
        }

        @Override
        public BtStartScanReq[] newArray(int size) {
            return new BtStartScanReq[size];
        }
    };

    public List getFilters() {
        return filters;
    }

    public ScanSettings getSettings() {
        return settings;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(filters);
        dest.writeParcelable(settings,flags);
    }
}
