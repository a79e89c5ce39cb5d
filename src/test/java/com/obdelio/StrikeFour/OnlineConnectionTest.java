package com.obdelio.StrikeFour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.obdelio.engine.polarismultiplayer.polarisnet.PolarisNet;

import device.GlRecorder;
import device.Phone;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The online login's failures on the stand-in phone: no server, the server's refusals (answered by
 * this test's own server socket, since the stand-in server refuses only outdated protocols), and the
 * connection lost during a game.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Phone.QUALIFIERS)
public class OnlineConnectionTest {

	private Phone phone;

	/** Runs frames until the latest toast is the string (at most ms). */
	private void untilToast(int string, int ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		String want = Run.instance.getText(string).toString();
		while (!want.equals(ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < end) phone.act("wait 100");
		assertEquals(want, ShadowToast.getTextOfLatestToast());
	}

	private View progress() {
		return phone.dialog().findViewById(android.R.attr.label);
	}

	/** Sends one frame: size, opcode, then ints and zero-ended strings. */
	private static void send(Socket s, int opcode, Object... fields) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream payload = new DataOutputStream(bytes);
		for (Object f : fields) {
			if (f instanceof Integer) payload.writeInt((Integer) f);
			else payload.write((f + "\0").getBytes(StandardCharsets.UTF_8));
		}
		DataOutputStream out = new DataOutputStream(s.getOutputStream());
		out.writeShort(bytes.size());
		out.writeShort(opcode);
		out.write(bytes.toByteArray());
		out.flush();
	}

	/** Reads frames until one with this opcode. */
	private static void expect(Socket s, int opcode) throws Exception {
		DataInputStream in = new DataInputStream(s.getInputStream());
		int size, got;
		do {
			size = in.readUnsignedShort();
			got = in.readUnsignedShort();
			in.skipNBytes(size);
		} while (got != opcode);
	}

	/** Takes the app's connection and its login. */
	private static Socket login(ServerSocket server) throws Exception {
		Socket app = server.accept();
		app.setSoTimeout(5000);
		expect(app, 0x101);
		return app;
	}

	/** Logs in from the open login dialog; a game found, accepted and started: the app's connection. */
	private Socket startGame(ServerSocket server) throws Exception {
		phone.act("click Login");
		Socket app = login(server);
		send(app, 0x151, 1, "welcome");
		phone.act("wait 500");
		send(app, 0x252, 1);
		phone.act("wait 500");
		assertTrue(phone.gl.texts().toString(), phone.gl.texts().contains("\"Opponent found!\" 46,230"));
		phone.act("tap 100 510");
		expect(app, 0x203);
		send(app, 0x253);
		send(app, 0x255, 2, "Bob", "ELO", "1500");
		phone.act("wait 1000");
		assertTrue(phone.gl.texts().toString(), phone.gl.texts().contains("\"Your turn\" 126,40"));
		return app;
	}

	/** Dialog 6 (within 6 s), then Close to the menu. */
	private void lostDialogToMenu() throws Exception {
		long end = System.currentTimeMillis() + 6000;
		while (phone.dialog() == null && System.currentTimeMillis() < end) phone.act("wait 100");
		TextView message = phone.dialog().findViewById(android.R.id.message);
		assertEquals(Run.instance.getText(R.string.networkConnectionLostDialog).toString(), message.getText().toString());
		phone.act("click Close");
		phone.act("wait 1500");
		assertTrue(phone.gl.texts().toString(), phone.gl.texts().contains("\"Play local\" 100,122"));
	}

	@Test
	public void noServerRefusalsAndLostConnection() throws Exception {
		ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		int port = server.getLocalPort();
		server.close();
		ReflectionHelpers.setStaticField(PolarisNet.class, "SERVER_PORT", port);
		ReflectionHelpers.setStaticField(PolarisNet.class, "CONNECT_TIMEOUT", 1000); // its 3 tries 1 s apart, not 4
		phone = new Phone(new GlRecorder("Stand-in GPU", ""), new PrintStream(OutputStream.nullOutputStream())).launch();
		phone.act("wait 300");

		// No server: progress while it tries, then the connection-failed toast and the controls again.
		phone.act("tap 100 320");
		phone.act("type Alice");
		phone.act("click Login");
		assertEquals(View.VISIBLE, progress().getVisibility());
		assertFalse(phone.dialog().findViewById(R.id.LoginButton).isEnabled());
		untilToast(R.string.networkConnectionFailed, 6000);
		phone.act("wait 100");
		assertEquals(View.INVISIBLE, progress().getVisibility());
		assertTrue(phone.dialog().findViewById(R.id.LoginButton).isEnabled());

		// The server refuses: each refusal its toast, and the controls come back.
		server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
		server.setSoTimeout(5000);
		int[][] refusals = {
			{-1, R.string.networkDisconnectedOutdated}, {-2, R.string.networkDisconnectedBanned},
			{-3, R.string.networkDisconnectedMaintenance}, {-5, R.string.networkDisconnectedInternal}};
		for (int[] refusal : refusals) {
			phone.act("click Login");
			try (Socket app = login(server)) {
				send(app, 0x151, refusal[0], "refused");
				untilToast(refusal[1], 3000);
			}
			assertEquals(View.INVISIBLE, progress().getVisibility());
			assertTrue(phone.dialog().findViewById(R.id.LoginButton).isEnabled());
		}

		// Logged in, a game found and started; then the server goes away: dialog 6, Close to the menu.
		Socket app = startGame(server);
		// The end of stream, not a reset (closing with the app's frames unread): the app takes a
		// reset read for a passing error, never for a loss.
		server.close();
		app.shutdownOutput();
		phone.act("wait 300");
		app.close();
		lostDialogToMenu();

		// A reset link fails the next write, here the column the player picks: dialog 6 again.
		server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
		server.setSoTimeout(5000);
		phone.act("tap 100 320");
		app = startGame(server);
		server.close();
		app.setSoLinger(true, 0);
		app.close();
		phone.act("wait 300");
		phone.act("tap 60 400");
		lostDialogToMenu();
	}
}
