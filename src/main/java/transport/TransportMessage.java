/*
 * Mutable holder for one outgoing message, filled through setters before it is encoded as JSON.
 */
package transport;

/**
 * application message wrapper
 */
public class TransportMessage {
    private Integer msgId;
    private byte[] payload;
    private String tag;
    private String category;
    private String msgSeq;

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public Integer getMsgId() {
        return msgId;
    }

    public void setMsgId(Integer msgId) {
        this.msgId = msgId;
    }

    public String getMsgSeq() {
        return msgSeq;
    }

    public void setMsgSeq(String msgSeq) {
        this.msgSeq = msgSeq;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        // Stores the caller's array as given, so later changes to that array show up here.
        this.payload = payload;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
