package org.galvirio.ccs.subsystem.teststand;

import org.galvirio.ccs.drivers.commons.DriverException;

/**
 * Control interface for a monochromator. Methods that talk to the device declare DriverException.
 * The filter label and filter edge setters, getFilterLabel, and setRunWave/getRunWave declare
 * none, so callers need no handler for those. Filter, grating and slit indices are passed straight
 * through as ints; any range rules belong to the implementation.
 */
public interface MonochromatorDevice {
    
    /**
     * Opens the connection to the monochromator
     *
     * @param ip
     * @throws DriverException
     */
    public void open(String ip) throws DriverException;
    /**
     * Aborts all operations on the monochromator
     *
     * @throws DriverException
     */
    public void abort() throws DriverException;
    /**
     * Gets the value of the bandpass parameter
     *
     * @return the bandpass
     * @throws DriverException
     */
    public double getBandpass() throws DriverException;
    /**
     * Sets the bandpass parameter
     *
     * @param bandpass
     * @throws DriverException
     */
    public void setBandpass(double bandpass) throws DriverException;
    /**
     * Calibrate the monochromator
     *
     * @param wl
     * @throws DriverException
     */
    public void setCalibrate(double wl) throws DriverException;
    /**
     * Get the error status
     *
     * @return a String with the error condition
     * @throws DriverException
     */
    public String getError() throws DriverException;
    /**
     * Gets the current filter
     *
     * @return an int corresponding to the filter currently in use
     * @throws DriverException
     */
    public int getFilter() throws DriverException;
    /**
     * Sets the position of the filter to be used
     *
     * @param filter - an int indicating the position of the filter to be used
     * @throws DriverException
     */
    public void setFilter(int filter) throws DriverException;
    /**
     * Gets a specified filter label
     *
     * @param i
     * @return the filter label
     */
    public String getFilterLabel(int i);
    /**
     * Sets a specified filter label
     *
     * @param ifilt
     * @param label
     */
    public void setFilterLabel(int ifilt, String label);
    /**
     * Sets a specified set of filter labels
     *
     * @param label
     */
    public void setFilterLabels(String[] label);
    /**
     * Sets the filter transition wavelengths
     *
     * @param edge - an array containing the transition wavelengths between
     * filters
     */
    public void setFilterEdges(double[] edge);
    /**
     * Gets the current grating
     *
     * @return a String identifying the grating being used
     * @throws org.galvirio.ccs.drivers.commons.DriverException
     */
    public String getGrating() throws DriverException;
    /**
     * Sets the grating to be used
     *
     * @param grating - the grating to be used
     * @throws org.galvirio.ccs.drivers.commons.DriverException
     */
    public void setGrating(int grating) throws DriverException;
    /**
     * Gets the label for a specified grating
     *
     * @param arg - index of the grating
     * @return a String containing the label for the grating
     * @throws org.galvirio.ccs.drivers.commons.DriverException
     */
    public String getGratingLabel(int arg) throws DriverException;
    /**
     * Sets the label for a specified grating
     *
     * @param arg - index of the grating
     * @param label - the label to be applied to the grating
     * @throws org.galvirio.ccs.drivers.commons.DriverException
     */
    public void setGratingLabel(int arg, String label) throws DriverException;
    /**
     * Gets the number of lines on a specified grating
     *
     * @param arg - index of the grating
     * @return an int with the number of lines on the grating
     * @throws org.galvirio.ccs.drivers.commons.DriverException
     */
    public int getGratingLines(int arg) throws DriverException;
    /**
     * Sets the number of lines on a specified grating
     *
     * @param arg - index of the grating
     * @param lines - the number of lines to be applied to the grating
     * @throws org.galvirio.ccs.drivers.commons.DriverException
     */
    public void setGratingLines(int arg, int lines) throws DriverException;
    /**
     * Gets the transmission calibration factor for a specifc grating
     *
     * @param arg - index of the grating
     * @return a double containing the calibration factor
     * @throws org.galvirio.ccs.drivers.commons.DriverException
     */
    public double getGratingFactor(int arg) throws DriverException;
    /**
     * Sets the transmission calibration factor for a specific grating
     *
     * @param arg - index of the grating
     * @param factor - the calibration factor for the grating
     * @throws org.galvirio.ccs.drivers.commons.DriverException
     */
    public void setGratingFactor(int arg, double factor) throws DriverException;
    /**
     * Gets the wavelength calibration offset for a specifc grating
     *
     * @param arg - index of the grating
     * @return a double containing the calibration offset
     * @throws org.galvirio.ccs.drivers.commons.DriverException
     */
    public double getGratingOffset(int arg) throws DriverException;
    /**
     * Sets the wavelength calibration offset for a specific grating
     *
     * @param arg - index of the grating
     * @param offset - the calibration offset for the grating
     * @throws org.galvirio.ccs.drivers.commons.DriverException
     */
    public void setGratingOffset(int arg, double offset) throws DriverException;
    /**
     * Gets the current handshake mode
     *
     * @return a String labeling the handshake mode
     * @throws org.galvirio.ccs.drivers.commons.DriverException
     */
    public String getHandshake() throws DriverException;
    /**
     * Sets the state of the handshake
     *
     * @param arg - the handshake state; 0=>off, 1=>on
     * @throws org.galvirio.ccs.drivers.commons.DriverException
     */
    public void setHandshake(int arg) throws DriverException;
    /**
     * Gets the device info (name, model, serial number)
     *
     * @return the information string
     * @throws org.galvirio.ccs.drivers.commons.DriverException
     */
    public String getInfo() throws DriverException;
    /*
     * Sets or clears an output port
     * @param arg - int for port number: 1=>1, 2=>2, 4=>4
     * 8=>TTL, 15=>All, Others clear
     * @throws org.galvirio.ccs.drivers.commons.DriverException
     */
    public void setOutport(int arg) throws DriverException;
    /**
     * Gets the shutter state
     *
     * @return a String labeling the shutter state
     * @throws org.galvirio.ccs.drivers.commons.DriverException
     */
    public String getShutter() throws DriverException;
    /**
     * Open the shutter
     *
     * @throws org.galvirio.ccs.drivers.commons.DriverException
     */
    public void openShutter() throws DriverException;
    /**
     * Close the shutter
     *
     * @throws org.galvirio.ccs.drivers.commons.DriverException
     */
    public void closeShutter() throws DriverException;
    /**
     * Get the state of the shutter
     *
     * @return true if the shutter is open
     * @throws org.galvirio.ccs.drivers.commons.DriverException
     */
    public boolean isShutterOpen() throws DriverException;
    /**
     * Sets the shutter state
     *
     * @param arg - the state; Open=open, Close=close, Auto=auto setting
     * @throws org.galvirio.ccs.drivers.commons.DriverException
     */
    public void setShutter(String arg) throws DriverException;
    /**
     * Sets the size of the in (0) or out (1) slit
     *
     * @param arg - 0=> in slit, 1=> out slit
     * @param size - size in 1/1000 of an inch
     * @throws org.galvirio.ccs.drivers.commons.DriverException
     */
    public void setSlitSize(int arg, int size) throws DriverException;
    /**
     * Gets the size of the in (0) or out (1) slit
     *
     * @param arg - 0=> in slit, 1=> out slit
     * @return size - size in 1/1000 of an inch
     * @throws org.galvirio.ccs.drivers.commons.DriverException
     */
    public int getSlitSize(int arg) throws DriverException;
    /**
     * Gets the last wavelength setting in nm
     *
     * @return the wavelength
     * @throws org.galvirio.ccs.drivers.commons.DriverException
     */
    public double getLastwl() throws DriverException;
    /**
     * Gets the last filter position
     *
     * @return position of the filter
     * @throws org.galvirio.ccs.drivers.commons.DriverException
     */
    public int getLastfltpos() throws DriverException;
    /**
     * Gets the last switch status for switch 1
     *
     * @return the switch status
     * @throws org.galvirio.ccs.drivers.commons.DriverException
     */
    public int getLastSW1() throws DriverException;
    /**
     * Gets the last switch status for switch 2
     *
     * @return the switch status
     * @throws org.galvirio.ccs.drivers.commons.DriverException
     */
    public int getLastSW2() throws DriverException;
    /**
     * Gets the last shutter status
     *
     * @return a status integer
     * @throws org.galvirio.ccs.drivers.commons.DriverException
     */
    public int getLastshut() throws DriverException;
    /**
     * Gets the error condition
     *
     * @return an integer indicating the error condition
     * @throws org.galvirio.ccs.drivers.commons.DriverException
     */
    public int getErrorCondition() throws DriverException;
    /**
     * Gets the last step position (value is maintained by the monochromator)
     *
     * @return an integer indicating the current stepper motor position
     * @throws org.galvirio.ccs.drivers.commons.DriverException
     */
    public int getStep() throws DriverException;
    /**
     * Advances the stepper motor
     *
     * @param nStep - integer indicating the number of steps to advance
     * @throws org.galvirio.ccs.drivers.commons.DriverException
     */
    public void advanceSteps(int nStep) throws DriverException;
    /**
     * Gets the value of the units parameter
     *
     * @return the units
     * @throws org.galvirio.ccs.drivers.commons.DriverException
     */
    public String getUnits() throws DriverException;
    /**
     * Sets the units parameter
     *
     * @param units - the units to use
     * @throws org.galvirio.ccs.drivers.commons.DriverException
     */
    public void setUnits(String units) throws DriverException;
    /**
     * Gets the last wavelength set for the monochromator.
     *
     * @return the wavelength
     * @throws org.galvirio.ccs.drivers.commons.DriverException
     */
    public double getWave() throws DriverException;
    /**
     * Sets a new wavelength for the monochromator.
     *
     * @param wl the wavelength to be used
     * @throws org.galvirio.ccs.drivers.commons.DriverException
     */
    public void setWave(double wl) throws DriverException;
    /**
     * Combined form of setWave that also involves the filter. It is the only setter here that
     * returns a value, and like setWave it declares DriverException.
     */
    public double setWaveAndFilter(double wl) throws DriverException;
    /**
     * Sets the current wavelength from an activity
     *
     * @param wl the current wavelength setting (nm)
     */
    public void setRunWave(double wl);
     /**
     * Gets the current wavelength
     * @return the current wavelength setting
     */
    public double getRunWave();
    
   
}
