/*
 * Carries a PHY result (status, transmit PHY, receive PHY) across a Parcel; the sending side fills
 * it with the no-arg constructor and setters, and the receiving side rebuilds it through CREATOR.
 */
package com.cylara.acsdk.emulation.bluetooth.message.resp;

import android.os.Parcel;
import android.os.Parcelable;

public class PhyResp implements Parcelable {
    int txPhy;
    int rxPhy;
    int status;

    public PhyResp() {
    }

    /**
     * Field order here is status, txPhy, rxPhy, not declaration order; it must stay identical to
     * writeToParcel, or the three ints land in the wrong fields without any error.
     */
    protected PhyResp(Parcel in) {
        status = in.readInt();
        txPhy = in.readInt();
        rxPhy = in.readInt();
    }

    public void setTxPhy(int txPhy) {
        this.txPhy = txPhy;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setRxPhy(int rxPhy) {
        this.rxPhy = rxPhy;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(status);
        dest.writeInt(txPhy);
        dest.writeInt(rxPhy);
    }

    public static final Creator<PhyResp> CREATOR = new Creator<PhyResp>() {
        @Override
        public PhyResp createFromParcel(Parcel in) {
            return new PhyResp(in);
        }

        @Override
        public PhyResp[] newArray(int size) {
            return new PhyResp[size];
        }
    };
}
