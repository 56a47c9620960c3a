/*
 * Carries the status of a completed reliable write across a Parcel as a single int; the status is
 * set only at construction because the class has no setter.
 */
package com.cylara.acsdk.emulation.bluetooth.message.resp;

import android.os.Parcel;
import android.os.Parcelable;

public class ReliableWriteCompletedResp implements Parcelable {
    int status;

    /**
     * Used by CREATOR to rebuild the object from the one int that writeToParcel writes.
     */
    protected ReliableWriteCompletedResp(Parcel in) {
        status = in.readInt();
    }

    public ReliableWriteCompletedResp(int status) {
        this.status = status;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(status);
    }

    public static final Creator<ReliableWriteCompletedResp> CREATOR = new Creator<ReliableWriteCompletedResp>() {
        @Override
        public ReliableWriteCompletedResp createFromParcel(Parcel in) {
            return new ReliableWriteCompletedResp(in);
        }

        @Override
        public ReliableWriteCompletedResp[] newArray(int size) {
            return new ReliableWriteCompletedResp[size];
        }
    };
}
