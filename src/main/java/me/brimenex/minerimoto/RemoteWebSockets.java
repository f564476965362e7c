/*
 * Serves the remote dashboard over WebSocket. Clients send JSON messages with an ask field and
 * authenticate against stored password hashes; once authenticated they may run console commands,
 * query players and plugins, and broadcast chat. Authenticated connections are kept in
 * legitimateConnections, which gates every privileged handler and receives every broadcast reply.
 * An appender on the root log4j logger feeds each log line through the escaper into a rolling
 * console buffer and out to clients. The update methods push stat history and live stats built
 * from Data and Stats.
 */
package me.brimenex.minerimoto;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.bukkit.Bukkit;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.webbitserver.BaseWebSocketHandler;
import org.webbitserver.WebSocketConnection;

public class RemoteWebSockets extends BaseWebSocketHandler {

	// Keep track of active connections
	private int connectionCount;

	// JSON parser
	private JSONParser parser = new JSONParser();

	// List of currently active UUIDs
	private ArrayList<String> UUIDs = new ArrayList<String>();

	// List of active legit connections
	private List<WebSocketConnection> legitimateConnections = new CopyOnWriteArrayList<WebSocketConnection>();

	// List of console outputs to send out
	private List<String> consoleOutputs = new CopyOnWriteArrayList<String>();

	// Server logger
	Logger log = Main.plugin.getLogger();

	// The log handler that appends to consoleOutputs the new log messages and replies
	LogHandler logHandler = new LogHandler(this);

	/**
	 * Attaching the appender here starts log capture as soon as the handler is built, before any
	 * client connects, and it stays attached until removed from the root logger.
	 */
	public RemoteWebSockets(){

		// Watch for new server log messages and send them to log handler
		((org.apache.logging.log4j.core.Logger) LogManager.getRootLogger()).addAppender(logHandler);
	}

	@Override
	public void onOpen(WebSocketConnection connection) {
		// The greeting is sent before the increment, so the first client is told there are 0 other
		// connections.
		connection.send("Hello! There are " + connectionCount + " other connections active");

		// Increment connection count
		connectionCount++;
	}

	/**
	 * The connection's hashCode is the ID handed out at auth, so the same value is used here to
	 * drop its entries.
	 */
	@Override
	public void onClose(WebSocketConnection connection) {
		// Decrement connection count
		connectionCount--;

		// Remove UUIDs matching this connection
		removeMatchingIDs(connection.hashCode());

		// Stop sending to the closed connection
		legitimateConnections.remove(connection);

	}

	@Override
	public void onMessage(WebSocketConnection connection, String msg) throws ParseException {

		// Parse the string to JSONObject
		JSONObject json = (JSONObject) parser.parse(msg); 

		// Malformed JSON throws ParseException before any handler runs, and a root that is not an
		// object fails the cast.
		handleAll(connection, json);
	}

	private void handleAll(WebSocketConnection connection, JSONObject json) {

		String ask = (String) json.get("ask");

		// An unrecognised ask value falls to the default and gets no reply.
		switch(ask){

		case "auth":
			handleAuth(connection, json);
			break;

		case "runCommand":
			handleRunCommand(connection, json);
			break;

		case "requestPlayerInfo":
			handleRequestPlayerInfo(connection, json);
			break;

		case "requestPluginsList":
			handleRequestPluginsList(connection, json);
			break;

		case "speak":
			handleSpeak(connection, json);		
			break;

		default:
			break;
		}
	}

	private void handleAuth(WebSocketConnection connection, JSONObject json){

		String user = (String) json.get("user");
		String passwd = (String) json.get("passwd");
		JSONObject replyJson = new JSONObject();

		try {
			// The submitted password is checked against the stored hash for that user name; a
			// mismatch and an exception from the hash routines both answer authed false and close
			// the socket.
			if(PasswordStorage.verifyPassword(passwd, Main.main.configHandler.usersGetPasswordHashFor(user))){
				// The connection's hashCode doubles as the session ID returned to the client and
				// later removed in onClose.
				String hash = Integer.toString(connection.hashCode());
				UUIDs.add(hash);
				legitimateConnections.add(connection);
				replyJson.put("rpl", "authResult");
				replyJson.put("authed", true);
				replyJson.put("hash", hash);
				// The authResult reply goes out first, and the initial data follows 15 ticks later
				// on an async task, to this connection only.
				send(connection, replyJson);

				// Send initial data
				Bukkit.getScheduler().scheduleAsyncDelayedTask(Main.main, new Runnable() {
					@Override
					public void run() {
						replyInitialData(connection);
					}
				}, 15L);

			}
			else{
				replyJson.put("rpl", "authResult");
				replyJson.put("authed", false);
				send(connection, replyJson);
				connection.close();
			}
		} catch (PasswordStorage.CannotPerformOperationException | PasswordStorage.InvalidHashException e) {
			replyJson.put("rpl", "authResult");
			replyJson.put("authed", false);
			send(connection, replyJson);
			connection.close();
		}
		return;
	}

	private void handleRunCommand(WebSocketConnection connection, JSONObject json){

		// Each privileged handler returns silently unless this connection passed auth.
		if(!legitimateConnections.contains(connection)) {return;}

		String cmd = (String) json.get("cmd");

		// Delays command run to meet sync requirements for internal commands
		BukkitScheduler scheduler = Main.main.getServer().getScheduler();
		// dispatchCommand has to run on the main server thread, so the command is scheduled as a
		// sync task one tick later; it runs as the console sender.
		scheduler.scheduleSyncDelayedTask(Main.main, new Runnable() {
			@Override
			public void run() {
				Main.main.getServer().dispatchCommand(Main.main.getServer().getConsoleSender(), cmd);
			}
		}, 1L);


	}

	@SuppressWarnings("unused")
	private void handleKickPlayer(WebSocketConnection connection, JSONObject json){

		if(!legitimateConnections.contains(connection)) {return;}

		String name = (String) json.get("name");

		Player player = Main.main.getServer().getPlayer(name);
		player.kickPlayer("Disconnected");
		return;
	}

	@SuppressWarnings("unused")
	private void handleBanPlayer(WebSocketConnection connection, JSONObject json){

		if(!legitimateConnections.contains(connection)) {return;}
	}

	private void handleRequestPlayerInfo(WebSocketConnection connection, JSONObject json){

		if(!legitimateConnections.contains(connection)) {return;}

		replyPlayerInfo(connection, (String) json.get("name"));

	}

	private void handleRequestPluginsList(WebSocketConnection connection, JSONObject json){

		if(!legitimateConnections.contains(connection)) {return;}

		replyPluginsList(connection);
	}

	private void handleSpeak(WebSocketConnection connection, JSONObject json){

		if(!legitimateConnections.contains(connection)) {return;}

		String message = (String) json.get("message");
		String user = (String) json.get("user");

		// The client-supplied user name becomes the bracketed prefix of the broadcast.
		Bukkit.broadcastMessage("[" + user + "] " + message);
	}


	private void replyInitialData(WebSocketConnection connection){

		JSONObject json = new JSONObject();

		// Combines the stored history, the buffered console lines and the current stats so a newly
		// authed client can draw its full view at once; the Dynmap port is added only when Dynmap
		// is present.
		json.put("rpl", "initData");
		json.put("tpsHis", toJsonArray(Data.tpsHis));
		json.put("ramHis", toJsonArray(Data.ramHis));
		json.put("cpuHis", toJsonArray(Data.cpuHis));
		json.put("consoleOutputs", consoleOutputs);
		json.put("tpsStat", Stats.getTPSFloat());
		json.put("ramStat", toJsonArray(Stats.getRam()));
		json.put("cpuStat", toJsonArray(Stats.getCPU()));
		json.put("playerList", Stats.getPlayerListWithTime());
		json.put("serverName", Stats.getServerName());
		json.put("hasDynmap", Stats.getHasDynmap());
		if(Stats.getHasDynmap()){
			json.put("dynmapPort", Stats.getDynmapPort());
		}

		// Send the JSON to only the connection that authed
		send(connection, json);


	}

	/**
	 * Sends the three history lists to every authed client, and is called after each new sample is
	 * recorded.
	 */
	public void replyUpdateHis(){

		JSONObject json = new JSONObject();

		json.put("rpl", "updateHis");
		json.put("tpsHis", toJsonArray(Data.tpsHis));
		json.put("ramHis", toJsonArray(Data.ramHis));
		json.put("cpuHis", toJsonArray(Data.cpuHis));

		sendToAll(json);
	}

	/**
	 * Pushes the current TPS, RAM and CPU values to every authed client on each run of the
	 * repeating stat task.
	 */
	public void replyUpdateStat(){

		JSONObject json = new JSONObject();

		json.put("rpl", "updateStat");
		json.put("tpsStat", Stats.getTPSFloat());
		json.put("ramStat", toJsonArray(Stats.getRam()));
		json.put("cpuStat", toJsonArray(Stats.getCPU()));

		sendToAll(json);
	}

	public void replyUpdateConsole(String escapedMessage){

		JSONObject json = new JSONObject();

		json.put("rpl", "updateConsole");
		json.put("newConsoleOutput", escapedMessage);

		sendToAll(json);
	}

	public void replyUpdatePlayer(String name, String action){

		JSONObject json = new JSONObject();

		json.put("rpl", "updatePlayer");
		json.put("action", action);
		json.put("name", name);

		sendToAll(json);
	}


	public void replyPlayerInfo(WebSocketConnection connection, String name){

		Player player = Main.main.getServer().getPlayer(name);
		// An unknown or offline name produces no reply at all.
		if(player == null) {return;}
		// Health is truncated to an int, so 19.5 becomes 19 in the text.
		int health = (int) player.getHealth();
		double armor = player.getAttribute(Attribute.GENERIC_ARMOR).getValue();
		int posX = player.getLocation().getBlockX();
		int posY = player.getLocation().getBlockY();
		int posZ = player.getLocation().getBlockZ();

		String healthString = String.valueOf(health);
		String armorString = String.valueOf(armor);
		String worldString = player.getWorld().getName();
		String positionString = String.valueOf(posX) + ", " + String.valueOf(posY) + ", " + String.valueOf(posZ);

		String playerInfoString = "[Health]:      " + healthString + " ½ hearts" + "\n"
				+ "[Armor]:       " + armorString + "\n"
				+ "[In World]:    " + worldString + "\n"
				+ "[Coordinates]: " + positionString;

		JSONObject json = new JSONObject();

		json.put("rpl", "playerInfo");
		json.put("playerInfoString", playerInfoString);

		// Send the JSON to only the requesting connection
		send(connection, json);

	}

	public void replyPluginsList(WebSocketConnection connection){

		JSONObject json = Stats.getPluginsListJson();

		send(connection, json);
	}

	private JSONArray toJsonArray(ArrayList<Float> arrayList){

		JSONArray jsonArray = new JSONArray();

		for(Float number: arrayList) {
			jsonArray.add(number);
		}

		return jsonArray;

	}

	/**
	 * Boxes each float and reuses the list overload, so both paths give the same JSON number form.
	 */
	private JSONArray toJsonArray(float[] floatArray){

		ArrayList<Float> arrayList = new ArrayList<Float>();

		for (int i = 0; i < floatArray.length; i++){
			arrayList.add(floatArray[i]);
		}

		return toJsonArray(arrayList);

	}

	/**
	 * The Boolean parameter only gives this overload a distinct signature, because
	 * ArrayList<String> and ArrayList<Float> erase to the same type.
	 */
	@SuppressWarnings("unused")
	private JSONArray toJsonArray(ArrayList<String> stringArrayList, Boolean ignored){

		JSONArray jsonArray = new JSONArray();

		for(String line : stringArrayList) {
			jsonArray.add(line);
		}

		return jsonArray;

	}

	private void removeMatchingIDs(String ID){

		// Remove more than 1 matching UUID just to be safe
		while(UUIDs.contains(ID)){
			UUIDs.remove(ID);
		}
	}

	/**
	 * Converts the hashCode into the same decimal string that handleAuth stored as the ID.
	 */
	private void removeMatchingIDs(int ID){

		removeMatchingIDs(Integer.toString(ID));

	}




	/*
	 * Sending/Replying methods
	 */

	private void send(WebSocketConnection connection, JSONObject json){
		connection.send(json.toString());
	}

	private void send(WebSocketConnection connection, String string){
		connection.send(string);
	}

	private void sendToAll(JSONObject json){
		sendToAll(json.toString());
	}

	private void sendToAll(String string){
		// Iterating a CopyOnWriteArrayList walks a snapshot, so a connection closing or
		// authenticating during the loop does not disturb it.
		for (WebSocketConnection con : legitimateConnections){
			send(con, string);
		}
	}




	/*
	 * Console output log handler
	 */

	private class LogHandler extends AbstractAppender {

		RemoteWebSockets sockets;

		public LogHandler(RemoteWebSockets sockets){
			// The appender is named and has no filter or layout; start() puts it in the started
			// state that log4j requires before it delivers events.
			super("RemoteController", null, null);
			this.sockets = sockets;
			start();
		}

		@Override
		public void append(LogEvent e) {

			// Format time
			DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
			Date date = new Date();
			String message = e.getMessage().getFormattedMessage();
			String logMessage = dateFormat.format(date) + " [" + e.getLevel().toString() + "] " + message;
			String escapedMessage = EscapeStringFormatter.escapeString(logMessage);

			// Append to local arraylist
			if (consoleOutputs.size() >= 100){
				consoleOutputs.remove(0);
			}
			consoleOutputs.add(escapedMessage);

			// Send out to connections
			replyUpdateConsole(escapedMessage);

		}
	}
}
