// Stand-in for the APC AP9630 UPS driver: an in-memory UPS on line with nominal readings.
package org.galvirio.ccs.drivers.apcpdu;

import org.galvirio.ccs.drivers.ascii.Session;
import org.galvirio.ccs.drivers.commons.DriverException;

public class AP9630UPS {

    /** Status code meaning "on line". */
    private static final int STATUS_ON_LINE = 2;

    private volatile boolean open = false;
    private final int status = STATUS_ON_LINE;
    private final int runTime = 3600;          // seconds
    private final double outputVoltage = 120.0;
    private final double outputCurrent = 5.0;
    private final double outputPower = 600.0;
    private final double temperature = 25.0;   // deg C
    private final double batteryVoltage = 27.3;
    private final double batteryCharge = 100.0;  // percent

    public AP9630UPS() {
    }

    public void open(Session.ConnType type, String node, String user, String passwd) throws DriverException {
        if (type == null || node == null) {
            throw new DriverException("AP9630UPS: no connection type or node given");
        }
        open = true;
    }

    /** Closing a connection that is not open does nothing. */
    public void close() throws DriverException {
        open = false;
    }

    public int getStatus() throws DriverException {
        checkOpen();
        return status;
    }

    public int getRunTime() throws DriverException {
        checkOpen();
        return runTime;
    }

    public double getOutputVoltage() throws DriverException {
        checkOpen();
        return outputVoltage;
    }

    public double getOutputCurrent() throws DriverException {
        checkOpen();
        return outputCurrent;
    }

    public double getOutputPower() throws DriverException {
        checkOpen();
        return outputPower;
    }

    public double getTemperature() throws DriverException {
        checkOpen();
        return temperature;
    }

    public double getBatteryVoltage() throws DriverException {
        checkOpen();
        return batteryVoltage;
    }

    public double getBatteryCharge() throws DriverException {
        checkOpen();
        return batteryCharge;
    }

    private void checkOpen() throws DriverException {
        if (!open) throw new DriverException("AP9630UPS: connection not open");
    }
}
