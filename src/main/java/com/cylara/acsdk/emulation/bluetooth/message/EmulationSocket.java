/*
 * Parcelable description of a socket: a name, a channel, a secure flag, a type and an optional
 * UUID, each exposed through a getter. writeToParcel and the Parcel constructor must keep the same
 * order, with the UUID last as a nested Parcelable.
 */
package com.cylara.acsdk.emulation.bluetooth.message;

import android.os.Parcel;
import android.os.ParcelUuid;
import android.os.Parcelable;

public class EmulationSocket implements Parcelable {

    protected String name;
    protected int channel;
    protected boolean secure;
    protected int type;
    protected ParcelUuid uuid;

    protected EmulationSocket(Parcel in) {
        this.name = in.readString();
        this.channel = in.readInt();
        // secure travels as a single byte, and any nonzero value means true.
        this.secure = in.readByte() != 0;
        this.type = in.readInt();
        // ParcelUuid's class loader lets the nested object be resolved; a null uuid reads back as
        // null.
        this.uuid = in.readParcelable(ParcelUuid.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeInt(this.channel);
        dest.writeByte((byte) (this.secure ? 1 : 0));
        dest.writeInt(this.type);
        // writeParcelable records the class name ahead of the object's data so readParcelable can
        // find its CREATOR.
        dest.writeParcelable(this.uuid, flags);
    }

    public static final Creator<EmulationSocket> CREATOR = new Creator<EmulationSocket>() {
        @Override
        public EmulationSocket createFromParcel(Parcel in) {
            return new EmulationSocket(in);
        }

        @Override
        public EmulationSocket[] newArray(int size) {
            return new EmulationSocket[size];
        }
    };

    public String getName() {
        return name;
    }

    public int getChannel() {
        return channel;
    }

    public boolean isSecure() {
        return secure;
    }

    public int getType() {
        return type;
    }

    public ParcelUuid getUuid() {
        return uuid;
    }
}
