package com.obdelio.engine.polarismultiplayer;

import java.nio.ByteBuffer;

/*
 * The Message class is an abstract implementation supporting the 16 bit size, 16 bit opcode, arbitrary payload format.
 *
 * Message can be implemented to write an opcode header and serialize/deserialize arbitrary
 * data within a packet.
 */
public abstract class Message {
    /**
     * SERVICE_OPCODE_LIMIT is the opcode translation limit for the PolarisNet service.
     * <p> Opcodes below this value are treated as sent by the service.
     */
    public static final short SERVICE_OPCODE_LIMIT = 0xFFF; // 4095

    /**
     * Classes in this package print their simple name in toString; others print the fully
     * qualified name.
     */
    private static final Package protoPackage = Message.class.getPackage();

    protected short opcode;

    protected Message(short in_opcode) {
        opcode = in_opcode;
    }

    /**
     * Returns the opcode of this Message.
     * @return the numeric opcode
     */
    public short getOpcode() {
        return opcode;
    }

    /**
     * Returns the size of this Message's payload. Child classes must reimplement this method.
     * @return the payload size
     */
    public abstract int getSize();

    /**
     * prepare prepares the Message for serialization to a buffer. Message may prepare its data in any way it chooses.
     * <p> For example, in GenericMessage, prepare() flips the internal ByteBuffer.
     * Child classes should check the state of their encapsulated data/mutable values prior to invoking prepare() and
     * throw an IllegalStateException if not ready.
     */
    public void prepare() {
        // Hook for subclasses
    }

    /**
     * Writes this Message's complete size and opcode to the specified ByteBuffer object.
     * <p> This method does not write the payload to the ByteBuffer object.
     * @param out the ByteBuffer to serialize the Message
     */
    public void putHeader(ByteBuffer out) {
        // The header is 4 bytes, size then opcode, each a 16-bit short in out's byte order; sizes
        // above 32767 wrap when cast. getSize() is called, so a GenericMessage must be prepared
        // first.
        out.putShort((short)getSize()).putShort(opcode);
    }

    /**
     * Writes this Message's size and opcode to the specified ByteBuffer object.
     * This method allows custom sizes for serialization buffers.
     * <p> This method does not write the payload to the ByteBuffer object.
     * @param out the ByteBuffer to serialize the Message
     * @param customSize the custom value to write to size instead of the value returned by getSize()
     */
    public void putHeader(ByteBuffer out, int customSize) {
        // Same layout: customSize 10 with opcode 0x0202 writes 00 0A 02 02 in big-endian order.
        out.putShort((short)customSize).putShort(opcode);
    }

    /**
     * Writes this Message's payload to the specified ByteBuffer object.
     * <p> This method, unlike putHeader(), does write the payload to the ByteBuffer object.
     * @param out the ByteBuffer to serialize the Message
     */
    public abstract void encode(ByteBuffer out);

    /**
     * Returns whether this Message was sent by the service or a remote host.
     * @return whether the service sent this Message instance
     */
    public boolean sentByService() {
        // Strictly below 4095: opcode 0xFFF itself counts as remote. The opcode is read unsigned,
        // so opcodes from 0x8000 up count as remote too.
        return (opcode & 0xFFFF) < SERVICE_OPCODE_LIMIT;
    }

    /**
     * toString returns a simple representation of the Message object.
     * <p> Developers are encouraged to override this method to provide customized output.
     */
    @Override
    public String toString() {
        StringBuilder str = new StringBuilder(64);
        str.append("[");

        Class<?> thisClass = getClass();
        if(thisClass.getPackage().equals(protoPackage)) {
            String className = thisClass.getName();
            str.append(className.substring(className.lastIndexOf('.') + 1));
        } else {
            str.append(thisClass.getName());
        }

        // getSize() here is why GenericMessage.toString freezes a mutable message first.
        str.append(", ").append(getSize()).append(" bytes, 0x").
                append(Integer.toHexString(getOpcode())).append("]");

        buildPayloadString(str);

        return str.toString();
    }

    /**
     * buildPayloadString generates the payload of this Message for printing to the terminal.
     * Child classes should implement this method and append string data to the
     * passed StringBuilder object to simplify Message string printing.
     * @param str the StringBuilder to store the payload string
     */
    protected void buildPayloadString(StringBuilder str) {
        // Hook for subclasses
    }
}
