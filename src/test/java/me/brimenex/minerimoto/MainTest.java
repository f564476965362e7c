/*
 * Drives the plugin end to end through StandInServer and WebSocket clients. start() runs once for
 * every test: it picks a free port, writes the plugin's config and the MOTD, adds an empty plugin
 * named dynmap, loads both, registers alice from the console and logs her in as the shared admin
 * client. Tests send JSON with an "ask" field and wait for replies carrying a matching "rpl"
 * field; console output reaches them as updateConsole replies to admin. Server state carries over
 * between tests, and the stop test is ordered last because it shuts the server down.
 */
package me.brimenex.minerimoto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;
import org.bukkit.plugin.java.JavaPlugin;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.StandInServer;

// The plug-in loaded by the stand-in server from its built classes, ticking every millisecond
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainTest {

	static StandInServer server;
	static File data;
	static int port;
	/**
	 * Logged-in client shared by every test; console() reads command output through it.
	 */
	static Client admin;

	/**
	 * Empty plugin class so getHasDynmap finds a plugin named dynmap; its folder has no
	 * configuration.txt unless a test writes one.
	 */
	public static class Dynmap extends JavaPlugin {
	}

	@BeforeAll
	static void start() throws Exception {
		File folder = Files.createTempDirectory("server").toFile();
		data = new File(folder, "plugins/MineRimoto");
		data.mkdirs();
		// Port 0 lets the system pick a free port, which is closed again at once and written into
		// the plugin's config.yml.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Files.writeString(new File(data, "config.yml").toPath(), "port: " + port + "\n");
		Files.writeString(new File(folder, "server.properties").toPath(), "motd=Test server\n");
		File dynmap = new File(folder, "dynmap");
		dynmap.mkdirs();
		// plugin.yml names the nested Dynmap class as main; the loader reads the file from this
		// folder, and the class resolves through the parent class loader.
		Files.writeString(new File(dynmap, "plugin.yml").toPath(), "name: dynmap\nmain: " + Dynmap.class.getName());
		// Ticks last 1 ms instead of 50, so scheduled plugin tasks run far more often than on a
		// normal server.
		server = new StandInServer(folder, 1);
		server.load(new File("target/classes"));
		server.load(dynmap);
		server.start();
		server.console("mr register alice secret");
		File users = new File(data, "users.yml");
		// Console lines run on the next tick, so users.yml is polled until alice appears before
		// the first login.
		waitFor(() -> users.exists() && Files.readString(users.toPath()).contains("alice:"));
		admin = login("alice", "secret");
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Checks every 50 ms and fails after 600 checks, about 30 seconds.
		for (int i = 0; !condition.call(); i++) {
			assertTrue(i < 600, "timed out");
			Thread.sleep(50);
		}
	}

	static JSONObject auth(Client client, String user, String passwd) throws Exception {
		// The JSON is built by concatenation, so user and passwd must not contain quotes or
		// backslashes.
		client.send("{\"ask\":\"auth\",\"user\":\"" + user + "\",\"passwd\":\"" + passwd + "\"}");
		// The empty text matches any authResult, since every string contains "".
		return client.await("authResult", "");
	}

	static Client login(String user, String passwd) throws Exception {
		Client client = new Client();
		assertEquals(true, auth(client, user, passwd).get("authed"));
		return client;
	}

	// Runs a console line and waits for a console output holding the text
	static String console(String line, String text) throws Exception {
		// Older messages are dropped first so the wait matches output from this line and not from
		// earlier commands.
		admin.received.clear();
		server.console(line);
		return (String) admin.await("updateConsole", text).get("newConsoleOutput");
	}

	static class Client implements WebSocket.Listener {

		final BlockingQueue<String> received = new LinkedBlockingQueue<>();
		final StringBuilder part = new StringBuilder();
		final WebSocket socket;
		volatile boolean closed;

		Client() throws Exception {
			socket = HttpClient.newHttpClient().newWebSocketBuilder()
					.buildAsync(URI.create("ws://localhost:" + port + "/"), this).get(10, TimeUnit.SECONDS);
		}

		@Override
		public CompletionStage<?> onText(WebSocket webSocket, CharSequence text, boolean last) {
			// A text message can arrive in several frames; they are joined until last is true and
			// then queued as one string.
			part.append(text);
			if (last) {
				received.add(part.toString());
				part.setLength(0);
			}
			// The WebSocket API delivers one more message per request, so without this no further
			// message would arrive.
			webSocket.request(1);
			return null;
		}

		@Override
		public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
			closed = true;
			return null;
		}

		void send(String json) {
			socket.sendText(json, true).join();
		}

		// The next reply of this kind whose values hold the text
		JSONObject await(String rpl, String text) throws Exception {
			// Waits up to 10 seconds; messages that are not JSON objects, such as the greeting, or
			// that don't match are taken off the queue and lost to later waits.
			for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end;) {
				String message = received.poll(100, TimeUnit.MILLISECONDS);
				if (message != null && message.startsWith("{")) {
					JSONObject json = (JSONObject) new JSONParser().parse(message);
					// values().toString() joins every value, so the text may match anywhere in the
					// reply; empty text matches any reply of the kind.
					if (rpl.equals(json.get("rpl")) && json.values().toString().contains(text)) {
						return json;
					}
				}
			}
			throw new AssertionError("no " + rpl + " with " + text);
		}
	}

	@Test
	void registerStoresAUserWhoCanLogIn() throws Exception {
		console("mr reg bob", "Not enough parameters.");
		console("mr register bob pw", "Successfully registered the new user.");
		login("bob", "pw");
		// An unclosed flow list makes users.yml unparsable, and a new ConfigHandler is expected to
		// fail with IllegalStateException.
		Files.writeString(new File(data, "users.yml").toPath(), "bob: [");
		assertThrows(IllegalStateException.class, ConfigHandler::new);
	}

	@Test
	void removeDropsTheUser() throws Exception {
		console("mr rm", "Not enough parameters.");
		console("mr register carol pw", "Successfully registered the new user.");
		console("mr remove carol", "Successfully removed the user.");
		// login's assertEquals throws AssertionFailedError, a subclass of AssertionError, when
		// authed is not true.
		assertThrows(AssertionError.class, () -> login("carol", "pw"));
	}

	@Test
	void listPrintsTheUserNames() throws Exception {
		console("mr ls", "[MineRimoto] alice");
	}

	@Test
	void helpAndUnknownVerb() throws Exception {
		console("mr", "---- Help ----");
		console("mr foo", "Unknown command verb 'foo'.");
	}

	@Test
	void tabCompletesTheVerbs() throws Exception {
		console("tab mr rem", "[remove]");
		// The completer's list is printed through String.valueOf, hence the bracketed,
		// comma-separated form.
		console("tab mr r", "[register, remove]");
	}

	@Test
	void greetingCountsTheOtherConnections() throws Exception {
		String greeting = new Client().received.poll(10, TimeUnit.SECONDS);
		// The greeting reads "Hello! There are N other connections active", so N is word 3; the
		// first client stays open, so the second counts one more.
		int others = Integer.parseInt(greeting.split(" ")[3]);
		assertEquals("Hello! There are " + (others + 1) + " other connections active",
				new Client().received.poll(10, TimeUnit.SECONDS));
	}

	@Test
	void authSendsInitialDataAndRefusesWrongPasswords() throws Exception {
		Client client = new Client();
		JSONObject result = auth(client, "alice", "secret");
		assertEquals(true, result.get("authed"));
		assertNotNull(result.get("hash"));
		JSONObject init = client.await("initData", "");
		assertEquals("Test server", init.get("serverName"));
		assertEquals(true, init.get("hasDynmap"));
		// json-simple parses whole numbers as Long, hence 8123L; with no configuration.txt the
		// default port comes back.
		assertEquals(8123L, init.get("dynmapPort"));
		for (String[] wrong : new String[][] { { "alice", "wrong" }, { "nobody", "secret" } }) {
			Client refused = new Client();
			assertEquals(false, auth(refused, wrong[0], wrong[1]).get("authed"));
			// A refused client is expected to be disconnected by the server.
			waitFor(() -> refused.closed);
		}
	}

	@Test
	void dynmapPortIsReadFromItsConfiguration() throws Exception {
		File configuration = new File(data.getParentFile(), "dynmap/configuration.txt");
		configuration.getParentFile().mkdirs();
		Files.writeString(configuration.toPath(), "webserver-port: 8124\n");
		// Stats is called directly: the plugin's loader delegates to this test's class loader, so
		// the test and the plugin share one Stats class and its static state.
		assertEquals(8124, Stats.getDynmapPort());
		Files.delete(configuration.toPath());
		assertEquals(8123, Stats.getDynmapPort());
	}

	@Test
	void runCommandRunsAConsoleCommand() throws Exception {
		admin.send("{\"ask\":\"runCommand\",\"cmd\":\"mr list\"}");
		admin.await("updateConsole", "List of registered user names");
	}

	@Test
	void playerInfoTellsHealthArmorWorldAndPosition() throws Exception {
		console("join dave", "dave joined the game");
		admin.send("{\"ask\":\"requestPlayerInfo\",\"name\":\"dave\"}");
		// The expected text follows StandInPlayer's fixed values: health 20, armor 0, world
		// "world" and position 0, 64, 0.
		assertEquals("[Health]:      20 ½ hearts\n[Armor]:       0.0\n[In World]:    world\n[Coordinates]: 0, 64, 0",
				admin.await("playerInfo", "").get("playerInfoString"));
	}

	@Test
	@SuppressWarnings("unchecked")
	void pluginsListNamesEachPluginWithItsState() throws Exception {
		admin.send("{\"ask\":\"requestPluginsList\"}");
		JSONArray plugins = (JSONArray) admin.await("pluginsList", "").get("plugins");
		// The list follows load order: the plugin from target/classes, then dynmap.
		assertEquals(List.of(Map.of("name", "MineRimoto", "enabled", true), Map.of("name", "dynmap", "enabled", true)),
				plugins);
	}

	@Test
	void speakBroadcasts() throws Exception {
		admin.send("{\"ask\":\"speak\",\"user\":\"alice\",\"message\":\"hello\"}");
		admin.await("updateConsole", "[alice] hello");
	}

	@Test
	void statsAndAtMostTwentyHistoryPointsArePushed() throws Exception {
		JSONObject stat = admin.await("updateStat", "");
		// With 1 ms ticks a run of 100 ticks takes far less than five seconds, so the measured
		// rate is well above 20.
		assertTrue((Double) stat.get("tpsStat") > 20, "TPS measured");
		assertEquals(2, ((JSONArray) stat.get("ramStat")).size());
		assertEquals(2, ((JSONArray) stat.get("cpuStat")).size());
		// First waits for a history of 20 points, then checks that the next push still holds 20,
		// which shows the history is capped.
		waitFor(() -> ((JSONArray) admin.await("updateHis", "").get("tpsHis")).size() == 20);
		JSONObject his = admin.await("updateHis", "");
		assertEquals(20, ((JSONArray) his.get("tpsHis")).size());
	}

	@Test
	void consoleLinesAreStreamedWithColourCodes() throws Exception {
		// The § code in the command stays unconverted in the streamed line, which starts with an
		// HH:mm:ss time and [INFO].
		String line = console("mr foo\u00A7ared", "Unknown command verb");
		assertTrue(line.matches("\\d\\d:\\d\\d:\\d\\d \\[INFO\\] \\[MineRimoto\\] Unknown command verb 'foo\u00A7ared'.*"), line);
		// Each unknown command logs a line, so 101 lines plus the help output push the backlog
		// past 100, and a fresh login's initData shows only 100.
		for (int i = 0; i < 101; i++) {
			server.console("nothing");
		}
		console("mr", "---- Help ----");
		Client client = login("alice", "secret");
		assertEquals(100, ((List<?>) client.await("initData", "").get("consoleOutputs")).size());
	}

	@Test
	void joinAndQuitUpdateThePlayerTable() throws Exception {
		server.console("join erin");
		admin.await("updatePlayer", "join");
		// Minutes come from Stats in this JVM and rise above 0 once the plugin's periodic update
		// has run with erin online.
		waitFor(() -> (int) Stats.getPlayerListWithTime().get("erin") > 0);
		server.console("quit erin");
		admin.await("updatePlayer", "quit");
		assertFalse(Stats.getPlayerListWithTime().containsKey("erin"));
	}

	@Test
	void unauthenticatedClientGetsNothing() throws Exception {
		Client client = new Client();
		// The greeting arrives before any auth; the asks that follow must bring no reply at all
		// within one second.
		assertTrue(client.received.poll(10, TimeUnit.SECONDS).startsWith("Hello!"));
		client.send("{\"ask\":\"runCommand\",\"cmd\":\"mr list\"}");
		client.send("{\"ask\":\"requestPlayerInfo\",\"name\":\"dave\"}");
		client.send("{\"ask\":\"requestPluginsList\"}");
		client.send("{\"ask\":\"speak\",\"user\":\"eve\",\"message\":\"hi\"}");
		Thread.sleep(1000);
		assertTrue(client.received.isEmpty(), client.received.toString());
	}

	@Test
	@Order(Integer.MAX_VALUE)
	void stopDisablesThePlugin() throws Exception {
		server.console("stop");
		waitFor(() -> !Main.main.isEnabled());
		// The plugin is expected to remove its log4j appender named RemoteController when it is
		// disabled.
		assertFalse(((Logger) LogManager.getRootLogger()).getAppenders().containsKey("RemoteController"));
		waitFor(() -> admin.closed);
	}
}
