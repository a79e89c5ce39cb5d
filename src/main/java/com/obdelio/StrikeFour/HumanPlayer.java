package com.obdelio.StrikeFour;

import android.view.MotionEvent;

import com.obdelio.engine.polaris2d.Graphics;

public class HumanPlayer extends Player
{
	HumanPlayer(int pos, int color)
	{
		super(pos, color);
	}
	
	public boolean handleTouch(MotionEvent e)
	{
		// Acts only on a finger release while state is 1. Anything else returns false so the
		// caller can handle it.
		if(state == 1 && e.getAction() == MotionEvent.ACTION_UP)
		{
			//find the column that was tapped
			for(int t=0; t<7; t++)
			{
				// Column t is centred at (t+1)*60 scaled units, matching CoinBoard's sprite x,
				// with a 30-unit half-width. A tap exactly on a border picks the lower column.
				if(Math.abs((t+1)*60*Graphics.deviceResolutionFactor - e.getX()) <= 30*Graphics.deviceResolutionFactor)
				{
					//see if selector was already set to move, enter it if it is
					if(selectedColumn == t && canCommit())
					{
						this.commitMove();
						return true;
					}
					else	//otherwise move the selector to this column
						this.moveSelector(t);
					
					return true;
				}
			}
		}
		
		return false;
	}
}
