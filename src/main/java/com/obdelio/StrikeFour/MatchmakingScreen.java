/*
 * Runs the online matchmaking menu, with all state held in static fields. The constructor builds
 * the sprites and text, and layout() places them for the current screen and clears the search and
 * dialog flags. Each frame, update(elapsedMS) advances the spinner, the touch sparks, the
 * slide-out and the found-dialog fade and countdown, then draw() queues the visible parts to
 * Graphics. onTouch and onKey turn input into matchmaker packets through PolarisNet and show or
 * cancel the service notification. The flags isSearching, isDialogShown and isWaitingForAccept
 * decide what is drawn and which taps count, and the dialog parts exist only after showFoundDialog
 * has run.
 */
package com.obdelio.StrikeFour;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.obdelio.engine.polaris2d.Audio;
import com.obdelio.engine.polaris2d.Graphics;
import com.obdelio.engine.polaris2d.LinesContainer;
import com.obdelio.engine.polaris2d.PurisaFont;
import com.obdelio.engine.polaris2d.RenderString;
import com.obdelio.engine.polaris2d.Sprite;
import com.obdelio.engine.polarismultiplayer.GenericMessage;
import com.obdelio.engine.polarismultiplayer.MatchmakerMessage;
import com.obdelio.engine.polarismultiplayer.ProtocolMessage;
import com.obdelio.engine.polarismultiplayer.polarisnet.PolarisNet;

/**
 * Every member is static, so each constructor call reassigns the shared fields, and the static
 * methods act on whatever the latest instance built.
 */
public class MatchmakingScreen {
	/**
	 * Package-visible and blank after construction; layout() fills it with Run.loginAccount, and
	 * it is hit-tested like a button.
	 */
	static RenderString statusText;
	
	private static Sprite centerPanel;
	private static RenderString searchButton;
	private static RenderString stopSearchButton;
	private static RenderString profileButton;
	private static RenderString ladderButton;
	private static RenderString logoutButton;
	
	/**
	 * The four public sprites are built once here; rightPanel is drawn when idle and leftPanel
	 * takes its place during the slide.
	 */
	public static Sprite rightPanel;
	public static Sprite leftPanel;
	public static Sprite headerSprite;
	public static Sprite spacerSprite;
	
	private static Sprite rankPanel;
	private static Sprite foundDialogPanel;
	private static LinesContainer foundBorder;
	private static Sprite spinner;
	/**
	 * Index 0 counts ranked games, 1 won games and 2 the ELO value, stacked under statusText.
	 */
	private static RenderString[] statLabels = new RenderString[3];
	/**
	 * Filled only by showFoundDialog; index 3 holds the countdown text shown beside the third
	 * hint.
	 */
	private static RenderString[] foundHintLabels = new RenderString[4];
	private static RenderString[] queueHintLabels = new RenderString[2];
	/**
	 * Set by layout() so that the next update() calls Run.showAds once and then clears it.
	 */
	private static boolean needsLayout = true;
	/**
	 * Index 0 is accept and index 1 is decline, for both the button sprites and their labels.
	 */
	private static RenderString[] dialogButtonLabels = new RenderString[2];
	private static Sprite[] dialogButtons = new Sprite[2];
	/**
	 * Null slots are skipped by update() and draw(); updateBadges() decides which slots hold a
	 * sprite.
	 */
	private static Sprite[] badgeSprites = new Sprite[3];
	private static RenderString[] searchLabels = new RenderString[2];
	private static boolean isSearching = false;
	private static int selectedIndex = -1;
	/**
	 * A fixed pool of 20 sparks. A touch revives the first dead one, and if all 20 are alive no
	 * spark is spawned.
	 */
	private static Spark[] touchEffects = new Spark[20];
	/**
	 * Spark spawning is throttled to one per 500 ms of wall-clock time, measured from this value.
	 */
	private static long lastTouchTime = 0;
	private static boolean isSliding = false;
	/**
	 * Pixels moved per millisecond during the slide; it starts at 0 and grows by 0.005 per ms up
	 * to 1.
	 */
	private static float slideSpeed = 0.0f;
	private static boolean isDialogShown = false;
	/**
	 * True after the accept tap; it halts the countdown and keeps the accept button tinted.
	 */
	private static boolean isWaitingForAccept = false;
	/**
	 * Set when the found dialog opens, not when queueing starts; update() counts the 30-second
	 * countdown from it.
	 */
	private static long searchStartTime;
	/**
	 * The last second count written to the countdown label, so the label is rewritten only when
	 * the value changes.
	 */
	private static int countdownSeconds = 30;
	private static RenderString opponentTitle;
	
	/**
	 * Needs Textures.menu and Run.instance to be ready. Every object that layout() touches must be
	 * built before the final call.
	 */
	public MatchmakingScreen() throws Exception
	{
		centerPanel = new Sprite(Textures.menu.bg800);
		
		rightPanel = new Sprite(Textures.menu.bgleft800);
		leftPanel = new Sprite(Textures.menu.shadowleft800);
		
		// Run.germanLocale chooses which texture is used for the header.
		if (Run.germanLocale != 1)
			headerSprite = new Sprite(Textures.menu.headerplayonline);
		else
			headerSprite = new Sprite(Textures.menu.headerplayonline_de);
		spacerSprite = new Sprite(Textures.menu.spacer);
		spinner = new Sprite(Textures.menu.loading);
		
		// Starts empty because layout() replaces its text with the login account name.
		statusText = new RenderString(PurisaFont.class, 0, 0, "");
		statusText.setScale(2);
		statusText.setColor(0.627450980f,0.482352941f,0.113725490f,1.0f);
		searchButton = new RenderString(PurisaFont.class, 0, 0, Run.instance.getText(R.string.searchOpponentButton).toString());
		searchButton.setScale(2);
		searchButton.setColor(0.627450980f,0.482352941f,0.113725490f,1.0f);
		stopSearchButton = new RenderString(PurisaFont.class, 0, 0, Run.instance.getText(R.string.stopSearchButton).toString());
		stopSearchButton.setScale(2);
		stopSearchButton.setColor(0.627450980f,0.482352941f,0.113725490f,1.0f);
		profileButton = new RenderString(PurisaFont.class, 0, 0, "Player Profile");
		profileButton.setScale(2);
		profileButton.setColor(0.627450980f,0.482352941f,0.113725490f,1.0f);
		ladderButton = new RenderString(PurisaFont.class, 0, 0, "Global Ladder");
		ladderButton.setScale(2);
		ladderButton.setColor(0.627450980f,0.482352941f,0.113725490f,1.0f);
		logoutButton = new RenderString(PurisaFont.class, 0, 0, Run.instance.getText(R.string.logoutButton).toString());
		logoutButton.setScale(2);
		logoutButton.setColor(0.627450980f,0.482352941f,0.113725490f,1.0f);
		
		queueHintLabels[0] = new RenderString(PurisaFont.class, 0, 0, "");
		queueHintLabels[0].setScale(0.9f);
		queueHintLabels[0].setColor(0.627450980f,0.482352941f,0.113725490f,1.0f);
		queueHintLabels[1] = new RenderString(PurisaFont.class, 0, 0, "");
		queueHintLabels[1].setScale(0.9f);
		queueHintLabels[1].setColor(0.627450980f,0.482352941f,0.113725490f,1.0f);
		
		for (int t=0;t<3;t++)
		{
			statLabels[t] = new RenderString(PurisaFont.class, 0, 0, "");
			statLabels[t].setScale(1.0f);
			statLabels[t].setColor(0.627450980f,0.482352941f,0.113725490f,1.0f);
		}
		
		// Shows zero for each stat until refreshStats() writes the real counts from Run.
		statLabels[0].setText(Run.instance.getText(R.string.rankedGames) + " " + "0");
		statLabels[1].setText(Run.instance.getText(R.string.wonGames) + " " + "0");
		statLabels[2].setText(Run.instance.getText(R.string.strengthELO) + " " + "0");
		
		for (int t=0;t<2;t++)
		{
			searchLabels[t] = new RenderString(PurisaFont.class, 0, 0, "");
			searchLabels[t].setScale(1.0f);
			searchLabels[t].setColor(0.627450980f,0.482352941f,0.113725490f,1.0f);
		}
		// The hint line is enlarged after the loop has set both labels to scale 1.0.
		searchLabels[0].setScale(1.2f);
		searchLabels[0].setText(Run.instance.getText(R.string.searchingForOpponentHint).toString());
		searchLabels[1].setText(Run.instance.getText(R.string.estimatedTime) + ": 0 " + Run.instance.getText(R.string.minutes));
		
		rankPanel = new Sprite(Textures.menu.avatar);
		
		// With no badges yet, draw() skips all three slots until updateBadges() runs.
		badgeSprites[0] = null;
		badgeSprites[1] = null;
		badgeSprites[2] = null;
		
		// Sparks are created up front so touches only revive pooled objects.
		for (int t=0;t<20;t++)
		{
			touchEffects[t] = new Spark();
		}
		
		// Layout runs last because it reads the texture sizes of the sprites built above.
		layout();
	}
	
	public static void layout()
	{
		// Setting this makes the next update() call Run.showAds once.
		needsLayout = true;
		
		// Positions are reset before the 854-pixel-height case moves them, so repeated calls don't
		// add up.
		centerPanel.setX(0.0f);
		centerPanel.setY(0.0f);
		
		rightPanel.setX(0.0f);
		rightPanel.setY(0.0f);
		leftPanel.setX(0.0f);
		leftPanel.setY(0.0f);
		if (Graphics.getScreenHeight() == 854)
		{
			// On screens exactly 854 pixels high, the three backgrounds move 16 px left and scale
			// by 1.0675 in both directions.
			centerPanel.setX(-16.0f);
			centerPanel.setWidthScale(1.0675f);
			centerPanel.setHeightScale(1.0675f);
			rightPanel.setX(-16.0f);
			rightPanel.setWidthScale(1.0675f);
			rightPanel.setHeightScale(1.0675f);
			leftPanel.setX(-16.0f);
			leftPanel.setWidthScale(1.0675f);
			leftPanel.setHeightScale(1.0675f);
		}
		headerSprite.setX(Graphics.deviceResolutionFactor * 70);
		headerSprite.setY(Graphics.deviceResolutionFactor * 10);
		
		// Right-aligns the rank panel: x is the screen width minus the panel's resolution-aware
		// width.
		rankPanel.setX((Graphics.getScreenWidth()-rankPanel.texture.deviceResolutionAwareWidth));
		rankPanel.setY(Graphics.deviceResolutionFactor * 110);
		
		// Centres the spinner over the rank panel, then lowers it by 30 px times the resolution
		// factor.
		spinner.setX(rankPanel.xPos + rankPanel.texture.deviceResolutionAwareWidth/2.0f-spinner.texture.deviceResolutionAwareWidth/2.0f);
		spinner.setY(rankPanel.yPos + rankPanel.texture.deviceResolutionAwareHeight/2.0f-spinner.texture.deviceResolutionAwareHeight/2.0f + 30*Graphics.deviceResolutionFactor);
		
		statusText.setText(Run.loginAccount);
		int renderWidth = (int)statusText.getRenderWidth();
		if (renderWidth < 150*Graphics.deviceResolutionFactor)
			renderWidth = (int)(150*Graphics.deviceResolutionFactor);
		statusText.setPosition(Graphics.deviceResolutionFactor * 70, Graphics.deviceResolutionFactor * 110);
		
		// The three stat rows sit 50, 75 and 100 px (times the factor) under statusText and share
		// its x.
		statLabels[0].setPosition(statusText.xPos, statusText.yPos + 50*Graphics.deviceResolutionFactor);
		statLabels[1].setPosition(statusText.xPos, statusText.yPos + 75*Graphics.deviceResolutionFactor);
		statLabels[2].setPosition(statusText.xPos, statusText.yPos + 100*Graphics.deviceResolutionFactor);
		
		// Rows below the rank panel stack downward from incy. With a resolution factor of 1, the
		// first search label sits 10 px under the panel, the second 35 px lower, and the spacer
		// 40 px below that.
		float incy = rankPanel.getY() + rankPanel.texture.deviceResolutionAwareHeight + 10*Graphics.deviceResolutionFactor;
		searchLabels[0].setPosition(statusText.xPos, incy);
		incy += 35*Graphics.deviceResolutionFactor;
		searchLabels[1].setPosition(statusText.xPos, incy);
		incy += 40*Graphics.deviceResolutionFactor;
		
		// The spacer is right-aligned the same way as the rank panel.
		spacerSprite.setX(Graphics.getScreenWidth()-spacerSprite.texture.deviceResolutionAwareWidth);
		spacerSprite.setY(incy);
		
		incy += 40*Graphics.deviceResolutionFactor;
		
		// The logout button is placed from the bottom edge. With factor 1 on a 480 px screen it
		// sits at y 328 when Run.adState is not 42, and at 400 otherwise.
		if (Run.adState != 42)
		{
			logoutButton.setPosition(Graphics.deviceResolutionFactor * 70, Graphics.getScreenHeight() - 152*Graphics.deviceResolutionFactor);
		}
		else
		{
			logoutButton.setPosition(Graphics.deviceResolutionFactor * 70, Graphics.getScreenHeight() - 80*Graphics.deviceResolutionFactor);
		}
		// Both search buttons share one spot; draw() shows only one of them, chosen by
		// isSearching.
		searchButton.setPosition(Graphics.deviceResolutionFactor * 70, incy);
		stopSearchButton.setPosition(Graphics.deviceResolutionFactor * 70, incy);
		queueHintLabels[0].setPosition(Graphics.deviceResolutionFactor * 70, incy + 80*Graphics.deviceResolutionFactor);
		queueHintLabels[1].setPosition(Graphics.deviceResolutionFactor * 70, incy + 110*Graphics.deviceResolutionFactor);
		
		// Run.hasEnoughMemory picks which pair of queue hint strings is shown.
		if (Run.hasEnoughMemory)
		{
			queueHintLabels[0].setText(Run.instance.getText(R.string.menuQueueHint1a).toString());
			queueHintLabels[1].setText(Run.instance.getText(R.string.menuQueueHint1b).toString());
		}
		else
		{
			queueHintLabels[0].setText(Run.instance.getText(R.string.menuQueueHint2a).toString());
			queueHintLabels[1].setText(Run.instance.getText(R.string.menuQueueHint2b).toString());
		}
		
		// Profile and ladder rows follow 80 px apart, still advancing from incy.
		incy += 80*Graphics.deviceResolutionFactor;
		profileButton.setPosition(Graphics.deviceResolutionFactor * 70, incy);
		
		incy += 80*Graphics.deviceResolutionFactor;
		ladderButton.setPosition(Graphics.deviceResolutionFactor * 70, incy);
		
		incy += 80*Graphics.deviceResolutionFactor;
		
		// Layout also cancels any slide, empties the badge slots through updateBadges(0,0) and
		// clears the search and dialog flags. It does this locally and sends no packet.
		isSliding = false;
		slideSpeed = 0.0f;
		updateBadges(0,0);
		isSearching = false;
		isDialogShown = false;
		
		// On screens 320 px high or less, when Run.adState is not 42, rows are nudged. With factor
		// 1 the hints rise 40 px, logout drops 15 px and both search buttons rise 10 px.
		if (Run.adState != 42 && Graphics.getScreenHeight() <= 320)
		{
			queueHintLabels[0].yPos -= 40*Graphics.deviceResolutionFactor;
			queueHintLabels[1].yPos -= 40*Graphics.deviceResolutionFactor;
			logoutButton.yPos += 15*Graphics.deviceResolutionFactor;
			searchButton.yPos -= 10*Graphics.deviceResolutionFactor;
			stopSearchButton.yPos -= 10*Graphics.deviceResolutionFactor;
		}
	}
	
	/**
	 * Fills the three badge slots from a points total and pins the filled slots to fixed offsets
	 * on the rank panel.
	 */
	private static void updateBadges(int numGames, int numWins)
	{
		// Both divisions are integer divisions before the ceil, so the wins term is wins/10 capped
		// at 6 and the games term is games/30 capped at 3, for 0 to 9 points. For example, 15 wins
		// and 40 games give 1 + 1 = 2 points: slot 0 gets silver, the count falls to -1, and slots
		// 1 and 2 become null.
		int badges = (int)Math.min(Math.ceil(numWins/10),6) + (int)Math.min(Math.ceil(numGames/30),3);
		
		// A failure while creating a sprite is swallowed; slots already assigned keep their new
		// values and the rest keep the old ones.
		try {
			// Each slot takes up to three badge points: 4 gives slot 0 the gold badge, leaves 1 for
			// slot 1 (bronze), and slot 2 stays null. With 9 or more, every slot gets the gold
			// badge.
			for (int t=0;t<3;t++)
			{
				if (badges <= 0)
				{
					badgeSprites[t] = null;
				}
				else
				{
					if (badges >= 3)
						badgeSprites[t] = new Sprite(Textures.menu.badgegold);
					else if (badges == 2)
						badgeSprites[t] = new Sprite(Textures.menu.badgesilver);
					else if (badges == 1)
						badgeSprites[t] = new Sprite(Textures.menu.badgebronze);
					badges -= 3;
				}
			}
			// Offsets are taken from rankPanel's current position, so the badges must be rebuilt
			// after the panel moves for them to line up.
			if (badgeSprites[0] != null)
			{
				badgeSprites[0].setX(rankPanel.getX() + 103*Graphics.deviceResolutionFactor);
				badgeSprites[0].setY(rankPanel.getY() + 79*Graphics.deviceResolutionFactor);
			}
			if (badgeSprites[1] != null)
			{
				badgeSprites[1].setX(rankPanel.getX() + 92*Graphics.deviceResolutionFactor);
				badgeSprites[1].setY(rankPanel.getY() + 80*Graphics.deviceResolutionFactor);
			}
			if (badgeSprites[2] != null)
			{
				badgeSprites[2].setX(rankPanel.getX() + 80*Graphics.deviceResolutionFactor);
				badgeSprites[2].setY(rankPanel.getY() + 79*Graphics.deviceResolutionFactor);
			}
		} catch (Exception e)
		{
			
		}
	}
	
	/**
	 * Meant to be called after Run.gamesPlayed, Run.gamesWon and Run.elo change. ELO is floored
	 * before display, so 1523.9 shows as 1523.
	 */
	public static void refreshStats()
	{
		statLabels[0].setText(Run.instance.getText(R.string.rankedGames) + " " + Run.gamesPlayed);
		statLabels[1].setText(Run.instance.getText(R.string.wonGames) + " " + Run.gamesWon);
		statLabels[2].setText(Run.instance.getText(R.string.strengthELO) + " " + (int)Math.floor(Run.elo));
		updateBadges(Run.gamesPlayed, Run.gamesWon);
	}
	
	/**
	 * The slide starts from rest, so the first frame after this moves nothing and the speed then
	 * builds up.
	 */
	public static void startSlide()
	{
		slideSpeed = 0.0f;
		isSliding = true;
	}
	
	/**
	 * Returns false only on the frame the slide carries centerPanel past the right edge; every
	 * other call returns true.
	 */
	public static boolean update(int elapsedMS)
	{
		if (needsLayout)
		{
			Run.showAds();
			needsLayout = false;
		}
		
		// Touch effects
		for (int t=0;t<20;t++)
		{
			if (touchEffects[t].isAlive())
				touchEffects[t].update(elapsedMS);
		}
		
		// The spinner turns elapsedMS/5 units per frame, so 200 units per second, whether or not
		// it is drawn.
		spinner.rotation += elapsedMS/5.0f;
		
		if (isSliding)
		{
			// rightPanel is not shifted. While sliding, draw() shows leftPanel behind the moving
			// parts instead.
			centerPanel.xPos += elapsedMS*slideSpeed;
			// Every visible element, the badges and the live sparks shift by the same amount,
			// keeping the layout intact while it moves.
			leftPanel.xPos += elapsedMS*slideSpeed;
			headerSprite.xPos += elapsedMS*slideSpeed;
			spacerSprite.xPos += elapsedMS*slideSpeed;
			statusText.xPos += elapsedMS*slideSpeed;
			rankPanel.xPos += elapsedMS*slideSpeed;
			for (int x = 0;x<3;x++)
			{
				if (badgeSprites[x] != null)
				badgeSprites[x].xPos += elapsedMS*slideSpeed;
			}
			searchButton.xPos += elapsedMS*slideSpeed;
			stopSearchButton.xPos += elapsedMS*slideSpeed;
			profileButton.xPos += elapsedMS*slideSpeed;
			ladderButton.xPos += elapsedMS*slideSpeed;
			logoutButton.xPos += elapsedMS*slideSpeed;
			statLabels[0].xPos += elapsedMS*slideSpeed;
			statLabels[1].xPos += elapsedMS*slideSpeed;
			statLabels[2].xPos += elapsedMS*slideSpeed;
			searchLabels[0].xPos += elapsedMS*slideSpeed;
			searchLabels[1].xPos += elapsedMS*slideSpeed;
			spinner.xPos += elapsedMS*slideSpeed;
			queueHintLabels[0].xPos += elapsedMS*slideSpeed;
			queueHintLabels[1].xPos += elapsedMS*slideSpeed;
			
			for (int t=0;t<20;t++)
			{
				if (touchEffects[t].isAlive())
					touchEffects[t].shiftX(elapsedMS*slideSpeed);
			}
			
			// Speed is raised after moving, by elapsedMS times 0.005. From rest it reaches the cap
			// of 1 px/ms after 200 ms of accumulated frame time.
			slideSpeed += elapsedMS*0.005f;
			if (slideSpeed > 1)
			{
				slideSpeed = 1;
			}
			
			// The slide ends only when centerPanel passes the right edge. Returning false reports
			// this, and draw() skips everything from then on.
			if (centerPanel.xPos>Graphics.getScreenWidth())
			{
				isSliding = false;
				return false;
			}
		}
		
		// The dialog parts read here exist only because isDialogShown is set at the end of a
		// successful showFoundDialog.
		if (isDialogShown)
		{
			if (!isWaitingForAccept)
			{
				// Seconds left are 30 minus whole elapsed seconds, truncated by the cast. After
				// 12.4 s this gives 30 - 12 = 18.
				int newSecondsLeft = 30-(int)((System.currentTimeMillis()-searchStartTime)/1000.0f);
				// The label is rewritten only when the second changes. Once the stored value drops
				// below zero, updates stop and the last value stays on screen.
				if (countdownSeconds != newSecondsLeft && countdownSeconds >= 0)
				{
					foundHintLabels[3].setText(newSecondsLeft + "s");
					// At 30 s left the tint is red 60/255 and green 190/255; at 0 s it is red
					// 240/255 and green 100/255, moving from green toward red as time runs out.
					foundHintLabels[3].setColor((40.0f+(200-newSecondsLeft*6))/255.0f, (200.0f-(100-newSecondsLeft*3))/255.0f, 20.0f/255.0f, 0.5f);
					countdownSeconds = newSecondsLeft;
				}
			}
			// Each dialog part fades in over about one second of frame time, clamped at full
			// opacity.
			foundDialogPanel.color[3] = Math.min(1.0f, foundDialogPanel.color[3]+(elapsedMS/1000.0f));
			// The border alpha is derived from the panel's updated alpha plus elapsedMS/2000, then
			// capped at 0.5.
			foundBorder.color[3] = Math.min(0.5f, foundDialogPanel.color[3]+(elapsedMS/2000.0f));
			opponentTitle.color[3] = Math.min(1.0f, opponentTitle.color[3]+(elapsedMS/1000.0f));
			foundHintLabels[0].color[3] = Math.min(1.0f, foundHintLabels[0].color[3]+(elapsedMS/1000.0f));
			foundHintLabels[1].color[3] = Math.min(1.0f, foundHintLabels[1].color[3]+(elapsedMS/1000.0f));
			foundHintLabels[2].color[3] = Math.min(1.0f, foundHintLabels[2].color[3]+(elapsedMS/1000.0f));
			foundHintLabels[3].color[3] = Math.min(1.0f, foundHintLabels[3].color[3]+(elapsedMS/1000.0f));
			dialogButtons[0].color[3] = Math.min(1.0f, dialogButtons[0].color[3]+(elapsedMS/1000.0f));
			dialogButtons[1].color[3] = Math.min(1.0f, dialogButtons[1].color[3]+(elapsedMS/1000.0f));
			dialogButtonLabels[0].color[3] = Math.min(1.0f, dialogButtonLabels[0].color[3]+(elapsedMS/1000.0f));
			dialogButtonLabels[1].color[3] = Math.min(1.0f, dialogButtonLabels[1].color[3]+(elapsedMS/1000.0f));
		}
		
		return true;
	}
	
	/**
	 * Queues sprites and strings to Graphics in a fixed order on every frame. The sliding branch
	 * swaps rightPanel for leftPanel and leaves out the dialog.
	 */
	public static void draw()
	{
		// Once the slide has pushed centerPanel off the right edge, nothing is queued at all.
		if (centerPanel.xPos>Graphics.getScreenWidth())
			return;
		
		if (isSliding)
		{
			// While sliding, leftPanel is queued first, with the moving content after it.
			Graphics.addSprite(leftPanel);
			Graphics.addSprite(centerPanel);
			
			for (int t=0;t<20;t++)
			{
				if (touchEffects[t].isAlive())
					touchEffects[t].draw();
			}
			
			Graphics.addSprite(headerSprite);
			Graphics.addSprite(spacerSprite);
			
			Graphics.addString(statusText);
			Graphics.addSprite(rankPanel);
			for (int t=0;t<3;t++)
			{
				if (badgeSprites[t] != null)
				Graphics.addSprite(badgeSprites[t]);
			}
			Graphics.addString(statLabels[0]);
			Graphics.addString(statLabels[1]);
			Graphics.addString(statLabels[2]);
			
			if (isSearching)
			{
				Graphics.addString(searchLabels[0]);
				Graphics.addString(searchLabels[1]);
				Graphics.addSprite(spinner);
				Graphics.addString(stopSearchButton);
				Graphics.addString(queueHintLabels[0]);
				Graphics.addString(queueHintLabels[1]);
			}
			else
				Graphics.addString(searchButton);
			
			Graphics.addString(logoutButton);
			
		}
		else
		{
			// In the resting view rightPanel is queued right after centerPanel and before the
			// sparks and text.
			Graphics.addSprite(centerPanel);
			Graphics.addSprite(rightPanel);
			
			for (int t=0;t<20;t++)
			{
				if (touchEffects[t].isAlive())
					touchEffects[t].draw();
			}
			
			Graphics.addSprite(headerSprite);
			Graphics.addSprite(spacerSprite);
			
			Graphics.addString(statusText);
			Graphics.addSprite(rankPanel);
			for (int t=0;t<3;t++)
			{
				if (badgeSprites[t] != null)
				Graphics.addSprite(badgeSprites[t]);
			}
			Graphics.addString(statLabels[0]);
			Graphics.addString(statLabels[1]);
			Graphics.addString(statLabels[2]);
			if (!isSearching)
				Graphics.addString(searchButton);
			
			if (isSearching)
			{
				Graphics.addString(searchLabels[0]);
				Graphics.addString(searchLabels[1]);
				Graphics.addSprite(spinner);
				Graphics.addString(stopSearchButton);
				Graphics.addString(queueHintLabels[0]);
				Graphics.addString(queueHintLabels[1]);
			}
			
			// The dialog is queued after the menu content and before the logout button.
			if (isDialogShown)
			{
				Graphics.addSprite(foundDialogPanel);
				Graphics.addLinesContainer(foundBorder);
				Graphics.addString(opponentTitle);
				Graphics.addString(foundHintLabels[0]);
				Graphics.addString(foundHintLabels[1]);
				Graphics.addString(foundHintLabels[2]);
				Graphics.addString(foundHintLabels[3]);
				Graphics.addSprite(dialogButtons[0]);
				Graphics.addSprite(dialogButtons[1]);
				Graphics.addString(dialogButtonLabels[0]);
				Graphics.addString(dialogButtonLabels[1]);
			}
			
			Graphics.addString(logoutButton);
		}
	}
	
	/**
	 * Handles every motion event and always returns true. Dialog button hits return early, and
	 * menu hits are handled only while no dialog is up.
	 */
	public static boolean onTouch(MotionEvent event)
	{
		// All highlight tints are reset on every event, so a button stays dark only while the
		// current event lies over it.
		MatchmakingScreen.statusText.setColor(0.627450980f,0.482352941f,0.113725490f,1.0f);
		rankPanel.color[1] = rankPanel.color[0] = rankPanel.color[2] = 1.0f;
		
		searchButton.setColor(0.627450980f,0.482352941f,0.113725490f,1.0f);
		profileButton.setColor(0.627450980f,0.482352941f,0.113725490f,1.0f);
		ladderButton.setColor(0.627450980f,0.482352941f,0.113725490f,1.0f);
		logoutButton.setColor(0.627450980f,0.482352941f,0.113725490f,1.0f);
		
		if (isDialogShown)
		{
			// The dialog buttons return to white each event; the accept button is then re-tinted
			// (red and blue 0.6, green 1) while waiting for the opponent.
			dialogButtons[0].color[0] = dialogButtons[0].color[1] = dialogButtons[0].color[2] = 1.0f;
			dialogButtons[1].color[0] = dialogButtons[1].color[1] = dialogButtons[1].color[2] = 1.0f;
			
			if (isWaitingForAccept)
			{
				dialogButtons[0].color[0] = dialogButtons[0].color[2] = 0.6f;
				dialogButtons[0].color[1] = 1.0f;
			}
			
			// A press or drag over a dialog button darkens its green and blue by 0.7 and plays the
			// click. Returning here skips spark spawning for that event.
			if ((event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE))
			{
				if (dialogButtons[0].boxPointCollision(event.getX(), event.getY()))
				{
					dialogButtons[0].color[1] *= 0.7f;
					dialogButtons[0].color[2] *= 0.7f;
					
					Audio.play(R.raw.click);
					// Audio.lock here is paired with the Audio.unlock at the start of ACTION_UP
					// handling below.
					Audio.lock(R.raw.click);
					
					return true;
				}
				else if (dialogButtons[1].boxPointCollision(event.getX(), event.getY()))
				{
					dialogButtons[1].color[1] *= 0.7f;
					dialogButtons[1].color[2] *= 0.7f;
					
					Audio.play(R.raw.click);
					Audio.lock(R.raw.click);
					
					return true;
				}
			}
			
			if (event.getAction() == MotionEvent.ACTION_UP)
			{
				Audio.unlock(R.raw.click);
				
				if (dialogButtons[0].boxPointCollision(event.getX(), event.getY()))
				{
					// Only the first accept tap sends Cl_AcceptGame. Later taps on the button are
					// consumed and do nothing else.
					if (!isWaitingForAccept)
					{
						// Setting this freezes the countdown in update() and keeps the accept tint
						// on later events.
						isWaitingForAccept = true;
						
						dialogButtons[0].color[0] = dialogButtons[0].color[2] = 0.6f;
						dialogButtons[0].color[1] = 1.0f;
						
						PolarisNet.sendPacket(new GenericMessage(MatchmakerMessage.Cl_AcceptGame));
						
						foundHintLabels[2].setText(Run.instance.getText(R.string.waitingForOpponentHint).toString());
						// The countdown text is cleared because it is no longer updated once the
						// accept is sent.
						foundHintLabels[3].setText("");
						
						if (Run.serviceBound)
						{
							try {
								Run.strikeFourService.cancelNotification();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					
					return true;
				}
				else if (dialogButtons[1].boxPointCollision(event.getX(), event.getY()))
				{
					// Declining sends the same Cl_ResetState as stopping a search and turns off the
					// extended timeout again.
					isDialogShown = false;
					isSearching = false;
					
					PolarisNet.sendPacket(new GenericMessage(MatchmakerMessage.Cl_ResetState));
					PolarisNet.enableExtendedActiveTimeout(false);
					
					if (Run.serviceBound)
					{
						try {
							Run.strikeFourService.cancelNotification();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					return true;
				}
			}
		}
		
		// Sparks spawn at the touch point at most once per 500 ms. The timestamp advances even
		// when every spark is alive and none spawns.
		if ((event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) && 
				System.currentTimeMillis()-lastTouchTime > 500)
		{
			for (int t=0;t<20;t++)
			{
				if (!touchEffects[t].isAlive())
				{
					touchEffects[t].spawn(event.getX(), event.getY());
					break;
				}
			}
			lastTouchTime = System.currentTimeMillis();
		}
		
		// Menu highlights are off while the dialog is up, so presses behind it change nothing.
		if ((event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) &&
				!isDialogShown)
		{
			if (MatchmakingScreen.statusText.boxPointCollision(event.getX(), event.getY()))
			{
				MatchmakingScreen.statusText.color[1] *= 0.7f;
				MatchmakingScreen.statusText.color[2] *= 0.7f;
			}
			
			if (rankPanel.boxPointCollision(event.getX(), event.getY()))
			{
				rankPanel.color[1] *= 0.7f;
				rankPanel.color[2] *= 0.7f;
			}
			
			if (searchButton.boxPointCollision(event.getX(), event.getY()))
			{
				searchButton.color[1] *= 0.7f;
				searchButton.color[2] *= 0.7f;
			}
			
			if (profileButton.boxPointCollision(event.getX(), event.getY()))
			{
				profileButton.color[1] *= 0.7f;
				profileButton.color[2] *= 0.7f;
			}
			
			if (ladderButton.boxPointCollision(event.getX(), event.getY()))
			{
				ladderButton.color[1] *= 0.7f;
				ladderButton.color[2] *= 0.7f;
			}
			
			if (logoutButton.boxPointCollision(event.getX(), event.getY()))
			{
				logoutButton.color[1] *= 0.7f;
				logoutButton.color[2] *= 0.7f;
			}
		}
		
		// Releases act on the menu only when no dialog is shown; a release over a dialog button
		// has already returned.
		if (event.getAction() == MotionEvent.ACTION_UP && !isDialogShown)
		{
			// The start and stop buttons share one position. The else-if keeps the tap that starts
			// a search from also matching the stop button once isSearching turns true.
			if (!isSearching && searchButton.boxPointCollision(event.getX(), event.getY()))
			{
				isSearching = true;
				selectedIndex = -1;
				
				searchLabels[1].setText(Run.instance.getText(R.string.estimatedTime) + ": 0 " + Run.instance.getText(R.string.minutes));
				
				// Starting a search sends Cl_Queue and enables the extended timeout. Each way out
				// of the search (stop, decline, back) sends Cl_ResetState and disables it again.
				PolarisNet.sendPacket(new GenericMessage(MatchmakerMessage.Cl_Queue));
				PolarisNet.enableExtendedActiveTimeout(true);
				
				if (Run.serviceBound)
				{
					try {
						Run.strikeFourService.showNotification(R.drawable.notification_network_search, 
								Run.instance.getText(R.string.notificationSearchingOpponentLong).toString(), 
								Run.instance.getText(R.string.notificationStrikeFour).toString(),
								Run.instance.getText(R.string.notificationSearchingOpponentShort).toString(), false);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			else if (isSearching && 
					stopSearchButton.boxPointCollision(event.getX(), event.getY()))
			{
				isSearching = false;
				
				PolarisNet.sendPacket(new GenericMessage(MatchmakerMessage.Cl_ResetState));
				PolarisNet.enableExtendedActiveTimeout(false);
				
				if (Run.serviceBound)
				{
					try {
						Run.strikeFourService.cancelNotification();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			
			// Profile and ladder taps have no action
			if (profileButton.boxPointCollision(event.getX(), event.getY()) || 
					MatchmakingScreen.statusText.boxPointCollision(event.getX(), event.getY()) ||
					rankPanel.boxPointCollision(event.getX(), event.getY()))
			{
			}
			
			// A ladder tap is hit-tested but leads to no action.
			if (ladderButton.boxPointCollision(event.getX(), event.getY()))
			{
			}
			
			if (logoutButton.boxPointCollision(event.getX(), event.getY()))
			{
				// The disconnect must come after Cl_Logout is sent. The 50 ms sleep blocks the
				// calling thread between the two steps.
				PolarisNet.sendPacket(new OutgoingMessage(ProtocolMessage.Cl_Logout));
				
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				PolarisNet.disconnect();
				// The local search flag and the notification are cleared after switching menus. No
				// Cl_ResetState is sent on this path.
				MenuManager.enterMenu(MenuManager.MAIN_MENU);
				isSearching = false;
				
				if (Run.serviceBound)
				{
					try {
						Run.strikeFourService.cancelNotification();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Returns true only for the back key. Without a dialog, back logs out like the logout button;
	 * with a dialog, it declines like the decline button.
	 */
	public static boolean onKey(int keyCode, KeyEvent event)
	{
		boolean handledKey=false;
		
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (!isDialogShown)
			{
				PolarisNet.sendPacket(new OutgoingMessage(ProtocolMessage.Cl_Logout));
				
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				PolarisNet.disconnect();
				// The menu switch comes after the disconnect, matching the order used by the
				// logout button.
				MenuManager.enterMenu(MenuManager.MAIN_MENU);
				isSearching = false;
				
				if (Run.serviceBound)
				{
					try {
						Run.strikeFourService.cancelNotification();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			else
			{
				// Declining by back key clears the flags and cancels the notification before
				// sending Cl_ResetState, the reverse of the decline button's order.
				isDialogShown = false;
				isSearching = false;
				
				if (Run.serviceBound)
				{
					try {
						Run.strikeFourService.cancelNotification();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				PolarisNet.sendPacket(new GenericMessage(MatchmakerMessage.Cl_ResetState));
				PolarisNet.enableExtendedActiveTimeout(false);
			}
			
			handledKey = true;
		}
		
		return handledKey;
	}
	
	/**
	 * Only the estimate label changes. For example, 3 gives the estimated-time text, then ": 3 ",
	 * then the minutes text.
	 */
	public static void setEstimatedMinutes(int minutes)
	{
		searchLabels[1].setText(Run.instance.getText(R.string.estimatedTime) + ": " + minutes + " " + Run.instance.getText(R.string.minutes));
	}
	
	/**
	 * Rebuilds every dialog part from scratch on each call and starts them all transparent, so
	 * update() fades them in. The flags are set only after every part exists.
	 */
	public static void showFoundDialog()
	{
		try {
			foundDialogPanel = new Sprite(Textures.menu.popupbg);
			
			dialogButtons[0] = new Sprite(Textures.menu.button);
			dialogButtons[1] = new Sprite(Textures.menu.button);
			
			// The panel spans the full width, is 350 px (times the factor) tall and is centred
			// vertically. With factor 1 on a 480 px screen its top is at 240 - 175 = 65.
			foundDialogPanel.setWidth(Graphics.getScreenWidth());
			foundDialogPanel.setHeight((int)(350*Graphics.deviceResolutionFactor));
			foundDialogPanel.setX(0);
			foundDialogPanel.setY(Graphics.getScreenHeight()/2.0f - 175*Graphics.deviceResolutionFactor);
			foundDialogPanel.color[3] = 0.0f;
			
			opponentTitle = new RenderString(PurisaFont.class, 5, 5, Run.instance.getText(R.string.opponentFoundTitle).toString());
			opponentTitle.setScale(2);
			opponentTitle.setColor(0.549019608f,0.403921569f,0.078431373f,1.0f);
			// The title is centred horizontally using its render width and placed 5 px (times the
			// factor) below the panel top.
			opponentTitle.setPosition((Graphics.getScreenWidth()-opponentTitle.renderWidth)/2.0f, foundDialogPanel.getY()+(5*Graphics.deviceResolutionFactor));
			opponentTitle.color[3] = 0.0f;
			
			foundHintLabels[0] = new RenderString(PurisaFont.class, 5, 5, Run.instance.getText(R.string.opponentFoundHint1).toString());
			foundHintLabels[1] = new RenderString(PurisaFont.class, 5, 5, Run.instance.getText(R.string.opponentFoundHint2).toString());
			foundHintLabels[2] = new RenderString(PurisaFont.class, 5, 5, Run.instance.getText(R.string.opponentFoundHint3).toString());
			foundHintLabels[3] = new RenderString(PurisaFont.class, 5, 5, "30s");
			foundHintLabels[0].setScale(1.25f);
			foundHintLabels[1].setScale(1.25f);
			foundHintLabels[2].setScale(1.25f);
			foundHintLabels[3].setScale(1.25f);
			foundHintLabels[0].setColor(0.549019608f,0.403921569f,0.078431373f,0.0f);
			foundHintLabels[1].setColor(0.549019608f,0.403921569f,0.078431373f,0.0f);
			foundHintLabels[2].setColor(0.549019608f,0.403921569f,0.078431373f,0.0f);
			// The countdown label starts green and transparent; update() recolours it once the
			// first second has passed.
			foundHintLabels[3].setColor(40/255.0f, 200/255.0f, 20/255.0f,0.0f);
			foundHintLabels[0].setPosition(10, foundDialogPanel.getY()+80*Graphics.deviceResolutionFactor);
			foundHintLabels[1].setPosition(10, foundDialogPanel.getY()+130*Graphics.deviceResolutionFactor);
			foundHintLabels[2].setPosition(10, foundDialogPanel.getY()+195*Graphics.deviceResolutionFactor);
			// The countdown sits on the third hint's row, 10 px (times the factor) to the right of
			// that hint's text.
			foundHintLabels[3].setPosition(10+foundHintLabels[2].renderWidth+10*Graphics.deviceResolutionFactor, foundDialogPanel.getY()+195*Graphics.deviceResolutionFactor);
			
			dialogButtons[0].setX(10*Graphics.deviceResolutionFactor);
			dialogButtons[0].setY(foundDialogPanel.getY()+260*Graphics.deviceResolutionFactor);
			dialogButtons[0].color[3] = 0.0f;
			
			// The decline button starts 20 px (times the factor) past the screen's horizontal
			// centre; accept sits at the left margin.
			dialogButtons[1].setX(Graphics.getScreenWidth()/2+20*Graphics.deviceResolutionFactor);
			dialogButtons[1].setY(foundDialogPanel.getY()+260*Graphics.deviceResolutionFactor);
			dialogButtons[1].color[3] = 0.0f;
			
			dialogButtonLabels[0] = new RenderString(PurisaFont.class, 5, 5, Run.instance.getText(R.string.acceptButton).toString());
			dialogButtonLabels[0].setScale(1.5f);
			dialogButtonLabels[0].setColor(0.549019608f,0.403921569f,0.078431373f,0.0f);
			// Each label is centred on its button's scaled width and placed 25 px (times the
			// factor) below the button's top.
			dialogButtonLabels[0].setPosition(dialogButtons[0].xPos+dialogButtons[0].texture.deviceResolutionAwareWidth*dialogButtons[0].widthScale/2.0f-dialogButtonLabels[0].renderWidth/2.0f,
					dialogButtons[0].yPos+25*Graphics.deviceResolutionFactor);
			
			dialogButtonLabels[1] = new RenderString(PurisaFont.class, 5, 5, Run.instance.getText(R.string.declineButton).toString());
			dialogButtonLabels[1].setScale(1.5f);
			dialogButtonLabels[1].setColor(0.549019608f,0.403921569f,0.078431373f,0.0f);
			dialogButtonLabels[1].setPosition(dialogButtons[1].xPos+dialogButtons[1].texture.deviceResolutionAwareWidth*dialogButtons[1].widthScale/2.0f-dialogButtonLabels[1].renderWidth/2.0f,
					dialogButtons[1].yPos+25*Graphics.deviceResolutionFactor);
			
			// The border is four black lines drawn in the panel's own coordinates, with the
			// container placed at the panel's position.
			foundBorder = new LinesContainer();
			foundBorder.color[1] = foundBorder.color[0] = foundBorder.color[2] = 0.0f;
			foundBorder.lineWidth = 4*Graphics.deviceResolutionFactor;
			foundBorder.xPos = foundDialogPanel.xPos;
			foundBorder.yPos = foundDialogPanel.yPos;
			// The top and left edges are stretched by half the line width, which covers the
			// corners where the thick lines meet.
			foundBorder.addLine(0, 0, 
					foundDialogPanel.getWidthScale()*foundDialogPanel.texture.deviceResolutionAwareWidth+(foundBorder.lineWidth/2), 
					0);
			foundBorder.addLine(foundDialogPanel.getWidthScale()*foundDialogPanel.texture.deviceResolutionAwareWidth, 
					0, 
					foundDialogPanel.getWidthScale()*foundDialogPanel.texture.deviceResolutionAwareWidth, 
					foundDialogPanel.getHeightScale()*foundDialogPanel.texture.deviceResolutionAwareHeight+(foundBorder.lineWidth/2));
			foundBorder.addLine(foundDialogPanel.getWidthScale()*foundDialogPanel.texture.deviceResolutionAwareWidth, 
					foundDialogPanel.getHeightScale()*foundDialogPanel.texture.deviceResolutionAwareHeight, 
					0, 
					foundDialogPanel.getHeightScale()*foundDialogPanel.texture.deviceResolutionAwareHeight);
			foundBorder.addLine(0, 
					foundDialogPanel.getHeightScale()*foundDialogPanel.texture.deviceResolutionAwareHeight+(foundBorder.lineWidth/2), 
					0, 
					0);
			foundBorder.color[3] = 0.0f;
			
			// If any step above throws, this is never reached, and the dialog stays hidden with
			// the earlier flags unchanged.
			isDialogShown = true;
			isWaitingForAccept = false;
			// The 30-second countdown starts from the moment the dialog opens.
			searchStartTime = System.currentTimeMillis();
			countdownSeconds = 30;
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Clears the search and dialog flags and cancels the notification locally. It sends no packet
	 * and leaves the extended timeout as it was.
	 */
	public static void resetSearch()
	{
		isDialogShown = false;
		isSearching = false;
		if (Run.serviceBound)
		{
			try {
				Run.strikeFourService.cancelNotification();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
