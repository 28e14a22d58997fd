package org.galvirio.ccs.subsystem.teststand;

import org.galvirio.ccs.drivers.commons.DriverException;

/**
 * Outlets are addressed by number; both methods report a failed connection or request.
 */
public interface PDUDevice {

    public void setOutletState(int outlet, boolean onoff) throws DriverException;
    public boolean getOutletState(int outlet) throws DriverException;
}
