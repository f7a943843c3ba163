package eu.mc.sync.bukkit;

import static org.junit.jupiter.api.Assertions.*;

import eu.mc.sync.platform.MainThread;
import eu.mc.sync.stubs.ExampleHost;
import eu.mc.sync.stubs.ServiceStandIn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class McSyncTest {

    private static final File CONFIG = new File("plugins/MC-Sync/config.yml");
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private final StreamHandler logHandler = new StreamHandler(log, new SimpleFormatter());
    private ServiceStandIn service;
    private ExampleHost host;
    private JavaPlugin plugin;

    @BeforeEach
    void start() throws Exception {
        // A handler on the root logger sees records from every logger, both the plugin's and the
        // host's.
        Logger.getLogger("").addHandler(logHandler);
        // Deleting the mute file keeps one test's toggles from carrying over into the next test.
        new File("plugins/MC-Sync/muted.txt").delete();
        config("whitelist", "install");
        // The port and token match the config: dev mode sends requests to localhost:8080, and the
        // token is t.
        service = new ServiceStandIn(8080, "t");
        enable("1.21.1");
    }

    @AfterEach
    void stop() {
        host.sync(plugin::onDisable);
        service.stop();
        Logger.getLogger("").removeHandler(logHandler);
    }

    private void config(String commands, String update) throws Exception {
        CONFIG.getParentFile().mkdirs();
        Files.writeString(CONFIG.toPath(), "api: {token: t}\ndev: {mode: true}\ncommands: {mode: " + commands
                + ", allow: [list]}\nupdate: {mode: " + update + "}\n");
        // On the first call from start there is no host yet, so the reload is skipped. Later calls
        // make the running plugin reread the file.
        if (host != null) {
            console("mcsync reload");
        }
    }

    private void enable(String bukkitVersion) throws Exception {
        // A token is available only if a config exists beforehand. Without one, the plugin never
        // connects, so waiting for a connection would fail.
        boolean token = CONFIG.exists();
        host = new ExampleHost(bukkitVersion);
        plugin = host.load(getClass().getClassLoader());
        host.sync(plugin::onEnable);
        if (token) {
            // Waits until the status command reports a connection, so no test sends anything
            // before the stream is open.
            await(() -> console("mcsync").contains("§averbunden"));
        }
    }

    private String log() {
        logHandler.flush();
        return log.toString();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 100 ms up to 150 times, about 15 s, then checks once more so that a timeout
        // fails the test.
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    private String next() throws InterruptedException {
        // Waits up to 12 s for the next body the service received, and returns null on timeout.
        return service.received.poll(12, TimeUnit.SECONDS);
    }

    private String ask(String line) throws Exception {
        service.send(line);
        String body = next();
        // Skips event bodies until a reply arrives. A reply starts with its id field because reply
        // adds that field first.
        while (!body.startsWith("{\"id\"")) {
            body = next();
        }
        return body;
    }

    private String console(String line) {
        // Clears earlier console output so the result holds only this command's lines.
        host.console.received.clear();
        host.type(line);
        return host.console.received.toString();
    }

    @Test
    void startWritesConfigWarnsAboutVersionAndNeedsToken() throws Exception {
        // Restarts with no config and an older server version to exercise the first-start path.
        host.sync(plugin::onDisable);
        CONFIG.delete();
        enable("1.20.4");
        assertTrue(Files.readString(CONFIG.toPath()).contains("token: YOUR_API_TOKEN"));
        assertTrue(log().contains("Minecraft 1.21.1 gebaut, dieser Server laeuft mit 1.20.4"));
        assertTrue(log().contains("Kein API-Token"));
        host.type("!join A");
        // Without a token, nothing reaches the service within a second.
        assertNull(service.received.poll(1, TimeUnit.SECONDS));
    }

    @Test
    void gameEventsReachDiscord() throws Exception {
        String events = "";
        // The assertions expect a death without text to arrive as "A died", a death with text to
        // arrive as that text, and the advancement key to gain the minecraft namespace.
        for (String line : new String[] {"!join A", "!chat A hi", "!death A", "!death A A fell",
            "!advancement A root", "!quit A"}) {
            host.type(line);
            events += next();
        }
        assertEquals("{\"type\":\"join\",\"player\":\"A\"}{\"type\":\"chat\",\"player\":\"A\",\"message\":\"hi\"}"
                + "{\"type\":\"death\",\"player\":\"A\",\"message\":\"A died\"}"
                + "{\"type\":\"death\",\"player\":\"A\",\"message\":\"A fell\"}"
                + "{\"type\":\"advancement\",\"player\":\"A\",\"advancement\":\"minecraft:root\"}"
                + "{\"type\":\"quit\",\"player\":\"A\"}", events);
    }

    @Test
    void warningsReachDiscordAtMostTwentyAMinute() throws Exception {
        // Twenty-five warnings are logged. The first twenty arrive verbatim, then one notice
        // arrives, and nothing else follows.
        for (int i = 0; i < 25; i++) {
            host.type("!warn full");
        }
        for (int i = 0; i < 20; i++) {
            assertEquals("{\"type\":\"console\",\"level\":\"WARNING\",\"message\":\"full\"}", next());
        }
        assertTrue(next().contains("mehr als 20"));
        assertNull(service.received.poll(1, TimeUnit.SECONDS));
    }

    @Test
    void discordChatSkipsPlayersWhoMutedItAcrossRestarts() throws Exception {
        host.type("!join B");
        // The toggle must survive onDisable and a fresh enable by being read back from the mute
        // file.
        host.type("!as B mcsync toggle");
        host.sync(plugin::onDisable);
        enable("1.21.1");
        host.type("!join A");
        host.type("!join B");
        // The link must reach A as an open_url target without the trailing full stop. B muted
        // Discord chat and must receive nothing.
        service.send("chat C see https://mc-sync.eu/docs.");
        await(() -> host.player("A").received.toString().contains("\"open_url\",\"value\":\"https://mc-sync.eu/docs\""));
        assertTrue(host.player("B").received.isEmpty());
    }

    @Test
    void mcsyncCommand() throws Exception {
        // The console may not toggle, an unknown subcommand prints the usage, and completing "re"
        // offers reload.
        assertTrue(console("mcsync toggle").contains("nur im Spiel"));
        assertTrue(console("mcsync x").contains("status §7| §freload"));
        assertEquals("[[reload]]", console("!tab mcsync re"));
        host.type("!join A");
        host.type("!as A mcsync reload");
        host.type("!as A mcsync toggle");
        host.type("!as A mcsync toggle");
        // The expected output is the reload answer naming mcsync.admin, followed by the two toggle
        // answers, off and then on.
        assertTrue(host.player("A").received.toString().matches(".*mcsync.admin.*§caus.*§aan.*"));
    }

    @Test
    void discordCommandsFollowCommandsMode() throws Exception {
        // With the allow list [list], "/LIST" passes once the slash is stripped and the name
        // lower-cased. The first reply carries id 1.
        assertEquals("{\"id\":1,\"ok\":true,\"output\":\"There are 0 of a max of 20 players online:\"}",
                ask("command /LIST"));
        assertTrue(ask("command mcsync").contains("\"ok\":false,\"output\":\"Command 'mcsync' is not allowed"));
        config("all", "install");
        // In mode all, even the plugin's own command runs, while an unknown command fails in the
        // host.
        assertTrue(ask("command mcsync status").contains("\"ok\":true,\"output\":\"§9[MC-Sync] §7Verbindung"));
        assertTrue(ask("command nothing").contains("\"ok\":false,\"output\":\"The server does not know"));
        config("off", "install");
        // Mode off refuses every command.
        assertTrue(ask("command list").contains("\"ok\":false"));
    }

    @Test
    void statusStatisticsAndIcon() throws Exception {
        host.type("!join A");
        // The status output is itself JSON inside the output string, so its quotes arrive escaped.
        assertTrue(ask("status").contains("1.21.1\\\",\\\"players\\\":1,\\\"maxPlayers\\\":20,\\\"names\\\":[\\\"A\\\"]}"));
        for (int i = 1; i <= 11; i++) {
            // Each Pi gets i * 1200 play ticks, and A gets 1199. The expected listing runs from
            // P11, which has 3 deaths, down to P2, leaving out P1 and A.
            host.type("!stat P" + i + " PLAY_ONE_MINUTE " + (i * 1200));
        }
        host.type("!stat P11 DEATHS 3");
        host.type("!stat A PLAY_ONE_MINUTE 1199");
        assertTrue(ask("stats").matches(".*output\":\"P11;11;3;0;0\\\\nP10;10;0;0;0\\\\n.*P2;2;0;0;0\"}"));
        assertTrue(ask("icon").endsWith("\"output\":\"\"}"));
        Files.write(new File("server-icon.png").toPath(), new byte[] {1, 2, 3});
        assertTrue(ask("icon").endsWith("\"output\":\"data:image/png;base64,AQID\"}"));
        new File("server-icon.png").delete();
    }

    @Test
    void updatesFollowUpdateMode() throws Exception {
        File jar = new File("MC-Sync-9.jar");
        Files.writeString(jar.toPath(), "jar");
        new File("plugins/update/MC-Sync-9.jar").delete();
        String[] modes = {"off", "notify", "install"};
        for (int i = 0; i < 3; i++) {
            config("whitelist", modes[i]);
            // Each round announces two versions. The log count rises by one in notify and in
            // install, but not in off, so only version 9 is acted on.
            service.send("update 1.0.0 " + jar.toURI());
            service.send("update 9 " + jar.toURI());
            // This reply is posted after both updates are handled, and in install mode after the
            // download queued ahead of it.
            ask("status");
            assertEquals(i, log().split("MC-Sync: Version").length - 1);
        }
        assertTrue(log().contains("Version 9 liegt in"));
        assertTrue(new File("plugins/update/MC-Sync-9.jar").exists());
    }

    @Test
    void streamReconnectsAfterTheServiceComesBack() throws Exception {
        // Stopping the service ends the stream. The 5 s retry loop must then find a new service on
        // the same port.
        service.stop();
        await(() -> console("mcsync").contains("§cgetrennt"));
        service = new ServiceStandIn(8080, "t");
        await(() -> console("mcsync").contains("§averbunden"));
    }

    @Test
    void mainThreadGivesUpAfterItsTimeout() {
        // A scheduler that never runs the work forces the 1 s timeout path.
        assertFalse(MainThread.call(task -> { }, () -> null, 1).isOk());
    }

    @Test
    void capturingConsoleReadsBothMessageForms() {
        CapturingConsole console = new CapturingConsole(host.getConsoleSender());
        // A message sent as several strings comes out one string per line, and a single message is
        // trimmed.
        console.sender().sendMessage("a", "b");
        console.sender().sendMessage(" c ");
        assertEquals("a\nb\nc", console.output());
    }
}
