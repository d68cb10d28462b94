package kd.epm.eb.common.utils;

/**
 * Collects the steps of an operation, each with the time since the previous one, for one log line.
 */
public class LogStats {

    private final StringBuilder sb;
    private final long start = System.currentTimeMillis();
    /**
     * Time of the previous step; the first step is timed from construction.
     */
    private long last = start;

    public LogStats(String prefix) {
        this.sb = new StringBuilder(prefix == null ? "" : prefix);
    }

    /** Adds a note without timing. */
    public synchronized void addInfo(String info) {
        sb.append(info).append("; ");
    }

    /** Adds a step with the time it took since the previous step. */
    public synchronized void add(String step) {
        long now = System.currentTimeMillis();
        sb.append(step).append(" cost:").append(now - last).append("ms; ");
        last = now;
    }

    @Override
    public synchronized String toString() {
        // The total runs from construction to this call, so each call shows a later total.
        return sb + "total:" + (System.currentTimeMillis() - start) + "ms";
    }
}
