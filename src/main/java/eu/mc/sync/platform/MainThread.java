/*
 * Hands work to a caller-supplied scheduler, normally the server's main thread, and blocks the
 * caller until the work finishes or the time limit passes. Every failure, including a timeout,
 * comes back as a failed CommandOutcome instead of an exception.
 */
package eu.mc.sync.platform;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** Reicht Arbeit an den Haupt-Thread des Servers und wartet begrenzt auf ihr Ergebnis. */
public final class MainThread {

    public interface Scheduler {
        void run(Runnable task);
    }

    public interface Work {
        CommandOutcome call();
    }

    private MainThread() {
    }

    public static CommandOutcome call(Scheduler scheduler, Work work, int seconds) {
        CompletableFuture<CommandOutcome> result = new CompletableFuture<>();
        try {
            scheduler.run(() -> {
                try {
                    result.complete(work.call());
                } catch (Throwable t) {
                    result.completeExceptionally(t);
                }
            });
            // A timed-out task is not cancelled. If the scheduler still runs it later, its result
            // is ignored.
            return result.get(seconds, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            return CommandOutcome.of(false, "The server's main thread did not answer within " + seconds + " s.");
        } catch (Exception e) {
            // getCause unwraps the ExecutionException so the work's own error is shown.
            return CommandOutcome.of(false, "The command failed: " + (e.getCause() == null ? e : e.getCause()));
        }
    }
}
