/*
 * Keeps a 7x7 grid of coin values and the 49 sprites that draw it, all in static fields shared by
 * every caller. Cells are indexed y*7+x with row 0 at the top, and hold -1 for empty, 1 for red
 * and 0 for blue. The constructor lays out the sprites and clears the grid. startDrop writes a
 * coin into the grid and starts its fall, update moves that sprite each frame, and
 * addSpritesToScene submits only filled cells. drop fills a separate preview copy without touching
 * the grid, and findWinningColor scans the grid for a run of four and recolours the run.
 */
package com.obdelio.StrikeFour;

import android.preference.PreferenceManager;

import com.obdelio.engine.polaris2d.Audio;
import com.obdelio.engine.polaris2d.Graphics;
import com.obdelio.engine.polaris2d.SpriteContainer;

public class CoinBoard 
{
	//coins shown on the board
	static SpriteContainer[] coinSprites = new SpriteContainer[49];		
	
	//current grid
	private static int[] board = new int[49];
	
	//copy of the board including the previewed drop
	private static int[] previewBoard = new int[49];	
	
	//smooth move
	private static long lastDropTime = 0;
	/**
	 * Cell whose sprite is falling; -1 until the first startDrop, and read only while dropping is
	 * true.
	 */
	private static int dropIndex = -1;
	private static boolean dropping = false;
	/**
	 * Resting Y of the falling sprite, saved before it is lifted to the gear height; the fall
	 * stops here.
	 */
	private static int savedY;
	
	/**
	 * Animation sequence names applied to red and blue coins; the constructor and updateColorNames
	 * pick them from the renderer mode and the high-contrast preference.
	 */
	public static String redSequence = "red";
	public static String blueSequence = "blue";

	/**
	 * Places each sprite on a 60-unit grid scaled by deviceResolutionFactor. With factor 1, cell
	 * x=3, y=2 lands at X 240 and at Y footer Y + 44 + 120. About half the sprites are randomly
	 * given the red sequence, but every cell is cleared to -1, so none is drawn until a coin is
	 * dropped there. The handler prints the exception and returns, which can leave later sprites
	 * null.
	 */
	public CoinBoard()
	{
		if(Graphics.highPerformanceRenderer == false)
		{
			if(PreferenceManager.getDefaultSharedPreferences(Run.appContext).getBoolean("preferences_highcontrast", false) == true )
			{
				redSequence = "red_low_contrast";
				blueSequence = "blue_low_contrast";
			}
			else
			{
				redSequence = "red_low";
				blueSequence = "blue_low";
			}
		}
		else
		{
			if(PreferenceManager.getDefaultSharedPreferences(Run.appContext).getBoolean("preferences_highcontrast", false) == true )
			{
				redSequence = "red_contrast";
				blueSequence = "blue_contrast";
			}
			else
			{
				redSequence = "red";
				blueSequence = "blue";
			}
		}
		try
		{
			for(int y=0; y<7; y++)
				for(int x=0; x<7; x++)
				{	
					coinSprites[y*7 + x] = new SpriteContainer(R.xml.chip);
					
					if(Math.random() > 0.5)
						coinSprites[y*7 + x].setAnimationSequence(redSequence);

					coinSprites[y*7 + x].setX((60*Graphics.deviceResolutionFactor + x*60*Graphics.deviceResolutionFactor));
					coinSprites[y*7 + x].setY((GameScreen.footerBar.getY()+44*Graphics.deviceResolutionFactor+ y*60*Graphics.deviceResolutionFactor));
				
					board[y*7+x] = -1;
				}	
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Repeats the constructor's choice of sequence names so that a changed contrast setting or
	 * renderer is picked up; only coins coloured afterwards by startDrop use the new names.
	 */
	public static void updateColorNames()
	{
		if(Graphics.highPerformanceRenderer == false)
		{
			if(PreferenceManager.getDefaultSharedPreferences(Run.appContext).getBoolean("preferences_highcontrast", false) == true )
			{
				redSequence = "red_low_contrast";
				blueSequence = "blue_low_contrast";
			}
			else
			{
				redSequence = "red_low";
				blueSequence = "blue_low";
			}
		}
		else
		{
			if(PreferenceManager.getDefaultSharedPreferences(Run.appContext).getBoolean("preferences_highcontrast", false) == true )
			{
				redSequence = "red_contrast";
				blueSequence = "blue_contrast";
			}
			else
			{
				redSequence = "red";
				blueSequence = "blue";
			}
		}
	}
	
	/**
	 * Marks every cell empty without touching the sprites; they leave the scene because
	 * addSpritesToScene skips -1 cells.
	 */
	public static void resetBoard()
	{
		for (int y = 0; y < 7; y++)
		{
			for (int x = 0; x < 7; x++)
			{
				board[y * 7 + x] = -1;
			}
		}
	}
	
	/**
	 * copy the board and preview a drop in the copy
	 * -1 = empty
	 * 1  = red
	 * 0  = blue
	 */
	public static void drop(int dropx, int type)
	{
		// The copy is made before the range check. An out-of-range or full column still leaves
		// previewBoard equal to board, just with no previewed coin.
		for(int i=0; i<49; i++)
			previewBoard[i] = board[i];
		
		// The || short-circuits, so an out-of-range column returns before isColumnFull indexes the
		// board with it, and getDropIndex below never returns -1.
		if(dropx < 0 || dropx > 6 || isColumnFull(dropx))
			return;
	
		// Only the preview copy gets the coin; board stays unchanged until startDrop.
		previewBoard[getDropIndex(dropx)] = type;
		
		// Only a successful preview resets the clock read by getTimeSinceDrop.
		lastDropTime = System.currentTimeMillis();
	}
	
	public static int[] getPreviewBoard()
	{
		return previewBoard;
	}

	public static long getTimeSinceDrop()
	{
		// With no preview made yet, lastDropTime is 0, so this returns the full current epoch time
		// in milliseconds.
		return System.currentTimeMillis() - lastDropTime;
	}
	
	/**
	 * Get number of unfilled slots
	 */
	public static int getEmptyCount()
	{
		// Subtracts each column's height from 49; heights 7,3,0,0,0,0,1 give 38.
		int numFreeCoins = 49;
		
		for(int t=0; t<7; t++)
		{
			numFreeCoins -= getColumnHeight(t);
		}
		
		return numFreeCoins;
	}
	
	public static int getFilledCount()
	{
		int numFilledCoins = 0;
		
		for(int t=0; t<7; t++)
		{
			numFilledCoins += getColumnHeight(t);
		}
		
		return numFilledCoins;
	}
	
	public static boolean isColumnFull(int x)
	{
		return (getColumnHeight(x) == 7);
	}
	
	public static int getColumnHeight(int x)
	{
		// Scans from the top row down and returns 7 minus the first filled row: a first coin at
		// row 4 gives 3, an empty column gives 0 and a full one gives 7. x must be 0 to 6.
		for(int t=0; t<7; t++)
		{
			if(board[t*7+x] != -1)
			{
				return (7-t);
			}
		}
		
		return 0;
	}
	
	private static int getDropIndex(int x)
	{
		// The height gives the lowest empty row: height 3 in column 2 gives row 6-3 = 3, so index
		// 23. A full column gives -1.
		int ypos = getColumnHeight(x);
		
		if(ypos > 6)
			return -1;
		else
			return ((6-ypos)*7 + x);
	}
	
	public static void startDrop(int x, int type)
	{
		// A full column is ignored. The coin is written to the grid at once, and its sprite is
		// animated from the gear height down to its cell.
		int id = getDropIndex(x);
		
		if(id < 0)
			return;
		
		// A fall still running is snapped to its resting Y, because savedY and dropIndex are about
		// to be overwritten.
		if(dropping)
		{
			coinSprites[dropIndex].setY(savedY);
			dropping = false;
		}
		
		dropIndex = id;
		dropping = true;
		savedY = coinSprites[id].getY();
		
		coinSprites[id].setY(GearAnimation.getChipY());
		
		// The grid is written before the fall finishes, so heights and win checks already count
		// this coin while it is still moving.
		board[id] = type;
		if(type == 1)
			coinSprites[id].setAnimationSequence(redSequence);		
		else if(type == 0)
			coinSprites[id].setAnimationSequence(blueSequence);		
			
		// All four colour entries are set to 1.0, replacing whatever colour values the sprite held
		// before.
		coinSprites[id].color[0] = coinSprites[id].color[1] = coinSprites[id].color[2] = coinSprites[id].color[3] = 1.0f;
	}
	
	/**
	 * Update opengl sprites
	 */
	public static void update(int elapsed)
	{	
		for(int t=0; t<49; t++)
			coinSprites[t].update(elapsed);
		
		// The sprite falls 0.5 units per ms, doubled with quickAnimations: a 16 ms frame moves it
		// 8 units, or 16. Once it passes savedY it is clamped there, the fall ends and the drop
		// sound plays once.
		if(dropping)
		{
			float elapsedDelta = elapsed;
			
			if(GameScreen.quickAnimations)
				elapsedDelta = elapsed * 2;
			
			coinSprites[dropIndex].setY(coinSprites[dropIndex].getY() + 0.5f*elapsedDelta);
			
			if(coinSprites[dropIndex].getY() > savedY)
			{
				coinSprites[dropIndex].setY(savedY);
				dropping = false;
				
				Audio.play(R.raw.drop);
			}
		}
	}
	
	public static boolean isDropping()
	{
		return dropping;
	}
	
	public static void addSpritesToScene()
	{
		for(int t=0; t<49; t++)
		{
			// Only filled cells are submitted, so the random colours set on empty sprites in the
			// constructor are never seen.
			if(board[t] != -1)
				Graphics.addSpriteContainer(coinSprites[t]);			
		}
	}
	
	/**
	 * returns the winning color and marks its coins gold,
	 * -1 if nobody has won yet, -2 if the board is full
	 */
	public static int findWinningColor()
	{
		// Scans in six passes: rows, columns, and two sets of starting lines for each diagonal
		// direction. Each pass walks a line and keeps last (the run's value), count (its length)
		// and changeCoin (its cell indices). When the value changes or the line ends, a run of
		// four or more non-empty cells wins: its sprites turn gold and its value is returned. Only
		// the first winning run found is marked.
		int gameState = -1;
		int last = -1;
		int count = 0;
		// Ten slots hold any run, since no line is longer than seven cells.
		int[] changeCoin = new int[10];
		
		//check for horizontal victory
		for(int y=0; y<7; y++)
		{
			for(int x=0; x<7; x++)
			{
				// A change of value closes the run. If row 3 holds 1,1,1,1,0,-1,-1, then at x=4
				// the value differs with count 4 and last 1, so those four cells turn gold and 1
				// is returned.
				if(board[y*7 + x] != last)
				{
					if(count >= 4 && last != -1)
					{											
						for(int t=0; t<count; t++)
							coinSprites[changeCoin[t]].setAnimationSequence("gold");	
						
						return last;
					}
					else
					{
						count = 0;	
						last = -1;
					}
					
					last = board[y*7 + x];
					changeCoin[count] = y*7 + x;
					count = 1;
				}
				else
				{
					changeCoin[count] = y*7 + x;
					count++;
				}
			}
			
			// A run that reaches the row's end is checked here. Unlike the other passes, this one
			// breaks out with count and last still set, and the check below returns gameState,
			// which holds the same value.
			if(count >= 4 && last != -1)
			{											
				for(int t=0; t<count; t++)
					coinSprites[changeCoin[t]].setAnimationSequence("gold");		
				
				gameState = last;
				break;
			}
			else
			{
				count = 0;	
				last = -1;
			}
			last = -1;		
		}
		
		// True only after the break above; a row loop that ends normally leaves count 0 and last
		// -1.
		if(count >= 4 && last != -1)
		{
			return gameState;
		}
			
		
		
		//check for vertical victory
		last = -1;
		count = 0;
		// The same scan runs down each column from top to bottom.
		for(int x=0; x<7; x++)
		{
			for(int y=0; y<7; y++)
			{
				if(board[y*7 + x] != last)
				{
					if(count >= 4 && last != -1)
					{											
						for(int t=0; t<count; t++)
							coinSprites[changeCoin[t]].setAnimationSequence("gold");						
						
						return last;
					}
					else
					{
						count = 0;	
						last = -1;
					}
					
					last = board[y*7 + x];
					changeCoin[count] = y*7 + x;
					count = 1;
				}
				else
				{
					changeCoin[count] = y*7 + x;
					count++;
				}
			}
			
			if(count >= 4 && last != -1)
			{											
				for(int t=0; t<count; t++)
					coinSprites[changeCoin[t]].setAnimationSequence("gold");		
				
				return last;
			}
			else
			{
				count = 0;	
				last = -1;
			}
			last = -1;		
		}
		
		//check top left to bot right, starting on the top row
		last = -1;
		count = 0;
		// Down-right diagonals start on row 0 at column x. Cells past column 6 are skipped, so the
		// diagonal from x=4 covers only 3 cells and can never win.
		for(int x=0; x<7; x++)
		{
			for(int t=0; t<7; t++)
			{
				int targetX = x + t;
				int targetY = t;
				
				if(targetX < 7)
				{
					if(board[targetY*7 + targetX] != last)
					{
						if(count >= 4 && last != -1)
						{											
							for(int r=0; r<count; r++)
								coinSprites[changeCoin[r]].setAnimationSequence("gold");						
							
							return last;
						}
						else
						{
							count = 0;	
							last = -1;
						}
						
						last = board[targetY*7 + targetX];
						changeCoin[count] = targetY*7 + targetX;
						count = 1;
					}
					else
					{
						changeCoin[count] = targetY*7 + targetX;
						count++;
					}
				}
			}
			
			if(count >= 4 && last != -1)
			{											
				for(int t=0; t<count; t++)
					coinSprites[changeCoin[t]].setAnimationSequence("gold");		
				
				return last;
			}
			else
			{
				count = 0;	
				last = -1;
			}
			last = -1;		
		}
		
		//check top left to bot right, starting on the left column
		last = -1;
		count = 0;
		// Down-right diagonals start on column 0 at row y; y=0 scans the main diagonal again,
		// which the previous pass already covered.
		for(int y=0; y<7; y++)
		{
			for(int t=0; t<7; t++)
			{
				int targetX = t;
				int targetY = y + t;
				
				if(targetY < 7)
				{
					if(board[targetY*7 + targetX] != last)
					{
						if(count >= 4 && last != -1)
						{											
							for(int r=0; r<count; r++)
								coinSprites[changeCoin[r]].setAnimationSequence("gold");						
							
							return last;
						}
						else
						{
							count = 0;	
							last = -1;
						}
						
						last = board[targetY*7 + targetX];
						changeCoin[count] = targetY*7 + targetX;
						count = 1;
					}
					else
					{
						changeCoin[count] = targetY*7 + targetX;
						count++;
					}
				}
			}
			
			if(count >= 4 && last != -1)
			{											
				for(int t=0; t<count; t++)
					coinSprites[changeCoin[t]].setAnimationSequence("gold");		
				
				return last;
			}
			else
			{
				count = 0;	
				last = -1;
			}
			last = -1;		
		}
		
		//check top right to bot left, starting on the top row
		last = -1;
		count = 0;
		// Down-left diagonals start on row 0 at column x and step left as the row grows.
		for(int x=6; x>=0; x--)
		{
			for(int t=0; t<7; t++)
			{
				int targetX = x - t;
				int targetY = t;
				
				if(targetX >= 0)
				{
					if(board[targetY*7 + targetX] != last)
					{
						if(count >= 4 && last != -1)
						{											
							for(int r=0; r<count; r++)
								coinSprites[changeCoin[r]].setAnimationSequence("gold");					
							
							return last;
						}
						else
						{
							count = 0;
							last = -1;
						}
						
						last = board[targetY*7 + targetX];
						changeCoin[count] = targetY*7 + targetX;
						count = 1;
					}
					else
					{
						changeCoin[count] = targetY*7 + targetX;
						count++;
					}
				}
			}
			
			if(count >= 4 && last != -1)
			{											
				for(int t=0; t<count; t++)
					coinSprites[changeCoin[t]].setAnimationSequence("gold");			
				
				return last;
			}
			else
			{
				count = 0;	
				last = -1;
			}
			last = -1;		
		}
		
		//check top right to bot left, starting on the right column
		last = -1;
		count = 0;
		// Down-left diagonals start on column 6 at row y, and cells beyond row 6 are skipped.
		for(int y=0; y<7; y++)
		{
			for(int t=0; t<7; t++)
			{
				int targetX = 6 - t;
				int targetY = y + t;
				
				if(targetY <= 6)
				{
					if(board[targetY*7 + targetX] != last)
					{
						if(count >= 4 && last != -1)
						{											
							for(int r=0; r<count; r++)
								coinSprites[changeCoin[r]].setAnimationSequence("gold");						
							
							return last;
						}
						else
						{
							count = 0;	
							last = -1;
						}
						
						last = board[targetY*7 + targetX];
						changeCoin[count] = targetY*7 + targetX;
						count = 1;
					}
					else
					{
						changeCoin[count] = targetY*7 + targetX;
						count++;
					}
				}
			}
			
			if(count >= 4 && last != -1)
			{											
				for(int t=0; t<count; t++)
					coinSprites[changeCoin[t]].setAnimationSequence("gold");						
				
				return last;
			}
			else
			{
				count = 0;	
				last = -1;
			}
			last = -1;		
		}
		
		// With no winner, any empty cell means play goes on and gameState is returned, which is -1
		// at this point; a full grid gives -2.
		for(int t=0; t<49; t++)
			if(board[t] == -1)
				return gameState;
		
		return -2;
	}
}
