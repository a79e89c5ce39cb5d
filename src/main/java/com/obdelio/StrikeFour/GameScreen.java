package com.obdelio.StrikeFour;

import android.content.SharedPreferences;
import android.os.Message;
import android.preference.PreferenceManager;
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
import com.obdelio.engine.polarismultiplayer.polarisbluetooth.PolarisBluetooth;
import com.obdelio.engine.polarismultiplayer.polarisnet.PolarisNet;

import java.util.HashMap;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Game screen kept entirely in static state. Its synchronized methods lock on the class, so
 * message callbacks and drawFrame do not interleave.
 */
public class GameScreen {
	/**
	 * Footer bar.
	 */
	public static Sprite footerBar;
	
	/**
	 * Opponent banner background. Its height is recomputed in updateHeader to end below
	 * startingSeconds.
	 */
	private static Sprite headerBanner;
	
	private static RenderString bannerName;
	
	private static RenderString startingSeconds;
	
	private static LinesContainer bannerFrame;
	
	private static Sprite statsBackground;
	
	/**
	 * Name of the online opponent.
	 */
	private static String opponentName;
	
	/**
	 * Ranked games played by the online opponent.
	 */
	private static int gamesPlayed;
	
	/**
	 * Ranked games won by the online opponent.
	 */
	private static int gamesWon;
	
	/**
	 * ELO rating of the online opponent.
	 */
	private static double eloRating;
	
	/**
	 * Countdown shown during the local player's turn in online games.
	 */
	private static RenderString timerString;
		
	/**
	 * Total time, in milliseconds, drawn so far.
	 */
	private static double totalElapsed = 0;

	/**
	 * 0 for BLUE and 1 for RED.
	 */
	private static int currentPlayer = 0;
	
	/**
	 * Which player won the game, -2 for a draw, -1 if didn't finish.
	 */
	private static int gameResult = -1;
	
	/**
	 * Current game mode (see startGame()).
	 */
	private static int gameMode = 0;
	
	/**
	 * Used to know whether to notify user of turn.
	 */
	private static boolean turnNotified = false;
	
	/**
	 * Time at which result was computed, in milliseconds, used to show result
	 * stats a few seconds after dimming the screen.
	 */
	private static long gameOverTime = 0;
	
	/**
	 * Time at which last move was received from the online opponent, plus three seconds.
	 */
	private static long lastRemoteMoveTime = 0;
	
	/**
	 * Player objects representing blue and red. If the type is AI, a player AI object will
	 * be used. Otherwise, a human player will be used.
	 */
	public static Player[] players = new Player[2];

	/**
	 * Current score for blue and red.
	 */
	private static int[] scores = new int[2];

	/**
	 * Not used.
	 */
	private static int pendingAction = -1;
		
	/**
	 * Flag set to true when double speed animations are turned on.
	 */
	public static boolean quickAnimations = false;
	
	/**
	 * Strings showing whose turn it is.
	 */
	private static RenderString turnStrings[] = new RenderString[2];

	/**
	 * Text drawn when result is computed.
	 */
	private static RenderString resultStrings[] = new RenderString[3];
	
	/**
	 * Strings showing the state of a rematch request.
	 */
	private static RenderString rematchStrings[] = new RenderString[3];
	
	/**
	 * Used to determine which player started the current game (as opposed to current player).
	 */
	private static int startingPlayer = 0;
	
	/**
	 * Lines drawn when game is over and used to graph move times.
	 */
	private static LinesContainer graphLines[] = new LinesContainer[2];
	
	/**
	 * Strings drawn on screen after game ends. Players names.
	 */
	private static RenderString resultNames[] = new RenderString[2];
	
	/**
	 * Strings drawn on screen after game ends. Players scores.
	 */
	private static RenderString scoreStrings[] = new RenderString[2];
	
	/**
	 * Strings drawn on screen after game ends. Players think times.
	 */
	private static RenderString timeStrings[] = new RenderString[2];
	
	/**
	 * Strings drawn on screen after game ends. ELO ratings.
	 */
	private static RenderString eloChangeStrings[] = new RenderString[2];

	/**
	 * Numbers on the left of the graph.
	 */
	private static RenderString axisLabels[] = new RenderString[2];
	
	/**
	 * Frame of results box when game is over.
	 */
	private static LinesContainer resultsFrame;
	
	/**
	 * Title drawn in results frame (when game is over).
	 */
	private static RenderString resultsTitle;

	/**
	 * Buttons used in results screen.
	 */
	private static Sprite buttons[] = new Sprite[2];

	/**
	 * Button labels used in results screen.
	 */
	private static RenderString buttonLabels[] = new RenderString[2];

	/**
	 * Background of the results box. Only drawn after game is over.
	 */
	private static Sprite resultsBackground;

	/**
	 * Background sprites. Behind everything. 
	 */
	private static Sprite background;
	/**
	 * Background overlay sprites, faded out when a game starts.
	 */
	private static Sprite backgroundOverlay;

	/**
	 * Status string; created but not drawn.
	 */
	private static RenderString statusString;
	
	/**
	 * Opponent's ranked games, wins and ELO, shown in the banner.
	 */
	private static RenderString statsStrings[] = new RenderString[3];
	
	/**
	 * Badges.
	 */
	private static Sprite badges[] = new Sprite[3];

	/**
	 * Time in which banner started being displayed.
	 */
	private static long bannerStartTime = 0;
	
	/**
	 * Flag indicating whether banner is being displayed.
	 */
	private static boolean showingBanner = false;
	
	/**
	 * Flag indicating whether this player pressed rematch button.
	 */
	public static int localRematchBt = -1;
	
	/**
	 * Flag indicating whether remote player pressed rematch button (Bluetooth).
	 */
	private static int remoteRematchBt = -1;
	
	/**
	 * Flag indicating whether a rematch is in progress. This is required for bluetooth, as
	 * both devices must agree to start rematch.
	 */
	private static boolean rematchInProgressBt = false;
	
	/**
	 * Flag indicating whether this player pressed rematch button.
	 */
	public static int localRematchNet = -1;
	
	/**
	 * Flag indicating whether remote player pressed rematch button (Online).
	 */
	private static int remoteRematchNet = -1;
	
	/**
	 * Flag indicating whether a rematch is in progress in an online game, as
	 * both players must agree to start rematch.
	 */
	private static boolean rematchInProgressNet = false;
	
	/**
	 * Used to display sound icons and and allow user to enable/disable sound.
	 */
	private static Sprite soundIcons[] = new Sprite[2];
	
	/**
	 * Used to display animation icons and and allow user to enable/disable animation speed.
	 */
	private static Sprite animationIcons[] = new Sprite[2];
	
	/**
	 * Used to determine whether sound icon is being touched (pressed and not released yet).
	 */
	public static boolean soundToggleHeld = false;
	
	/**
	 * Used to determine whether animation icon is being touched (pressed and not released yet).
	 */
	public static boolean animationToggleHeld = false;
	
	/**
	 * Actor ID for this player in an online game.
	 */
	private static int localPlayerId = 0;
	
	/**
	 * Set to true when header player information needs to be updated, such as when
	 * remote player information is fetched (in online games), or at the end of a 
	 * game.
	 * 
	 * Reset once header text is updated.
	 */
	private static boolean headerDirty = false;
	
	/**
	 * Time by which current player must make a move (in online games).
	 */
	private static long turnDeadlineMillis = 0;
	
	/**
	 * Last value of the amount of seconds left for current player (displayed in seconds to user,
	 * as well as used in the local timer).
	 */
	private static int displayedSeconds = -1;
	
	/**
	 * ELO this player loses by losing the current online game.
	 */
	private static double localEloDelta = 0;
	
	/**
	 * ELO the opponent loses by losing the current online game.
	 */
	private static double opponentEloDelta = 0;
	
	/**
	 * Time of the last activity from the remote player.
	 */
	public static long lastRemoteActivity = 0;
	
	/**
	 * When true, an online opponent who misses the move deadline and has shown no activity
	 * for three seconds loses the game.
	 */
	public static boolean netConnected = false;
	
	/**
	 * Calculates the new ELO scores. For current player and enemy, respectively.
	 * 
	 * @param result Result of calculation, it can be 0 for draw, 1 for winning, or 2 for losing.
	 * @param currentPlayerELO current player score.
	 * @param enemyPlayerELO enemy player score.
	 * 
	 * @return An array with each players ELO score after computing new ELO.
	 */
	private static double[] computeElo(int result, double currentPlayerELO, double enemyPlayerELO){
		// Elo update with K = 20. Ea is the expected score, 1 / (1 + 10^((enemy - current) /
		// 400)). Since Ea + Eb = 1, the two rating changes always cancel out. Any result other
		// than 1 or 2 is scored as a draw, 0.5 each. Example: 1600 against 1400 gives Ea ≈ 0.76,
		// so a win adds about 4.8 and a loss takes about 15.2.
		double Ra = Math.pow(10, currentPlayerELO / 400);
		double Rb = Math.pow(10, enemyPlayerELO / 400);
		double Ea = Ra / (Ra + Rb);
		double Eb = Rb / (Ra + Rb);
		double Sa = 0.5;
		double Sb = 0.5;
		double K = 20;
		if(result == 1){
			Sa = 1;
			Sb = 0;
		}else if(result == 2){
			Sa = 0;
			Sb = 1;
		}
		double newRatings[] = new double[2];
		newRatings[0] = currentPlayerELO + K * (Sa - Ea);
		newRatings[1] = enemyPlayerELO + K * (Sb - Eb);
		
		return newRatings;
	}
	
	/**
	 * Sets the actor ID of the local player in an online game.
	 * 
	 * @param id Local player ID.
	 */
	public static synchronized void setLocalPlayerId(int id){
		localPlayerId = id;
	}
	
	/**
	 * Performs calculations for updating user profile in an online game.
	 */
	private static void updateNetworkStats(){
		// Runs as soon as the opponent's profile is known, and again on an online rematch. ELO and
		// the game count are stored as if the local player had already lost. So a game that never
		// reaches applyGameResult keeps that loss. Example at 1500 against 1500: localEloDelta is
		// 10 and the stored ELO becomes 1490.
		double newelos[] = computeElo(2, Run.elo, eloRating);
		// Calculate local ELO change (for display only)
		localEloDelta = Run.elo - newelos[0];
		
		// The opposite outcome, so opponentEloDelta is what the opponent would lose. At 1500
		// against 1500 it is 10.
		newelos = computeElo(1, Run.elo, eloRating);
		// Calculate enemy ELO change (for display only)
		opponentEloDelta = eloRating - newelos[1];
		
		// Update networked attributes
		PolarisNet.updateAttribute("ELO", Run.elo - localEloDelta);
		PolarisNet.updateAttribute("numGames", Run.gamesPlayed + 1);
		
		// eloRating now holds the opponent's provisional loss rating. Code that needs the rating
		// before the game adds opponentEloDelta back, as the banner's ELO line and applyGameResult
		// do.
		eloRating = eloRating - opponentEloDelta;
	}

	/**
	 * When a remote actor joins the online game, this will be called to read it's profile
	 * information or give it a new one. This method must perform the calculations to update
	 * the local user profile based on current results.
	 * 
	 * @param actorId Remote actor ID.
	 * @param actorName Remote actor name.
	 * @param actorAttributes Remote actor attributes.
	 */
	public static synchronized void loadPlayerProfile(int actorId, String actorName, HashMap<String, String> actorAttributes){
		// Only the remote actor's profile is read. Missing or unparsable attributes keep the
		// defaults of 0 games, 0 wins and 1500 ELO, and a bad value is only logged.
		// actorAttributes must be non-null.
		if(actorId != localPlayerId){
			opponentName = actorName;
			
			gamesPlayed = 0;
			gamesWon = 0;
			eloRating = 1500;
			
			if(actorAttributes.containsKey("numGames")){
				try{
					gamesPlayed = Integer.parseInt(actorAttributes.get("numGames"));
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
			if(actorAttributes.containsKey("numWins")){
				try{
					gamesWon = Integer.parseInt(actorAttributes.get("numWins"));
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
			if(actorAttributes.containsKey("ELO")){
				try{
					eloRating = Double.parseDouble(actorAttributes.get("ELO"));
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
			
			// Must follow the parsing, because the ELO deltas are computed from the eloRating just
			// read.
			updateNetworkStats();
			
			// The banner is rebuilt by the next drawFrame rather than here.
			headerDirty = true;
		}
	}

	/**
	 * Puts the opponent's name into the turn, result and rematch strings, and builds the
	 * opponent banner showing ranked games, wins, ELO and badges.
	 */
	private static void updateHeader(){
		// localPlayerId 1 means the local player is player 0 (blue), matching how startGame sets
		// up players. Otherwise the roles swap.
		if(localPlayerId == 1){
			turnStrings[0].setText(Run.instance.getText(R.string.gameYourTurn).toString());
			turnStrings[1].setText("" + opponentName + Run.instance.getText(R.string.gameNameTurn).toString());
			resultStrings[0].setText(Run.instance.getText(R.string.gameYouWin).toString());
			resultStrings[1].setText("" + opponentName + " " + Run.instance.getText(R.string.gameNameWin).toString());
			resultNames[1].setText(opponentName);
		}else{
			turnStrings[1].setText(Run.instance.getText(R.string.gameYourTurn).toString());
			turnStrings[0].setText("" + opponentName + Run.instance.getText(R.string.gameNameTurn).toString());
			resultStrings[1].setText(Run.instance.getText(R.string.gameYouWin).toString());
			resultStrings[0].setText("" + opponentName + " " + Run.instance.getText(R.string.gameNameWin).toString());
			resultNames[0].setText(opponentName);
		}

		// Re-centres after the text change, since render width depends on the opponent's name.
		turnStrings[0].setPosition((int)((Graphics.getScreenWidth() - turnStrings[0].getRenderWidth()) / 2.f), turnStrings[0].yPos);
		turnStrings[1].setPosition((int)((Graphics.getScreenWidth() - turnStrings[1].getRenderWidth()) / 2.f), turnStrings[1].yPos);
		resultStrings[0].setPosition((int)((Graphics.getScreenWidth() - resultStrings[0].getRenderWidth()) / 2.f), resultStrings[0].yPos);
		resultStrings[1].setPosition((int)((Graphics.getScreenWidth() - resultStrings[1].getRenderWidth()) / 2.f), resultStrings[1].yPos);
		
		rematchStrings[0].setText("" + Run.instance.getText(R.string.gameWaitingFor).toString() + " " + opponentName);
		rematchStrings[1].setText("" + opponentName + " " + Run.instance.getText(R.string.gameAcceptsRematch).toString());
		rematchStrings[2].setText("" + opponentName + " " + Run.instance.getText(R.string.gameRejectsRematch).toString());
		
		// Placed 8 units below the rematch button, so buttons[0] must already exist. startGame
		// creates it.
		rematchStrings[0].setPosition((int)((Graphics.getScreenWidth() - rematchStrings[0].getRenderWidth()) / 2.f), buttons[0].yPos + buttons[0].texture.deviceResolutionAwareHeight + 8f * Graphics.deviceResolutionFactor);
		rematchStrings[1].setPosition((int)((Graphics.getScreenWidth() - rematchStrings[1].getRenderWidth()) / 2.f), buttons[0].yPos + buttons[0].texture.deviceResolutionAwareHeight + 8f * Graphics.deviceResolutionFactor);
		rematchStrings[2].setPosition((int)((Graphics.getScreenWidth() - rematchStrings[2].getRenderWidth()) / 2.f), buttons[0].yPos + buttons[0].texture.deviceResolutionAwareHeight + 8f * Graphics.deviceResolutionFactor);
		
		// Cleared before the rebuild, so one profile update builds the banner once.
		headerDirty = false;
		
		try{
			headerBanner = new Sprite(Textures.game.gameoverbg);
			statsBackground = new Sprite(Textures.game.avatar);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		headerBanner.setWidth(Graphics.getScreenWidth());
		headerBanner.setHeight((int)footerBar.texture.deviceResolutionAwareHeight);
		headerBanner.setX(0);
		headerBanner.setY(GearAnimation.getPegY());
		// Every banner element starts fully transparent, and fadeHeaderBanner fades them in.
		headerBanner.color[3] = 0.f;

		bannerName = new RenderString(PurisaFont.class, 5, 5, opponentName);
		bannerName.setScale(2);
		bannerName.setColor(0.54901960784f, 0.40392156863f, 0.0784313725f, 1);
		bannerName.setPosition((Graphics.getScreenWidth() - bannerName.renderWidth) / 2.f, headerBanner.getY() + 5f * Graphics.deviceResolutionFactor);
		bannerName.color[3] = 0.f;
		
		badges[0] = null;
		badges[1] = null;
		badges[2] = null;
		
		statsBackground.setX(Graphics.getScreenWidth() - statsBackground.texture.deviceResolutionAwareWidth - 4f * Graphics.deviceResolutionFactor);
		statsBackground.setY(headerBanner.getY() + 60f * Graphics.deviceResolutionFactor);
		statsBackground.color[3] = 0.f;
		
		// One badge step per ten wins (up to six) and per thirty games (up to three).
		int badgePositions = (int)Math.min(Math.ceil(gamesWon / 10), 6) + (int)Math.min(Math.ceil(gamesPlayed / 30), 3);
		try{
			// Each of the three slots uses up to three steps: gold for three or more, silver for
			// two, bronze for one, and null once the steps are used up. Example: 5 steps give gold
			// in slot 0, silver in slot 1 and nothing in slot 2. 9 steps fill all three slots with
			// gold.
			for(int t = 0; t < 3; t++){
				if(badgePositions <= 0){
					badges[t] = null;
				}else{
					if(badgePositions >= 3)
						badges[t] = new Sprite(Textures.game.badgegold);
					else if(badgePositions == 2)
						badges[t] = new Sprite(Textures.game.badgesilver);
					else if(badgePositions == 1)
						badges[t] = new Sprite(Textures.game.badgebronze);
					badges[t].color[3] = 0.f;
					badgePositions -= 3;
				}
			}
			// Slots are placed right to left inside statsBackground, with slot 1 one unit lower
			// than the other two.
			if(badges[0] != null){
				badges[0].setX(statsBackground.getX() + 103 * Graphics.deviceResolutionFactor);
				badges[0].setY(statsBackground.getY() + 79 * Graphics.deviceResolutionFactor);
			}
			if(badges[1] != null){
				badges[1].setX(statsBackground.getX() + 92 * Graphics.deviceResolutionFactor);
				badges[1].setY(statsBackground.getY() + 80 * Graphics.deviceResolutionFactor);
			}
			if(badges[2] != null){
				badges[2].setX(statsBackground.getX() + 80 * Graphics.deviceResolutionFactor);
				badges[2].setY(statsBackground.getY() + 79 * Graphics.deviceResolutionFactor);
			}
		}catch(Exception ex){
		}
		
		statsStrings[0] = new RenderString(PurisaFont.class, 5, 5, Run.instance.getText(R.string.rankedGames).toString() + " " + gamesPlayed);
		statsStrings[0].setScale(1.2f);
		statsStrings[0].setColor(0.54901960784f, 0.40392156863f, 0.0784313725f, 1);
		statsStrings[0].setPosition(25f * Graphics.deviceResolutionFactor, headerBanner.getY() + 60f * Graphics.deviceResolutionFactor);
		statsStrings[0].color[3] = 0.f;		

		statsStrings[1] = new RenderString(PurisaFont.class, 5, 5, Run.instance.getText(R.string.wonGames).toString() + " " + gamesWon);
		statsStrings[1].setScale(1.2f);
		statsStrings[1].setColor(0.54901960784f, 0.40392156863f, 0.0784313725f, 1);
		statsStrings[1].setPosition(25f * Graphics.deviceResolutionFactor, headerBanner.getY() + 100f * Graphics.deviceResolutionFactor);
		statsStrings[1].color[3] = 0.f;

		// Adds opponentEloDelta back so the banner shows the opponent's rating before the
		// provisional loss.
		statsStrings[2] = new RenderString(PurisaFont.class, 5, 5, Run.instance.getText(R.string.strengthELO).toString() + " " + (int)(eloRating + opponentEloDelta));
		statsStrings[2].setScale(1.2f);
		statsStrings[2].setColor(0.54901960784f, 0.40392156863f, 0.0784313725f, 1);
		statsStrings[2].setPosition(25f * Graphics.deviceResolutionFactor, headerBanner.getY() + 140f * Graphics.deviceResolutionFactor);
		statsStrings[2].color[3] = 0.f;

		startingSeconds = new RenderString(PurisaFont.class, 5, 5, Run.instance.getText(R.string.gameStartingSeconds).toString());
		startingSeconds.setScale(1.3f);
		startingSeconds.setColor(0.54901960784f, 0.40392156863f, 0.0784313725f, 1);
		startingSeconds.setPosition((Graphics.getScreenWidth() - startingSeconds.renderWidth) / 2.f, headerBanner.getY() + 240f * Graphics.deviceResolutionFactor);
		startingSeconds.color[3] = 0.f;
		
		// The banner grows to end 10 units below startingSeconds. This must come after that string
		// is placed and before bannerFrame is built from the banner's size.
		headerBanner.setHeight((int)(startingSeconds.yPos + startingSeconds.renderHeight + 10f * Graphics.deviceResolutionFactor - headerBanner.yPos));
		
		// Frame on client area
		bannerFrame = new LinesContainer();
		bannerFrame.color[0] = bannerFrame.color[1] = bannerFrame.color[2] = 0.f;
		bannerFrame.lineWidth = 4f * Graphics.deviceResolutionFactor;
		bannerFrame.xPos = headerBanner.xPos;
		bannerFrame.yPos = headerBanner.yPos;
		// Edges overshoot by half the line width so the thick lines cover the corners.
		bannerFrame.addLine(0, 0, headerBanner.getWidthScale() * headerBanner.texture.deviceResolutionAwareWidth + bannerFrame.lineWidth / 2, 0);
		bannerFrame.addLine(headerBanner.getWidthScale() * headerBanner.texture.deviceResolutionAwareWidth, 0, headerBanner.getWidthScale() * headerBanner.texture.deviceResolutionAwareWidth, headerBanner.getHeightScale() * headerBanner.texture.deviceResolutionAwareHeight + bannerFrame.lineWidth / 2);
		bannerFrame.addLine(headerBanner.getWidthScale() * headerBanner.texture.deviceResolutionAwareWidth, headerBanner.getHeightScale() * headerBanner.texture.deviceResolutionAwareHeight, 0, headerBanner.getHeightScale() * headerBanner.texture.deviceResolutionAwareHeight);
		bannerFrame.addLine(0, headerBanner.getHeightScale() * headerBanner.texture.deviceResolutionAwareHeight + bannerFrame.lineWidth / 2, 0, 0);
		bannerFrame.color[3] = 0.f;

		// Starts the seven-second banner cycle that fadeHeaderBanner runs.
		showingBanner = true;
		bannerStartTime = System.currentTimeMillis();
	}
	  	  	
	/**
	 * Initializes the sprites used for displaying the game screen. Does nothing once
	 * Main.initialized is set.
	 * 
	 * @param gl OpenGL object for performing GL calls.
	 * @param config EGL configuration.
	 */
	public static void initialize(GL10 gl, EGLConfig config){
		try{
			// Creation runs only while Main.initialized is false, so repeated calls keep the
			// existing sprites. An exception is logged and leaves later fields unset.
			if(!Main.initialized){
				// Set background sprites.
				background = new Sprite(Textures.game.bg800);
				background.setX(0);
				background.setY(0);
				
				backgroundOverlay = new Sprite(Textures.game.bg800);
				backgroundOverlay.setX(0);
				backgroundOverlay.setY(0);
				
				// Adjust the background for 854 pixel high screens.
				if(Graphics.getScreenHeight() == 854){
					background.setX(-16);
					background.setWidthScale(1.0675f);
					background.setHeightScale(1.0675f);
					
					backgroundOverlay.setX(-16);
					backgroundOverlay.setWidthScale(1.0675f);
					backgroundOverlay.setHeightScale(1.0675f);
				}
				
				footerBar = new Sprite(Textures.game.field);
				footerBar.setX(13 * Graphics.deviceResolutionFactor);
				footerBar.setY(Graphics.getScreenHeight() - footerBar.getTextureObject().getDeviceResolutionAwareHeight());
				// When Run.adState is not 42, the footer moves up 72 units, and screens 320 high
				// or less get 20 back.
				if(Run.adState != 42){
					footerBar.setY(footerBar.yPos - 72.f * Graphics.deviceResolutionFactor);
					if(Graphics.getScreenHeight() <= 320)
						footerBar.setY(footerBar.yPos + 20);
				}
				
				soundIcons[0] = new Sprite(Textures.game.speaker_on);
				soundIcons[1] = new Sprite(Textures.game.speaker_off);
				soundIcons[0].setX((int)(Graphics.getScreenWidth() - soundIcons[0].texture.deviceResolutionAwareWidth - Graphics.deviceResolutionFactor * 5));
				soundIcons[0].setY((int)(Graphics.deviceResolutionFactor * 5));
				// Both sound icons use soundIcons[0]'s width so they share one spot. Only one is
				// drawn per frame, chosen by the sound setting.
				soundIcons[1].setX((int)(Graphics.getScreenWidth() - soundIcons[0].texture.deviceResolutionAwareWidth - Graphics.deviceResolutionFactor * 5));
				soundIcons[1].setY((int)(Graphics.deviceResolutionFactor * 5));
				soundIcons[0].color[3] = 0.8f;
				soundIcons[1].color[3] = 0.8f;
				soundIcons[0].absolutePosition = true;
				soundIcons[1].absolutePosition = true;
				
				animationIcons[0] = new Sprite(Textures.game.fast_on);
				animationIcons[1] = new Sprite(Textures.game.fast_off);
				animationIcons[0].setX((int)(Graphics.deviceResolutionFactor * 5));
				animationIcons[0].setY((int)(Graphics.deviceResolutionFactor * 5));
				animationIcons[1].setX((int)(Graphics.deviceResolutionFactor * 5));
				animationIcons[1].setY((int)(Graphics.deviceResolutionFactor * 5));
				animationIcons[0].color[3] = 0.8f;
				animationIcons[1].color[3] = 0.8f;
				animationIcons[0].absolutePosition = true;
				animationIcons[1].absolutePosition = true;
				
				soundIcons[0].color[0] = soundIcons[1].color[0] = animationIcons[0].color[0] = animationIcons[1].color[0] = 0.54901960784f;
				soundIcons[0].color[1] = soundIcons[1].color[1] = animationIcons[0].color[1] = animationIcons[1].color[1] = 0.40392156863f;
				soundIcons[0].color[2] = soundIcons[1].color[2] = animationIcons[0].color[2] = animationIcons[1].color[2] = 0.0784313725f;
								
				// Init gear animation.
				GearAnimation.init(footerBar.yPos);
								
				// Init coin board.
				new CoinBoard();
				
				// Init rain effects.
				new RainEffect();
				// Drops spawn relative to the footer's y, so the footer must be placed first.
				RainEffect.spawnDrops((int) footerBar.getY());
				
				statusString = new RenderString(PurisaFont.class, 5, 5, "");
				statusString.setScale(1.5f);
				statusString.setColor(0.54901960784f, 0.40392156863f, 0.0784313725f, 1);				
				
				turnStrings[0] = new RenderString(PurisaFont.class, 0, 0, "");
				turnStrings[0].setScale(2);
				turnStrings[1] = new RenderString(PurisaFont.class, 0, 0, "");
				turnStrings[1].setScale(2);
				
				timerString = new RenderString(PurisaFont.class, 0, 0, "");
				timerString.setScale(1.4f);
				timerString.setColor(0, 0, 0.2f, 1);
				
				resultStrings[0] = new RenderString(PurisaFont.class, 0, 0, "");
				resultStrings[0].setScale(2);
				resultStrings[1] = new RenderString(PurisaFont.class, 0, 0, "");
				resultStrings[1].setScale(2);
				resultStrings[2] = new RenderString(PurisaFont.class, 0, 0, "");
				resultStrings[2].setScale(2);
				
				rematchStrings[0] = new RenderString(PurisaFont.class, 0, 0, "");
				rematchStrings[0].setScale(1.4f);
				rematchStrings[1] = new RenderString(PurisaFont.class, 0, 0, "");
				rematchStrings[1].setScale(1.4f);
				rematchStrings[2] = new RenderString(PurisaFont.class, 0, 0, "");
				rematchStrings[2].setScale(1.4f);
				
				// Init local 2 player game.
				players[0] = new HumanPlayer(0, 0);
				players[1] = new HumanPlayer(1, 1);
				currentPlayer = 0;
				players[currentPlayer].startTurn();
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Fades the opponent banner in during its first six seconds, then out, and adds it
	 * to the scene. Stops showing it after seven seconds.
	 * 
	 * @param elapsedMS Amount of time, in milliseconds, since previous frame.
	 */
	public static void fadeHeaderBanner(int elapsedMS){
		// For the first six seconds everything fades in at 1 alpha per second, and the frame at
		// 0.5 per second. The banner caps at 0.9 and the frame at 0.5.
		if(System.currentTimeMillis() - bannerStartTime < 6000){
			headerBanner.color[3] = Math.min(0.9f, headerBanner.color[3] + (elapsedMS / 1000.f));
			bannerName.color[3] = Math.min(1, bannerName.color[3] + (elapsedMS / 1000.f));
			bannerFrame.color[3] = Math.min(0.5f, bannerFrame.color[3] + (elapsedMS / 2000.f));
			startingSeconds.color[3] = Math.min(1, startingSeconds.color[3] + (elapsedMS / 1000.f));
			statsStrings[0].color[3] = Math.min(1, statsStrings[0].color[3] + (elapsedMS / 1000.f));
			statsStrings[1].color[3] = Math.min(1, statsStrings[1].color[3] + (elapsedMS / 1000.f));
			statsStrings[2].color[3] = Math.min(1, statsStrings[2].color[3] + (elapsedMS / 1000.f));
			statsBackground.color[3] = Math.min(1, statsBackground.color[3] + (elapsedMS / 1000.f));
			if(badges[0] != null)
				badges[0].color[3] = Math.min(1, badges[0].color[3] + (elapsedMS / 1000.f));
			if(badges[1] != null)
				badges[1].color[3] = Math.min(1, badges[1].color[3] + (elapsedMS / 1000.f));
			if(badges[2] != null)
				badges[2].color[3] = Math.min(1, badges[2].color[3] + (elapsedMS / 1000.f));
		}else{
			// Afterwards everything fades out at the same rates. The banner needs 0.9 s and the
			// frame 1 s, so both reach zero by the seven-second mark below.
			headerBanner.color[3] = Math.max(0, headerBanner.color[3] - (elapsedMS / 1000.f));
			bannerName.color[3] = Math.max(0, bannerName.color[3] - (elapsedMS / 1000.f));
			bannerFrame.color[3] = Math.max(0, bannerFrame.color[3] - (elapsedMS / 2000.f));
			startingSeconds.color[3] = Math.max(0, startingSeconds.color[3] - (elapsedMS / 1000.f));
			statsStrings[0].color[3] = Math.max(0, statsStrings[0].color[3] - (elapsedMS / 1000.f));
			statsStrings[1].color[3] = Math.max(0, statsStrings[1].color[3] - (elapsedMS / 1000.f));
			statsStrings[2].color[3] = Math.max(0, statsStrings[2].color[3] - (elapsedMS / 1000.f));
			statsBackground.color[3] = Math.max(0, statsBackground.color[3] - (elapsedMS / 1000.f));
			if(badges[0] != null)
				badges[0].color[3] = Math.max(0, badges[0].color[3] - (elapsedMS / 1000.f));
			if(badges[1] != null)
				badges[1].color[3] = Math.max(0, badges[1].color[3] - (elapsedMS / 1000.f));
			if(badges[2] != null)
				badges[2].color[3] = Math.max(0, badges[2].color[3] - (elapsedMS / 1000.f));
		}
 
		// Re-added every frame, because drawFrame clears the scene before each frame.
		Graphics.addSprite(headerBanner);
		Graphics.addLinesContainer(bannerFrame);
		Graphics.addString(bannerName);
		Graphics.addString(startingSeconds);
		Graphics.addString(statsStrings[0]);
		Graphics.addString(statsStrings[1]);
		Graphics.addString(statsStrings[2]);
		Graphics.addSprite(statsBackground);
		if(badges[0] != null)
			Graphics.addSprite(badges[0]);
		if(badges[1] != null)
			Graphics.addSprite(badges[1]);
		if(badges[2] != null)
			Graphics.addSprite(badges[2]);
		
		if(System.currentTimeMillis() - bannerStartTime >= 7000){
			showingBanner = false;
		}
	}

	/**
	 * When the game is over, this method is responsible to update the UI to show the game results.
	 * 
	 * Updating involves tinting the background and winning coins, fading in the results box
	 * after a few seconds, showing/hiding different result text based on who won the game,
	 * and starting a rematch once both players agreed to it.
	 * 
	 * @param elapsedMS Amount of time, in milliseconds, since previous frame.
	 */
	public static void updateResultsAnimation(int elapsedMS){
		// A result of 0 means blue won. Red and green sink to 0.9 in about half a second for a
		// blue tint, and red coins darken toward 0.5.
		if(gameResult == 0){
			background.color[0] -= elapsedMS / 5000.f;
			background.color[1] -= elapsedMS / 5000.f;
			if(background.color[0] < 0.9f)
				background.color[0] = 0.9f;
			if(background.color[1] < 0.9f)
				background.color[1] = 0.9f;
			// Assumes CoinBoard.coinSprites holds at least 49 coins.
			for(int t = 0; t < 49; t++){
				if(CoinBoard.coinSprites[t].getAnimationSequence() == CoinBoard.redSequence){
					for(int i = 0; i < 3; i++)
						CoinBoard.coinSprites[t].color[i] = Math.max(CoinBoard.coinSprites[t].color[i] - (elapsedMS / 3000.f), 0.5f);
				}
			}
		}else if(gameResult == 1){
			// Red won: green and blue sink to 0.9 for a red tint, and blue coins darken.
			background.color[1] -= elapsedMS / 5000.f;
			background.color[2] -= elapsedMS / 5000.f;
			if(background.color[1] < 0.9f)
				background.color[1] = 0.9f;
			if(background.color[2] < 0.9f)
				background.color[2] = 0.9f;
			for(int t = 0; t < 49; t++){
				if(CoinBoard.coinSprites[t].getAnimationSequence() == CoinBoard.blueSequence){
					for(int i = 0; i < 3; i++)
						CoinBoard.coinSprites[t].color[i] = Math.max(CoinBoard.coinSprites[t].color[i] - (elapsedMS / 3000.f), 0.5f);
				}
			}
		}else if(gameResult == -2){
			// Draw: blue falls to 0.2 and green to 0.8 for a yellow tint. No coins are darkened.
			background.color[1] -= elapsedMS / 5000.f;
			background.color[2] -= elapsedMS / 1200.f;
			if(background.color[1] < 0.8f)
				background.color[1] = 0.8f;
			if(background.color[2] < 0.2f)
				background.color[2] = 0.2f;
		}
		
		turnStrings[0].color[3] = Math.max(0, turnStrings[0].color[3] - (elapsedMS / 600.f));
		turnStrings[1].color[3] = Math.max(0, turnStrings[1].color[3] - (elapsedMS / 600.f));

		// Maps the result to its resultStrings slot: 0 for blue, 1 for red, and anything else to
		// the draw text at index 2.
		int good;
		if(gameResult == 0)
			good = 0;
		else if(gameResult == 1)
			good = 1;
		else
			good = 2;
		
		for(int i = 0; i < 3; i++){
			if(i == good){
				resultStrings[i].color[3] = Math.min(1, resultStrings[i].color[3] + (elapsedMS / 600.f));
			}else{
				resultStrings[i].color[3] = Math.max(0, resultStrings[i].color[3] - (elapsedMS / 600.f));
			}
		}
		
		if(resultStrings[0].color[3] > 0)
			Graphics.addString(resultStrings[0]);
		if(resultStrings[1].color[3] > 0)
			Graphics.addString(resultStrings[1]);
		if(resultStrings[2].color[3] > 0)
			Graphics.addString(resultStrings[2]);
		
		// The results box starts two seconds after the game ends. The buttons follow at three
		// seconds, and handleTouch accepts them only after four.
		if(System.currentTimeMillis() - gameOverTime > 2000){
			// Fade in black transparent screen and results.
			resultsBackground.color[3] = Math.min(0.9f, resultsBackground.color[3] + (elapsedMS / 2000.f));
			resultsTitle.color[3] = Math.min(1, resultsTitle.color[3] + (elapsedMS / 2000.f));
			resultsFrame.color[3] = Math.min(0.5f, resultsFrame.color[3] + (elapsedMS / 4000.f));
			
			graphLines[0].color[3] = Math.min(1, graphLines[0].color[3] + (elapsedMS / 2500.f));
			graphLines[1].color[3] = Math.min(1, graphLines[1].color[3] + (elapsedMS / 2500.f));
			axisLabels[0].color[3] = Math.min(1, axisLabels[0].color[3] + (elapsedMS / 2000.f));
			axisLabels[1].color[3] = Math.min(1, axisLabels[1].color[3] + (elapsedMS / 2000.f));
			resultNames[0].color[3] = Math.min(1, resultNames[0].color[3] + (elapsedMS / 2000.f));
			scoreStrings[0].color[3] = Math.min(1, scoreStrings[0].color[3] + (elapsedMS / 2000.f));
			timeStrings[0].color[3] = Math.min(1, timeStrings[0].color[3] + (elapsedMS / 2000.f));
			eloChangeStrings[0].color[3] = Math.min(1, eloChangeStrings[0].color[3] + (elapsedMS / 2000.f));
			resultNames[1].color[3] = Math.min(1, resultNames[1].color[3] + (elapsedMS / 2000.f));
			scoreStrings[1].color[3] = Math.min(1, scoreStrings[1].color[3] + (elapsedMS / 2000.f));
			timeStrings[1].color[3] = Math.min(1, timeStrings[1].color[3] + (elapsedMS / 2000.f));
			eloChangeStrings[1].color[3] = Math.min(1, eloChangeStrings[1].color[3] + (elapsedMS / 2000.f));
			
			rematchStrings[0].color[3] = Math.min(1, rematchStrings[0].color[3] + (elapsedMS / 2000.f));
			rematchStrings[1].color[3] = Math.min(1, rematchStrings[1].color[3] + (elapsedMS / 2000.f));
			rematchStrings[2].color[3] = Math.min(1, rematchStrings[2].color[3] + (elapsedMS / 2000.f));
			
			if(System.currentTimeMillis() - gameOverTime > 3000){
				buttons[0].color[3] = Math.min(0.8f, buttons[0].color[3] + (elapsedMS / 1000.f));
				buttons[1].color[3] = Math.min(0.8f, buttons[1].color[3] + (elapsedMS / 1000.f));
				buttonLabels[0].color[3] = Math.min(0.8f, buttonLabels[0].color[3] + (elapsedMS / 1000.f));
				buttonLabels[1].color[3] = Math.min(0.8f, buttonLabels[1].color[3] + (elapsedMS / 1000.f));
			}
						
			Graphics.addSprite(resultsBackground);
			Graphics.addLinesContainer(resultsFrame);
			Graphics.addLinesContainer(graphLines[0]);
			Graphics.addLinesContainer(graphLines[1]);
			Graphics.addString(resultsTitle);
			Graphics.addLinesContainer(graphLines[0]);
			Graphics.addLinesContainer(graphLines[1]);
			Graphics.addString(axisLabels[0]);
			Graphics.addString(axisLabels[1]);
			Graphics.addString(resultNames[0]);
			Graphics.addString(scoreStrings[0]);
			Graphics.addString(timeStrings[0]);
			Graphics.addString(resultNames[1]);
			Graphics.addString(scoreStrings[1]);
			Graphics.addString(timeStrings[1]);
			// ELO lines are shown only in online games.
			if(gameMode == 5){
				Graphics.addString(eloChangeStrings[0]);
				Graphics.addString(eloChangeStrings[1]);
			}
			Graphics.addSprite(buttons[0]);
			Graphics.addSprite(buttons[1]);
			Graphics.addString(buttonLabels[0]);
			Graphics.addString(buttonLabels[1]);
			
			// Rematch state: -1 is waiting, 1 is accepted, anything else is refused.
			if(gameMode == 6 || gameMode == 7){
				if(remoteRematchBt == -1){
					Graphics.addString(rematchStrings[0]);
				}else if(remoteRematchBt == 1){
					Graphics.addString(rematchStrings[1]);
				}else{
					Graphics.addString(rematchStrings[2]);
				}
			}
			if(gameMode == 5){
				if(remoteRematchNet == -1){
					Graphics.addString(rematchStrings[0]);
				}else if(remoteRematchNet == 1){
					Graphics.addString(rematchStrings[1]);
				}else{
					Graphics.addString(rematchStrings[2]);
				}
			}
		}
		
		// Both sides agreed. rematchInProgressBt is true only for this startGame call, so it swaps
		// the starting player. startGame resets both flags to -1, so this fires once.
		if(localRematchBt == 1 && remoteRematchBt == 1){
			StrikeFourAI.clearCache();
			rematchInProgressBt = true;
			startGame(gameMode);
			rematchInProgressBt = false;
		}
		if(localRematchNet == 1 && remoteRematchNet == 1){
			StrikeFourAI.clearCache();
			rematchInProgressNet = true;
			startGame(gameMode);
			// After startGame, the new online game is again stored as a provisional loss and
			// counted, and the banner is shown again.
			updateNetworkStats();
			headerDirty = true;
			rematchInProgressNet = false;
		}
	}
	
	/**
	 * When a game ends, computes the ELO changes (online), the scores, the think times and
	 * the move time graph, and reports achievements and leaderboard scores.
	 */
	private static void applyGameResult(){				
		// Online games only. The opponent's base rating is eloRating + opponentEloDelta, which
		// undoes the provisional loss stored by updateNetworkStats.
		if(gameMode == 5){
			double newelos[] = new double[2];
			
			if(gameResult == 0){
				// players[0] being human means the local player is blue, so a result of 0 is a
				// local win. gamesWon counts the opponent's wins.
				if(players[0] instanceof HumanPlayer){
					// This player has won
					newelos = computeElo(1, Run.elo + localEloDelta, eloRating + opponentEloDelta);
				}else{
					// The enemy has won
					newelos = computeElo(2, Run.elo + localEloDelta, eloRating + opponentEloDelta);
					gamesWon++;
				}
			}else if(gameResult == 1){
				if(players[0] instanceof HumanPlayer){
					// Enemy has won
					newelos = computeElo(2, Run.elo + localEloDelta, eloRating + opponentEloDelta);
					gamesWon++;
				}else{
					// Local player has won
					newelos = computeElo(1, Run.elo + localEloDelta, eloRating + opponentEloDelta);
				}
			}else{
				// Draw
				newelos = computeElo(0, Run.elo + localEloDelta, eloRating + opponentEloDelta);
			}
			
			double elodeltas[] = new double[2];
			elodeltas[0] = newelos[0] - (Run.elo + localEloDelta);
			elodeltas[1] = newelos[1] - (eloRating + opponentEloDelta);
			
			// A draw can still raise the lower-rated player's ELO, so draws never count as wins.
			// Example: a 1400 player drawing a 1600 player gains 20 × (0.5 - 0.24) ≈ 5.2.
			if(gameResult != -2){
				if(elodeltas[0] > 0)
					PolarisNet.updateAttribute("numWins", Run.gamesWon + 1);
			}
			
			// The final rating replaces the provisional loss written in updateNetworkStats.
			Run.elo = newelos[0];
			PolarisNet.updateAttribute("ELO", Run.elo);
			eloRating = newelos[1];
			
			if(players[0] instanceof HumanPlayer){
				String plusses;
				
				if(elodeltas[0] > 0)
					plusses = "+";
				else
					plusses = "";
				
				eloChangeStrings[0].setText("ELO: " + plusses + ((int)Math.round(elodeltas[0] * 10) / 10));

				if(elodeltas[1] > 0)
					plusses = "+";
				else
					plusses = "";
				
				eloChangeStrings[1].setText("ELO: " + plusses + ((int)Math.round(elodeltas[1] * 10) / 10));
				
				// The text columns follow colour, and column 0 is blue (player 0). Here the local
				// player is blue, so the local rating goes left.
				eloChangeStrings[0].setText("ELO: " + (int)newelos[0]);
				eloChangeStrings[1].setText("ELO: " + (int)newelos[1]);
			}else{
				String plusses;

				if(elodeltas[1] > 0)
					plusses = "+";
				else
					plusses = "";

				eloChangeStrings[0].setText("ELO: " + plusses + (((int)Math.round(elodeltas[1])) * 10 / 10));

				if(elodeltas[0] > 0)
					plusses = "+";
				else
					plusses = "";

				eloChangeStrings[1].setText("ELO: " + plusses + (((int)Math.round(elodeltas[0])) * 10 / 10));
				
				// Here the local player is red, so the opponent's new rating goes in the blue
				// column.
				eloChangeStrings[0].setText("ELO: " + (int)newelos[1]);
				eloChangeStrings[1].setText("ELO: " + (int)newelos[0]);
			}
			
			// Increments the opponent's game count. Run.gamesPlayed is not changed here.
			gamesPlayed++;
		
			HeyzapHelper.submitScore("tee", (int) Run.elo);
		}else{
			eloChangeStrings[0].setText("");
			eloChangeStrings[1].setText("");
		}
		
		// Cap the starting player's first move time at one second.
		if(startingPlayer == 0){
			// totalThinkMS is adjusted along with the entry, so it stays the sum of moveTimesMS.
			// Example: a 4200 ms first move becomes 1000 and the total drops by 3200.
			if(players[0].moveTimesMS[0] > 1000){
				players[0].totalThinkMS -= players[0].moveTimesMS[0];
				players[0].moveTimesMS[0] = 1000;
				players[0].totalThinkMS += players[0].moveTimesMS[0];
			}
		}else{
			if(players[1].moveTimesMS[0] > 1000){
				players[1].totalThinkMS -= players[1].moveTimesMS[0];
				players[1].moveTimesMS[0] = 1000;
				players[1].totalThinkMS += players[1].moveTimesMS[0];
			}
		}
		
		// Divisor per mode: 3.5 for mode 1, 2.7 for mode 2, 1.5 for mode 3, 0.9 for mode 4, and 2
		// for every other mode. A smaller divisor gives more points for the same play.
		float gameModeConstant = 2;
		if(gameMode == 1)
			gameModeConstant = 3.5f;
		if(gameMode == 2)
			gameModeConstant = 2.7f;
		if(gameMode == 3)
			gameModeConstant = 1.5f;
		if(gameMode == 4)
			gameModeConstant = 0.9f;
		// Winner: (empty cells + 10) / average move ms × 1000 / divisor × 100. Loser: filled cells
		// / average × 1000 / divisor × 10. A draw gives both filled cells × 15. The average is an
		// integer division, so a player with no moves throws and scores 0. Example: a mode 3 win
		// with 20 empty cells and a 2000 ms average gives 30 / 2000 × 1000 / 1.5 × 100 = 1000.
		if(gameResult == 0){
			try{
				scores[0] = (int)((float)(CoinBoard.getEmptyCount() + 10) / (players[0].totalThinkMS / players[0].moveCount) * 1000 / gameModeConstant * 100);
			}catch(Exception ex){
				scores[0] = 0;
			}
			try{
				scores[1] = (int)((float)CoinBoard.getFilledCount() / (players[1].totalThinkMS / players[1].moveCount) * 1000 / gameModeConstant * 10);
			}catch(Exception ex){
				scores[1] = 0;
			}
		}else if(gameResult == 1){
			try{
				scores[0] = (int)((float)(CoinBoard.getFilledCount()) / (players[0].totalThinkMS / players[0].moveCount) * 1000 / gameModeConstant * 10);
			}catch(Exception ex){
				scores[0] = 0;
			}
			try{
				scores[1] = (int)((float)(CoinBoard.getEmptyCount() + 10) / (players[1].totalThinkMS / players[1].moveCount) * 1000 / gameModeConstant * 100);
			}catch(Exception ex){
				scores[1] = 0;
			}
		}else{
			try{
				scores[0] = (int)((float)CoinBoard.getFilledCount() / (players[0].totalThinkMS / players[0].moveCount) * 1000 / gameModeConstant * 15);
			}catch(Exception ex){
				scores[0] = 0;
			}
			try{
				scores[1] = (int)((float)CoinBoard.getFilledCount() / (players[1].totalThinkMS / players[1].moveCount) * 1000 / gameModeConstant * 15);
			}catch(Exception ex){
				scores[1] = 0;
			}
		}
		scoreStrings[0].setText(Run.instance.getText(R.string.gameScore).toString() + ": " + scores[0]);
		scoreStrings[1].setText(Run.instance.getText(R.string.gameScore).toString() + ": " + scores[1]);
		
		int p0time = 0, p1time = 0;

		try{
			// Average ms divided by 100 truncates to tenths of a second. The division by 10 below
			// adds one decimal. Example: a 2345 ms average shows as 2.3s.
			p0time = ((players[0].totalThinkMS / players[0].moveCount) / 100);
		}catch(Exception ex){
			p0time = 0;
		}		
		try{
			p1time = (players[1].totalThinkMS / players[1].moveCount) / 100;
		}catch(Exception ex){
			p1time = 0;
		}
		
		float p0timef = p0time / 10.f;
		float p1timef = p1time / 10.f;
		
		timeStrings[0].setText(Run.instance.getText(R.string.gameTime).toString() + ": " + p0timef + "s");
		timeStrings[1].setText(Run.instance.getText(R.string.gameTime).toString() + ": " + p1timef + "s");
		
		int maxMS = 0;
		for(int t = 0; t < players[0].moveCount; t++){
			if(players[0].moveTimesMS[t] > maxMS)
				maxMS = players[0].moveTimesMS[t];
		}

		for(int t = 0; t < players[1].moveCount; t++){
			if(players[1].moveTimesMS[t] > maxMS)
				maxMS = players[1].moveTimesMS[t];
		}
		
		// The graph top is the longest move rounded up to an even whole second, so the half label
		// is also whole. Example: a 4300 ms longest move gives the labels 6s and 3s.
		double maxS = Math.ceil(maxMS / 1000.f);
		if(maxS % 2 != 0)
			maxS += 1;
		maxMS = (int)(maxS * 1000);
		
		axisLabels[0].setText("" + ((int)maxS) + "s");
		axisLabels[1].setText("" + ((int)(maxS / 2.f)) + "s");
				
		int numXAxis = players[0].moveCount + players[1].moveCount;
		float yAxisPixelsPerMs = (150 * Graphics.deviceResolutionFactor) / maxMS;
		// The width left after 65 units is split evenly over all moves of both players.
		float xAxisPixelsPerCoin = (Graphics.getScreenWidth() - (65 * Graphics.deviceResolutionFactor)) / numXAxis;
				
		for(int t = 0; t < players[0].moveCount - 1; t++){
			int coinPos = 0;
			// Moves alternate, so each player's points are two slots apart. The player who did not
			// start shifts by one slot so the two lines interleave. Each segment joins move t to
			// move t + 1, so a player with a single move draws no line.
			if(startingPlayer != 0)
				coinPos++;
			coinPos += t * 2;
			// y grows downward inside the graph: 150 units is a zero-length move and 0 is maxMS.
			graphLines[0].addLine(coinPos * xAxisPixelsPerCoin, 150 * Graphics.deviceResolutionFactor - players[0].moveTimesMS[t] * yAxisPixelsPerMs, (coinPos + 2) * xAxisPixelsPerCoin, 150 * Graphics.deviceResolutionFactor - players[0].moveTimesMS[t + 1] * yAxisPixelsPerMs);
		}
		
		for(int t = 0; t < players[1].moveCount - 1; t++){
			int coinPos = 0;
			if(startingPlayer != 1)
				coinPos++;
			coinPos += t * 2;
			graphLines[1].addLine(coinPos * xAxisPixelsPerCoin, 150 * Graphics.deviceResolutionFactor - players[1].moveTimesMS[t] * yAxisPixelsPerMs, (coinPos + 2) * xAxisPixelsPerCoin, 150 * Graphics.deviceResolutionFactor - players[1].moveTimesMS[t + 1] * yAxisPixelsPerMs);
		}
		
		// Achievements are granted only when player 0 wins, and player 0 is the human in modes 1
		// to 4.
		if(gameResult == 0){
			// Player 0 has won. Unlock any achievements
			if(gameMode == 1)
				HeyzapHelper.incrementAchievement("35i", 25);
			if(gameMode == 2)
				HeyzapHelper.incrementAchievement("35z", 50);
			if(gameMode == 3)
				HeyzapHelper.unlockAchievement("35u");
			if(gameMode == 4)
				HeyzapHelper.unlockAchievement("352");
			if(gameMode == 1 || gameMode == 2 || gameMode == 3 || gameMode == 4)
				HeyzapHelper.incrementAchievement("3pS", 10);
			
			if((gameMode == 1 || gameMode == 2 || gameMode == 3 || gameMode == 4) &&
			   players[0].moveCount <= 10)
				HeyzapHelper.unlockAchievement("3pp");
			if(gameMode == 1 && players[0].totalThinkMS / players[0].moveCount <= 2000)
				HeyzapHelper.unlockAchievement("35k");
			if(gameMode == 2 && players[0].totalThinkMS / players[0].moveCount <= 3000)
				HeyzapHelper.unlockAchievement("354");
			if(gameMode == 3 && players[0].totalThinkMS / players[0].moveCount <= 4000)
				HeyzapHelper.unlockAchievement("3pN");
			
			if((gameMode == 2 || gameMode == 3 || gameMode == 4) && scores[0] >= 500)
				HeyzapHelper.unlockAchievement("3pK");
				
		}else if(gameResult == -2){
			// Game was a draw. Unlock some achievements
			if(gameMode == 3)
				HeyzapHelper.unlockAchievement("3pG");
			if(gameMode == 4)
				HeyzapHelper.unlockAchievement("3jf");
		}

		// Leaderboard scores are sent for modes 1 to 4 whatever the result.
		if(gameMode == 1)
			HeyzapHelper.submitScore("tB3", scores[0]);
		if(gameMode == 2)
			HeyzapHelper.submitScore("tBi", scores[0]);
		if(gameMode == 3)
			HeyzapHelper.submitScore("tBz", scores[0]);
		if(gameMode == 4)
			HeyzapHelper.submitScore("tBu", scores[0]);
		if(gameMode == 1 || gameMode == 2 || gameMode == 3 || gameMode == 4)
			HeyzapHelper.incrementAchievement("3po", 4);
	}
	
	/**
	 * During a game, posts message 3 to the activity's handler. Once the game is over,
	 * marks the Bluetooth rematch as refused.
	 */
	public static synchronized void requestRematch(){
		// While the game runs, the request goes to the activity's handler as message 3. After the
		// game, both sides are marked as refusing and the rematch button turns red.
		if(gameResult == -1){
			Message msg = Run.instance.messageHandler.obtainMessage(3);
			Run.instance.messageHandler.sendMessage(msg);
		}else{
			remoteRematchBt = 0;
			localRematchBt = 0;
			buttons[0].color[1] = buttons[0].color[2] = 0.6f;
			buttons[0].color[0] = 1;
		}
	}
	
	/**
	 * Responsible for processing a received Bluetooth message.
	 *  
	 * @param message Message received from remote player.
	 */
	public static synchronized void onBluetoothMessage(GenericMessage message){
		switch(message.getOpcode()){
		case 4096:
			// Rematch answer
			if(message.getSize() > 0){
				// A short of 1 accepts and any other value refuses. Empty messages are ignored.
				if(message.getShort() == 1)
					remoteRematchBt = 1;
				else
					remoteRematchBt = 0;
			}
			break;
		case 4097:
			// Column selected by the opponent
			if(message.getSize() > 0){
				// Goes to whichever player is remote. With no RemotePlayer the selection is
				// dropped.
				if(players[0] instanceof RemotePlayer){
					((RemotePlayer)players[0]).receiveSelection(message.getShort());
				}
				else if(players[1] instanceof RemotePlayer){
					((RemotePlayer)players[1]).receiveSelection(message.getShort());
				}
			}
			break;
		case 4098:
			// Move made by the opponent
			if(message.getSize() > 0){
				// Java evaluates arguments left to right, so the column short is read before the
				// int move time.
				if(players[0] instanceof RemotePlayer){
					((RemotePlayer)players[0]).receiveMove(message.getShort(), message.getInt());
				}
				else if(players[1] instanceof RemotePlayer){
					((RemotePlayer)players[1]).receiveMove(message.getShort(), message.getInt());
				}
			}

			if(Run.serviceBound){
				try{
					if(players[0] instanceof RemotePlayer){
						// The remote side is blue, so the local player is red and gets the red
						// turn icon.
						Run.strikeFourService.showNotification(R.drawable.notification_red_turn, 
								Run.instance.getText(R.string.notificationYourTurnLong).toString(), 
								Run.instance.getText(R.string.notificationBluetooth).toString(), 
								Run.instance.getText(R.string.notificationYourTurnShort).toString(), false);
					}else{
						Run.strikeFourService.showNotification(R.drawable.notification_blue_turn, 
								Run.instance.getText(R.string.notificationYourTurnLong).toString(), 
								Run.instance.getText(R.string.notificationBluetooth).toString(), 
								Run.instance.getText(R.string.notificationYourTurnShort).toString(), false);
					}
				}catch(Exception ex){
				}
			}
			break;
		}
	}
	
	/**
	 * During a game, posts message 4 to the activity's handler. Once the game is over,
	 * marks the online rematch as refused.
	 */
	public static synchronized void requestNetRematch(){
		if(gameResult == -1){
			Message msg = Run.instance.messageHandler.obtainMessage(4);
			Run.instance.messageHandler.sendMessage(msg);
		}else{
			localRematchNet = 0;
			remoteRematchNet = 0;
			buttons[0].color[1] = buttons[0].color[2] = 0.6f;
			buttons[0].color[0] = 1;
		}
	}
	
	/**
	 * Responsible for processing a received Networking message.
	 * 
	 * @param message Message received from remote player.
	 */
	public static synchronized void onNetworkMessage(GenericMessage message){
		switch(message.getOpcode()){
		case MatchmakerMessage.Sv_GameAborted:
			// Opponent left: the local player wins if the game was still running.
			if(gameResult == -1){
				if(localPlayerId == 1)
					gameResult = 0;
				else
					gameResult = 1;
				
				Audio.play(R.raw.gameover);
				gameOverTime = System.currentTimeMillis();
	
				applyGameResult();
				
				// The rematch is refused in both branches, since the opponent has left.
				remoteRematchNet = 0;
				localRematchNet = 0;
				buttons[0].color[1] = buttons[0].color[2] = 0.6f;
				buttons[0].color[0] = 1;
			}else{
				remoteRematchNet = 0;
				localRematchNet = 0;
				buttons[0].color[1] = buttons[0].color[2] = 0.6f;
				buttons[0].color[0] = 1;
			}
			
			if(Run.serviceBound){
				try{
					Run.strikeFourService.cancelNotification();
				}catch(Exception ex){
				}
			}
			
			break;
		case 4096:
			// Rematch answer
			if(message.getSize() > 0){
				if(message.getShort() == 1)
					remoteRematchNet = 1;
				else
					remoteRematchNet = 0;
			}
			break;
		case 4097:
			// Column selected by the opponent
			if(message.getSize() > 0){
				short pos = message.getShort();
				
				if(players[0] instanceof NetworkPlayer){
					((NetworkPlayer)players[0]).receiveSelection(pos);
				}
				else if(players[1] instanceof NetworkPlayer){
					((NetworkPlayer)players[1]).receiveSelection(pos);
				}
			}
			break;
		case 4098:
			// Move made by the opponent
			if(message.getSize() > 0){
				short pos = message.getShort();
				int moveTime = message.getInt();
				
				if(players[0] instanceof NetworkPlayer){
					((NetworkPlayer)players[0]).receiveMove(pos, moveTime);
				}
				else if(players[1] instanceof NetworkPlayer){
					((NetworkPlayer)players[1]).receiveMove(pos, moveTime);
				}
				
				if(Run.serviceBound){
					try{
						if(players[0] instanceof NetworkPlayer){
							Run.strikeFourService.showNotification(R.drawable.notification_red_turn, 
									Run.instance.getText(R.string.notificationYourTurnLong).toString(), 
									Run.instance.getText(R.string.notificationOnline).toString(), 
									Run.instance.getText(R.string.notificationYourTurnShort).toString(), false);
						}else{
							Run.strikeFourService.showNotification(R.drawable.notification_blue_turn, 
									Run.instance.getText(R.string.notificationYourTurnLong).toString(), 
									Run.instance.getText(R.string.notificationOnline).toString(), 
									Run.instance.getText(R.string.notificationYourTurnShort).toString(), false);
						}
					}catch(Exception ex){
					}
				}
				
				// Stored three seconds ahead, and drawFrame measures the next local deadline from
				// it.
				lastRemoteMoveTime = System.currentTimeMillis() + 3000;
			}
			break;
		}
	}
	
	/**
	 * Updates the game and draws one frame.
	 * 
	 * @param gl OpenGL object for performing GL calls.
	 */
	public static synchronized void drawFrame(GL10 gl){
		// Rebuilds before anything below reads the banner.
		if(headerDirty)
			updateHeader();
		
		// Online turn timed out while waiting for a move (state 1).
		if (gameResult == -1 && gameMode == 5 && players[currentPlayer].state == 1){
			// The local human loses on its own deadline. A NetworkPlayer past its deadline loses
			// only while netConnected is true and no remote activity has been seen for three
			// seconds.
			if(System.currentTimeMillis() > turnDeadlineMillis) { 
				if (players[currentPlayer] instanceof HumanPlayer) {
					// currentPlayer is the side that ran out of time, so the other colour wins.
					if(currentPlayer == 0)
						gameResult = 1;
					else
						gameResult = 0;
					
					Audio.play(R.raw.gameover);
					gameOverTime = System.currentTimeMillis();
		
					applyGameResult();
					
					remoteRematchNet = 0;
					localRematchNet = 0;
					buttons[0].color[1] = buttons[0].color[2] = 0.6f;
					buttons[0].color[0] = 1;
				}else if (players[currentPlayer] instanceof NetworkPlayer) {
					if(netConnected && System.currentTimeMillis() - lastRemoteActivity >= 3000) {						
						if(currentPlayer == 0)
							gameResult = 1;
						else
							gameResult = 0;
						
						Audio.play(R.raw.gameover);
						gameOverTime = System.currentTimeMillis();
			
						applyGameResult();
						
						remoteRematchNet = 0;
						localRematchNet = 0;
						buttons[0].color[1] = buttons[0].color[2] = 0.6f;
						buttons[0].color[0] = 1;
					}
				}
			}
		}
		
		// Move finished (state 3): check for a winner or pass the turn.
		if(gameResult == -1 && players[currentPlayer].state == 3 && (gameMode != 5 || PolarisNet.getWriteQueueLength() <= 0)){
			// In online games this step waits until the outgoing write queue is empty. The last
			// move's packet therefore leaves before the turn passes or the game ends.
			gameResult = CoinBoard.findWinningColor();
			if(gameResult == -1){
				currentPlayer = 1 - currentPlayer;
				if(gameMode == 5){
					// A remote turn gets 30 seconds.
					if(players[currentPlayer] instanceof NetworkPlayer)
						turnDeadlineMillis = System.currentTimeMillis() + 30000;
					if(players[currentPlayer] instanceof HumanPlayer){
						// Deadline for the local turn counts from lastRemoteMoveTime, the move's
						// receipt plus 3 s. If the turn passes within 6 s of receipt (now -
						// lastRemoteMoveTime < 3000), the player gets a full 20 s from now.
						// Otherwise the deadline is receipt + 23 s. Example: a move received at t
						// = 0 and passed on at t = 2 s gives a 22 s deadline. Passed on at t = 10
						// s, it gives 23 s, leaving 13 s.
						if(System.currentTimeMillis() - lastRemoteMoveTime < 3000)
							turnDeadlineMillis = System.currentTimeMillis() + 20000;
						else
							turnDeadlineMillis = lastRemoteMoveTime + 20000;
					}
				}
				players[currentPlayer].startTurn();
			}else{
				Audio.play(R.raw.gameover);
				gameOverTime = System.currentTimeMillis();
	
				applyGameResult();
				
				if(Run.serviceBound){
					try{
						Run.strikeFourService.cancelNotification();
					}catch(Exception ex){
					}
				}
			}
		}
		
		// A move was just made (state 2).
		if(players[currentPlayer].state == 2){
			// Tell the opponent about the move, once.
			if(!turnNotified && players[1 - currentPlayer] instanceof AiPlayer){
				((AiPlayer)players[1 - currentPlayer]).chooseMove();
			}

			// Sends the column and the last moveTimesMS entry, which is the move just made.
			if(!turnNotified && players[1 - currentPlayer] instanceof RemotePlayer){
				((RemotePlayer)players[1 - currentPlayer]).sendMove(players[currentPlayer].selectedColumn,
						players[currentPlayer].moveTimesMS[players[currentPlayer].moveCount - 1]);
				
				if(Run.serviceBound){
					try{
						if(currentPlayer == 0){
							Run.strikeFourService.showNotification(R.drawable.notification_red_turn, 
									Run.instance.getText(R.string.notificationOpponentTurnLong).toString(), 
									Run.instance.getText(R.string.notificationBluetooth).toString(), 
									Run.instance.getText(R.string.notificationOpponentTurnShort).toString(), false);
						}else{
							Run.strikeFourService.showNotification(R.drawable.notification_blue_turn, 
									Run.instance.getText(R.string.notificationOpponentTurnLong).toString(), 
									Run.instance.getText(R.string.notificationBluetooth).toString(), 
									Run.instance.getText(R.string.notificationOpponentTurnShort).toString(), false);
						}
					}catch(Exception ex){
					}
				}
			}

			if(!turnNotified && players[1 - currentPlayer] instanceof NetworkPlayer){
				((NetworkPlayer)players[1 - currentPlayer]).sendMove(players[currentPlayer].selectedColumn,
						players[currentPlayer].moveTimesMS[players[currentPlayer].moveCount - 1]);
				
				if(Run.serviceBound){
					try{
						if(currentPlayer == 0){
							Run.strikeFourService.showNotification(R.drawable.notification_red_turn, 
									Run.instance.getText(R.string.notificationOpponentTurnLong).toString(), 
									Run.instance.getText(R.string.notificationOnline).toString(), 
									Run.instance.getText(R.string.notificationOpponentTurnShort).toString(), false);
						}else{
							Run.strikeFourService.showNotification(R.drawable.notification_blue_turn, 
									Run.instance.getText(R.string.notificationOpponentTurnLong).toString(), 
									Run.instance.getText(R.string.notificationOnline).toString(), 
									Run.instance.getText(R.string.notificationOpponentTurnShort).toString(), false);
						}
					}catch(Exception ex){
					}
				}
			}
			// State 2 lasts several frames. turnNotified makes the AI, remote or network notice go
			// out once per move, and it resets when the state leaves 2.
			turnNotified = true;
		}else
			turnNotified = false;
		
		// Get elapsed time from previous frame.
		int elapsedMS = Graphics.clearScene();
		totalElapsed += elapsedMS;
		
		// Call update() on players.
		players[0].update(elapsedMS);
		players[1].update(elapsedMS);
		
		// Update gear animations.
		if(quickAnimations)
			GearAnimation.update(elapsedMS * 2);
		else
			GearAnimation.update(elapsedMS);
		
		// Update coin board animations.
		CoinBoard.update(elapsedMS);
		
		// Update rain and drops.
		RainEffect.updateDrops(elapsedMS);
		
		// Draw background.
		Graphics.addSprite(background);
		if(gameResult == -1)
			RainEffect.drawDrops();
		GearAnimation.addToScene();
		Graphics.addSprite(footerBar);
		
		// Draw coin board.
		CoinBoard.addSpritesToScene();
		// Draw background overlay.
		if(backgroundOverlay.color[3] > 0){
			// Fades from 1, set in startGame, to zero over one second.
			backgroundOverlay.color[3] -= elapsedMS / 1000.f;
			Graphics.addSprite(backgroundOverlay);
		}
		
		if(gameResult != -1)
			updateResultsAnimation(elapsedMS);
		
		if(showingBanner){
			fadeHeaderBanner(elapsedMS);
		}
		
		if(gameResult == -1){
			turnStrings[currentPlayer].color[3] = Math.min(1, turnStrings[currentPlayer].color[3] + (elapsedMS / 600.f));
			turnStrings[1 - currentPlayer].color[3] = Math.max(0, turnStrings[1 - currentPlayer].color[3] - (elapsedMS / 600.f));
		}
		
		if(turnStrings[0].color[3] > 0)
			Graphics.addString(turnStrings[0]);
		if(turnStrings[1].color[3] > 0)
			Graphics.addString(turnStrings[1]);
		
		// Draw a countdown if the user is playing an Online game.
		if(!showingBanner && gameResult == -1 && gameMode == 5 && players[currentPlayer].state == 1 && players[currentPlayer] instanceof HumanPlayer){
			timerString.color[3] = Math.min(1, timerString.color[3] + (elapsedMS / 600.f));

			// Seconds left are rounded up, so 12.3 s shows 13. Text and sound are redone only when
			// this number changes.
			if(displayedSeconds != (int)Math.ceil((turnDeadlineMillis - System.currentTimeMillis()) / 1000.f)){
				displayedSeconds = (int)Math.ceil((turnDeadlineMillis - System.currentTimeMillis()) / 1000.f);
				
				if(displayedSeconds < 0){
					displayedSeconds = 0;
				}

				// Red rises from 0 at 10 s to 1 at 0 s, and green rises from 0 at 10 s to 1 at 20
				// s. Example: 15 s gives green 0.5, and 5 s gives red 0.5.
				timerString.color[0] = Math.max(0, (10 - displayedSeconds) / 10.f);
				timerString.color[1] = Math.max(0, (displayedSeconds - 10) / 10.f);
				
				timerString.setText(Run.instance.getText(R.string.gameTimeLeft).toString() + ": " + displayedSeconds + "s");
				
				// The tick plays once per change of number, so once a second from 7 down to 0.
				// Once the count is clamped at 0 it no longer changes and the tick stops.
				if(displayedSeconds <= 7){
					Audio.playVolume(R.raw.timer, 0.5f);
				}
			}
		}else
			timerString.color[3] = Math.max(0, timerString.color[3] - (elapsedMS / 600.f));
		
		if(timerString.color[3] > 0){
			Graphics.addString(timerString);
		}
		
		if(Audio.isSoundEnabled())
			Graphics.addSprite(soundIcons[0]);
		else
			Graphics.addSprite(soundIcons[1]);
		if(quickAnimations)
			Graphics.addSprite(animationIcons[0]);
		else
			Graphics.addSprite(animationIcons[1]);
	}

	/**
	 * Handles touch events when touchscreen is pressed, released or moved.
	 * 
	 * @param event MotionEvent object, containing information about position and time.
	 * @return true if action was handled, false otherwise.
	 */
	public static boolean handleTouch(MotionEvent event){
		// Result buttons respond only four seconds after the game ends, one second after they
		// start fading in.
		if(gameResult != -1 && System.currentTimeMillis() - gameOverTime > 4000){
			// The tint is rebuilt on every event: green once the local side asked for a rematch,
			// red once the remote side refused. The refusal check runs later, so it wins.
			buttons[0].color[0] = buttons[0].color[1] = buttons[0].color[2] = 1.f;
			buttons[1].color[0] = buttons[1].color[1] = buttons[1].color[2] = 1.f;
			if((gameMode == 6 || gameMode == 7) && localRematchBt == 1){
				buttons[0].color[2] = 0.6f;
				buttons[0].color[0] = 0.6f;
				buttons[0].color[1] = 1;
			}
			if((gameMode == 6 || gameMode == 7) && remoteRematchBt == 0){
				buttons[0].color[2] = 0.6f;
				buttons[0].color[1] = 0.6f;
				buttons[0].color[0] = 1;
			}
			if(gameMode == 5 && localRematchNet == 1){
				buttons[0].color[2] = 0.6f;
				buttons[0].color[0] = 0.6f;
				buttons[0].color[1] = 1;
			}
			if(gameMode == 5 && remoteRematchNet == 0){
				buttons[0].color[2] = 0.6f;
				buttons[0].color[1] = 0.6f;
				buttons[0].color[0] = 1;
			}
			
			// Pressing or dragging over a button darkens green and blue by 30 percent and consumes
			// the event.
			if(event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE){
				if(buttons[0].boxPointCollision(event.getX(), event.getY())){
					buttons[0].color[1] *= 0.7f;
					buttons[0].color[2] *= 0.7f;

					Audio.play(R.raw.click);
					Audio.lock(R.raw.click);
					return true;
				}else if(buttons[1].boxPointCollision(event.getX(), event.getY())){
					buttons[1].color[1] *= 0.7f;
					buttons[1].color[2] *= 0.7f;
					
					Audio.play(R.raw.click);
					Audio.lock(R.raw.click);
					return true;
				}
			}
			if(event.getAction() == MotionEvent.ACTION_UP){
				Audio.unlock(R.raw.click);
				if(buttons[0].boxPointCollision(event.getX(), event.getY())){
					// Rematch in Bluetooth mode or local vs AI
					if(gameMode == 6 || gameMode == 7){
						// The -1 check sends the accept packet only once per game.
						if(localRematchBt == -1){
							OutgoingMessage outPack = new OutgoingMessage((short) 4096);
							outPack.putShort((short) 1);
							PolarisBluetooth.sendPacket(outPack);
							localRematchBt = 1;
							buttons[0].color[2] = 0.6f;
							buttons[0].color[0] = 0.6f;
							buttons[0].color[1] = 1;
						}
					}else if(gameMode == 5){
						if(localRematchNet == -1){
							OutgoingMessage outPack = new OutgoingMessage((short) 4096);
							outPack.putShort((short) 1);
							PolarisNet.sendPacket(outPack);
							localRematchNet = 1;
							buttons[0].color[2] = 0.6f;
							buttons[0].color[0] = 0.6f;
							buttons[0].color[1] = 1;
						}
					}
					else{
						// Start a new game and reset animations.
						startGame(gameMode);
					}
					return true;
				}else if(buttons[1].boxPointCollision(event.getX(), event.getY())){
					// The menu button takes the back-key path. event is null, which handleKeyEvent
					// never reads.
					return handleKeyEvent(KeyEvent.KEYCODE_BACK, null);
				}
			}
		}
		
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			if(soundIcons[0].boxPointCollision(event.getX(), event.getY()))
				soundToggleHeld = true;
			else
				soundToggleHeld = false;
		}
		// The toggle fires on release only if the press began on the sound icon.
		if(event.getAction() == MotionEvent.ACTION_UP && soundToggleHeld){
			// Stores the inverted setting before toggling, so the saved value matches the new
			// state.
			boolean newsoundval = Audio.isSoundEnabled() ? false : true;

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Run.appContext);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("preferences_sfx", newsoundval);
			editor.commit();
				
			if(Audio.isSoundEnabled()){
				Audio.disableSound();
			}else{
				Audio.enableSound();
			}
		}else{
			// The animation icon and the board are checked only when the sound toggle did not fire
			// on this event.
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				if(animationIcons[0].boxPointCollision(event.getX(), event.getY()))
					animationToggleHeld = true;
				else
					animationToggleHeld = false;
			}
			if(event.getAction() == MotionEvent.ACTION_UP && animationToggleHeld){
				quickAnimations = quickAnimations ? false : true;

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Run.appContext);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("preferences_quickanimations", quickAnimations);
				editor.commit();
			}else if(gameResult == -1){
				if(players[0] instanceof HumanPlayer){
					int prevSel = players[0].selectedColumn;
					((HumanPlayer)players[0]).handleTouch(event);
					// A changed column is sent to the opponent. The casts rely on startGame: in
					// modes 6 and 7 the other player is a RemotePlayer, and in mode 5 a
					// NetworkPlayer.
					if(gameMode == 6 || gameMode == 7)
						if(prevSel != players[0].selectedColumn)
							((RemotePlayer)players[1]).sendSelection(players[0].selectedColumn);
					if(gameMode == 5)
						if(prevSel != players[0].selectedColumn)
							((NetworkPlayer)players[1]).sendSelection(players[0].selectedColumn);
				}
				if(players[1] instanceof HumanPlayer){
					int prevSel = players[1].selectedColumn;
					((HumanPlayer)players[1]).handleTouch(event);
					if(gameMode == 6 || gameMode == 7)
						if(prevSel != players[1].selectedColumn)
							((RemotePlayer)players[0]).sendSelection(players[1].selectedColumn);
					if(gameMode == 5)
						if(prevSel != players[1].selectedColumn)
							((NetworkPlayer)players[0]).sendSelection(players[1].selectedColumn);
				}
			}
		}

		// Always reports the event as handled.
		return true;
	}
	
	/**
	 * Handles key events. The back key leaves the game and returns to the menus.
	 * 
	 * @param keyCode int representing the key, such as KeyEvent.KEYCODE_BACK.
	 * @param event KeyEvent with event details such as event type (down or up).
	 * @return true if key was handled, false otherwise.
	 */
	public static boolean handleKeyEvent(int keyCode, KeyEvent event){
		boolean consumed = false;

		if(keyCode == KeyEvent.KEYCODE_BACK){
			// Mode 0 skips cancelling the notification. Any exception from the cancel is ignored.
			if(gameMode != 0){
				try{
					Run.strikeFourService.cancelNotification();
				}catch(Exception ex){
				}
			}
			
			StrikeFourAI.clearCache();

			// The default return is the start menu. Bluetooth games go to the main menu after
			// disconnecting, and online games go to matchmaking after sending Cl_ResetState.
			Main.setGameState(0);
			MenuManager.currentMenu = MenuManager.START_MENU;

			if(gameMode == 6 || gameMode == 7){
				PolarisBluetooth.disconnect();
				MenuManager.currentMenu = MenuManager.MAIN_MENU;
			}
			
			if(gameMode == 5){
				PolarisNet.sendPacket(new OutgoingMessage(MatchmakerMessage.Cl_ResetState));
				MenuManager.currentMenu = MenuManager.MATCHMAKING_MENU;
			}

			MenuManager.previousMenu = -1;

			Run.hideAds();

			StartMenu.layoutElements();

			MainMenuScreen.layout();

			MatchmakingScreen.layout();

			consumed = true;
		}

		return consumed;
	}

	/**
	 * Starts a new game, with the selected players. This method resets current game,
	 * so make sure to save any pending information before calling it.
	 * 
	 * Player 0 starts, except in a Bluetooth or online rematch, where the player who did
	 * not start the previous game starts.
	 * 
	 * This method must be called only after the class has been initialized, otherwise
	 * exceptions will be thrown.
	 * 
	 * @param gameMode 0 for two local players, 1 to 4 against the AI (easy, medium, hard,
	 *                 insane), 5 for online, 6 and 7 for Bluetooth with the local player as
	 *                 player 0 or player 1.
	 */
	public static synchronized void startGame(int gameMode){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Run.appContext);
		// Read on every start, so a changed setting applies to the next game.
		quickAnimations = prefs.getBoolean("preferences_quickanimations", false);
		
		CoinBoard.resetBoard();

		backgroundOverlay.color[3] = 1;
		
		background.color[0] = background.color[1] = background.color[2] = background.color[3] = 1;
		timerString.color[3] = 0;
		
		// Cleared before players are made, so drawFrame's turn logic sees a running game.
		gameResult = -1;
		
		// Create AI or Human players depending on options selected by user.
		GameScreen.gameMode = gameMode;
		switch(gameMode){
		case 0:
			// Player 0 is blue, and player 1 is red.
			players[0] = new HumanPlayer(0, 0);
			players[1] = new HumanPlayer(1, 1);
			currentPlayer = 0;
			players[currentPlayer].startTurn();
			break;
		case 1:
			players[0] = new HumanPlayer(0, 0);
			players[1] = new AiPlayer(1, 0, 1);
			currentPlayer = 0;
			players[currentPlayer].startTurn();
			break;
		case 2:
			players[0] = new HumanPlayer(0, 0);
			players[1] = new AiPlayer(1, 1, 1);
			currentPlayer = 0;
			players[currentPlayer].startTurn();
			break;
		case 3:
			players[0] = new HumanPlayer(0, 0);
			players[1] = new AiPlayer(1, 2, 1);
			currentPlayer = 0;
			players[currentPlayer].startTurn();
			break;
		case 4:
			players[0] = new HumanPlayer(0, 0);
			players[1] = new AiPlayer(1, 3, 1);
			currentPlayer = 0;
			players[currentPlayer].startTurn();
			break;
		case 6:
			players[0] = new HumanPlayer(0, 0);
			players[1] = new RemotePlayer(1, 1);
			// currentPlayer still holds the player who made the final move, since the turn is not
			// passed once a result is found. So on a rematch the other player starts.
			if(!rematchInProgressBt)
				currentPlayer = 0;
			else
				currentPlayer = 1 - currentPlayer;
			players[currentPlayer].startTurn();
			break;
		case 7:
			players[0] = new RemotePlayer(0, 0);
			players[1] = new HumanPlayer(1, 1);
			if(!rematchInProgressBt)
				currentPlayer = 0;
			else
				currentPlayer = 1 - currentPlayer;
			players[currentPlayer].startTurn();
			break;
		case 5:
			if(localPlayerId == 1){
				players[0] = new HumanPlayer(0, 0);
				players[1] = new NetworkPlayer(1, 1);
			}else{
				players[0] = new NetworkPlayer(0, 0);
				players[1] = new HumanPlayer(1, 1);
			}

			if(!rematchInProgressNet)
				currentPlayer = 0;
			else
				currentPlayer = 1 - currentPlayer;
			
			// At the start the local human gets 20 seconds and the network player 30.
			if(players[currentPlayer] instanceof NetworkPlayer)
				turnDeadlineMillis = System.currentTimeMillis() + 30000;
			if(players[currentPlayer] instanceof HumanPlayer)
				turnDeadlineMillis = System.currentTimeMillis() + 20000;
			
			players[currentPlayer].startTurn();
			break;
		}
		
		startingPlayer = currentPlayer;
		
		if(currentPlayer == 0)
			GearAnimation.engage();
		else
			GearAnimation.stop();
		
		if(gameMode == 0){
			turnStrings[0].setText(Run.instance.getText(R.string.gameBlueTurn).toString());
			turnStrings[1].setText(Run.instance.getText(R.string.gameRedTurn).toString());
			resultStrings[0].setText(Run.instance.getText(R.string.gameBlueWin).toString());
			resultStrings[1].setText(Run.instance.getText(R.string.gameRedWin).toString());
		}else if(gameMode == 5){
			// Placeholders. updateHeader puts in the opponent's name once the profile
			// arrives.
			turnStrings[0].setText(Run.instance.getText(R.string.gameYourTurn).toString());
			turnStrings[1].setText(Run.instance.getText(R.string.gameYourTurn).toString());
			resultStrings[0].setText(Run.instance.getText(R.string.gameYouWin).toString());
			resultStrings[1].setText(Run.instance.getText(R.string.gameYouWin).toString());
		}else if(gameMode == 6){
			String remoteDeviceName = PolarisBluetooth.getRemoteDeviceName();
			// Names over 10 characters are cut to 7 plus "...", 10 in all. Example: ABCDEFGHIJK
			// becomes ABCDEFG....
			if(remoteDeviceName.length() > 10)
				remoteDeviceName = remoteDeviceName.substring(0, 7) + "...";
			turnStrings[0].setText(Run.instance.getText(R.string.gameYourTurn).toString());
			turnStrings[1].setText(remoteDeviceName + Run.instance.getText(R.string.gameNameTurn).toString());
			resultStrings[0].setText(Run.instance.getText(R.string.gameYouWin).toString());
			resultStrings[1].setText(remoteDeviceName + " " + Run.instance.getText(R.string.gameNameWin).toString());
		}else if(gameMode == 7){
			String remoteDeviceName = PolarisBluetooth.getRemoteDeviceName();
			if(remoteDeviceName.length() > 10)
				remoteDeviceName = remoteDeviceName.substring(0, 7) + "...";
			turnStrings[1].setText(Run.instance.getText(R.string.gameYourTurn).toString());
			turnStrings[0].setText(remoteDeviceName + Run.instance.getText(R.string.gameNameTurn).toString());
			resultStrings[1].setText(Run.instance.getText(R.string.gameYouWin).toString());
			resultStrings[0].setText(remoteDeviceName + " " + Run.instance.getText(R.string.gameNameWin).toString());
		}else{
			// Show the turn notification for games against the AI.
			if(Run.serviceBound){
				try{
					Run.strikeFourService.showNotification(R.drawable.notification_blue_turn, 
							Run.instance.getText(R.string.notificationYourTurnLong).toString(), 
							Run.instance.getText(R.string.notificationVsAI).toString(), 
							Run.instance.getText(R.string.notificationYourTurnShort).toString(), true);
				}catch(Exception ex){
				}
			}

			turnStrings[0].setText(Run.instance.getText(R.string.gameYourTurn).toString());
			turnStrings[1].setText(Run.instance.getText(R.string.gameAITurn).toString());
			resultStrings[0].setText(Run.instance.getText(R.string.gameYouWin).toString());
			resultStrings[1].setText(Run.instance.getText(R.string.gameAIWin).toString());
		}
		resultStrings[2].setText(Run.instance.getText(R.string.gameDraw).toString());
		
		// Alpha starts at 0, and drawFrame and updateResultsAnimation fade these strings in.
		resultStrings[0].setColor(0.5f, 0.5f, 1, 0);
		resultStrings[1].setColor(1, 0.5f, 0.5f, 0);
		resultStrings[2].setColor(1, 0.9f, 0.2f, 0);
		
		turnStrings[0].setColor(0.5f, 0.5f, 1, 0);
		turnStrings[1].setColor(1, 0.5f, 0.5f, 0);
		
		float resultsY = 40f * Graphics.deviceResolutionFactor;
		float buttonsY = 100f * Graphics.deviceResolutionFactor;
		// When Run.adState is not 42, short screens move the strings up.
		if(Run.adState != 42){
			if(Graphics.getScreenHeight() <= 480){
				resultsY = 5f * Graphics.deviceResolutionFactor;
				buttonsY = 65f * Graphics.deviceResolutionFactor;
			}
			if(Graphics.getScreenHeight() <= 320){
				buttonsY = 45f * Graphics.deviceResolutionFactor;
				rematchStrings[0].setScale(1.1f);
				rematchStrings[1].setScale(1.1f);
				rematchStrings[2].setScale(1.1f);
			}
		}else{
			if(Graphics.getScreenHeight() <= 320){
				resultsY = 5f * Graphics.deviceResolutionFactor;
				buttonsY = 50f * Graphics.deviceResolutionFactor;
			}
		}

		turnStrings[0].setPosition((int)((Graphics.getScreenWidth() - turnStrings[0].getRenderWidth()) / 2.f), resultsY);
		turnStrings[1].setPosition((int)((Graphics.getScreenWidth() - turnStrings[1].getRenderWidth()) / 2.f), resultsY);
		
		// The sample text sets the width used for centring. x is not recomputed when the number
		// changes later.
		timerString.setText(Run.instance.getText(R.string.gameTimeLeft).toString() + ": 30s");
		timerString.setPosition((int)((Graphics.getScreenWidth() - timerString.getRenderWidth()) / 2.f), GearAnimation.getPegY() + 23f * Graphics.deviceResolutionFactor);
		displayedSeconds = -1;
		
		resultStrings[0].setPosition((int)((Graphics.getScreenWidth() - resultStrings[0].getRenderWidth()) / 2.f), resultsY);
		resultStrings[1].setPosition((int)((Graphics.getScreenWidth() - resultStrings[1].getRenderWidth()) / 2.f), resultsY);
		resultStrings[2].setPosition((int)((Graphics.getScreenWidth() - resultStrings[2].getRenderWidth()) / 2.f), resultsY);
		
		// Read in every mode, so getRemoteDeviceName must return a non-null name even outside
		// Bluetooth games.
		String remoteDeviceName = PolarisBluetooth.getRemoteDeviceName();
		if(remoteDeviceName.length() > 10)
			remoteDeviceName = remoteDeviceName.substring(0, 7) + "...";
		
		// Results objects are recreated every game, so the previous game's graph lines are
		// dropped.
		try{
			resultsBackground = new Sprite(Textures.game.gameoverbg);
			buttons[0] = new Sprite(Textures.game.button);
			buttons[1] = new Sprite(Textures.game.button);
			resultsBackground.setWidth(Graphics.getScreenWidth());
			resultsBackground.setHeight((int)footerBar.texture.deviceResolutionAwareHeight);
			resultsBackground.setX(0);
			resultsBackground.setY(GearAnimation.getPegY());
			if(Graphics.getScreenHeight() > 480)
				resultsBackground.yPos -= 50f * Graphics.deviceResolutionFactor;
			resultsBackground.color[3] = 0.f;

			resultsTitle = new RenderString(PurisaFont.class, 5, 5, Run.instance.getText(R.string.gameResults).toString());
			resultsTitle.setScale(2);
			resultsTitle.setColor(0.54901960784f, 0.40392156863f, 0.0784313725f, 1);
			resultsTitle.setPosition((Graphics.getScreenWidth() - resultsTitle.renderWidth) / 2.f, resultsBackground.getY() + 5f * Graphics.deviceResolutionFactor);
			resultsTitle.color[3] = 0.f;
			
			float xAxisDelta = (Graphics.getScreenHeight() / 2) / 3;
			xAxisDelta = Graphics.getScreenWidth();
			
			for(int i = 0; i < 2; i++){
				// Move time graph lines.
				graphLines[i] = new LinesContainer();
				// Graphs start 55 units from the left and 50 below the box top. Their 150-unit
				// height ends at 200, just below the separator at 199.
				graphLines[i].lineWidth = 3f * Graphics.deviceResolutionFactor;
				graphLines[i].xPos = 55 * Graphics.deviceResolutionFactor;
				graphLines[i].yPos = resultsBackground.yPos + (50 * Graphics.deviceResolutionFactor);
				
				resultNames[i] = new RenderString(PurisaFont.class, 5, 5, Run.instance.getText(R.string.gameResultsYou).toString());
				scoreStrings[i] = new RenderString(PurisaFont.class, 5, 5, Run.instance.getText(R.string.gameResultsScore).toString() + ": " + "0");
				timeStrings[i] = new RenderString(PurisaFont.class, 5, 5, Run.instance.getText(R.string.gameResultsTime).toString() + ": " + "0s avg.");
				eloChangeStrings[i] = new RenderString(PurisaFont.class, 5, 5, "");
				resultNames[i].setScale(1.65f);
				scoreStrings[i].setScale(1.55f);
				timeStrings[i].setScale(1.55f);
				eloChangeStrings[i].setScale(1.55f);
				if(i == 0)
					resultNames[i].setColor(0.5f, 0.5f, 1, 0);
				else
					resultNames[i].setColor(1, 0.5f, 0.5f, 0);
				scoreStrings[i].setColor(0.54901960784f, 0.40392156863f, 0.0784313725f, 0);
				timeStrings[i].setColor(0.54901960784f, 0.40392156863f, 0.0784313725f, 0);
				eloChangeStrings[i].setColor(0.54901960784f, 0.40392156863f, 0.0784313725f, 0);
			}
			
			graphLines[0].color[0] = 0.4f;	graphLines[0].color[1] = 0.4f;	graphLines[0].color[2] = 1;	graphLines[0].color[3] = 0;
			graphLines[1].color[0] = 1;		graphLines[1].color[1] = 0.4f;	graphLines[1].color[2] = 0.4f;	graphLines[1].color[3] = 0;
			
			if(gameMode == 1)
				resultNames[1].setText(Run.instance.getText(R.string.gameCPUEasy).toString());
			else if(gameMode == 2)
				resultNames[1].setText(Run.instance.getText(R.string.gameCPUMedium).toString());
			else if(gameMode == 3)
				resultNames[1].setText(Run.instance.getText(R.string.gameCPUHard).toString());
			else if(gameMode == 4)
				resultNames[1].setText(Run.instance.getText(R.string.gameCPUInsane).toString());
			else if(gameMode == 6)
				resultNames[1].setText(remoteDeviceName);
			else if(gameMode == 7)
				resultNames[0].setText(remoteDeviceName);
			else if(gameMode == 5){
				// Filled in when the opponent's profile arrives
			}else if(gameMode == 0){
				resultNames[0].setText(Run.instance.getText(R.string.gameResultsBlue).toString());
				resultNames[1].setText(Run.instance.getText(R.string.gameResultsRed).toString());
			}
			
			resultNames[0].setPosition(10, resultsBackground.yPos + (205 * Graphics.deviceResolutionFactor));
			scoreStrings[0].setPosition(10, resultNames[0].yPos + resultNames[0].renderHeight + (10 * Graphics.deviceResolutionFactor));
			timeStrings[0].setPosition(10, scoreStrings[0].yPos + scoreStrings[0].renderHeight + (10 * Graphics.deviceResolutionFactor));
			resultNames[1].setPosition(Graphics.getScreenWidth() / 2 + (20 * Graphics.deviceResolutionFactor), resultsBackground.yPos + (205 * Graphics.deviceResolutionFactor));
			scoreStrings[1].setPosition(Graphics.getScreenWidth() / 2 + (20 * Graphics.deviceResolutionFactor), resultNames[0].yPos + resultNames[0].renderHeight + (10 * Graphics.deviceResolutionFactor));
			timeStrings[1].setPosition(Graphics.getScreenWidth() / 2 + (20 * Graphics.deviceResolutionFactor), scoreStrings[0].yPos + scoreStrings[0].renderHeight + (10 * Graphics.deviceResolutionFactor));
			
			// Buttons go 30 units below the time lines, or below the ELO lines in online games.
			buttonsY = timeStrings[1].yPos + timeStrings[1].renderHeight + (30 * Graphics.deviceResolutionFactor);

            if(gameMode == 5){
				eloChangeStrings[0].setPosition(10, timeStrings[0].yPos + timeStrings[0].renderHeight + (10 * Graphics.deviceResolutionFactor));
				eloChangeStrings[1].setPosition(Graphics.getScreenWidth() / 2 + (20 * Graphics.deviceResolutionFactor), timeStrings[0].yPos + timeStrings[0].renderHeight + (10 * Graphics.deviceResolutionFactor));
				buttonsY = eloChangeStrings[1].yPos + eloChangeStrings[1].renderHeight + (30 * Graphics.deviceResolutionFactor);
			}
						
			// Add two button on screen for game options, such as rematch and exit to menu.
			buttons[0].setX(10 * Graphics.deviceResolutionFactor);
			buttons[0].setY(buttonsY);
			buttons[0].color[3] = 0;
			buttons[1].setX(Graphics.getScreenWidth() / 2 + (20 * Graphics.deviceResolutionFactor));
			buttons[1].setY(buttonsY);
			buttons[1].color[3] = 0;
			
			if(Graphics.getScreenHeight() <= 320){
				buttons[0].yPos -= 28 * Graphics.deviceResolutionFactor;
				buttons[1].yPos -= 28 * Graphics.deviceResolutionFactor;
			}
			else if(Graphics.getScreenHeight() <= 480){
				buttons[0].yPos -= 8 * Graphics.deviceResolutionFactor;
				buttons[1].yPos -= 8 * Graphics.deviceResolutionFactor;
			}
			
			buttonLabels[0] = new RenderString(PurisaFont.class, 5, 5, Run.instance.getText(R.string.gameRematch).toString());
			buttonLabels[0].setScale(1.5f);
			buttonLabels[0].setColor(0.54901960784f, 0.40392156863f, 0.0784313725f, 0);
			buttonLabels[0].setPosition(buttons[0].xPos + buttons[0].texture.deviceResolutionAwareWidth * buttons[0].widthScale / 2.f - buttonLabels[0].renderWidth / 2.f, buttons[0].yPos + (25 * Graphics.deviceResolutionFactor));
			buttonLabels[1] = new RenderString(PurisaFont.class, 5, 5, Run.instance.getText(R.string.gameMenu).toString());
			buttonLabels[1].setScale(1.5f);
			buttonLabels[1].setColor(0.54901960784f, 0.40392156863f, 0.0784313725f, 0);
			buttonLabels[1].setPosition(buttons[1].xPos + buttons[1].texture.deviceResolutionAwareWidth * buttons[1].widthScale / 2.f - buttonLabels[1].renderWidth / 2.f, buttons[1].yPos + (25 * Graphics.deviceResolutionFactor));
			
			rematchStrings[0].setText("" + Run.instance.getText(R.string.gameWaitingFor).toString() + " " + remoteDeviceName);
			rematchStrings[1].setText("" + remoteDeviceName + " " + Run.instance.getText(R.string.gameAcceptsRematch).toString());
			rematchStrings[2].setText("" + remoteDeviceName + " " + Run.instance.getText(R.string.gameRejectsRematch).toString());
			
			rematchStrings[0].setColor(0.627450980392156863f, 0.482352941176470588f, 0.11372549019607843f, 0);
			rematchStrings[1].setColor(0.627450980392156863f, 0.482352941176470588f, 0.11372549019607843f, 0);
			rematchStrings[2].setColor(0.627450980392156863f, 0.482352941176470588f, 0.11372549019607843f, 0);
			
			rematchStrings[0].setPosition((int)((Graphics.getScreenWidth() - rematchStrings[0].getRenderWidth()) / 2.f), buttons[0].yPos + buttons[0].texture.deviceResolutionAwareHeight + 8f * Graphics.deviceResolutionFactor);
			rematchStrings[1].setPosition((int)((Graphics.getScreenWidth() - rematchStrings[1].getRenderWidth()) / 2.f), buttons[0].yPos + buttons[0].texture.deviceResolutionAwareHeight + 8f * Graphics.deviceResolutionFactor);
			rematchStrings[2].setPosition((int)((Graphics.getScreenWidth() - rematchStrings[2].getRenderWidth()) / 2.f), buttons[0].yPos + buttons[0].texture.deviceResolutionAwareHeight + 8f * Graphics.deviceResolutionFactor);
			
			if(Graphics.getScreenHeight() <= 480){
				rematchStrings[0].yPos -= 8f * Graphics.deviceResolutionFactor;
				rematchStrings[1].yPos -= 8f * Graphics.deviceResolutionFactor;
				rematchStrings[2].yPos -= 8f * Graphics.deviceResolutionFactor;
			}
			
			// The box ends 10 units below the rematch strings. It must be sized before
			// resultsFrame, which reads its size.
			resultsBackground.setHeight((int)(rematchStrings[0].yPos + rematchStrings[0].renderHeight + (10 * Graphics.deviceResolutionFactor) - resultsBackground.yPos));

			// Frame on client area
			resultsFrame = new LinesContainer();
			resultsFrame.color[0] = resultsFrame.color[1] = resultsFrame.color[2] = 0.f;
			resultsFrame.lineWidth = 4f * Graphics.deviceResolutionFactor;
			resultsFrame.xPos = resultsBackground.xPos;
			resultsFrame.yPos = resultsBackground.yPos;
			resultsFrame.addLine(0, 0, resultsBackground.getWidthScale() * resultsBackground.texture.deviceResolutionAwareWidth + resultsFrame.lineWidth / 2, 0);
			resultsFrame.addLine(resultsBackground.getWidthScale() * resultsBackground.texture.deviceResolutionAwareWidth, 0, resultsBackground.getWidthScale() * resultsBackground.texture.deviceResolutionAwareWidth, resultsBackground.getHeightScale() * resultsBackground.texture.deviceResolutionAwareHeight + resultsFrame.lineWidth / 2);
			resultsFrame.addLine(resultsBackground.getWidthScale() * resultsBackground.texture.deviceResolutionAwareWidth, resultsBackground.getHeightScale() * resultsBackground.texture.deviceResolutionAwareHeight, 0, resultsBackground.getHeightScale() * resultsBackground.texture.deviceResolutionAwareHeight);
			resultsFrame.addLine(0, resultsBackground.getHeightScale() * resultsBackground.texture.deviceResolutionAwareHeight + resultsFrame.lineWidth / 2, 0, 0);
			// The separator at 199 closes the graph area. The ticks at 50 and 123 pair with the
			// full and half labels placed just below them, at 55 and 128.
			resultsFrame.addLine(0, 199 * Graphics.deviceResolutionFactor, Graphics.getScreenWidth(), 199 * Graphics.deviceResolutionFactor);
			resultsFrame.addLine(5 * Graphics.deviceResolutionFactor, 50 * Graphics.deviceResolutionFactor, 35 * Graphics.deviceResolutionFactor, 50 * Graphics.deviceResolutionFactor);
			resultsFrame.addLine(5 * Graphics.deviceResolutionFactor, 123 * Graphics.deviceResolutionFactor, 35 * Graphics.deviceResolutionFactor, 123 * Graphics.deviceResolutionFactor);

			resultsFrame.color[3] = 0.f;
			
			// Placeholder labels. applyGameResult sets them from the longest move.
			axisLabels[0] = new RenderString(PurisaFont.class, 5, 5, "10s");
			axisLabels[0].setScale(1.25f);
			axisLabels[0].setColor(0.54901960784f, 0.40392156863f, 0.0784313725f, 0);
			axisLabels[0].setPosition(5 * Graphics.deviceResolutionFactor, resultsFrame.yPos + 55 * Graphics.deviceResolutionFactor);
			axisLabels[1] = new RenderString(PurisaFont.class, 5, 5, "5s");
			axisLabels[1].setScale(1.25f);
			axisLabels[1].setColor(0.54901960784f, 0.40392156863f, 0.0784313725f, 0);
			axisLabels[1].setPosition(5 * Graphics.deviceResolutionFactor, resultsFrame.yPos + 128 * Graphics.deviceResolutionFactor);

			turnNotified = false;
			
			// Resetting these here lets the rematch agreement check in updateResultsAnimation fire
			// only once.
			localRematchBt = -1;
			remoteRematchBt = -1;
			
			localRematchNet = -1;
			remoteRematchNet = -1;
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		Run.showAds();
	}
}
