/*
 * Simulates the APC7900 PDU in memory. Outlet numbers are assigned in the order that outlet
 * channels are checked, and each outlet's on state is one bit in onStates: bit n belongs to outlet
 * number n. The switching commands set or clear these bits and the readers test them, while POWER
 * channels return fixed values. No session is opened, and close only resets kstate, so the outlet
 * map outlives close.
 */
package org.galvirio.ccs.subsystem.teststand;

import java.util.HashMap;
import java.util.Map;

import org.galvirio.ccs.command.annotations.Argument;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.subsystem.teststand.data.TSState;

public class APC7900SimDevice extends APC7900Device {
    
    /**
     * Bit n is set while outlet number n is on; all outlets start off.
     */
    private int onStates = 0;
    
    @Override
    protected void initDevice() {
        // A fresh map for each initDevice, filled by checkChannel instead of by the PDU.
        outNumMap = new HashMap<>();
        fullName = "Simulated APC7900 PDU";
    }
    
    
    @Override
    protected void initialize() {
        // Sized from the outlets checked so far. The inherited initChannel then fills each slot
        // from outNumMap.
        outNums = new int[outlets.size()];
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
        int[] typeSubtype = super.checkChannel(name, id, pvtype, stype);
        if((typeSubtype[0] & 0xFFFF) == TYPE_OUTLET) {
            // The parent has already appended stype, so the number is the outlet's index plus one:
            // the first outlet gets 1 and the second gets 2.
            outNumMap.put(stype, outlets.size());
        }
        return typeSubtype;
    }
    
    
    @Override
    protected double readChannel(int id, int pvtype) {
        double value = 0;
        
        switch(pvtype & 0xFFFF) {
            case TYPE_OUTLET:
                int outNum = outNums[pvtype >> 16];
                // With onStates 4, outlet number 2 reads (4 >> 2) & 1 = 1, and outlet number 1
                // reads 0.
                value = (onStates >> outNum) & 0x1;
                break;
            case TYPE_POWER:
                value = (id == CHAN_POWER) ? 1650 : 15;
                break;
        }
        return value;
    }
    
    
    @Override
    @Command(name = "getOutletOnStateMap", description = "Get the map of outlet on states")
    public Map<String,Boolean> getOutletOnStateMap() throws DriverException {
        Map<String,Boolean> onStateMap = new HashMap<>();
        for(String oName : outNumMap.keySet()) {
            // Uses the same bit test as readChannel for every name in the map.
            onStateMap.put(oName, ((1 << outNumMap.get(oName)) & onStates) != 0);
        }
        return onStateMap;
    }
    
    
    @Override
    @Command(name = "outletOn", description = "Turn outlet on")
    public void outletOn(@Argument(name = "name", description = "Outlet name") String name)
        throws DriverException {
        
        // Turning on outlet number 2 ORs in 1 << 2 = 4; turning it on again changes nothing.
        onStates |= (1 << getOutletNumber(name));
    }
    
    
    @Override
    @Command(name = "outletOff", description = "Turn outlet off")
    public void outletOff(@Argument(name = "name", description = "Outlet name") String name)
        throws DriverException {
        
        // Clears only this outlet's bit and leaves the others as they were.
        onStates &= ~(1 << getOutletNumber(name));
    }
    
    
    @Override
    @Command(name = "forceOutletOn", description = "Force outlet to turn on")
    public void forceOutletOn(@Argument(name = "name", description = "Outlet name") String name)
        throws DriverException {
        
        // Forcing makes the same bit change as outletOn.
        outletOn(name);
    }
    
    
    @Override
    @Command(name = "forceOutletOff", description = "Force outlet to turn off")
    public void forceOutletOff(@Argument(name = "name", description = "Outlet name") String name)
        throws DriverException {
        
        outletOff(name);
    }
    
    
    @Override
    @Command(name = "isOutletOn", description = "Get whether outlet is on")
    public boolean isOutletOn(@Argument(name = "name", description = "Outlet name") String name)
        throws DriverException {
        
        return (onStates & (1 << getOutletNumber(name))) != 0;
    }
}
