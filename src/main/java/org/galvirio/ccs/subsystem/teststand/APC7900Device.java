/*
 * Monitors and switches an APC7900 PDU over telnet. checkChannel collects the names of OUTLET
 * channels into the outlets list and packs each name's list index into the channel type.
 * initialize opens the session, fetches the PDU's outlet name-to-number map and sizes outNums.
 * initChannel then resolves each outlet name to its PDU number, and readChannel uses the packed
 * index to query that outlet. POWER channels read total power or current. The outlet commands look
 * names up in the same map, so after close they fail with an invalid-name error.
 */
package org.galvirio.ccs.subsystem.teststand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.galvirio.ccs.command.annotations.Argument;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.drivers.apcpdu.APC7900;
import org.galvirio.ccs.drivers.ascii.Session;
import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.monitor.Device;
import org.galvirio.ccs.monitor.MonitorLogUtils;
import org.galvirio.ccs.subsystem.teststand.data.TSState;
import org.galvirio.ccs.utilities.logging.Logger;

public class APC7900Device extends Device {
    
    public static final int TYPE_OUTLET = 0;
    public static final int TYPE_POWER = 1;
    
    public static final int CHAN_CURRENT = 0;
    public static final int CHAN_POWER   = 1;
    
    /**
     * Maps the upper-cased pvtype text to a channel type constant.
     */
    static final Map<String,Integer> typeMap = new HashMap<>();
    static {
        typeMap.put("OUTLET", TYPE_OUTLET);
        typeMap.put("POWER", TYPE_POWER);
    }
    
    String node;
    
    /**
     * Default credentials passed to the telnet open.
     */
    String user = "apc";
    String passwd = "apc";
    
    final Logger sLog = Logger.getLogger(getClass().getPackage().getName());
    
    private final APC7900 pdu = new APC7900();
    
    /**
     * Outlet names in the order their channels were checked. An entry's position is the index
     * packed into its channel type.
     */
    final List<String> outlets = new ArrayList<>();
    /**
     * PDU outlet number for each outlets index, filled by initChannel. It is sized in initialize,
     * so it has slots only for outlets checked before then.
     */
    int[] outNums;
    /**
     * Outlet name to PDU outlet number. It is replaced from the PDU on connect and cleared on
     * close.
     */
    Map<String, Integer> outNumMap = new HashMap<>();
    
    /** 
     * PDU power state (the same as AP7900)
     */
    TSState.pwrstates kstate = TSState.pwrstates.NOTCONFIGURED;
    
       
    protected void initDevice() {
                
        if(node==null) MonitorLogUtils.reportConfigError(sLog, name, "node", "is not specified");

        fullName = "APC7900 PDU ("+node+")";
    }
    
        
    protected void initialize() {
        try {
            pdu.open(Session.ConnType.TELNET, node, user, passwd);
            
            outNumMap = pdu.getOutletNumberMap();
            outNums = new int[outlets.size()];
            
            initSensors();
            setOnline(true);
            kstate = TSState.pwrstates.OK;
            sLog.info("Connected to "+fullName);
        }
        catch (DriverException e) {
            // As with the UPS, only the first failure is logged, and inited is set either way.
            if(!inited) sLog.error("Error connecting to "+fullName+": "+e);
            close();
        }
        inited = true;
    }
    
    protected void close() {
        try { pdu.close(); } catch (DriverException e) {}
        // Clearing the map makes getOutletNumber reject every name until the next connect.
        outNumMap.clear();
        kstate = TSState.pwrstates.NOTCONFIGURED;
    }
    
    
    /**
     * Outlet channels carry the outlet list index in the upper 16 bits of the type
     */
    protected int[] checkChannel(String name, int id, String pvtype, String stype) throws Exception {
        Integer iType = typeMap.get(pvtype.toUpperCase());
        int index = 0;
        if(iType == null) MonitorLogUtils.reportError(sLog, name, "channel type", pvtype);
        if(iType == TYPE_OUTLET) {
            // The index is the list position the new name is about to take, so the third outlet
            // gets index 2.
            index = outlets.size();
            outlets.add(stype);
        }
        else if(id != CHAN_CURRENT && id != CHAN_POWER) {
            // Non-outlet channels must use id CHAN_CURRENT or CHAN_POWER.
            MonitorLogUtils.reportError(sLog, name, "hardware channel", id);
        }
        // An outlet with index 2 packs to 0 | (2 << 16) = 131072; a POWER channel stays at 1.
        return new int[] {(iType | (index << 16)), 0};
    }
    
    
    protected void initChannel(String name, int id, int hwChan, int type, int subtype) {
        try {
            // The low 16 bits give the type and the shift recovers the index; 131072 gives type 0
            // and index 2.
            if((type & 0xFFFF) == TYPE_OUTLET) {
                int index = type >> 16;
                String outlet = outlets.get(index);
                Integer outNum = outNumMap.get(outlet);
                if(outNum == null) MonitorLogUtils.reportError(sLog, name, "outlet name", outlet);
                outNums[index] = outNum;
            }
        }
        catch (Exception e) {
            // Any exception while resolving the outlet, such as a name missing from the PDU map,
            // drops the channel.
            dropChannel(id);
        }
    }
    
    
    @Override
    protected double readChannel(int id, int pvtype) {
        double value = 0;
        
        switch(pvtype & 0xFFFF) {
            case TYPE_OUTLET:
                int outNum = outNums[pvtype >> 16];
                try {
                    // An outlet reads 1 when it is on and 0 when it is off.
                    value = pdu.isOutletOn(outNum) ? 1 : 0;
                }
                catch (DriverException e) {
                    sLog.error("Error getting outlet state: "+e);
                    // A failed query returns 0 and marks the device offline.
                    setOnline(false);
                }
                break;
            case TYPE_POWER:
                try {
                    // CHAN_POWER reads total power; any other id takes the first element of the
                    // current readings.
                    value = (id == CHAN_POWER) ? pdu.readPower() : pdu.readCurrent()[0];
                }
                catch (DriverException e) {
                    sLog.error("Error reading power/current value: "+e);
                    setOnline(false);
                }
                break;
        }
        return value;
    }
    
    
    @Override
    @Command(name = "disable", description = "Disable the connection to the PDU")
    public void disable() {
        super.disable();
        setOnline(false);
    }
    
    
    @Override
    @Command(name = "enable", description = "Enable the connection to the PDU")
    public void enable() {
        super.enable();
    }
    
    
    @Command(name = "getOutletNames", description = "Get the list of outlet names")
    public List<String> getOutletNames() {
        // Builds a new list, so changing it leaves the map untouched. The list is empty while the
        // device is not connected.
        return new ArrayList<>(outNumMap.keySet());
    }
    
    
    @Command(name = "getOutletOnStateMap", description = "Get the map of outlet on states")
    public Map<String,Boolean> getOutletOnStateMap() throws DriverException {
        return pdu.getOutletOnStateMap();
    }
    
    
    @Command(name = "outletOn", description = "Turn outlet on")
    public void outletOn(@Argument(name = "name", description = "Outlet name") String name)
        throws DriverException {
        
        // outletOn and outletOff use the driver's delayed calls, while the force commands use its
        // direct set calls.
        pdu.delayedOutletOn(getOutletNumber(name));
    }
    
    
    @Command(name = "outletOff", description = "Turn outlet off")
    public void outletOff(@Argument(name = "name", description = "Outlet name") String name)
        throws DriverException {
        
        pdu.delayedOutletOff(getOutletNumber(name));
    }
    
    
    @Command(name = "forceOutletOn", description = "Force outlet to turn on")
    public void forceOutletOn(@Argument(name = "name", description = "Outlet name") String name)
        throws DriverException {
        
        pdu.setOutletOn(getOutletNumber(name));
    }
    
    
    @Command(name = "forceOutletOff", description = "Force outlet to turn off")
    public void forceOutletOff(@Argument(name = "name", description = "Outlet name") String name)
        throws DriverException {
        
        pdu.setOutletOff(getOutletNumber(name));
    }
    
    
    @Command(name = "isOutletOn", description = "Get whether outlet is on")
    public boolean isOutletOn(@Argument(name = "name", description = "Outlet name") String name)
        throws DriverException {
        
        return pdu.isOutletOn(getOutletNumber(name));
    }
    
    
    int getOutletNumber(String name) throws DriverException {
        Integer outNum = outNumMap.get(name);
        // Unknown names fail with a DriverException, and so does every name after close.
        if(outNum == null) throw new DriverException("Invalid outlet name");
        return outNum;
    }
}
