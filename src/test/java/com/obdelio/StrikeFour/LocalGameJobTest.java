package com.obdelio.StrikeFour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.obdelio.engine.polaris2d.Audio;

import device.GlRecorder;
import device.Phone;

import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 2, a local game for two on the stand-in phone: a vertical four wins for blue. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Phone.QUALIFIERS)
public class LocalGameJobTest {

	private Phone phone;

	private String screen() {
		return String.join("\n", phone.gl.texts()) + "\n" + String.join(" | ", phone.gl.sprites);
	}

	/** Taps column c twice: the first tap selects it, the second drops the coin. */
	private void drop(int c) throws Exception {
		phone.act("tap " + (c + 1) * 60 + " 400");
		phone.act("tap " + (c + 1) * 60 + " 400");
		phone.act("wait 1200");
	}

	@Test
	public void fourInAColumnWinsThenRematchAndBack() throws Exception {
		phone = new Phone(new GlRecorder("Stand-in GPU", ""), new PrintStream(OutputStream.nullOutputStream())).launch();
		phone.act("tap 150 135");  // Play local
		phone.act("wait 1500");
		phone.act("tap 150 240");  // versus Human
		phone.act("wait 3000");
		assertTrue(screen(), screen().contains("\"Blue's turn\""));

		phone.act("tap 440 25");   // sound icon: off, saved where Run and the options read it
		phone.act("tap 25 25");    // animation icon: fast
		assertFalse(Audio.isSoundEnabled());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(Run.appContext).getBoolean("preferences_sfx", true));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(Run.appContext).getBoolean("preferences_quickanimations", false));

		for (int i = 0; i < 3; i++) {
			drop(0);
			drop(1);
		}
		drop(0);
		phone.act("wait 3000");
		String s = screen();
		assertTrue(s, s.contains("\"Blue wins!\""));
		assertEquals(s, 4, s.split("tubegold", -1).length - 1);
		assertTrue(s, s.contains("\"Results\"") && s.contains("\"Rematch\"") && s.contains("\"Menu\""));

		// The figures: the winner's (empty cells + 10) / average ms * 1000 / 2 * 100, the loser's
		// filled cells / average ms * 1000 / 2 * 10, and each average in tenths of a second.
		Player blue = GameScreen.players[0], red = GameScreen.players[1];
		int blueAverage = blue.totalThinkMS / blue.moveCount, redAverage = red.totalThinkMS / red.moveCount;
		assertEquals(4, blue.moveCount);
		assertTrue(blue.moveTimesMS[0] <= 1000);
		assertTrue(s, s.contains("\"Score: " + (int) ((float) (42 + 10) / blueAverage * 1000 / 2 * 100) + "\""));
		assertTrue(s, s.contains("\"Score: " + (int) ((float) 7 / redAverage * 1000 / 2 * 10) + "\""));
		assertTrue(s, s.contains("\"Avg. time: " + (blueAverage / 100) / 10f + "s\""));
		assertTrue(s, s.contains("\"Avg. time: " + (redAverage / 100) / 10f + "s\""));

		phone.act("wait 1500");    // the buttons answer four seconds after the end
		phone.act("tap 100 540");  // Rematch
		phone.act("wait 2000");
		assertTrue(screen(), screen().contains("turn\"") && !screen().contains("Results"));
		assertEquals(0, CoinBoard.getFilledCount());

		phone.act("back");
		phone.act("wait 2000");
		assertTrue(screen(), screen().contains("\"Play against:\""));
	}
}
