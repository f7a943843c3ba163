/*
 * Reads the plugin and Minecraft versions once, from a properties resource on the classpath, and
 * hands out that one instance. If the resource is missing or unreadable, both values stay null.
 * The version check treats null as unknown, and the update check treats it as never matching.
 */
package eu.mc.sync.logic;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** Plugin- und Minecraft-Version dieses Builds, aus der von Maven gefilterten Datei. */
public final class BuildInfo {

    /**
     * This is initialised eagerly when the class loads, so load runs once per class loader.
     */
    private static final BuildInfo INSTANCE = load();

    private final String version;
    private final String minecraftVersion;

    private BuildInfo(String version, String minecraftVersion) {
        this.version = version;
        this.minecraftVersion = minecraftVersion;
    }

    public static BuildInfo get() {
        return INSTANCE;
    }

    private static BuildInfo load() {
        Properties properties = new Properties();
        try (InputStream in = BuildInfo.class.getResourceAsStream("/mc-sync-build.properties")) {
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            // Unbekannt: beide Versionen bleiben null.
        }
        return new BuildInfo(properties.getProperty("version"), properties.getProperty("minecraft"));
    }

    public String version() {
        return version;
    }

    public String minecraftVersion() {
        return minecraftVersion;
    }
}
