/*
 * Implements the platform contract for Bukkit servers. Settings are read from the plugin config on
 * each call, with a default for every key. Log lines go to the plugin logger, and reports are
 * built from live server data. Console commands are run on the main thread. The mute list arrives
 * through setMutes only after construction, because the shared core that owns it needs this
 * adapter first.
 */
package eu.mc.sync.bukkit;

import eu.mc.sync.bukkit.compat.BukkitCompat;
import eu.mc.sync.logic.services.player.DiscordChatMutes;
import eu.mc.sync.logic.services.status.ServerReport;
import eu.mc.sync.platform.CommandOutcome;
import eu.mc.sync.platform.MainThread;
import eu.mc.sync.platform.PlatformAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Die Bukkit-Seite des {@link PlatformAdapter}-Vertrags. Unterschiede zwischen Paper und Spigot
 * liegen in {@link BukkitCompat}.
 */
public class BukkitPlatformAdapter implements PlatformAdapter {

    private final JavaPlugin plugin;
    private final FileMuteStore muteStore;
    /**
     * Stays null until setMutes is called; broadcast treats null as "nobody muted".
     */
    private DiscordChatMutes mutes;

    public BukkitPlatformAdapter(JavaPlugin plugin) {
        this.plugin = plugin;
        this.muteStore = new FileMuteStore(plugin);
    }

    /**
     * The entrypoint calls this right after building McSyncCommon and before init, so messages
     * broadcast during startup already respect mutes.
     */
    void setMutes(DiscordChatMutes mutes) {
        this.mutes = mutes;
    }

    @Override
    public DiscordChatMutes.Store muteStore() {
        return muteStore;
    }

    @Override
    public String getApiToken() {
        return plugin.getConfig().getString("api.token", "");
    }

    @Override
    public void logInfo(String message) {
        plugin.getLogger().info(message);
    }

    @Override
    public void logSevere(String message) {
        plugin.getLogger().severe(message);
    }

    @Override
    public void broadcast(String message) {
        // The predicate lets a player receive the message unless they have muted Discord chat; the
        // filtering itself happens in BukkitCompat.
        BukkitCompat.broadcast(plugin.getServer(), message,
                name -> mutes == null || !mutes.isMuted(name));
    }

    @Override
    public List<String> onlinePlayers() {
        List<String> names = new ArrayList<>();
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            names.add(player.getName());
        }
        return names;
    }

    /** Die Spieler mit der hoechsten Spielzeit, eine Zeile je Spieler. */
    @Override
    public String playerStatistics() {
        return PlayerStatistics.topPlayers(plugin.getServer());
    }

    /** Der Server-Status: MOTD, Version und Spielerzahlen samt Namen. */
    @Override
    public String serverStatus() {
        Server server = plugin.getServer();
        // The player count comes from the server, while the names come from onlinePlayers(), a
        // separate snapshot of the online list.
        return ServerReport.builder()
                .motd(server.getMotd())
                .version(minecraftVersion(server))
                .players(server.getOnlinePlayers().size())
                .maxPlayers(server.getMaxPlayers())
                .names(onlinePlayers())
                .build();
    }

    @Override
    public String serverIcon() {
        return ServerReport.iconFromFile(
                new File(plugin.getServer().getWorldContainer(), "server-icon.png"));
    }

    /** Die Minecraft-Version ohne die Bauversion, z.B. "1.21.1". */
    private String minecraftVersion(Server server) {
        // Cuts at the first dash: "1.21.1-R0.1-SNAPSHOT" has its dash at index 6, giving "1.21.1";
        // a string without a dash is returned whole.
        String bukkitVersion = server.getBukkitVersion();
        if (bukkitVersion == null) {
            return null;
        }
        int dash = bukkitVersion.indexOf('-');
        return dash < 0 ? bukkitVersion : bukkitVersion.substring(0, dash);
    }

    @Override
    public boolean getDevMode() {
        return plugin.getConfig().getBoolean("dev.mode", false);
    }

    @Override
    public String getUpdateMode() {
        return plugin.getConfig().getString("update.mode", "install");
    }

    @Override
    public String getCommandMode() {
        return plugin.getConfig().getString("commands.mode", "whitelist");
    }

    @Override
    public String getAllowedCommands() {
        // Accepts both a YAML list and one comma-separated string; the list [say, list] is joined
        // to "say,list".
        List<String> allowed = plugin.getConfig().getStringList("commands.allow");
        if (allowed.isEmpty()) {
            // Alternativ: eine einzelne, komma-getrennte YAML-Zeichenkette.
            return plugin.getConfig().getString("commands.allow", "");
        }
        StringBuilder joined = new StringBuilder();
        for (String name : allowed) {
            if (joined.length() > 0) {
                joined.append(',');
            }
            joined.append(name);
        }
        return joined.toString();
    }

    /**
     * Fuehrt den Befehl auf dem Haupt-Thread als Konsole aus und liest ueber
     * {@link CapturingConsole} die Nachrichten mit, die er der Konsole schickt.
     *
     * Mitgelesen wird nur, was waehrend des Dispatch-Aufrufs synchron gesendet wird; Meldungen
     * eines asynchron laufenden Befehls gehen fuer die Antwort verloren.
     */
    @Override
    public CommandOutcome executeConsoleCommand(String command) {
        Server server = plugin.getServer();
        // The scheduler runs the work as a Bukkit task on the next tick, and MainThread.call
        // returns its outcome; 10 is passed through unchanged.
        return MainThread.call(new MainThread.Scheduler() {
            @Override
            public void run(Runnable task) {
                server.getScheduler().runTask(plugin, task);
            }
        }, new MainThread.Work() {
            @Override
            public CommandOutcome call() {
                return dispatchCapturing(server, command);
            }
        }, 10);
    }

    private static CommandOutcome dispatchCapturing(Server server, String command) {
        CapturingConsole console = new CapturingConsole(server.getConsoleSender());
        // A false result from dispatchCommand means no command by that name exists; any captured
        // output is then dropped in favour of a fixed message.
        try {
            boolean known = server.dispatchCommand(console.sender(), command);
            return known
                    ? CommandOutcome.of(true, console.output())
                    : CommandOutcome.of(false, "The server does not know this command.");
        } catch (Throwable t) {
            // Scheitert der mitlesende Sender, wird der Befehl mit der echten Konsole erneut
            // abgesetzt, dann ohne Ausgabe.
            boolean known = server.dispatchCommand(server.getConsoleSender(), command);
            return known
                    ? CommandOutcome.of(true)
                    : CommandOutcome.of(false, "The server does not know this command.");
        }
    }
}
