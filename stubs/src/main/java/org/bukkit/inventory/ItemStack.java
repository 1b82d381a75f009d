// Paper API stand-in: org.bukkit.inventory.ItemStack, holding its meta itself.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapView;

public class ItemStack {
    private ItemMeta meta;

    public ItemStack(Material type) {
        // Non-map materials get null meta here; Bukkit gives meta for any non-air item.
        if (type == Material.FILLED_MAP) meta = new MapMeta() {
            private MapView view;

            @Override
            public MapView getMapView() {
                return view;
            }

            @Override
            public void setMapView(MapView map) {
                view = map;
            }
        };
    }

    public ItemMeta getItemMeta() {
        return meta;
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta;
        return true;
    }
}
