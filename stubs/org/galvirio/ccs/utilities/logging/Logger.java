// Stand-in for the framework's logger: writes through java.util.logging.
package org.galvirio.ccs.utilities.logging;

import java.util.logging.Level;

/**
 * Forwards to java.util.logging; debug uses FINE, which the default INFO level hides.
 */
public class Logger {

    private final java.util.logging.Logger jul;

    private Logger(String name) {
        jul = java.util.logging.Logger.getLogger(name);
    }

    public static Logger getLogger(String name) {
        return new Logger(name);
    }

    public void info(String msg) {
        jul.info(msg);
    }

    public void debug(String msg) {
        jul.fine(msg);
    }

    public void error(Object msg) {
        jul.severe(String.valueOf(msg));
    }

    public void error(String msg, Throwable t) {
        jul.log(Level.SEVERE, msg, t);
    }

    public void warn(String msg, Throwable t) {
        jul.log(Level.WARNING, msg, t);
    }

    public void severe(String msg) {
        jul.severe(msg);
    }
}
