// Stand-in (stubs/) for the Paper API: only what MC-Sync calls.
package org.bukkit;

/**
 * Only four of Bukkit's many statistics.
 */
public enum Statistic {
    PLAY_ONE_MINUTE, DEATHS, PLAYER_KILLS, MOB_KILLS
}
