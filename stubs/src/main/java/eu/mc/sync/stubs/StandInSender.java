// Stand-in (stubs/): a command sender of the example host. It prints what it receives and keeps it.
package eu.mc.sync.stubs;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.command.CommandSender;

public class StandInSender implements CommandSender {

    public final List<String> received = new CopyOnWriteArrayList<>();
    private final String name;
    boolean op;

    StandInSender(String name, boolean op) {
        this.name = name;
        this.op = op;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Every permission follows op here; Bukkit resolves each permission node separately.
     */
    @Override
    public boolean hasPermission(String permission) {
        return op;
    }

    @Override
    public void sendMessage(String message) {
        received.add(message);
        System.out.println("[to " + name + "] " + message);
    }

    @Override
    public void sendMessage(String... messages) {
        for (String message : messages) {
            sendMessage(message);
        }
    }
}
