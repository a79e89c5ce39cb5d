package com.obdelio.StrikeFour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.obdelio.engine.polarismultiplayer.GenericMessage;
import com.obdelio.engine.polarismultiplayer.polarisbluetooth.PolarisBluetooth;

import device.GlRecorder;
import device.Phone;
import device.Radio;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Job 5, a Bluetooth game: the phone joins the test, which is the other phone (its radio link:
 * Radio's handshake, then frames of short size, short opcode, payload), found once by a second Join,
 * takes a message of the largest size and wins as red.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Phone.QUALIFIERS)
public class BluetoothJobTest {

	private Phone phone;

	/** The next frame with this opcode from the link, skipping others (pings, pointed columns). */
	static ByteBuffer frame(DataInputStream in, int opcode) throws IOException {
		while (true) {
			byte[] payload = new byte[in.readShort()];
			int op = in.readShort();
			in.readFully(payload);
			if (op == opcode) return ByteBuffer.wrap(payload);
		}
	}

	static void move(DataOutputStream out, int column) throws IOException {
		out.write(ByteBuffer.allocate(10).putShort((short) 6).putShort((short) 4098).putShort((short) column).putInt(900).array());
	}

	/** Takes one call on the test's radio port and answers it with the name Tester. */
	static Socket answer(ServerSocket air) {
		try {
			Socket s = air.accept();
			DataInputStream in = new DataInputStream(s.getInputStream());
			in.readUTF(); // inquiry or connect
			in.readUTF(); // the caller's name
			in.readUTF(); // and address
			new DataOutputStream(s.getOutputStream()).writeUTF("Tester");
			return s;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private void drop(int c) throws Exception {
		phone.act("tap " + (c + 1) * 60 + " 400");
		phone.act("tap " + (c + 1) * 60 + " 400");
		phone.act("wait 1000");
	}

	private String screen() {
		return String.join("\n", phone.gl.texts());
	}

	@Test
	public void joinsTheOtherPhoneAndWinsAsRed() throws Exception {
		ServerSocket air = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		air.setSoTimeout(30000);
		CompletableFuture<Socket> link = CompletableFuture.supplyAsync(() -> {
			try (Socket inquiry = answer(air); Socket again = answer(air)) {
				return answer(air);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		});
		phone = new Phone(new GlRecorder("Stand-in GPU", ""), new PrintStream(OutputStream.nullOutputStream()));
		phone.launch();
		phone.act("tap 150 230");  // Bluetooth
		phone.act("click Join");   // the enable prompt allowed, the device list scans: no one there
		phone.act("wait 1500");
		phone.act("click No devices found");  // the placeholder row connects to nothing
		assertEquals(BluetoothDeviceListActivity.class, phone.front().getClass());
		phone.radio.peer = air.getLocalPort();
		phone.act("click Rescan");
		phone.act("wait 1500");
		phone.act("click Abort");  // and Join again: the test is listed once
		phone.act("wait 500");
		phone.act("tap 150 230");
		phone.act("click Join");
		phone.act("wait 1500");
		assertEquals(1, ((ListView) phone.front().findViewById(R.id.DevicesList)).getCount());
		phone.act("click Tester [" + Radio.address(air.getLocalPort()) + "]");
		phone.act("wait 500");

		Socket socket = link.get(10, TimeUnit.SECONDS);
		socket.setSoTimeout(10000);
		DataInputStream in = new DataInputStream(socket.getInputStream());
		DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		assertEquals(29, frame(in, 257).getInt());  // the joiner's version, the manifest's versionCode
		GenericMessage big = new GenericMessage((short) 4099, GenericMessage.MAX_MESSAGE_LENGTH);
		big.putString("x".repeat(2999));
		PolarisBluetooth.sendPacket(big);
		assertEquals(3000, frame(in, 4099).remaining());
		phone.act("wait 1500");
		assertTrue(screen(), screen().contains("\"Tester's turn\""));
		phone.act("tap 25 25");    // fast animations

		// Blue (the test) spreads its coins on the bottom row; red stacks four in column 1.
		for (int c : new int[] {0, 2, 3, 5}) {
			move(out, c);
			for (int i = 0; i < 50 && GameScreen.players[1].state != 1; i++) phone.act("wait 100");  // blue's coin falls
			drop(1);
			assertEquals(1, frame(in, 4098).getShort());
		}
		phone.act("wait 1000");
		assertTrue(screen(), screen().contains("\"You win!\""));
		assertEquals(4, GameScreen.players[1].moveCount);
		socket.close();
	}
}
