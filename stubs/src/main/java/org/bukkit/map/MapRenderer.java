// Paper API stand-in: org.bukkit.map.MapRenderer.
package org.bukkit.map;

import org.bukkit.entity.Player;

public abstract class MapRenderer {
    public MapRenderer() {
    }

    public abstract void render(MapView map, MapCanvas canvas, Player player);
}
