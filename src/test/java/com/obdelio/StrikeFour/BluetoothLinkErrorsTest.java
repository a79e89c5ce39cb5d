package com.obdelio.StrikeFour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.obdelio.engine.polarismultiplayer.polarisbluetooth.PolarisBluetooth;

import device.GlRecorder;
import device.Phone;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 5, the phone hosting: a joiner of another version gets dialog 10 and the link closed; a joiner
 * later than the inactivity timeout plays; a lost link in a game shows dialog 3.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Phone.QUALIFIERS)
public class BluetoothLinkErrorsTest {

	private Phone phone;

	/** Hosts (the prompts allowed, the wait screen), then the test connects after 1.5 s and sends its version. */
	private Socket join(int version) throws Exception {
		phone.act("tap 150 230");  // Bluetooth
		phone.act("click Host");
		assertEquals(BluetoothWaitForConnectionActivity.class, phone.front().getClass());
		phone.act("wait 1500");
		Socket s = new Socket(InetAddress.getLoopbackAddress(), phone.radio.port);
		s.setSoTimeout(10000);
		DataOutputStream out = new DataOutputStream(s.getOutputStream());
		out.writeUTF("connect");
		out.writeUTF("Tester");
		out.writeUTF("02:00:00:00:00:01");
		assertEquals("Phone", new DataInputStream(s.getInputStream()).readUTF());
		out.write(ByteBuffer.allocate(8).putShort((short) 4).putShort((short) 257).putInt(version).array());
		phone.act("wait 1500");
		return s;
	}

	private static String message(Dialog dialog) {
		return String.valueOf(((TextView) dialog.findViewById(android.R.id.message)).getText());
	}

	@Test
	public void otherVersionIsRefusedAndALostLinkEndsTheGame() throws Exception {
		phone = new Phone(new GlRecorder("Stand-in GPU", ""), new PrintStream(OutputStream.nullOutputStream())).launch();
		PolarisBluetooth.setInactivityTimeout(1);  // seconds, 30 by default: the host waits longer on its wait screen

		Socket outdated = join(28);
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> message(d).contains("different version")));
		DataInputStream in = new DataInputStream(outdated.getInputStream());
		while (in.read() >= 0) { } // the host closed the link (pings before it)
		for (int i = 0; i < 3 && phone.dialog() != null; i++) phone.act("click Close");  // dialogs 3 and 10
		phone.act("wait 1000");

		Socket socket = join(29);
		assertTrue(String.join("\n", phone.gl.texts()), phone.gl.texts().contains("\"Your turn\" 126,40"));
		socket.close();
		phone.act("wait 500");
		assertTrue(message(phone.dialog()), message(phone.dialog()).contains("connection was lost"));
		phone.act("click Close");
		phone.act("wait 1500");
		assertTrue(String.join("\n", phone.gl.texts()), phone.gl.texts().contains("\"Bluetooth\" 100,216"));
	}
}
