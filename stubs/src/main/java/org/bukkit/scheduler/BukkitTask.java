// Paper API stand-in: org.bukkit.scheduler.BukkitTask.
package org.bukkit.scheduler;

/**
 * Empty here; Bukkit tasks carry an id and can be cancelled.
 */
public interface BukkitTask {
}
