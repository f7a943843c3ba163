// Stand-in (stubs/) for the Paper API: only what MC-Sync calls.
package org.bukkit.event;

public abstract class Event {
}
