package com.obdelio.StrikeFour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obdelio.engine.polaris2d.Audio;
import com.obdelio.engine.polaris2d.Graphics;

import device.GlRecorder;
import device.Phone;

import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 6, options, on the stand-in phone: each tap flips, saves and applies its option. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Phone.QUALIFIERS)
public class OptionsJobTest {

	/** The checkbox rows: sound, vibration, fast animations, high contrast, HD graphics. */
	private static final int[] ROWS = {185, 255, 415, 485, 555};

	private Phone phone;

	private Phone launch() throws Exception {
		return new Phone(new GlRecorder("Stand-in GPU", ""), new PrintStream(OutputStream.nullOutputStream())).launch();
	}

	/** Which rows show the checkbox's arrow, as "10100". */
	private String arrows() {
		StringBuilder s = new StringBuilder();
		for (int y : ROWS) s.append(phone.gl.sprites.contains("selectorarrow 100," + y) ? 1 : 0);
		return s.toString();
	}

	@Test
	public void tapsFlipSaveAndApplyEachOption() throws Exception {
		phone = launch();
		phone.act("tap 150 510");  // Options
		phone.act("wait 800");
		assertEquals("11000", arrows());

		phone.act("tap 200 195");  // on the label
		phone.act("tap 110 265");  // just left of the label, on its checkbox
		for (int y : new int[] {425, 495, 565}) phone.act("tap 200 " + y);
		assertTrue(arrows().endsWith("111"));  // docheck shows the arrow at once
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Run.appContext);
		assertFalse(prefs.getBoolean("preferences_sfx", true));
		assertFalse(prefs.getBoolean("preferences_vibration", true));
		assertTrue(prefs.getBoolean("preferences_quickanimations", false));
		assertTrue(prefs.getBoolean("preferences_highcontrast", false));
		assertTrue(prefs.getBoolean("preferences_hdgraphics", false));
		assertFalse(Audio.isSoundEnabled());
		assertEquals("blue_low_contrast", CoinBoard.blueSequence);
		assertFalse(Graphics.highPerformanceRenderer);  // HD waits for the next surface

		// With the app in the background (as Run.onStop tells the service), a turn no longer vibrates.
		Run.strikeFourService.setForeground();
		Run.strikeFourService.showNotification(R.drawable.notification_blue_turn, "turn", "StrikeFour", "Your turn", true);
		Run.strikeFourService.setBackground();
		NotificationManager nm = (NotificationManager) Run.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull(shadowOf(nm).getNotification(R.string.app_name).vibrate);

		phone.act("back");
		phone.act("wait 800");
		assertTrue(phone.gl.texts().contains("\"Options\" 100,498"));
		phone.act("tap 150 510");
		phone.act("wait 800");
		assertEquals("00111", arrows());  // settled on the next visit
		phone.act("tap 90 665");   // the Back label
		phone.act("wait 800");
		assertTrue(phone.gl.texts().contains("\"Options\" 100,498"));

		phone.act("back");         // ends the app; the next launch makes a new surface
		phone = launch();
		assertTrue(Graphics.highPerformanceRenderer);
		phone.act("tap 150 135");  // Play local
		phone.act("wait 1000");
		phone.act("tap 150 240");  // versus Human
		phone.act("wait 1500");
		phone.act("tap 60 400");
		phone.act("tap 60 400");
		phone.act("wait 600");
		String sprites = String.join(" | ", phone.gl.sprites);
		assertTrue(sprites, sprites.contains("fast_on") && sprites.contains("speaker_off"));
		assertTrue(sprites, sprites.contains("tubeblue") && sprites.contains("glowblue"));
	}
}
