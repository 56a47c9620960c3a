/*
 * Converts TransportMessage to and from a JSON object. The keys msgType, msgId, msgSeq, msgData
 * and clientId map to category, msgId, msgSeq, payload and tag. In fromJson, absent keys leave
 * fields unset; in toJson, null fields are left out. Payload bytes are carried as java.util.Base64
 * text, which is only available from API 26.
 */
package app.util;

import android.os.Build;

import java.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import transport.TransportMessage;

public abstract class JsonMessageCodec {

    /**
     * Throws JSONException for malformed JSON or a wrong value type, such as a non-numeric msgId.
     * Invalid Base64 in msgData raises IllegalArgumentException from the decoder.
     */
    public static TransportMessage fromJson(final String json) throws JSONException {
        final TransportMessage msg = new TransportMessage();
        final JSONObject obj = new JSONObject(json);
        if (obj.has("msgType"))
            msg.setCategory(obj.getString("msgType"));
        if (obj.has("msgId"))
            msg.setMsgId(obj.getInt("msgId"));
        if (obj.has("msgSeq"))
            msg.setMsgSeq(obj.getString("msgSeq"));
        final byte[] payload;
        // Example: "msgData":"AQI=" decodes to the bytes {1, 2}.
        if (obj.has("msgData")) {
            final String msgData = obj.getString("msgData");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                payload = Base64.getDecoder().decode(msgData);
            } else {
                // Below API 26 the payload is set explicitly to null, even when msgData is
                // present.
                payload = null;
            }
            msg.setPayload(payload);
        }
        if(obj.has("clientId"))
            msg.setTag(obj.getString("clientId"));
        return msg;
    }

    public static String toJson(final TransportMessage msg) throws JSONException {
        final JSONObject obj = new JSONObject();
        if (msg.getCategory() != null) obj.put("msgType", msg.getCategory());
        if (msg.getMsgId() != null) obj.put("msgId", msg.getMsgId());
        if (msg.getMsgSeq() != null) obj.put("msgSeq", msg.getMsgSeq());
        if (msg.getPayload() != null) {
            final String payload;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                payload = Base64.getEncoder().encodeToString(msg.getPayload());
            } else {
                payload = null;
            }
            // Below API 26 the value is null, and org.json's put with a null value removes the
            // key, so msgData is absent from the output.
            obj.put("msgData", payload);
        }
        if (msg.getTag() != null) obj.put("clientId", msg.getTag());
        return obj.toString();
    }
}
