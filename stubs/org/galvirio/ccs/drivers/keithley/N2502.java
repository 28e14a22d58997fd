// Stand-in for the Keithley 2502 source-meter driver: an in-memory voltage source and picoammeter into a 1 Mohm load.
package org.galvirio.ccs.drivers.keithley;

import java.util.HashMap;
import java.util.Map;

import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.drivers.commons.DriverTimeoutException;

public class N2502 {

    private static final String IDENT = "KEITHLEY 2502 stand-in";
    private static final double LOAD_OHMS = 1.0e6;
    private static final double DARK_CURRENT = 1.0e-12;
    private static final int MAX_BUFF_SIZE = 3000;

    private volatile boolean open = false;
    private volatile boolean output = false;
    private volatile double voltage = 0.0;
    private volatile double voltageRange = 10.0;
    private volatile double voltageLimit = 100.0;
    private volatile double current = 0.0;
    private volatile double currentRange = 2.0e-3;
    private volatile double currentLimit = 2.0e-3;
    private volatile double zeroOffset = 0.0;
    private volatile double rate = 1.0;       // NPLC
    private volatile double timeout = 10.0;   // seconds
    private volatile boolean doAvg = false;
    private volatile int nAvg = 1;
    private volatile int armCount = 1;
    private volatile int trigCount = 1;
    private volatile boolean display = true;
    private volatile int buffSize = MAX_BUFF_SIZE;
    private volatile int channel = 1;
    private volatile boolean trip = false;
    private volatile boolean abort = false;
    private volatile boolean okToTalk = true;
    private volatile long busyUntil = 0;      // ms time when a non-waiting accumulation ends
    private double[][] buffer = new double[2][0];
    private final Map<String, String> scpi = new HashMap<>();

    public N2502() {
    }

    public void openSerial(String dev, int baud) throws DriverException {
        if (dev == null) throw new DriverException("N2502: no serial device given");
        if (baud <= 0) throw new DriverException("N2502: invalid baud rate " + baud);
        open = true;
    }

    public void open() throws DriverException {
        open = true;
    }

    public void open(String host) throws DriverException {
        if (host == null) throw new DriverException("N2502: no host given");
        open = true;
    }

    public void open(String host, int port) throws DriverException {
        if (host == null) throw new DriverException("N2502: no host given");
        if (port < 0 || port > 65535) throw new DriverException("N2502: invalid port " + port);
        open = true;
    }

    /** Closing a connection that is not open does nothing. */
    public void close() throws DriverException {
        open = false;
    }

    public String printdevid() throws DriverException {
        checkOpen();
        return IDENT;
    }

    public boolean getOutput() throws DriverException {
        checkOpen();
        return output;
    }

    public void setOutput(boolean on) throws DriverException {
        checkOpen();
        if (on && trip) throw new DriverException("N2502: output refused, trip is set");
        output = on;
    }

    public void setArmCount(int count) throws DriverException {
        checkOpen();
        if (count < 1) throw new DriverException("N2502: invalid arm count " + count);
        armCount = count;
    }

    public void setTrigCount(int count) throws DriverException {
        checkOpen();
        if (count < 1) throw new DriverException("N2502: invalid trigger count " + count);
        trigCount = count;
    }

    public void setDisplay(boolean on) throws DriverException {
        checkOpen();
        display = on;
    }

    public synchronized void clrBuff() throws DriverException {
        checkOpen();
        buffer = new double[2][0];
    }

    /**
     * Takes n readings, nplc line cycles apart (60 Hz): row 0 holds the currents, row 1 the
     * times in seconds. With wait false the device is not OK to talk until the time has passed.
     */
    public void accumBuffer(int n, double nplc, boolean wait) throws DriverException {
        checkOpen();
        if (n < 1 || n > buffSize) {
            throw new DriverException("N2502: " + n + " readings do not fit buffer size " + buffSize);
        }
        if (!(nplc > 0)) throw new DriverException("N2502: invalid nplc " + nplc);
        double[][] data = new double[2][n];
        double reading = measureCurrent();
        for (int i = 0; i < n; i++) {
            data[0][i] = reading;
            data[1][i] = i * nplc / 60.0;
        }
        synchronized (this) {
            buffer = data;
        }
        long millis = Math.round(n * nplc / 60.0 * 1000.0);
        if (wait) {
            sleepMillis(millis);
        } else {
            busyUntil = System.currentTimeMillis() + millis;
            okToTalk = false;
        }
    }

    public synchronized double[][] readBuffer() throws DriverException {
        checkOpen();
        return new double[][] {buffer[0].clone(), buffer[1].clone()};
    }

    public void setBuffSize(int size) throws DriverException {
        checkOpen();
        if (size < 1 || size > MAX_BUFF_SIZE) throw new DriverException("N2502: invalid buffer size " + size);
        buffSize = size;
    }

    public void setVoltageRange(double value) throws DriverException {
        checkOpen();
        if (!(value > 0)) throw new DriverException("N2502: invalid voltage range " + value);
        voltageRange = value;
    }

    /** Sets the source voltage; a value beyond the voltage limit is refused. */
    public void setVoltage(double value) throws DriverException {
        checkOpen();
        if (Math.abs(value) > voltageLimit) {
            throw new DriverException("N2502: voltage " + value + " exceeds limit " + voltageLimit);
        }
        voltage = value;
    }

    public double getVoltage() throws DriverException {
        checkOpen();
        return voltage;
    }

    public void rampVolts(double duration, double value) throws DriverException {
        rampVolts(duration, value, 10);
    }

    /** Steps from the present set voltage to value in nsteps steps over duration seconds. */
    public void rampVolts(double duration, double value, int nsteps) throws DriverException {
        checkOpen();
        if (nsteps < 1) throw new DriverException("N2502: invalid number of steps " + nsteps);
        double start = voltage;
        long stepMillis = Math.round(Math.max(duration, 0) * 1000.0 / nsteps);
        for (int i = 1; i <= nsteps && !abort; i++) {
            sleepMillis(stepMillis);
            if (abort) break;
            setVoltage(start + (value - start) * i / nsteps);
        }
    }

    public double readVoltage() throws DriverException {
        checkOpen();
        return output ? voltage : 0.0;
    }

    public void setVoltageLimit(double value) throws DriverException {
        checkOpen();
        if (!(value > 0)) throw new DriverException("N2502: invalid voltage limit " + value);
        voltageLimit = value;
    }

    public double getVoltageLimit() throws DriverException {
        checkOpen();
        return voltageLimit;
    }

    public void setCurrentRange(double value) throws DriverException {
        checkOpen();
        if (!(value > 0)) throw new DriverException("N2502: invalid current range " + value);
        currentRange = value;
    }

    public void setCurrent(double value) throws DriverException {
        checkOpen();
        current = value;
    }

    public double getCurrent() throws DriverException {
        checkOpen();
        return current;
    }

    public double readCurrent() throws DriverException {
        checkOpen();
        return measureCurrent();
    }

    public void setCurrentLimit(double value) throws DriverException {
        checkOpen();
        if (!(value > 0)) throw new DriverException("N2502: invalid current limit " + value);
        currentLimit = value;
    }

    public double getCurrentLimit() throws DriverException {
        checkOpen();
        return currentLimit;
    }

    /** Takes the dark current off later current readings (until reset). */
    public void zeroCorrectCurrent() throws DriverException {
        checkOpen();
        zeroOffset = DARK_CURRENT;
    }

    public void setRate(double nplc) throws DriverException {
        checkOpen();
        if (!(nplc > 0) || nplc > 60) throw new DriverException("N2502: invalid rate " + nplc);
        rate = nplc;
    }

    public void setTimeout(double seconds) throws DriverException {
        checkOpen();
        if (!(seconds > 0)) throw new DriverException("N2502: invalid timeout " + seconds);
        timeout = seconds;
    }

    /** Stores the value of "HEADER value" under HEADER (upper case); a bare header stores "". */
    public void writeKthly(String line) throws DriverException {
        checkOpen();
        String[] hv = splitLine(line);
        if (hv[0].isEmpty() || hv[0].contains("?")) return;  // queries produce nothing to keep
        synchronized (scpi) {
            scpi.put(hv[0], hv[1]);
        }
    }

    /**
     * Answers a query: "*IDN?" gives the identification, "HEADER?" the stored value. A line
     * without "?" is written first and then answered as the query of its header.
     */
    public String readStringKthly(String line) throws DriverException {
        checkOpen();
        String[] hv = splitLine(line);
        String header = hv[0];
        int q = header.indexOf('?');
        if (q >= 0) {
            header = header.substring(0, q);
        } else {
            writeKthly(line);
        }
        if (header.equals("*IDN")) return printdevid();
        String value;
        synchronized (scpi) {
            value = scpi.get(header);
        }
        if (value == null) throw new DriverTimeoutException("N2502: no reply to " + header + "?");
        return value;
    }

    public void setDo_avg(boolean on) throws DriverException {
        checkOpen();
        doAvg = on;
    }

    public void setnAvg(int n) throws DriverException {
        checkOpen();
        if (n < 1) throw new DriverException("N2502: invalid averaging count " + n);
        nAvg = n;
    }

    public String isDo_avg() throws DriverException {
        checkOpen();
        return doAvg ? "1" : "0";
    }

    /** Output off, voltage 0, trip and zero offset cleared. */
    public void reset() throws DriverException {
        checkOpen();
        output = false;
        voltage = 0.0;
        zeroOffset = 0.0;
        trip = false;
    }

    /** Output off. */
    public void softReset() throws DriverException {
        checkOpen();
        output = false;
    }

    /** True unless a non-waiting accumulation is still running (or talking was blocked). */
    public boolean isOKTOTALK() {
        if (!okToTalk && busyUntil > 0 && System.currentTimeMillis() >= busyUntil) {
            busyUntil = 0;
            okToTalk = true;
        }
        return okToTalk;
    }

    public void setOKTOTALK(boolean ok) {
        busyUntil = 0;
        okToTalk = ok;
    }

    public void setChannel(int chan) {
        channel = chan;
    }

    public void setTrip(boolean tripped) {
        trip = tripped;
    }

    public void setAbort(boolean state) {
        abort = state;
    }

    /** Current through the load, or the dark current when off, clipped to the current limit. */
    private double measureCurrent() {
        double raw = (output ? voltage / LOAD_OHMS : DARK_CURRENT) - zeroOffset;
        return Math.max(-currentLimit, Math.min(currentLimit, raw));
    }

    private static String[] splitLine(String line) throws DriverException {
        if (line == null || line.trim().isEmpty()) throw new DriverException("N2502: empty command");
        String[] parts = line.trim().split("\\s+", 2);
        return new String[] {parts[0].toUpperCase(), parts.length > 1 ? parts[1].trim() : ""};
    }

    private void checkOpen() throws DriverException {
        if (!open) throw new DriverException("N2502: connection not open");
    }

    private static void sleepMillis(long millis) throws DriverException {
        if (millis <= 0) return;
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new DriverException("N2502: interrupted");
        }
    }
}
