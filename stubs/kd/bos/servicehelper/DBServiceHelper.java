package kd.bos.servicehelper;

import java.util.concurrent.atomic.AtomicLong;

/** Stand-in for the application platform's id service: increasing ids. */
public class DBServiceHelper {

    private static final AtomicLong NEXT_ID = new AtomicLong(System.currentTimeMillis() << 10);

    public static long genGlobalLongId() {
        return NEXT_ID.incrementAndGet();
    }
}
