/*
 * Parcelable chunk of socket data: a name, a byte buffer with offset and length, and an int
 * timestamp. A sender fills it through the no-argument constructor and setters, writeToParcel
 * sends it, and CREATOR rebuilds it with the same field order.
 */
package com.cylara.acsdk.emulation.bluetooth.message;

import android.os.Parcel;
import android.os.Parcelable;

public class EmulationSocketData implements Parcelable {

    protected String name;
    protected byte[] data;
    /**
     * Nothing here checks offset and length against data.length; both are passed through as
     * written.
     */
    protected int offset;
    protected int length;
    protected int timestamp;

    public EmulationSocketData() {

    }

    protected EmulationSocketData(Parcel in) {
        this.name = in.readString();
        this.data = in.createByteArray();
        this.offset = in.readInt();
        this.length = in.readInt();
        this.timestamp = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        // The whole array is written with a length prefix, whatever offset and length say; a null
        // array writes -1, so createByteArray returns null.
        dest.writeByteArray(this.data);
        dest.writeInt(this.offset);
        dest.writeInt(this.length);
        dest.writeInt(this.timestamp);
    }

    public static final Creator<EmulationSocketData> CREATOR = new Creator<EmulationSocketData>() {
        @Override
        public EmulationSocketData createFromParcel(Parcel in) {
            return new EmulationSocketData(in);
        }

        @Override
        public EmulationSocketData[] newArray(int size) {
            return new EmulationSocketData[size];
        }
    };

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * Stores the caller's array itself, so later changes to it show up when the message is
     * parcelled.
     */
    public void setData(byte[] data) {
        this.data = data;
    }

    public int getOffset() {
        return offset;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

}
