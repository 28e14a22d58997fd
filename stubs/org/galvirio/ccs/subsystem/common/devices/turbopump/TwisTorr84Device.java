// Stand-in for the TwisTorr 84 turbo-pump device: only the status and fail code the alert handler reads.
package org.galvirio.ccs.subsystem.common.devices.turbopump;

import org.galvirio.ccs.drivers.commons.DriverException;

public class TwisTorr84Device {

    private final String status = "NORMAL";
    private final String failCode = "0: no error";

    public TwisTorr84Device() {
    }

    /**
     * Fixed value here; the real device queries the pump.
     */
    public String readTurboStatus() throws DriverException {
        return status;
    }

    public String readTurboFailCode() throws DriverException {
        return failCode;
    }
}
