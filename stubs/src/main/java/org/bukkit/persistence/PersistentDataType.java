// Paper API stand-in: org.bukkit.persistence.PersistentDataType.
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    /**
     * Empty here; Bukkit's types also convert values to and from their stored form.
     */
    PersistentDataType<String, String> STRING = new PersistentDataType<>() {
    };
}
