/*
 * A message whose payload is a single 4-byte int status, which encode writes and the payload
 * string shows after a space.
 */
package com.obdelio.engine.polarismultiplayer;

import java.nio.ByteBuffer;

public class ShortStatusMessage extends Message {
	public int status;
	
	public ShortStatusMessage(short in_opcode) {
		super(in_opcode);
	}
	
	public ShortStatusMessage(short in_opcode, int in_status) {
		super(in_opcode);
		status = in_status;
	}	
	
	/**
	 * The size must match the bytes encode writes, which is one int.
	 */
	@Override
	public int getSize() {
		return 4;
	}

	@Override
	public void encode(ByteBuffer out) {
		out.putInt(status);
	}

	@Override
	protected void buildPayloadString(StringBuilder str) {
		str.append(' ').append(status);
	}
}
