package eu.mc.sync.bukkit;

import eu.mc.sync.logic.McSyncCommon;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Hängt sich an den Wurzel-Logger und schickt Warnungen und Fehler an McSyncCommon weiter.
 * Ohne eine Zeile Bukkit: der Haken ist die {@link Handler}-Klasse der JDK.
 *
 * Nur WARNING und schwerer werden weitergereicht, hoechstens {@value #MAX_PER_MINUTE} Zeilen
 * pro Minute, damit eine sich wiederholende Fehlermeldung nichts flutet.
 */
final class ConsoleForwarder extends Handler {

    private static final int MAX_PER_MINUTE = 20;
    private static final int MAX_LENGTH = 500;

    private final McSyncCommon common;
    private long windowStart;
    private int sentInWindow;
    private boolean saidThatItIsDropping;

    private ConsoleForwarder(McSyncCommon common) {
        this.common = common;
        // The handler level applies the same filter as the check in publish.
        setLevel(Level.WARNING);
    }

    /** Haengt den Haken an die Konsole. */
    static ConsoleForwarder attach(McSyncCommon common) {
        ConsoleForwarder forwarder = new ConsoleForwarder(common);
        Logger.getLogger("").addHandler(forwarder);
        return forwarder;
    }

    /** Entfernt ihn wieder vom Wurzel-Logger. */
    void detach() {
        Logger.getLogger("").removeHandler(this);
    }

    @Override
    public void publish(LogRecord record) {
        // Records below WARNING are ignored here even if the handler level is changed later.
        if (record == null || record.getLevel().intValue() < Level.WARNING.intValue()) {
            return;
        }
        String message = text(record);
        // Empty messages are dropped before the rate check, so they use no slot in the window.
        if (message.isEmpty() || !allowedNow()) {
            return;
        }
        common.onConsoleLine(record.getLevel().getName(), message);
    }

    /** Hoechstens {@value #MAX_PER_MINUTE} Zeilen pro Minute. */
    private synchronized boolean allowedNow() {
        long now = System.currentTimeMillis();
        // windowStart starts at 0, so the first call always opens a new window. A window runs for
        // sixty seconds from its first line, not along clock minutes.
        if (now - windowStart > 60_000L) {
            windowStart = now;
            sentInWindow = 0;
            saidThatItIsDropping = false;
        }
        if (sentInWindow < MAX_PER_MINUTE) {
            sentInWindow++;
            return true;
        }
        // The notice is sent outside the count, so one window forwards at most 21 lines.
        if (!saidThatItIsDropping) {
            saidThatItIsDropping = true;
            // Das Verwerfen nur einmal pro Minute melden.
            common.onConsoleLine("WARNING", "MC-Sync: mehr als " + MAX_PER_MINUTE
                    + " Meldungen in einer Minute — der Rest dieser Minute steht nur im Serverprotokoll.");
        }
        return false;
    }

    /** Text und (falls mitgereicht) Klasse und Meldung der Exception, gekuerzt auf
     *  {@value #MAX_LENGTH} Zeichen. */
    private static String text(LogRecord record) {
        StringBuilder line = new StringBuilder();
        if (record.getMessage() != null) {
            line.append(record.getMessage().trim());
        }
        Throwable thrown = record.getThrown();
        if (thrown != null) {
            if (line.length() > 0) {
                line.append(" — ");
            }
            line.append(thrown.getClass().getSimpleName());
            if (thrown.getMessage() != null) {
                line.append(": ").append(thrown.getMessage());
            }
        }
        String text = line.toString().trim();
        // A 600-character text becomes its first 499 characters plus "…", 500 in total.
        return text.length() <= MAX_LENGTH ? text : text.substring(0, MAX_LENGTH - 1) + "…";
    }

    @Override
    public void flush() {
        // Es gibt keinen Puffer.
    }

    @Override
    public void close() {
        detach();
    }
}
