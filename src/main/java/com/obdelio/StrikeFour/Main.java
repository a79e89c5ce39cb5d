/*
 * Drives a portrait OpenGL renderer that switches between a menu state and a game state kept in
 * static fields. onSurfaceCreated reads preferences, sets up textures, the font, the menu and game
 * resources and the atlas for the current state, then starts loading the opening database and
 * dismisses the loading dialog. Each ready frame applies any atlas change queued by setGameState,
 * draws the menu or the game screen, renders, and sleeps so frames start at least 30 ms apart.
 * Touch and key events are routed by the same state and consumed while the renderer is not ready.
 */
package com.obdelio.StrikeFour;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.obdelio.engine.polaris2d.Audio;
import com.obdelio.engine.polaris2d.Graphics;
import com.obdelio.engine.polaris2d.Profiler;
import com.obdelio.engine.polaris2d.PurisaFont;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class Main extends Graphics {
	
	private ProgressDialog loadingDialog;
	
	/**
	 * 0 is the menu and 1 the game; any other value draws neither screen, consumes touches and
	 * passes keys to the superclass.
	 */
	private static int gameState = 0;
	private static long loadStartTime = 0;
	
	/**
	 * setGameState may run on any thread, so it only records the atlas name; onDrawFrame applies
	 * it because switching needs the gl handle that only the render callbacks receive.
	 */
	private static String pendingAtlas = "";
	private static boolean atlasChanged = false;
	
	public static boolean initialized = false;
	
	private static long appStartTime = System.currentTimeMillis();
	private static long lastFrameTime = 0;
	private static long frameDuration = 0; // in ms
	
	public static boolean isMenuActive() {
		return (gameState == 0);
	}
	
	public static boolean isGameActive() {
		return (gameState == 1);
	}
	
	/**
	 * Both ends are inclusive, but rounding halves the chance of each end: for random(0, 2),
	 * values below 0.5 give 0, 0.5 to 1.5 give 1 and 1.5 up to 2 give 2, so the odds are 1/4, 1/2
	 * and 1/4.
	 */
	public int random(int start, int end) {
		int range = end - start;
		int res = (int)Math.round(Math.random()*range);
		return start + res;
	}

	public Main(Activity context, ProgressDialog loadingDialog) {
		super(context, SCREEN_ORIENTATION_PORTRAIT);
		
		this.loadingDialog = loadingDialog;
		loadStartTime = System.currentTimeMillis();
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		super.onSurfaceCreated(gl, config);
		
		if (!initialized) {
            HeyzapHelper.showLeaderboards();
		}
		
		// The stored preference wins; the current field value serves only as the default when
		// nothing is stored.
		highPerformanceRenderer = PreferenceManager.getDefaultSharedPreferences(Run.appContext).getBoolean("preferences_hdgraphics", highPerformanceRenderer);
		
		CoinBoard.updateColorNames();

		Graphics.setClearColor(1f, 1f, 1f);
		
		// pre-open all texture so they do not lag, later during the game
		Graphics.setupTextures(gl);
		// load bitmap font
		PurisaFont font = new PurisaFont((GL11) gl);


		MenuManager.createResources(gl, config);
		GameScreen.initialize(gl, config);
		
		// A recreated surface reloads the atlas matching the present state, so a surface lost
		// mid-game comes back with game textures.
		if (gameState == 0) {
			setActiveTextureAtlas(gl, "menu");
		}
		else {
			setActiveTextureAtlas(gl, "game");
		}
		
		// The flag is written right after the message is sent, so the software-renderer notice
		// goes out only once per installation.
		if (softwareRenderer && !PreferenceManager.getDefaultSharedPreferences(Run.appContext).getBoolean("software_renderer_popup", false)) {
			Message msg = Run.instance.messageHandler.obtainMessage(5);
			Run.instance.messageHandler.sendMessage(msg);
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Run.appContext).edit();
			editor.putBoolean("software_renderer_popup", true);
			editor.commit();
		}
		
		initialized = true;
		StrikeFourAI.loadOpeningDatabase();
		
		// Any exception from dismissing is printed and swallowed so the surface setup still counts
		// as finished.
		try {
			loadingDialog.dismiss();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		if (isReady()) {
			if (Run.connecting) {
				Run.instance.dismissDialog(5);	
				Run.connecting = false;
			}
			
			Profiler.stop("application");
			Profiler.checkPrint();
			Profiler.start("application");
			
			if (atlasChanged) {
				setActiveTextureAtlas(gl, pendingAtlas);
				atlasChanged = false;
			}
			
			switch (gameState) {
			case 0:
				Profiler.start("menu_logic");
				MenuManager.drawFrame(gl);
				Profiler.stop("menu_logic");
				break;
			case 1:
				Profiler.start("game_logic");
				GameScreen.drawFrame(gl);
				Profiler.stop("game_logic");
				break;
			default:
				break;
			}
			
			Profiler.start("opengl_calls");
			super.onDrawFrame(gl);
			Profiler.stop("opengl_calls");
	
			// The duration runs from the end of the last frame, so for a frame that took 12 ms the
			// thread sleeps 18 ms; on the first frame lastFrameTime is 0, so no sleep happens.
			frameDuration = System.currentTimeMillis() - lastFrameTime;
			if (frameDuration < 30) {
				try {
					Thread.sleep(30-frameDuration);
				}
				catch (Exception ex) {
					
				}
			}
			lastFrameTime = System.currentTimeMillis();
		}
	}

	/**
	 * Activates a different game state 
	 * @param state 	0: menu
	 * 					1: game
	 */
	public static void setGameState(int state) {
		gameState = state;
		
		if (gameState == 0) {
			atlasChanged = true;
			pendingAtlas = "menu";
		}
		else if (gameState == 1) {
			atlasChanged = true;
			pendingAtlas = "game";
		}
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return true;
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (isReady()) {
			switch (gameState) {
			case 0:
				return MenuManager.handleTouch(event);
			case 1:
				return GameScreen.handleTouch(event);
			default:
				return true;
			}
		}
		else {
			return true;
		}
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (isReady()) {
			switch (gameState) {
			case 0:
				if (MenuManager.handleKey(keyCode, event)) {
					return true;
				}
				break;
			case 1:
			{
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					Audio.play(R.raw.click);
				}
				if (GameScreen.handleKeyEvent(keyCode, event)) {
					return true;
				}
				break;
			}
			}
			return super.onKeyDown(keyCode, event);
		}
		else {
			return true;
		}
	}

}
