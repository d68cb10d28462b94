package kd.bos.dlock;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Stand-in for the application platform's distributed lock: an in-process named lock, one permit per key.
 * Like the platform's lock, a lock taken on one thread may be released on another.
 */
public class DLock {

    private static final ConcurrentHashMap<String, Semaphore> LOCKS = new ConcurrentHashMap<>();

    private final Semaphore permit;

    private final AtomicBoolean held = new AtomicBoolean();

    private DLock(String key) {
        this.permit = LOCKS.computeIfAbsent(key, k -> new Semaphore(1));
    }

    public static DLock create(String key, String description) {
        return new DLock(key);
    }

    public DLock fastMode() {
        return this;
    }

    public boolean tryLock() {
        boolean locked = permit.tryAcquire();
        if (locked) {
            held.set(true);
        }
        return locked;
    }

    public void unlock() {
        if (held.compareAndSet(true, false)) {
            permit.release();
        }
    }
}
