/*
 * Exposes a Keithley 2502 as bias and photodiode device commands by forwarding each call to one
 * N2502 driver instance. The commands open the link, set ranges, limits, voltage and output, run
 * buffered accumulations, read the buffer back, and act as monitor channels. Shared state ties
 * them together: isconnected gates most driver calls, kstate gates output changes and resets, and
 * last_volt and last_curr hold the readings returned while an accumulation is running. accumBuffer
 * stores nreads and nplc, and a later readBuffer uses nreads to bound its plot. setCfg should come
 * before the waiting accumBuffer, and setDPSF before plotting is turned on.
 */
package org.galvirio.ccs.subsystem.teststand;

import hep.aida.IDataPointSet;
import hep.aida.IDataPointSetFactory;
import hep.aida.IManagedObject;
import hep.aida.util.XMLUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.galvirio.ccs.bus.data.KeyValueDataList;
import org.galvirio.ccs.command.annotations.Argument;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.drivers.keithley.N2502;
import org.galvirio.ccs.monitor.Device;
import org.galvirio.ccs.monitor.MonitorLogUtils;
import org.galvirio.ccs.subsystem.teststand.data.PDState;
import org.galvirio.ccs.subsystem.teststand.data.TSConfig;
import org.galvirio.ccs.subsystem.teststand.data.TSState;

/**
 * Keithley2502Device drives a Keithley 2502 through the N2502 driver and
 * serves as both a bias device and a photodiode device.
 *
 * Monitored channels are either voltage (type 1) or current (type 2).
 */
public class Keithley2502Device extends Device implements BiasDevice, PhotoDiodeDevice {

    // The channel "type" attribute names.
    private static final Map<String, Integer> typeMap = new HashMap<>();
    /**
     * Kept so that initialize can close and reopen the serial link with the same endpoint after a
     * failed ident probe.
     */
    private String host;
    private int port;

    static {
        // Only the entries that map to 1 or 2 pass checkChannel without an error report; the other
        // types are found in the map but reported as wrong channel types.
        typeMap.put("TEMP", 0);
        typeMap.put("VOLTS", 1);
        typeMap.put("CURR", 2);
        typeMap.put("PRESSURE", -1);
        typeMap.put("WAVELENGTH", 3);
        typeMap.put("PA", -1);
    }
    private static final int EVENT_ID_BIAS = 0;
    /**
     * Created only by the host/port constructor; the no-argument constructor leaves it null.
     */
    private N2502 n25;
    /**
     * When false, most setters skip the driver call without an error, and several getters return
     * their defaults of 0.0 or false.
     */
    private boolean isconnected = false;
    /**
     * Last nplc and nreads given to accumBuffer; nreads starts at 1 and later caps how many points
     * readBuffer plots.
     */
    private double nplc = 0.;
    private int nreads = 1;
    /**
     * accumBuffer with a wait argument calls setPDcnt and setPDnplc on this without a null check,
     * so setCfg must run first; accumBufferEx checks for null.
     */
    TSConfig cfg = null;
    /**
     * Indexed by cfgstate in setRunBias and getRunBias, so cfgstate must lie in
     * 0..TSConfig.MAXSTATES-1 or the array access throws.
     */
    private double runBias[] = new double[TSConfig.MAXSTATES];
    /**
     * setVoltage and setOutput act only in OK or OFF, and reset and softReset refuse to act while
     * this is TRIPPED.
     */
    TSState.pwrstates kstate = TSState.pwrstates.NOTCONFIGURED;
    /**
     * Latch that makes initialize log its failure error once, not on every retry.
     */
    boolean failedToInitialize = false;
    IDataPointSetFactory dpsf = null;
    /**
     * Cached readings that readCurrent and readVoltage return, in place of a new measurement,
     * while the driver says it is not OK to talk.
     */
    private double last_curr;
    private double last_volt;
    /**
     * Cycles through 1, 2, 3 so that readBuffer reuses three plot names in turn.
     */
    private int plotidx = 0;
    private boolean doPDPlot = false;

    /**
     * Sets isconnected to true before trying and clears it only if openSerial throws. Only after a
     * successful open does it read the output so kstate starts as ON or OFF, and a DriverException
     * from that read leaves the constructor.
     */
    public Keithley2502Device(String host, int port) throws DriverException {
        this.host = host;
        this.port = port;
        isconnected = true;
        n25 = new N2502();

        //open a connection
        try {
            if (n25 != null) {
                n25.openSerial(host, port);
            }

        } catch (DriverException f) {
            System.out.println("Failed to open connection to Keithley device!");
            isconnected = false;
        }
        if (isconnected) {
            if (n25.getOutput()) {
                kstate = TSState.pwrstates.ON;
            } else {
                kstate = TSState.pwrstates.OFF;
            }
        }
    }

    /**
     * Leaves n25 and host null and kstate NOTCONFIGURED.
     */
    public Keithley2502Device() {
    }

    @Override
    public void setCfg(TSConfig cfg) {
        this.cfg = cfg;
    }

    protected void initDevice() {
        fullName = "Keithley module";
    }

    /**
     * kstate becomes OK even when n25 is null and nothing was opened.
     */
    @Command(name = "open", description = "Open connection to device using defaults")
    public void open() throws DriverException {
        if (n25 != null) {
            n25.open();
            isconnected = true;
        }
        kstate = TSState.pwrstates.OK;

    }

    /**
     * kstate goes back to NOTCONFIGURED only if the driver close succeeds. isconnected is left as
     * it was.
     */
    protected void close() {
        try {
            if (n25 != null) {
                n25.close();
            }
            kstate = TSState.pwrstates.NOTCONFIGURED;
        } catch (DriverException e) {
            log.error("Keithley device failed to close!!!");
        }
    }

    /**
     * Setting OKTOTALK first makes isAccumInProgress report false, so a leftover accumulation flag
     * does not block the ident probe. If any exception comes from the probe, the link is closed
     * and reopened and probed again. If that fails too, isconnected is cleared and the device is
     * not set online.
     */
    @Command(name = "init", description = "(re) initialize connection")
    protected void initialize() {
        //this offers a try at reinitializing connection if it has been broken
        n25.setOKTOTALK(true);
        if (isconnected) {
            log.debug("Keithley device is already initialized and connected to:");
            try {
                log.debug(n25.printdevid()); //just some initial dummy command
            } catch (Exception e) { // if the device did not respond then reload.
                try {
                    log.info("Trying to reconnect to Keithley device at address " + host);
                    n25.close();
                    n25.openSerial(host, port);
                    log.debug(n25.printdevid());
                } catch (DriverException ex) {
                    if (!failedToInitialize) {
                        log.error("Keithley device failed to respond to ident request! The initialization has FAILED.");
                        failedToInitialize = true;
                    }
                    isconnected = false;
                    return;
                }
            }
            log.debug("Setting device online.");
            kstate = TSState.pwrstates.OK;
            setOnline(true);
        } else if (!failedToInitialize) {
            log.error("Tried to initialize unconnected bias device!");
            failedToInitialize = true;
        }
    }

    /**
     * Ignored while unconnected, so this must be called after a successful connection for
     * readBuffer plots to have a factory.
     */
    @Override
    public void setDPSF(IDataPointSetFactory dpsf) {
        if (isconnected) {
            this.dpsf = dpsf;
        }
    }

    /**
     * Unlike open() there is no null check on n25; driver exceptions propagate, and on success the
     * device ident string is returned.
     */
    @Command(name = "open", description = "Open connection to device")
    public String open(@Argument(name = "host", description = "Host name") String host)
            throws DriverException {
        n25.open(host);
        isconnected = true;
        kstate = TSState.pwrstates.OK;
        return n25.printdevid();
    }

    @Command(name = "open", description = "Open connection to device")
    public String open(@Argument(name = "host", description = "Host name") String host,
            @Argument(name = "port", description = "Port number") int port)
            throws DriverException {
        n25.open(host, port);
        isconnected = true;
        kstate = TSState.pwrstates.OK;
        return n25.printdevid();
    }

    /**
     * Driver errors are logged here, whereas setTrigCount and clearBuffer let DriverException
     * propagate.
     */
    @Command(name = "setarmcount", description = "Set the ARM count")
    public void setArmCount(@Argument(name = "count", description = "ARM count") int count) {
        if (isconnected) {
            try {
                n25.setArmCount(count);
            } catch (DriverException e) {
                log.error("Failed to set Arm Count:" + e);
            }
        }
    }

    @Command(name = "settrigcount", description = "Set the trigger count")
    public void setTrigCount(@Argument(name = "value", description = "trigger count") int value) throws DriverException {
        if (isconnected) {
            n25.setTrigCount(value);
        }
    }

    @Override
    @Command(name = "setdisplay", description = "Set the display")
    public void setDisplay(@Argument(name = "OnOff", description = "true(ON)/false(OFF)") boolean dstate) {
        if (isconnected) {
            try {
                n25.setDisplay(dstate);
            } catch (DriverException e) {
                log.error("Failed to set display to state " + dstate + " : " + e);
            }
        }
    }

    @Command(name = "clrbuff", description = "Clears the Keithley read buffer")
    public void clearBuffer() throws DriverException {
        if (isconnected) {
            n25.clrBuff();
        }
    }

    /**
     * Delegates with wait=true and returns nplc / 60 × nreads; for example, nreads 100 and nplc
     * 1.2 give 1.2 / 60 × 100 = 2.0.
     */
    @Command(type = Command.CommandType.QUERY, name = "accumBuffer", description = "start the buffer accumulation")
    @Override
    public double accumBuffer(@Argument(name = "nreads", description = "#reads (armcount)") int nreads,
            @Argument(name = "nplc", description = "#Pulse Line Counts btwn reads (0.01->60.)") double nplc) {
        accumBuffer(nreads, nplc, true);
        log.info("publish that accumBuffer is done");
        PDState pds = new PDState(2, (int) System.currentTimeMillis());
        return nplc / 60. * nreads;
    }

    /**
     * Stores nreads and nplc both in the fields and in cfg, then starts the driver accumulation
     * with the given wait flag. The return value is computed even when unconnected or when the
     * driver call fails.
     */
    @Command(type = Command.CommandType.QUERY, name = "accumBuffer", description = "start the buffer accumulation")
    @Override
    public double accumBuffer(@Argument(name = "nreads", description = "#reads (armcount)") int nreads,
            @Argument(name = "nplc", description = "#Pulse Line Counts btwn reads (0.01->60.)") double nplc,
            @Argument(name = "wait", description = "to wait (true) or not to (false)") boolean wait) {
        if (isconnected) {
            try {
                this.nreads = nreads;
                this.nplc = nplc;
                cfg.setPDcnt(nreads);
                cfg.setPDnplc(nplc);
                n25.accumBuffer(nreads, nplc, wait);
            } catch (DriverException e) {
                log.error("Failed to prep device for doing accumulations." + e);
            }
        }
        return nplc / 60. * nreads;
    }

    /**
     * Only records nreads and nplc in cfg, when one is set, and returns nplc / 60 × nreads; it
     * makes no driver call.
     */
    @Command(type = Command.CommandType.QUERY, name = "accumBuffer", description = "start the buffer accumulation")
    @Override
    public double accumBufferEx(@Argument(name = "nreads", description = "#reads (armcount)") int nreads,
            @Argument(name = "nplc", description = "#Pulse Line Counts btwn reads (0.01->60.)") double nplc,
            @Argument(name = "nextrig", description = "the number of extra triggers") int nextrig,
            @Argument(name = "pause", description = "pause in seconds between triggers") double pause) {
        if (cfg != null) {
            cfg.setPDcnt(nreads);
            cfg.setPDnplc(nplc);
        }
        return nplc / 60. * nreads;
    }

    /**
     * Polls every 100 ms until accumulation ends or the deadline passes. For example, timeout 2.5
     * sets the deadline 2500 ms ahead. A zero or negative timeout returns at once, a timeout
     * returns silently, and an interrupt restores the interrupt flag and returns.
     */
    @Command(type = Command.CommandType.QUERY, description = "Wait for data accumulation to complete")
    @Override
    public void waitAccum(@Argument(description = "Timeout (secs)") double timeout) {
        long end = System.currentTimeMillis() + (long) (timeout * 1000);
        while (isAccumInProgress() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Row 0 of the buffer holds readings and row 1 holds times. The device buffer is cleared after
     * every call, even if the read failed. A plot is built only when plotting is on and data came
     * back.
     */
    @Command(type = Command.CommandType.QUERY, name = "readBuffer", description = "read the buffer")
    @Override
    public double[][] readBuffer() {
        double buff[][] = null;
        try {
            // buff stays null when the driver read fails; callers must handle a null return, and no
            // plot is made.
            buff = n25.readBuffer();
        } catch (DriverException e) {
            log.error("Failed to read buffer!" + e);
        }
        try {
            n25.clrBuff();
        } catch (DriverException e) {
            log.error("Failed to reset the device after buffer read!" + e);
        }
        if (isDoPDPlot() && buff != null) {
            log.error("doing new aidaplots");
            KeyValueDataList plots = new KeyValueDataList();
            log.debug("declaring pdthst");
            // For example, plotidx 0 gives 1, 1 gives 2, 2 gives 3, and 3 wraps back to 1.
            plotidx = plotidx % 3 + 1;
            // A two-dimensional point set whose title carries the read time to the second.
            IDataPointSet pdthst = dpsf.create("CurrentHist" + plotidx, "Current Reading vs. time(s) - Date:" + (new SimpleDateFormat("yyyyMMddHHmmss")).format(new Date(System.currentTimeMillis())), 2);
            log.debug("filling pdthst");
            // Bounded by both the last requested read count and the buffer length, so a short
            // buffer or a changed nreads never indexes past the data.
            for (int i = 0; i < nreads && i < buff[0].length; i++) {
                pdthst.addPoint();
                // The time goes in coordinate 0 and the reading in coordinate 1, each with zero
                // error bars.
                pdthst.point(i).coordinate(0).setValue(buff[1][i]);
                pdthst.point(i).coordinate(0).setErrorPlus(0.0);
                pdthst.point(i).coordinate(1).setValue(buff[0][i]);
                pdthst.point(i).coordinate(1).setErrorPlus(0.0);
                pdthst.point(i).coordinate(1).setErrorMinus(0.0);
            }
            try {
                log.debug("doing new addplots");
                // If the XML conversion fails, the plots list stays empty but is still published
                // below.
                plots.addData("dataPointSet", XMLUtils.createXMLString((IManagedObject) pdthst));
            } catch (IOException ex) {
                log.error("Unable to create XML rep of AidPlot object!", ex);
            }
            log.info("publishing plot");
            KeyValueDataList kvd = new KeyValueDataList();
            // The plot list is nested under the PDtimeHist key before it is published.
            kvd.addData("PDtimeHist", plots);
            s.publishSubsystemDataOnStatusBus(kvd);
        }
        return buff;
    }

    /**
     * Goes through readBuffer, so the device buffer is cleared and a plot may be published as
     * well. Any existing file is deleted and recreated. The buffer is returned whatever happens
     * with the file.
     */
    @Command(type = Command.CommandType.QUERY, name = "readBuffer", description = "read the buffer and dump to file")
    public double[][] readBuffer(@Argument(name = "filename", description = "output filename for the Keithley buffered values") String filename) {
        double buff[][] = readBuffer();
        FileWriter fstream = null;
        File pdFl = new File(filename);
        try {
            if (pdFl.exists()) {
                pdFl.delete();
            }
            pdFl.createNewFile();
        } catch (Exception e) {
            log.error("Unable to create file (" + filename + ") for reason " + e);
        }
        try {
            fstream = new FileWriter(pdFl);
        } catch (IOException e) {
            log.error("Failed to open writer stream for file (" + filename + ") for reason " + e);
        }
        try {
            if (fstream != null) {
                log.error("writing file of buffered values from either Bias or PhotoDiode device");
                BufferedWriter out = new BufferedWriter(fstream);
                // Each line is "time reading", the same row order as the plot. A null buffer from
                // a failed read leaves the file empty.
                for (int i = 0; buff != null && i < buff[0].length; i++) {
                    String line = (buff[1][i] + " " + buff[0][i]);
                    try {
                        out.write(line);
                        out.newLine();
                        // Flushing after each line keeps the lines already written in the file if
                        // a later write fails.
                        out.flush();
                    } catch (IOException e) {
                        log.error("Failed to write file (" + filename + ") for reason " + e);
                        // Stops at the first failing line and still reaches the close below.
                        break;
                    }
                }
                try {
                    out.close();
                } catch (IOException e) {
                    log.error("Failed to close file!");
                }
            }
        } catch (Exception ee) {
            log.error("Failed to remove and create a new file.!");
        }
        return buff;
    }

    /**
     * Reads without clearing the buffer or plotting; driver errors propagate. For example,
     * readings {1.0, 2.0} and times {0.1, 0.2} give "Data = 1.0, 2.0\n Times = 0.1, 0.2\n".
     */
    @Command(name = "readBufferStr", description = "read the buffer and returns as a string")
    public String readBufferStr() throws DriverException {
        double data[][] = n25.readBuffer();
        return "Data = " + getString(data[0]) + "\n Times = " + getString(data[1]) + "\n";
    }

    @Command(name = "setBuffSize", description = "Set the buffer size.")
    @Override
    public void setBuffSize(@Argument(name = "value", description = "buffer size") int value) {
        if (isconnected) {
            try {
                n25.setBuffSize(value);
            } catch (DriverException ex) {
                log.error("Failed to set Keithley buffer size!" + ex);
            }
        }
    }

    @Command(name = "setVoltageRange", description = "Set the voltage range. Can be 10V, 50V or 500V")
    @Override
    public void setVoltageRange(@Argument(name = "value", description = "Voltage Range to set") double value) {
        try {
            if (isconnected) {
                n25.setVoltageRange(value);
            }
        } catch (DriverException e) {
            log.error("Failed to set voltage range on Bias" + e);
        }
    }

    /**
     * Refused with a logged error in every state other than OK or OFF, including ON, TRIPPED and
     * NOTCONFIGURED.
     */
    @Command(name = "setVoltage", description = "Set the voltage")
    @Override
    public void setVoltage(@Argument(name = "value", description = "Voltage to set") double value) {
        try {
            if (kstate.equals(TSState.pwrstates.OK) || kstate.equals(TSState.pwrstates.OFF)) {
                if (isconnected) {
                    n25.setVoltage(value);
                }
            } else {
                log.error("Unable to set output because state = " + kstate.toString());
            }
        } catch (DriverException f) {
            log.error("Failed to set the Keithley voltage!");
        }
    }

    @Command(name = "setChannel", description = "Select the channel")
    @Override
    public void setChannel(@Argument(name = "value", description = "Channel to select") int value) {
        if (isconnected) {
            n25.setChannel(value);
        }
    }

    /**
     * Ramps to the stored bias for the config state over a fixed 5.0 duration. For example,
     * setRunBias(-50.0, 2) then setVoltageAcq(2) ramps to -50.0.
     */
    @Command(name = "setVoltageAcq", description = "Set the voltage to the acquisition set point")
    @Override
    public void setVoltageAcq(int cfgstate) {

        double value = getRunBias(cfgstate);
        rampVolts(5.0, value);
    }

    /**
     * Unlike setVoltage, it does not check kstate; only the connection gates the ramp.
     */
    @Command(type = Command.CommandType.QUERY, name = "rampVolts", description = "ramp the voltage")
    @Override
    public void rampVolts(@Argument(name = "duration", description = "number of seconds to ramp from current voltage to desired voltage") double duration, @Argument(name = "value", description = "Voltage to ramp to") double value) {

        try {
            if (isconnected) {
                n25.rampVolts(duration, value);
            }
        } catch (DriverException f) {
            log.error("Keithley driver failed to ramp volts!");
        }
    }

    @Command(type = Command.CommandType.QUERY, name = "rampVolts", description = "ramp the voltage")
    @Override
    public void rampVolts(@Argument(name = "duration", description = "number of seconds to ramp from current voltage to desired voltage") double duration, @Argument(name = "value", description = "Voltage to ramp to") double value, @Argument(name = "nsteps", description = "number of steps") int nsteps) {

        try {
            if (isconnected) {
                n25.rampVolts(duration, value, nsteps);
            }
        } catch (DriverException f) {
            log.error("Keithley driver failed to ramp volts!");
        }
    }

    /**
     * 0.0 until the first successful readCurrent.
     */
    @Command(description = "return last current measurement")
    @Override
    public double getLastCurrent() {
        return last_curr;
    }

    @Command(description = "return last voltage measurement")
    @Override
    public double getLastVoltage() {
        return last_volt;
    }

    /**
     * Returns the set voltage from the driver, not a measurement; driver errors propagate.
     */
    @Command(name = "getVoltage", description = "Show the set voltage")
    public double getVoltage() throws DriverException {
        return n25.getVoltage();
    }

    /**
     * Not gated by isconnected, unlike readCurrent. While accumulation runs it returns last_volt
     * and prints an x. On a driver error it returns 0.0 and leaves last_volt unchanged.
     */
    @Command(type = Command.CommandType.QUERY, name = "readVoltage", description = "Read the actual voltage")
    @Override
    public double readVoltage() {
        double volt = 0.0;
        try {
            if (n25.isOKTOTALK()) {
                volt = n25.readVoltage();
                last_volt = volt;
            } else {
                System.out.print("x"); // jus to show that it is waiting
                volt = last_volt;
            }
        } catch (DriverException e) {
            log.error("Keithley driver failed to read voltage!");
        }
        return volt;
    }

    @Command(name = "setVoltageLimit", description = "Set the soft voltage limit")
    public void setVoltageLimit(@Argument(name = "value", description = "Voltage limit to set") double value)
            throws DriverException {
        if (isconnected) {
            n25.setVoltageLimit(value);
        }
    }

    @Command(name = "getVoltageLimit", description = "Show the soft voltage limit")
    public String getVoltageLimit() throws DriverException {
        return "Voltage limit = " + n25.getVoltageLimit();
    }

    @Command(name = "setCurrentRange", description = "Set the current range")
    @Override
    public void setCurrentRange(@Argument(name = "value", description = "Current Range to set") double value) {
        if (isconnected) {
            try {
                n25.setCurrentRange(value);
            } catch (DriverException ex) {
                log.error("Failed to set the current range: " + ex);
            }
        }
    }

    @Command(name = "setCurrent", description = "Set the current")
    public void setCurrent(@Argument(name = "value", description = "Current to set") double value) {
        try {
            if (isconnected) {
                n25.setCurrent(value);
            }
        } catch (DriverException f) {
            log.error("Keithley driver failed to set current!");
        }
    }

    @Command(name = "zeroCorrectCurrent", description = "Zero correct the current")
    public void zeroCorrectCurrent() throws DriverException {
        if (isconnected) {
            n25.zeroCorrectCurrent();
        }
    }

    /**
     * The set current, not a measurement; it returns 0.0 when the driver read fails.
     */
    @Command(type = Command.CommandType.QUERY, name = "getCurrent", description = "Show the set current")
    public double getCurrent() {
        double curr = 0.0;
        try {
            curr = n25.getCurrent();
        } catch (DriverException e) {
            log.error("Keithley driver failed to get the current!!");
        }

        return curr;
    }

    /**
     * Returns 0.0 while unconnected and leaves the cache untouched. Otherwise it follows the same
     * pattern as readVoltage.
     */
    @Command(type = Command.CommandType.QUERY, name = "readCurrent", description = "Read the actual current")
    @Override
    public double readCurrent() {
        log.debug("KeithleyDevice executing readcurrent operation:");
        double curr = 0.0;
        if (isconnected) {
            try {
                if (n25.isOKTOTALK()) {
                    curr = n25.readCurrent();
                    last_curr = curr;
                } else {
                    System.out.print("x"); // jus to show that it is waiting
                    curr = last_curr;
                }
            } catch (DriverException e) {
                log.error("Keithley driver failed to retrieve the current measurement!");
            }
        }
        return curr;
    }

    /**
     * Inferred only from the driver's OK-to-talk flag and always false while unconnected.
     */
    @Command(type = Command.CommandType.QUERY, name = "isAccumInProgress", description = "Are the current readings being accumulated")
    @Override
    public boolean isAccumInProgress() {
        log.debug("checking is accumulation in progress");
        boolean inProgress = false;
        if (isconnected) {
            inProgress = !n25.isOKTOTALK();
        }
        return inProgress;
    }

    @Command(name = "setCurrentLimit", description = "Set the soft current limit")
    @Override
    public void setCurrentLimit(@Argument(name = "value", description = "Current limit to set") double value) {
        if (isconnected) {
            try {
                n25.setCurrentLimit(value);
            } catch (DriverException ex) {
                log.error("Keithley driver failed to set the current limit! " + ex);
            }
        }
    }

    /**
     * A failed read yields "Current limit = 0.0".
     */
    @Command(type = Command.CommandType.QUERY, name = "showcurrlim", description = "Show the soft current limit")
    @Override
    public String getCurrentLimit() {
        double cur_lim = 0.;
        try {
            cur_lim = n25.getCurrentLimit();
        } catch (DriverException ex) {
            log.error("Keithley driver failed to get the current limit! " + ex);
        }
        return "Current limit = " + cur_lim;
    }

    @Command(name = "setRate", description = "sets the read rate in plc")
    @Override
    public void setRate(@Argument(name = "rate", description = "number of PLC") double rate) {
        try {
            if (isconnected) {
                n25.setRate(rate);
            }
        } catch (DriverException e) {
            log.error("Keithley driver failed to set the read rate!" + e);
        }
    }

    /**
     * These averaging calls skip the connection check and let DriverException propagate.
     */
    @Command(name = "setAvgOn", description = "Control whether the averaging is on")
    @Override
    public void setAvgOn(boolean doAvg) throws DriverException {
        n25.setDo_avg(doAvg);
    }

    @Command(name = "setNAvg", description = "Controls have many samples to average over")
    @Override
    public void setNAvg(int nAvg) throws DriverException {
        n25.setnAvg(nAvg);
    }

    @Command(name = "getAvgState", description = "true = averaging on")
    @Override
    public String getAvgState() throws DriverException {
        return n25.isDo_avg();
    }

    /**
     * Only state 1 turns the output on, and any other value turns it off. It uses the same OK/OFF
     * gate as setVoltage and leaves kstate unchanged.
     */
    @Command(name = "setOutput", description = "Turn output on or off. 1 ==> ON")
    @Override
    public void setOutput(@Argument(name = "state", description = "Output state: on or off") int state) {

        try {
            if (kstate.equals(TSState.pwrstates.OK) || kstate.equals(TSState.pwrstates.OFF)) {
                if (isconnected) {
                    n25.setOutput((state == 1));
                }
            } else {
                log.error("Unable to set output because state = " + kstate.toString());
            }
        } catch (DriverException e) {
            log.error("Keithley driver failed to set the output state!");
        }
    }

    /**
     * Returns false when the driver read fails, the same as a real off state.
     */
    @Command(type = Command.CommandType.QUERY, name = "showoutput", description = "Show the output state")
    @Override
    public boolean showOutput() {
        boolean state = false;
        try {
            state = n25.getOutput();
        } catch (DriverException e) {
            log.error("Keithley driver failed to read output state!");
        }
        return state;
    }

    /**
     * Joins the values with ", ", so {1.5, 2.0, 3.0} gives "1.5, 2.0, 3.0". The array needs at
     * least one element, or values[0] throws.
     */
    public StringBuilder getString(double[] values) {

        StringBuilder text = new StringBuilder();
        text.append(values[0]);
        for (int j = 1; j < values.length; j++) {
            text.append(", ").append(values[j]);
        }

        return text;
    }

    private String getOnOff(boolean on) {
        return on ? "on" : "off";
    }

    @Command(name = "setTimeout", description = "set timeout for Keithley SCPI communication")
    @Override
    public void setTimeout(@Argument(name = "nsec", description = "length of timeout in seconds") double nsec) {
        try {
            n25.setTimeout(nsec);
        } catch (DriverException ex) {
            log.error("Failed to set keithley scpi timeout:" + ex);
        }
    }

    /**
     * Looks up the type without regard to case and reports unknown or unsupported types through
     * MonitorLogUtils. It returns {type code, 0}; for example, "volts" gives {1, 0}.
     */
    protected int[] checkChannel(String name, int hwChan, String type, String subtype)
            throws Exception {

        Integer iType = typeMap.get(type.toUpperCase());
        if (iType == null) {
            MonitorLogUtils.reportError(log, name, "type", type);
        } else if (iType != 1 && iType != 2) {
            // only voltage (1) and current (2) channels are supported
            MonitorLogUtils.reportError(log, name, "Wrong channel type specified! type = ", type);
        }

        return new int[]{iType, 0};
    }

    /**
     * Does no device setup; it only logs voltage and current channels.
     */
    protected void initChannel(int chan, int type, int subtype) {
        try {
            if (type == 1) {
                log.debug("setting channel online - chan=" + chan);
            }
            if (type == 2) {
                log.debug("setting channel online - chan=" + chan);
            }
        } catch (Exception e) {
            log.error("Error configuring channel type " + type + ": " + e);
        }
    }

    /**
     * After the driver reset it also clears the driver's trip flag.
     */
    @Override
    @Command(name = "reset", description = "reset trips etc...")
    public void reset() {
        // A TRIPPED device is never reset here and needs the subsystem resetTrip command; it stays
        // TRIPPED. Otherwise the state then ends as OFF.
        if (!kstate.equals(TSState.pwrstates.TRIPPED)) {
            if (isconnected) {
                try {
                    n25.reset();
                    log.info("Keithley reset performed.");
                    n25.setTrip(false);
                    log.info("reset trip, if there was one");
                } catch (Exception ex) {
                    log.error("failed attemp to reset device:" + ex);
                }
            }
            // Set even when the device is unconnected or the reset failed.
            kstate = TSState.pwrstates.OFF;
        } else {
            log.error("Unable to set output because state = " + kstate.toString() + "MUST USE SUBSYSTEM resetTrip COMMAND TO RECOVER");
        }
    }

    /**
     * Works like reset but calls the driver's soft reset, and likewise ends in OFF unless TRIPPED.
     */
    @Override
    @Command(name = "softReset", description = "soft reset etc...")
    public void softReset() {
        if (!kstate.equals(TSState.pwrstates.TRIPPED)) {
            if (isconnected) {
                try {
                    n25.softReset();
                    log.info("Keithley soft reset performed.");
                    n25.setTrip(false);
                } catch (Exception ex) {
                    log.error("failed attemp to reset device:" + ex);
                }
            }
            kstate = TSState.pwrstates.OFF;
        } else {
            log.error("Unable to set output because state = " + kstate.toString() + "MUST USE SUBSYSTEM resetTrip COMMAND TO RECOVER");
        }
    }

    /**
     * Type 1 reads voltage and type 2 reads current; any other type gives 0.0.
     */
    @Override
    protected double readChannel(int chan, int type) {
        double value = 0.;
        log.debug("KeithleyDevice readChannel called! " + "chan=" + chan + " type=" + type);
        try {
            if (type == 1) {
                value = readVoltage();
            }
            if (type == 2) {
                value = readCurrent();
            }
            // out-of-range readings are reported as NaN
            if (value < -998. || value > 9.8E36) {
                value = Double.NaN;
            }
        } catch (Exception e) {
            log.debug("Error reading channel type " + type + ": " + e);
        }
        return value;
    }

    /**
     * cfgstate is used directly as the array index with no range check.
     */
    @Override
    @Command(name = "setrunbias", description = "Sets the bias value for acquisition")
    public void setRunBias(double runBias, int cfgstate) {
        this.runBias[cfgstate] = runBias;
    }

    @Override
    @Command(type = Command.CommandType.QUERY, name = "getRunBias", description = "Returns the bias value for acquisition")
    public double getRunBias(int cfgstate) {
        return runBias[cfgstate];
    }

    @Override
    @Command(name = "abort", description = "abort or clear abort for any long operation")
    public void setAbort(boolean state) {
        n25.setAbort(state);
    }

    /**
     * istate must be a valid pwrstates ordinal or values()[istate] throws. Choosing TRIPPED also
     * sets the driver trip flag, and only reset or softReset clears that flag.
     */
    @Override
    @Command(name = "setstate", description = "set keithley device status")
    public void setState(int istate) {
        if (istate == TSState.pwrstates.TRIPPED.ordinal()) {
            n25.setTrip(true);
        }
        kstate = TSState.pwrstates.values()[istate];
    }

    @Override
    @Command(type = Command.CommandType.QUERY, name = "getState", description = "get keithley device status")
    public int getState() {
        return kstate.ordinal();
    }

    /**
     * @return the doPDPlot
     */
    public boolean isDoPDPlot() {
        return doPDPlot;
    }

    /**
     * @param doPDPlot the doPDPlot to set
     */
    @Override
    @Command(description = "set whether PD plots are produced")
    public void setDoPDPlot(@Argument(description = "true for do plots") boolean doPDPlot) {
        // Controls whether readBuffer builds and publishes a current-versus-time plot.
        this.doPDPlot = doPDPlot;
    }

    /**
     * Writes the string to the device as given; driver errors are logged, not thrown.
     */
    @Override
    @Command(name = "send", description = "write a string to the device")
    public void send(String str) {
        try {
            System.out.println("Sending command: " + str);
            n25.writeKthly(str);
        } catch (DriverException e) {
            log.error(e);
        }
    }

    /**
     * The two parts are joined with one space, so "CMD" and "1" are sent as "CMD 1".
     */
    @Override
    @Command(name = "send", description = "write a string to the device")
    public void send(String str1, String str2) {
        try {
            String line = str1 + " " + str2;
            System.out.println("Sending command: " + line);
            n25.writeKthly(line);
        } catch (DriverException e) {
            log.error(e);
        }
    }

    /**
     * Returns the device response, or an empty string when the driver call fails.
     */
    @Override
    @Command(name = "query", description = "write a command and read response")
    public String query(String str) {
        String rtstr = "";
        try {
            System.out.println("Sending command: " + str);
            rtstr = n25.readStringKthly(str);
        } catch (DriverException e) {
            log.error(e);
        }
        return rtstr;
    }

    /**
     * Joins the two parts with one space before querying, as the two-argument send does.
     */
    @Override
    @Command(name = "query", description = "write a command and read response")
    public String query(String str1, String str2) {
        String rtstr = "";
        try {
            String line = str1 + " " + str2;
            System.out.println("Sending command: " + line);
            rtstr = n25.readStringKthly(line);
        } catch (DriverException e) {
            log.error(e);
        }
        return rtstr;
    }
}
