package app.util;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

/**
 * Payload codec of the transport messages: objects travel as marshalled Parcel bytes.
 */
public abstract class MessageCodec {
    private static final String TAG = "MessageCodec";

    public static byte[] parcelableToBytes(Parcelable p) {
        Parcel parcel = Parcel.obtain();
        try {
            p.writeToParcel(parcel, 0);
            return parcel.marshall();
        } finally {
            parcel.recycle();
        }
    }

    /**
     * Any other value (Integer, String, ...) as written by Parcel.writeValue; null stays null.
     */
    public static byte[] objectToBytes(Object o) {
        if (o == null) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeValue(o);
            return parcel.marshall();
        } finally {
            parcel.recycle();
        }
    }

    /**
     * Reads back a value written by objectToBytes. Null for a null or empty payload.
     */
    @SuppressWarnings("unchecked")
    public static <T> T decode(byte[] payload) {
        if (payload == null || payload.length == 0) {
            return null;
        }
        Parcel parcel = toParcel(payload);
        try {
            return (T) parcel.readValue(MessageCodec.class.getClassLoader());
        } catch (RuntimeException e) {
            Log.e(TAG, "decode failed: " + e);
            return null;
        } finally {
            parcel.recycle();
        }
    }

    /**
     * Rebuilds a Parcelable of class cls through its CREATOR. Null for a null or empty payload, or
     * when the bytes do not decode.
     */
    @SuppressWarnings("unchecked")
    public static <T> T decode(byte[] payload, Class<T> cls) {
        if (payload == null || payload.length == 0) {
            return null;
        }
        Parcel parcel = toParcel(payload);
        try {
            Parcelable.Creator<T> creator = (Parcelable.Creator<T>) cls.getField("CREATOR").get(null);
            return creator.createFromParcel(parcel);
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.e(TAG, "decode " + cls.getSimpleName() + " failed: " + e);
            return null;
        } finally {
            parcel.recycle();
        }
    }

    private static Parcel toParcel(byte[] payload) {
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(payload, 0, payload.length);
        parcel.setDataPosition(0);
        return parcel;
    }
}
