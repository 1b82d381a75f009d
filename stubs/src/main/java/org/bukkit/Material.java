// Paper API stand-in: org.bukkit.Material.
package org.bukkit;

public enum Material {
    FILLED_MAP
}
