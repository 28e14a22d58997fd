// Stand-in for the APC AP7900 PDU driver: an in-memory networked PDU with eight outlets that answers state requests with reply lines.
package org.galvirio.ccs.drivers.apcpdu;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.Timer;
import java.util.TimerTask;

import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.drivers.commons.DriverTimeoutException;

public class AP7900 {

    private static final int NUM_OUTLETS = 8;
    private static final long REPLY_DELAY_MS = 200;

    private final boolean[] outletOn = new boolean[NUM_OUTLETS + 1];  // index 1..8
    /** Reply lines waiting to be read; kept across close and reopen. */
    private final BlockingQueue<String> replies = new LinkedBlockingQueue<>();
    private volatile boolean open = false;
    private volatile double timeout = 1.0;  // seconds
    private Timer timer;

    public AP7900() throws DriverException {
        for (int j = 1; j <= NUM_OUTLETS; j++) {
            outletOn[j] = true;  // all on at power-up
        }
    }

    /** Opens a network connection; any non-null host is accepted. */
    public void opennet(String host, int port, int majorVersion) throws DriverException {
        if (host == null) throw new DriverException("AP7900: no host given");
        if (port < 0 || port > 65535) throw new DriverException("AP7900: invalid port " + port);
        open = true;
    }

    /** Opens a serial (FTDI) connection; any non-null serial name is accepted. */
    public void openftdi(String serial, int baud, int majorVersion) throws DriverException {
        if (serial == null) throw new DriverException("AP7900: no serial device given");
        if (baud <= 0) throw new DriverException("AP7900: invalid baud rate " + baud);
        open = true;
    }

    /** Closing a connection that is not open does nothing. */
    public void close() throws DriverException {
        open = false;
    }

    public void setTimeout(double seconds) throws DriverException {
        checkOpen();
        if (!(seconds > 0)) throw new DriverException("AP7900: invalid timeout " + seconds);
        timeout = seconds;
    }

    public synchronized void setOutletState(int outlet, boolean on) throws DriverException {
        checkOutlet(outlet);
        outletOn[outlet] = on;
    }

    /**
     * Sends a state request. The reply, "Outlet N State: ON" or "Outlet N State: OFF", is queued
     * for read() about 200 ms later.
     */
    public synchronized void isOutletOn(int outlet) throws DriverException {
        checkOutlet(outlet);
        String reply = "Outlet " + outlet + " State: " + (outletOn[outlet] ? "ON" : "OFF");
        if (timer == null) {
            timer = new Timer("AP7900-reply", true);
        }
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                replies.add(reply);
            }
        }, REPLY_DELAY_MS);
    }

    /**
     * Waits up to the timeout for the next reply line. Throws only DriverTimeoutException, also
     * when the connection is not open or is closed while waiting.
     */
    public String read() throws DriverException {
        String reply;
        try {
            reply = replies.poll((long) (timeout * 1000), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new DriverTimeoutException("AP7900: read interrupted");
        }
        if (reply == null) throw new DriverTimeoutException("AP7900: no reply within " + timeout + " s");
        return reply;
    }

    private void checkOpen() throws DriverException {
        if (!open) throw new DriverException("AP7900: connection not open");
    }

    private void checkOutlet(int outlet) throws DriverException {
        checkOpen();
        if (outlet < 1 || outlet > NUM_OUTLETS) {
            throw new DriverException("AP7900: invalid outlet number " + outlet);
        }
    }
}
