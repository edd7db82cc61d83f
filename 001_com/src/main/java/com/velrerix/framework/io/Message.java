/*
 * A message with a one-byte type and an optional body, turned into bytes by MessageCodec; loading
 * the class encodes an empty message once, ignoring errors, so MessageCodec is loaded with it.
 */
package com.velrerix.framework.io;

public final class Message {
    public byte type = 0;
    public Object body = null;

    public Message(byte type, Object body) {
        this.type = type;
        this.body = body;
    }

    public final byte[] encode() throws Exception {
        return MessageCodec.encode(this);
    }

    public final String toString() {
        return (new StringBuffer()).append("Message[type=").append(type).append("body=").append(body).append("]").toString();
    }

    static {
        try {
            MessageCodec.encode(new Message((byte) 0, null));
        } catch(Exception e) {
        }
    }
}
