// Paper API stand-in: org.bukkit.command.CommandSender.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    String getName();

    boolean isPermissionSet(String name);

    boolean hasPermission(String name);
}
