/*
 * Drives one side's turn as a small state machine. startTurn sets state 1 and starts the clock;
 * commitMove launches the gear slide and coin drop and moves to state 2; update then runs the
 * backdrop fade (phase 4) and slide-out (phase 5) until the gears, coin and backdrop are all idle,
 * then sets state 3. It also records how long each committed move took. Subclasses feed columns
 * in, from an AI search or a remote connection, through moveSelector and commitMove.
 */
package com.obdelio.StrikeFour;

import com.obdelio.engine.polaris2d.Audio;
import com.obdelio.engine.polaris2d.Graphics;

public class Player{

	public float fadeAlpha = 1.0f;
	public float slideOffset = 1.0f;
	
	public int playerPosition = 0;
	
	public int playerColor = 0;
	public int selectedColumn = -1;
	protected long turnStartMS = 0;
	
	public int state = 0;
	public int phase = 4;
	
	public int moveCount = 0;
		
	/**
	 * One slot per committed move, indexed by moveCount; 50 slots in all.
	 */
	public int[] moveTimesMS = new int[50];
	public int totalThinkMS = 0;
	
	Player(int playerPosition,int playerColor)
	{
		this.playerPosition = playerPosition;
		this.playerColor = playerColor;
		this.moveCount = 0;
		this.totalThinkMS = 0;
	}
	
	public void startTurn()
	{
		this.selectedColumn = -1;
		
		// Resets the backdrop to yellow at full alpha and parks it at x -200 until a column is
		// chosen.
		RainEffect.setBackdropColor(1.0f, 1.0f, 0.0f);
		RainEffect.setBackdropAlpha(1.0f);
		RainEffect.moveTo(-200);
		
		state = 1;
		turnStartMS = System.currentTimeMillis(); 
	}
	
	public void moveSelector(int column)
	{
		this.selectedColumn = column;
		
		// Column c maps to x = (c*60+24) scaled by resolution; column 3 gives 204.
		RainEffect.moveTo((int)((column * 60 + 24)*Graphics.deviceResolutionFactor));
		Audio.play(R.raw.click);
	}
	
	/**
	 * Shows the column the opponent is pointing at.
	 */
	public void receiveSelection(int column)
	{
		moveSelector(column);
	}
	
	/**
	 * Returns false with no side effects unless it is this player's turn (state 1) and the column
	 * is legal; position 0 slides the chip in from the left, any other position from the right.
	 */
	public boolean commitMove()
	{
		if ((canCommit())&&(state == 1))
		{
			
			
			//set gear sequence
			GearAnimation.setChipColor(playerColor);
			
			if (playerPosition == 0) GearAnimation.openSlide();
			else GearAnimation.closeSlide();
			
			GearAnimation.engage();
			CoinBoard.drop(selectedColumn,playerColor);
			
			fadeAlpha = 1.0f;
			slideOffset = 1.0f;
			state = 2;
			phase = 4;
			
			// Think time is wall-clock time since startTurn set turnStartMS.
			moveTimesMS[moveCount] = (int)(System.currentTimeMillis()-turnStartMS);
			totalThinkMS += moveTimesMS[moveCount];
			moveCount++;
			
			return true;
		}
		else return false;
	}
	
	public boolean canCommit()
	{
		// Only columns 0 to 6 are legal.
		if ((selectedColumn < 0)||(selectedColumn > 6)) return false;
		else if (CoinBoard.isColumnFull(selectedColumn)) return false;
		
		return true;
	}
	
	
	public void update(int gameTime)
	{
		if (state == 2)
		{
			// Releases the coin once: either when the visible chip reaches x = (column+1)*60
			// scaled (180 for column 2), or as soon as the gears stop.
			if ((phase != 5)&&((GearAnimation.isChipVisible())&&(GearAnimation.hasReachedX((int)((selectedColumn+1)*60*Graphics.deviceResolutionFactor)))||(GearAnimation.isMoving() == false)))
			{
				//when gear animation is within a certain threshold of target column trigger drop animation
				GearAnimation.disableChip();
				CoinBoard.startDrop(selectedColumn,playerColor);
				phase = 5;
			}
			
			if (GameScreen.quickAnimations) gameTime*=2;
			
			if (phase == 5)
			{
				// Slide-out takes 800 ms of game time, or 400 ms with quick animations.
				this.slideOffset -= (gameTime/800f);
				if (slideOffset < 0) slideOffset = 0;
				
				if (RainEffect.getBackdropX() >= 0) RainEffect.setBackdropAlpha(slideOffset);
					
				if (slideOffset == 0) RainEffect.moveTo(-200);
			}
			
			if (phase == 4)
			{
				// Colour 1 fades from yellow to red over 750 ms; the other colour fades from
				// yellow toward (0.5, 1, 1).
				this.fadeAlpha -= (gameTime/750f);
				
				if (playerColor == 1)
				{
					if (fadeAlpha < 0) fadeAlpha = 0;
					RainEffect.setBackdropColor(1.0f, fadeAlpha, 0.0f);
				}
				else
				{
					if (fadeAlpha < 0) fadeAlpha = 0;
					RainEffect.setBackdropColor(1.0f-(1.0f-fadeAlpha)/2f, 1.0f, 1.0f-fadeAlpha);
				}
			}
			
			// The turn ends only when the gears, the coin drop and the backdrop (back left of x 0)
			// have all finished.
			if ((GearAnimation.isMoving() == false)&&(CoinBoard.isDropping() == false)&&(RainEffect.getBackdropX() < 0))
			{
				state = 3;
			}
		}
		
	}

	
	
}
