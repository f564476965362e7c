// Stand-in for the game server's API.
package org.bukkit.attribute;

public enum Attribute {
	GENERIC_ARMOR
}
