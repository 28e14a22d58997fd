package org.galvirio.ccs.subsystem.teststand;

/**
 * A generic interface to a vacuum gauge.
 */
public interface VacuumGaugeDevice {

    public boolean isVacuumGaugeOn();
    /**
     * MicroIonDevice answers every channel read with this value.
     */
    public double readPressure();
}
