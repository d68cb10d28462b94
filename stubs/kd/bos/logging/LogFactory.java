package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Stand-in for the application platform's log factory, over java.util.logging. */
public class LogFactory {

    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(String name) {
        Logger logger = Logger.getLogger(name);
        return new Log() {
            private void log(Level level, String msg, Object[] args) {
                Throwable error = null;
                if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
                    error = (Throwable) args[args.length - 1];
                }
                logger.log(level, msg, error);
            }

            public void info(String msg) {
                logger.info(msg);
            }

            public void info(String msg, Object... args) {
                log(Level.INFO, msg, args);
            }

            public void warn(String msg) {
                logger.warning(msg);
            }

            public void warn(String msg, Object... args) {
                log(Level.WARNING, msg, args);
            }

            public void error(String msg) {
                logger.severe(msg);
            }

            public void error(Throwable e) {
                logger.log(Level.SEVERE, e.getMessage(), e);
            }

            public void error(String msg, Object... args) {
                log(Level.SEVERE, msg, args);
            }

            public boolean isInfoEnabled() {
                return logger.isLoggable(Level.INFO);
            }
        };
    }
}
