// Stand-in for the game server's API.
package org.bukkit.configuration;

import java.util.Set;

/**
 * Declares only part of Bukkit's ConfigurationSection methods.
 */
public interface ConfigurationSection {

	Set<String> getKeys(boolean deep);

	Object get(String path);

	String getString(String path);

	int getInt(String path, int def);

	void set(String path, Object value);

	ConfigurationSection getConfigurationSection(String path);
}
