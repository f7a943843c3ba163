// Stand-in (stubs/) for the Paper API: only what MC-Sync calls.
package org.bukkit.scheduler;

public interface BukkitTask {
}
