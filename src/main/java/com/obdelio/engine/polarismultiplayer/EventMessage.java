package com.obdelio.engine.polarismultiplayer;

import java.nio.ByteBuffer;

/**
 * The EventMessage class offers a lightweight Message implementation with no payload.
 */
public class EventMessage extends Message {
    /**
     * Constructs an EventMessage object.
     * @param in_opcode the opcode of this Message
     */
    public EventMessage(short in_opcode) {
        super(in_opcode);
    }

    @Override
    public int getSize() {
        // No payload, so the header's size field is always 0 and encode writes nothing.
        return 0;
    }

    @Override
    public void encode(ByteBuffer out) {
        // EventMessages do not have a payload.
    }
}
