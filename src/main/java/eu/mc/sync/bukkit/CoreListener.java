package eu.mc.sync.bukkit;

import eu.mc.sync.logic.McSyncCommon;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Die Bukkit-Haelfte der Beobachtung von Beitritt und Verlassen. Sie reicht nur weiter; was
 * daraus wird, beschliesst der gemeinsame Kern.
 */
public class CoreListener implements Listener {

    private final McSyncCommon common;

    public CoreListener(McSyncCommon common) {
        this.common = common;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // Only the player name crosses into the core, wrapped in the core's own event types. The
        // Bukkit event itself is neither cancelled nor changed.
        common.onJoin(new eu.mc.sync.logic.model.player.PlayerJoinEvent(event.getPlayer().getName()));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        common.onQuit(new eu.mc.sync.logic.model.player.PlayerQuitEvent(event.getPlayer().getName()));
    }
}
