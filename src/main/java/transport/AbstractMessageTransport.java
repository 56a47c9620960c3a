/*
 * Serializes an application object into a payload and wraps it with its id, sequence and category.
 * The wrapper is encoded as JSON and sent to the player as UTF-8 extended data.
 */
package transport;

import android.os.Parcelable;
import android.util.Log;

import app.util.JsonMessageCodec;
import app.util.MessageCodec;
import com.cylara.acsdk.adapter.IPlayer;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;

/**
 * application message transport abstraction
 */
public abstract class AbstractMessageTransport implements MessageTransport {
    private static final String TAG = "AbstractMessageTransport";

    @Override
    public void sendMessage(Object object, int msgId, String msgSeq, String category) {
        Log.d(TAG, "transport msg, id: " + msgId + ", msgSeq: " + msgSeq);
        byte[] data;
        // Parcelable objects use parcel encoding, and all other objects go through the generic
        // object encoding.
        if (object instanceof Parcelable) {
            data = MessageCodec.parcelableToBytes((Parcelable) object);
        } else {
            data = MessageCodec.objectToBytes(object);
        }

        TransportMessage message = new TransportMessage();
        message.setMsgId(msgId);
        message.setCategory(category);
        message.setPayload(data);
        message.setMsgSeq(msgSeq);

        try {
            byte[] bytes = JsonMessageCodec.toJson(message).getBytes(StandardCharsets.UTF_8);
            IPlayer.player().sendExtendData(bytes, bytes.length);
        } catch (JSONException e) {
            Log.e(TAG, "transport msg failed, " + message);
        }
    }
}
