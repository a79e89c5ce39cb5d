package com.obdelio.engine.polarismultiplayer;

import java.nio.ByteBuffer;

/**
 * Helpers for printing ByteBuffers.
 */
public class ByteBufferUtility {

    /**
     * Appends the bytes from buf's position to its limit as hex pairs, each after a space. The
     * buffer's position is left as it was.
     */
    public static void dump(ByteBuffer buf, StringBuilder str) {
        for (int i = buf.position(); i < buf.limit(); i++) {
            str.append(' ').append(String.format("%02x", buf.get(i) & 0xff));
        }
    }
}
