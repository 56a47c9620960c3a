/*
 * A generic reply with a success flag, message text and an int code. It is filled either through
 * the three-argument constructor or through the setters. writeToParcel and the Parcel constructor
 * must keep the order success, message, code. No getters are declared, so the fields are only read
 * back by unparceling.
 */
package com.cylara.acsdk.emulation.bluetooth.message.resp;

import android.os.Parcel;
import android.os.Parcelable;

public class CommonResp implements Parcelable {

    private boolean success;
    private String message;
    private int code;

    /**
     * Leaves success false, message null and code 0 until the setters run.
     */
    public CommonResp() {
    }

    public CommonResp(boolean success, String message, int code) {
        this.success = success;
        this.message = message;
        this.code = code;
    }

    protected CommonResp(Parcel in) {
        // Any nonzero byte is true, matching the writer's 1 or 0.
        success = in.readByte() != 0;
        message = in.readString();
        code = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (success ? 1 : 0));
        dest.writeString(message);
        dest.writeInt(code);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CommonResp> CREATOR = new Creator<CommonResp>() {
        @Override
        public CommonResp createFromParcel(Parcel in) {
            return new CommonResp(in);
        }

        @Override
        public CommonResp[] newArray(int size) {
            return new CommonResp[size];
        }
    };

    public void setMessage(String message) {
        this.message = message;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
