package com.obdelio.StrikeFour;

import com.obdelio.engine.polarismultiplayer.polarisbluetooth.PolarisBluetooth;

public class RemotePlayer extends Player{

	//data for the move that will be commited when the player command is allowed
	private boolean commitPending = false;
	private int pendingThinkMS = 0;
	private int pendingColumn = -1;
		
	
	RemotePlayer(int playerPosition, int playerColor) {
		super(playerPosition, playerColor);
		this.commitPending = false;
		
	}
	
	
	/**
	 * Synchronized with update and startTurn so a received move cannot interleave with the turn
	 * logic.
	 */
	public synchronized boolean receiveMove(int columnIndex, int timeMS)
	{
		
		moveSelector(columnIndex);
		
		if (!requestCommit()) return false;
		
		//modify moveTime variables, moveCount has already been incremented by the commitMove() function so corresponds to the latest move
		if (commitPending == false)
		{
			totalThinkMS -= moveTimesMS[moveCount-1];
			moveTimesMS[moveCount-1] = timeMS;
			totalThinkMS += moveTimesMS[moveCount-1];
		}
		else
		{
			pendingThinkMS = timeMS;
			pendingColumn = columnIndex;
		}
		
		return true;
	}

	@Override
	public synchronized void update(int gameTime)
	{
		//actual commit of the move is delayed by commitPending until the next turn starts
		super.update(gameTime);
	}
	
	
	public synchronized void sendSelection(int columnIndex)
	{
		// Message 4097 carries only the column, and 4098 carries the column plus an int time. The
		// column is narrowed to a short.
		OutgoingMessage out_pack = new OutgoingMessage((short) 4097);
	    out_pack.putShort((short) columnIndex);
		PolarisBluetooth.sendPacket(out_pack);
	}
	
	public synchronized void sendMove(int columnIndex,int timeMS)
	{
		OutgoingMessage out_pack = new OutgoingMessage((short) 4098);
	    out_pack.putShort((short) columnIndex);
	    out_pack.putInt(timeMS);
		PolarisBluetooth.sendPacket(out_pack);
	}
	
	
	@Override
	public synchronized void startTurn()
	{
		// A move that arrived early is committed as soon as the turn starts. This skips the normal
		// startTurn backdrop reset and records the sender's time instead.
		if (commitPending == true)
		{
			commitPending = false;
			state = 1;
			
			moveSelector(pendingColumn);
			commitMove();
			
			//modify moveTime variables, moveCount has already been incremented by the commitMove() function so corresponds to the latest move
			totalThinkMS -= moveTimesMS[moveCount-1];
			moveTimesMS[moveCount-1] = pendingThinkMS;
			totalThinkMS += moveTimesMS[moveCount-1];
			
		}
		else
		{
			super.startTurn();
		}
	}
	
	
	public synchronized boolean requestCommit()
	{
		if (canCommit()==false) return false;
		
		// Moves received outside the choosing state are queued, not dropped.
		if (state != 1)
		{
			commitPending = true;
			return true;
		}
		else
		{
			return commitMove();
		}
	}
	
}
