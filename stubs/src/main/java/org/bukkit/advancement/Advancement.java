// Stand-in (stubs/) for the Paper API: only what MC-Sync calls.
package org.bukkit.advancement;

import org.bukkit.NamespacedKey;

public interface Advancement {

    NamespacedKey getKey();
}
