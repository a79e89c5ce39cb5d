/*
 * A message whose payload is a single 8-byte long time value, which encode writes and the payload
 * string shows after a space.
 */
package com.obdelio.engine.polarismultiplayer;

import java.nio.ByteBuffer;

public class TimeMessage extends Message {
	public long time;
	
	public TimeMessage(short in_opcode) {
		super(in_opcode);
	}
	
	public TimeMessage(short in_opcode, long in_time) {
		super(in_opcode);
		time = in_time;
	}	
	
	/**
	 * Eight bytes, matching the putLong call in encode.
	 */
	@Override
	public int getSize() {
		return 8;
	}

	@Override
	public void encode(ByteBuffer out) {
		out.putLong(time);
	}

	@Override
	protected void buildPayloadString(StringBuilder str) {
		str.append(' ').append(time);
	}
}
