/*
 * Keeps one run vacuum for each configuration state, set and read through shell commands, and
 * makes every monitor channel on this device read the gauge pressure.
 */
package org.galvirio.ccs.subsystem.teststand;

import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.monitor.Device;
import org.galvirio.ccs.subsystem.teststand.data.TSConfig;

/**
 * Device for a MicroIon vacuum gauge, holding the run vacuum of each configuration state.
 */
public abstract class MicroIonDevice extends Device implements VacuumGaugeDevice {

    /**
     * There is one slot for each TSConfig state, so cfgstate runs from 0 to MAXSTATES - 1. Any
     * other index throws ArrayIndexOutOfBoundsException in both the setter and the getter.
     */
    private final double runVac[] = new double[TSConfig.MAXSTATES];

    @Command(name = "setrunvac", description = "Sets the vacuum value for acquisition")
    public void setRunVac(double runVac, int cfgstate) {
        this.runVac[cfgstate] = runVac;
    }

    @Command(name = "getrunvac", description = "Returns the vacuum value for acquisition")
    public double getRunVac(int cfgstate) {
        return runVac[cfgstate];
    }

    @Override
    protected double readChannel(int chan, int type) {
        // The channel number and type are ignored, so every channel on this device gives the same
        // pressure reading.
        return readPressure();
    }
}
