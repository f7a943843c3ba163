/*
 * Keeps the Discord chat mute list in a text file in the plugin's data folder, one name per line.
 * load reads the whole file and save rewrites it from the given set. I/O errors are logged as
 * warnings and never thrown, so a failed save leaves the mutes only in memory.
 */
package eu.mc.sync.bukkit;

import eu.mc.sync.logic.services.player.DiscordChatMutes;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.bukkit.plugin.java.JavaPlugin;

/** Die stumm geschalteten Spieler in muted.txt im Datenordner, ein Name je Zeile. */
final class FileMuteStore implements DiscordChatMutes.Store {

    private final JavaPlugin plugin;
    private final File file;

    FileMuteStore(JavaPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "muted.txt");
    }

    @Override
    public Set<String> load() {
        Set<String> names = new HashSet<>();
        try {
            if (file.exists()) {
                // Each line becomes one name, and a blank line becomes an empty-string entry. A
                // missing file gives an empty set.
                names.addAll(Files.readAllLines(file.toPath()));
            }
        } catch (IOException e) {
            plugin.getLogger().warning("MC-Sync: " + e);
        }
        return names;
    }

    @Override
    public void save(Set<String> names) {
        try {
            // The data folder may not exist yet on the first save.
            Files.createDirectories(file.getParentFile().toPath());
            Files.write(file.toPath(), names);
        } catch (IOException e) {
            plugin.getLogger().warning("MC-Sync: " + e);
        }
    }
}
