/*
 * A message that carries one string, encoded as UTF-8 bytes followed by a zero byte.
 */
package com.obdelio.engine.polarismultiplayer;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class TextMessage extends Message {
	public String text;

	public TextMessage(short in_opcode) {
		super(in_opcode);
	}

	public TextMessage(short in_opcode, String in_text) {
		super(in_opcode);
		text = in_text;
	}	
	
	@Override
	public int getSize() {
		// encoded UTF-8 length plus the terminating zero byte
		return text.getBytes(StandardCharsets.UTF_8).length + 1;
	}

	@Override
	public void encode(ByteBuffer out) {
		// Java accepts "utf8" as a name for UTF-8, so this writes the same bytes that getSize
		// counts.
		try { out.put(text.getBytes("utf8")); } catch (Exception ignore) {}
		out.put((byte)0);
	}

	protected void dump(StringBuilder str) {
		str.append(' ').append(text);
	}
}
