// Paper API stand-in: org.bukkit.command.Command.
package org.bukkit.command;

public abstract class Command {
    /**
     * The name is dropped here, unlike Bukkit's Command, which keeps it.
     */
    protected Command(String name) {
    }
}
