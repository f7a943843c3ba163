// Stand-in (stubs/) for the Paper API: only what MC-Sync calls.
package org.bukkit.command;

public interface CommandSender {

    String getName();

    void sendMessage(String message);

    void sendMessage(String... messages);

    boolean hasPermission(String permission);
}
