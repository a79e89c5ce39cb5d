/*
 * A computer opponent: while its turn is active (state 1), it asks Run.strikeFourService for a
 * column using its color, the preview board and a search depth, then selects and commits that
 * column through the Player turn logic.
 */
package com.obdelio.StrikeFour;

public class AiPlayer  extends Player{

	private long lastCheckMS = 0;
	
	private int aiStrength = 0;
	private int searchDepth = 4;
	
	
	AiPlayer(int playerPosition,int aiStrength,int playerColor)
	{
		super(playerPosition,playerColor);
		this.aiStrength = aiStrength;
		// Strength 0 to 3 maps to search depth 4, 6, 8 or 10; any other value keeps the default of
		// 4.
		switch (aiStrength)
		{
		case 0 : this.searchDepth = 4; break;
		case 1 : this.searchDepth = 6; break;
		case 2 : this.searchDepth = 8; break;
		case 3 : this.searchDepth = 10; break;
		}
		
		StrikeFourAI.awaitOpeningDatabase();
		StrikeFourAI.reset();
		
		
	}

	
	
	@Override
	public void update(int gameTime)
	{
		if (state == 1)
		{
			int colMove = chooseMove();
			if (colMove >= 0)
			{
				if (colMove >= 0)
				{
					moveSelector(colMove);
					// Moving turnStartMS back adds 300 to 700 ms to the think time that commitMove
					// records.
					turnStartMS -= (int)(300+Math.random()*400);
					commitMove();	
				}
				else
				{
					try {
						if (CoinBoard.getTimeSinceDrop() > 2000L) Thread.sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
				}
			}
		}
		super.update(gameTime);
	}
	
	
	/**
	 * Any exception yields -1, which update ignores, so the request repeats on the next update
	 * while state stays 1.
	 */
	public int chooseMove () {
		int colMove;
		try {
		colMove = Run.strikeFourService.getMove(playerColor, CoinBoard.getPreviewBoard(), searchDepth);
		} catch (Exception e) { e.printStackTrace(); colMove = -1;}
		return colMove;
	}

}
