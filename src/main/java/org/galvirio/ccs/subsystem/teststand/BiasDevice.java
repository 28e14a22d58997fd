/*
 * Declares what a bias voltage supply must offer: set, ramp and read its voltage, set its range
 * and current limit, switch and show its output, and keep one run bias for each configuration
 * state.
 */
package org.galvirio.ccs.subsystem.teststand;

/**
 * A generic interface to a bias voltage supply.
 */
public interface BiasDevice {

    public void setVoltageRange(double value);
    public void setVoltage(double value);
    public void setVoltageAcq(int cfgstate);
    public void rampVolts(double duration, double value);
    public void rampVolts(double duration, double value, int nsteps);
    public double getLastVoltage();
    public double readVoltage();
    public void setCurrentLimit(double value);
    public String getCurrentLimit();
    public void setOutput(int state);
    public boolean showOutput();
    public void setRunBias(double runBias, int cfgstate);
    public double getRunBias(int cfgstate);
}
