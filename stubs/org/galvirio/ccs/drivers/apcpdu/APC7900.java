// Stand-in for the APC 7900 PDU driver: an in-memory PDU with eight outlets.
package org.galvirio.ccs.drivers.apcpdu;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.galvirio.ccs.drivers.ascii.Session;
import org.galvirio.ccs.drivers.commons.DriverException;

public class APC7900 {

    private static final int NUM_OUTLETS = 8;
    private static final long SWITCH_DELAY_MS = 200;
    private static final double WATTS_PER_OUTLET = 100.0;
    private static final double LINE_VOLTS = 120.0;

    private final boolean[] outletOn = new boolean[NUM_OUTLETS + 1];  // index 1..8
    private volatile boolean open = false;
    private Timer timer;

    public APC7900() {
        for (int j = 1; j <= NUM_OUTLETS; j++) {
            outletOn[j] = true;  // all on at power-up
        }
    }

    public void open(Session.ConnType type, String node, String user, String passwd) throws DriverException {
        if (type == null || node == null) {
            throw new DriverException("APC7900: no connection type or node given");
        }
        open = true;
    }

    /** Closing a connection that is not open does nothing. */
    public void close() throws DriverException {
        open = false;
    }

    public Map<String, Integer> getOutletNumberMap() throws DriverException {
        checkOpen();
        Map<String, Integer> map = new LinkedHashMap<>();
        for (int j = 1; j <= NUM_OUTLETS; j++) {
            map.put(outletName(j), j);
        }
        return map;
    }

    public synchronized boolean isOutletOn(int outlet) throws DriverException {
        checkOutlet(outlet);
        return outletOn[outlet];
    }

    public synchronized Map<String, Boolean> getOutletOnStateMap() throws DriverException {
        checkOpen();
        Map<String, Boolean> map = new LinkedHashMap<>();
        for (int j = 1; j <= NUM_OUTLETS; j++) {
            map.put(outletName(j), outletOn[j]);
        }
        return map;
    }

    public void delayedOutletOn(int outlet) throws DriverException {
        checkOutlet(outlet);
        schedule(outlet, true);
    }

    public void delayedOutletOff(int outlet) throws DriverException {
        checkOutlet(outlet);
        schedule(outlet, false);
    }

    public synchronized void setOutletOn(int outlet) throws DriverException {
        checkOutlet(outlet);
        outletOn[outlet] = true;
    }

    public synchronized void setOutletOff(int outlet) throws DriverException {
        checkOutlet(outlet);
        outletOn[outlet] = false;
    }

    /** Total power in watts: 100 W for each outlet that is on. */
    public synchronized double readPower() throws DriverException {
        checkOpen();
        int nOn = 0;
        for (int j = 1; j <= NUM_OUTLETS; j++) {
            if (outletOn[j]) nOn++;
        }
        return nOn * WATTS_PER_OUTLET;
    }

    /** Total current in amps (one phase): power / 120 V. */
    public double[] readCurrent() throws DriverException {
        return new double[] {readPower() / LINE_VOLTS};
    }

    private static String outletName(int outlet) {
        return "Outlet " + outlet;
    }

    private void checkOpen() throws DriverException {
        if (!open) throw new DriverException("APC7900: connection not open");
    }

    private void checkOutlet(int outlet) throws DriverException {
        checkOpen();
        if (outlet < 1 || outlet > NUM_OUTLETS) {
            throw new DriverException("APC7900: invalid outlet number " + outlet);
        }
    }

    private synchronized void schedule(int outlet, boolean on) {
        if (timer == null) {
            timer = new Timer("APC7900-delay", true);
        }
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (APC7900.this) {
                    outletOn[outlet] = on;
                }
            }
        }, SWITCH_DELAY_MS);
    }
}
