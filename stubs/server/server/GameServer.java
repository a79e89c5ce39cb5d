/*
 * Stand-in for the StrikeFour game server, the one PolarisNet (com.obdelio.engine.polarismultiplayer
 * .polarisnet) reaches at game-server.example:9988. A plain TCP server on 127.0.0.1 speaking the
 * PolarisNet wire format: frame = unsigned short payload size, short opcode, payload (big-endian;
 * strings are UTF-8 ended by a zero byte). It logs in players whose protocol version is 4, keeps
 * their attributes and attachments by player hash in memory while it runs, answers pings, pairs the
 * first two queued players, starts the game when both accept, relays opcodes 0x1000 and up to the
 * opponent unchanged and tells the other player when a game is left. One log line per event.
 *
 * Run: java stubs/server/server/GameServer.java [port]   (port 9988 when not given)
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class GameServer implements Closeable {

	static final int PROTOCOL_VERSION = 4;
	static final int LOGIN = 0x101, PING = 0x102, LOGOUT = 0x103, GET_ATTR = 0x104, SET_ATTR = 0x105,
			GET_ATTMT = 0x106, SET_ATTMT = 0x107, RESET = 0x201, QUEUE = 0x202, ACCEPT = 0x203,
			REJECT = 0x204, GAME_OVER = 0x205;
	static final int LOGIN_RESULT = 0x151, PONG = 0x153, ATTR_VALUE = 0x154, ATTMT_VALUE = 0x155,
			QUEUE_STATUS = 0x251, GAME_FOUND = 0x252, GAME_STARTED = 0x253, GAME_ABORTED = 0x254,
			PLAYER_INFO = 0x255, FIRST_PLAYER_OPCODE = 0x1000;
	/** The largest payload the client's ProtocolCodec accepts. */
	static final int MAX_PAYLOAD = 4096;
	/** The attributes the app reads from player info (GameScreen.loadPlayerProfile). */
	static final String[] PROFILE = { "numGames", "numWins", "ELO" };

	private final ServerSocket listener;
	private final Map<String, Map<String, String>> attributes = new HashMap<>();
	private final Map<String, Map<String, String>> attachments = new HashMap<>();
	private final Deque<Session> queue = new ArrayDeque<>();
	private final Set<Session> sessions = ConcurrentHashMap.newKeySet();
	private long waitedMs, matched; // for the queue estimate: all waits so far, and how many
	private int nextId = 1;

	public GameServer(int port) throws IOException {
		listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public static void main(String[] args) throws IOException {
		GameServer server = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 9988);
		server.acceptLoop();
	}

	/** Accepts connections on a background thread; for use inside another program (tests). */
	public GameServer start() {
		Thread t = new Thread(this::acceptLoop, "game-server");
		t.setDaemon(true);
		t.start();
		return this;
	}

	public int port() {
		return listener.getLocalPort();
	}

	@Override
	public void close() throws IOException {
		listener.close();
		for (Session s : sessions) s.close();
	}

	private void acceptLoop() {
		log("listening on " + listener.getInetAddress().getHostAddress() + ":" + port());
		while (!listener.isClosed()) {
			try {
				Socket socket = listener.accept();
				Session s;
				synchronized (this) {
					s = new Session(socket, nextId++);
				}
				sessions.add(s);
				Thread t = new Thread(s, "game-server-" + s);
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (!listener.isClosed()) log("accept failed: " + e);
			}
		}
		log("stopped");
	}

	static void log(String line) {
		System.out.println("[game-server " + LocalTime.now().withNano(0) + "] " + line);
	}

	/** One connection: reads frames and hands them to the server one at a time. */
	private final class Session implements Runnable {
		final Socket socket;
		final int id;
		final DataOutputStream out;
		String hash, name; // set by a login the server accepted
		Session opponent;
		int actor;
		boolean accepted, started;
		long queuedAt;

		Session(Socket socket, int id) throws IOException {
			this.socket = socket;
			this.id = id;
			out = new DataOutputStream(socket.getOutputStream());
			socket.setTcpNoDelay(true);
		}

		@Override
		public void run() {
			log(this + " connected from " + socket.getRemoteSocketAddress());
			try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
				while (true) {
					int size = in.readUnsignedShort();
					int opcode = in.readUnsignedShort();
					if (size > MAX_PAYLOAD) throw new IOException("frame of " + size + " bytes");
					byte[] payload = new byte[size];
					in.readFully(payload);
					synchronized (GameServer.this) {
						try {
							handle(this, opcode, ByteBuffer.wrap(payload));
						} catch (RuntimeException e) {
							log(this + " sent a malformed 0x" + Integer.toHexString(opcode) + " (" + e + "): ignored");
						}
					}
				}
			} catch (IOException e) {
				synchronized (GameServer.this) {
					log(this + " disconnected (" + e + ")");
					leave(this, "dropped connection");
					hash = null;
				}
			}
			close();
			sessions.remove(this);
		}

		synchronized void send(int opcode, Object... fields) {
			byte[] payload = encode(fields);
			try {
				out.writeShort(payload.length);
				out.writeShort(opcode);
				out.write(payload);
				out.flush();
			} catch (IOException e) {
				log(this + " send 0x" + Integer.toHexString(opcode) + " failed: " + e);
				close(); // its reader then ends and cleans up
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException ignored) {
			}
		}

		@Override
		public String toString() {
			return "#" + id + (name != null ? " " + name : "");
		}
	}

	/** The payload of ints, longs, raw bytes and zero-ended UTF-8 strings, in order. */
	private static byte[] encode(Object... fields) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		try {
			for (Object f : fields) {
				if (f instanceof Integer) data.writeInt((Integer) f);
				else if (f instanceof Long) data.writeLong((Long) f);
				else if (f instanceof byte[]) data.write((byte[]) f);
				else {
					data.write(f.toString().getBytes(StandardCharsets.UTF_8));
					data.write(0);
				}
			}
		} catch (IOException impossible) {
			throw new IllegalStateException(impossible);
		}
		return bytes.toByteArray();
	}

	/** A zero-ended UTF-8 string, or the rest of the payload when no zero follows. */
	private static String string(ByteBuffer p) {
		int start = p.position(), end = start;
		while (end < p.limit() && p.get(end) != 0) end++;
		p.position(Math.min(end + 1, p.limit()));
		return new String(p.array(), start, end - start, StandardCharsets.UTF_8);
	}

	private void handle(Session s, int opcode, ByteBuffer p) {
		if (s.hash == null && opcode != LOGIN && opcode != PING) {
			log(s + " sent 0x" + Integer.toHexString(opcode) + " before logging in: ignored");
			return;
		}
		switch (opcode) {
		case LOGIN -> login(s, p);
		case PING -> {
			long time = p.getLong();
			s.send(PONG, time);
			log(s + " ping " + time + " -> pong");
		}
		case LOGOUT -> {
			log(s + " logged out");
			leave(s, "logout");
			s.hash = null;
		}
		case GET_ATTR, GET_ATTMT -> {
			boolean attr = opcode == GET_ATTR;
			String key = string(p);
			String value = (attr ? attributes : attachments).get(s.hash).getOrDefault(key, "");
			s.send(attr ? ATTR_VALUE : ATTMT_VALUE, key, value);
			log(s + " get " + (attr ? "attribute " : "attachment ") + key + " -> \"" + value + "\"");
		}
		case SET_ATTR, SET_ATTMT -> {
			boolean attr = opcode == SET_ATTR;
			String key = string(p), value = string(p);
			(attr ? attributes : attachments).get(s.hash).put(key, value);
			log(s + " set " + (attr ? "attribute " : "attachment ") + key + " = \"" + value + "\"");
		}
		case QUEUE -> queue(s);
		case ACCEPT -> accept(s);
		case REJECT -> leave(s, "reject");
		case RESET -> leave(s, "reset");
		case GAME_OVER -> log(s + " reports game over");
		default -> {
			if (opcode < FIRST_PLAYER_OPCODE) {
				log(s + " sent unknown opcode 0x" + Integer.toHexString(opcode) + ": ignored");
			} else if (s.opponent != null && s.started) {
				s.opponent.send(opcode, p.array());
				log(s + " -> " + s.opponent + " relayed " + opcode + " (" + p.limit() + " bytes)");
			} else {
				log(s + " sent " + opcode + " with no game running: dropped");
			}
		}
		}
	}

	private void login(Session s, ByteBuffer p) {
		int version = p.getInt();
		String token = string(p);
		if (version != PROTOCOL_VERSION) {
			s.send(LOGIN_RESULT, -1, "protocol version " + PROTOCOL_VERSION + " required");
			log(s + " login with protocol " + version + " (token \"" + token + "\") -> -1 outdated");
			return;
		}
		leave(s, "new login");
		int gameVersion = p.getInt();
		s.hash = string(p);
		s.name = string(p);
		boolean forceNewState = p.get() == 1;
		attributes.computeIfAbsent(s.hash, h -> new HashMap<>());
		attachments.computeIfAbsent(s.hash, h -> new HashMap<>());
		s.send(LOGIN_RESULT, 1, "welcome " + s.name);
		log(s + " login: hash " + s.hash + ", protocol " + version + ", token \"" + token + "\", game version "
				+ gameVersion + ", new state " + forceNewState + ", network " + p.getInt() + "/" + p.getInt() + " -> 1");
	}

	private void queue(Session s) {
		if (s.opponent != null || queue.contains(s)) {
			log(s + " queued again while " + (s.opponent != null ? "matched" : "queued") + ": ignored");
			return;
		}
		int estimate = matched == 0 ? 0 : (int) (waitedMs / matched / 1000);
		s.queuedAt = System.currentTimeMillis();
		queue.add(s);
		s.send(QUEUE_STATUS, estimate);
		log(s + " queued (" + queue.size() + " waiting) -> estimate " + estimate + " s");
		if (queue.size() < 2) return;
		Session a = queue.poll(), b = queue.poll();
		for (Session x : List.of(a, b)) {
			waitedMs += System.currentTimeMillis() - x.queuedAt;
			matched++;
		}
		a.opponent = b;
		b.opponent = a;
		a.actor = 1;
		b.actor = 2;
		a.accepted = b.accepted = a.started = b.started = false;
		a.send(GAME_FOUND, 1);
		b.send(GAME_FOUND, 2);
		log("game found: " + a + " actor 1, " + b + " actor 2");
	}

	private void accept(Session s) {
		if (s.opponent == null || s.started) {
			log(s + " accepted with no game pending: ignored");
			return;
		}
		s.accepted = true;
		log(s + " accepted");
		Session o = s.opponent;
		if (!o.accepted) return;
		s.started = o.started = true;
		s.send(GAME_STARTED);
		o.send(GAME_STARTED);
		log("game started: " + o + " vs " + s);
		s.send(PLAYER_INFO, profile(o));
		o.send(PLAYER_INFO, profile(s));
		log("player info sent: " + o + " to " + s + ", " + s + " to " + o);
	}

	/** Player info about s: actor id, name, then the profile attributes it has. */
	private Object[] profile(Session s) {
		List<Object> fields = new ArrayList<>(List.of(s.actor, s.name));
		Map<String, String> stored = attributes.get(s.hash);
		for (String key : PROFILE) {
			if (stored.containsKey(key)) {
				fields.add(key);
				fields.add(stored.get(key));
			}
		}
		return fields.toArray();
	}

	/** Takes s out of the queue or its game; the opponent, if any, gets game aborted. */
	private void leave(Session s, String why) {
		if (queue.remove(s)) log(s + " left the queue (" + why + ")");
		Session o = s.opponent;
		if (o == null) return;
		s.opponent = o.opponent = null;
		o.send(GAME_ABORTED);
		log("game aborted to " + o + " (" + why + " by " + s + ")");
	}
}
