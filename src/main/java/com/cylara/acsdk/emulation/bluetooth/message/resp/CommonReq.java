/*
 * A generic request carrying an enabled flag, a string payload and a request id. Callers build it
 * with a constructor and the setters. writeToParcel writes the three fields and the Parcel
 * constructor reads them in the same order; the getters expose them on the receiving side.
 */
package com.cylara.acsdk.emulation.bluetooth.message.resp;

import android.os.Parcel;
import android.os.Parcelable;

public class CommonReq implements Parcelable {

    private boolean enabled;
    private String payload;
    private int requestId;

    public CommonReq(){}

    /**
     * Leaves payload null and requestId 0.
     */
    public CommonReq(boolean enabled) {
        this.enabled = enabled;
    }

    protected CommonReq(Parcel in) {
        // The boolean travels as one byte. Any nonzero byte reads as true, and the writer only
        // writes 1 or 0.
        enabled = in.readByte() != 0;
        payload = in.readString();
        requestId = in.readInt();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }
    public void setPayload(String payload) {
        this.payload = payload;
    }

    public int getRequestId() {
        return requestId;
    }

    public String getPayload() {
        return payload;
    }

    public static final Creator<CommonReq> CREATOR = new Creator<CommonReq>() {
        @Override
        public CommonReq createFromParcel(Parcel in) {
            return new CommonReq(in);
        }

        @Override
        public CommonReq[] newArray(int size) {
            return new CommonReq[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This is the counterpart of the byte read in the Parcel constructor; the order enabled,
        // payload, requestId must not change on either side.
        dest.writeByte((byte) (enabled ? 1 : 0));
        dest.writeString(payload);
        dest.writeInt(requestId);
    }
}
