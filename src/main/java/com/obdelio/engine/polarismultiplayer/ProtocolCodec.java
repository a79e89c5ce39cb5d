/*
 * Converts between Message objects and framed bytes. Each frame is a 2-byte size, a 2-byte opcode
 * and then size payload bytes. decode can be fed a buffer that ends partway through a frame and
 * keeps those bytes for the next call.
 */
package com.obdelio.engine.polarismultiplayer;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Collection;

public class ProtocolCodec {	
	protected void encode(Message in, ByteBuffer out) {
		in.prepare();
		in.putHeader(out);
		in.encode(out);
	}
	
	/**
	 * Reads in from its position to its limit and appends each complete frame to out. Afterwards
	 * in is ready for writing again, with any unconsumed bytes moved to its start.
	 */
	protected void decode(ByteBuffer in, Collection<GenericMessage> out) throws IOException {
		GenericMessage msg;
		int readBytes = in.remaining();
		int position = 0; // start of the first message not yet decoded
		
		// At least 4 bytes must remain to hold a whole header.
		while (readBytes > 3) {
			short size = in.getShort();
			short opcode = in.getShort();
			
			if (size > GenericMessage.MAX_MESSAGE_LENGTH)
				throw new IOException("Message size overflow");
			
			if (size > 0) {
				// readBytes was measured before the header was read, so it still counts those 4
				// bytes. A partial payload stops the loop, and the header is read again on the
				// next call.
				if (readBytes < 4 + size)
					break;
				ByteBuffer buf = ByteBuffer.allocate(size);
				in.get(buf.array(), 0, size);
				msg = new GenericMessage(opcode, buf);
			} else {
				// A size of zero, or a negative short, carries no payload.
				msg = new GenericMessage(opcode, null);
			}
			out.add(msg);
			position = in.position();
			readBytes = in.remaining();
		}
		// Example: 10 bytes holding one frame of size 4 plus 2 spare bytes. One message is
		// decoded, position is 8, and compact leaves the 2 bytes at the start with position 2.
		if (readBytes == 0) {
			((Buffer) in).clear();
		} else {
			((Buffer) in).position(position);
			in.compact();
		}
	}
}
