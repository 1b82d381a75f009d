/*
 * Hides the difference between Folia and the plain Bukkit scheduler. Detection happens once, in
 * the constructor. After that, each method picks the async, global, region or entity scheduler on
 * Folia, or falls back to the single main-thread scheduler elsewhere.
 */
package pl.jalvono.plugin;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;

/** Zadania na właściwym wątku: na Folii schedulery regionów, gdzie indziej zwykły scheduler Bukkita. */
public final class Tasks {

    private final NyxPlugin plugin;
    private final boolean folia;

    public Tasks(NyxPlugin plugin) {
        this.plugin = plugin;
        this.folia = detectFolia();
    }

    private static boolean detectFolia() {
        try {
            // Whether this Paper class is present is the only Folia probe; loading it has no other
            // purpose.
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public boolean folia() {
        return folia;
    }

    public void async(Runnable task) {
        // Folia's async scheduler hands a ScheduledTask to a consumer, so the Runnable is wrapped.
        if (folia) Bukkit.getAsyncScheduler().runNow(plugin, t -> task.run());
        else Bukkit.getScheduler().runTaskAsynchronously(plugin, task);
    }

    public void global(Runnable task) {
        if (folia) Bukkit.getGlobalRegionScheduler().execute(plugin, task);
        else Bukkit.getScheduler().runTask(plugin, task);
    }

    public void at(Location where, Runnable task) {
        // Outside Folia the location plays no part; the task simply runs on the main thread.
        if (folia) Bukkit.getRegionScheduler().execute(plugin, where, task);
        else Bukkit.getScheduler().runTask(plugin, task);
    }

    public void entity(Entity entity, Runnable task) {
        // The null retired callback means nothing extra happens if the entity is gone; 1L is the
        // delay in ticks.
        if (folia) entity.getScheduler().execute(plugin, task, null, 1L);
        else Bukkit.getScheduler().runTask(plugin, task);
    }

    /** Powtarzane co {@code period} ticków, na wątku globalnym. */
    public void timer(Runnable task, long period) {
        // Both branches wait period ticks before the first run and then repeat every period ticks.
        if (folia) Bukkit.getGlobalRegionScheduler().runAtFixedRate(plugin, t -> task.run(), period, period);
        else Bukkit.getScheduler().runTaskTimer(plugin, task, period, period);
    }
}
