/*
 * Drives a single-channel shutter controller as a monitored device. initDevice checks the
 * configuration, and initialize opens the port and writes the output mode, internal trigger and
 * manual operating mode. openShutter and closeShutter run through the subsystem helper, with a
 * precondition on the current closed state. exposure switches to single mode with an open
 * duration, waits until the shutter is seen open, and stores the start time and duration.
 * waitForClosed uses the stored duration and polls until the shutter reports closed, so a call to
 * exposure must come before it. Channels map integer keys to controller command names for
 * readChannel.
 */
package org.galvirio.ccs.subsystem.teststand;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.command.annotations.Argument;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.command.annotations.Command.CommandType;
import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.commons.annotations.ConfigurationParameterChanger;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.drivers.commons.DriverTimeoutException;
import org.galvirio.ccs.drivers.thorlabs.ThorlabsSC10;
import org.galvirio.ccs.monitor.Device;
import org.galvirio.ccs.services.AgentStateService;
import org.galvirio.ccs.subsystem.common.ErrorUtils;

/**
 * Subsystem agent device for Thorlabs SC10 (single channel shutter controller).
 *
 */
public class ThorlabsSC10Device extends Device {

    /**
     * The one controller instance, opened in initialize and closed in close.
     */
    private final ThorlabsSC10 shutr = new ThorlabsSC10();
    @LookupField(strategy = LookupField.Strategy.TOP)
    private Subsystem subsys;
    @LookupField(strategy = LookupField.Strategy.TREE)
    protected AgentStateService stateService;
    private static final Logger LOG = Logger.getLogger(ThorlabsSC10Device.class.getName());
    private Map<Integer, String> chanMap = new HashMap<>();
    private Integer chanKey;
    /**
     * Set by exposure and cleared by waitForClosed; non-null means an exposure is waiting to be
     * closed.
     */
    private Duration exposureDuration;
    /**
     * Wall-clock time in ms at which the shutter was seen open, and -1 after waitForClosed
     * finishes.
     */
    private long startExposure;
    /**
     * Poll period of waitForShutterState.
     */
    private final Duration intervalCheckClosed = Duration.ofMillis(100L);

    @ConfigurationParameter(isFinal = true, description = "port Id")
    protected volatile String devcId;
    @ConfigurationParameter(isFinal = true, description = "<false|true> for output open/closed line to follow <shutter|controller> ")
    protected volatile Boolean outputMode;

    @Override
    protected void initDevice() {
        // Channel keys restart at 0, so the first channel checked gets key 1.
        chanKey = 0;
        if (devcId == null) {
            ErrorUtils.reportConfigError(LOG, name, "devcId", "is missing");
        }
        fullName = "ThorlabsSC10 " + name + " (" + devcId + ")";
        if (outputMode == null) {
            ErrorUtils.reportConfigError(LOG, name, "outputMode", "is missing");
        }
    }

    @Override
    protected void initialize() {
        // this is called at DAQ/device startup
        try {
            shutr.open(devcId);
            // The same internal trigger and manual mode that openShutter and closeShutter apply
            // again before enabling.
            ThorlabsSC10.TrigMode trgMode = ThorlabsSC10.TrigMode.INTERNAL;
            ThorlabsSC10.OpMode opMode = ThorlabsSC10.OpMode.MANUAL;
            int outputModeVal = (outputMode ? 1 : 0);    //  shutter or controller open/closed status
            shutr.setSC(ThorlabsSC10.CmndSC.TRIG_OUT_MODE, outputModeVal);
            shutr.setSC(ThorlabsSC10.CmndSC.TRIGGER_MODE, trgMode.getSetting());
            shutr.setSC(ThorlabsSC10.CmndSC.OPERATING_MODE, opMode.getSetting());
            // enable is sent only when the controller reports the shutter not closed.
            if (!isShutterClosed()) {
                shutr.enable();
            }
            initSensors();
            LOG.log(Level.INFO, "\n Connected to {0}", fullName);
            setOnline(true);
        } catch (DriverException e) {
            // The severe message is logged only on the first attempt, while inited is still false.
            if (!inited) {
                LOG.log(Level.SEVERE, "Error connecting to or initializing {0}: {1}", new Object[]{fullName, e});
            }
            close();
        }
        inited = true;
    }

    @Override
    protected void close() {
        // this is called if there is a problem with the device, so needs to close it down
        try {
            shutr.close();
        } catch (DriverException e) {
            // don't care at this point
        }
    }

    /**
     * Returns the current shutter state
     *
     * @return boolean true if closed or false if open
     *
     * @throws DriverException
     */
    public boolean isShutterClosed() throws DriverException {
        // A reply of "1" means closed; any other integer, such as "0", means open.
        return (Integer.parseInt(shutr.querySC(ThorlabsSC10.CmndSC.CLOSED)) == 1);
    }

    /**
     * Waits for a change in the shutter state to occur and returns when it is
     * detected
     *
     * @param open Specifies whether the shutter should open or close
     * @param timeout how long to wait for the state to change
     *
     * @throws TimeoutException if the state has not changed within the timeout
     * @throws DriverException if communication with the device fails
     *
     * @return the time taken to do the full operation
     */
    private long waitForShutterState(boolean open, Duration timeout) throws TimeoutException, DriverException {
        // Both the deadline and the returned elapsed time use this start time.
        long start = System.currentTimeMillis();
        long timeoutTime = start + timeout.toMillis();
        do {
            // With open true this returns once closed is false, and with open false once closed is
            // true.
            if ((isShutterClosed()) != open) {
                return (System.currentTimeMillis() - start);
            }
            try {
                // With the 5 s timeout that exposure uses, this gives about 50 polls at 100 ms.
                Thread.sleep(intervalCheckClosed.toMillis());
            } catch (InterruptedException ex) {
                // An interrupt is turned into an unchecked exception, so the caller gets neither a
                // timeout nor an elapsed time.
                throw new RuntimeException("Unexpected interrupt while waiting for Thorlabs shutter state ", ex);
            }
        } while (System.currentTimeMillis() <= timeoutTime);
        throw new TimeoutException(name + " wait for shutter to " + (open ? "open" : "close") + " timed out");
    }

    @ConfigurationParameterChanger(propertyName = "outputMode")
    public void setOutputMode(Boolean mode) throws DriverException {
        // When online, a null value is rejected and the field changes only after the controller
        // accepts the write; when offline, a non-null value is just stored.
        if (isOnline()) {
            if (mode == null) {
                throw new IllegalArgumentException(name + ": improper value for outputMode, not changed");
            }
            LOG.log(Level.INFO, "{0}config. change request: set TRIG_OUT_MODE = {1}", new Object[]{name, mode});
            int outputModeVal = (mode ? 1 : 0);
            shutr.setSC(ThorlabsSC10.CmndSC.TRIG_OUT_MODE, outputModeVal);
            outputMode = mode;
        } else if (mode != null) {
            outputMode = mode;
        }
    }

    /**
     * Opens the shutter if it is currently closed
     *
     * @throws DriverException
     */
    @Command(type = CommandType.ACTION, name = "openShutter", description = "Open shutter", autoAck = false)
    public void openShutter() throws DriverException {
        // The precondition reads the state when the command is called; the action runs only if the
        // shutter is closed.
        subsys.helper()
                .precondition(isShutterClosed(), name + "shutter already open")
                .action(() -> {
                    // Resets trigger and manual mode first, because exposure leaves the controller
                    // in single mode.
                    shutr.setSC(ThorlabsSC10.CmndSC.TRIGGER_MODE, ThorlabsSC10.TrigMode.INTERNAL.getSetting());
                    shutr.setSC(ThorlabsSC10.CmndSC.OPERATING_MODE, ThorlabsSC10.OpMode.MANUAL.getSetting());
                    shutr.enable();
                    LOG.log(Level.INFO, "{0} opened", name);
                });
    }

    /**
     * Closes the shutter if it is currently open
     *
     * @throws DriverException
     */
    @Command(type = CommandType.ACTION, name = "closeShutter", description = "Close shutter", autoAck = false)
    public void closeShutter() throws DriverException {
        // Same sequence as openShutter; only the precondition differs, requiring the shutter to be
        // open.
        subsys.helper()
                .precondition(!isShutterClosed(), name + "shutter already closed")
                .action(() -> {
                    shutr.setSC(ThorlabsSC10.CmndSC.TRIGGER_MODE, ThorlabsSC10.TrigMode.INTERNAL.getSetting());
                    shutr.setSC(ThorlabsSC10.CmndSC.OPERATING_MODE, ThorlabsSC10.OpMode.MANUAL.getSetting());
                    shutr.enable();
                    LOG.log(Level.INFO, "{0} closed", name);
                });
    }

    /**
     * Opens the shutter for the specified duration, and returns when the
     * shutter is detected to be open
     *
     * @param duration how long to hold the shutter open
     *
     * @throws DriverException
     * @throws TimeoutException if the shutter is not detected to be open within
     * 5 seconds
     */
    @Command(type = CommandType.ACTION, name = "exposure", description = "Open shutter for specified time interval (ms)")
    public void exposure(@Argument(name = "<Duration>", description = "exposure duration") Duration duration)
            throws DriverException, TimeoutException {
        // Marks the request so that delta measures only the time spent configuring the controller.
        long requestExposure = System.currentTimeMillis();
        shutr.setSC(ThorlabsSC10.CmndSC.TRIGGER_MODE, ThorlabsSC10.TrigMode.INTERNAL.getSetting());
        // Single mode uses the open duration set next; for example a 2 s duration is sent as 2000.
        shutr.setSC(ThorlabsSC10.CmndSC.OPERATING_MODE, ThorlabsSC10.OpMode.SINGLE.getSetting());
        shutr.setSC(ThorlabsSC10.CmndSC.OPEN_DURATION, (int) duration.toMillis());
        shutr.enable();
        long delta = System.currentTimeMillis() - requestExposure;
        // Waits up to 5 s for the shutter to report open; a TimeoutException skips the lines
        // below, so exposureDuration keeps its old value.
        long waitTime = waitForShutterState(true, Duration.ofSeconds(5));
        // Taken after the open is seen, so the open time logged by waitForClosed leaves out
        // configuration and opening delays.
        startExposure = System.currentTimeMillis();
        // Logged at INFO when opening took under 500 ms, otherwise at WARNING.
        LOG.log(waitTime < 500.0 ? Level.INFO : Level.WARNING, "{0} requested exposure duration {1} (after {2} ms to configure device and an additional {3} ms to open)", new Object[]{name, duration, delta, waitTime});
        exposureDuration = duration;
    }

    @Command(type = CommandType.ACTION, name = "waitForClosed", description = "Returns when shutter is closed after exposure", autoAck=false)
    public void waitForClosed() throws TimeoutException {
        // Requires an exposure in progress and gives the helper 1500 ms beyond the exposure; for a
        // 2000 ms exposure that is 3500 ms, while the poll itself stops after 3000 ms.
        subsys.helper()
                .precondition(exposureDuration != null, name + ": No exposure in progress")
                .duration(exposureDuration != null ? exposureDuration.plusMillis(1500) : exposureDuration)
                .action(() -> {
                    // Copied for the log line, because the field is cleared next.
                    Duration expectedDuration = exposureDuration;
                    // Timeout 1 sec longer than requested exposure
                    Duration timeout = exposureDuration.plusMillis(1000);
                    // Cleared before waiting, so after a timeout a repeat call fails the
                    // precondition instead of waiting again.
                    exposureDuration = null;
                    waitForShutterState(false, timeout);
                    // The actual open time is measured from the moment exposure saw the shutter
                    // open.
                    LOG.log(Level.INFO, "{0} closed after requested duration {1}, actually open for {2} ms", new Object[]{name, expectedDuration, (System.currentTimeMillis() - startExposure)});
                    startExposure = -1;
                });
    }

    @Override
    protected int[] checkChannel(String chName, int hwChan, String type, String subtype) throws Exception {
        try {
            // valueOf checks that the channel type names a controller command; an unknown type is
            // reported and the channel is still stored.
            ThorlabsSC10.CmndSC.valueOf(type);
        } catch (IllegalArgumentException e) {
            ErrorUtils.reportChannelError(LOG, chName, "type", type);
        }
        chanKey++;
        chanMap.put(chanKey, type);
        return new int[]{
            chanKey, 0
        };
    }

    @Override
    protected double readChannel(int hwChan, int type) {
        // The base-class value is returned if the query fails.
        double value = super.readChannel(hwChan, type);
        String chanName = chanMap.get(type);
        try {
            value = Integer.parseInt(shutr.querySC(ThorlabsSC10.CmndSC.valueOf(chanName)));
        } catch (DriverTimeoutException et) {
            LOG.severe(name + " timeout reading " + chanName + ": " + et);
            // Only a timeout takes the device offline; other driver errors just log and keep the
            // fallback value.
            setOnline(false);
        } catch (DriverException e) {
            LOG.log(Level.SEVERE, "{0} exception reading data {1}: {2}", new Object[]{name, chanName, e});
        }
        return value;
    }

    @Command(type = CommandType.QUERY, name = "readAll", description = "Read all filter-wheel controller settings and data")
    public String readAll() {
        String table = "Read all shutter settings and data\n\n";
        // Every controller command is queried in turn; errors appear as message text in their row
        // and the loop goes on.
        for (ThorlabsSC10.CmndSC com : ThorlabsSC10.CmndSC.values()) {
            table += String.format("\n   %-22s", com);
            try {
                table += shutr.querySC(com);
            } catch (DriverException ex) {
                table += ex.getMessage();
            }

        }
        table += ("\n");
        return table;
    }
}
