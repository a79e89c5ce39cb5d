package com.obdelio.engine.polarismultiplayer;

import java.nio.ByteBuffer;

/*
 * A generic Message implementation with mutable arbitrary-size payload and
 * utility functions.
 * 
 * Provides a putter and getter for each primitive data type, in addition to utility modifiers.
 * Additionally provides access to the backing ByteBuffer object for child classes with custom encoding schemes.
 */
public class GenericMessage extends Message {
    /**
     * MAX_MESSAGE_LENGTH - 4096 bytes is the maximum length allowed for generic Message creation. Child classes
     * must write their own serialization/deserialization algorithms to create higher-payload Messages
     */
    public static final int MAX_MESSAGE_LENGTH = 1024 * 4; // 4K bytes

    //generic ByteBuffer wrapper object
    protected int size = -1;
    /**
     * While mutable, size stays -1 and puts append at buf's position; prepare() and makeMutable()
     * switch between the two states.
     */
    protected boolean mutable = true;
    protected ByteBuffer buf;

    /**
     * Constructs a mutable GenericMessage object with an initial buffer size of 128 bytes.
     * @param in_opcode the opcode of this Message
     */
    public GenericMessage(short in_opcode) {
        super(in_opcode);
        this.buf = ByteBuffer.allocate(128);
    }

    /**
     * Constructs an immutable GenericMessage object based on the passed ByteBuffer object.
     * @param in_opcode the opcode of this Message
     * @param in_buf the backing buffer
     */
    public GenericMessage(short in_opcode, ByteBuffer in_buf) {
        super(in_opcode);
        this.buf = in_buf;
        // Immutable from the start; size is the buffer's capacity, not its remaining bytes, and 0
        // when no buffer is given.
        size = in_buf != null ? buf.capacity() : 0;
        mutable = false;
    }

    /**
     * Constructs a mutable GenericMessage object with the requested backing buffer size.
     * GenericMessage will automatically reduce the requested size to MAX_MESSAGE_LENGTH
     * if the requested size is greater than MAX_MESSAGE_LENGTH.
     * @param in_opcode the opcode of this Message
     * @param in_size the requested buffer size
     */
    public GenericMessage(short in_opcode, int in_size) {
        this(in_opcode);
        // Replaces the 128-byte buffer from this(in_opcode). Requests at or above 4096 get 4096
        // bytes, e.g. 10000 becomes 4096.
        buf = ByteBuffer.allocate(in_size >= MAX_MESSAGE_LENGTH ? MAX_MESSAGE_LENGTH : in_size);
    }

    @Override
    public int getSize() {
        // The size is only known after prepare(), so getSize() and putHeader(out) throw on a
        // mutable message.
        if(mutable) {
            throw new IllegalStateException("Message is still mutable");
        }
        return size;
    }

    @Override
    public void prepare() {
        if(mutable) {
            // flip sets the limit to the bytes written and the position to 0; after putInt and
            // putShort, size is 6.
            buf.flip();
            size = buf.limit();
            mutable = false;
        }
    }

    @Override
    public void encode(ByteBuffer out) {
        // Consumes buf from position to limit; a second encode writes nothing unless the position
        // is reset first.
        out.put(buf);
    }

    @Override
    protected void buildPayloadString(StringBuilder str) {
        ByteBufferUtility.dump(buf, str);
    }

    @Override
    public String toString() {
        String s;
        // A mutable message has no size yet, so it is frozen at the write position and the limit
        // cut there for the dump, then limit and mutability are restored. The position is not
        // changed.
        if(mutable) {
            size = buf.position();
            mutable = false;
            int limit = buf.limit();
            buf.limit(size);

            s = super.toString();

            buf.limit(limit);
            mutable = true;
        } else {
            s = super.toString();
        }
        return s;
    }

    @Deprecated
    public ByteBuffer buf() {
        // Direct access is only given while puts are still allowed.
        if(!mutable) {
            throw new IllegalStateException("Message is immutable");
        }
        return buf;
    }

    /**
     * Returns whether this Message is still mutable.
     * @return true if the message is mutable, false otherwise
     */
    public boolean isMutable() {
        return mutable;
    }

    /**
     * Makes the GenericMessage mutable by restoring the buffer's limit to capacity.
     * Invoking this method on a mutable Message is a safe no-op.
     */
    public void makeMutable() {
        if(!mutable) {
            // The limit returns to capacity but the position stays where reading left it, so later
            // puts continue from there.
            buf.limit(buf.capacity());
            size = -1;
            mutable = true;
        }
    }

    /**
     * Returns whether this Message's backing ByteBuffer object has remaining elements.
     * @return true if the current position is not equal to the limit
     */
    public boolean hasRemaining() {
        return buf.hasRemaining();
    }

    /**
     * Returns the number of elements remaining in this Message's backing ByteBuffer object.
     * @return the number of elements between the current position and the limit
     */
    public int remaining() {
        return buf.remaining();
    }

    /**
     * Returns the current position of this Message's backing ByteBuffer.
     * @return the current position in the buffer
     */
    public int position() {
        return buf.position();
    }

    /**
     * Sets the current position of this Message's backing ByteBuffer.
     * @param newPos the new position in the buffer
     */
    public void position(int newPos) {
        buf.position(newPos);
    }

    /**
     * Sets the current position of this Message's backing ByteBuffer to zero.
     */
    public void positionStart() {
        buf.position(0);
    }

    /**
     * Sets the current position of this Message's backing ByteBuffer to the buffer's limit.
     */
    public void positionEnd() {
        buf.position(buf.limit());
    }

    /**
     * Sets the current position of this Message's backing ByteBuffer to zero and discards the mark.
     */
    public void rewind() {
        buf.rewind();
    }

    /**
     * Returns the next char in this Message's backing ByteBuffer object.
     * @return the next char at the current Message position
     */
    public char getChar() {
        return buf.getChar();
    }

    /**
     * Appends a char value to this Message's backing ByteBuffer object.
     * @param c the char to append
     */
    public void putChar(char c) {
        if(!mutable) {
            throw new IllegalStateException("Message is immutable");
        }
        buf.putChar(c);
    }

    /**
     * Returns the next double in this Message's backing ByteBuffer object.
     * @return the next double at the current Message position
     */
    public double getDouble() {
        return buf.getDouble();
    }

    /**
     * Appends a double value to this Message's backing ByteBuffer object.
     * @param d the double to append
     */
    public void putDouble(double d) {
        if(!mutable) {
            throw new IllegalStateException("Message is immutable");
        }
        buf.putDouble(d);
    }

    /**
     * Returns the next float in this Message's backing ByteBuffer object.
     * @return the next float at the current Message position
     */
    public float getFloat() {
        return buf.getFloat();
    }

    /**
     * Appends a float value to this Message's backing ByteBuffer object.
     * @param f the float to append
     */
    public void putFloat(float f) {
        if(!mutable) {
            throw new IllegalStateException("Message is immutable");
        }
        buf.putFloat(f);
    }

    /**
     * Returns the next int in this Message's backing ByteBuffer object.
     * @return the next int at the current Message position
     */
    public int getInt() {
        return buf.getInt();
    }

    /**
     * Appends a int value to this Message's backing ByteBuffer object.
     * @param i the int to append
     */
    public void putInt(int i) {
        if(!mutable) {
            throw new IllegalStateException("Message is immutable");
        }
        buf.putInt(i);
    }

    /**
     * Returns the next long in this Message's backing ByteBuffer object.
     * @return the next long at the current Message position
     */
    public long getLong() {
        return buf.getLong();
    }

    /**
     * Appends a long value to this Message's backing ByteBuffer object.
     * @param l the long to append
     */
    public void putLong(long l) {
        if(!mutable) {
            throw new IllegalStateException("Message is immutable");
        }
        buf.putLong(l);
    }

    /**
     * Returns the next short in this Message's backing ByteBuffer object.
     * @return the next short at the current Message position
     */
    public short getShort() {
        return buf.getShort();
    }

    /**
     * Appends a short value to this Message's backing ByteBuffer object.
     * @param s the short to append
     */
    public void putShort(short s) {
        if(!mutable) {
            throw new IllegalStateException("Message is immutable");
        }
        buf.putShort(s);
    }

    /**
     * Returns the next boolean in this Message's backing ByteBuffer object.
     * @return the next boolean at the current Message position
     */
    public boolean getBoolean() {
        // Only the byte 1 reads as true; putBoolean writes 1 or 0.
        return buf.get() == 1;
    }

    /**
     * Appends a boolean value to this Message's backing ByteBuffer object.
     * @param b the boolean to append
     */
    public void putBoolean(boolean b) {
        if(!mutable) {
            throw new IllegalStateException("Message is immutable");
        }
        buf.put((byte) (b ? 1 : 0));
    }

    /**
     * Copies bit i of mask into flags[i], lowest bit first; mask 5 with three flags gives true,
     * false, true.
     */
    public static void splitBitmask(int mask, boolean[] flags) {
        int c = 1;
        for(int i=0; i<flags.length; ++i) {
            flags[i] = (mask & c) > 0;
            c *= 2;
        }
    }

    /**
     * Returns the next bitmask in this Message's backing ByteBuffer object.
     * Unlike other primitive data types, multiple calls to putBitmask must be paired with multiple calls to
     * getBitmask, even if all bitmasks have flags.length <= 8 or <= 16
     * @return the next bitmask at the current Message position
     */
    public boolean[] getBitmask() {
        // Layout is one count byte, then mask bytes holding seven flags each, since c resets at
        // 128. This mirrors putBitmask: 0 flags take 2 bytes, 7 flags 3 bytes, 10 flags 3 bytes.
        int numFlags = buf.get();
        boolean[] flags = new boolean[numFlags];

        byte curMask = buf.get();
        int c = 1;
        for(int i=0; i<numFlags; ++i) {
            flags[i] = (curMask & c) > 0;

            c *= 2;
            if(c == 128) {
                curMask = buf.get();
                c = 1;
            }
        }
        return flags;
    }

    /**
     * Appends a bitmask value to this ByteBuffer object.
     * Unlike other primitive data types, multiple calls to putBitmask must be paired with multiple calls to
     * getBitmask, even if all bitmasks have flags.length <= 8 or <= 16.
     * @param flags the collection of flags to use for the bitmask
     */
    public void putBitmask(boolean... flags) {
        if(!mutable) {
            throw new IllegalStateException("Message is immutable");
        }
        
        // The flag count is written as a single byte, which getBitmask reads signed.
        if(flags.length > 127) {
            throw new IllegalArgumentException("flags.length > 127");
        }

        byte curMask = 0;
        int curByte = 0;
        int c = 1;
        buf.put((byte) flags.length);

        for(boolean f : flags) {
            curMask += f ? c : 0;

            c *= 2;
            if(c == 128) {
                buf.put(curMask);
                curMask = 0;
                ++curByte;
                c = 1;
            }
        }

        // c is reset to 1 after each full byte, so this always holds and a final mask byte is
        // written even when it carries no flags.
        if(c < 128) {
            buf.put(curMask);
        }
    }

    /**
     * Returns the next UTF8-formatted string in this Message's backing ByteBuffer object.
     * Note that the string does not have to be null-terminated.
     * @param maxLength the maximum number of bytes to parse
     * @return the next UTF8-formatted string at the current Message position
     */
    public String getString(int maxLength) {
        // At most maxLength bytes are read, clamped to what remains; nothing remaining returns "".
        if(buf.remaining() < maxLength) {
            maxLength = buf.remaining();
        }

        String s;
        if(maxLength <= 0) {
            s = new String("");
        } else {
            int start = buf.position();
            int length = 0;
            // Scans to a 0 byte or to maxLength bytes, then goes back to copy the text. The
            // terminator is consumed only if found within the limit: "ab\0" with maxLength 10
            // advances 3 bytes, "abc" with maxLength 2 returns "ab" and advances 2.
            while(buf.get() != 0 && ++length != maxLength) {
                ; // do nothing
            }
            buf.position(start);

            byte[] tmp = new byte[length];
            buf.get(tmp, 0, length);
            if(length < maxLength) {
                buf.get(); // skip null string termination character
            }

            // Stays null if decoding throws.
            s = null;
            try {
                s = new String(tmp, 0, length, "utf8");
            } catch (Exception e) {
                ; // do nothing
            }
        }
        return s;
    }

    /**
     * Returns the next UTF8-formatted string in this Message's backing ByteBuffer object.
     * Note that the string does not have to be null-terminated.
     * @return the next UTF8-formatted string at the current Message position
     */
    public String getString() {
        return getString(buf.remaining());
    }

    /**
     * Appends a UTF8-formatted string value to this Message's backing ByteBuffer object.
     * @param str the UTF8-formatted string to append
     */
    public void putString(String str) {
        if(!mutable) {
            throw new IllegalStateException("Message is immutable");
        }

        try {
            // A null str is swallowed and writes only the terminator, which reads back as "". A
            // string that does not fit throws BufferOverflowException, as every other put does.
            buf.put(str.getBytes("utf8"));
        } catch (java.io.UnsupportedEncodingException | NullPointerException e) {
            ; // do nothing
        }
        // Always written, so getString() stops here and the next field starts right after it.
        buf.put((byte) 0); // null string termination character
    }
}
