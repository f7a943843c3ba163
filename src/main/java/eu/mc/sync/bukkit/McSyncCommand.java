/*
 * Handles /mcsync and its tab completion. Arguments are matched case-insensitively, and a missing
 * argument counts as status. status and reload require the mcsync.admin permission. status reports
 * the connection and settings, reload rereads the config, and toggle flips the player's
 * Discord-chat mute in the shared core. Every path answers the sender with a chat message.
 */
package eu.mc.sync.bukkit;

import eu.mc.sync.logic.McSyncCommon;
import eu.mc.sync.logic.services.player.McSyncStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Der Befehl <code>/mcsync</code> mit den Unterbefehlen status, reload und toggle.
 */
public class McSyncCommand implements CommandExecutor, TabCompleter {

    private final JavaPlugin plugin;
    private final McSyncCommon common;

    public McSyncCommand(JavaPlugin plugin, McSyncCommon common) {
        this.plugin = plugin;
        this.common = common;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Lowercasing with Locale.ROOT makes "RELOAD" and "reload" match the same case on any
        // server locale.
        String sub = args.length == 0 ? "status" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "status" -> status(sender);
            case "reload" -> reload(sender);
            case "toggle" -> toggle(sender);
            // Ein Tippfehler darf nicht still nichts tun.
            default -> sender.sendMessage("§9[MC-Sync] §7/" + label + " §fstatus §7| §freload §7| §ftoggle");
        }
        // Always true, so Bukkit never adds its own usage text; unknown subcommands already got a
        // help line above.
        return true;
    }

    /** /mcsync status — Verbindung, Token und Modi. */
    private void status(CommandSender sender) {
        if (!sender.hasPermission("mcsync.admin")) {
            denied(sender);
            return;
        }
        String token = plugin.getConfig().getString("api.token", "");
        // Counts as configured only when the token is non-blank and not the placeholder, so "
        // YOUR_API_TOKEN " is rejected as well.
        boolean configured = token != null && !token.trim().isEmpty()
                && !"YOUR_API_TOKEN".equals(token.trim());
        for (String line : McSyncStatus.lines(
                common.isStreamConnected(), configured,
                plugin.getConfig().getString("commands.mode", "whitelist"),
                plugin.getConfig().getString("update.mode", "install"))) {
            sender.sendMessage(line);
        }
    }

    /** /mcsync reload — liest die Konfiguration neu ein. */
    private void reload(CommandSender sender) {
        if (!sender.hasPermission("mcsync.admin")) {
            denied(sender);
            return;
        }
        // The adapter reads the modes from getConfig() on every call, so they take effect at once;
        // the token has already been used at startup.
        plugin.reloadConfig();
        sender.sendMessage("§9[MC-Sync] §aKonfiguration neu gelesen.");
        sender.sendMessage("§7commands.mode und update.mode gelten sofort.");
        sender.sendMessage("§7Ein geaenderter API-Token braucht weiterhin einen Neustart.");
    }

    /** /mcsync toggle — schaltet den Discord-Chat fuer den Spieler an oder aus. */
    private void toggle(CommandSender sender) {
        // Only players can toggle, because the mute is stored by player name; no permission is
        // required.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("§9[MC-Sync] §7Das geht nur im Spiel.");
            return;
        }
        // toggle returns the new state: true means Discord chat is now muted for this player.
        boolean muted = common.mutes().toggle(player.getName());
        sender.sendMessage(muted
                ? "§9[MC-Sync] §7Der Discord-Chat ist fuer dich §caus§7."
                : "§9[MC-Sync] §7Der Discord-Chat ist fuer dich §aan§7.");
    }

    private void denied(CommandSender sender) {
        sender.sendMessage("§9[MC-Sync] §cDafuer fehlt dir das Recht mcsync.admin.");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Completes only the first argument; "re" yields [reload], and an empty argument yields
        // all three subcommands.
        if (args.length != 1) {
            return new ArrayList<>();
        }
        List<String> options = new ArrayList<>();
        for (String candidate : Arrays.asList("status", "reload", "toggle")) {
            if (candidate.startsWith(args[0].toLowerCase(Locale.ROOT))) {
                options.add(candidate);
            }
        }
        return options;
    }
}
