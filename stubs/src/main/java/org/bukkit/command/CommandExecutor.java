// Stand-in (stubs/) for the Paper API: only what MC-Sync calls.
package org.bukkit.command;

public interface CommandExecutor {

    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
