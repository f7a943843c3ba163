package eu.mc.sync.logic;

/** Vergleicht die Minecraft-Version des Builds mit der des Servers. */
public final class VersionCheck {

    private VersionCheck() {
    }

    /** Eine Warnung, wenn beide bekannt und verschieden sind, sonst null. */
    public static String problem(BuildInfo build, String serverVersion) {
        String built = build == null ? null : build.minecraftVersion();
        // Either version unknown means no warning. The comparison is an exact, case-sensitive
        // string match.
        if (built == null || serverVersion == null || built.equals(serverVersion)) {
            return null;
        }
        return "MC-Sync wurde fuer Minecraft " + built + " gebaut, dieser Server laeuft mit "
                + serverVersion + ". Manches kann anders oder gar nicht funktionieren.";
    }
}
