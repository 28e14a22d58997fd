/*
 * Stands in for the UPS device without any connection. Initialization only builds the sensors and
 * goes online, and every channel read and status command returns a fixed value. Because initDevice
 * is overridden, no node needs to be configured.
 */
package org.galvirio.ccs.subsystem.teststand;

import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.subsystem.teststand.data.TSState;

public class AP9630UPSSimDevice extends AP9630UPSDevice {

    @Override
    protected void initDevice() {
        fullName = "Simulated AP9630 UPS";
    }
    
    
    @Override
    protected void initialize() {
        // No session is opened; the inherited ups driver object is never used here.
        initSensors();
        setOnline(true);
        kstate = TSState.pwrstates.OK;
        sLog.info("Connected to "+fullName);
        inited = true;
    }
    
    
    @Override
    protected void close() {
        kstate = TSState.pwrstates.NOTCONFIGURED;
    }
    
    
    @Override
    protected int[] checkChannel(String name, int id, String pvtype, String stype) throws Exception {
        // Unlike the parent, the id is not range-checked; an unknown id reads as 0 below.
        return new int[] {0, 0};
    }
    
    
    @Override
    protected void initChannel(String name, int id, int hwChan, int type, int subtype) {
    }
    
    
    @Override
    protected double readChannel(int id, int pvtype) {
        double value = 0;
        
        switch(id) {
            case CHAN_OUT_VOLTAGE:
                value = 111;
                break;
            case CHAN_OUT_CURRENT:
                value = 15;
                break;
            case CHAN_OUT_POWER:
                value = 1650;
                break;
            case CHAN_BATT_TEMP:
                value = 21;
                break;
            case CHAN_BATT_VOLTAGE:
                value = 100;
                break;
            case CHAN_BATT_CHARGE:
                value = 100;
                break;
            case CHAN_STATUS:
                value = 0;
                break;
            case CHAN_REM_TIME:
                value = 999;
                break;

        }
        return value;
    }
        
     
    @Override
    @Command(name = "getStatus", description = "Get the UPS status")
    public int getStatus() {
        // Matches the value readChannel gives for CHAN_STATUS.
        return 0;
    }
    
    
    @Override
    @Command(name = "getRemTime", description = "Get the UPS remaining time")
    public int getRemTime() {
        // Matches the value readChannel gives for CHAN_REM_TIME.
        return 999;
    }
}
