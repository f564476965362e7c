// Stand-in for the game server's API.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerQuitEvent {

	private final Player player;

	public PlayerQuitEvent(Player player, String message) {
		this.player = player;
	}

	public Player getPlayer() {
		return player;
	}
}
