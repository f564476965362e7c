// Stand-in for the game server's API.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;

// Holds top-level keys only
public abstract class FileConfiguration implements ConfigurationSection {

	protected Map<String, Object> map = new LinkedHashMap<>();

	@Override
	public Set<String> getKeys(boolean deep) {
		// deep is ignored, and paths are looked up whole rather than split on dots into nested
		// sections as in Bukkit.
		return map.keySet();
	}

	@Override
	public Object get(String path) {
		return map.get(path);
	}

	@Override
	public String getString(String path) {
		Object value = map.get(path);
		return value == null ? null : value.toString();
	}

	@Override
	public int getInt(String path, int def) {
		return map.get(path) instanceof Number ? ((Number) map.get(path)).intValue() : def;
	}

	@Override
	public void set(String path, Object value) {
		if (value == null) {
			map.remove(path);
		} else {
			map.put(path, value);
		}
	}

	@Override
	public ConfigurationSection getConfigurationSection(String path) {
		return path.isEmpty() ? this : null;
	}

	public abstract void load(File file) throws FileNotFoundException, IOException, InvalidConfigurationException;

	public abstract void save(File file) throws IOException;
}
