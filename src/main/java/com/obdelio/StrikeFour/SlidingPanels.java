package com.obdelio.StrikeFour;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.obdelio.engine.polaris2d.Graphics;
import com.obdelio.engine.polaris2d.Sprite;

/***
 * Manages background panels and slides them out of frame.
 */
public class SlidingPanels
{		
	public static Sprite rightPanel, leftPanel;
	private static Sprite centerPanel;
	
	private static long lastTouchTime = 0;//minimum time between touches to prevent flood
	private static boolean sliding = false;
	private static float slideSpeed = 0;
	
	

	public SlidingPanels() throws Exception
	{		
		// The fields are static, so each construction replaces the panels that every static method
		// uses. layout() must come after all three exist.
		centerPanel = new Sprite(Textures.menu.bg800);
		rightPanel = new Sprite(Textures.menu.bgleft800);		
		leftPanel = new Sprite(Textures.menu.shadowleft800);
	
		layout();
	}
	
	public static void layout()
	{		
		centerPanel.setX(0); centerPanel.setY(0);
		rightPanel.setX(0); rightPanel.setY(0);
		leftPanel.setX(0); leftPanel.setY(0);	
		
		// Only an exact height of 854 gets the -16 shift and the 1.0675 scale. Other heights keep
		// whatever scale the sprites already carry.
		if(Graphics.getScreenHeight() == 854)
		{
			centerPanel.setX(-16);
			centerPanel.setWidthScale(1.0675f);
			centerPanel.setHeightScale(1.0675f);
			rightPanel.setX(-16);
			rightPanel.setWidthScale(1.0675f);
			rightPanel.setHeightScale(1.0675f);
			leftPanel.setX(-16);
			leftPanel.setWidthScale(1.0675f);
			leftPanel.setHeightScale(1.0675f);
		}
		
		sliding = false; slideSpeed = 0;
	}
	
	public static void startSlide()
	{
		slideSpeed = 0;
		sliding = true;
	}
	
	//Every frame we update all of the stuff we own
	/**
	 * Update method for SlidingPanels
	 * 
	 * @param elapsedMS	Time passed since last update in milliseconds
	 * @return false once the slide has moved the panels off screen
	 */
	public static boolean update(int elapsedMS)
	{		
		if(sliding)
		{
			centerPanel.xPos += elapsedMS * slideSpeed;	
			leftPanel.xPos += elapsedMS * slideSpeed;
			
			// Speed grows by 0.005 per ms and is capped at 1 after 200 ms. The move above uses the
			// speed from before this increase, so the first sliding frame moves nothing.
			slideSpeed += elapsedMS * 0.005f;
			if(slideSpeed > 1) slideSpeed = 1;
			
			// This returns false only once. Afterwards update returns true while draw keeps
			// skipping, until layout() puts the panel back.
			if(centerPanel.xPos > Graphics.getScreenWidth())
			{				
				sliding = false;			
				return false;
			}
		}
		
		return true;
	}
	
	//Every frame we render the stuff we own
	/**
	 * Draw method for SlidingPanels
	 */
	public static void draw()
	{
		if(centerPanel.xPos > Graphics.getScreenWidth())
			return;	
		
		else if(!sliding)
		{			
			Graphics.addSprite(centerPanel);			
			Graphics.addSprite(rightPanel);
		}
		else
		{
			Graphics.addSprite(leftPanel);
			Graphics.addSprite(centerPanel);
		}
	}
	
	//Listen for touch events and handle them here
	
	/**
	 * OnTouch method for SlidingPanels
	 */
	public static boolean onTouch(MotionEvent event)
	{
		if(event.getAction() == MotionEvent.ACTION_DOWN ||
				event.getAction() == MotionEvent.ACTION_MOVE)
		{
			// The timestamp is refreshed at most once per 500 ms.
			if(System.currentTimeMillis() - SlidingPanels.lastTouchTime > 500)
				SlidingPanels.lastTouchTime = System.currentTimeMillis();
		}
		
		return true;
	}
	
	//Manage key listener here
	/**
	 * Keyboard event handler for SlidingPanels
	 */
	public static boolean onKey(int keyCode, KeyEvent event)
	{
		return true;
	}
	
	
}
