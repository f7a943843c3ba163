// Stand-in (stubs/) for the Paper API: only what MC-Sync calls.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
