/*
 * Gathers the figures the plugin reports: time online per player, measured ticks per second, JVM
 * memory, CPU load, the server MOTD and the installed plugins, the last as a ready reply with rpl
 * set to pluginsList. Player counts live in a static concurrent map that the join hook resets to 0
 * and the quit hook removes, and that updatePlayerMap raises by one for each online player on
 * every call, so a count is in units of those calls.
 */
package me.brimenex.minerimoto;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import com.sun.management.OperatingSystemMXBean;

public class Stats {

	// Minutes online of each player
	private static Map<String, Integer> playerMap = new ConcurrentHashMap<String, Integer>();

	// Ticks per second, 20 until the first measurement
	private static float tps = 20;
	private static long lastMeasurement = System.nanoTime();

	static {
		// Time each run of 100 ticks on the main thread
		Bukkit.getScheduler().scheduleSyncRepeatingTask(Main.plugin, new Runnable() {
			@Override
			public void run() {
				long now = System.nanoTime();
				// 100 ticks divided by the seconds since the last run: 100 ticks in 5e9 ns gives
				// 20, in 1e10 ns gives 10, and faster ticking gives more than 20.
				tps = (float) (100 * 1e9 / (now - lastMeasurement));
				lastMeasurement = now;
			}
		}, 100, 100);
	}



	/*
	 * Players
	 */

	public static void onPlayerJoin(Player player){
		playerMap.put(player.getName(), 0);
	}

	public static void onPlayerQuit(Player player){
		playerMap.remove(player.getName());
	}

	public static void updatePlayerMap(){

		// One more minute for each online player, adding the ones that joined before the plugin started
		for (Player player : Bukkit.getOnlinePlayers()) {
			// merge starts a name missing from the map at 1 and otherwise adds 1.
			playerMap.merge(player.getName(), 1, Integer::sum);
		}
	}

	public static JSONObject getPlayerListWithTime(){

		JSONObject json = new JSONObject();

		for (Player player : Bukkit.getOnlinePlayers()) {
			// An online player missing from the map, such as one online before the plugin started
			// and before the first update, shows 0.
			json.put(player.getName(), playerMap.getOrDefault(player.getName(), 0));
		}

		return json;
	}



	/*
	 * Server stats
	 */

	public static float getTPSFloat(){
		return tps;
	}

	public static float[] getRam(){

		Runtime runtime = Runtime.getRuntime();
		// 1048576 is bytes per MiB, so both figures are in MiB; used is the heap the JVM holds
		// minus its free part.
		float used = (runtime.totalMemory() - runtime.freeMemory()) / 1048576f;
		float max = runtime.maxMemory() / 1048576f;

		return new float[]{used, max};
	}

	public static float[] getCPU(){

		OperatingSystemMXBean os = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();

		// Both loads come as fractions from 0 to 1 and are scaled to percent, this process first
		// and the whole system second; a negative value, which the bean gives when a load is
		// unavailable, stays negative.
		return new float[]{(float) os.getProcessCpuLoad() * 100, (float) os.getCpuLoad() * 100};
	}

	public static String getServerName(){
		return Bukkit.getMotd();
	}



	/*
	 * Plugins
	 */

	public static boolean getHasDynmap(){
		return Bukkit.getPluginManager().getPlugin("dynmap") != null;
	}

	public static int getDynmapPort(){

		// Dynmap keeps its settings in configuration.txt, in YAML
		YamlConfiguration config = new YamlConfiguration();
		// getPlugin gives null when dynmap is not loaded, so callers check getHasDynmap first.
		File file = new File(Bukkit.getPluginManager().getPlugin("dynmap").getDataFolder(), "configuration.txt");

		try {
			config.load(file);
		} catch (IOException | InvalidConfigurationException e) {
			// A missing or unparsable file falls back to 8123, the same default getInt gives when
			// webserver-port is absent or not a number.
			return 8123;
		}

		return config.getInt("webserver-port", 8123);
	}

	public static JSONObject getPluginsListJson(){

		JSONArray plugins = new JSONArray();

		for (Plugin plugin : Bukkit.getPluginManager().getPlugins()) {
			JSONObject json = new JSONObject();
			json.put("name", plugin.getName());
			json.put("enabled", plugin.isEnabled());
			plugins.add(json);
		}

		JSONObject json = new JSONObject();
		json.put("rpl", "pluginsList");
		json.put("plugins", plugins);

		return json;
	}

}
