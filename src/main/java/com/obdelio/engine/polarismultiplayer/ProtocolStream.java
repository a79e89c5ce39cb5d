/*
 * Turns an input and output stream supplied by a subclass into a message channel. read fills an
 * 8192-byte buffer, decodes whole frames into a queue and returns them one at a time. write
 * encodes one message and sends it. Subclasses report connection state and handle the end of
 * input.
 */
package com.obdelio.engine.polarismultiplayer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.LinkedList;

public abstract class ProtocolStream extends ProtocolCodec {
	/**
	 * Keeps the bytes of a partial frame between calls; decode leaves its position just after
	 * them.
	 */
	private ByteBuffer readBuffer;
	private ByteBuffer writeBuffer;
	
	private LinkedList<GenericMessage> readQueue;

	public ProtocolStream() {
		readBuffer = ByteBuffer.allocate(8192);
		// Room for the header and the largest payload decode accepts, 4096 bytes.
		writeBuffer = ByteBuffer.allocate(4 + GenericMessage.MAX_MESSAGE_LENGTH);
		
		readQueue = new LinkedList<GenericMessage>();
	}
	
	/**
	 * Returns a queued message first. Otherwise it blocks, reading until at least one full frame
	 * is decoded, and returns null if not connected or if the stream ends.
	 */
	public GenericMessage read() throws IOException {
		GenericMessage msg = readQueue.poll();
		if (msg == null) {
			if (isConnected() == false) {
				return null;
			}
			while (msg == null) {
				int startPosition = readBuffer.position();
				// New bytes go after any leftover bytes, so a frame split across two reads is
				// joined.
				int readBytes = getInputStream().read(readBuffer.array(), startPosition, readBuffer.capacity() - startPosition);
				
				if (readBytes == -1) {
					onInputStreamEnd();
					return null;
				}
				((Buffer) readBuffer).limit(startPosition + readBytes);
				((Buffer) readBuffer).rewind();
				decode(readBuffer, readQueue);
				msg = readQueue.poll();
			}
		}
		return msg;
	}
	
	/**
	 * Drops the message silently when not connected. The buffer is cleared on each call, so
	 * exactly one message is sent per write.
	 */
	public void write(Message msg) throws IOException {
		if (isConnected() == false)
			return;
		
		((Buffer) writeBuffer).clear();
		encode(msg, writeBuffer);
		((Buffer) writeBuffer).flip();
		getOutputStream().write(writeBuffer.array(), 0, writeBuffer.limit());		
	}

	protected abstract boolean isConnected();
	protected abstract void onInputStreamEnd() throws IOException;
	protected abstract InputStream getInputStream();
	protected abstract OutputStream getOutputStream();
	
}
