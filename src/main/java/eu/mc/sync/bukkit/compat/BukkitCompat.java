package eu.mc.sync.bukkit.compat;

import eu.mc.sync.logic.McSyncCommon;
import eu.mc.sync.logic.model.chat.ChatEvent;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.function.Predicate;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;

/**
 * The Paper side of the Bukkit edition: creation of the broadcast hook and translation of the
 * plugin events onto the common layer, using the Adventure API.
 */
public final class BukkitCompat {

    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    private BukkitCompat() {
    }

    /**
     * Builds the listener that forwards chat, death and advancement events to the common layer.
     */
    public static Listener createListener(McSyncCommon common) {
        return new PaperListener(common);
    }

    /**
     * Sends the message, with its URLs made clickable, to every online player the predicate accepts.
     */
    public static void broadcast(Server server, String message, Predicate<String> wants) {
        // Rendered once and the same component is sent to every accepted player, so link parsing
        // does not repeat per recipient.
        Component line = ClickableLinks.render(message);
        for (Player player : server.getOnlinePlayers()) {
            if (wants.test(player.getName())) {
                player.sendMessage(line);
            }
        }
    }

    private static final class PaperListener implements Listener {

        private final McSyncCommon common;

        private PaperListener(McSyncCommon common) {
            this.common = common;
        }

        /**
         * Chat cancelled by another plugin is never forwarded. Paper may fire this event off the
         * server thread, so common.onChat runs on that thread.
         */
        @EventHandler(ignoreCancelled = true)
        public void onChat(AsyncChatEvent event) {
            // Serialized to plain text, so colours, hover and click data in the chat message are
            // dropped.
            common.onChat(new ChatEvent(event.getPlayer().getName(), PLAIN.serialize(event.message())));
        }

        @EventHandler
        public void onDeath(PlayerDeathEvent event) {
            // without a death message, fall back to a plain "<name> died".
            Component message = event.deathMessage();
            String text = message == null ? event.getEntity().getName() + " died" : PLAIN.serialize(message);
            // Fully qualified because the common-layer class shares its simple name with the
            // imported Bukkit PlayerDeathEvent.
            common.onDeath(new eu.mc.sync.logic.model.player.PlayerDeathEvent(event.getEntity().getName(), text));
        }

        @EventHandler
        public void onAdvancement(PlayerAdvancementDoneEvent event) {
            // The key has the form namespace:path, e.g. "minecraft:story/mine_stone".
            String key = event.getAdvancement().getKey().toString();
            common.onAdvancement(new eu.mc.sync.logic.model.player.PlayerAdvancementDoneEvent(
                    event.getPlayer().getName(), key));
        }

    }

}
