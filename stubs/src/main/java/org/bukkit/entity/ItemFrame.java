// Paper API stand-in: org.bukkit.entity.ItemFrame.
package org.bukkit.entity;

import org.bukkit.block.BlockFace;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;

public interface ItemFrame extends Entity {
    void setItem(ItemStack item);

    boolean setFacingDirection(BlockFace face, boolean force);

    PersistentDataContainer getPersistentDataContainer();

    void remove();
}
