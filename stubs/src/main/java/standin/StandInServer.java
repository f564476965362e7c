// Stand-in for the game server: loads the plug-ins in plugins/, ticks their tasks and reads console lines.
package standin;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server, PluginManager, BukkitScheduler, ConsoleCommandSender {

	private final File folder;
	private final long tickMillis;
	private final Logger logger = Logger.getLogger("Server");
	private final String motd;
	private final List<JavaPlugin> plugins = new ArrayList<>();
	private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
	private final List<Listener> listeners = new CopyOnWriteArrayList<>();
	private final Map<String, Player> players = new ConcurrentHashMap<>();
	private final List<Task> tasks = new CopyOnWriteArrayList<>();
	private final BlockingQueue<String> console = new LinkedBlockingQueue<>();
	private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor();
	private final ExecutorService async = Executors.newCachedThreadPool();
	private volatile long tick;

	private static class Task {
		Runnable run;
		boolean async;
		long next, period;
	}

	public StandInServer(File folder, long tickMillis) {
		this.folder = folder;
		this.tickMillis = tickMillis;
		Bukkit.setServer(this);

		// Everything logged goes through log4j's root logger
		Logger root = Logger.getLogger("");
		for (Handler handler : root.getHandlers()) {
			root.removeHandler(handler);
		}
		root.addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				int level = record.getLevel().intValue();
				LogManager.getRootLogger().log(level >= 1000 ? Level.ERROR : level >= 900 ? Level.WARN : Level.INFO,
						record.getMessage(), record.getThrown());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});

		Properties properties = new Properties();
		try (FileReader reader = new FileReader(new File(folder, "server.properties"))) {
			properties.load(reader);
		} catch (IOException e) {
			// No server.properties: the default MOTD
		}
		motd = properties.getProperty("motd", "A stand-in server");
	}

	public static void main(String[] args) throws Exception {
		StandInServer server = new StandInServer(new File("."), 50);
		File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
		for (File jar : jars == null ? new File[0] : jars) {
			server.load(jar);
		}
		server.start();
		Thread reader = new Thread(() -> {
			Scanner in = new Scanner(System.in);
			while (in.hasNextLine()) {
				server.console(in.nextLine());
			}
			server.console("stop");
		});
		reader.setDaemon(true);
		reader.start();
		server.main.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
		System.exit(0);
	}

	// Loads a plug-in from a jar (or a folder of classes) holding plugin.yml
	@SuppressWarnings("unchecked")
	public void load(File jar) throws Exception {
		URLClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, getClass().getClassLoader());
		Map<String, Object> description;
		try (InputStream in = loader.findResource("plugin.yml").openStream()) {
			description = new Yaml().load(in);
		}
		String name = (String) description.get("name");
		JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor()
				.newInstance();
		Map<String, Object> pluginCommands = (Map<String, Object>) description.getOrDefault("commands", Map.of());
		plugin.init(this, name, new File(folder, "plugins/" + name), pluginCommands.keySet());
		for (String command : pluginCommands.keySet()) {
			commands.put(command, plugin.getCommand(command));
		}
		plugins.add(plugin);
	}

	// Enables the plug-ins, then ticks
	public void start() {
		main.execute(() -> {
			for (JavaPlugin plugin : plugins) {
				try {
					plugin.setEnabled(true);
				} catch (Throwable t) {
					logger.log(java.util.logging.Level.SEVERE, "Error enabling " + plugin.getName(), t);
				}
			}
		});
		// Ticks every tickMillis; Bukkit's game loop runs at 50 ms, the value main() uses, while
		// tests may pass less.
		main.scheduleAtFixedRate(this::tick, tickMillis, tickMillis, TimeUnit.MILLISECONDS);
	}

	// Queues a console line for the next tick
	public void console(String line) {
		console.add(line);
	}

	private void tick() {
		tick++;
		for (String line; (line = console.poll()) != null;) {
			String commandLine = line;
			run(() -> dispatchCommand(this, commandLine));
		}
		for (Task task : tasks) {
			if (task.next <= tick) {
				if (task.period > 0) {
					task.next += task.period;
				} else {
					tasks.remove(task);
				}
				if (task.async) {
					async.execute(() -> run(task.run));
				} else {
					run(task.run);
				}
			}
		}
	}

	private void run(Runnable runnable) {
		try {
			runnable.run();
		} catch (Throwable t) {
			logger.log(java.util.logging.Level.SEVERE, "Error in a task", t);
		}
	}

	private void stop() {
		tasks.clear();
		for (JavaPlugin plugin : plugins) {
			run(() -> plugin.setEnabled(false));
		}
		main.shutdown();
		async.shutdown();
	}

	private void callEvent(Object event) {
		for (Listener listener : listeners) {
			for (Method method : listener.getClass().getMethods()) {
				if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
						&& method.getParameterTypes()[0].isInstance(event)) {
					run(() -> {
						try {
							method.invoke(listener, event);
						} catch (ReflectiveOperationException e) {
							throw new IllegalStateException(e);
						}
					});
				}
			}
		}
	}

	@Override
	public boolean dispatchCommand(CommandSender sender, String commandLine) {
		String[] words = commandLine.split(" ", -1);
		String[] args = Arrays.copyOfRange(words, 1, words.length);
		PluginCommand command = commands.get(words[0]);
		if (command != null) {
			return command.execute(sender, words[0], args);
		}
		// join, quit and tab exist only in this stub, not in Bukkit: join adds a player with fixed
		// values and fires the join event, quit removes one and fires the quit event.
		switch (words[0]) {
		case "stop":
			stop();
			break;
		case "join": {
			Player player = new StandInPlayer(args[0]);
			players.put(args[0], player);
			logger.info(args[0] + " joined the game");
			callEvent(new PlayerJoinEvent(player, args[0] + " joined the game"));
			break;
		}
		case "quit": {
			Player player = players.remove(args[0]);
			logger.info(args[0] + " left the game");
			callEvent(new PlayerQuitEvent(player, args[0] + " left the game"));
			break;
		}
		case "tab": {
			PluginCommand completed = commands.get(args[0]);
			// Bukkit falls back to listing player names when a command has no completer; here a
			// missing completer throws.
			sender.sendMessage(String.valueOf(completed.getTabCompleter().onTabComplete(sender, completed, args[0],
					Arrays.copyOfRange(args, 1, args.length))));
			break;
		}
		default:
			sender.sendMessage("Unknown command. Type \"/help\" for help.");
			return false;
		}
		return true;
	}

	// The console turns colour codes into ANSI sequences
	@Override
	public void sendMessage(String message) {
		for (int i = 0; i < 16; i++) {
			message = message.replace("\u00A7" + "0123456789abcdef".charAt(i),
					"\u001B[0;3" + "04261537".charAt(i % 8) + (i < 8 ? ";22m" : ";1m"));
		}
		LogManager.getRootLogger().info(message.replace("\u00A7r", "\u001B[m"));
	}

	@Override
	public int broadcastMessage(String message) {
		// Only logs to the console and returns the player count; Bukkit also delivers the message
		// to online players.
		sendMessage(message);
		return players.size();
	}

	@Override
	public ConsoleCommandSender getConsoleSender() {
		return this;
	}

	@Override
	public Logger getLogger() {
		return logger;
	}

	@Override
	public PluginManager getPluginManager() {
		return this;
	}

	@Override
	public BukkitScheduler getScheduler() {
		return this;
	}

	@Override
	public Collection<? extends Player> getOnlinePlayers() {
		return players.values();
	}

	@Override
	public Player getPlayer(String name) {
		return players.get(name);
	}

	@Override
	public String getMotd() {
		return motd;
	}

	@Override
	public void registerEvents(Listener listener, Plugin plugin) {
		listeners.add(listener);
	}

	@Override
	public Plugin getPlugin(String name) {
		for (Plugin plugin : plugins) {
			if (plugin.getName().equals(name)) {
				return plugin;
			}
		}
		return null;
	}

	@Override
	public Plugin[] getPlugins() {
		return plugins.toArray(new Plugin[0]);
	}

	private int schedule(Runnable run, long delay, long period, boolean async) {
		Task task = new Task();
		task.run = run;
		task.async = async;
		task.next = tick + Math.max(1, delay);
		task.period = period;
		tasks.add(task);
		// Task ids are identity hash codes, not Bukkit's sequential ids, and this stub offers no
		// way to cancel a task.
		return System.identityHashCode(task);
	}

	@Override
	public int scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay) {
		return schedule(task, delay, 0, false);
	}

	@Override
	public int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) {
		return schedule(task, delay, period, false);
	}

	@Override
	public int scheduleAsyncDelayedTask(Plugin plugin, Runnable task, long delay) {
		return schedule(task, delay, 0, true);
	}

	@Override
	public int scheduleAsyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) {
		return schedule(task, delay, period, true);
	}

	// A player standing in world "world" at 0, 64, 0
	private class StandInPlayer implements Player {

		private final String name;

		StandInPlayer(String name) {
			this.name = name;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public double getHealth() {
			// Fixed values: health 20, armor 0 for any attribute, world "world" and position 0,
			// 64, 0, where Bukkit reports the player's real state.
			return 20;
		}

		@Override
		public AttributeInstance getAttribute(Attribute attribute) {
			return () -> 0;
		}

		@Override
		public Location getLocation() {
			return new Location(getWorld(), 0, 64, 0);
		}

		@Override
		public World getWorld() {
			return () -> "world";
		}

		@Override
		public void kickPlayer(String message) {
			// Queues a quit console line, so the player leaves on the next tick with a quit event
			// but no kick event, unlike Bukkit.
			console("quit " + name);
		}
	}
}
