package org.galvirio.ccs.subsystem.teststand;

/**
 * Outlets are addressed by number; neither method declares a checked exception.
 */
public interface PDUDevice {

    public void setOutletState(int outlet, boolean onoff);
    public boolean getOutletState(int outlet);
}
