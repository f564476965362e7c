package me.brimenex.minerimoto;

import java.util.logging.Logger;

import org.apache.logging.log4j.LogManager;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.webbitserver.WebServer;
import org.webbitserver.WebServers;

public class Main extends JavaPlugin implements Listener {
	
	// Basic stuff
	public static Plugin plugin;
	public static Main main;
	private Logger log;

	// Websocket server and connections handler
	public WebServer webServer;
	public RemoteWebSockets sockets;

	// Handler for YML files
	public ConfigHandler configHandler;

	// Class for command tab completion
	public MrTabCompleter mrTabCompleter;

	// Boolean to stop tasks from executing 
	// while the server is off
	private Boolean stopped = true;



	/*
	 * Server start/stop
	 */

	@Override
	public void onEnable() {

		getServer().getLogger().info("[MineRimoto] Successfully enabled!");

		// Set global references
		plugin = this;
		main = this;
		getServer().getPluginManager().registerEvents(this, this);

		// Register tab completer
		mrTabCompleter = new MrTabCompleter();
		getCommand("mr").setTabCompleter(mrTabCompleter);

		// Setup variables that require initialisation
		log = getLogger();
		sockets = new RemoteWebSockets();
		configHandler = new ConfigHandler();

		// Start web socket
		webServer = WebServers.createWebServer(configHandler.mainGetPort())
				.add("/", sockets);
		webServer.start();

		// Periodically record stat history
		recordStatHistory();

		// Sync stats
		sendStat();

		stopped = false;
	} 

	@Override
	public void onDisable() {
		// Remove websockets
		((org.apache.logging.log4j.core.Logger)LogManager.getRootLogger()).removeAppender(sockets.logHandler);

		// Notify
		getServer().getLogger().info("[MineRimoto] Stopping remote server...");

		// Stop server
		webServer.stop();
		webServer = null;
	}




	/*
	 * Registering new users and password stuff
	 */

	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {


		if(args.length < 1){
			sender.sendMessage("[MineRimoto] ---- Help ----\n[MineRimoto] /mr register <user name> <password>\n[MineRimoto] /mr remove <user name>\n[MineRimoto] /mr list");
			return true;
		}
		switch(args[0]) {
		case "register":
		case "reg":
		{
			// New user command, sender register
			if(args.length < 3){
				sender.sendMessage("[MineRimoto] Not enough parameters." + "\n[MineRimoto] "
						+ "Command syntax:\n[MineRimoto] /mr register <user name> <password>");
				return true;
			}
			configHandler.registerPasswordHash(args[1], args[2]);
			sender.sendMessage("[MineRimoto] Successfully registered the new user.");
			break;
		}
		case "remove":
		case "rm":
		{
			// Remove user command, sender remove
			if(args.length < 2){
				sender.sendMessage("[MineRimoto] Not enough parameters." + "\n[MineRimoto] "
						+ "Command syntax:\n[MineRimoto] /mr remove <user name>");
				return true;
			}
			configHandler.removePasswordHashFor(args[1]);
			sender.sendMessage("[MineRimoto] Successfully removed the user.");
			break;
		}
		case "list":
		case "ls":
		{
			// List users command
			sender.sendMessage("[MineRimoto] List of registered user names: ");
			sender.sendMessage("[MineRimoto] " + configHandler.usersGetList());
			break;
		}
		default: {
			sender.sendMessage("[MineRimoto] Unknown command verb '" + args[0] + "'.\n"
					+ "[MineRimoto] ---- Help ----" + "\n[MineRimoto] "
					+ "/mr register <user name> <password>\n[MineRimoto] /mr remove <user name>\n[MineRimoto] /mr list");
			break;

		}
		}
		return true;
	}




	/*
	 * Monitoring connections
	 */

	@EventHandler
	public void onPlayerJoin(PlayerJoinEvent e){

		// Adds to the player connection log
		Stats.onPlayerJoin(e.getPlayer());

		// Update the players list of active clients
		sockets.replyUpdatePlayer(e.getPlayer().getName(), "join");
	}

	@EventHandler
	public void onPlayerQuit(PlayerQuitEvent e){

		// Adds to the player connection log
		Stats.onPlayerQuit(e.getPlayer());

		// Update the players list of active clients
		sockets.replyUpdatePlayer(e.getPlayer().getName(), "quit");
	}

	
	
	/*
	 * Logging stats and history
	 */

	private void recordStatHistory(){
		
		BukkitScheduler scheduler = getServer().getScheduler();
		scheduler.scheduleAsyncRepeatingTask(this, new Runnable() {
			@Override
			public void run() {

				// If the server is off, return
				if (stopped){ return;}

				// Add one stat to the history every 30 seconds, and remove one old stat so list size never exceeds 20
				if(Data.tpsHis.size() < 1){
					// If this is the first stat in the history, just add it
					Data.tpsHis.add(Stats.getTPSFloat());
					Data.ramHis.add(Stats.getRam()[0]);
					Data.cpuHis.add(Stats.getCPU()[0]);
				}
				else{
					// Otherwise remove an old stat
					if(Data.tpsHis.size() >= 20) {
						Data.tpsHis.remove(0);
						Data.ramHis.remove(0);
						Data.cpuHis.remove(0);
					}
					Data.tpsHis.add(Stats.getTPSFloat());
					Data.ramHis.add(Stats.getRam()[0]);
					Data.cpuHis.add(Stats.getCPU()[0]);
				}

				// Update the history of all clients
				sockets.replyUpdateHis();

			}
		}, 0, 600);
		
		// Start the player map updater
		scheduler.scheduleAsyncRepeatingTask(this, new Runnable() {
			@Override
			public void run() {
		
				// Update the player table
				Stats.updatePlayerMap();
		
			}
		}, 1200, 1200);

	}


	private void sendStat(){

		// Sends server stats to the clients every 5 seconds
		BukkitScheduler scheduler = getServer().getScheduler();
		scheduler.scheduleAsyncRepeatingTask(this, new Runnable() {
			@Override
			public void run() {

				// If the server is off, return
				if (stopped){ return;}

				sockets.replyUpdateStat();

			}
		}, 100, 100);


	}


}
