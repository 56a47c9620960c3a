/*
 * Parcelable request pairing a device address and tag with an integer priority; writeToParcel and
 * the Parcel constructor share the order address, tag, priority, and CREATOR rebuilds instances.
 */
package com.cylara.acsdk.emulation.bluetooth.message;

import android.os.Parcel;
import android.os.Parcelable;

public class ConnectionPriorityReqMsg implements Parcelable {

    protected String deviceAddress;
    protected String tag;
    private int priority;

    protected ConnectionPriorityReqMsg(Parcel in) {
        this.deviceAddress = in.readString();
        this.tag = in.readString();
        // The priority is taken as written with no range check, so any int the sender chose
        // arrives unchanged.
        this.priority = in.readInt();
    }

    public int getPriority() {
        return priority;
    }

    public String getTag() {
        return tag;
    }

    /**
     * Returning 0 declares that the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.deviceAddress);
        dest.writeString(this.tag);
        dest.writeInt(this.priority);
    }

    public static final Creator<ConnectionPriorityReqMsg> CREATOR = new Creator<ConnectionPriorityReqMsg>() {
        @Override
        public ConnectionPriorityReqMsg createFromParcel(Parcel in) {
            return new ConnectionPriorityReqMsg(in);
        }

        @Override
        public ConnectionPriorityReqMsg[] newArray(int size) {
            return new ConnectionPriorityReqMsg[size];
        }
    };
}
