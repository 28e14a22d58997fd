/*
 * Sets up and drives a filter wheel as a monitored device. initDevice checks the configuration and
 * registers the wheel state. initialize then opens the port, writes the position count, speed,
 * sensor and trigger settings, and reads back and publishes the current position. setPosition and
 * setNamedPosition move the wheel and go through publishPosition. That method updates the agent
 * state and puts the filter name on the status bus under name/filterName, the same path that
 * getDataProviderInfos declares. Channels map integer keys to driver command names so that
 * readChannel can query them.
 */
package org.galvirio.ccs.subsystem.teststand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.galvirio.ccs.Agent;
import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.data.DataProviderInfo;
import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.command.annotations.Argument;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.command.annotations.Command.CommandType;
import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.commons.annotations.ConfigurationParameterChanger;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.drivers.commons.DriverTimeoutException;
import org.galvirio.ccs.drivers.thorlabs.ThorlabsFW;
import org.galvirio.ccs.monitor.Device;
import org.galvirio.ccs.services.AgentStateService;
import org.galvirio.ccs.services.HasDataProviderInfos;
import org.galvirio.ccs.subsystem.common.ErrorUtils;
import org.galvirio.ccs.subsystem.teststand.states.ThorlabsFWState;

/**
 * Subsystem agent device for Thorlabs filter wheel.
 *
 */
public class ThorlabsFWDevice extends Device implements HasDataProviderInfos {

    /**
     * The one driver instance, opened in initialize and closed in close; every query and setting
     * in this class goes through it.
     */
    private final ThorlabsFW fwheel = new ThorlabsFW();
    /**
     * Used as the timeout of the setPosition and setNamedPosition commands.
     */
    private final int maxTime = 11;
    @LookupField(strategy = LookupField.Strategy.TREE)
    protected AgentStateService stateService;
    @LookupField(strategy = LookupField.Strategy.TOP)
    private Agent agent;
    private static final Logger LOG = Logger.getLogger(ThorlabsFWDevice.class.getName());
    /**
     * Filled by checkChannel with key to driver command name; readChannel looks it up with its
     * type argument.
     */
    private Map<Integer, String> chanMap = new HashMap<>();
    /**
     * Reset to 0 in initDevice and incremented before each channel is stored, so the first channel
     * gets key 1.
     */
    private Integer chanKey;

    @ConfigurationParameter(isFinal = true, description = "port Id")
    protected volatile String devcId;
    @ConfigurationParameter(isFinal = true, description = "6 or 12 for filter-wheel size")
    protected volatile Integer fwsize;
    /**
     * Entry i is the name of wheel position i+1, so position 1 maps to filterNames.get(0).
     */
    @ConfigurationParameter(isFinal = true, maxLength = 12, description = "List of filter names")
    protected volatile List<String> filterNames;
    /**
     * Both modes are sent to the driver as 1 for true and 0 for false, at initialize and on an
     * online change.
     */
    @ConfigurationParameter(description = "<false|true> for <low|high> speed of motion")
    protected volatile Boolean speedMode;
    @ConfigurationParameter(description = "<false|true> for sensors <inactive|active> when wheel idle")
    protected volatile Boolean sensorMode;

    private final int trigModeVal = 1;       //  set property to trigger-out at completion of motion

    @Override
    protected void initDevice() {
        // Registered before initialize runs, so the updateAgentComponentState call in
        // publishPosition refers to a registered state class.
        stateService.registerState(ThorlabsFWState.class, "Filter Wheel State", this);
        chanKey = 0;
        if (devcId == null) {
            ErrorUtils.reportConfigError(LOG, name, "devcId", "is missing");
        }
        // Built even when devcId is missing, in which case the text shows "(null)".
        fullName = "ThorlabsFW " + name + " (" + devcId + ")";
        if (fwsize == null) {
            ErrorUtils.reportConfigError(LOG, name, "fwsize", "is missing");
        }
        if (filterNames == null) {
            ErrorUtils.reportConfigError(LOG, name, "filterNames", "is missing");
        }
        // The list must have one name per position; for example fwsize 6 with five names is
        // reported here.
        if (filterNames.size() != fwsize) {
            ErrorUtils.reportConfigError(LOG, name, "filterNames", "has size " + filterNames.size() + ", != fwsize " + fwsize);
        }
        if (speedMode == null) {
            ErrorUtils.reportConfigError(LOG, name, "speedMode", "is missing");
        }
        if (sensorMode == null) {
            ErrorUtils.reportConfigError(LOG, name, "sensorMode", "is missing");
        }
    }

    @Override
    protected void initialize() {
        // this is called at DAQ/device startup
        try {
            fwheel.open(devcId);
            // The Boolean fields are unboxed here, so they rely on initDevice having found them
            // set.
            int speedModeVal = (speedMode ? 1 : 0);       //  high speed?
            int sensorModeVal = (sensorMode ? 1 : 0);    //  sensors turn off when wheel idle?
            // The position count is written before the other settings, and the position is only
            // read after all of them are applied.
            fwheel.setFW(ThorlabsFW.CmndFW.POSITION_COUNT, fwsize);
            fwheel.setFW(ThorlabsFW.CmndFW.SPEED_MODE, speedModeVal);
            fwheel.setFW(ThorlabsFW.CmndFW.SENSOR_MODE, sensorModeVal);
            fwheel.setFW(ThorlabsFW.CmndFW.TRIGGER_MODE, trigModeVal);
            // The driver reply is parsed as a 1-based position; publishPosition uses it to index
            // filterNames.
            int fwpos = Integer.parseInt(fwheel.queryFW(ThorlabsFW.CmndFW.POSITION));
            publishPosition(fwpos);
            initSensors();
            LOG.info("\n Connected to " + fullName);
            LOG.info("Starting filter wheel position for ThorlabsFW " + name + " = " + fwpos + " of " + fwsize);
            setOnline(true);
        } catch (DriverException e) {
            // inited is still false only on the first attempt, so the severe message appears once
            // and later failed retries just close the port.
            if (!inited) {
                LOG.severe("Error connecting to or initializing " + fullName + ": " + e);
            }
            close();
        }
        // Set whether or not the connection succeeded.
        inited = true;
    }

    @Override
    protected void close() {
        // this is called if there is a problem with the device, so needs to close it down
        try {
            // Driver errors are swallowed so that the failure path in initialize can always
            // finish.
            fwheel.close();
        } catch (DriverException e) {
            // don't care at this point
        }
    }

    @Override
    public List<DataProviderInfo> getDataProviderInfos() {
        List<DataProviderInfo> data = new ArrayList<DataProviderInfo>();
        // Must match the key built in publishPosition so that trending picks up the published
        // name.
        String path = name + "/filterName";
        Map attributes = new HashMap();
        attributes.put(DataProviderInfo.Attribute.UNITS, "unitless");
        DataProviderInfo dataProviderInfo = new DataProviderInfo(path, DataProviderInfo.Type.TRENDING, path, attributes);
        data.add(dataProviderInfo);
        return data;
    }

    // publishes the current filter position; read errors are ignored
    public void publishDataProviderCurrentData(AgentInfo... agents) {
        try {
            // Reads the position from the device rather than reusing the last published one.
            int currentPosition = getPosition();
            publishPosition(currentPosition);
        } catch (DriverException e) {
            // just don't bother for now
        }
    }

    @ConfigurationParameterChanger(propertyName = "speedMode")
    public void setSpeedMode(Boolean mode) throws DriverException {
        // When online, the device is written before the field, so a failed write leaves speedMode
        // unchanged; null is rejected.
        if (isOnline()) {
            if (mode == null) {
                throw new IllegalArgumentException(name + ": improper value for speedMode, not changed");
            }
            LOG.info(name + "config. change request: set SPEED_MODE = " + mode);
            int speedModeVal = (mode ? 1 : 0);
            fwheel.setFW(ThorlabsFW.CmndFW.SPEED_MODE, speedModeVal);
            speedMode = mode;
        } else if (mode != null) {
            speedMode = mode;
        }
    }

    @ConfigurationParameterChanger(propertyName = "sensorMode")
    public void setSensorMode(Boolean mode) throws DriverException {
        // Same rule as setSpeedMode: device first, then the field, and offline changes wait for
        // initialize.
        if (isOnline()) {
            if (mode == null) {
                throw new IllegalArgumentException(name + ": improper value for sensorMode, not changed");
            }
            LOG.info(name + "config. change request: set SENSOR_MODE = " + mode);
            int sensorModeVal = (mode ? 1 : 0);
            fwheel.setFW(ThorlabsFW.CmndFW.SENSOR_MODE, sensorModeVal);
            sensorMode = mode;
        } else if (mode != null) {
            sensorMode = mode;
        }
    }

    @Command(type = CommandType.QUERY, name = "listFilters", description = "List filter names by position")
    public String listFilters() {
        String flist = name + " contains " + fwsize + " filters.  Names:";
        // Lines are numbered from 1; for example position 3 named "red" becomes "\n   3  red".
        for (int i = 0; i < Math.max(filterNames.size(), fwsize); i++) {
            flist += String.format("\n  %2d  ", i + 1) + filterNames.get(i);
        }
        return flist;
    }

    @Command(type = CommandType.ACTION, name = "setPosition", description = "Set filter wheel position", timeout = maxTime)
    public void setPosition(@Argument(name = "<int>", description = "New position, 1 to maximum") int value) throws DriverException {
        // The requested value is published as it is, not read back from the wheel.
        fwheel.setFW(ThorlabsFW.CmndFW.POSITION, value);
        publishPosition(value);
    }

    @Command(type = CommandType.ACTION, name = "setNamedPosition", description = "Set filter wheel to named position", timeout = maxTime)
    public void setNamedPosition(@Argument(name = "<String>", description = "Name of new position") String posName) throws DriverException {
        // indexOf gives -1 for an unknown name, so fwpos becomes 0 and takes the error branch; for
        // names [A, B, C], "B" gives 2.
        int fwpos = filterNames.indexOf(posName) + 1;
        LOG.info(name + "Position requested " + posName + " (" + fwpos + ")");
        if (fwpos > 0) {
            setPosition(fwpos);
        } else {
            LOG.severe(name + ":  " + posName + " not a valid filter name");
            throw new IllegalArgumentException(name + ":  " + posName + " not a valid filter name");
        }
    }

    //   updates the state label and the monitored filter name (for publishing).
    private void publishPosition(int fwpos) {
        // The state enum is chosen from the 1-based position number.
        stateService.updateAgentComponentState(this, ThorlabsFWState.getEnum(fwpos));
        // Converts the 1-based position to a list index; position 1 gives filterNames.get(0).
        String fname = filterNames.get(fwpos - 1);
        KeyValueData kvd = new KeyValueData(name + "/filterName", fname);
        agent.publishSubsystemDataOnStatusBus(kvd);
        LOG.info(name + " position set to filter " + fwpos + " (" + fname + ")");
    }

    @Override
    protected int[] checkChannel(String chName, int hwChan, String type, String subtype) throws Exception {
        try {
            // valueOf checks that the channel type names a driver command; an unknown type is
            // reported and the channel is still stored.
            ThorlabsFW.CmndFW.valueOf(type);
        } catch (IllegalArgumentException e) {
            ErrorUtils.reportChannelError(LOG, chName, "type", type);
        }
        chanKey++;
        chanMap.put(chanKey, type);
        return new int[]{chanKey, 0};
    }

    @Override
    protected double readChannel(int hwChan, int type) {
        // The base-class value is kept as the result if the query below fails.
        double value = super.readChannel(hwChan, type);
        String chanName = chanMap.get(type);
        try {
            value = Integer.parseInt(fwheel.queryFW(ThorlabsFW.CmndFW.valueOf(chanName)));
        } catch (DriverTimeoutException et) {
            LOG.severe(name + " timeout reading " + chanName + ": " + et);
            // Only a timeout takes the device offline; other driver errors are logged and return
            // the fallback value.
            setOnline(false);
        } catch (DriverException e) {
            LOG.severe(name + " exception reading data " + chanName + ": " + e);
        }
        return value;
    }

    @Command(type = CommandType.QUERY, name = "getPosition", description = "Read filter wheel position")
    public int getPosition() throws DriverException {
        return Integer.parseInt(fwheel.queryFW(ThorlabsFW.CmndFW.POSITION));
    }

    @Command(type = CommandType.QUERY, name = "getNamedPosition", description = "Get name of current filter")
    public String getNamedPosition() throws DriverException {
        // Position 2 gives filterNames.get(1).
        return filterNames.get(getPosition() - 1);
    }

    @Command(type = CommandType.QUERY, name = "readAll", description = "Read all filter-wheel controller settings and data")
    public String readAll() {
        String table = "Read all filter wheel settings and data\n\n";
        // Every driver command is queried in turn; a failing query puts its error message in the
        // table and the loop goes on.
        for (ThorlabsFW.CmndFW com : ThorlabsFW.CmndFW.values()) {
            table += String.format("\n   %-22s", com);
            try {
                table += fwheel.queryFW(com);
            } catch (DriverException ex) {
                table += ex.getMessage();
            }

        }
        table += ("\n");
        return table;
    }
}
