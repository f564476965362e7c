// Stand-in for the game server's API.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends FileConfiguration {

	@Override
	@SuppressWarnings("unchecked")
	public void load(File file) throws IOException, InvalidConfigurationException {
		try {
			Object loaded = new Yaml().load(Files.readString(file.toPath()));
			map = loaded == null ? new LinkedHashMap<>() : new LinkedHashMap<>((Map<String, Object>) loaded);
		} catch (YAMLException | ClassCastException e) {
			throw new InvalidConfigurationException(e);
		}
	}

	@Override
	public void save(File file) throws IOException {
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		// Bukkit creates missing parent folders before writing; this stub writes straight to the
		// path.
		Files.writeString(file.toPath(), map.isEmpty() ? "" : new Yaml(options).dump(map));
	}
}
