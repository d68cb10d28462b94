/*
 * Measures how long an operation and its steps take, and renders the result as one log line. The
 * operation's clock starts when the Stats is built, and each step's clock starts when
 * createStatItem makes it. Closing stops a clock once; a later close keeps the first end time. An
 * unclosed Stats or item is measured up to the current moment, so it can be logged while still
 * running.
 */
package kd.epm.eb.common.log;

import java.util.ArrayList;
import java.util.List;

/**
 * Timing statistics of one operation: its steps (items) with their times and messages, written to
 * the log as one line.
 */
public class Stats {

    private final String name;
    private final long start = System.currentTimeMillis();
    private long end;
    private final List<String> messages = new ArrayList<>();
    private final List<StatItem> items = new ArrayList<>();

    public Stats(String name) {
        this.name = name;
    }

    public synchronized StatItem createStatItem(String itemName) {
        StatItem item = new StatItem(itemName);
        items.add(item);
        return item;
    }

    public synchronized void appendMessage(String message) {
        messages.add(message);
    }

    public void close() {
        if (end == 0L) {
            end = System.currentTimeMillis();
        }
    }

    /**
     * Messages come first, then items, each in the order added and each after "; ". For example,
     * name "calc" closed after 120 ms, with message "rows=3" and item "read", gives "calc
     * cost:120ms; rows=3; read:40ms[a,b]".
     */
    public synchronized String toString(String prefix) {
        long stop = end == 0L ? System.currentTimeMillis() : end;
        StringBuilder sb = new StringBuilder(prefix == null ? "" : prefix);
        sb.append(name).append(" cost:").append(stop - start).append("ms");
        for (String message : messages) {
            sb.append("; ").append(message);
        }
        for (StatItem item : items) {
            sb.append("; ").append(item);
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return toString("");
    }

    /** One timed step; it ends at close. */
    public static class StatItem implements AutoCloseable {
        private final String name;
        private final long start = System.currentTimeMillis();
        private long end;
        private final StringBuilder messages = new StringBuilder();

        StatItem(String name) {
            this.name = name;
        }

        public synchronized void append(String message) {
            // Commas go only between messages, so appending "a" then "b" yields "a,b", shown as
            // "[a,b]". An item with no messages shows no brackets.
            messages.append(messages.length() == 0 ? "" : ",").append(message);
        }

        public void appendAndClose(String message) {
            append(message);
            close();
        }

        @Override
        public void close() {
            if (end == 0L) {
                end = System.currentTimeMillis();
            }
        }

        @Override
        public synchronized String toString() {
            long stop = end == 0L ? System.currentTimeMillis() : end;
            return name + ":" + (stop - start) + "ms" + (messages.length() == 0 ? "" : "[" + messages + "]");
        }
    }
}
