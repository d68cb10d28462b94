package kd.bos.logging;

/** Stand-in for the application platform's log. */
public interface Log {

    void info(String msg);

    void info(String msg, Object... args);

    void warn(String msg);

    void warn(String msg, Object... args);

    void error(String msg);

    void error(Throwable e);

    void error(String msg, Object... args);

    boolean isInfoEnabled();
}
