// Stand-in for the game server's API.
package org.bukkit;

public class Location {

	private final double x, y, z;

	/**
	 * The world argument is dropped here, while Bukkit's Location keeps it.
	 */
	public Location(World world, double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public int getBlockX() {
		return (int) Math.floor(x);
	}

	public int getBlockY() {
		return (int) Math.floor(y);
	}

	public int getBlockZ() {
		return (int) Math.floor(z);
	}
}
