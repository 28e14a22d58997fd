// Stand-in for the Thorlabs filter-wheel driver: an in-memory 6- or 12-position wheel.
package org.galvirio.ccs.drivers.thorlabs;

import java.util.EnumMap;
import java.util.Map;

import org.galvirio.ccs.drivers.commons.DriverException;

public class ThorlabsFW {

    public enum CmndFW {
        POSITION, POSITION_COUNT, SPEED_MODE, SENSOR_MODE, TRIGGER_MODE
    }

    private final Map<CmndFW, Integer> settings = new EnumMap<>(CmndFW.class);
    private volatile boolean open = false;

    public ThorlabsFW() {
        settings.put(CmndFW.POSITION, 1);
        settings.put(CmndFW.POSITION_COUNT, 6);
        settings.put(CmndFW.SPEED_MODE, 0);
        settings.put(CmndFW.SENSOR_MODE, 0);
        settings.put(CmndFW.TRIGGER_MODE, 0);
    }

    public void open(String devcId) throws DriverException {
        if (devcId == null) throw new DriverException("ThorlabsFW: no device id given");
        // Any non-null device id opens the connection here and no device is looked up, so an id
        // that names no wheel does not fail as it would when the driver reaches real hardware.
        open = true;
    }

    /** Closing a connection that is not open does nothing. */
    public void close() throws DriverException {
        open = false;
    }

    /**
     * POSITION must be 1..POSITION_COUNT, POSITION_COUNT 6 or 12 (a position beyond a smaller
     * count goes back to 1), the modes 0 or 1.
     */
    public synchronized void setFW(CmndFW cmnd, int value) throws DriverException {
        checkOpen();
        switch (cmnd) {
            case POSITION:
                if (value < 1 || value > settings.get(CmndFW.POSITION_COUNT)) {
                    throw new DriverException("ThorlabsFW: position " + value + " does not exist");
                }
                break;
            case POSITION_COUNT:
                if (value != 6 && value != 12) {
                    throw new DriverException("ThorlabsFW: position count must be 6 or 12, not " + value);
                }
                if (settings.get(CmndFW.POSITION) > value) settings.put(CmndFW.POSITION, 1);
                break;
            default:
                if (value != 0 && value != 1) {
                    throw new DriverException("ThorlabsFW: " + cmnd + " must be 0 or 1, not " + value);
                }
        }
        settings.put(cmnd, value);
    }

    /** Returns the setting as a decimal string. */
    public synchronized String queryFW(CmndFW cmnd) throws DriverException {
        checkOpen();
        return Integer.toString(settings.get(cmnd));
    }

    private void checkOpen() throws DriverException {
        if (!open) throw new DriverException("ThorlabsFW: connection not open");
    }
}
