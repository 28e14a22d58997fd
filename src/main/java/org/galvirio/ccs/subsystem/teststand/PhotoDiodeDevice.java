/*
 * Declares the operations a photodiode readout device exposes: setting current range, sample rate,
 * buffer size and averaging, taking single current readings, accumulating buffered readings and
 * reading them back, and passing raw commands and queries through. Callers also hand it a
 * TSConfig, a data point set factory for plotting, and state, abort and timeout values for
 * implementations to hold.
 */
package org.galvirio.ccs.subsystem.teststand;

import hep.aida.IDataPointSetFactory;

import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.subsystem.teststand.data.TSConfig;

/**
 * A generic interface to a photo diode control device that allows collection
 * of photo-current data. 
 */
public interface PhotoDiodeDevice {
    
    public boolean isOnline();
    public void setCurrentRange(double cRange) throws DriverException;
    public void setRate(double srate) throws DriverException;
    /**
     * Declared without a throws clause, so implementations must handle driver failures themselves
     * rather than propagate DriverException; the same holds for getLastCurrent, the accumBuffer
     * variants, reset and softReset.
     */
    public double readCurrent();
    public double getLastCurrent();
    public void setDisplay(boolean dispVal) throws DriverException;
    public double accumBuffer(int count, double rate) ;
    public double accumBuffer(int count, double rate, boolean wait) ;
    public double accumBufferEx(int count, double rate, int nextrig, double pause) ;
    public boolean isAccumInProgress();
    public void waitAccum(double timeout) throws DriverException;
    public double[][] readBuffer() throws DriverException;
    public void reset() ;
    public void softReset() ;
    public void setBuffSize(int size) throws DriverException;
    public void setDPSF(IDataPointSetFactory dpsf) ;
    public int getState();
    public void setState(int newstate);
    public void setAbort(boolean state);
    public void setDoPDPlot(boolean doPlot);
    public void send(String command) throws DriverException;
    public void send(String command, String value) throws DriverException;
    public String query(String command) throws DriverException;
    public String query(String command, String value) throws DriverException;
    public void setCfg(TSConfig conf);
    public void setTimeout(double timeout);
    public void setChannel(int arg);
    public void setAvgOn(boolean arg) throws DriverException;
    public String getAvgState() throws DriverException;
    public void setNAvg(int navg) throws DriverException;
}
