/*
 * Starts a GameServer on a port picked by the system before each test and closes it after. Each
 * player is a NetworkClient; OutgoingMessage encodes requests, and expect reads exactly the next
 * message and fails unless its opcode matches. The tests cover the protocol check and ping echo at
 * login, stored values that outlast a connection, matching two queued players with each told about
 * the other, relaying a move, and the notice the other player gets after a drop or a decline.
 */
package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.obdelio.StrikeFour.OutgoingMessage;
import com.obdelio.engine.polarismultiplayer.GenericMessage;
import com.obdelio.engine.polarismultiplayer.TimeMessage;
import com.obdelio.engine.polarismultiplayer.polarisnet.NetworkClient;

import java.net.InetAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * The stand-in game server in this JVM, reached by the name PolarisNet uses (through stubs/hosts),
 * with players made of the engine's own NetworkClient and the app's OutgoingMessage.
 */
public class GameServerTest {

	/**
	 * Reads block, so a reply that never comes fails the test after 20 seconds instead of hanging
	 * it.
	 */
	@Rule
	public Timeout timeout = Timeout.seconds(20);

	private GameServer server;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system choose a free port, which server.port() reports back for
		// connecting.
		server = new GameServer(0).start();
	}

	@After
	public void stopServer() throws Exception {
		server.close();
	}

	private NetworkClient connect() throws Exception {
		NetworkClient client = new NetworkClient();
		client.connect(InetAddress.getByName("game-server.example"), server.port(), 2000);
		return client;
	}

	private static GenericMessage expect(NetworkClient client, int opcode) throws Exception {
		GenericMessage message = client.read();
		// Opcodes are compared as hex strings so a failure shows both in hex; any other message
		// arriving first fails the test.
		assertEquals(Integer.toHexString(opcode), Integer.toHexString(message.getOpcode()));
		return message;
	}

	/** Logs in as the app does and returns the login result's int. */
	private static int login(NetworkClient client, int protocol, String hash, String name) throws Exception {
		OutgoingMessage login = new OutgoingMessage((short) 0x101);
		login.writeLogin(protocol, "strikefour", 29, hash, name, true, 1, 0);
		client.write(login);
		return expect(client, 0x151).getInt();
	}

	private static void send(NetworkClient client, int opcode, String... strings) throws Exception {
		OutgoingMessage message = new OutgoingMessage((short) opcode);
		for (String s : strings) message.putString(s);
		client.write(message);
	}

	private static String get(NetworkClient client, int opcode, String key) throws Exception {
		send(client, opcode, key);
		// A 0x104 request is answered with 0x154 and any other one with 0x155; the reply holds the
		// key first and then the value returned.
		GenericMessage value = expect(client, opcode == 0x104 ? 0x154 : 0x155);
		assertEquals(key, value.getString());
		return value.getString();
	}

	@Test
	public void loginPingAndStoredValuesLastAcrossConnections() throws Exception {
		NetworkClient old = connect();
		// Protocol 3 gets -1, while protocol 4 below gets 1.
		assertEquals(-1, login(old, 3, "h1", "Alice"));

		NetworkClient alice = connect();
		assertEquals(1, login(alice, 4, "h1", "Alice"));
		// The 0x102 ping's long comes back unchanged in a 0x153 reply.
		alice.write(new TimeMessage((short) 0x102, 123456789L));
		assertEquals(123456789L, expect(alice, 0x153).getLong());
		// A key never set reads as an empty string.
		assertEquals("", get(alice, 0x104, "numGames"));
		send(alice, 0x105, "numGames", "7");
		send(alice, 0x107, "note", "hi");
		// Neither 0x105 nor 0x107 sends a reply, since the next message read is the answer to this
		// get.
		assertEquals("7", get(alice, 0x104, "numGames"));
		alice.close();

		// A new connection with the same login reads both values stored before the close.
		NetworkClient again = connect();
		assertEquals(1, login(again, 4, "h1", "Alice"));
		assertEquals("7", get(again, 0x104, "numGames"));
		assertEquals("hi", get(again, 0x106, "note"));
	}

	@Test
	public void twoPlayersAreMatchedPlayAndTheOneWhoStaysHearsOfTheDrop() throws Exception {
		NetworkClient alice = connect(), bob = connect();
		login(alice, 4, "ha", "Alice");
		login(bob, 4, "hb", "Bob");
		send(alice, 0x105, "numGames", "5");
		send(alice, 0x105, "numWins", "2");
		send(alice, 0x105, "ELO", "1510.5");

		send(alice, 0x202);
		// After queueing, each player gets 0x251; its int is read but not checked.
		expect(alice, 0x251).getInt();
		send(bob, 0x202);
		expect(bob, 0x251).getInt();
		// The player who queued first is numbered 1 and the second one 2.
		assertEquals(1, expect(alice, 0x252).getInt());
		assertEquals(2, expect(bob, 0x252).getInt());

		send(alice, 0x203);
		send(bob, 0x203);
		expect(alice, 0x253);
		expect(bob, 0x253);
		// The player info holds the other player's number, name and then the stored pairs in the
		// order they were set, and nothing after them.
		GenericMessage aboutAlice = expect(bob, 0x255);
		assertEquals(1, aboutAlice.getInt());
		assertEquals("Alice", aboutAlice.getString());
		String[] pairs = { "numGames", "5", "numWins", "2", "ELO", "1510.5" };
		for (String s : pairs) assertEquals(s, aboutAlice.getString());
		assertFalse(aboutAlice.hasRemaining());
		GenericMessage aboutBob = expect(alice, 0x255);
		assertEquals(2, aboutBob.getInt());
		assertEquals("Bob", aboutBob.getString());

		OutgoingMessage move = new OutgoingMessage((short) 4098);
		move.putShort((short) 3);
		move.putInt(1234);
		alice.write(move);
		// The move comes to the opponent with the same opcode, short and int.
		GenericMessage relayed = expect(bob, 4098);
		assertEquals(3, relayed.getShort());
		assertEquals(1234, relayed.getInt());

		alice.close();
		// Closing one connection sends 0x254 to the player still in the game.
		expect(bob, 0x254);
	}

	@Test
	public void declineAfterGameFoundAbortsForTheOther() throws Exception {
		NetworkClient alice = connect(), bob = connect();
		login(alice, 4, "ha", "Alice");
		login(bob, 4, "hb", "Bob");
		send(alice, 0x202);
		expect(alice, 0x251);
		send(bob, 0x202);
		expect(bob, 0x251);
		expect(alice, 0x252);
		expect(bob, 0x252);

		// A decline after 0x252 sends 0x254 to the other player.
		send(bob, 0x201); // the app's decline
		expect(alice, 0x254);
	}
}
