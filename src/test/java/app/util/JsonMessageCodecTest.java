/*
 * Checks that JsonMessageCodec turns a TransportMessage into JSON text and back without loss. It
 * also checks that unset fields are left out of the JSON rather than written as nulls, and that an
 * undecodable payload makes fromJson throw IllegalArgumentException.
 */
package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import transport.TransportMessage;

@RunWith(RobolectricTestRunner.class)
public class JsonMessageCodecTest {

    @Test
    public void messageSurvivesJsonRoundTrip() throws Exception {
        TransportMessage msg = new TransportMessage();
        msg.setCategory("bluetooth");
        msg.setMsgId(7);
        msg.setMsgSeq("42");
        msg.setPayload(new byte[] {1, 2, 3, (byte) 0xff});
        msg.setTag("client-1");

        // Encoding and decoding happen in one step, so each assertion checks that one field
        // survives both directions. The payload ends with 0xff to show that a negative byte value
        // is kept.
        TransportMessage back = JsonMessageCodec.fromJson(JsonMessageCodec.toJson(msg));

        assertEquals("bluetooth", back.getCategory());
        assertEquals(Integer.valueOf(7), back.getMsgId());
        assertEquals("42", back.getMsgSeq());
        assertArrayEquals(msg.getPayload(), back.getPayload());
        assertEquals("client-1", back.getTag());
    }

    @Test
    public void absentFieldsStayAbsent() throws Exception {
        TransportMessage msg = new TransportMessage();
        msg.setCategory("ping");
        JSONObject json = new JSONObject(JsonMessageCodec.toJson(msg));
        // An unset msgId and payload leave no key at all in the JSON. Decoding that text gives
        // null for both, not zero or an empty array.
        assertFalse(json.has("msgId"));
        assertFalse(json.has("msgData"));

        TransportMessage back = JsonMessageCodec.fromJson(json.toString());
        assertNull(back.getMsgId());
        assertNull(back.getPayload());
    }

    @Test(expected = IllegalArgumentException.class)
    public void malformedPayloadIsRejected() throws Exception {
        // The msgData value holds characters outside the Base64 alphabet, and fromJson reports
        // this by throwing rather than returning a message.
        JsonMessageCodec.fromJson("{\"msgType\":\"x\",\"msgData\":\"%%%\"}");
    }
}
