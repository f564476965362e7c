// Stand-in for the game server's API.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {

	private Server server;
	private String name;
	private File dataFolder;
	private boolean enabled;
	private final Map<String, PluginCommand> commands = new HashMap<>();

	// Called by the server that loads the plug-in
	public final void init(Server server, String name, File dataFolder, Collection<String> commandNames) {
		this.server = server;
		this.name = name;
		this.dataFolder = dataFolder;
		for (String command : commandNames) {
			commands.put(command, new PluginCommand(command, this));
		}
	}

	public final void setEnabled(boolean enabled) {
		if (this.enabled != enabled) {
			this.enabled = enabled;
			if (enabled) {
				onEnable();
			} else {
				onDisable();
			}
		}
	}

	@Override
	public Server getServer() {
		return server;
	}

	@Override
	public Logger getLogger() {
		// A plain logger named after the plug-in, where Bukkit's PluginLogger prefixes each
		// message with the plug-in's name in brackets.
		return Logger.getLogger(name);
	}

	@Override
	public File getDataFolder() {
		return dataFolder;
	}

	@Override
	public void saveResource(String path, boolean replace) {
		File out = new File(dataFolder, path);
		try (InputStream in = getClass().getClassLoader().getResourceAsStream(path)) {
			if (in == null) {
				throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
			}
			if (replace || !out.exists()) {
				out.getParentFile().mkdirs();
				Files.copy(in, out.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (IOException e) {
			// Bukkit logs a failed write instead of throwing, and warns when the file exists; this
			// stub throws and skips silently.
			throw new IllegalStateException("Could not save " + out, e);
		}
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public void onEnable() {
	}

	@Override
	public void onDisable() {
	}

	public PluginCommand getCommand(String name) {
		return commands.get(name);
	}

	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		return false;
	}
}
