// Stand-in (stubs/) for the Paper API: only what MC-Sync calls.
package org.bukkit.event.entity;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/**
 * Unlike Paper's, this extends Event directly, not EntityDeathEvent.
 */
public class PlayerDeathEvent extends Event {

    private final Player player;
    private final Component deathMessage;

    public PlayerDeathEvent(Player player, Component deathMessage) {
        this.player = player;
        this.deathMessage = deathMessage;
    }

    public Player getEntity() {
        return player;
    }

    public Component deathMessage() {
        return deathMessage;
    }
}
