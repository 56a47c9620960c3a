/*
 * Checks MessageCodec, which turns a Parcelable or a plain value into the bytes carried as a
 * TransportMessage payload and reads them back. The first test chains parcelableToBytes, the JSON
 * codec and the typed decode, in the order a message passes from sender to handler. The other
 * tests cover untyped decoding of plain values and the null results for missing or unreadable
 * payloads.
 */
package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cylara.acsdk.emulation.bluetooth.message.EmulationSocketData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import transport.TransportMessage;

@RunWith(RobolectricTestRunner.class)
public class MessageCodecTest {

    /** A bluetooth emulation message, encoded as the transport sends it and decoded as the handlers read it. */
    @Test
    public void parcelableMessageSurvivesTheWire() throws Exception {
        EmulationSocketData sent = new EmulationSocketData();
        sent.setName("AA:BB:CC:DD:EE:FF");
        sent.setData(new byte[] {1, 2, 3});
        sent.setLength(3);

        TransportMessage msg = new TransportMessage();
        msg.setMsgId(5);
        msg.setPayload(MessageCodec.parcelableToBytes(sent));
        // The payload goes through the JSON codec, so the check covers the wire encoding and not
        // only the Parcel bytes.
        TransportMessage received = JsonMessageCodec.fromJson(JsonMessageCodec.toJson(msg));

        EmulationSocketData back = MessageCodec.decode(received.getPayload(), EmulationSocketData.class);
        assertEquals("AA:BB:CC:DD:EE:FF", back.getName());
        assertArrayEquals(new byte[] {1, 2, 3}, back.getData());
        assertEquals(3, back.getLength());
    }

    /** Plain values (e.g. the profile id of a device query) go through Parcel.writeValue. */
    @Test
    public void plainValueRoundTrip() {
        // The untyped decode is generic in its result, so the same call yields an Integer here and
        // a String below, chosen by the variable it is assigned to.
        Integer profile = MessageCodec.decode(MessageCodec.objectToBytes(7));
        assertEquals(Integer.valueOf(7), profile);
        String text = MessageCodec.decode(MessageCodec.objectToBytes("x"));
        assertEquals("x", text);
    }

    @Test
    public void missingPayloadDecodesToNull() {
        // Null in gives null out for both encoding and untyped decoding. An empty array given to
        // the typed decode also yields null rather than an exception.
        assertNull(MessageCodec.objectToBytes(null));
        assertNull(MessageCodec.decode(null));
        assertNull(MessageCodec.decode(new byte[0], EmulationSocketData.class));
        // The typed decode needs a Parcelable CREATOR on the target class, so bytes that are valid
        // for untyped decoding still come back as null when the target is String.
        assertNull(MessageCodec.decode(MessageCodec.objectToBytes("x"), String.class)); // no CREATOR
    }
}
