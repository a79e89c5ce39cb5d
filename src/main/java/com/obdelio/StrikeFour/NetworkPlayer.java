package com.obdelio.StrikeFour;

import com.obdelio.engine.polarismultiplayer.polarisnet.PolarisNet;

/**
 * A Strike Four player that gets its moves from the game's network
 * communications system instead of an AI.
 * 
 *
 */
public class NetworkPlayer extends Player{
	
	/**
	 * Set when a remote move arrives before this player may commit. startTurn then applies
	 * pendingSelector and pendingThinkMS.
	 */
	private boolean waitingToCommit = false;
	private int pendingThinkMS = 0;
	private int pendingSelector = -1;
	
	NetworkPlayer(int x, int color){
		super(x,color);
		this.waitingToCommit = false;
	}
	
	/**
	 * Place one tile onto the playing field
	 */
	public synchronized boolean receiveMove(int selectorPos, int thinkMS) {
		this.moveSelector(selectorPos);
		if (!this.requestCommit()) return false;
		
		// Swaps the last move time for the remote thinkMS, so totalThinkMS stays the sum of
		// moveTimesMS.
		if (!waitingToCommit) {
			this.totalThinkMS -= this.moveTimesMS[moveCount - 1];
			// Track time spent thinking of move
			this.moveTimesMS[moveCount - 1] = thinkMS;
			this.totalThinkMS += this.moveTimesMS[moveCount - 1];
		}else{
			pendingThinkMS = thinkMS;
			pendingSelector = selectorPos;
		}
		return true;
	}
	
	@Override
	public synchronized void update(int elapsedMS) {
		super.update(elapsedMS);
	}

	public synchronized void sendSelection(int selectorPos) {
		// selectorPos is narrowed to a short.
		OutgoingMessage outPack = new OutgoingMessage((short) 4097);
		outPack.putShort((short) selectorPos);
		PolarisNet.sendPacket(outPack);
	}

	public synchronized void sendMove(int selectorPos, int thinkMS) {
		// Payload is a short selector followed by an int thinkMS, and the receiver must read them
		// in that order.
		OutgoingMessage outPack = new OutgoingMessage((short) 4098);
		outPack.putShort((short) selectorPos);
		outPack.putInt(thinkMS);
		PolarisNet.sendPacket(outPack);
	}
	
	@Override
	public synchronized void startTurn() {
		//if a commit was issued early, then don't start a new turn;
		//apply the pending move instead
		if (waitingToCommit) {
			// State 1 is the state in which requestCommit commits at once.
			state = 1;
			waitingToCommit = false;
			
			//move the selector
			this.moveSelector(pendingSelector);
			//commit the move
			this.commitMove();
			
			//set the move time
			this.totalThinkMS -= this.moveTimesMS[moveCount - 1];
			// Track time spent thinking of move
			this.moveTimesMS[moveCount - 1] = pendingThinkMS;
			this.totalThinkMS += this.moveTimesMS[moveCount - 1];
			
		}else{
			super.startTurn();
		}
	}
	
	/**
	 * False only when canCommit refuses. True means the move was either committed or deferred to
	 * startTurn.
	 */
	public synchronized boolean requestCommit() {
		if (!this.canCommit()) {
			return false;
		}else if(state != 1) {
			//too late to commit now; the move is committed when the next turn starts
			waitingToCommit = true;
			return true;
		}else{
			return this.commitMove();
		}
	}

}
