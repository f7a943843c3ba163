// Stand-in (stubs/) for the Paper API: only what MC-Sync calls.
package org.bukkit;

public interface OfflinePlayer {

    String getName();

    int getStatistic(Statistic statistic);
}
