// Paper API stand-in: org.bukkit.inventory.meta.ItemMeta.
package org.bukkit.inventory.meta;

public interface ItemMeta {
}
