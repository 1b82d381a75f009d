// Paper API stand-in: org.bukkit.util.CachedServerIcon.
package org.bukkit.util;

public interface CachedServerIcon {
}
