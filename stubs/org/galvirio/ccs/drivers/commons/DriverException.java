// Stand-in for the framework's driver exception: an error talking to an instrument.
package org.galvirio.ccs.drivers.commons;

public class DriverException extends Exception {

    public DriverException(String message) {
        super(message);
    }
}
