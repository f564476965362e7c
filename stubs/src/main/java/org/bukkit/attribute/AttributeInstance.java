// Stand-in for the game server's API.
package org.bukkit.attribute;

public interface AttributeInstance {

	double getValue();
}
