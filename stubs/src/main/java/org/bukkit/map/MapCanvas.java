// Paper API stand-in: org.bukkit.map.MapCanvas.
package org.bukkit.map;

public interface MapCanvas {
    void setPixel(int x, int y, byte color);
}
