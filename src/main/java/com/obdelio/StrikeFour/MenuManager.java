/*
 * Routes drawing, updating, touch and key input to one of several menu screen classes, chosen by
 * an integer id, and runs the transition between two of them. enterMenu records the outgoing menu
 * in previousMenu and the incoming one in currentMenu. drawFrame then updates and draws both each
 * frame until the outgoing menu's update returns false, which clears previousMenu. drawFrame also
 * runs an idle animation: after six seconds with no input a sprite peeks in from a screen edge,
 * and after three peeks a crossing runs along the bottom instead. createResources must be called
 * before drawFrame, since it creates the sprites drawFrame uses.
 */
package com.obdelio.StrikeFour;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.obdelio.engine.polaris2d.Audio;
import com.obdelio.engine.polaris2d.Graphics;
import com.obdelio.engine.polaris2d.PurisaFont;
import com.obdelio.engine.polaris2d.RenderString;
import com.obdelio.engine.polaris2d.Sprite;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MenuManager 
{	
	/**
	 * Id of the menu shown or sliding in; one of the constants below.
	 */
	public static int currentMenu = 0;
	/**
	 * -1 when no transition is running; enterMenu refuses to start another until drawFrame sets it
	 * back to -1.
	 */
	public static int previousMenu = -1;   //menu currently sliding off screen
	
	public static void createResources(GL10 gl, EGLConfig config)
	{
		try
		{
			// The screens are constructed only once, and the local references are not read again.
			// initialized is set only if construction finishes without an exception, so a failed
			// call is retried on the next one.
			if(initialized == false)
			{
				MainMenuScreen	   mainMenu 		             = new MainMenuScreen();
				StartMenu		   startMenu		 			 = new StartMenu();
				MatchmakingScreen  connectingMenu				 = new MatchmakingScreen();
				OptionsScreen	   optionsMenu 					 = new OptionsScreen();
				MatchmakingScreen  matchMaking					 = new MatchmakingScreen();
				SlidingPanels	   slidingPanels				 = new SlidingPanels();
				titleText = new RenderString(PurisaFont.class, 5, 5, "");
				titleText.setScale(1.5f);
				titleText.setColor(140/255f, 103/255f, 20/255f, 1);
				
				flyingSprite = new Sprite(Textures.menu.androidskater);
				flyingSpriteAlt = new Sprite(Textures.menu.androidskatermirror);
			}
			
			initialized = true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
	}
	
	public static void enterMenu(int menu)
	{
		// The call is ignored when the menu is already current or while a previous slide still
		// runs, so only one outgoing menu exists at a time.
		if(currentMenu == menu)
			return;
		
		if(previousMenu != -1)	//menu currently performing animation
			return;
		
		previousMenu = currentMenu;
		currentMenu = menu;
		
		// The old menu starts sliding out and the new one lays itself out; the connecting and
		// matchmaking ids both map to MatchmakingScreen.
		switch(previousMenu)
		{
			case MAIN_MENU : MainMenuScreen.startSlide();break;
			case START_MENU: StartMenu.startSlide();break;
			case OPTIONS_MENU: OptionsScreen.startSlide();break;
			case CONNECTING_MENU: MatchmakingScreen.startSlide();break;
			case MATCHMAKING_MENU: MatchmakingScreen.startSlide();break;
			
			case SLIDING_PANELS: SlidingPanels.startSlide();break;
		}
		
		switch(currentMenu)
		{
			case MAIN_MENU : MainMenuScreen.layout();break;
			case START_MENU: StartMenu.layoutElements();break;
			case OPTIONS_MENU: OptionsScreen.layout();break;
			case CONNECTING_MENU: MatchmakingScreen.layout();break;
			case SLIDING_PANELS: SlidingPanels.layout();break;
			case MATCHMAKING_MENU: MatchmakingScreen.layout();
		}
	}
	
	public static void drawMenu(int menu)
	{
		switch(menu)
		{
			case MAIN_MENU : MainMenuScreen.draw();break;
			case START_MENU: StartMenu.draw();break;
			case OPTIONS_MENU: OptionsScreen.draw();break;
			case CONNECTING_MENU: MatchmakingScreen.draw();break;
			case SLIDING_PANELS: SlidingPanels.draw();break;
			case MATCHMAKING_MENU: MatchmakingScreen.draw();break;
		}
	}
	
	public static boolean dispatchTouch(int menu, MotionEvent e)
	{	
		// Touches while idle reset the idle timer. An id with no case returns true.
		if(flyPhase == 0)
			lastInputTime = System.currentTimeMillis();
		
		switch(menu)
		{
			case MAIN_MENU : return MainMenuScreen.onTouch(e);
			case START_MENU: return StartMenu.onTouch(e);
			case OPTIONS_MENU: return OptionsScreen.onTouch(e);
			case CONNECTING_MENU: return MatchmakingScreen.onTouch(e);
			case MATCHMAKING_MENU: MatchmakingScreen.onTouch(e);	//falls through to the sliding panels
			case SLIDING_PANELS: return SlidingPanels.onTouch(e);
		}
		
		return true;
	}

	public static boolean dispatchKey(int menu, int keyCode, KeyEvent e)
	{
		switch(menu)
		{
			case MAIN_MENU : return MainMenuScreen.onKey(keyCode, e);
			case START_MENU: return StartMenu.onKey(keyCode, e);
			case OPTIONS_MENU: return OptionsScreen.onKey(keyCode, e);
			case CONNECTING_MENU: return MatchmakingScreen.onKey(keyCode, e);
			case SLIDING_PANELS: return SlidingPanels.onKey(keyCode, e);
			case MATCHMAKING_MENU: return MatchmakingScreen.onKey(keyCode, e);
		}
		
		return true;
	}
	
	public static boolean updateMenu(int menu, int elapsed)
	{
		// drawFrame reads a false result from the outgoing menu as the end of its slide. Id -1
		// matches no case and returns true, so with no transition nothing is cleared.
		switch(menu)
		{
			case MAIN_MENU : return MainMenuScreen.update(elapsed);
			case START_MENU: return StartMenu.update(elapsed);
			case OPTIONS_MENU: return OptionsScreen.update(elapsed);
			case CONNECTING_MENU: return MatchmakingScreen.update(elapsed);
			case SLIDING_PANELS: return SlidingPanels.update(elapsed);
			case MATCHMAKING_MENU: return MatchmakingScreen.update(elapsed);
		}
		
		return true;
	}
	
	public static void drawFrame(GL10 gl)
	{
		int elapsed = Graphics.clearScene();
		
		// Idle state machine: phase 0 waits for 6000 ms without input. Phase 1 slides 70 scaled
		// units in from an edge over 3000 ms, phase 2 moves the same distance back after a 2500 ms
		// delay, and phase 3 is a full crossing along the bottom. Colour entries 1 and 2 are reset
		// to 1.0 so the sprite counts as untapped.
		if(System.currentTimeMillis()-lastInputTime > 6000 && flyPhase == 0)
		{
			flyingSprite.color[1] = flyingSprite.color[2] = 1.0f;
			
			if(flyCount < 3)
			{
				// Direction 0 enters from the left, 1 from the right, 2 from the top and 3 from
				// the bottom. The sprite starts just off screen at a random point along that edge,
				// and its start is saved so a tapped sprite can return there.
				flyDirection = (int)(Math.random()*4);
				
				if(flyDirection == 0)
				{
					flyingSprite.setX(-flyingSprite.texture.deviceResolutionAwareWidth);
					flyingSprite.setY((float) Math.random()*(Graphics.getScreenHeight() - flyingSprite.texture.deviceResolutionAwareHeight));
					
					flyingSprite.setRotation(90);
					flyingSprite.startLinearMovementAnimation(3000, flyingSprite.getX()+70*Graphics.deviceResolutionFactor, flyingSprite.getY(), flyingSprite.getRotation());
					flyResetX = flyingSprite.getX();
					flyResetY = flyingSprite.getY();
				}
				
				if(flyDirection == 1)
				{
					flyingSprite.setX(Graphics.getScreenWidth());
					flyingSprite.setY((float) Math.random()*(Graphics.getScreenHeight() - flyingSprite.texture.deviceResolutionAwareHeight));
					
					flyingSprite.setRotation(270);
					flyingSprite.startLinearMovementAnimation(3000, flyingSprite.getX()-70*Graphics.deviceResolutionFactor, flyingSprite.getY(), flyingSprite.getRotation());
					flyResetX = flyingSprite.getX();
					flyResetY = flyingSprite.getY();
				}
				
				if(flyDirection == 2)
				{
					flyingSprite.setX((float) Math.random()*(Graphics.getScreenWidth() - flyingSprite.texture.deviceResolutionAwareWidth));
					flyingSprite.setY(-flyingSprite.texture.deviceResolutionAwareHeight);
					
					flyingSprite.setRotation(180);
					flyingSprite.startLinearMovementAnimation(3000, flyingSprite.getX(), flyingSprite.getY()+70*Graphics.deviceResolutionFactor, flyingSprite.getRotation());
					flyResetX = flyingSprite.getX();
					flyResetY = flyingSprite.getY();
				}
				
				if(flyDirection == 3)
				{
					flyingSprite.setX((float) Math.random()*(Graphics.getScreenWidth() - flyingSprite.texture.deviceResolutionAwareWidth));
					flyingSprite.setY(Graphics.getScreenHeight());
					
					flyingSprite.setRotation(0);
					flyingSprite.startLinearMovementAnimation(3000, flyingSprite.getX(), flyingSprite.getY()-70*Graphics.deviceResolutionFactor, flyingSprite.getRotation());
					flyResetX = flyingSprite.getX();
					flyResetY = flyingSprite.getY();
				}
				
				flyPhase = 1;
				lastInputTime = System.currentTimeMillis();
			}
			else
			{
				// After three peeks comes a crossing: direction 0 moves flyingSprite left to right
				// along the bottom, and direction 1 moves the mirrored sprite right to left.
				flyDirection = (int)(Math.random()*2);
				
				if(flyDirection == 0)
				{
					flyingSprite.setX(-flyingSprite.texture.deviceResolutionAwareWidth);
					flyingSprite.setY(Graphics.getScreenHeight()-flyingSprite.texture.deviceResolutionAwareHeight);
					
					flyingSprite.setRotation(-10);
					flyingSprite.startLinearMovementAnimation(3000, Graphics.getScreenWidth(), flyingSprite.getY(), flyingSprite.getRotation());
					flyResetX = flyingSprite.getX();
					flyResetY = flyingSprite.getY();
				}
				
				if(flyDirection == 1)
				{
					flyingSpriteAlt.setX(Graphics.getScreenWidth());
					flyingSpriteAlt.setY(Graphics.getScreenHeight()-flyingSpriteAlt.texture.deviceResolutionAwareHeight);
					
					flyingSpriteAlt.setRotation(10);
					flyingSpriteAlt.startLinearMovementAnimation(3000, -flyingSpriteAlt.texture.deviceResolutionAwareWidth, flyingSpriteAlt.getY(), flyingSpriteAlt.getRotation());
					flyResetX = flyingSpriteAlt.getX();
					flyResetY = flyingSpriteAlt.getY();
				}
				
				flyPhase = 3;
				lastInputTime = System.currentTimeMillis();
			}
		}
		else if(flyPhase == 1)
		{
			// The return move reverses the phase 1 offset for each direction.
			if(flyingSprite.isLinearMovementAnimationStopped())
			{
				if(flyDirection == 0)
				{
					flyingSprite.startLinearMovementDelayedAnimation(3000, 2500, flyingSprite.getX()-70*Graphics.deviceResolutionFactor, flyingSprite.getY(), flyingSprite.getRotation());
					flyPhase = 2;
				}
				
				if(flyDirection == 1)
				{
					flyingSprite.startLinearMovementDelayedAnimation(3000, 2500, flyingSprite.getX()+70*Graphics.deviceResolutionFactor, flyingSprite.getY(), flyingSprite.getRotation());
					flyPhase = 2;
				}
				
				if(flyDirection == 2)
				{
					flyingSprite.startLinearMovementDelayedAnimation(3000, 2500, flyingSprite.getX(), flyingSprite.getY()-70*Graphics.deviceResolutionFactor, flyingSprite.getRotation());
					flyPhase = 2;
				}
				
				if(flyDirection == 3)
				{
					flyingSprite.startLinearMovementDelayedAnimation(3000, 2500, flyingSprite.getX(), flyingSprite.getY()+70*Graphics.deviceResolutionFactor, flyingSprite.getRotation());
					flyPhase = 2;
				}
			}
		}
		else if(flyPhase == 2)
		{
			if(flyingSprite.isLinearMovementAnimationStopped())
			{
				flyPhase = 0;
				lastInputTime = System.currentTimeMillis();
				flyCount++;
			}
		}
		else if(flyPhase == 3)
		{
			// Both sprites are checked because the crossing may use either one. Finishing restarts
			// the peek count and passes an id to unlockAchievement.
			if(flyingSprite.isLinearMovementAnimationStopped() && flyingSpriteAlt.isLinearMovementAnimationStopped())
			{
				flyPhase = 0;
				lastInputTime = System.currentTimeMillis();
				flyCount = 0;
				
				HeyzapHelper.unlockAchievement("353");
			}
		}
		
		flyingSprite.update(elapsed);
		flyingSpriteAlt.update(elapsed);
		
		// The current menu's result is ignored. Only the outgoing menu's false return ends the
		// transition, and arriving at the sliding panels then switches the game state to 1.
		updateMenu(currentMenu, elapsed);
		
		if(updateMenu(previousMenu, elapsed) == false)
		{
			previousMenu = -1;
			
			if(currentMenu == SLIDING_PANELS)		//sliding panels are in place, switch the game state
				Main.setGameState(1);
		}
		
		if(currentMenu != -1)
			drawMenu(currentMenu);
		
		if(previousMenu != -1)
			drawMenu(previousMenu);
		
		if(flyPhase != 0)
		{
			// During a crossing to the left, the mirrored sprite is the one moving, so it is drawn
			// instead.
			if(flyPhase == 3 && flyDirection == 1)
				Graphics.addSprite(flyingSpriteAlt);				
			else
				Graphics.addSprite(flyingSprite);
		}
	}
	
	public static boolean handleTouch(MotionEvent event)
	{
		// Taps count only on a peeking sprite in phase 1 or 2, not during a crossing. Entries 1
		// and 2 at 1.0 mark it untapped. A tap tints it, sends it back to its saved start in 800
		// ms, resets the peek count and adds 20 toward an achievement, so five taps complete it.
		// The touch is still passed on to the current menu.
		if(flyPhase != 0 && flyPhase != 3 && flyingSprite.boxPointCollision(event.getX(), event.getY()))
		{
			if(flyingSprite.color[2] == 1)
			{
				flyingSprite.color[1] = flyingSprite.color[2] = 0.5f;
				flyingSprite.startLinearMovementAnimation(800, flyResetX, flyResetY, flyingSprite.getRotation());
				flyCount = 0;
				Audio.play(R.raw.click);
				
				HeyzapHelper.incrementAchievement("865562", 20);
			}
		}
		else if(flyPhase == 0)
			lastInputTime = System.currentTimeMillis();
			
		return dispatchTouch(currentMenu, event);
	}
	
	public static boolean handleKey(int keyCode, KeyEvent e)
	{
		return dispatchKey(currentMenu, keyCode, e);
	}
	
	/**
	 * Menu ids used by the switches above; 3 and 5 are not assigned.
	 */
	public static final int MAIN_MENU = 0x0, START_MENU = 0x1, CONNECTING_MENU = 0x2, MATCHMAKING_MENU = 0x6, OPTIONS_MENU = 0x4, SLIDING_PANELS = 0x7;
	
	private static RenderString titleText;
	private static Sprite flyingSprite;
	private static Sprite flyingSpriteAlt;
	private static boolean initialized = false;
	
	private static int pendingMenu = -1;
	
	/**
	 * Set at class load, so the idle countdown runs from then until the first input.
	 */
	private static long lastInputTime = System.currentTimeMillis();
	/**
	 * Peeks completed since the last crossing or tap; at 3, the next idle event is a crossing.
	 */
	private static int flyCount = 0;
	/**
	 * 0 is idle, 1 peeking in, 2 leaving, 3 crossing; drawFrame advances it.
	 */
	private static int flyPhase = 0;
	private static int flyDirection = 0;
	
	/**
	 * Start point of the current idle move, used to send a tapped sprite back.
	 */
	private static float flyResetX = 0;
	private static float flyResetY = 0;
}
