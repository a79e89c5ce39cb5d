/*
 * Part of the stand-in phone: the Bluetooth radio. Robolectric's adapter keeps the state (on or off,
 * scan mode, discovering) but finds and links nothing; this plays the air between two stand-in
 * phones over loopback TCP (127.0.0.1 only). The phone listens on port PHONE_BT_PORT (else a free
 * one); its address is made of that port (02:00:00:00:HI:LO), its name is PHONE_BT_NAME; PHONE_BT_PEER
 * is the other phone's port, which discovery asks for its name (answered only while that adapter is
 * on and discoverable), then broadcasting ACTION_FOUND and ACTION_DISCOVERY_FINISHED. A connect to
 * an address dials its port, taken only while the other app accepts on a server socket; then the
 * sockets' bytes pass unchanged both ways, and closing either end drops the link. On the link the
 * dialer first writes (writeUTF) "inquiry" or "connect", its name and its address; the other answers
 * its name or closes. The system prompts (enable, discoverable) are answered as a user allowing
 * them. PHONE_BT=on starts with the adapter on; PHONE_BT=none is a phone without Bluetooth. The
 * shadows below are registered in src/test/resources/robolectric.properties.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.util.Log;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class Radio {

	static volatile Radio current;
	public final String name;
	/** This phone's port, and the other phone's (0: none in range). */
	public final int port;
	public volatile int peer;
	private final BluetoothAdapter adapter;
	private final BlockingQueue<Object[]> incoming = new LinkedBlockingQueue<>(); // {socket, name, address}
	private final AtomicInteger listening = new AtomicInteger();
	private CompletableFuture<String> inquiry;
	private long inquiryStart;

	Radio() throws IOException {
		String mode = Objects.requireNonNullElse(System.getenv("PHONE_BT"), "off");
		name = Objects.requireNonNullElse(System.getenv("PHONE_BT_NAME"), "Phone");
		peer = Integer.parseInt(Objects.requireNonNullElse(System.getenv("PHONE_BT_PEER"), "0"));
		ShadowBluetoothAdapter.setIsBluetoothSupported(!mode.equals("none"));
		adapter = BluetoothAdapter.getDefaultAdapter();
		current = this;
		ServerSocket air = adapter == null ? null : new ServerSocket(Integer.parseInt(Objects.requireNonNullElse(System.getenv("PHONE_BT_PORT"), "0")), 5, InetAddress.getLoopbackAddress());
		port = air == null ? 0 : air.getLocalPort();
		if (adapter == null) return;
		shadowOf(adapter).setAddress(address(port));
		adapter.setName(name);
		shadowOf(adapter).setEnabled(mode.equals("on"));
		thread(() -> { while (true) answer(air.accept()); });
	}

	public static String address(int port) {
		return String.format("02:00:00:00:%02X:%02X", port >> 8, port & 255);
	}

	/** The system prompt for a started intent answered as a user allowing it: its result, or null. */
	Integer prompt(Intent intent) {
		if (adapter == null) return null;
		if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(intent.getAction())) {
			shadowOf(adapter).setEnabled(true);
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
					.putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_OFF)
					.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
			return Activity.RESULT_OK;
		}
		if (BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE.equals(intent.getAction())) {
			shadowOf(adapter).setEnabled(true);
			shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
			return intent.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 120);
		}
		return null;
	}

	/** On the main thread at each step of the phone: a discovery the app started asks the peer, then reports. */
	void step() {
		if (adapter == null) return;
		if (adapter.isDiscovering() && inquiry == null) {
			inquiryStart = System.currentTimeMillis();
			int port = peer;
			inquiry = CompletableFuture.supplyAsync(() -> {
				try (Socket s = dial(port, "inquiry")) {
					return new DataInputStream(s.getInputStream()).readUTF();
				} catch (IOException e) {
					return null;
				}
			});
		}
		if (inquiry != null && inquiry.isDone() && System.currentTimeMillis() - inquiryStart > 1200) {
			String found = inquiry.join();
			inquiry = null;
			if (!adapter.isDiscovering()) return;
			adapter.cancelDiscovery();
			if (found != null) {
				RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
						.putExtra(BluetoothDevice.EXTRA_DEVICE, device(found, address(peer))));
			}
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		}
	}

	private BluetoothDevice device(String name, String address) {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		return device;
	}

	private Socket dial(int port, String kind) throws IOException {
		Socket s = new Socket();
		try {
			if (port == 0 || !adapter.isEnabled()) throw new IOException("no link");
			s.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 2000);
			s.setSoTimeout(5000);
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			out.writeUTF(kind);
			out.writeUTF(name);
			out.writeUTF(adapter.getAddress());
			return s;
		} catch (IOException e) {
			s.close();
			throw e;
		}
	}

	/** A call from another phone: an inquiry gets the name while discoverable, a connect waits for an accept. */
	private void answer(Socket s) {
		thread(() -> {
			try {
				DataInputStream in = new DataInputStream(s.getInputStream());
				String kind = in.readUTF(), caller = in.readUTF(), address = in.readUTF();
				if (kind.equals("inquiry") && adapter.isEnabled() && adapter.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
					new DataOutputStream(s.getOutputStream()).writeUTF(name);
				} else if (kind.equals("connect") && adapter.isEnabled() && listening.get() > 0) {
					incoming.add(new Object[] {s, caller, address});
					return;
				}
			} catch (IOException e) {
				// dropped
			}
			s.close();
		});
	}

	private static void thread(Action action) {
		Thread t = new Thread(() -> {
			try {
				action.run();
			} catch (IOException e) {
				// the link is gone
			}
		}, "radio");
		t.setDaemon(true);
		t.start();
	}

	private interface Action {
		void run() throws IOException;
	}

	/** Copies until either end closes, then closes the other. */
	private static void pump(InputStream from, OutputStream to) {
		thread(() -> {
			try (from; to) {
				byte[] b = new byte[1024];
				for (int n; (n = from.read(b)) > 0; ) {
					to.write(b, 0, n);
					to.flush();
				}
			}
		});
	}

	/** Sockets the app creates for a device: each its own, dialing that device's port on connect. */
	@Implements(BluetoothDevice.class)
	public static class DeviceShadow extends ShadowBluetoothDevice {
		@RealObject private BluetoothDevice real;

		@Implementation
		protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
			BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
			ReflectionHelpers.setField(socket, "mDevice", real);
			return socket;
		}
	}

	@Implements(BluetoothSocket.class)
	public static class SocketShadow extends ShadowBluetoothSocket {
		@RealObject private BluetoothSocket real;
		private volatile Socket link;

		@Implementation
		protected void connect() throws IOException {
			if (link == null) {
				String address = real.getRemoteDevice().getAddress();
				try {
					Socket s = current.dial(Integer.parseInt(address.substring(12).replace(":", ""), 16), "connect");
					new DataInputStream(s.getInputStream()).readUTF();
					s.setSoTimeout(0);
					attach(s);
				} catch (IOException e) {
					throw new IOException("read failed, socket might closed or timeout, read ret: -1");
				}
			}
			super.connect();
		}

		@Implementation
		protected void close() throws IOException {
			super.close();
			if (link != null) link.close();
		}

		void attach(Socket s) throws IOException {
			link = s;
			Log.i("Phone", "Bluetooth link up: " + real.getRemoteDevice().getName() + " [" + real.getRemoteDevice().getAddress() + "]");
			pump(s.getInputStream(), getInputStreamFeeder());
			pump(getOutputStreamSink(), s.getOutputStream());
		}
	}

	/** accept waits for a connect from another phone; close ends the wait. */
	@Implements(BluetoothServerSocket.class)
	public static class ServerSocketShadow extends ShadowBluetoothServerSocket {
		private volatile boolean closed;

		@Implementation
		protected BluetoothSocket accept(int timeout) throws IOException {
			Radio radio = current;
			radio.listening.incrementAndGet();
			try {
				Object[] call;
				while ((call = radio.incoming.poll(50, TimeUnit.MILLISECONDS)) == null) {
					if (closed) throw new IOException("socket closed");
				}
				Socket s = (Socket) call[0];
				new DataOutputStream(s.getOutputStream()).writeUTF(radio.name);
				s.setSoTimeout(0);
				BluetoothSocket socket = deviceConnected(radio.device((String) call[1], (String) call[2]));
				((SocketShadow) Shadow.extract(socket)).attach(s);
				return super.accept(timeout);
			} catch (InterruptedException e) {
				throw new InterruptedIOException();
			} finally {
				if (radio.listening.decrementAndGet() == 0) {
					for (Object[] call; (call = radio.incoming.poll()) != null; ) ((Socket) call[0]).close();
				}
			}
		}

		@Implementation
		protected void close() throws IOException {
			closed = true;
			super.close();
		}
	}
}
