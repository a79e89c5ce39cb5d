/*
 * Builds outgoing matchmaker packets, adding a login writer that appends this game's own fields
 * after the base login query.
 */
package com.obdelio.StrikeFour;

import com.obdelio.engine.polarismultiplayer.MatchmakerMessage;

/**
 * A friendlier superset of MatchmakerMessage
 * 
 *
 */
public class OutgoingMessage extends MatchmakerMessage{

	public OutgoingMessage(short opcode) {
		super(opcode);
	}
	
	/**
	 * Fields go out in this fixed order after the base query, so the receiving side must read them
	 * back in the same order.
	 */
	public void writeLogin(int clientVersion, String serviceToken, int strikefourVersion, String playerHash, String desiredName, boolean forceNewState, int networkType, int networkSubType){
		super.putLoginQuery(clientVersion, serviceToken);
		this.putInt(strikefourVersion);
		this.putString(playerHash);
		this.putString(desiredName);
		this.putBoolean(forceNewState);
		this.putInt(networkType);
		this.putInt(networkSubType);
	}
	
}
