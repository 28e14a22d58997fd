/*
 * Drives the PDU and UPS components of a freshly built, started ts7 through shell command lines.
 * It checks both the command results and the channel readings printed by one monitor pass. PDU2
 * and UPS2 work with their instruments, PDU and UPS are the simulated devices, and PDU3 keeps its
 * own connection. The last test builds a separate small subsystem for PDU3 alone.
 */
package org.galvirio.ccs.subsystem.teststand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.monitor.Device;
import org.galvirio.ccs.subsystem.teststand.data.TS7Outlets;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PowerDevicesTest {

    private Subsystem ts7;

    @Before
    public void setUp() throws Exception {
        ts7 = TS7Main.build();
        ts7.start();
    }

    @After
    public void tearDown() {
        ts7.stop();
    }

    private String run(String line) {
        return ts7.execute(line);
    }

    /**
     * Each call runs a new monitor pass, so it reflects the latest outlet and device state.
     */
    private Map<String, String> monitor() {
        return Printed.readings(ts7);
    }

    // Job 5
    @Test
    public void apc7900SwitchesOutletsOnItsInstrument() throws Exception {
        // PDU2 has eight outlets named "Outlet 1" to "Outlet 8".
        assertEquals("[Outlet 1, Outlet 2, Outlet 3, Outlet 4, Outlet 5, Outlet 6, Outlet 7, Outlet 8]",
                run("PDU2 getOutletNames"));
        Map<String, String> r = monitor();
        // With all eight outlets on, the power reads 800.0. With two off it reads 600.0, which is
        // 100 for each outlet.
        assertEquals("1.0", r.get("PDU2Outlet1"));
        assertEquals("800.0", r.get("PDU2Power"));

        // outletOff returns nothing and only takes effect after a delay: outlet 1 is still on
        // right away, and off after the 400 ms sleep. forceOutletOff acts at once. outletOn and
        // forceOutletOn behave the same way below.
        assertNull(run("PDU2 outletOff \"Outlet 1\""));
        assertEquals("delayed", "true", run("PDU2 isOutletOn \"Outlet 1\""));
        run("PDU2 forceOutletOff \"Outlet 2\"");
        assertEquals("false", run("PDU2 isOutletOn \"Outlet 2\""));
        Thread.sleep(400);
        assertEquals("false", run("PDU2 isOutletOn \"Outlet 1\""));
        assertEquals("{Outlet 1=false, Outlet 2=false, Outlet 3=true, Outlet 4=true, Outlet 5=true,"
                + " Outlet 6=true, Outlet 7=true, Outlet 8=true}", run("PDU2 getOutletOnStateMap"));
        r = monitor();
        assertEquals("0.0", r.get("PDU2Outlet1"));
        assertEquals("600.0", r.get("PDU2Power"));

        run("PDU2 outletOn \"Outlet 1\"");
        run("PDU2 forceOutletOn \"Outlet 2\"");
        assertEquals("true", run("PDU2 isOutletOn \"Outlet 2\""));
        assertEquals("delayed", "false", run("PDU2 isOutletOn \"Outlet 1\""));
        Thread.sleep(400);
        assertEquals("1.0", monitor().get("PDU2Outlet1"));
    }

    // Jobs 5 and 7
    @Test
    public void disabledDevicesAreNotReadAndReinitializedWhenEnabled() {
        Device pdu2 = (Device) ts7.getComponent("PDU2");
        Device ups2 = (Device) ts7.getComponent("UPS2");
        // Disabled devices go offline, and their channels are left out of the monitor output.
        run("PDU2 disable");
        run("UPS2 disable");
        assertFalse(pdu2.isOnline());
        assertFalse(ups2.isOnline());
        Map<String, String> r = monitor();
        assertFalse(r.containsKey("PDU2Outlet1"));
        assertFalse(r.containsKey("PDU2Power"));
        assertFalse(r.containsKey("UPS2Status"));

        // Re-enabling brings the devices back online with outlet 1 on, power at 800.0 and UPS
        // status 2.0.
        run("PDU2 enable");
        run("UPS2 enable");
        r = monitor();
        assertTrue(pdu2.isOnline());
        assertTrue(ups2.isOnline());
        assertEquals("1.0", r.get("PDU2Outlet1"));
        assertEquals("800.0", r.get("PDU2Power"));
        assertEquals("2.0", r.get("UPS2Status"));
        assertEquals("true", run("PDU2 isOutletOn \"Outlet 1\""));
    }

    // Jobs 5 and 6
    @Test
    public void unknownOutletNameIsRefused() {
        // Both PDUs refuse every outlet command for an unknown name with the same error. Nothing
        // changes: the simulated PDU stays all off and PDU2 stays all on.
        for (String pdu : new String[] {"PDU2", "PDU"}) {
            for (String cmd : new String[] {"outletOn", "outletOff", "forceOutletOn", "forceOutletOff", "isOutletOn"}) {
                assertEquals(pdu + " " + cmd, "Error: Invalid outlet name", run(pdu + " " + cmd + " \"Outlet 9\""));
            }
        }
        assertFalse(run("PDU getOutletOnStateMap").contains("true"));
        assertFalse(run("PDU2 getOutletOnStateMap").contains("false"));
    }

    // Job 6
    @Test
    public void simulatedPduSwitchesOutletsNamedByChannels() throws Exception {
        APC7900SimDevice pdu = (APC7900SimDevice) ts7.getComponent("PDU");
        Set<String> names = new HashSet<>();
        // Comparing as sets ignores the order of the outlet names.
        Arrays.stream(TS7Outlets.values()).forEach(o -> names.add(o.getOutletName()));
        assertEquals(names, new HashSet<>(pdu.getOutletNames()));

        // On the simulated PDU, outletOn and outletOff take effect at once, as the checks straight
        // afterwards show. Only VacuumValve and TurboPump end up on.
        run("PDU outletOn VacuumValve");
        run("PDU forceOutletOn TurboPump");
        run("PDU outletOn RoughingPump");
        run("PDU outletOff RoughingPump");
        run("PDU forceOutletOn ColdPlateRefrigerator1");
        run("PDU forceOutletOff ColdPlateRefrigerator1");
        assertEquals("true", run("PDU isOutletOn VacuumValve"));
        assertEquals("false", run("PDU isOutletOn RoughingPump"));

        Map<String, Boolean> expected = new HashMap<>();
        names.forEach(n -> expected.put(n, n.equals("VacuumValve") || n.equals("TurboPump")));
        assertEquals(expected, pdu.getOutletOnStateMap());
        Map<String, String> r = monitor();
        for (String n : names) {
            assertEquals(n, expected.get(n) ? "1.0" : "0.0", r.get(n));
        }
        // With those two outlets on, the simulated power reads 1650.0 and the current reads 15.0.
        assertEquals("1650.0", r.get("PDUPower"));
        assertEquals("15.0", r.get("PDUCurrent"));
    }

    // Job 7
    @Test
    public void upsOnItsInstrumentReportsStatusAndRemainingTime() {
        assertEquals("2", run("UPS2 getStatus"));
        assertEquals("3600", run("UPS2 getRemTime"));
        // The monitor prints the status 2 as the double 2.0.
        assertEquals("2.0", monitor().get("UPS2Status"));
    }

    // Job 8
    @Test
    public void simulatedUpsReportsFixedReadings() {
        // The simulated UPS gives fixed values: status 0, remaining time 999, current 15.0 and
        // charge 100.0.
        assertEquals("0", run("UPS getStatus"));
        assertEquals("999", run("UPS getRemTime"));
        Map<String, String> r = monitor();
        assertEquals("0.0", r.get("UPSStatus"));
        assertEquals("15.0", r.get("UPSCurrent"));
        assertEquals("100.0", r.get("UPSCharge"));
        assertEquals("999.0", r.get("UPSRemTime"));
    }

    // Job 9
    @Test
    public void ap7900SetsAndGetsOutletStateOverItsConnection() {
        // PDU3 starts in state 1. A successful openftdi returns null and puts the state back to 1
        // from the 3 set just before.
        assertEquals("1", run("PDU3 getstate"));
        run("PDU3 setstate 3");
        assertEquals("3", run("PDU3 getstate"));
        assertNull(run("PDU3 openftdi /dev/ttyUSB0 9600 2"));
        assertEquals("1", run("PDU3 getstate"));

        assertNull(run("PDU3 setOutletState 3 false"));
        // Printed.by captures what the command prints before its result. getOutletState prints the
        // outlet state line and then returns false.
        String printed = Printed.by(ts7, "PDU3 getOutletState 3");
        assertTrue(printed, printed.contains("Outlet 3 State: OFF") && printed.trim().endsWith("false"));
    }

    // Job 9
    @Test
    public void ap7900RefusesBadRequestsWithoutChangingState() {
        run("PDU3 setstate 4");
        // A baud rate of 0 and state 5, past pwrstates' five values 0 to 4, are both refused. The
        // state stays at the 4 set just before.
        assertTrue(run("PDU3 openftdi /dev/ttyUSB0 0 2").startsWith("Error: "));
        assertTrue(run("PDU3 setstate 5").startsWith("Error: "));
        assertEquals("4", run("PDU3 getstate"));
        long t0 = System.currentTimeMillis();
        // Outlet 9 is refused before any instrument reply is awaited, so the error comes back
        // within 1.5 s.
        assertEquals("Error: AP7900: invalid outlet number 9", run("PDU3 getOutletState 9"));
        assertTrue("no wait for a reply", System.currentTimeMillis() - t0 < 1500);
        assertEquals("Error: AP7900: invalid outlet number 9", run("PDU3 setOutletState 9 true"));
    }

    // Job 9
    @Test
    public void ap7900ChannelIsReadOnItsConnection() throws Exception {
        Subsystem t = new Subsystem("t");
        t.add("PDU3", new AP7900Device("localhost", 23));
        // A channel of any type on PDU3, here WAVELENGTH, reads 1.0 once started.
        t.channel("PDU3Alive", "PDU3", 0, "WAVELENGTH", "");
        t.start();
        assertEquals("1.0", Printed.readings(t).get("PDU3Alive"));
        t.stop();
    }
}
