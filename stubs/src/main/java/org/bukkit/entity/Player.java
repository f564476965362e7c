// Stand-in for the game server's API.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;

/**
 * Unlike Bukkit's, this Player is not a CommandSender.
 */
public interface Player {

	String getName();

	double getHealth();

	AttributeInstance getAttribute(Attribute attribute);

	Location getLocation();

	World getWorld();

	void kickPlayer(String message);
}
