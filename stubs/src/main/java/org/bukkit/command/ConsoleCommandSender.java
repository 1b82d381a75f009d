// Paper API stand-in: org.bukkit.command.ConsoleCommandSender.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
