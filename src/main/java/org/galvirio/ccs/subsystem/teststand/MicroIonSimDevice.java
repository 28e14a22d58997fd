package org.galvirio.ccs.subsystem.teststand;

import java.util.HashMap;
import java.util.Map;

import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.subsystem.teststand.data.TSConfig;

/**
 * Simulated MicroIon vacuum gauge device
 * 
 */
public class MicroIonSimDevice extends MicroIonDevice implements VacuumGaugeDevice {
    
    /**
     * Type names map to integer codes; "PRESSURE" and "PA" share the code -1, so both names select
     * the same reading.
     */
    private static final Map<String, Integer> typeMap = new HashMap<>();
    TSConfig cfg = new TSConfig();
    /**
     * Sized to hold one value per operating state, TSConfig.MAXSTATES entries in all.
     */
    private double[] runVac = new double[TSConfig.MAXSTATES];  
    
    static {
        typeMap.put("TEMP", 0);
        typeMap.put("VOLTS", 1);
        typeMap.put("CURR", 2);
        typeMap.put("PRESSURE", -1);
        typeMap.put("WAVELENGTH", 3);
        typeMap.put("PA", -1);
    }
    
    /**
     * None of the arguments is stored or used by the simulated gauge.
     */
    public MicroIonSimDevice(int itype, String host, int port, int addr) throws DriverException {
    }

    /**
     * Get whether the vacuum gauge is on; the simulated gauge is always on.
     *
     * @return true
     */
    @Override
    @Command(name = "isgaugeon", description = "returns whether the MicroIon device is active")
    public boolean isVacuumGaugeOn() {
        return true;
    }
    /**
     * Reads a simulated pressure from the ion gauge
     *
     * @return the pressure
     */
    @Override
    @Command(name = "readpressure", description = "returns the pressure read from the MicroIon device")
    public double readPressure() {
        // Math.random() lies in [0, 1), so the noise is never negative and stays below 1e-8. For
        // example, a run value of 1e-6 yields a reading from 1e-6 up to just under 1.01e-6.
        return getRunVac(1) + Math.random()*1.e-8; // small random noise on the run value
    }

    @Override
    protected void initialize() {
        // No hardware is contacted, so the device reports online as soon as it is initialized.
        this.setOnline(true);
        
    }
}
