package eu.mc.sync.platform;

/** Das Ergebnis eines Befehls: ob er lief, und was er ausgegeben hat. */
public final class CommandOutcome {

    private final boolean ok;
    private final String output;

    private CommandOutcome(boolean ok, String output) {
        this.ok = ok;
        this.output = output;
    }

    /**
     * Empty output, not null.
     */
    public static CommandOutcome of(boolean ok) {
        return of(ok, "");
    }

    public static CommandOutcome of(boolean ok, String output) {
        return new CommandOutcome(ok, output);
    }

    public boolean isOk() {
        return ok;
    }

    public String getOutput() {
        return output;
    }
}
