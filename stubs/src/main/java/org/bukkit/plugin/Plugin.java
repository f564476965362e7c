// Stand-in for the game server's API.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;

/**
 * Unlike Bukkit's, this Plugin is no TabCompleter.
 */
public interface Plugin {

	Server getServer();

	Logger getLogger();

	File getDataFolder();

	void saveResource(String path, boolean replace);

	String getName();

	boolean isEnabled();

	void onEnable();

	void onDisable();
}
