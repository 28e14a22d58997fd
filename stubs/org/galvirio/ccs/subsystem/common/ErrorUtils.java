// Stand-in for the subsystem-common error utilities: log a configuration or channel error and throw.
package org.galvirio.ccs.subsystem.common;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ErrorUtils {

    private ErrorUtils() {
    }

    /** Logs "name: configuration parameter param message" and throws IllegalArgumentException. */
    public static void reportConfigError(Logger log, String name, String param, String message) {
        report(log, name + ": configuration parameter " + param + " " + message);
    }

    /** Logs "name: channel param value is invalid" and throws IllegalArgumentException. */
    public static void reportChannelError(Logger log, String name, String param, String value) {
        report(log, name + ": channel " + param + " " + value + " is invalid");
    }

    private static void report(Logger log, String message) {
        if (log != null) log.log(Level.SEVERE, message);
        throw new IllegalArgumentException(message);
    }
}
