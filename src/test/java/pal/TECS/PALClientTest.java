/*
 * Runs PALClient against a real PSServer relay on a free local port, with each test's clients
 * feeding per-name queues. Setup starts the server on its own thread. client() registers a
 * client's queue and subscriptions, and join() also starts it listening. next and assertNothing
 * then wait on those queues with timeouts. Teardown disconnects every client made and closes the
 * server socket, which ends the serve loop.
 */
package pal.TECS;

import static org.junit.Assert.*;

import de.dfki.tecs.ps.PSClient;
import de.dfki.tecs.ps.PSServer;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.thrift.TBase;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PALClientTest
{
	private static final String KEY = "shared key";
	private ServerSocket server;
	/**
	 * Queues are LinkedBlockingQueue because handlers add from the listener threads while the test
	 * thread polls.
	 */
	private final Map<String, BlockingQueue<TBase>> inbox = new HashMap<>();
	private final List<PALClient> clients = new ArrayList<>();

	@Before
	public void startServer() throws Exception
	{
		// Port 0 lets the system pick a free port, which client() reads back with getLocalPort.
		server = new ServerSocket(0);
		// serve blocks in its accept loop until the socket is closed in stop, so it needs its own
		// thread.
		new Thread(() -> PSServer.serve(server)).start();
	}

	@After
	public void stop() throws Exception
	{
		clients.forEach(PALClient::disconnect);
		server.close();
	}

	private PALClient client(String name, String key, String... types)
	{
		BlockingQueue<TBase> received = new LinkedBlockingQueue<>();
		inbox.put(name, received);
		PALClient client = new PALClient("localhost", name, server.getLocalPort(), key);
		for (String type : types)
		{
			client.subscribe(type, received::add);
		}
		clients.add(client);
		return client;
	}

	private PALClient join(String name, String key, String... types)
	{
		PALClient client = client(name, key, types);
		client.startListening();
		return client;
	}

	private TBase next(String name) throws InterruptedException
	{
		// This waits up to 5 seconds; the client's name is the assertion message, so a timeout
		// shows whose queue stayed empty.
		TBase message = inbox.get(name).poll(5, TimeUnit.SECONDS);
		assertNotNull(name, message);
		return message;
	}

	private void assertNothing(String name) throws InterruptedException
	{
		// Absence is only checked over this 500 ms window.
		assertNull(inbox.get(name).poll(500, TimeUnit.MILLISECONDS));
	}

	@Test
	public void joinsAndSendsWhatWasQueuedBeforeListening() throws Exception
	{
		join("alice", KEY, "UserTextFeedback");
		PALClient bob = client("bob", KEY);
		bob.send(new UserTextFeedback("queued"));
		// bob's send happened before he listened, so alice receiving it proves queued items go out
		// once the connection exists.
		bob.startListening();
		assertTrue(bob._currentClient.isConnected());
		assertEquals(new UserTextFeedback("queued"), next("alice"));
	}

	@Test
	public void handlersGetSubscribedTypesInSubscriptionOrder() throws Exception
	{
		// A synchronized list is used because the handlers run on the listener thread but the list
		// is read on the test thread.
		List<Integer> calls = Collections.synchronizedList(new ArrayList<>());
		PALClient alice = client("alice", KEY);
		alice.subscribe("UserTextFeedback", m -> calls.add(1));
		alice.subscribe("UserTextFeedback", m -> calls.add(2));
		// The queue handler is subscribed last, so once next returns, handlers 1 and 2 have
		// already run and the list check is not racy.
		alice.subscribe("UserTextFeedback", inbox.get("alice")::add);
		alice.startListening();
		PALClient bob = join("bob", KEY);
		// Had this SystemInfo reached alice's handlers, calls would hold more than two entries.
		bob.send(new SystemInfo("not subscribed"));
		bob.send(new UserTextFeedback("hi"));
		assertEquals(new UserTextFeedback("hi"), next("alice"));
		assertEquals(List.of(1, 2), calls);
	}

	@Test
	public void broadcastReachesEveryoneButTheSender() throws Exception
	{
		join("alice", KEY, "UserTextFeedback");
		join("bob", KEY, "UserTextFeedback");
		// carol subscribed to the type and the server relays to the sender too, so her empty queue
		// shows PALClient keeps its own messages away.
		join("carol", KEY, "UserTextFeedback").send(new UserTextFeedback("all"));
		assertEquals(new UserTextFeedback("all"), next("alice"));
		assertEquals(new UserTextFeedback("all"), next("bob"));
		assertNothing("carol");
	}

	@Test
	public void namedSendsReachOnlyTheirClientAndLeaveTheMessagePlain() throws Exception
	{
		join("alice", KEY, "UserTextFeedback");
		join("bob", KEY, "UserTextFeedback");
		PALClient carol = join("carol", KEY);
		UserTextFeedback message = new UserTextFeedback("psst");
		carol.send("alice", message);
		carol.send("bob", message);
		carol.send("bob", message);
		assertEquals(message, next("alice"));
		assertEquals(message, next("bob"));
		assertEquals(message, next("bob"));
		// Sending the same object three times must not change it, for example by encrypting its
		// content in place.
		assertEquals("psst", message.getContent());
		assertNothing("alice");
	}

	@Test
	public void theTenTypesTravelEncryptedAndOthersPlain() throws Exception
	{
		List<TBase> sent = List.of(new UserTextFeedback("a"), new SystemInfo("b"), new UserSentiment("c"),
				new Behaviour("d"), new LowLevelExecuteCommand("e"), new PushRequest(List.of(List.of("f", "g"))),
				new PullResponse(List.of(List.of("h"))), new InterpretationResult(List.of(new Interpretation("i"))),
				new JSONPushRequest(List.of(new JSONPayload("j"))), new JSONPullResponse(List.of(new JSONPayload("k"))),
				new JSONPayload("l"), new SystemInfo());
		// SystemInfo appears twice, so distinct leaves eleven type names to subscribe to.
		String[] types = sent.stream().map(m -> m.getClass().getSimpleName()).distinct().toArray(String[]::new);
		join("friend", KEY, types);
		// With the wrong key, DecryptText returns the ciphertext unchanged, so the stranger's
		// copies of encrypted fields differ from what was sent.
		join("stranger", "another key", types);
		PALClient sender = join("sender", KEY);
		sent.forEach(sender::send);
		// Pairing index i with the i-th arrival relies on the relay keeping send order.
		for (int i = 0; i < sent.size(); i++)
		{
			assertEquals(sent.get(i), next("friend"));
			// the ten are unreadable with another key; the rest pass as they are, unset stays unset
			assertEquals(sent.get(i).toString(), i >= 10, sent.get(i).equals(next("stranger")));
		}
	}

	@Test
	public void anEventTypeWithNoClassIsDroppedAndReceivingGoesOn() throws Exception
	{
		join("alice", KEY, "NoSuchType", "UserTextFeedback");
		// A raw PSClient bypasses PALClient, so it can send an event type with no matching class
		// and must encrypt by hand.
		PSClient raw = new PSClient("raw", "localhost", server.getLocalPort());
		raw.connect();
		// The target ".*" matches every client name.
		raw.send(".*", "NoSuchType", new UserTextFeedback("dropped"));
		raw.send(".*", "UserTextFeedback", new UserTextFeedback(new CryptoHelper(KEY).EncryptText("next")));
		assertEquals(new UserTextFeedback("next"), next("alice"));
		raw.disconnect();
	}

	@Test
	public void disconnectEndsConnectionAndListener() throws Exception
	{
		join("alice", KEY, "UserTextFeedback");
		PALClient bob = join("bob", KEY);
		bob.disconnect();
		assertFalse(bob._currentClient.isConnected());
		// The pause gives the listener thread time to end before the send.
		Thread.sleep(300);
		bob.send(new UserTextFeedback("never sent"));
		assertNothing("alice");
		// After disconnect, send only queues the item, and it stays there.
		assertEquals(1, bob.itemsToSend.size());
	}
}
