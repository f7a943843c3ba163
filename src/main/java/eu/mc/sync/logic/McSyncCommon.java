/*
 * Connects the server to the MC-Sync service in both directions. Game and console events become
 * small JSON objects that a single background worker posts in order. A second daemon thread holds
 * an event stream open and sends each incoming message to chat broadcast, command execution,
 * status queries or update handling. init must run first: without a usable token nothing starts
 * and send drops everything. The volatile running flag gates both threads, and shutdown clears it,
 * stops the worker and closes the stream so the reader unblocks.
 */
package eu.mc.sync.logic;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import eu.mc.sync.logic.model.chat.ChatEvent;
import eu.mc.sync.logic.model.player.PlayerAdvancementDoneEvent;
import eu.mc.sync.logic.model.player.PlayerDeathEvent;
import eu.mc.sync.logic.model.player.PlayerJoinEvent;
import eu.mc.sync.logic.model.player.PlayerQuitEvent;
import eu.mc.sync.logic.services.player.DiscordChatMutes;
import eu.mc.sync.platform.CommandOutcome;
import eu.mc.sync.platform.PlatformAdapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Der gemeinsame Kern: Stream zum MC-Sync-Dienst, Ereignisse hin, Discord-Nachrichten her. */
public class McSyncCommon {

    private static final String API = "https://api.mc-sync.eu";
    private static final String DEV_API = "http://localhost:8080";

    private final PlatformAdapter platform;
    private final DiscordChatMutes mutes;
    /** Alles Ausgehende; nach shutdown() still verworfen. */
    private final ExecutorService outbox = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>(), task -> daemon(task, "MC-Sync events"), new ThreadPoolExecutor.DiscardPolicy());

    /**
     * init and shutdown write this flag, while the stream thread and event callers on other
     * threads read it, hence volatile.
     */
    private volatile boolean running;
    private volatile boolean connected;
    private final HttpClient http = HttpClient.newHttpClient();
    /**
     * Holds the latest response body so that shutdown can close it and end the stream thread's
     * blocking readLine.
     */
    private volatile InputStream stream;
    /**
     * The token is set before running is written, so any thread that sees running as true also
     * sees the token.
     */
    private String token;

    public McSyncCommon(PlatformAdapter platform) {
        this.platform = platform;
        this.mutes = new DiscordChatMutes(platform.muteStore());
    }

    public DiscordChatMutes mutes() {
        return mutes;
    }

    public void init() {
        String configured = platform.getApiToken();
        // A null value, a blank value or the config placeholder counts as missing. init then
        // returns with running still false, so no thread starts.
        if (configured == null || configured.isBlank() || "YOUR_API_TOKEN".equals(configured.trim())) {
            platform.logSevere("MC-Sync: Kein API-Token gesetzt (api.token in der config.yml) - keine Verbindung.");
            return;
        }
        token = configured.trim();
        running = true;
        daemon(this::keepStreamOpen, "MC-Sync stream").start();
    }

    public void shutdown() {
        running = false;
        connected = false;
        // shutdownNow interrupts the worker and drops posts still queued. The discard policy means
        // later submissions are lost without an exception.
        outbox.shutdownNow();
        try {
            if (stream != null) {
                // Closing the body makes the reader's readLine fail, which lets keepStreamOpen
                // reach its running check.
                stream.close();
            }
        } catch (IOException e) {
            // schon zu
        }
    }

    public boolean isStreamConnected() {
        return connected;
    }

    public void onJoin(PlayerJoinEvent event) {
        send("join", "player", event.player());
    }

    public void onQuit(PlayerQuitEvent event) {
        send("quit", "player", event.player());
    }

    public void onChat(ChatEvent event) {
        send("chat", "player", event.player(), "message", event.message());
    }

    public void onDeath(PlayerDeathEvent event) {
        send("death", "player", event.player(), "message", event.message());
    }

    public void onAdvancement(PlayerAdvancementDoneEvent event) {
        send("advancement", "player", event.player(), "advancement", event.advancement());
    }

    public void onConsoleLine(String level, String message) {
        send("console", "level", level, "message", message);
    }

    /**
     * The fields alternate key and value and must come in pairs. For example, send("chat",
     * "player", "A", "message", "hi") gives {"type":"chat","player":"A","message":"hi"}.
     */
    private void send(String type, String... fields) {
        JsonObject event = new JsonObject();
        event.addProperty("type", type);
        for (int i = 0; i < fields.length; i += 2) {
            event.addProperty(fields[i], fields[i + 1]);
        }
        if (running) {
            // There is one worker with an unbounded queue, so events are posted in the order they
            // were sent.
            outbox.execute(() -> post("/v1/events", event));
        }
    }

    /** Ein Fehlschlag wird ohne Protokollzeile verworfen: sie kaeme ueber die Konsole zurueck. */
    private void post(String path, JsonObject body) {
        // The response status is not checked, so an event the service rejects is lost just like
        // one hit by a network failure.
        try {
            http.send(request(path).header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(),
                    HttpResponse.BodyHandlers.discarding());
        } catch (IOException | InterruptedException e) {
            // verworfen
        }
    }

    private HttpRequest.Builder request(String path) {
        // Dev mode is asked of the platform on every request rather than cached. Every request
        // carries the token as a bearer header.
        return HttpRequest.newBuilder(URI.create((platform.getDevMode() ? DEV_API : API) + path))
                .header("Authorization", "Bearer " + token);
    }

    /** Haelt GET /v1/stream offen und versucht es nach jedem Ende alle 5 s erneut. */
    private void keepStreamOpen() {
        while (running) {
            try {
                // This blocks until the response headers arrive. The body is then read line by
                // line as server-sent events.
                HttpResponse<InputStream> response = http.send(request("/v1/stream").build(),
                        HttpResponse.BodyHandlers.ofInputStream());
                // Assigning stream here lets shutdown close the current body. try-with-resources
                // closes it whatever the status.
                try (BufferedReader in = new BufferedReader(new InputStreamReader(stream = response.body(),
                        StandardCharsets.UTF_8))) {
                    // Any other status skips reading and falls through to the 5 s wait.
                    if (response.statusCode() == 200 && running) {
                        connected = true;
                        platform.logInfo("MC-Sync: Mit dem MC-Sync-Dienst verbunden.");
                        for (String line = in.readLine(); line != null; line = in.readLine()) {
                            // Only data lines carry messages, so other lines and blank separators
                            // are skipped. For example, data:{"type":"status","id":1} is parsed
                            // from the text after the five-character prefix.
                            if (line.startsWith("data:")) {
                                handle(JsonParser.parseString(line.substring(5)).getAsJsonObject());
                            }
                        }
                    }
                }
            } catch (IOException | InterruptedException | RuntimeException e) {
                // Ende oder Ablehnung
            }
            // The loss is logged only if a connection had been made, so repeated failed attempts
            // stay quiet.
            if (connected && running) {
                platform.logInfo("MC-Sync: Verbindung zum MC-Sync-Dienst verloren, neuer Versuch alle 5 s.");
            }
            connected = false;
            try {
                // An interrupt during the wait ends the thread for good.
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void handle(JsonObject message) {
        // A missing type reads as "" and falls to the default, so unknown messages are ignored.
        switch (text(message, "type")) {
            case "chat" -> {
                if (!platform.onlinePlayers().isEmpty()) {
                    // The § codes colour the tag blue, the author aqua, the colon grey and the
                    // text white.
                    platform.broadcast("§9[Discord] §b" + text(message, "author") + "§7: §f" + text(message, "message"));
                }
            }
            // command, status, stats and icon all answer through reply, using the message's id.
            // update sends no reply.
            case "command" -> reply(message, command(text(message, "command")));
            case "status" -> reply(message, CommandOutcome.of(true, platform.serverStatus()));
            case "stats" -> reply(message, CommandOutcome.of(true, platform.playerStatistics()));
            case "icon" -> reply(message, CommandOutcome.of(true, platform.serverIcon()));
            case "update" -> update(text(message, "version"), text(message, "url"));
            default -> {
            }
        }
    }

    private static String text(JsonObject message, String key) {
        // Absent keys read as "", so the callers never see a null string.
        return message.has(key) ? message.get(key).getAsString() : "";
    }

    private void reply(JsonObject message, CommandOutcome outcome) {
        JsonObject reply = new JsonObject();
        // The id is copied as a raw JSON element, whether number or string. A message without an
        // id gets a reply whose id is JSON null.
        reply.add("id", message.get("id"));
        reply.addProperty("ok", outcome.isOk());
        reply.addProperty("output", outcome.getOutput());
        // Replies share the queue with events, so a reply is posted after any events already
        // queued.
        outbox.execute(() -> post("/v1/replies", reply));
    }

    private CommandOutcome command(String line) {
        // Trims spaces and removes one leading slash: " /LIST" becomes "LIST".
        String command = line.trim().replaceFirst("^/", "");
        String mode = platform.getCommandMode();
        // Only the first word is checked, lower-cased, so "LIST arg" gives "list". An empty line
        // gives the name "".
        String name = command.split("\\s+")[0].toLowerCase(Locale.ROOT);
        // && binds tighter than ||, so the allow list is consulted only in whitelist mode. Mode
        // all allows everything, and any other mode refuses everything. With the allow list "say,
        // list", the name "list" matches after each entry is trimmed.
        boolean allowed = "all".equalsIgnoreCase(mode) || "whitelist".equalsIgnoreCase(mode)
                && Arrays.stream(platform.getAllowedCommands().split(","))
                        .anyMatch(entry -> entry.trim().equalsIgnoreCase(name));
        if (!allowed) {
            return CommandOutcome.of(false, "Command '" + name + "' is not allowed (commands.mode: " + mode + ").");
        }
        // The full command, arguments included and without the slash, goes to the platform.
        return platform.executeConsoleCommand(command);
    }

    /** Bukkit tauscht eine Version aus plugins/update beim naechsten Start ein. */
    private void update(String version, String url) {
        String mode = platform.getUpdateMode();
        // An announced version equal to this build's is ignored. If the build version is unknown,
        // nothing matches, so every announced version counts as new. Modes other than notify and
        // install do nothing.
        if (version.equals(BuildInfo.get().version())) {
            return;
        }
        if ("notify".equalsIgnoreCase(mode)) {
            platform.logInfo("MC-Sync: Version " + version + " ist verfuegbar: " + url);
        } else if ("install".equalsIgnoreCase(mode)) {
            // The download runs on the event worker, so it does not block the stream reader, but
            // it delays posts queued after it.
            outbox.execute(() -> {
                // The file name is the URL's last path segment, relative to the working directory.
                // For example, .../MC-Sync-9.jar is saved as plugins/update/MC-Sync-9.jar and
                // replaces any file already there.
                File target = new File("plugins/update", url.substring(url.lastIndexOf('/') + 1));
                try (InputStream in = new URL(url).openStream()) {
                    Files.createDirectories(target.getParentFile().toPath());
                    Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    platform.logInfo("MC-Sync: Version " + version + " liegt in " + target + ", aktiv nach Neustart.");
                } catch (IOException e) {
                    platform.logSevere("MC-Sync: Version " + version + " liess sich nicht laden: " + e.getMessage());
                }
            });
        }
    }

    private static Thread daemon(Runnable task, String name) {
        Thread thread = new Thread(task, name);
        // Daemon threads do not keep the JVM alive once the server stops.
        thread.setDaemon(true);
        return thread;
    }
}
