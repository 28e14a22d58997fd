package org.galvirio.ccs.subsystem.teststand;

import java.util.HashMap;
import java.util.Map;

import org.galvirio.ccs.command.annotations.Argument;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.drivers.apcpdu.AP7900;
import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.drivers.commons.DriverTimeoutException;
import org.galvirio.ccs.monitor.Device;
import org.galvirio.ccs.monitor.MonitorLogUtils;
import org.galvirio.ccs.subsystem.teststand.data.TSConfig;
import org.galvirio.ccs.subsystem.teststand.data.TSState;

 /**
  * Device to interface with APC AP7900 Power Distribution unit.
  */
public class AP7900Device extends Device implements PDUDevice {

  /**
   * Looked up with the upper-cased pvtype name in checkChannel; only an entry mapping to 3 passes
   * that check without an error report.
   */
  private static final Map<String,Integer> typeMap = new HashMap<>();  
  static {
    // Type 3 under the name it has in the other devices' maps.
    typeMap.put("WAVELENGTH", 3);
  }
  /**
   * Only the host/port constructor starts this thread, so the default constructor never gets
   * replies parsed into last_state.
   */
  private final Thread readW = new Thread(new Reader());

  /**
   * Written by the reader thread and polled by getOutletState, which resets it to -1 and waits for
   * it to become 0 or 1.
   */
  private volatile int last_state = -1; // -1 = unknown,  0 = Off,  1 = On;
  private int nRead = 0;
  private int nByte = 0;
  private int nTimeout = 0;
  private volatile boolean open = false;
  private boolean isconnected = false;

  TSConfig cfg = new TSConfig();
  AP7900 devpdu = null;
  String pdu_host = null;
  int pdu_port = 23;

  /**
   * PDU power state
   */
  TSState.pwrstates kstate = TSState.pwrstates.NOTCONFIGURED;

  boolean failedToInitialize = false;

  private int major_version;

  /**
   * Reader thread: parses replies from the PDU while a connection is open
   */
  private class Reader implements Runnable {
    @Override
    public void run() {
      System.out.println("Reader thread started.");
      // Never exits; while no connection is open it idles in 100 ms steps instead of calling read.
      while(true) {
        if(!open) {
          try {
            Thread.sleep(100);
          } 
          catch (InterruptedException ex) {
            System.out.println("Sleep interrupted:"+ex);
          }
          continue;
        }
        try {
          String reply = devpdu.read();
          // Any reply containing "State" sets the outlet state: 1 if it also contains "ON",
          // otherwise 0. Other replies leave last_state unchanged.
          if(reply.indexOf("State") >= 0 ) {
            last_state = 0;
            if(reply.indexOf("ON") >= 0) last_state = 1;
          }
          System.out.println(reply);
          nRead++;
          nByte += reply.length();
        } 
        catch (DriverTimeoutException e) {
          // A read timeout is only counted; the loop keeps reading as long as open is true.
          nTimeout++;
        } 
        catch (DriverException e) {
          // A read error while a connection is open is logged and ends reading until the next
          // open. Once open has been cleared (around close), the error is ignored.
          if(open) {
            log.error("AP7900 read failed: " + e);
            open = false;
          }
        }
      }
    }
  }

  /**
   * Initialize device with PDU host and port name
   * @param host
   * @param port
   * @throws DriverException
   */
  public AP7900Device(String host,int port) throws DriverException {

    // Set before the driver is created and cleared if that fails; initialize decides from this
    // flag whether to go online.
    isconnected = true;

    pdu_host = host;
    pdu_port = port;
    try {
      devpdu = new AP7900();
    } 
    catch (DriverException f) {
      System.out.println("Failed to open connection to AP7900 device!");
      isconnected = false;
    }
    // Daemon, so this endless loop does not keep the JVM alive on shutdown.
    readW.setDaemon(true);
    readW.start();
  }

  /**
   * Default device constructor
   */
  public AP7900Device(){
    try {
      devpdu = new AP7900();
    } 
    catch (DriverException f) {
      System.out.println("Failed to create to AP7900 device instance!");
    }
  }

  protected void initDevice() {

    fullName = "AP7900 module";

  }

  protected void close() {
    try {
      if(devpdu != null) {
        devpdu.close();
      }
      kstate = TSState.pwrstates.NOTCONFIGURED;
    } 
    catch (DriverException e) {
      log.error("AP7900 device failed to close!!!");

    }
  }

  protected void initialize()  {

    // Connection state comes only from the constructor; the unconnected error is logged once
    // because failedToInitialize suppresses repeats.
    if(isconnected) {
      log.debug("AP7900 device is already initialized");
      log.debug("Setting device online.");
      setOnline(true);
      kstate = TSState.pwrstates.OK;
    } 
    else {
      if(!failedToInitialize) {
        log.error("Tried to initialize unconnected PDU device!");
        failedToInitialize = true;
      }
    }
  }


  /**
   * Open a connection to the serial port
   * @param serialname Serial device name
   * @param baud Baud rate
   * @param major_version Major version of PDU firmware
   * @throws DriverException
   */

  @Command(name = "openftdi", description = "Open FTDI connection to device")
  public void openftdi(
          @Argument(name = "serialname", description = "Serial device name") 
          String serialname,
          @Argument(name = "baud", description = "baud rate") 
          int baud,
          @Argument(name = "major_version", 
          description = "major version of PDU firmware") 
          int major_version) throws DriverException {
    // The version is kept because every setOutletState/getOutletState call reopens a network
    // connection with it.
    devpdu.openftdi(serialname, baud, major_version);
    this.major_version = major_version;
    kstate = TSState.pwrstates.OK;
  }

  /**
   * Set the state of an outlet
   * @param outlet Outlet number
   * @param otlstate On (true) or off (false)
   */
  @Override
  @Command(type = Command.CommandType.ACTION,
            name = "setOutletState",
            description = "set the state of an outlet")
  public void setOutletState(
          @Argument(name = "outlet", description = "outlet number")
          int outlet,
          @Argument(name = "otlstate", description = "on(true)/off(false) state")
          boolean otlstate) throws DriverException {
    if(devpdu == null) return;
    DriverException failure = null;

    // Each call opens its own connection, acts, then closes it. Setting open lets the reader
    // thread start reading replies.
    try {
      devpdu.opennet(pdu_host, pdu_port, major_version);
      open = true;
      devpdu.setTimeout(60.);
    } 
    catch (DriverException f) {
      System.out.println("Failed to open connection to AP7900 device!");
      isconnected = false;
      failure = f;
    }

    try {
      // set outlet state of device
      if(open) devpdu.setOutletState(outlet, otlstate);
    } 
    catch (DriverException f) {
      log.error("Failed open/close the AP7900");
      failure = f;
    }

    // open is cleared before the sleep and close, so a read error raised while closing is ignored
    // rather than ending the reading.
    try {
      open = false;
      Thread.sleep(500);
    } 
    catch (InterruptedException ex) {
      System.out.println("Sleep interrupted" + ex);
    }
    try {
      devpdu.close();
    } 
    catch (DriverException f) {
      System.out.println("Failed to close connection to AP7900 device!");
    }
    if(failure != null) throw failure;
  }
  
  
  /**
   * Get the state of an outlet
   * @param outlet Outlet number
   * @return true if the outlet is on
   */
  @Override
  @Command(type = Command.CommandType.ACTION,
            name = "getOutletState",
            description = "set the state of an outlet")
  public boolean getOutletState(
          @Argument(name = "outlet", description = "outlet number")
          int outlet) throws DriverException {

    boolean otlstate = false;
    if(devpdu == null) return false;
    DriverException failure = null;

    try {
      devpdu.opennet(pdu_host, pdu_port, major_version);
      open = true;
      devpdu.setTimeout(60.);
    } 
    catch (DriverException f) {
      System.out.println("Failed to open connection to AP7900 device!");
      open = false;
      failure = f;
    }

    try {
      // request outlet state from device; the reader thread sets last_state
      if(open) {
        // Reset before the request is sent, so a quick reply parsed by the reader is kept and ends
        // the wait below.
        last_state = -1;
        devpdu.isOutletOn(outlet);

        // Polls once a second up to 100 times, so a silent PDU blocks the caller for about 100 s.
        int countdown = 100;
        while(countdown-->0 && last_state < 0) {
          System.out.println("Waiting for a response from the PDU");
          try {
            Thread.sleep(1000);
          } catch (InterruptedException ex) {
            System.out.println("Sleep attempt interrupted" + ex);
          }
        }

        if(last_state >= 0 ) {
          otlstate = false;
          if(last_state == 1) otlstate = true;
        } else {
          // Caught just below; the connection is closed, then the caller gets the error.
          throw new DriverException("PDU never responded to outlet state request");
        }
      }
    } 
    catch (DriverException f) {
      log.error("Failed open/close the AP7900");
      failure = f;
    }

    try {
      open = false;
      Thread.sleep(500);
    } 
    catch (InterruptedException ex) {
      System.out.println("Sleep interrupted" + ex);
    }
    try {
      devpdu.close();
    } 
    catch (DriverException f) {
      System.out.println("Failed to close connection to AP7900 device!");
    }
    if(failure != null) throw failure;

    return otlstate;
  }
  
  private String getOnOff(boolean on) {
    return (on ? "on" : "off");
  }

  /**
   * Check the channel type
   */
  protected int[] checkChannel(String name, int id, String pvtype, String stype) throws Exception {

    // The type name is matched case-insensitively; only type 3 is valid for this device.
    Integer iType = typeMap.get(pvtype.toUpperCase());
    if(iType == null) {
      MonitorLogUtils.reportError(log, name, "type", pvtype);
    } 
    else if (iType != 3) {
      MonitorLogUtils.reportError(log, name, "Wrong channel type specified! type = ", pvtype);
    }

    return new int[] {iType, 0}; // should always be a type 3 channel
  }

  protected void initChannel(int chan, int type, int subtype) {

    try {
      if (type == 3 ) {
        log.debug("setting channel online - chan="+chan);
        setOnline(true);
      }
    }
    catch (Exception e) {
      log.error("Error configuring channel type " + type + ": " + e);
    }
  }

  @Override
  protected double readChannel(int id, int pvtype) {
    double value = 0.0D;
    log.debug("AP7900Device readChannel called! chan="+id+" type="+pvtype);
    try {
      // Nothing is read from the PDU: a type-3 channel always reads 1.0 and any other type reads
      // 0.0.
      if (pvtype == 3 ) {
        // return '1'
        value = 1.;
      }
    }
    catch (Exception e) {
      log.debug("Error reading channel type " + pvtype + ": " + e);
    }
    return value;
  }

  @Command(name = "setstate", description = "set AP7900 device status")
  public void setState(int istate) {

    // istate is a pwrstates ordinal, the same value getState returns; an out-of-range value throws
    // ArrayIndexOutOfBoundsException.
    kstate = TSState.pwrstates.values()[istate];
  }

  @Command(name = "getstate", description = "get AP7900 device status")
  public int getState() {

    return kstate.ordinal();
  }
}
