/*
 * Carries an MTU-change result (mtu and status) across a Parcel; writeToParcel writes mtu then
 * status, and the Parcel constructor, reached through CREATOR, reads them back in that same order.
 */
package com.cylara.acsdk.emulation.bluetooth.message.resp;

import android.os.Parcel;
import android.os.Parcelable;

public class MtuChangedResp implements Parcelable {
    int mtu;
    int status;

    public MtuChangedResp() {
    }

    /**
     * Reads in the same order writeToParcel writes; swapping either side would not fail, it would
     * only swap mtu and status on the receiving end.
     */
    protected MtuChangedResp(Parcel in) {
        mtu = in.readInt();
        status = in.readInt();
    }

    public void setMtu(int mtu) {
        this.mtu = mtu;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mtu);
        dest.writeInt(status);
    }

    public static final Creator<MtuChangedResp> CREATOR = new Creator<MtuChangedResp>() {
        @Override
        public MtuChangedResp createFromParcel(Parcel in) {
            return new MtuChangedResp(in);
        }

        @Override
        public MtuChangedResp[] newArray(int size) {
            return new MtuChangedResp[size];
        }
    };
}
