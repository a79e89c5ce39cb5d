/*
 * Shows the local-game start menu: background, panel, header and tappable text rows for a human
 * opponent, four AI levels and a back button, with fading sparks where the screen is touched. All
 * state is static but is created in the constructor, so an instance must be built before any
 * static method runs. Choosing an opponent starts the game and enters the sliding-panels menu;
 * update and draw then move and render the slide until the background has passed the right edge of
 * the screen.
 */
package com.obdelio.StrikeFour;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.obdelio.engine.polaris2d.Audio;
import com.obdelio.engine.polaris2d.Graphics;
import com.obdelio.engine.polaris2d.PurisaFont;
import com.obdelio.engine.polaris2d.RenderString;
import com.obdelio.engine.polaris2d.Sprite;

/**
 * Menu for starting a game against a human or an AI opponent
 */
public class StartMenu {

	/**
	 * Shown in the normal menu view, while leftPanel takes its place during the slide.
	 */
	public static Sprite rightPanel;
	public static Sprite leftPanel;
	private static Sprite backgroundSprite;
	private static Sprite headerSprite;
	
	private static RenderString backButtonText;
	private static RenderString versusText;
	private static RenderString humanText;
	private static RenderString ai1Text;
	private static RenderString ai2Text;
	private static RenderString ai3Text;
	private static RenderString ai4Text;
	private static RenderString hintText;
	
	/**
	 * Fixed pool of reusable sparks; a touch reuses the first dead one, and none spawns while all
	 * twenty are alive.
	 */
	private static Spark[] sparks = new Spark[20];
	/**
	 * Time of the last spawn attempt, which allows at most one new spark per 500 ms of touching.
	 */
	private static long lastSparkTime = 0;
	
	private static boolean sliding = false;
	/**
	 * Horizontal slide speed in pixels per millisecond, growing from zero up to a cap of 1.
	 */
	private static float slideSpeed = 0.0f;
	
	public StartMenu() throws Exception{
		backgroundSprite = new Sprite(Textures.menu.bg800);
		rightPanel = new Sprite(Textures.menu.bgleft800);
		leftPanel = new Sprite(Textures.menu.shadowleft800);
		
		// Only a germanLocale value of 1 selects the alternate header sprite.
		if(Run.germanLocale != 1){
			headerSprite = new Sprite(Textures.menu.headerlocalgame);
		}else{
			headerSprite = new Sprite(Textures.menu.headerlocalgame_de);
		}
		
		
		versusText = new RenderString(PurisaFont.class, 0, 0, Run.instance.getText(R.string.startVersus).toString());
		humanText = new RenderString(PurisaFont.class, 0, 0, Run.instance.getText(R.string.startHuman).toString());
		ai1Text = new RenderString(PurisaFont.class, 0, 0, Run.instance.getText(R.string.startAI1).toString());
		ai2Text = new RenderString(PurisaFont.class, 0, 0, Run.instance.getText(R.string.startAI2).toString());
		ai3Text = new RenderString(PurisaFont.class, 0, 0, Run.instance.getText(R.string.startAI3).toString());
		ai4Text = new RenderString(PurisaFont.class, 0, 0, Run.instance.getText(R.string.startAI4).toString());
		hintText = new RenderString(PurisaFont.class, 0, 0, Run.instance.getText(R.string.startHint).toString());
		
		versusText.setScale(2.0f);
		humanText.setScale(2.0f);
		ai1Text.setScale(2.0f);
		ai2Text.setScale(2.0f);
		ai3Text.setScale(2.0f);
		ai4Text.setScale(2.0f);
		hintText.setScale(1.2f);
		
		versusText.setColor(160/255f, 123/255f, 29/255f, 1f);
		humanText.setColor(160/255f, 123/255f, 29/255f, 1f);
		ai1Text.setColor(160/255f, 123/255f, 29/255f, 1f);
		ai2Text.setColor(160/255f, 123/255f, 29/255f, 1f);
		ai3Text.setColor(160/255f, 123/255f, 29/255f, 1f);
		ai4Text.setColor(160/255f, 123/255f, 29/255f, 1f);
		hintText.setColor(160/255f, 123/255f, 29/255f, 1f);
		
		backButtonText = new RenderString(PurisaFont.class, 0, 0, Run.instance.getText(R.string.backButton).toString());
		backButtonText.setScale(1.8f);
		backButtonText.setColor(160/255f, 123/255f, 29/255f, 1f);
		
		// Every slot gets a Spark up front, so update, draw and onTouch can call isAlive on any
		// entry.
		for(int i = 0 ; i < sparks.length ; i++){
			sparks[i] = new Spark();
		}
		// Layout runs last, once every sprite and string it positions has been created.
		layoutElements();
	}
	
	public static void layoutElements(){
		backgroundSprite.setX(0);
		backgroundSprite.setY(0);
		rightPanel.setX(0);
		rightPanel.setY(0);
		leftPanel.setX(0);
		leftPanel.setY(0);
		// scale backdrop slightly to cover 854px height
		if (Graphics.getScreenHeight() == 854) {
			// The factor 854/800 is 1.0675; background and both panels get the same scale and the
			// same -16 shift so they stay aligned with each other.
			backgroundSprite.setX(-16);
			backgroundSprite.setWidthScale(854f/800f);
			backgroundSprite.setHeightScale(854f/800f);
			rightPanel.setX(-16);
			rightPanel.setWidthScale(854f/800f);
			rightPanel.setHeightScale(854f/800f);
			leftPanel.setX(-16);
			leftPanel.setWidthScale(854f/800f);
			leftPanel.setHeightScale(854f/800f);
		}

		// Vertical positions are base units times deviceResolutionFactor: header at 10, versus
		// line at 150, human at 230, AI rows at 295, 360, 425 and 490, and the hint at 535.
		int offs = 10;
		headerSprite.setX(70*Graphics.deviceResolutionFactor);
		headerSprite.setY(offs*Graphics.deviceResolutionFactor);
		
		offs += 140;
		
		versusText.setPosition(70*Graphics.deviceResolutionFactor, offs*Graphics.deviceResolutionFactor);
		offs += 80;
		humanText.setPosition(115*Graphics.deviceResolutionFactor, offs*Graphics.deviceResolutionFactor);
		offs += 65;
		ai1Text.setPosition(115*Graphics.deviceResolutionFactor, offs*Graphics.deviceResolutionFactor);
		offs += 65;
		ai2Text.setPosition(115*Graphics.deviceResolutionFactor, offs*Graphics.deviceResolutionFactor);
		offs += 65;
		ai3Text.setPosition(115*Graphics.deviceResolutionFactor, offs*Graphics.deviceResolutionFactor);
		offs += 65;
		ai4Text.setPosition(115*Graphics.deviceResolutionFactor, offs*Graphics.deviceResolutionFactor);
		offs += 45;
		hintText.setPosition(115*Graphics.deviceResolutionFactor, offs*Graphics.deviceResolutionFactor);
		
		offs += 70;
		// The back button uses a fixed y of 585 rather than the running offset.
		backButtonText.setPosition(70*Graphics.deviceResolutionFactor, 585*Graphics.deviceResolutionFactor);
		
		// Clearing the slide state here puts the menu back in its resting view after a slide has
		// moved everything.
		sliding = false;
		slideSpeed = 0f;
	}
	
	/**
	 * Speed restarts from zero so each slide eases in; the movement itself happens in update.
	 */
	public static void startSlide(){
		slideSpeed = 0.0f;
		sliding = true;
	}
	
	/**
	 * Returns false only on the frame the background passes the screen width, and true otherwise,
	 * including when no slide is running.
	 */
	public static boolean update(int elapsedMS){
		int i;
		for(i = 0 ; i < sparks.length ; i++){
			if(sparks[i].isAlive()){
				sparks[i].update(elapsedMS);
			}
		}

		if(sliding){
			// rightPanel is not moved, because draw leaves it out while sliding.
			backgroundSprite.xPos += elapsedMS * slideSpeed;
			leftPanel.xPos += elapsedMS * slideSpeed;
			headerSprite.xPos += elapsedMS * slideSpeed;
			// The int cast drops the fractional part of each step, so text advances only by whole
			// pixels per frame while sprites keep the fraction.
			backButtonText.xPos = (int)(backButtonText.xPos + elapsedMS * slideSpeed);
			versusText.xPos = (int)(versusText.xPos + elapsedMS * slideSpeed);
			humanText.xPos = (int)(humanText.xPos + elapsedMS * slideSpeed);
			ai1Text.xPos = (int)(ai1Text.xPos + elapsedMS * slideSpeed);
			ai2Text.xPos = (int)(ai2Text.xPos + elapsedMS * slideSpeed);
			ai3Text.xPos = (int)(ai3Text.xPos + elapsedMS * slideSpeed);
			ai4Text.xPos = (int)(ai4Text.xPos + elapsedMS * slideSpeed);
			hintText.xPos = (int)(hintText.xPos + elapsedMS * slideSpeed);
			
			for(i = 0 ; i < sparks.length ; i++){
				if(sparks[i].isAlive()){
					sparks[i].shiftX(elapsedMS * slideSpeed);
				}
			}
			// Speed grows by 0.005 per millisecond and each move uses the speed from before the
			// increase; with 16 ms frames it rises by 0.08 a frame and reaches the cap of 1 after
			// about 200 ms.
			slideSpeed += elapsedMS * 0.005f;
			if(slideSpeed > 1.0f){
				slideSpeed = 1.0f;
			}
			if(backgroundSprite.xPos > Graphics.getScreenWidth()){
				sliding = false;
				return false;
			}
		}
		return true;
	}
	
	public static void draw(){
		// Once a slide has finished, the background stays past the screen width, so nothing at all
		// is drawn.
		if(backgroundSprite.xPos > Graphics.getScreenWidth()){
			return;
		}
		int i;
		// While sliding, leftPanel is added before the background and rightPanel is
		// left out.
		if(sliding){
			Graphics.addSprite(leftPanel);
			Graphics.addSprite(backgroundSprite);
			for(i = 0 ; i < sparks.length ; i++){
				if(sparks[i].isAlive()){
					sparks[i].draw();
				}
			}
			Graphics.addSprite(headerSprite);
			Graphics.addString(backButtonText);
			Graphics.addString(versusText);
			Graphics.addString(humanText);
			Graphics.addString(ai1Text);
			Graphics.addString(ai2Text);
			Graphics.addString(ai3Text);
			Graphics.addString(ai4Text);
			Graphics.addString(hintText);
			return;
		}

		Graphics.addSprite(backgroundSprite);
		Graphics.addSprite(rightPanel);
		for(i = 0 ; i < sparks.length ; i++){
			if(sparks[i].isAlive()){
				sparks[i].draw();
			}
		}
		Graphics.addSprite(headerSprite);
		Graphics.addString(backButtonText);
		Graphics.addString(versusText);
		Graphics.addString(humanText);
		Graphics.addString(ai1Text);
		Graphics.addString(ai2Text);
		Graphics.addString(ai3Text);
		Graphics.addString(ai4Text);
		Graphics.addString(hintText);
	}
	
	/**
	 * Every event first restores the five choices and the back button to the base colour, so a
	 * highlight lasts only while the pointer stays on a row.
	 */
	public static boolean onTouch(MotionEvent e) {

		humanText.setColor(160/255f, 123/255f, 29/255f, 1f);
		ai1Text.setColor(160/255f, 123/255f, 29/255f, 1f);
		ai2Text.setColor(160/255f, 123/255f, 29/255f, 1f);
		ai3Text.setColor(160/255f, 123/255f, 29/255f, 1f);
		ai4Text.setColor(160/255f, 123/255f, 29/255f, 1f);
		backButtonText.setColor(160/255f, 123/255f, 29/255f, 1f);

		if (e.getAction() == MotionEvent.ACTION_DOWN
				|| e.getAction() == MotionEvent.ACTION_MOVE) {
			// The timestamp is updated even when every spark is alive and none spawns.
			if(System.currentTimeMillis() - lastSparkTime > 500){
				int i;
				for(i = 0 ; i < sparks.length ; i++){
					if(!sparks[i].isAlive()){
						sparks[i].spawn(e.getX(), e.getY());
						break;
					}
				}
				lastSparkTime = System.currentTimeMillis();
			}
		}

		if (e.getAction() == MotionEvent.ACTION_DOWN
				|| e.getAction() == MotionEvent.ACTION_MOVE) {
			if(humanText.boxPointCollision(e.getX(), e.getY())){
				// Scaling green and blue by 0.7 turns the base colour of about (0.627, 0.482,
				// 0.114) into about (0.627, 0.338, 0.080), a redder shade.
				humanText.color[1] *= 0.7f;
				humanText.color[2] *= 0.7f;
				Audio.play(R.raw.click);
				Audio.lock(R.raw.click);
			}
			if(ai1Text.boxPointCollision(e.getX(), e.getY())){
				ai1Text.color[1] *= 0.7f;
				ai1Text.color[2] *= 0.7f;
				Audio.play(R.raw.click);
				Audio.lock(R.raw.click);
			}
			if(ai2Text.boxPointCollision(e.getX(), e.getY())){
				ai2Text.color[1] *= 0.7f;
				ai2Text.color[2] *= 0.7f;
				Audio.play(R.raw.click);
				Audio.lock(R.raw.click);
			}
			if(ai3Text.boxPointCollision(e.getX(), e.getY())){
				ai3Text.color[1] *= 0.7f;
				ai3Text.color[2] *= 0.7f;
				Audio.play(R.raw.click);
				Audio.lock(R.raw.click);
			}
			if(ai4Text.boxPointCollision(e.getX(), e.getY())){
				ai4Text.color[1] *= 0.7f;
				ai4Text.color[2] *= 0.7f;
				Audio.play(R.raw.click);
				Audio.lock(R.raw.click);
			}
			if(backButtonText.boxPointCollision(e.getX(), e.getY())){
				backButtonText.color[1] *= 0.7f;
				backButtonText.color[2] *= 0.7f;
				Audio.play(R.raw.click);
				Audio.lock(R.raw.click);
			}
		}
		
		if (e.getAction() == MotionEvent.ACTION_UP) {
			// Release unlocks the click sound that press or move locked, before any row is acted
			// on.
			Audio.unlock(R.raw.click);
			if(humanText.boxPointCollision(e.getX(), e.getY())){
				// The value passed is 0 for the human row and 1 to 4 for the AI rows from top to
				// bottom.
				GameScreen.startGame(0);
				MenuManager.enterMenu(MenuManager.SLIDING_PANELS);
			}
			if(ai1Text.boxPointCollision(e.getX(), e.getY())){
				GameScreen.startGame(1);
				MenuManager.enterMenu(MenuManager.SLIDING_PANELS);
			}
			if(ai2Text.boxPointCollision(e.getX(), e.getY())){
				GameScreen.startGame(2);
				MenuManager.enterMenu(MenuManager.SLIDING_PANELS);
			}
			if(ai3Text.boxPointCollision(e.getX(), e.getY())){
				GameScreen.startGame(3);
				MenuManager.enterMenu(MenuManager.SLIDING_PANELS);
			}
			if(ai4Text.boxPointCollision(e.getX(), e.getY())){
				GameScreen.startGame(4);
				MenuManager.enterMenu(MenuManager.SLIDING_PANELS);
			}
			if(backButtonText.boxPointCollision(e.getX(), e.getY())){
				MenuManager.enterMenu(MenuManager.MAIN_MENU);
			}
		}
            
		// Every touch event is reported as handled.
		return true;
	}

	public static boolean onKey(int keyCode, KeyEvent event) {
		// Back plays the click and returns to the main menu, consuming the key; all other keys
		// return false.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Audio.play(R.raw.click);
			MenuManager.enterMenu(MenuManager.MAIN_MENU);
			return true;
		}
		return false;
	}

}
