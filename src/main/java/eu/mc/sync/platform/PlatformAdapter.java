/*
 * Lists what the shared core asks of the server platform: configuration values, logging, player
 * and server data, broadcasting, console command execution, and the store that persists chat
 * mutes.
 */
package eu.mc.sync.platform;

import eu.mc.sync.logic.services.player.DiscordChatMutes;

import java.util.List;

/** Was der gemeinsame Kern von der Server-Plattform braucht. */
public interface PlatformAdapter {

    DiscordChatMutes.Store muteStore();

    String getApiToken();

    void logInfo(String message);

    void logSevere(String message);

    void broadcast(String message);

    List<String> onlinePlayers();

    String playerStatistics();

    String serverStatus();

    String serverIcon();

    boolean getDevMode();

    String getUpdateMode();

    String getCommandMode();

    String getAllowedCommands();

    CommandOutcome executeConsoleCommand(String command);
}
