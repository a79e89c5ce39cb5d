/*
 * Runs the main menu as a set of static sprites and text buttons that all methods share. The
 * constructor builds them and calls layout. Each frame, update advances the sparks, the fading
 * hints and any slide, and draw queues the visible items with Graphics. onTouch and onKey turn
 * input into menu changes, dialogs or messages to Run's handler. A slide started by startSlide
 * moves the menu right until update returns false, and only layout puts it back; menuState 1 or 2
 * makes both input handlers ignore buttons and keys.
 */
package com.obdelio.StrikeFour;

import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.obdelio.engine.polaris2d.Audio;
import com.obdelio.engine.polaris2d.Graphics;
import com.obdelio.engine.polaris2d.LinesContainer;
import com.obdelio.engine.polaris2d.PurisaFont;
import com.obdelio.engine.polaris2d.RenderString;
import com.obdelio.engine.polaris2d.Sprite;

/***
 * Main menu screen
 */
public class MainMenuScreen
{		
	/**
	 * While idle, rightPanel is queued over the background; during a slide leftPanel is queued
	 * beneath it instead and moves with it, while rightPanel is not moved.
	 */
	public static Sprite rightPanel, leftPanel;
	/**
	 * The moving background; its x position decides when a slide ends and when draw stops queuing
	 * anything.
	 */
	private static Sprite currentPanel;
	private static Sprite titleSprite;
	private static RenderString playLocalButton, playBluetoothButton,
		playOnlineButton, optionsButton, aboutButton, removeAdsButton;
	public static RenderString heyZapButton;
	private static Sprite bottomLeftSprite, bottomRightSprite;
	private static RenderString upgradeText, rateText;
	private static LinesContainer upgradeLines, rateLines;
	public static boolean loginNameValid = false;
	/**
	 * Set by layout so that the first update after each layout calls Run.hideAds exactly once.
	 */
	private static boolean initPending = true;
	/**
	 * Fixed pool of 20 sparks, reused rather than reallocated. The entries stay null until the
	 * constructor fills them, so no other method may run before one instance has been built.
	 */
	private static Spark[] particles = new Spark[20];	
	
	/**
	 * Only spark spawning is throttled to once per 500 ms; button highlighting and actions respond
	 * to every event.
	 */
	private static long lastTouchTime = 0;//minimum time between touches to prevent flood
	/**
	 * True between startSlide and the frame on which the background passes the right edge of the
	 * screen; layout also clears it.
	 */
	private static boolean sliding = false;
	/**
	 * Horizontal speed in position units per millisecond; update grows it from 0 up to a cap of 1.
	 */
	private static float slideSpeed = 0;
	
	// 2 while the bluetooth dialog is open, 1 while the online dialog is open
	public static int menuState = 0;
	/**
	 * Set only in the constructor, so the 15-second hint fade counts from construction and not
	 * from each layout.
	 */
	private static long startTime = 0;
	
	

	/**
	 * The instance holds no state of its own; it fills the static fields every static method
	 * relies on. Button and hint text comes from Run's string resources, and all seven buttons get
	 * the same scale of 2 and the same color.
	 */
	public MainMenuScreen() throws Exception
	{
		
		currentPanel = new Sprite(Textures.menu.bg800);
		rightPanel = new Sprite(Textures.menu.bgleft800);		
		leftPanel = new Sprite(Textures.menu.shadowleft800);
		titleSprite = new Sprite(Textures.menu.headerstrikefour);
		bottomLeftSprite = new Sprite(Textures.menu.upgrade);
		bottomRightSprite = new Sprite(Textures.menu.rate);
		
		playLocalButton = new RenderString(PurisaFont.class, 0, 0, Run.instance.getText(R.string.playLocalButton).toString());
		playBluetoothButton = new RenderString(PurisaFont.class, 0, 0, Run.instance.getText(R.string.playBluetoothButton).toString());
		playOnlineButton = new RenderString(PurisaFont.class, 0, 0, Run.instance.getText(R.string.playOnlineButton).toString());
		heyZapButton = new RenderString(PurisaFont.class, 0, 0, Run.instance.getText(R.string.heyZapButton).toString());
		optionsButton = new RenderString(PurisaFont.class, 0, 0, Run.instance.getText(R.string.optionsButton).toString());
		removeAdsButton = new RenderString(PurisaFont.class, 0, 0, Run.instance.getText(R.string.removeAdsButton).toString());
		aboutButton = new RenderString(PurisaFont.class, 0, 0, Run.instance.getText(R.string.aboutButton).toString());
		
		playLocalButton.setScale(2);
		playBluetoothButton.setScale(2);
		playOnlineButton.setScale(2);
		heyZapButton.setScale(2);
		optionsButton.setScale(2);
		removeAdsButton.setScale(2);
		aboutButton.setScale(2);
		
		// Only red, green and blue are lowered to 0.9; alpha is left as the Sprite created it.
		titleSprite.color[0] = 0.9f;
		titleSprite.color[1] = 0.9f;
		titleSprite.color[2] = 0.9f;		
		
		playLocalButton.setColor(0.627451f, 0.48235294f, 0.11372549f, 1);
		playBluetoothButton.setColor(0.627451f, 0.48235294f, 0.11372549f, 1);
		playOnlineButton.setColor(0.627451f, 0.48235294f, 0.11372549f, 1);
		heyZapButton.setColor(0.627451f, 0.48235294f, 0.11372549f, 1);
		optionsButton.setColor(0.627451f, 0.48235294f, 0.11372549f, 1);
		removeAdsButton.setColor(0.627451f, 0.48235294f, 0.11372549f, 1);
		aboutButton.setColor(0.627451f, 0.48235294f, 0.11372549f, 1);
		
		upgradeText = new RenderString(PurisaFont.class, 0, 0, Run.instance.getText(R.string.textUpgrade).toString());
		rateText = new RenderString(PurisaFont.class, 0, 0, Run.instance.getText(R.string.textRate).toString());
		
		upgradeText.setScale(1.2f);
		upgradeText.setColor(0.627451f, 0.48235294f, 0.11372549f, 1);
		rateText.setScale(1.2f);
		rateText.setColor(0.627451f, 0.48235294f, 0.11372549f, 1);
		
		// Starts the clock that update compares with 15000 ms to switch the hints from fading in
		// to fading out.
		startTime = System.currentTimeMillis();
		
		for(int i = 0; i < particles.length; i++)
			particles[i] = new Spark();
		
		// Runs once here; callers invoke it again to restore the menu after a slide.
		layout();
	}
	
	/**
	 * Layout positions everything
	 */
	public static void layout()
	{
		initPending = true;
		
		// Positions are set absolutely, so calling layout again undoes any offset a slide added.
		currentPanel.setX(0); currentPanel.setY(0);
		rightPanel.setX(0); rightPanel.setY(0);
		leftPanel.setX(0); leftPanel.setY(0);	
		
		// Only an exact screen height of 854 triggers this: all three panels move 16 units left
		// and are scaled by 1.0675 in both directions.
		if(Graphics.getScreenHeight() == 854)
		{
			currentPanel.setX(-16);
			currentPanel.setWidthScale(1.0675f);
			currentPanel.setHeightScale(1.0675f);
			rightPanel.setX(-16);
			rightPanel.setWidthScale(1.0675f);
			rightPanel.setHeightScale(1.0675f);
			leftPanel.setX(-16);
			leftPanel.setWidthScale(1.0675f);
			leftPanel.setHeightScale(1.0675f);
		}
		
		// Each corner sprite sits 10 scaled units in from its bottom corner; for example, with a
		// resolution factor of 1.5 that inset is 15.
		bottomLeftSprite.setX(10 * Graphics.deviceResolutionFactor);
		bottomLeftSprite.setY(Graphics.getScreenHeight() - bottomLeftSprite.texture.deviceResolutionAwareHeight - (10 * Graphics.deviceResolutionFactor));
		bottomRightSprite.setX(Graphics.getScreenWidth() - bottomRightSprite.texture.deviceResolutionAwareWidth - (10 * Graphics.deviceResolutionFactor));
		bottomRightSprite.setY(Graphics.getScreenHeight() - bottomRightSprite.texture.deviceResolutionAwareHeight - (10 * Graphics.deviceResolutionFactor));
		// Restores full white and opacity, clearing any tint onTouch left on the corner sprites.
		bottomLeftSprite.color[0] = bottomLeftSprite.color[1] = bottomLeftSprite.color[2] = bottomLeftSprite.color[3] = 1;
		bottomRightSprite.color[0] = bottomRightSprite.color[1] = bottomRightSprite.color[2] = bottomRightSprite.color[3] = 1;
		
		// Upgrade text starts at the scaled right edge of the left sprite; rate text ends at the
		// left edge of the right sprite, with its bottom 5 scaled units above the left sprite's
		// scaled bottom.
		upgradeText.setPosition(bottomLeftSprite.xPos + (bottomLeftSprite.widthScale * bottomLeftSprite.texture.getDeviceResolutionAwareWidth()), bottomLeftSprite.yPos);
		rateText.setPosition(bottomRightSprite.xPos - rateText.getRenderWidth(), 
				bottomLeftSprite.yPos + (bottomLeftSprite.heightScale * bottomLeftSprite.texture.getDeviceResolutionAwareHeight()) - rateText.getRenderHeight() - 5 * Graphics.deviceResolutionFactor);
		// The 40-unit gaps are applied before the lines are built, so the lines end at the shifted
		// text.
		upgradeText.xPos += 40 * Graphics.deviceResolutionFactor;
		rateText.xPos -= 40 * Graphics.deviceResolutionFactor;
		
		// Fresh containers on every call replace the old ones, so no slide offset or earlier
		// segment carries over.
		upgradeLines = new LinesContainer();
		rateLines = new LinesContainer();
		
		upgradeLines.lineWidth = 2;
		upgradeLines.color[0] = 0.5f;
		upgradeLines.color[1] = 0.5f;
		upgradeLines.color[2] = 0.5f;
		// Line alpha starts equal to the text alpha, and update keeps the two equal on every
		// frame.
		upgradeLines.color[3] = upgradeText.color[3];
		rateLines.lineWidth = 2;
		rateLines.color[0] = 0.5f;
		rateLines.color[1] = 0.5f;
		rateLines.color[2] = 0.5f;
		rateLines.color[3] = rateText.color[3];
		// Two segments per hint: a slanted one from the sprite's edge to the text's lower corner,
		// then an underline 2 scaled units below the text, across its full width.
		upgradeLines.addLine(bottomLeftSprite.xPos + (bottomLeftSprite.widthScale * bottomLeftSprite.texture.getDeviceResolutionAwareWidth()), upgradeText.yPos + upgradeText.renderHeight + (30 * Graphics.deviceResolutionFactor), upgradeText.xPos,  upgradeText.yPos + upgradeText.renderHeight + (2 * Graphics.deviceResolutionFactor));
		upgradeLines.addLine(upgradeText.xPos, upgradeText.yPos + upgradeText.renderHeight + (2 * Graphics.deviceResolutionFactor), upgradeText.xPos + upgradeText.renderWidth, upgradeText.yPos + upgradeText.renderHeight + (2 * Graphics.deviceResolutionFactor));
		// Mirror of the upgrade lines: the slanted segment starts at the right sprite's left edge
		// and meets the underline at the text's right end.
		rateLines.addLine(bottomRightSprite.xPos, rateText.yPos + rateText.renderHeight - (30 * Graphics.deviceResolutionFactor), rateText.xPos + rateText.renderWidth, rateText.yPos + rateText.renderHeight + (2 * Graphics.deviceResolutionFactor));
		rateLines.addLine(rateText.xPos + rateText.renderWidth, rateText.yPos + rateText.renderHeight + (2 * Graphics.deviceResolutionFactor),  rateText.xPos, rateText.yPos + rateText.renderHeight + (2 * Graphics.deviceResolutionFactor));
		

		// inc is a running y position. Example with a factor of 1 and a title 100 high: the title
		// sits at y 10, and inc becomes 10 + 30 + 100 = 140.
		float inc = 10 * Graphics.deviceResolutionFactor;
		titleSprite.setX(65 * Graphics.deviceResolutionFactor); titleSprite.setY(inc);
		inc += (30 * Graphics.deviceResolutionFactor) + titleSprite.getHeightScale() * titleSprite.texture.deviceResolutionAwareHeight;
		
		// Continuing the example on an 800-high screen, remaining = 800 - 140 - 20 = 640.
		float remaining = Graphics.getScreenHeight() - inc - (20 * Graphics.deviceResolutionFactor);
		int numElements = 5;
		numElements++;
		// When Run.adState is not 42, the space is split into 7 slots instead of 6, so the buttons
		// pack tighter: 640 / 7 ≈ 91.4 instead of 640 / 6 ≈ 106.7.
		if(Run.adState != 42) numElements++;
		float incVal = remaining / numElements;
		// Six buttons are stacked one slot apart at a fixed x of 100 scaled units, so the last
		// slot, or the last two, stay empty above the bottom margin.
		playLocalButton.setPosition(100 * Graphics.deviceResolutionFactor, inc); inc += incVal;
		playBluetoothButton.setPosition(100 * Graphics.deviceResolutionFactor, inc); inc += incVal;
		playOnlineButton.setPosition(100 * Graphics.deviceResolutionFactor, inc); inc += incVal;
		heyZapButton.setPosition(100 * Graphics.deviceResolutionFactor, inc); inc += incVal;
		optionsButton.setPosition(100 * Graphics.deviceResolutionFactor, inc); inc += incVal;
		aboutButton.setPosition(100 * Graphics.deviceResolutionFactor, inc);
		
		// Ends any slide and reopens input by clearing menuState.
		sliding = false; slideSpeed = 0;
		menuState = 0;
	}

	/**
	 * Start a sliding transition between menus
	 */
	public static void startSlide()
	{
		// Starting at speed 0 means the first update after this moves nothing and only begins the
		// acceleration.
		sliding = true;
		slideSpeed = 0;
	}
	
	//Every frame we update all of the stuff we own
	/**
	 * Update method for MainMenuScreen
	 * 
	 * @param elapsedMS	Time passed since last update in milliseconds
	 * @return false once the slide has moved the menu off screen
	 */
	public static boolean update(int elapsedMS)
	{
		// Runs once after each layout, because layout sets the flag again.
		if(initPending) 
		{
			Run.hideAds();
			initPending = false;
		}
		
		for(int i = 0; i < particles.length; i++)
		{
			if(particles[i].isAlive())
			{
				particles[i].update(elapsedMS);
			}
		}
		// Both corner sprites turn by one rotation unit every 75 ms; a 16 ms frame adds about
		// 0.21.
		bottomLeftSprite.rotation += elapsedMS / 75f;
		bottomRightSprite.rotation += elapsedMS / 75f;
		
		// Alpha rises by 1 per second up to 1 during the first 15 s, then falls at the same rate
		// down to 0; it is clamped on each frame so it stays within 0 to 1.
		if(System.currentTimeMillis() - startTime < 15000)
		{
			upgradeText.color[3] += elapsedMS / 1000f; rateText.color[3] += elapsedMS / 1000f;
			if(upgradeText.color[3] > 1) upgradeText.color[3] = 1;
			if(rateText.color[3] > 1) rateText.color[3] = 1;
			// Lines share the text alpha so that each hint fades as a whole.
			upgradeLines.color[3] = upgradeText.color[3]; rateLines.color[3] = rateText.color[3];
		}
		else
		{
			upgradeText.color[3] -= elapsedMS / 1000f; rateText.color[3] -= elapsedMS / 1000f;
			if(upgradeText.color[3] < 0) upgradeText.color[3] = 0;
			if(rateText.color[3] < 0) rateText.color[3] = 0;
			upgradeLines.color[3] = upgradeText.color[3]; rateLines.color[3] = rateText.color[3];
		}
		
		if(sliding)
		{
			// Every item moves by the same step so the menu stays aligned, but rightPanel stays
			// put because draw leaves it out while sliding.
			currentPanel.xPos += elapsedMS * slideSpeed;	
			leftPanel.xPos += elapsedMS * slideSpeed;
			titleSprite.xPos += elapsedMS * slideSpeed;
			playLocalButton.xPos += elapsedMS * slideSpeed;
			playBluetoothButton.xPos += elapsedMS * slideSpeed;
			playOnlineButton.xPos += elapsedMS * slideSpeed;
			heyZapButton.xPos += elapsedMS * slideSpeed;
			optionsButton.xPos += elapsedMS * slideSpeed;
			removeAdsButton.xPos += elapsedMS * slideSpeed;
			aboutButton.xPos += elapsedMS * slideSpeed;
			bottomLeftSprite.xPos += elapsedMS * slideSpeed;
			bottomRightSprite.xPos += elapsedMS * slideSpeed;
			rateText.xPos += elapsedMS * slideSpeed;
			rateLines.xPos += elapsedMS * slideSpeed;
			upgradeText.xPos += elapsedMS * slideSpeed;
			upgradeLines.xPos += elapsedMS * slideSpeed;
			// Living sparks shift by the same amount so they ride along with the menu.
			for(int i = 0; i < particles.length; i++)
			{
				if(particles[i].isAlive())
				{
					particles[i].shiftX(elapsedMS * slideSpeed);
				}
			}
			
			// Speed is raised after the move, so each frame uses the previous speed. With 16 ms
			// frames it goes 0, 0.08, 0.16 and so on, reaching the cap of 1 after 13 frames (about
			// 200 ms).
			slideSpeed += elapsedMS * 0.005f;
			if(slideSpeed > 1) slideSpeed = 1;
			
			// Once the background's left edge passes the screen width, the slide stops and false
			// tells the caller the menu has left the screen.
			if(currentPanel.xPos > Graphics.getScreenWidth())
			{				
				sliding = false;			
				return false;
			}
		}
		
		return true;
	}
	
	
	//Every frame we render the stuff we own
	/**
	 * Draw method for MainMenuScreen
	 */
	public static void draw()
	{
		// Nothing is queued once the menu is off screen; layout must reset the positions before it
		// shows again.
		if(currentPanel.xPos > Graphics.getScreenWidth())
			return;	
		
		else if(!sliding)
		{			
			// Idle order: background, then rightPanel, sparks, title, buttons and the rate hint.
			Graphics.addSprite(currentPanel);			
			Graphics.addSprite(rightPanel);
			for(int i = 0; i < particles.length; i++)
			{
				if(particles[i].isAlive())
				{
					particles[i].draw();
				}
			}
			Graphics.addSprite(titleSprite);
			Graphics.addString(playLocalButton);
			Graphics.addString(playBluetoothButton);
			Graphics.addString(heyZapButton);
			Graphics.addString(playOnlineButton);
			Graphics.addString(optionsButton);
			Graphics.addString(aboutButton);
			Graphics.addSprite(bottomRightSprite);
			Graphics.addLinesContainer(rateLines);
			Graphics.addString(rateText);
			// The upgrade sprite, its lines and its text are left out when Run.adState is 42,
			// matching the touch checks below.
			if(Run.adState != 42)
			{
				Graphics.addSprite(bottomLeftSprite);
				Graphics.addLinesContainer(upgradeLines);
				Graphics.addString(upgradeText);
			}			
		}
		else
		{
			// While sliding, leftPanel is queued before the background instead of rightPanel after
			// it.
			Graphics.addSprite(leftPanel);
			Graphics.addSprite(currentPanel);
			for(int i = 0; i < particles.length; i++)
			{
				if(particles[i].isAlive())
				{
					particles[i].draw();
				}
			}
			Graphics.addSprite(titleSprite);
			Graphics.addString(playLocalButton);
			Graphics.addString(playBluetoothButton);
			Graphics.addString(heyZapButton);
			Graphics.addString(playOnlineButton);
			Graphics.addString(optionsButton);
			Graphics.addString(aboutButton);
			Graphics.addSprite(bottomRightSprite);
			Graphics.addLinesContainer(rateLines);
			Graphics.addString(rateText);
			if(Run.adState != 42)
			{
				Graphics.addSprite(bottomLeftSprite);
				Graphics.addLinesContainer(upgradeLines);
				Graphics.addString(upgradeText);
			}
		}
	}
	
	//Listen for touch events and handle them here
	
	/**
	 * OnTouch method for MainMenuScreen
	 */
	public static boolean onTouch(MotionEvent event)
	{
		// unmark all buttons
		playLocalButton.setColor(0.627451f, 0.48235294f, 0.11372549f, 1);
		playBluetoothButton.setColor(0.627451f, 0.48235294f, 0.11372549f, 1);
		playOnlineButton.setColor(0.627451f, 0.48235294f, 0.11372549f, 1);
		heyZapButton.setColor(0.627451f, 0.48235294f, 0.11372549f, 1);
		optionsButton.setColor(0.627451f, 0.48235294f, 0.11372549f, 1);
		aboutButton.setColor(0.627451f, 0.48235294f, 0.11372549f, 1);
		removeAdsButton.setColor(0.627451f, 0.48235294f, 0.11372549f, 1);
		// Only green and blue need resetting, because those are the only channels the highlight
		// below darkens.
		bottomLeftSprite.color[1] = bottomLeftSprite.color[2] = 1;
		bottomRightSprite.color[1] = bottomRightSprite.color[2] = 1;
		
		// Down and move events spawn a spark at the touch point, at most once every 500 ms.
		if(event.getAction() == MotionEvent.ACTION_DOWN ||
				event.getAction() == MotionEvent.ACTION_MOVE)
		{
			if(System.currentTimeMillis() - MainMenuScreen.lastTouchTime > 500)
			{
				for(int i = 0; i < particles.length; i++)
				{
					if(!particles[i].isAlive())
					{
						// The first idle spark is reused; if all 20 are alive, no spark is added,
						// though the time stamp below is still updated.
						particles[i].spawn(event.getX(), event.getY());
						break;
					}
				}
				
				MainMenuScreen.lastTouchTime = System.currentTimeMillis();
			}
		}
		
		// ignore buttons while the bluetooth (2) or online (1) dialog is open
		if(MainMenuScreen.menuState != 2 
				&& MainMenuScreen.menuState != 1)
		{
			//screen touched
			if((event.getAction() == MotionEvent.ACTION_DOWN ||
					event.getAction() == MotionEvent.ACTION_MOVE))		
			{			
				// A button under the finger is darkened by scaling green and blue by 0.7; for
				// example, 0.48235294 becomes about 0.338. Because every color is reset at the top
				// of this method, repeated move events don't compound the tint, and it clears once
				// the finger leaves. Each target is tested on its own, so overlapping boxes can
				// all light up.
				if(playLocalButton.boxPointCollision(event.getX(), event.getY()))
				{
					playLocalButton.color[1] *= 0.7f;
					playLocalButton.color[2] *= 0.7f;
					// The click sound is played and then locked; every up event unlocks it.
					Audio.play(R.raw.click);
					Audio.lock(R.raw.click);
				}
				
				if(playBluetoothButton.boxPointCollision(event.getX(), event.getY()))
				{
					playBluetoothButton.color[1] *= 0.7f;
					playBluetoothButton.color[2] *= 0.7f;
					Audio.play(R.raw.click);
					Audio.lock(R.raw.click);
				}
				
				if(playOnlineButton.boxPointCollision(event.getX(), event.getY()))
				{
					playOnlineButton.color[1] *= 0.7f;
					playOnlineButton.color[2] *= 0.7f;
					Audio.play(R.raw.click);
					Audio.lock(R.raw.click);
				}
				
				if(heyZapButton.boxPointCollision(event.getX(), event.getY()))
				{
					heyZapButton.color[1] *= 0.7f;
					heyZapButton.color[2] *= 0.7f;
					Audio.play(R.raw.click);
					Audio.lock(R.raw.click);
				}
				
				if(optionsButton.boxPointCollision(event.getX(), event.getY()))
				{
					optionsButton.color[1] *= 0.7f;
					optionsButton.color[2] *= 0.7f;
					Audio.play(R.raw.click);
					Audio.lock(R.raw.click);
				}
				
				if(aboutButton.boxPointCollision(event.getX(), event.getY()))
				{
					aboutButton.color[1] *= 0.7f;
					aboutButton.color[2] *= 0.7f;
					Audio.play(R.raw.click);
					Audio.lock(R.raw.click);
				}
				
				if(removeAdsButton.boxPointCollision(event.getX(), event.getY()))
				{
					removeAdsButton.color[1] *= 0.7f;
					removeAdsButton.color[2] *= 0.7f;
					Audio.play(R.raw.click);
					Audio.lock(R.raw.click);
				}
				
				if(bottomRightSprite.boxPointCollision(event.getX(), event.getY()))
				{
					bottomRightSprite.color[1] *= 0.7f;
					bottomRightSprite.color[2] *= 0.7f;
					Audio.play(R.raw.click);
					Audio.lock(R.raw.click);
				}
				
				// The upgrade sprite only reacts when it is drawn, which is when Run.adState is
				// not 42.
				if(Run.adState != 42 && bottomLeftSprite.boxPointCollision(event.getX(), event.getY()))
				{
					bottomLeftSprite.color[1] *= 0.7f;
					bottomLeftSprite.color[2] *= 0.7f;
					Audio.play(R.raw.click);
					Audio.lock(R.raw.click);
				}
			}
			
			else if(event.getAction() == MotionEvent.ACTION_UP)
			{
				// The unlock runs before any action, even when the finger lifts outside every
				// button.
				Audio.unlock(R.raw.click);
				
				if(playLocalButton.boxPointCollision(event.getX(), event.getY()))
				{
					// Actions fire only on release inside the box, so dragging off a button
					// cancels it.
					MenuManager.enterMenu(MenuManager.START_MENU);
				}
				
				if(playBluetoothButton.boxPointCollision(event.getX(), event.getY()))
				{
					// Posts message 0 to Run's handler. menuState 2 then blocks buttons and keys;
					// in this file only layout clears it.
					Message msg = Run.instance.messageHandler.obtainMessage(0);
					Run.instance.messageHandler.sendMessage(msg);
					menuState = 2;
				}
				
				if(playOnlineButton.boxPointCollision(event.getX(), event.getY()))
				{
					// Opens dialog 0 and sets menuState 1, with the same blocking effect as the
					// Bluetooth case.
					Run.instance.showDialog(0);
					menuState = 1;
				}
				
				if(optionsButton.boxPointCollision(event.getX(), event.getY()))
				{
					MenuManager.enterMenu(MenuManager.OPTIONS_MENU);
					Log.i("MenuClassMain", "Menu.OPTIONS");
				}
				
				if(Run.adState != 42 && bottomLeftSprite.boxPointCollision(event.getX(), event.getY()))
				{
					// Opens dialog 8. Like the rate, heyZap and about actions below, this leaves
					// menuState unchanged, so the menu keeps taking input.
					Run.instance.showDialog(8);
				}
				
				if(bottomRightSprite.boxPointCollision(event.getX(), event.getY()))
				{
					// The rate sprite and the heyZap button post messages 20 and 19 to Run's
					// handler.
					Message msg = Run.instance.messageHandler.obtainMessage(20);
					Run.instance.messageHandler.sendMessage(msg);
				}
				
				if(heyZapButton.boxPointCollision(event.getX(), event.getY()))
				{
					Message msg = Run.instance.messageHandler.obtainMessage(19);
					Run.instance.messageHandler.sendMessage(msg);
				}
				
				if(aboutButton.boxPointCollision(event.getX(), event.getY()))
				{
					Run.instance.showDialog(4);
				}
			}
		}
		
		// Every touch is reported as handled, even while a dialog state blocks the buttons.
		return true;
	}
	
	//Manage key listener here
	/**
	 * Keyboard event handler for MainMenuScreen
	 */
	public static boolean onKey(int keyCode, KeyEvent event)
	{
		// While either dialog state is set, every key is consumed and ignored, including back.
		if(MainMenuScreen.menuState == 2 
				|| MainMenuScreen.menuState == 1)
			return true; //ignore
		
		// From the main menu, back finishes the activity and then kills the process.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			Run.instance.finish();
			// Killing the process right after finish ends the app at once instead of leaving it
			// running in the background.
			android.os.Process.killProcess(android.os.Process.myPid());
			return true;
		}
		
		// Keys other than back are reported as unhandled.
		return false;
	}
	
	
}
