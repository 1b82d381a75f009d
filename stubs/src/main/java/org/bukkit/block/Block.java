// Paper API stand-in: org.bukkit.block.Block.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.World;

public interface Block {
    Block getRelative(int modX, int modY, int modZ);

    Block getRelative(BlockFace face);

    World getWorld();

    int getX();

    int getY();

    int getZ();

    Location getLocation();

    boolean isEmpty();

    boolean isSolid();
}
