// Stand-in (stubs/): the example host, the server's part of a Paper server and no more. It loads a
// plugin jar as Paper does, runs the main thread and turns typed lines into commands and game events.
package eu.mc.sync.stubs;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;

import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Statistic;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public final class ExampleHost implements Server, PluginManager, BukkitScheduler {

    private static final Logger LOG = Logger.getLogger("Server");

    public final Console console = new Console();
    private final String bukkitVersion;
    private final Map<String, StandInPlayer> online = new ConcurrentSkipListMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, StandInPlayer> known = new ConcurrentSkipListMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<Map.Entry<Method, Listener>> handlers = new CopyOnWriteArrayList<>();
    private final ExecutorService mainThread = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "Server thread");
        thread.setDaemon(true);
        return thread;
    });

    public ExampleHost(String bukkitVersion) {
        this.bukkitVersion = bukkitVersion;
    }

    /** Arguments: the plugin jar, optionally the Bukkit version. Typed lines follow; "stop" ends. */
    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        ExampleHost host = new ExampleHost(args.length > 1 ? args[1] : "1.21.1-R0.1-SNAPSHOT");
        JavaPlugin plugin = host.load(new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()},
                ExampleHost.class.getClassLoader()));
        host.sync(plugin::onEnable);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            host.type(line);
        }
        host.sync(plugin::onDisable);
    }

    public JavaPlugin load(ClassLoader loader) throws Exception {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        Map<String, PluginCommand> own = new HashMap<>();
        if (description.get("commands") instanceof Map<?, ?> declared) {
            declared.keySet().forEach(name -> own.put(name.toString(), new PluginCommand()));
        }
        commands.putAll(own);
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main"))
                .getDeclaredConstructor().newInstance();
        plugin.init(this, (String) description.get("name"), own);
        return plugin;
    }

    public void sync(Runnable work) {
        CompletableFuture.runAsync(work, mainThread).join();
    }

    /** One typed line: a console command, or a game line starting with '!'. */
    public void type(String line) {
        sync(() -> {
            String[] words = line.split(" ", 3);
            String rest = words.length > 2 ? words[2] : null;
            try {
                switch (words[0]) {
                    case "!join" -> {
                        StandInPlayer player = known.computeIfAbsent(words[1], StandInPlayer::new);
                        player.op = "op".equals(rest);
                        online.put(words[1], player);
                        callEvent(new PlayerJoinEvent(player));
                    }
                    case "!quit" -> callEvent(new PlayerQuitEvent(online.remove(player(words[1]).getName())));
                    // The host fires this chat event on its own single thread, whereas Paper fires
                    // AsyncChatEvent off the main thread.
                    case "!chat" -> callEvent(new AsyncChatEvent(player(words[1]), Component.text(rest)));
                    case "!death" -> callEvent(new PlayerDeathEvent(player(words[1]),
                            rest == null ? null : Component.text(rest)));
                    case "!advancement" -> {
                        NamespacedKey key = new NamespacedKey("minecraft", rest);
                        callEvent(new PlayerAdvancementDoneEvent(player(words[1]), () -> key));
                    }
                    case "!stat" -> known.computeIfAbsent(words[1], StandInPlayer::new).statistics
                            .put(Statistic.valueOf(rest.split(" ")[0]), Integer.parseInt(rest.split(" ")[1]));
                    case "!warn" -> LOG.warning(line.substring(6));
                    case "!as" -> dispatchCommand(player(words[1]), rest);
                    case "!tab" -> console.sendMessage(String.valueOf(commands.get(words[1])
                            .tabComplete(console, words[1], rest == null ? new String[] {""} : rest.split(" ", -1))));
                    default -> {
                        if (!dispatchCommand(console, line)) {
                            console.sendMessage("Unknown command.");
                        }
                    }
                }
            } catch (Exception e) {
                console.sendMessage(e.toString());
            }
        });
    }

    public StandInPlayer player(String name) {
        return Objects.requireNonNull(online.get(name), name + " is not online");
    }

    private void callEvent(Event event) throws ReflectiveOperationException {
        for (Map.Entry<Method, Listener> handler : handlers) {
            if (handler.getKey().getParameterTypes()[0].isInstance(event)) {
                handler.getKey().invoke(handler.getValue(), event);
            }
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // The plugin argument, EventHandler priority and ignoreCancelled are all ignored here, so
        // handlers run in registration order. Bukkit, by contrast, records the owning plugin and
        // calls handlers by priority.
        for (Method method : listener.getClass().getDeclaredMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                method.setAccessible(true);
                handlers.add(Map.entry(method, listener));
            }
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        // The task runs on the host's single thread, and the returned BukkitTask has nothing of
        // its own. Bukkit returns a task with an id that can be cancelled.
        mainThread.execute(task);
        return new BukkitTask() {
        };
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        String label = words[0].toLowerCase(Locale.ROOT);
        // Only say and list are built in here, and every other label must be a plugin command. A
        // real server also knows its vanilla and Bukkit commands.
        switch (label) {
            case "say" -> {
                String text = "[" + sender.getName() + "] " + String.join(" ", args);
                online.values().forEach(player -> player.sendMessage(text));
                LOG.info(text);
            }
            case "list" -> sender.sendMessage("There are " + online.size() + " of a max of " + getMaxPlayers()
                    + " players online: " + String.join(", ", online.keySet()));
            default -> {
                PluginCommand command = commands.get(label);
                if (command == null) {
                    return false;
                }
                command.execute(sender, label, args);
            }
        }
        return true;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(online.values());
    }

    @Override
    public OfflinePlayer[] getOfflinePlayers() {
        return known.values().toArray(new OfflinePlayer[0]);
    }

    @Override
    public String getMotd() {
        return "A Minecraft Server";
    }

    @Override
    public int getMaxPlayers() {
        // The value is fixed at 20 here, whereas Bukkit reports the server's max-players setting.
        return 20;
    }

    @Override
    public String getBukkitVersion() {
        return bukkitVersion;
    }

    @Override
    public File getWorldContainer() {
        return new File(".");
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    public static final class Console extends StandInSender implements ConsoleCommandSender {
        private Console() {
            super("Server", true);
        }
    }
}
