// Stand-in for the game server's API.
package org.bukkit.command;

import org.bukkit.plugin.java.JavaPlugin;

public final class PluginCommand extends Command {

	private final JavaPlugin owner;
	private TabCompleter completer;

	public PluginCommand(String name, JavaPlugin owner) {
		super(name);
		this.owner = owner;
	}

	@Override
	public boolean execute(CommandSender sender, String label, String[] args) {
		// Calls the owner directly, skipping Bukkit's enabled and permission checks and its usage
		// message on false.
		return owner.onCommand(sender, this, label, args);
	}

	public void setTabCompleter(TabCompleter completer) {
		this.completer = completer;
	}

	public TabCompleter getTabCompleter() {
		return completer;
	}
}
