package com.obdelio.engine.polarismultiplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.BufferOverflowException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import org.junit.Test;

/**
 * The engine's decoding path (ProtocolStream over ProtocolCodec) with a frame arriving in two reads;
 * a payload of the largest sizes goes out whole, and one too big for its message is refused.
 */
public class ProtocolStreamTest {

	/** A stream whose every read returns the next chunk whole, then the end. */
	private static final class Chunks extends ProtocolStream {
		final Deque<byte[]> chunks = new ArrayDeque<>();
		final ByteArrayOutputStream written = new ByteArrayOutputStream();
		boolean open = true;

		@Override
		protected boolean isConnected() {
			return open;
		}

		@Override
		protected void onInputStreamEnd() {
			open = false;
		}

		@Override
		protected InputStream getInputStream() {
			return new InputStream() {
				@Override
				public int read() {
					throw new UnsupportedOperationException();
				}

				@Override
				public int read(byte[] b, int off, int len) {
					byte[] chunk = chunks.poll();
					if (chunk == null) return -1;
					System.arraycopy(chunk, 0, b, off, chunk.length);
					return chunk.length;
				}
			};
		}

		@Override
		protected OutputStream getOutputStream() {
			return written;
		}
	}

	@Test
	public void frameSplitAcrossTwoReadsComesOutAsOneMessage() throws Exception {
		Chunks stream = new Chunks();
		GenericMessage move = new GenericMessage((short) 4098);
		move.putShort((short) 3);
		move.putInt(1234);
		stream.write(move);
		byte[] frame = stream.written.toByteArray();
		stream.chunks.add(Arrays.copyOfRange(frame, 0, 5));
		stream.chunks.add(Arrays.copyOfRange(frame, 5, frame.length));

		GenericMessage read = stream.read();
		assertEquals(4098, read.getOpcode());
		assertEquals(3, read.getShort());
		assertEquals(1234, read.getInt());
		assertFalse(read.hasRemaining());
		assertNull(stream.read());
	}

	@Test
	public void bigPayloads() throws Exception {
		Chunks stream = new Chunks();
		GenericMessage big = new GenericMessage((short) 4099, GenericMessage.MAX_MESSAGE_LENGTH);
		big.putString("x".repeat(2999));
		stream.write(big);
		stream.chunks.add(stream.written.toByteArray());
		assertEquals(3000, stream.read().remaining());

		// 200 bytes do not fit the default 128: refused, not sent as an empty string.
		assertThrows(BufferOverflowException.class, () -> new GenericMessage((short) 0x0107).putString("x".repeat(200)));
	}
}
