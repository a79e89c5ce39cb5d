package com.obdelio.StrikeFour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import device.GlRecorder;
import device.Phone;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Job 7 on the stand-in phone, unpaid: the software-renderer notice once, the flying sprite hit,
 * About, Heyzap, Rate, Upgrade with its offers, and the ad in a game only.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Phone.QUALIFIERS)
public class DialogsJobTest {

	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private Phone phone;

	private Phone launch() throws Exception {
		return new Phone(new GlRecorder("PixelFlinger", ""), new PrintStream(printed, true)).launch();
	}

	/** What the action printed, with a screen after it. */
	private String show(String action) throws Exception {
		printed.reset();
		phone.act(action);
		phone.act("screen");
		return printed.toString();
	}

	@Test
	public void menuDialogsAndStandInsWhileUnpaid() throws Exception {
		phone = launch();
		assertTrue(show("wait 300"), printed.toString().contains("dialog \"This device draws graphics in software"));
		phone.act("click OK");
		assertNull(phone.dialog());

		// After six idle seconds the flying sprite peeks in from an edge; a hit counts 20 towards its achievement.
		phone.act("wait 6000");
		String at = phone.gl.sprites.stream().filter(s -> s.startsWith("androidskater ")).findFirst().get();
		String[] xy = at.substring(at.indexOf(' ') + 1).split(",");
		int x = Math.max(3, Math.min(477, Integer.parseInt(xy[0]) + 54)), y = Math.max(3, Math.min(797, Integer.parseInt(xy[1]) + 67));
		phone.act("tap " + x + " " + y);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Run.appContext);
		assertEquals(at, 20f, prefs.getFloat("achievement_heyzap_865562", 0), 0);

		assertTrue(show("tap 130 600"), printed.toString().contains("dialog \"About Strike Four 2.9\" \"Strike Four 2.9 / Four in a row"));
		phone.act("back");
		for (String button : new String[] {"Achievements", "Check in", "Dashboard"}) {
			phone.act("tap 130 412");  // Heyzap
			phone.act("click " + button);
		}
		String s = show("wait 30");
		assertTrue(s, s.contains("log Heyzap: showAchievements\nlog Heyzap: showBanner\nlog Heyzap: showDashboard"));
		assertTrue(s, s.contains("dialog row \"showLeaderboards\" row \"showAchievements\" row \"showBanner\""));  // the dashboard's feed
		phone.act("back");

		s = show("tap 420 740");
		assertTrue(s, s.contains("* started outside the app: market://details?id=com.obdelio.StrikeFour\n"));
		s = show("tap 40 740");
		assertTrue(s, s.contains("\"0 / 5 Coins\" [Get free coins]"));
		s = show("click Get free coins");
		assertTrue(s, s.contains("log TapjoyConnect: showOffers"));
		s = show("home");          // back from the offers: still unpaid
		assertTrue(s, s.contains("log TapjoyConnect: getTapPoints: 0") && s.contains("\"0 / 5 Coins\""));
		phone.act("back");
		assertEquals("", prefs.getString("preferences_chk", ""));
		assertNotEquals(42, Run.adState);

		phone.act("tap 150 135");  // Play local
		phone.act("wait 1000");
		phone.act("tap 150 240");  // versus Human
		phone.act("wait 1200");
		assertSame(Run.rootLayout, Run.adView.getParent());
		phone.act("back");         // to the menu
		phone.act("wait 100");
		assertNull(Run.adView.getParent());

		phone = launch();          // the notice never again
		phone.act("wait 100");
		assertNull(phone.dialog());
	}
}
