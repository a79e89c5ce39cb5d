/*
 * Drives one game against the computer, chosen by the tap at (150, 500), through the launched
 * Phone, with the human dropping every coin into column 0. After each turn it checks both players'
 * move counts in the static GameScreen.players. It then checks the results box, the four
 * highlighted coins, the turn notification and the Heyzap score log. Finally Rematch starts a new
 * game, and back returns to the opponent menu, which leaves no notifications posted.
 */
package com.obdelio.StrikeFour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import device.GlRecorder;
import device.Phone;

import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** Job 3, a game against the computer at level 4 on the stand-in phone, to the computer's win. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Phone.QUALIFIERS)
public class AiGameJobTest {

	@Test
	public void theComputerAnswersEachMoveAndWinsWhenLeftALine() throws Exception {
		Phone phone = new Phone(new GlRecorder("Stand-in GPU", ""), new PrintStream(OutputStream.nullOutputStream())).launch();
		phone.act("tap 150 135");  // Play local
		phone.act("wait 1500");
		phone.act("tap 150 500");  // AI 4
		phone.act("wait 3000");
		phone.act("tap 25 25");    // fast animations
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

		// The human stacks column 0; the computer answers each move and builds its own line.
		String screen = "";
		// The loop runs at most seven human moves and stops after the first turn whose drawn text
		// contains "wins".
		for (int move = 0; move < 7 && !screen.contains("wins"); move++) {
			phone.act("tap 60 400");
			// A tap at x 60 is column 0. The first tap selects the column and the second drops the
			// coin.
			phone.act("tap 60 400");
			phone.act("wait 2500");
			screen = String.join("\n", phone.gl.texts());
			// Both counts equal move + 1 only if the computer has answered within the 2.5-second
			// wait, even on the winning turn.
			assertEquals(move + 1, GameScreen.players[0].moveCount);
			assertEquals(move + 1, GameScreen.players[1].moveCount);
		}
		phone.act("wait 2500");    // the results box
		screen = String.join("\n", phone.gl.texts());
		assertTrue(screen, screen.contains("\"Computer wins!\"") && screen.contains("\"AI Insane\""));
		// With limit -1, split counts each occurrence as parts minus one. For example, four
		// "tubegold" entries give five parts.
		assertEquals(4, String.join(" ", phone.gl.sprites).split("tubegold", -1).length - 1);
		assertEquals("Strike Four: it's your turn!", shadowOf(notifications).getAllNotifications().get(0).tickerText.toString());

		// Passes only if some Heyzap log line starts with "submitScore" and ends with " to tBu".
		assertTrue(ShadowLog.getLogsForTag("Heyzap").stream().anyMatch(l -> l.msg.startsWith("submitScore") && l.msg.endsWith(" to tBu")));
		phone.act("wait 1500");    // the buttons answer four seconds after the end
		phone.act("tap 100 540");  // Rematch
		phone.act("wait 2000");
		assertTrue(phone.gl.texts().toString(), phone.gl.texts().toString().contains("\"Your turn\""));
		phone.act("back");
		phone.act("wait 2000");
		assertTrue(phone.gl.texts().toString().contains("\"Play against:\""));
		assertEquals(0, shadowOf(notifications).size());
	}
}
