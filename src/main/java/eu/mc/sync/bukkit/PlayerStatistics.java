package eu.mc.sync.bukkit;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Statistic;

/**
 * Die Spieler mit der hoechsten Spielzeit unter den bekannten Spielern, samt Toden,
 * Spieler- und Mob-Kills.
 */
final class PlayerStatistics {

    /** So viele Spieler bekommen eine Zeile. */
    private static final int TOP = 10;

    /** Hoechstens so viele bekannte Spieler werden durchgesehen. */
    private static final int MAX_PROFILES = 2000;

    private PlayerStatistics() {
    }

    /** Eine Zeile je Spieler im Format name;minuten;tode;spielerkills;mobkills — leer, wenn
     *  keine Spielzeit-Statistik verfuegbar ist. */
    static String topPlayers(Server server) {
        // Die Spielzeit-Statistik wird unter beiden bekannten Namen gesucht.
        Statistic playTime = find("PLAY_ONE_MINUTE", "PLAY_ONE_TICK");
        Statistic deaths = find("DEATHS");
        Statistic playerKills = find("PLAYER_KILLS");
        Statistic mobKills = find("MOB_KILLS");

        // Without a play-time statistic or the offline getStatistic method no ranking is possible,
        // so the result is empty.
        if (playTime == null || GET_STATISTIC == null) {
            return "";
        }

        List<Row> rows = new ArrayList<>();
        int seen = 0;
        for (OfflinePlayer player : server.getOfflinePlayers()) {
            // Every profile counts toward the limit, named or not, so at most 2000 are read even
            // on large servers.
            if (seen++ >= MAX_PROFILES) {
                break;
            }
            String name = player.getName();
            if (name != null) {
                // Ticks in Minuten.
                int minutes = value(player, playTime) / 20 / 60;
                if (minutes > 0) {
                    rows.add(new Row(name, minutes, value(player, deaths),
                            value(player, playerKills), value(player, mobKills)));
                }
            }
        }
        // Sorted by minutes, highest first. Players with equal minutes keep their earlier order
        // because List.sort is stable.
        rows.sort(new Comparator<>() {
            @Override
            public int compare(Row left, Row right) {
                return Integer.compare(right.minutes, left.minutes);
            }
        });

        StringBuilder out = new StringBuilder();
        for (int i = 0; i < rows.size() && i < TOP; i++) {
            if (out.length() > 0) {
                out.append('\n');
            }
            out.append(rows.get(i));
        }
        return out.toString();
    }

    /** Die erste Statistik, die unter einem der Namen existiert, sonst null. */
    private static Statistic find(String... candidates) {
        for (String name : candidates) {
            try {
                return Statistic.valueOf(name);
            } catch (IllegalArgumentException ignored) {
                // Der naechste Name wird versucht.
            }
        }
        return null;
    }

    /**
     * Looked up once when the class loads, before topPlayers can run. If it is null, every value
     * reads as 0.
     */
    private static final Method GET_STATISTIC = findGetStatistic();

    private static Method findGetStatistic() {
        try {
            return OfflinePlayer.class.getMethod("getStatistic", Statistic.class);
        } catch (NoSuchMethodException e) {
            // Diese API bietet keine Statistiken fuer Offline-Spieler.
            return null;
        }
    }

    /** Der Wert der Statistik fuer den Spieler, 0 wenn er sich nicht lesen laesst. */
    private static int value(OfflinePlayer player, Statistic statistic) {
        if (statistic == null || GET_STATISTIC == null) {
            return 0;
        }
        try {
            Object result = GET_STATISTIC.invoke(player, statistic);
            // A non-Integer result or any failure reads as 0, so the player stays in the list
            // instead of breaking the whole ranking.
            return result instanceof Integer count ? count : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    private static final class Row {
        private final String name;
        private final int minutes;
        private final int deaths;
        private final int playerKills;
        private final int mobKills;

        private Row(String name, int minutes, int deaths, int playerKills, int mobKills) {
            this.name = name;
            this.minutes = minutes;
            this.deaths = deaths;
            this.playerKills = playerKills;
            this.mobKills = mobKills;
        }

        @Override
        public String toString() {
            return name + ';' + minutes + ';' + deaths + ';' + playerKills + ';' + mobKills;
        }
    }
}
