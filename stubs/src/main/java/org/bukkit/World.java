// Paper API stand-in: org.bukkit.World.
package org.bukkit;

import java.util.Collection;
import java.util.function.Predicate;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public interface World {
    String getName();

    Block getBlockAt(int x, int y, int z);

    <T extends Entity> T spawn(Location location, Class<T> clazz) throws IllegalArgumentException;

    Collection<Entity> getNearbyEntities(Location location, double x, double y, double z, Predicate<? super Entity> filter);

    RayTraceResult rayTraceEntities(Location start, Vector direction, double maxDistance, double raySize,
            Predicate<? super Entity> filter);
}
