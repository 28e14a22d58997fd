// Stand-in for the framework's monitor error reports.
package org.galvirio.ccs.monitor;

import org.galvirio.ccs.utilities.logging.Logger;

public class MonitorLogUtils {

    /** Logs an invalid channel item and returns. */
    public static void reportError(Logger log, String name, String what, Object value) {
        log.error(name + ": invalid " + what + " " + value);
    }

    /** Logs a configuration error and throws, which stops the device's start. */
    public static void reportConfigError(Logger log, String name, String param, String message) {
        String msg = name + ": configuration parameter " + param + " " + message;
        log.error(msg);
        throw new IllegalArgumentException(msg);
    }
}
