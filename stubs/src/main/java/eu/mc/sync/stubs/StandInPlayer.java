// Stand-in (stubs/): a player of the example host, online or only known, with statistics.
package eu.mc.sync.stubs;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

import org.bukkit.Statistic;
import org.bukkit.entity.Player;

public final class StandInPlayer extends StandInSender implements Player {

    final Map<Statistic, Integer> statistics = new ConcurrentHashMap<>();

    StandInPlayer(String name) {
        super(name, false);
    }

    @Override
    public int getStatistic(Statistic statistic) {
        return statistics.getOrDefault(statistic, 0);
    }

    @Override
    public void sendMessage(Component message) {
        // Unlike Paper, which shows the component in chat, this stub stores its JSON text.
        sendMessage(GsonComponentSerializer.gson().serialize(message));
    }
}
