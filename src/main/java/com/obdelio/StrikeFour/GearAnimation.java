/*
 * Animates a row of five chain pegs that slide sideways between two rotating gears, carrying a
 * coloured chip and, on the high-performance renderer, puffing smoke from alternating gears. All
 * state is static. init must run first to create the sprites; then openSlide or closeSlide sets
 * the start offset and direction, engage starts the motion, update advances it each frame until a
 * limit calls stop, and addToScene queues the sprites for drawing. Player polls hasReachedX and
 * isMoving to decide when to release the coin and when the animation has finished.
 */
package com.obdelio.StrikeFour;

import com.obdelio.engine.polaris2d.Audio;
import com.obdelio.engine.polaris2d.Graphics;
import com.obdelio.engine.polaris2d.Sprite;
import com.obdelio.engine.polaris2d.SpriteContainer;

public class GearAnimation {
	
	//animation state
	public static float offsetX;
	public static int targetMode;
	public static boolean chipVisible;
	/**
	 * Current slide speed in pixels per millisecond, before scaling by
	 * Graphics.deviceResolutionFactor; only mode 1 accelerates it, while mode 2 uses the fixed
	 * speeds directly.
	 */
	public static float speed;
	
	private static Sprite leftGear,rightGear;
	private static SpriteContainer chip;
	/**
	 * slowSpeed (1.0) is twice fastSpeed (0.5); which one applies depends on whether the chip is
	 * still visible.
	 */
	private static float slowSpeed = 1.0f;
	private static float fastSpeed = 0.5f;
	
	private static Sprite[] pegs = new Sprite[5];//five pegs needed
	
	/**
	 * Distance the row travels: offsetX stays between -slideLimit and 0.
	 */
	public static float slideLimit = 0f;
	public static int mode = 0; //0 -> off , 1 -> close animation,(release) 2->open animation(pull),
	
	/**
	 * All five pegs share the Y set in init, so the first peg stands for the whole row.
	 */
	public static float getPegY()
	{
		return pegs[0].yPos;
	}
	
	
	public static void init(float yPosition)
	{
		try {
		leftGear = new Sprite(Textures.game.gears);
		leftGear.setCenterOffset(true);
		leftGear.setX(20);
		leftGear.setY(yPosition);
		
		rightGear = new Sprite(Textures.game.gears);
		rightGear.setCenterOffset(true);
		rightGear.setX(Graphics.getScreenWidth()-21);
		rightGear.setY(yPosition);
		
		for(int i=0;i<5;i++)
		{
			pegs[i] = new Sprite(Textures.game.chains);
			pegs[i].setY(yPosition-(leftGear.texture.deviceResolutionAwareHeight/2.0f)-2);
		}
		
		for (int i=0;i<16;i++) smokeSprites[i] = new SpriteContainer(R.xml.smoke);
		
		chip = new SpriteContainer(R.xml.chip);
		chip.setY(yPosition-(leftGear.texture.deviceResolutionAwareHeight/2.0f)-(chip.spriteList[0].texture.deviceResolutionAwareHeight/2.0f)+20*Graphics.deviceResolutionFactor); //20 px
		
		// Screen width plus three chip widths, so at offsetX -slideLimit the chip sits two chip
		// widths left of x 0 (see the chip X formula in update).
		slideLimit = Graphics.getScreenWidth() + 3.0f * chip.spriteList[0].texture.deviceResolutionAwareWidth;
		
		} catch (Exception e) { e.printStackTrace(); }
	}
	
	
	public static void openSlide() {
		
		// Starts fully left so that mode 2 moves the row rightwards back to 0; mode 0 keeps
		// everything still until engage.
		offsetX = -slideLimit; 
		mode = 0;
		targetMode = 2;
		chipVisible = true;
		speed = 0;
	}
	
	public static void closeSlide() {
		
		
		// Starts at 0 so that mode 1 moves the row leftwards to -slideLimit; mode 0 keeps
		// everything still until engage.
		offsetX = 0;
		mode = 0;
		targetMode = 1;
		chipVisible = true;
		speed = 0;
	}
	
	public static void engage()
	{
		// Copies the mode chosen by openSlide or closeSlide. Setting smokeTimerMS above 150 makes
		// the update(1) call emit smoke at once and place the sprites.
		mode = targetMode;
		smokeTimerMS = 500;
		update(1);
		Audio.play(R.raw.gears1);
	}
	
	public static void stop()
	{
		mode = 0;
	}
	
	public static void update(int gameTimeMS)
	{
		if (gameTimeMS > 1000) gameTimeMS = 1000; //couldn't handle a pause really well -> lets just clip delta
		//on state 1 the gear slide is closing, accelerating up to fastSpeed
		if (mode == 1)
		{
			// Acceleration is fastSpeed/1000 per ms with the chip visible and slowSpeed/1000
			// without, both capped at fastSpeed; from rest, a 16 ms frame with the chip visible
			// gives speed 0.008 and moves the row 0.128 px times the resolution factor.
			if (chipVisible) speed = Math.min(fastSpeed,speed + (fastSpeed/1000f)*gameTimeMS);
			else speed = Math.min(fastSpeed,speed + (slowSpeed/1000f)*gameTimeMS);
			
			if (chipVisible) offsetX -= speed*gameTimeMS*Graphics.deviceResolutionFactor;
			else offsetX -= speed*gameTimeMS*Graphics.deviceResolutionFactor;
			
			if (offsetX < -slideLimit) {offsetX = -slideLimit; stop();} //if we reached the slide limit we can stop
		}
		//on state 2 the gear is opening the chip
		if (mode == 2)
		{
			// No acceleration here: the row moves at 0.5 px per ms times the resolution factor
			// while the chip is visible, and at 1.0 once disableChip hides it.
			if (chipVisible) offsetX += (fastSpeed)*gameTimeMS*Graphics.deviceResolutionFactor;
			else offsetX += slowSpeed*gameTimeMS*Graphics.deviceResolutionFactor;
			if (offsetX > 0) {offsetX = 0; stop();}//if the offset reaches 0 the gear slide is open and we are finished
		}
		//set each peg position to move as one
		for (int i=0;i<5;i++)
		{
			// Each peg sits one peg width right of the previous one minus 1 px, so neighbours
			// overlap by one pixel.
			pegs[i].setX(offsetX+i*pegs[i].texture.deviceResolutionAwareWidth-i*1);
		}
		//rotate each gear relative to the offset
		leftGear.setRotation((float)(1.78*offsetX+5));
		rightGear.setRotation((float)(1.78*offsetX+5));
		
		chip.update(gameTimeMS);
		// At offsetX 0 the chip lies one chip width past the right screen edge, and at -slideLimit
		// it lies two chip widths left of x 0.
		chip.setX(offsetX + Graphics.getScreenWidth()+chip.spriteList[0].texture.deviceResolutionAwareWidth);
		
		if (Graphics.highPerformanceRenderer)
		{
			//update smoke
			smokeTimerMS += gameTimeMS;
			// Puffs come at most every 150 ms and only while moving; smokeSide alternates so the
			// left and right gears take turns.
			if ((smokeTimerMS > 150)&&(mode != 0))
			{
				smokeTimerMS = 0;
				smokeSide = 1- smokeSide;
				
				boolean stop = false;
				
				// Only the first idle sprite is reused for a puff; if all 16 are animating, that
				// puff is skipped.
				for (int i=0;i<16;i++)
				{
					if (smokeSprites[i].getAnimationSequenceActive() == false)
					{
						if (smokeSide == 0)
						{
							smokeSprites[i].setX((float) (leftGear.xPos - 20 + (Math.random()*40)));
							smokeSprites[i].setY(leftGear.yPos - leftGear.texture.deviceResolutionAwareHeight/2.0f);
						}
						else
						{
							smokeSprites[i].setX((float) (rightGear.xPos - 20 + (Math.random()*40)));
							smokeSprites[i].setY(rightGear.yPos - rightGear.texture.deviceResolutionAwareHeight/2.0f);
						}
						// Drift is up to ±0.005 px per ms on each axis.
						smokeDx[i] = 0.01*(Math.random() - 0.5);
						smokeDy[i] = 0.01*(Math.random() - 0.5);
						
						smokeSprites[i].setRotation((float)(Math.random()*50-25));
						smokeSprites[i].setAnimationSequence("fadeinout");
						smokeSprites[i].setAnimationSpeed(1.0f);
						stop = true;
					}
					if (stop) break;
				}
			}
			
			// All 16 sprites drift and advance every frame, idle ones included.
			for (int i=0;i<16;i++)
			{
				smokeSprites[i].setX((float) (smokeSprites[i].getFloatX()+smokeDx[i]*gameTimeMS));
				smokeSprites[i].setY((float) (smokeSprites[i].getFloatY()+smokeDy[i]*gameTimeMS));
				smokeSprites[i].update(gameTimeMS);
			}
		}
	}
	
	
	public static void addToScene()
	{
		for(int i =0;i<5;i++) Graphics.addSprite(pegs[i]);
		
		Graphics.addSprite(leftGear);
		Graphics.addSprite(rightGear);
		if (chipVisible)
		{
			Graphics.addSpriteContainer(chip);
		}
		
		if (Graphics.highPerformanceRenderer)
		{
			for(int i =0;i<16;i++) 
			{
				// Sprites with x at or below -100 are left out of the scene.
				if (smokeSprites[i].getX() > -100) Graphics.addSpriteContainer(smokeSprites[i]);
			}
		}
	}
	
	/**
	 * Compares the chip with x in the direction of travel: at or right of x in mode 2, at or left
	 * of x in mode 1, and always false once stopped.
	 */
	public static boolean hasReachedX(int x)
	{
		if (mode == 2)
		{
			if (chip.getX() >= x) return true;
			else return false;
		}
		else if (mode == 1)
		{
			if (chip.getX() <= x) return true;
			else return false;
		}
		else return false;
	}
	
	public static void disableChip()
	{
		chipVisible = false;
	}
	
	public static boolean isMoving()
	{
		if (mode !=0 ) return true;
		else return false;
	
	}
	
	/**
	 * Colors other than 0 and 1 leave the chip's sequence unchanged.
	 */
	public static void setChipColor(int color)
	{
		if (color == 0) chip.setAnimationSequence(CoinBoard.blueSequence);
		if (color == 1) chip.setAnimationSequence(CoinBoard.redSequence);
	}
	
	public static boolean isChipVisible()
	{
		return chipVisible;
	}
	
	public static int getChipY()
	{
		return chip.getY();
	}
	
	//smoke animation
	public static SpriteContainer[] smokeSprites = new SpriteContainer[16];
	public static int smokeSide = 0;
	public static int smokeTimerMS = 0;
	public static double[] smokeDx = new double[16];
	public static double[] smokeDy = new double[16];
}
