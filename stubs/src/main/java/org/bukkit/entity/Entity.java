// Paper API stand-in: org.bukkit.entity.Entity.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import org.bukkit.Location;

public interface Entity {
    Location getLocation();

    EntityScheduler getScheduler();
}
