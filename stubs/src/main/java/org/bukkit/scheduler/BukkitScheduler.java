// Stand-in for the game server's API.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * Declares only four of Bukkit's BukkitScheduler methods.
 */
public interface BukkitScheduler {

	int scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay);

	int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period);

	int scheduleAsyncDelayedTask(Plugin plugin, Runnable task, long delay);

	int scheduleAsyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period);
}
