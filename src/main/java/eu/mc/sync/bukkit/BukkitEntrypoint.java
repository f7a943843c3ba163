package eu.mc.sync.bukkit;

import eu.mc.sync.bukkit.compat.BukkitCompat;
import eu.mc.sync.logic.BuildInfo;
import eu.mc.sync.logic.McSyncCommon;
import eu.mc.sync.logic.VersionCheck;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Der Bukkit-Einstieg: baut den Adapter, startet den gemeinsamen Kern und registriert Listener,
 * Befehl und Konsolen-Weiterleitung.
 */
public class BukkitEntrypoint extends JavaPlugin {

    private McSyncCommon common;
    private ConsoleForwarder consoleForwarder;

    @Override
    public void onEnable() {
        // Runs first so the config file exists before the adapter or the core reads any setting
        // from it.
        saveDefaultConfig();
        warnIfBuiltForAnotherVersion();

        BukkitPlatformAdapter adapter = new BukkitPlatformAdapter(this);
        this.common = new McSyncCommon(adapter);
        // The mutes reach the adapter before init, because broadcasts filter on them. Until this
        // call, every player receives every broadcast.
        adapter.setMutes(common.mutes());
        common.init();

        // Listeners are registered after init, so no join or quit event reaches a core that has
        // not started.
        getServer().getPluginManager().registerEvents(new CoreListener(common), this);
        // Versionsabhaengiger Listener aus BukkitCompat.
        getServer().getPluginManager().registerEvents(BukkitCompat.createListener(common), this);

        registerCommand();

        // Warnungen und Fehler aus der Konsole an den Kern weiterreichen.
        this.consoleForwarder = ConsoleForwarder.attach(common);

        getLogger().info("MC-Sync enabled");
    }

    /**
     * Der Befehl darf nie den ganzen Plugin-Start kosten. Fehlt er in der plugin.yml, meldet
     * sich das Plugin im Protokoll und alles Uebrige laeuft normal weiter.
     */
    private void registerCommand() {
        PluginCommand command = getCommand("mcsync");
        if (command == null) {
            getLogger().warning("MC-Sync: /mcsync steht nicht in der plugin.yml und wurde nicht "
                    + "registriert. Alles Uebrige laeuft.");
            return;
        }
        McSyncCommand executor = new McSyncCommand(this, common);
        command.setExecutor(executor);
        command.setTabCompleter(executor);
    }

    /**
     * Warnt im Protokoll, wenn der Server eine andere Minecraft-Version hat als die, fuer die
     * das Plugin gebaut wurde.
     */
    private void warnIfBuiltForAnotherVersion() {
        String problem = VersionCheck.problem(BuildInfo.get(), serverMinecraftVersion());
        if (problem != null) {
            getLogger().warning(problem);
        }
    }

    /** Die Minecraft-Version des laufenden Servers, z.B. "1.21.1" aus "1.21.1-R0.1". */
    private String serverMinecraftVersion() {
        String bukkitVersion = getServer().getBukkitVersion();
        if (bukkitVersion == null) {
            return null;
        }
        int dash = bukkitVersion.indexOf('-');
        return dash < 0 ? bukkitVersion : bukkitVersion.substring(0, dash);
    }

    @Override
    public void onDisable() {
        // Both fields may still be null if onEnable stopped early, so each step is guarded. The
        // forwarder is detached first so that log lines written during shutdown are not passed to
        // the stopping core.
        if (consoleForwarder != null) {
            consoleForwarder.detach();
            consoleForwarder = null;
        }
        if (common != null) {
            common.shutdown();
        }
        getLogger().info("MC-Sync disabled");
    }
}
