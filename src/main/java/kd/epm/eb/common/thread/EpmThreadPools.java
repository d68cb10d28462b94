package kd.epm.eb.common.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The module's named thread pools. Their threads are daemons, so they never keep the JVM alive.
 */
public class EpmThreadPools {

    /** Prepares rules (scopes, views, functions) in parallel pages. */
    public static final ExecutorService RULE_HANDLE_POOL = Executors.newFixedThreadPool(
            Math.max(2, Runtime.getRuntime().availableProcessors()), factory("epm-rule-handle"));

    /** Runs rule executions in the background, such as retries of failed runs. */
    public static final ExecutorService RULE_CALL_EXECUTION_POOL = Executors.newFixedThreadPool(2, factory("epm-rule-call-execution"));

    private static ThreadFactory factory(String name) {
        AtomicInteger seq = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, name + "-" + seq.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }
}
