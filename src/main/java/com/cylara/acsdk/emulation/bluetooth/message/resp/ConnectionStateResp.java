/*
 * Carries a connection state and a profile number as two ints. They are written state first, then
 * profile, and read back in that same order through CREATOR.
 */
package com.cylara.acsdk.emulation.bluetooth.message.resp;

import android.os.Parcel;
import android.os.Parcelable;

public class ConnectionStateResp implements Parcelable {

    private int state;
    private int profile;

    /**
     * Both fields default to 0 until the setters run.
     */
    public ConnectionStateResp() {
    }

    protected ConnectionStateResp(Parcel in) {
        // Swapping these two reads would silently exchange state and profile, since both are plain
        // ints and nothing in the parcel marks which is which.
        state = in.readInt();
        profile = in.readInt();
    }

    public static final Creator<ConnectionStateResp> CREATOR = new Creator<ConnectionStateResp>() {
        @Override
        public ConnectionStateResp createFromParcel(Parcel in) {
            return new ConnectionStateResp(in);
        }

        @Override
        public ConnectionStateResp[] newArray(int size) {
            return new ConnectionStateResp[size];
        }
    };

    public void setProfile(int profile) {
        this.profile = profile;
    }

    public void setState(int state) {
        this.state = state;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(state);
        dest.writeInt(profile);
    }
}
