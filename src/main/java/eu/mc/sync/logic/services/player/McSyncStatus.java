/*
 * Builds the four status lines from values the caller passes in. The § codes show a connection or
 * set token in green and their absence in red.
 */
package eu.mc.sync.logic.services.player;

import java.util.List;

/** Die Zeilen von /mcsync status. */
public final class McSyncStatus {

    private McSyncStatus() {
    }

    public static List<String> lines(boolean connected, boolean tokenSet, String commandsMode, String updateMode) {
        return List.of(
                "§9[MC-Sync] §7Verbindung: " + (connected ? "§averbunden" : "§cgetrennt"),
                "§7API-Token: " + (tokenSet ? "§agesetzt" : "§cfehlt (api.token in der config.yml)"),
                "§7commands.mode: §f" + commandsMode,
                "§7update.mode: §f" + updateMode);
    }
}
