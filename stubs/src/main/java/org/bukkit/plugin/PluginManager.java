// Stand-in for the game server's API.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {

	void registerEvents(Listener listener, Plugin plugin);

	Plugin getPlugin(String name);

	Plugin[] getPlugins();
}
