/*
 * Builds the ts7 subsystem by adding named components with their settings, then attaching monitor
 * channels that refer to those components by the name given in add. build() returns the subsystem
 * without starting it, so the tests can build a fresh one for each case. main builds it, starts
 * it, runs the command shell on standard input and output, and stops it once the shell returns.
 */
package org.galvirio.ccs.subsystem.teststand;

import hep.aida.ref.DataPointSetFactory;

import java.util.List;

import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.subsystem.common.devices.turbopump.TwisTorr84Device;
import org.galvirio.ccs.subsystem.teststand.alerts.TS7Alerts;
import org.galvirio.ccs.subsystem.teststand.data.TS7Outlets;
import org.galvirio.ccs.subsystem.teststand.data.TSConfig;

/**
 * Starts the ts7 subsystem: its description, then the command shell on standard input.
 */
public class TS7Main {

    /**
     * Builds the ts7 subsystem as the test stand describes it.
     *
     * @return the subsystem, not yet started
     * @throws DriverException if a device cannot be created
     */
    public static Subsystem build() throws DriverException {
        Subsystem ts7 = new Subsystem("ts7");
        ts7.add("TS7", new TS7());
        ts7.add("alertHandler", new TS7AlertHandler());
        ts7.add("turbo", new TwisTorr84Device());
        // Each TS7Alerts constant becomes one alarm named by its constant name. The Pressure
        // channel below refers to its alarms by those names.
        for (TS7Alerts alert : TS7Alerts.values()) {
            ts7.alarm(alert.name(), alert.ordinal());
        }

        // The stand's own PDU and UPS, simulated
        ts7.add("PDU", new APC7900SimDevice());
        // Each TS7Outlets constant gets one channel named by its outlet name, and that name is
        // also the last argument. PowerDevicesTest checks that the simulated PDU's outlet names
        // are exactly these names.
        for (TS7Outlets outlet : TS7Outlets.values()) {
            ts7.channel(outlet.getOutletName(), "PDU", 0, "OUTLET", outlet.getOutletName());
        }
        ts7.channel("PDUCurrent", "PDU", APC7900Device.CHAN_CURRENT, "POWER", "");
        ts7.channel("PDUPower", "PDU", APC7900Device.CHAN_POWER, "POWER", "");
        ts7.add("UPS", new AP9630UPSSimDevice());
        ts7.channel("UPSStatus", "UPS", AP9630UPSDevice.CHAN_STATUS, "UPS", "");
        ts7.channel("UPSCurrent", "UPS", AP9630UPSDevice.CHAN_OUT_CURRENT, "UPS", "");
        ts7.channel("UPSCharge", "UPS", AP9630UPSDevice.CHAN_BATT_CHARGE, "UPS", "");
        ts7.channel("UPSRemTime", "UPS", AP9630UPSDevice.CHAN_REM_TIME, "UPS", "");

        // Only state 1 (DARK) gets a run vacuum here. Reading it for IDLE or FLAT gives 0.0.
        MicroIonSimDevice gauge = new MicroIonSimDevice(0, "localhost", 0, 0);
        gauge.setRunVac(1.0e-6, 1);
        ts7.add("VQMonitor", gauge);
        // The last two arguments must match alarm names registered above.
        ts7.channel("Pressure", "VQMonitor", 0, "PRESSURE", "", 1.0e-8, 1.0e-4,
                TS7Alerts.PRESSURE_TOO_LOW.name(), TS7Alerts.PRESSURE_TOO_HIGH.name());

        // Devices on their instruments
        ts7.add("PDU2", new APC7900Device(), "node", "localhost");
        ts7.channel("PDU2Outlet1", "PDU2", 0, "OUTLET", "Outlet 1");
        ts7.channel("PDU2Power", "PDU2", APC7900Device.CHAN_POWER, "POWER", "");
        ts7.add("UPS2", new AP9630UPSDevice(), "node", "localhost");
        ts7.channel("UPS2Status", "UPS2", AP9630UPSDevice.CHAN_STATUS, "UPS", "");
        ts7.add("PDU3", new AP7900Device("localhost", 23));

        // The configuration and the DataPointSetFactory are given to the device before add. Its
        // tests accept run-bias states 1 and 2 and refuse state 3, matching TSConfig's three
        // states.
        Keithley2502Device keithley = new Keithley2502Device("localhost", 9600);
        keithley.setCfg(new TSConfig());
        keithley.setDPSF(new DataPointSetFactory());
        ts7.add("Keithley", keithley);
        // Both channels use number 0 on the same device and differ only by their type string,
        // VOLTS or CURR.
        ts7.channel("KeithleyVolts", "Keithley", 0, "VOLTS", "");
        ts7.channel("KeithleyCurr", "Keithley", 0, "CURR", "");

        // The wheel size of 6 matches the six filter names. The settings follow the same
        // name/value pairing as above.
        ts7.add("FilterWheel", new ThorlabsFWDevice(), "devcId", "localhost", "fwsize", 6,
                "filterNames", List.of("empty", "u", "g", "r", "i", "z"), "speedMode", false, "sensorMode", false);
        ts7.channel("FWPosition", "FilterWheel", 0, "POSITION", "");
        ts7.add("Shutter", new ThorlabsSC10Device(), "devcId", "localhost", "outputMode", false);
        ts7.channel("ShutterClosed", "Shutter", 0, "CLOSED", "");

        // Acquisition set points, one component per operating state
        for (String state : TSConfig.COMPONENT_NAMES) {
            ts7.add(state, new TSConfigurable(state, 500., 0.1, 1., -40., 1.0e-6, -100.));
        }
        return ts7;
    }

    public static void main(String[] args) throws Exception {
        Subsystem ts7 = build();
        ts7.start();
        // The shell reads commands from System.in and prints to System.out. stop() runs only after
        // the shell returns.
        ts7.shell(System.in, System.out);
        ts7.stop();
    }
}
