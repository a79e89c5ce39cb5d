/*
 * Builds and runs an options menu: a backdrop, a header, five checkboxes with labels tied to
 * boolean SharedPreferences keys, a back label and a pool of 20 sparks, all held in static fields.
 * The constructor must run first, since it creates every sprite and string before any static
 * method touches them, and it ends by calling layout(). layout() places everything for the current
 * screen, reads each preference into a checkbox state and clears any slide. Each frame, update()
 * advances sparks and checkboxes and, after startSlide(), carries everything right until the
 * backdrop leaves the screen; draw() then queues the pieces to Graphics. onTouch() highlights
 * labels on press and flips and commits the matching preference on release, while onKey() and the
 * back label go to the main menu.
 */
package com.obdelio.StrikeFour;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.obdelio.engine.polaris2d.Audio;
import com.obdelio.engine.polaris2d.Graphics;
import com.obdelio.engine.polaris2d.PurisaFont;
import com.obdelio.engine.polaris2d.RenderString;
import com.obdelio.engine.polaris2d.Sprite;
import com.obdelio.engine.polaris2d.SpriteContainer;

public class OptionsScreen
{
	/**
	 * rightPanel is queued just after the backdrop when the screen is at rest; leftPanel is queued
	 * only while sliding, ahead of the backdrop.
	 */
	public static Sprite rightPanel, leftPanel;
	private static Sprite backdrop, headerSprite;
	/**
	 * All five checkboxes use the same menuselector container and switch between the
	 * "checked"/"unchecked" sequences in layout() and the "docheck"/"douncheck" sequences when
	 * toggled.
	 */
	private static SpriteContainer sfxCheckbox, vibrationCheckbox, quickAnimationsCheckbox, highContrastCheckbox, hdGraphicsCheckbox;
	private static RenderString audioNotifyLabel, videoLabel, sfxLabel, vibrationLabel, fastAnimationsLabel, highContrastLabel, hiResGraphicsLabel, restartLabel, backButtonLabel;

	/**
	 * Fixed pool of sparks, reused in place: onTouch() revives the first dead slot, and when all
	 * 20 are alive no new spark appears.
	 */
	private static Spark[] particles = new Spark[20];
	/**
	 * Time of the last spawn in milliseconds; another spark spawns only once more than 500 ms have
	 * passed since it.
	 */
	private static long lastTouchTime = 0;
	/**
	 * Set by startSlide() and cleared by layout() or when the backdrop passes the right edge; it
	 * also switches draw() to its sliding order.
	 */
	private static boolean sliding = false;
	/**
	 * Horizontal speed in pixels per millisecond, raised by 0.005 per elapsed millisecond up to 1.
	 */
	private static float slideSpeed = 0f;

	static boolean active = true;

	/**
	 * Must run before layout(), update(), draw() or the input handlers, because those methods
	 * dereference the static sprites and strings without checking them.
	 */
	public OptionsScreen() throws Exception
	{
		//Construct background sprite
		backdrop = new Sprite(Textures.menu.bg800);
		rightPanel = new Sprite(Textures.menu.bgleft800);
		leftPanel = new Sprite(Textures.menu.shadowleft800);
		// The German header is used only when Run.germanLocale equals 1. Every other value gets
		// the default one.
		if (Run.germanLocale != 1)
			headerSprite = new Sprite(Textures.menu.headeroptions);
		else headerSprite = new Sprite(Textures.menu.headeroptions_de);

		//Construct checkboxes
		sfxCheckbox = new SpriteContainer(R.xml.menuselector);
		vibrationCheckbox = new SpriteContainer(R.xml.menuselector);
		quickAnimationsCheckbox = new SpriteContainer(R.xml.menuselector);
		highContrastCheckbox = new SpriteContainer(R.xml.menuselector);
		hdGraphicsCheckbox = new SpriteContainer(R.xml.menuselector);

		// Labels start empty at the origin; layout() fills in their text and positions, so each
		// later layout() call fetches the strings again.
		sfxLabel = new RenderString(PurisaFont.class, 0, 0, "");
		vibrationLabel = new RenderString(PurisaFont.class, 0, 0, "");
		fastAnimationsLabel = new RenderString(PurisaFont.class, 0, 0, "");
		highContrastLabel = new RenderString(PurisaFont.class, 0, 0, "");
		hiResGraphicsLabel = new RenderString(PurisaFont.class, 0, 0, "");
		restartLabel = new RenderString(PurisaFont.class, 0, 0, "");
		audioNotifyLabel = new RenderString(PurisaFont.class, 0, 0, "");
		videoLabel = new RenderString(PurisaFont.class, 0, 0, "");

		// 160, 123 and 29 over 255 give the same resting colour that onTouch() writes as 0xa0,
		// 0x7b and 0x1d.
		audioNotifyLabel.setColor(160f/255, 123f/255, 29f/255, 1);
		videoLabel.setColor(160f/255, 123f/255, 29f/255, 1);
		sfxLabel.setColor(160f/255, 123f/255, 29f/255, 1);
		vibrationLabel.setColor(160f/255, 123f/255, 29f/255, 1);
		fastAnimationsLabel.setColor(160f/255, 123f/255, 29f/255, 1);
		highContrastLabel.setColor(160f/255, 123f/255, 29f/255, 1);
		hiResGraphicsLabel.setColor(160f/255, 123f/255, 29f/255, 1);
		restartLabel.setColor(160f/255, 123f/255, 29f/255, 1);

		// The back label gets its text once, here, so layout() never refreshes it as it does the
		// other labels.
		backButtonLabel = new RenderString(PurisaFont.class, 0, 0, Run.instance.getText(R.string.backButton).toString());
		backButtonLabel.setScale(1.8f);
		backButtonLabel.setColor(160f/255, 123f/255, 29f/255, 1);

		//Construct particle system
		for (int i = 0; i < 20; i++)
			particles[i] = new Spark();

		// Positions, scales and checkbox states all come from layout(), so the screen is not
		// usable until this call returns.
		layout();
	}

	/**
	 * Can be called again at any time: it puts every slid element back to its rest position,
	 * reloads the label texts and checkbox states and stops a running slide.
	 */
	public static void layout()
	{
		// Resetting to 0 undoes any shift a slide added to xPos.
		backdrop.setX(0);
		backdrop.setY(0);

		rightPanel.setX(0);
		rightPanel.setY(0);

		leftPanel.setX(0);
		leftPanel.setY(0);

		// Only an exact height of 854 takes this branch, which scales the three backgrounds by
		// 1.0675 and moves them 16 pixels left; other heights leave their scale as it is.
		if (Graphics.getScreenHeight() == 854)
		{
			backdrop.setX(-16);
			backdrop.setWidthScale(1.0675f);
			backdrop.setHeightScale(1.0675f);
			rightPanel.setX(-16);
			rightPanel.setWidthScale(1.0675f);
			rightPanel.setHeightScale(1.0675f);
			leftPanel.setX(-16);
			leftPanel.setWidthScale(1.0675f);
			leftPanel.setHeightScale(1.0675f);
		}

		headerSprite.setX(70 * Graphics.deviceResolutionFactor);
		headerSprite.setY(10 * Graphics.deviceResolutionFactor);

		audioNotifyLabel.setText(Run.instance.getText(R.string.optionsAudioNotify).toString());
		videoLabel.setText(Run.instance.getText(R.string.optionsVideo).toString());
		sfxLabel.setText(Run.instance.getText(R.string.optionsSFX).toString());
		vibrationLabel.setText(Run.instance.getText(R.string.optionsVibration).toString());
		fastAnimationsLabel.setText(Run.instance.getText(R.string.optionsFastAnimations).toString());
		highContrastLabel.setText(Run.instance.getText(R.string.optionsHigherContrast).toString());
		hiResGraphicsLabel.setText(Run.instance.getText(R.string.optionsHiResGraphics).toString());
		restartLabel.setText(Run.instance.getText(R.string.optionsRestart).toString());

		// Screens 320 or fewer pixels tall shrink each vertical step: 70 becomes (int)59.5 = 59,
		// 90 becomes 76 and 40 becomes 34.
		float factor = 1;
		if (Graphics.getScreenHeight() <= 320)
			factor = 0.85f;

		// inc is a y cursor in base units, multiplied by deviceResolutionFactor where used; with
		// factor 1 the rows fall at 115, 185, 255, 345, 415, 485, 555 and 595, and the back label
		// at 665 - 10 = 655.
		int inc = 115;
		audioNotifyLabel.setPosition(70 * Graphics.deviceResolutionFactor, inc * Graphics.deviceResolutionFactor);

		inc += (int)(70 * factor);
		// Each checkbox sits at x 100 with its label 50 units to the right at x 150 on the same
		// row; onTouch() relies on that 50-unit gap for its hit test.
		sfxCheckbox.setX(100 * Graphics.deviceResolutionFactor);
		sfxCheckbox.setY(inc * Graphics.deviceResolutionFactor);
		sfxLabel.setPosition(150 * Graphics.deviceResolutionFactor, inc * Graphics.deviceResolutionFactor);

		inc += (int)(70 * factor);
		vibrationCheckbox.setX(100 * Graphics.deviceResolutionFactor);
		vibrationCheckbox.setY(inc * Graphics.deviceResolutionFactor);
		vibrationLabel.setPosition(150 * Graphics.deviceResolutionFactor, inc * Graphics.deviceResolutionFactor);

		inc += (int)(90 * factor);
		videoLabel.setPosition(70 * Graphics.deviceResolutionFactor, inc * Graphics.deviceResolutionFactor);
		inc += (int)(70 * factor);
		quickAnimationsCheckbox.setX(100 * Graphics.deviceResolutionFactor);
		quickAnimationsCheckbox.setY(inc * Graphics.deviceResolutionFactor);
		fastAnimationsLabel.setPosition(150 * Graphics.deviceResolutionFactor, inc * Graphics.deviceResolutionFactor);

		inc += (int)(70 * factor);
		highContrastCheckbox.setX(100 * Graphics.deviceResolutionFactor);
		highContrastCheckbox.setY(inc * Graphics.deviceResolutionFactor);
		highContrastLabel.setPosition(150 * Graphics.deviceResolutionFactor, inc * Graphics.deviceResolutionFactor);

		inc += (int)(70 * factor);
		hdGraphicsCheckbox.setX(100 * Graphics.deviceResolutionFactor);
		hdGraphicsCheckbox.setY(inc * Graphics.deviceResolutionFactor);
		hiResGraphicsLabel.setPosition(150 * Graphics.deviceResolutionFactor, inc * Graphics.deviceResolutionFactor);

		// The restart note sits only 40 units under the hi-res row and is drawn smaller, at scale
		// 1.2.
		inc += (int)(40 * factor);
		restartLabel.setPosition(150 * Graphics.deviceResolutionFactor, inc * Graphics.deviceResolutionFactor);

		audioNotifyLabel.setScale(2);
		videoLabel.setScale(2);

		sfxLabel.setScale(1.8f);
		vibrationLabel.setScale(1.8f);
		fastAnimationsLabel.setScale(1.8f);
		highContrastLabel.setScale(1.8f);
		hiResGraphicsLabel.setScale(1.8f);
		restartLabel.setScale(1.2f);

		inc += (int)(70 * factor);
		// Placed one step below the restart note, less 10 units.
		backButtonLabel.setPosition(70 * Graphics.deviceResolutionFactor, (inc - 10) * Graphics.deviceResolutionFactor);

		//Load checkbox states
		if (PreferenceManager.getDefaultSharedPreferences(Run.appContext).getBoolean("preferences_sfx", true) == true)
			sfxCheckbox.setAnimationSequence("checked");
		else sfxCheckbox.setAnimationSequence("unchecked");

		// Each read here uses the same default as the matching toggle in onTouch(): true for sfx
		// and vibration, false for quick animations and high contrast, and
		// Graphics.highPerformanceRenderer for hi-res; if they differed, an unset key would show
		// one state and flip to the same one.
		if (PreferenceManager.getDefaultSharedPreferences(Run.appContext).getBoolean("preferences_vibration", true) == true)
			vibrationCheckbox.setAnimationSequence("checked");
		else vibrationCheckbox.setAnimationSequence("unchecked");

		if (PreferenceManager.getDefaultSharedPreferences(Run.appContext).getBoolean("preferences_quickanimations", false) == true)
			quickAnimationsCheckbox.setAnimationSequence("checked");
		else quickAnimationsCheckbox.setAnimationSequence("unchecked");

		if (PreferenceManager.getDefaultSharedPreferences(Run.appContext).getBoolean("preferences_highcontrast", false) == true)
			highContrastCheckbox.setAnimationSequence("checked");
		else highContrastCheckbox.setAnimationSequence("unchecked");

		if (PreferenceManager.getDefaultSharedPreferences(Run.appContext).getBoolean("preferences_hdgraphics", Graphics.highPerformanceRenderer) == true)
			hdGraphicsCheckbox.setAnimationSequence("checked");
		else hdGraphicsCheckbox.setAnimationSequence("unchecked");

		// Together with the x resets above, this returns a sliding screen to rest.
		sliding = false;
		slideSpeed = 0;
	}

	/**
	 * Starts from zero speed and leaves positions alone; update() does all of the motion.
	 */
	public static void startSlide()
	{
		slideSpeed = 0f;
		sliding = true;
	}

	/**
	 * Returns false only on the frame the backdrop moves past the screen width, and true on every
	 * other call, including calls when no slide is running.
	 */
	public static boolean update(int elapsedMS)
	{
		//Update particle system
		for (int i = 0; i < 20; i++)
			if (particles[i].isAlive())
				particles[i].update(elapsedMS);

		// The checkboxes must be ticked every frame for the docheck and douncheck animations to
		// play.
		sfxCheckbox.update(elapsedMS);
		quickAnimationsCheckbox.update(elapsedMS);
		highContrastCheckbox.update(elapsedMS);
		hdGraphicsCheckbox.update(elapsedMS);
		vibrationCheckbox.update(elapsedMS);

		if (sliding)
		{
			// rightPanel is not shifted here. draw() leaves it out while sliding and queues
			// leftPanel instead.
			backdrop.xPos += elapsedMS * slideSpeed;
			leftPanel.xPos += elapsedMS * slideSpeed;
			headerSprite.xPos += elapsedMS * slideSpeed;
			// Checkbox containers are moved through setX/getFloatX, while sprites and strings have
			// xPos changed directly.
			sfxCheckbox.setX(sfxCheckbox.getFloatX() + elapsedMS * slideSpeed);
			quickAnimationsCheckbox.setX(quickAnimationsCheckbox.getFloatX() + elapsedMS * slideSpeed);
			highContrastCheckbox.setX(highContrastCheckbox.getFloatX() + elapsedMS * slideSpeed);
			hdGraphicsCheckbox.setX(hdGraphicsCheckbox.getFloatX() + elapsedMS * slideSpeed);
			vibrationCheckbox.setX(vibrationCheckbox.getFloatX() + elapsedMS * slideSpeed);
			sfxLabel.xPos += elapsedMS * slideSpeed;
			vibrationLabel.xPos += elapsedMS * slideSpeed;
			fastAnimationsLabel.xPos += elapsedMS * slideSpeed;
			highContrastLabel.xPos += elapsedMS * slideSpeed;
			hiResGraphicsLabel.xPos += elapsedMS * slideSpeed;
			restartLabel.xPos += elapsedMS * slideSpeed;
			audioNotifyLabel.xPos += elapsedMS * slideSpeed;
			videoLabel.xPos += elapsedMS * slideSpeed;
			backButtonLabel.xPos += elapsedMS * slideSpeed;

			// Live sparks are shifted too, so they travel with the screen.
			for (int i = 0; i < 20; i++)
				if (particles[i].isAlive())
					particles[i].shiftX(elapsedMS * slideSpeed);

			// Speed rises after the move, so the first frame moves nothing; with 16 ms frames it
			// is 0.08, then 0.16, and reaches the cap of 1 after 200 ms.
			slideSpeed += elapsedMS * 0.005f;
			if (slideSpeed > 1f)
				slideSpeed = 1f;

			// Checked after the move; on a 480-pixel-wide screen the slide ends on the first frame
			// with backdrop.xPos above 480, which also clears sliding.
			if (backdrop.xPos > Graphics.getScreenWidth())
			{
				sliding = false;
				return false;
			}
		}

		return true;
	}

	public static void draw()
	{
		// Once the backdrop is past the right edge nothing is queued until layout() brings it
		// back.
		if (backdrop.xPos > Graphics.getScreenWidth())
			return;

		// The sliding branch differs from the rest branch only in queueing leftPanel instead of
		// rightPanel, and in listing the checkboxes as quick animations, vibration, sfx, contrast,
		// hi-res.
		if (sliding)
		{
			// While sliding, leftPanel is queued in place of rightPanel, before the
			// backdrop.
			Graphics.addSprite(leftPanel);
			Graphics.addSprite(backdrop);
			for (int i = 0; i < 20; i++)
				if (particles[i].isAlive())
					particles[i].draw();

			Graphics.addSprite(headerSprite);

			Graphics.addSpriteContainer(quickAnimationsCheckbox);
			Graphics.addSpriteContainer(vibrationCheckbox);
			Graphics.addSpriteContainer(sfxCheckbox);
			Graphics.addSpriteContainer(highContrastCheckbox);
			Graphics.addSpriteContainer(hdGraphicsCheckbox);
			
			Graphics.addString(sfxLabel);
			Graphics.addString(vibrationLabel);
			Graphics.addString(fastAnimationsLabel);
			Graphics.addString(highContrastLabel);
			Graphics.addString(hiResGraphicsLabel);
			Graphics.addString(restartLabel);
			Graphics.addString(audioNotifyLabel);
			Graphics.addString(videoLabel);
			Graphics.addString(backButtonLabel);
			return;
		}
		
		// At rest the backdrop is queued before rightPanel, then sparks, header, checkboxes and
		// labels.
		Graphics.addSprite(backdrop);
		Graphics.addSprite(rightPanel);
		for (int i = 0; i < 20; i++)
			if (particles[i].isAlive())
				particles[i].draw();

		Graphics.addSprite(headerSprite);

		Graphics.addSpriteContainer(sfxCheckbox);
		Graphics.addSpriteContainer(vibrationCheckbox);
		Graphics.addSpriteContainer(quickAnimationsCheckbox);
		Graphics.addSpriteContainer(highContrastCheckbox);
		Graphics.addSpriteContainer(hdGraphicsCheckbox);

		Graphics.addString(sfxLabel);
		Graphics.addString(vibrationLabel);
		Graphics.addString(fastAnimationsLabel);
		Graphics.addString(highContrastLabel);
		Graphics.addString(hiResGraphicsLabel);
		Graphics.addString(restartLabel);
		Graphics.addString(audioNotifyLabel);
		Graphics.addString(videoLabel);
		Graphics.addString(backButtonLabel);
	}

	/**
	 * Always returns true; all label colours are reset first, so a highlight lasts only while the
	 * finger stays on a label, and after ACTION_UP none remains.
	 */
	public static boolean onTouch(MotionEvent event)
	{
		//Reset all colors
		sfxLabel.setColor(0xa0/255f, 0x7b/255f, 0x1d/255f, 1);
		vibrationLabel.setColor(0xa0/255f, 0x7b/255f, 0x1d/255f, 1);
		fastAnimationsLabel.setColor(0xa0/255f, 0x7b/255f, 0x1d/255f, 1);
		highContrastLabel.setColor(0xa0/255f, 0x7b/255f, 0x1d/255f, 1);
		hiResGraphicsLabel.setColor(0xa0/255f, 0x7b/255f, 0x1d/255f, 1);
		restartLabel.setColor(0xa0/255f, 0x7b/255f, 0x1d/255f, 1);
		audioNotifyLabel.setColor(0xa0/255f, 0x7b/255f, 0x1d/255f, 1);
		videoLabel.setColor(0xa0/255f, 0x7b/255f, 0x1d/255f, 1);
		backButtonLabel.setColor(0xa0/255f, 0x7b/255f, 0x1d/255f, 1);

		//Spawn particles when the user presses the screen
		if (event.getAction() == MotionEvent.ACTION_DOWN ||
				event.getAction() == MotionEvent.ACTION_MOVE)
		{
			// Strictly more than 500 ms must pass, so a fast drag spawns at most about two sparks
			// a second.
			if ((System.currentTimeMillis() - lastTouchTime) > 500)
			{
				// Only the first dead slot is used, and the break stops the scan there.
				for (int i = 0; i < 20; i++)
				{
					if (particles[i].isAlive() == false)
					{
						particles[i].spawn(event.getX(), event.getY());
						break;
					}
				}
				lastTouchTime = System.currentTimeMillis();
			}
		}

		//Hilight buttons
		if (event.getAction() == MotionEvent.ACTION_DOWN ||
			event.getAction() == MotionEvent.ACTION_MOVE)
		{
			// Testing the point and the point 50 units to its right lets the checkbox count as
			// part of the label: a touch at x 100 on the box is tested at x 150, where the label
			// starts.
			if (sfxLabel.boxPointCollision(event.getX(), event.getY()) ||
				sfxLabel.boxPointCollision(event.getX() + 50 * Graphics.deviceResolutionFactor, event.getY()))
			{
				// Scaling green and blue by 0.7 tints the label toward red; the reset above means
				// the factor is applied once per event, not built up over a drag.
				sfxLabel.color[1] *= 0.7f;
				sfxLabel.color[2] *= 0.7f;
				// Every DOWN or MOVE over a label calls play and then lock for the click; the next
				// ACTION_UP calls unlock.
				Audio.play(R.raw.click);
				Audio.lock(R.raw.click);
			}
			if (vibrationLabel.boxPointCollision(event.getX(), event.getY()) ||
				vibrationLabel.boxPointCollision(event.getX() + 50 * Graphics.deviceResolutionFactor, event.getY()))
			{
				vibrationLabel.color[1] *= 0.7f;
				vibrationLabel.color[2] *= 0.7f;
				Audio.play(R.raw.click);
				Audio.lock(R.raw.click);
			}
			if (fastAnimationsLabel.boxPointCollision(event.getX(), event.getY()) ||
				fastAnimationsLabel.boxPointCollision(event.getX() + 50 * Graphics.deviceResolutionFactor, event.getY()))
			{
				fastAnimationsLabel.color[1] *= 0.7f;
				fastAnimationsLabel.color[2] *= 0.7f;
				Audio.play(R.raw.click);
				Audio.lock(R.raw.click);
			}
			if (highContrastLabel.boxPointCollision(event.getX(), event.getY()) ||
				highContrastLabel.boxPointCollision(event.getX() + 50 * Graphics.deviceResolutionFactor, event.getY()))
			{
				highContrastLabel.color[1] *= 0.7f;
				highContrastLabel.color[2] *= 0.7f;
				Audio.play(R.raw.click);
				Audio.lock(R.raw.click);
			}
			if (hiResGraphicsLabel.boxPointCollision(event.getX(), event.getY()) ||
				hiResGraphicsLabel.boxPointCollision(event.getX() + 50 * Graphics.deviceResolutionFactor, event.getY()))
			{
				hiResGraphicsLabel.color[1] *= 0.7f;
				hiResGraphicsLabel.color[2] *= 0.7f;
				Audio.play(R.raw.click);
				Audio.lock(R.raw.click);
			}
			// The back label is tested only at the touch point, without the 50-unit offset, and
			// its green and blue are set to 0.7 instead of scaled.
			if (backButtonLabel.boxPointCollision(event.getX(), event.getY()))
			{
				backButtonLabel.color[2] = 0.7f;
				backButtonLabel.color[1] = 0.7f;
				Audio.play(R.raw.click);
				Audio.lock(R.raw.click);
			}
		}

		//Handle clicks
		if (event.getAction() == MotionEvent.ACTION_UP)
		{
			// Unlocked on every release, whether or not a label was hit.
			Audio.unlock(R.raw.click);
			//SFX
			if (sfxLabel.boxPointCollision(event.getX(), event.getY()) ||
				sfxLabel.boxPointCollision(event.getX() + 50 * Graphics.deviceResolutionFactor, event.getY()))
			{
				// The stored value is read again here rather than taken from the checkbox, with
				// the same default as layout(); an unset sfx key reads as true and is saved as
				// false.
				boolean checked = PreferenceManager.getDefaultSharedPreferences(Run.appContext).getBoolean("preferences_sfx", true);
				if (checked == true)
					checked = false;
				else checked = true;

				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
						Run.appContext).edit();
				editor.putBoolean("preferences_sfx", checked);
				editor.commit();
				// Of the five options, only sound is applied on the spot.
				if (checked)
					Audio.enableSound();
				else Audio.disableSound();

				// The docheck and douncheck sequences animate the change; layout() later shows the
				// settled checked or unchecked state.
				if (checked)
					sfxCheckbox.setAnimationSequence("docheck");
				else sfxCheckbox.setAnimationSequence("douncheck");
			}
			//Vibrations
			if (vibrationLabel.boxPointCollision(event.getX(), event.getY()) ||
				vibrationLabel.boxPointCollision(event.getX() + 50 * Graphics.deviceResolutionFactor, event.getY()))
			{
				boolean checked = PreferenceManager.getDefaultSharedPreferences(Run.appContext).getBoolean("preferences_vibration", true);
				if (checked == true)
					checked = false;
				else checked = true;

				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
						Run.appContext).edit();
				editor.putBoolean("preferences_vibration", checked);
				editor.commit();

				if (checked)
					vibrationCheckbox.setAnimationSequence("docheck");
				else vibrationCheckbox.setAnimationSequence("douncheck");
			}
			//Fast animations
			if (fastAnimationsLabel.boxPointCollision(event.getX(), event.getY()) ||
				fastAnimationsLabel.boxPointCollision(event.getX() + 50 * Graphics.deviceResolutionFactor, event.getY()))
			{
				boolean checked = PreferenceManager.getDefaultSharedPreferences(Run.appContext).getBoolean("preferences_quickanimations", false);
				if (checked == true)
					checked = false;
				else checked = true;

				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
						Run.appContext).edit();
				editor.putBoolean("preferences_quickanimations", checked);
				editor.commit();

				if (checked)
					quickAnimationsCheckbox.setAnimationSequence("docheck");
				else quickAnimationsCheckbox.setAnimationSequence("douncheck");
			}
			//High contrast
			if (highContrastLabel.boxPointCollision(event.getX(), event.getY()) ||
				highContrastLabel.boxPointCollision(event.getX() + 50 * Graphics.deviceResolutionFactor, event.getY()))
			{
				boolean checked = PreferenceManager.getDefaultSharedPreferences(Run.appContext).getBoolean("preferences_highcontrast", false);
				if (checked == true)
					checked = false;
				else checked = true;

				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
						Run.appContext).edit();
				editor.putBoolean("preferences_highcontrast", checked);
				editor.commit();

				if (checked)
					highContrastCheckbox.setAnimationSequence("docheck");
				else highContrastCheckbox.setAnimationSequence("douncheck");
				// Called only after the new contrast value has been committed.
				CoinBoard.updateColorNames();
			}
			//HD graphics
			if (hiResGraphicsLabel.boxPointCollision(event.getX(), event.getY()) ||
				hiResGraphicsLabel.boxPointCollision(event.getX() + 50 * Graphics.deviceResolutionFactor, event.getY()))
			{
				// Only the preference and the checkbox change here; nothing in this method passes
				// the new value to the renderer.
				boolean checked = PreferenceManager.getDefaultSharedPreferences(Run.appContext).getBoolean("preferences_hdgraphics", Graphics.highPerformanceRenderer);
				if (checked == true)
					checked = false;
				else checked = true;

				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
						Run.appContext).edit();
				editor.putBoolean("preferences_hdgraphics", checked);
				editor.commit();

				if (checked)
					hdGraphicsCheckbox.setAnimationSequence("docheck");
				else hdGraphicsCheckbox.setAnimationSequence("douncheck");
			}
			
			//Back button
			if (backButtonLabel.boxPointCollision(event.getX(), event.getY()))
				MenuManager.enterMenu(MenuManager.MAIN_MENU);
		}

		// The event is reported as handled whether or not any label was hit.
		return true;
	}

	/**
	 * Only the back key is handled: it plays the click and enters the main menu, and every other
	 * key returns false.
	 */
	public static boolean onKey(int keyCode, KeyEvent event)
	{
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			Audio.play(R.raw.click);
			// The main menu is the same target as the on-screen back label.
			MenuManager.enterMenu(MenuManager.MAIN_MENU);
			handled = true;
		}
		return handled;
	}
}
