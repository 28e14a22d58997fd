/*
 * Monitors an APC UPS over a telnet session. initialize opens the session with the node name and
 * the default credentials, and the monitor framework then reads eight fixed channels through
 * readChannel, which maps each channel id to one UPS query. A failed query takes the device
 * offline. kstate becomes OK after a successful connect and NOTCONFIGURED after close. getStatus
 * and getRemTime run two of the same queries as commands and rethrow any driver error to the
 * caller.
 */
package org.galvirio.ccs.subsystem.teststand;

import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.drivers.apcpdu.AP9630UPS;
import org.galvirio.ccs.drivers.ascii.Session;
import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.monitor.Device;
import org.galvirio.ccs.monitor.MonitorLogUtils;
import org.galvirio.ccs.subsystem.teststand.data.TSState;
import org.galvirio.ccs.utilities.logging.Logger;

 /**
 * Device to interface with an APC UPS.
 */
public class AP9630UPSDevice extends Device {   
    
    /**
     * Hardware channel ids. checkChannel accepts only 0 through NUM_CHANNELS - 1, and readChannel
     * switches on these values.
     */
    public static final int CHAN_OUT_VOLTAGE = 0;
    public static final int CHAN_OUT_CURRENT = 1;
    public static final int CHAN_OUT_POWER = 2;
    public static final int CHAN_BATT_TEMP = 3;
    public static final int CHAN_BATT_VOLTAGE = 4;
    public static final int CHAN_BATT_CHARGE = 5;
    public static final int CHAN_STATUS = 6;
    public static final int CHAN_REM_TIME = 7;
   
    public static final int NUM_CHANNELS = 8;
    
    /**
     * Host name for the telnet open; initDevice reports a configuration error when it is null.
     */
    String node;    
    /**
     * Default credentials passed to the telnet open.
     */
    String user = "apc";
    String passwd = "apc";
    
    final Logger sLog = Logger.getLogger(getClass().getPackage().getName());
    
    private final AP9630UPS ups = new AP9630UPS();
    
    /** 
     * UPS power state
     */
    TSState.pwrstates kstate = TSState.pwrstates.NOTCONFIGURED;
    
       
    protected void initDevice() {
                
        if(node==null) MonitorLogUtils.reportConfigError(sLog, name, "node", "is not specified");

        fullName = "AP9630 UPS ("+node+")";
    }
    
        
    protected void initialize() {
        try {
            ups.open(Session.ConnType.TELNET, node, user, passwd);
            initSensors();
            setOnline(true);
            kstate = TSState.pwrstates.OK;
            sLog.info("Connected to "+fullName);
        }
        catch (DriverException e) {
            // The connection error is logged only on the first attempt. inited is set true whether
            // or not the open succeeded, so later retries fail quietly.
            if(!inited) sLog.error("Error connecting to "+fullName+": "+e);
            // Closing after a failed open resets kstate to NOTCONFIGURED.
            close();
        }
        inited = true;
    }
    
    
    protected void close() {
        // Errors from closing are ignored, so a failing close still resets kstate.
        try { ups.close(); } catch (DriverException e) {}
        kstate = TSState.pwrstates.NOTCONFIGURED;
    }
    
    
    protected int[] checkChannel(String name, int id, String pvtype, String stype) throws Exception {
        // Only the id is validated. Type and subtype are both returned as 0 because readChannel
        // picks the query by id alone.
        if(id < 0 || id >= NUM_CHANNELS) MonitorLogUtils.reportError(sLog, name, "hardware channel", id);
        return new int[] {0, 0};
    }
    
    
    protected void initChannel(String name, int id, int hwChan, int type, int subtype) {
    }
    
    
    @Override
    protected double readChannel(int id, int pvtype) {
        // An id that matches none of the cases below leaves the value at 0.
        double value = 0;
        
        try {
            switch(id) {
                case CHAN_OUT_VOLTAGE:
                    value = ups.getOutputVoltage();
                    break;
                case CHAN_OUT_CURRENT:
                    value = ups.getOutputCurrent();
                    break;
                case CHAN_OUT_POWER:
                    value = ups.getOutputPower();
                    break;
                case CHAN_BATT_TEMP:
                    value = ups.getTemperature();
                    break;
                case CHAN_BATT_VOLTAGE:
                    value = ups.getBatteryVoltage();
                    break;
                case CHAN_BATT_CHARGE:
                    value = ups.getBatteryCharge();
                    break;
                case CHAN_STATUS:
                    value = ups.getStatus();
                    break;
                case CHAN_REM_TIME:
                    value = ups.getRunTime();
                    break;
                
            }
        }        
        catch (DriverException e) {
            sLog.error("Error reading UPS channel: "+e);
            // A failed query returns 0 and marks the device offline until it is brought online
            // again.
            setOnline(false);
        }
        return value;
    }
    
    
    @Command(name = "getStatus", description = "Get the UPS status")
    public int getStatus() throws DriverException {
        try {
            return ups.getStatus();
        }
        catch (DriverException e) {
            log.error("Error getting UPS status: "+e);
            throw e;
        }
    }
    
    
    @Command(name = "getRemTime", description = "Get the UPS remaining time")
    public int getRemTime() throws DriverException {
        try {
            return ups.getRunTime();
        } 
        catch (DriverException e) {
            log.error("Error getting UPS remaining time: "+e);
            throw e;
        }
    }
    
    
    @Override
    @Command(name = "disable", description = "Disable the connection to the UPS")
    public void disable() {
        super.disable();
        // Besides the base disable, the device is marked offline straight away.
        setOnline(false);
    }
    
    
    @Override
    @Command(name = "enable", description = "Enable the connection to the UPS")
    public void enable() {
        super.enable();
    }
}
