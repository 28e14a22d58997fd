// Stand-in for the Thorlabs SC10 shutter-controller driver: an in-memory shutter that starts closed.
package org.galvirio.ccs.drivers.thorlabs;

import java.util.EnumMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.galvirio.ccs.drivers.commons.DriverException;

public class ThorlabsSC10 {

    public enum CmndSC {
        CLOSED, TRIG_OUT_MODE, TRIGGER_MODE, OPERATING_MODE, OPEN_DURATION
    }

    public enum TrigMode {
        INTERNAL(0);

        private final int setting;

        TrigMode(int setting) {
            this.setting = setting;
        }

        public int getSetting() {
            return setting;
        }
    }

    public enum OpMode {
        MANUAL(1), SINGLE(2);

        private final int setting;

        OpMode(int setting) {
            this.setting = setting;
        }

        public int getSetting() {
            return setting;
        }
    }

    private final Map<CmndSC, Integer> settings = new EnumMap<>(CmndSC.class);
    private volatile boolean open = false;
    private volatile boolean closed = true;
    /** Bumped by every enable(), so a stale single-mode timer does not close a later opening. */
    private volatile int generation = 0;
    private Timer timer;

    public ThorlabsSC10() {
        settings.put(CmndSC.TRIG_OUT_MODE, 0);
        settings.put(CmndSC.TRIGGER_MODE, TrigMode.INTERNAL.getSetting());
        settings.put(CmndSC.OPERATING_MODE, OpMode.MANUAL.getSetting());
        settings.put(CmndSC.OPEN_DURATION, 100);  // ms
    }

    public void open(String devcId) throws DriverException {
        if (devcId == null) throw new DriverException("ThorlabsSC10: no device id given");
        open = true;
    }

    /** Closing a connection that is not open does nothing. */
    public void close() throws DriverException {
        open = false;
    }

    /**
     * TRIG_OUT_MODE and TRIGGER_MODE take 0 or 1, OPERATING_MODE an OpMode setting,
     * OPEN_DURATION a positive number of ms; CLOSED is read-only.
     */
    public synchronized void setSC(CmndSC cmnd, int value) throws DriverException {
        checkOpen();
        boolean valid;
        switch (cmnd) {
            case CLOSED:
                throw new DriverException("ThorlabsSC10: CLOSED is read-only");
            case OPERATING_MODE:
                valid = value == OpMode.MANUAL.getSetting() || value == OpMode.SINGLE.getSetting();
                break;
            case OPEN_DURATION:
                valid = value > 0;
                break;
            default:
                valid = value == 0 || value == 1;
        }
        if (!valid) throw new DriverException("ThorlabsSC10: invalid " + cmnd + " value " + value);
        settings.put(cmnd, value);
    }

    /** MANUAL: toggles the shutter. SINGLE: opens it, closing again after OPEN_DURATION ms. */
    public synchronized void enable() throws DriverException {
        checkOpen();
        int gen = ++generation;
        if (settings.get(CmndSC.OPERATING_MODE) == OpMode.SINGLE.getSetting()) {
            closed = false;
            if (timer == null) {
                timer = new Timer("ThorlabsSC10-single", true);
            }
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (generation == gen) closed = true;
                }
            }, settings.get(CmndSC.OPEN_DURATION));
        } else {
            closed = !closed;
        }
    }

    /** Returns "1"/"0" for CLOSED, else the setting as a decimal string. */
    public synchronized String querySC(CmndSC cmnd) throws DriverException {
        checkOpen();
        if (cmnd == CmndSC.CLOSED) return closed ? "1" : "0";
        return Integer.toString(settings.get(cmnd));
    }

    private void checkOpen() throws DriverException {
        if (!open) throw new DriverException("ThorlabsSC10: connection not open");
    }
}
