// Stand-in for the framework's driver timeout: an instrument gave no reply in time.
package org.galvirio.ccs.drivers.commons;

public class DriverTimeoutException extends DriverException {

    public DriverTimeoutException(String message) {
        super(message);
    }
}
