// Stand-in (stubs/) for the Paper API: only what MC-Sync calls.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public interface Player extends OfflinePlayer, CommandSender {

    void sendMessage(Component message);
}
