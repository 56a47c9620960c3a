/*
 * Declares id normalization, value conversion and message sending for transports.
 */
package transport;

import java.util.HashMap;
import java.util.Map;

public interface MessageTransport {
    /**
     * Interface fields are implicitly public static final, so this one map is shared by every
     * implementation.
     */
    Map cache = new HashMap<>();

    Integer normalizeId(Integer id);

    Object convert(Object value);

    void sendMessage(Object message, int msgId, String msgSeq, String category);

}
