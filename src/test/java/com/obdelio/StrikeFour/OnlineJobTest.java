package com.obdelio.StrikeFour;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.media.SoundPool;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.obdelio.engine.polaris2d.Audio;
import com.obdelio.engine.polarismultiplayer.GenericMessage;
import com.obdelio.engine.polarismultiplayer.polarisnet.NetworkClient;
import com.obdelio.engine.polarismultiplayer.polarisnet.PolarisNet;

import device.GlRecorder;
import device.Phone;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import server.GameServer;

/**
 * Job 4, the online game, on the stand-in phone against the stand-in server in this JVM; the other
 * player is made of the engine's NetworkClient and the app's OutgoingMessage.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Phone.QUALIFIERS)
public class OnlineJobTest {

	private GameServer server;
	private Phone phone;

	@Before
	public void startServer() throws IOException {
		server = new GameServer(0).start();
	}

	@After
	public void stopServer() throws IOException {
		server.close();
	}

	/** The other player, its messages read on a thread of its own. */
	private final class Opponent {
		final NetworkClient client = new NetworkClient();
		final BlockingQueue<GenericMessage> inbox = new LinkedBlockingQueue<>();

		Opponent(String hash, String name) throws Exception {
			client.connect(InetAddress.getByName("game-server.example"), server.port(), 2000);
			Thread reader = new Thread(() -> {
				try {
					for (GenericMessage m; (m = client.read()) != null; ) inbox.add(m);
				} catch (IOException ended) {
				}
			});
			reader.setDaemon(true);
			reader.start();
			OutgoingMessage login = new OutgoingMessage((short) 0x101);
			login.writeLogin(4, "strikefour", 29, hash, name, true, 1, 0);
			client.write(login);
			assertEquals(1, expect(0x151).getInt());
		}

		/** The next message with this opcode; others before it are passed over. */
		GenericMessage expect(int opcode) throws InterruptedException {
			for (GenericMessage m; (m = inbox.poll(10, SECONDS)) != null; ) if (m.getOpcode() == opcode) return m;
			throw new AssertionError("no 0x" + Integer.toHexString(opcode));
		}

		void send(int opcode, Object... fields) throws IOException {
			OutgoingMessage m = new OutgoingMessage((short) opcode);
			for (Object f : fields) {
				if (f instanceof Short) m.putShort((Short) f);
				else if (f instanceof Integer) m.putInt((Integer) f);
				else m.putString((String) f);
			}
			client.write(m);
		}

		/** Points at a column, then drops a coin there. */
		void move(int column) throws IOException {
			send(4097, (short) column);
			send(4098, (short) column, 900);
		}
	}

	private String screen() {
		return String.join("\n", phone.gl.texts()) + "\n" + String.join(" | ", phone.gl.sprites);
	}

	/** Runs frames until the screen holds the text, or no longer does (at most ms). */
	private void until(String text, boolean shown, int ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (screen().contains(text) != shown && System.currentTimeMillis() < end) phone.act("wait 100");
		assertEquals(screen(), shown, screen().contains(text));
	}

	private void until(String text, int ms) throws Exception {
		until(text, true, ms);
	}

	/** Taps column c twice (select, drop) and checks that both went out to the opponent. */
	private void drop(int c, Opponent bob) throws Exception {
		phone.act("tap " + (c + 1) * 60 + " 400");
		phone.act("tap " + (c + 1) * 60 + " 400");
		assertEquals(c, bob.expect(4097).getShort());
		assertEquals(c, bob.expect(4098).getShort());
	}

	private int icon() {
		Drawable right = ((EditText) phone.dialog().findViewById(R.id.TextLogin)).getCompoundDrawables()[2];
		return right == null ? 0 : shadowOf(right).getCreatedFromResId();
	}

	@Test
	public void loginMatchPlayRematchRunOutOfTimeLeaveAndLogout() throws Exception {
		ReflectionHelpers.setStaticField(PolarisNet.class, "SERVER_PORT", server.port());
		Opponent stats = new Opponent("alicehash", "Alice");
		for (String[] kv : new String[][] {{"numGames", "40"}, {"numWins", "25"}, {"ELO", "1600"}}) stats.send(0x105, kv[0], kv[1]);
		stats.client.close();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("playerHash", "alicehash").putBoolean("preferences_quickanimations", true).commit();
		phone = new Phone(new GlRecorder("Stand-in GPU", ""), new PrintStream(OutputStream.nullOutputStream())).launch();
		phone.act("wait 300");

		// The login dialog: the name rule's icons, 16 characters at most, Login only on a valid name.
		phone.act("tap 100 320");
		phone.act("type ab");
		assertEquals(R.drawable.warning, icon());
		phone.act("type ab!c");
		assertEquals(R.drawable.invalid, icon());
		phone.act("type Al1ce_-Smith");
		assertEquals(R.drawable.warning, icon());
		phone.act("type abcdefghijklmnopq");
		assertEquals("abcdefghijklmnop", ((EditText) phone.dialog().findViewById(R.id.TextLogin)).getText().toString());
		phone.act("click Login");
		assertEquals(View.INVISIBLE, phone.dialog().findViewById(android.R.attr.label).getVisibility());
		phone.act("type Alice");
		assertEquals(0, icon());
		phone.act("click Login");
		assertEquals("Alice", PreferenceManager.getDefaultSharedPreferences(Run.appContext).getString("preferences_account", ""));

		// Logged in: the stats from the server and their badge (2 for 25 wins, 1 for 40 games).
		until("\"ELO rating: 1600\"", 3000);
		assertNull(phone.dialog());
		String s = screen();
		assertTrue(s, s.contains("\"Alice\" 70,110") && s.contains("\"Ranked games: 40\"") && s.contains("\"Games won: 25\""));
		assertTrue(s, s.contains("badgegold 416,189") && !s.contains("badgesilver") && !s.contains("badgebronze"));

		Opponent bob = new Opponent("bobhash", "Bob");
		for (String[] kv : new String[][] {{"numGames", "65"}, {"numWins", "25"}, {"ELO", "1450"}}) bob.send(0x105, kv[0], kv[1]);

		// Search, stop; search again, Bob queues too: found dialog; Accept starts the game, Alice blue.
		phone.act("tap 150 420");
		until("\"Estimated time: 0 min\"", 2000);
		phone.act("tap 150 420");
		assertTrue(screen(), screen().contains("\"Find opponent\""));
		phone.act("tap 150 420");
		phone.act("wait 300");
		bob.send(0x202);
		until("\"Opponent found!\"", 2000);
		assertTrue(shadowOf((SoundPool) ReflectionHelpers.getStaticField(Audio.class, "soundPool")).wasResourcePlayed(R.raw.gameover));
		assertEquals(2, bob.expect(0x252).getInt());
		phone.act("tap 100 510");
		bob.send(0x203);
		until("\"Ranked games: 65\"", 3000);
		GenericMessage aboutAlice = bob.expect(0x255);
		assertEquals(1, aboutAlice.getInt());
		s = screen();
		assertTrue(s, s.contains("\"Bob\" 199,186") && s.contains("\"Ranked games: 65\"") && s.contains("\"ELO rating: 1450\""));
		assertTrue(s, s.contains("\"Your turn\""));

		// The game: Alice's columns go out, Bob's pointing and moves come in; four in column 0 win.
		for (int i = 0; i < 3; i++) {
			drop(0, bob);
			until("\"Bob's turn\"", 3000);
			bob.send(4097, (short) 1);
			phone.act("wait 300");
			assertTrue(screen(), screen().contains("selectorbg 84,243"));
			bob.send(4098, (short) 1, 900);
			until("\"Bob's turn\"", false, 4000);
		}
		assertTrue(screen(), screen().contains("lowred 82,489"));
		drop(0, bob);
		until("\"ELO: 1444\"", 5000);
		s = screen();
		assertTrue(s, s.contains("\"You win!\"") && s.contains("\"ELO: 1605\" 10,479"));

		// The ELO rule's result as the app stored it on the server.
		Opponent probe = new Opponent("alicehash", "probe");
		probe.send(0x104, "ELO");
		GenericMessage elo = probe.expect(0x154);
		assertEquals("ELO", elo.getString());
		assertTrue(elo.getString().startsWith("1605.93"));
		probe.client.close();

		// Rematch when both agree: Bob starts; Alice lets her 20 s run out and loses.
		bob.send(4096, (short) 1);
		phone.act("wait 3000"); // the buttons answer four seconds after the end
		phone.act("tap 100 560");
		assertEquals(1, bob.expect(4096).getShort());
		until("\"Bob's turn\"", 2000);
		bob.move(3);
		until("Time left: 1", 9000);
		assertTrue(screen(), screen().matches("(?s).*\"Time left: 1[0-9]s\".*"));
		until("\"Bob wins!\"", 17000);
		until("\"ELO: 1458\"", 4000);
		assertTrue(screen(), screen().contains("\"ELO: 1591\" 10,479"));

		// Back; search, found, Decline goes back (Bob hears of it); again, Accept; Bob leaves: Alice wins.
		phone.act("back");
		until("\"Find opponent\"", 2000);
		bob.expect(0x254);
		bob.send(0x202);
		phone.act("tap 150 420");
		until("\"Opponent found!\"", 2000);
		phone.act("tap 350 510");
		assertTrue(screen(), screen().contains("\"Find opponent\"") && !screen().contains("Opponent found!"));
		bob.expect(0x254);
		bob.send(0x202);
		phone.act("tap 150 420");
		until("\"Opponent found!\"", 2000);
		bob.send(0x203);
		phone.act("tap 100 510");
		until("\"Bob's turn\"", 3000); // Bob queued first this time: blue, and he starts
		bob.client.close();
		until("\"You win!\"", 3000);
		assertEquals(Run.instance.getText(R.string.opponentLeftOrDisconnected).toString(), ShadowToast.getTextOfLatestToast());

		// Logout; the dialog then shows the saved name, and back closes it.
		phone.act("back");
		until("\"Logout\"", 2000);
		phone.act("tap 100 655");
		until("\"Play local\"", 2000);
		phone.act("tap 100 320");
		assertEquals("Alice", ((EditText) phone.dialog().findViewById(R.id.TextLogin)).getText().toString());
		phone.act("back");
		assertNull(phone.dialog());
		assertEquals(0, MainMenuScreen.menuState);
	}
}
