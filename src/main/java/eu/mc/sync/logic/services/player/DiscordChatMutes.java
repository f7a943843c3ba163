package eu.mc.sync.logic.services.player;

import java.util.HashSet;
import java.util.Set;

/** Wer den Discord-Chat stumm hat; thread-sicher, Broadcasts kommen vom Stream-Thread. */
public final class DiscordChatMutes {

    public interface Store {
        Set<String> load();

        void save(Set<String> names);
    }

    private final Store store;
    private final Set<String> muted;

    public DiscordChatMutes(Store store) {
        this.store = store;
        // The store is read only here; after that, only toggle() writes to it.
        this.muted = new HashSet<>(store.load());
    }

    public synchronized boolean isMuted(String name) {
        return muted.contains(name);
    }

    /** Gibt zurueck, ob der Spieler jetzt stumm ist. */
    public synchronized boolean toggle(String name) {
        // remove() reports whether the name was muted, so a muted name is unmuted. Names match
        // exactly and are case-sensitive.
        boolean nowMuted = !muted.remove(name);
        if (nowMuted) {
            muted.add(name);
        }
        // The store gets a copy. Saving under the lock keeps saves in toggle order.
        store.save(new HashSet<>(muted));
        return nowMuted;
    }
}
