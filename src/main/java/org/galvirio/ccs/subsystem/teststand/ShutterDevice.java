package org.galvirio.ccs.subsystem.teststand;

/**
 * A generic interface providing access to a shutter device.
 */
public interface ShutterDevice {
    /**
     * Open and close return nothing and declare no exception, so a failed move is not reported to
     * the caller.
     */
    public boolean isOnline();
    public void openShutter();
    public void closeShutter();
}
