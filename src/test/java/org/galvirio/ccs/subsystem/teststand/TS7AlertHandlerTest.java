/*
 * Exercises the TS7 alert handler through a fully built and started subsystem, driving it with
 * shell lines and checking outlet states, raised alerts and logged messages. Each test gets a
 * fresh subsystem, built and started in setUp and stopped in tearDown, while a handler on the
 * alarms logger collects every message so tests can assert what was logged. Small helpers read an
 * outlet's state through the PDU command, switch outlets on, fetch the alert service's raised
 * alerts and poll a condition until a deadline; the polling covers responses that complete after
 * the alarm line returns. The last test builds a bare subsystem with no PDU to follow the path
 * where switching an outlet fails.
 */
package org.galvirio.ccs.subsystem.teststand;

import static org.junit.Assert.*;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.states.AlertState;
import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.monitor.Alarm;
import org.galvirio.ccs.services.alert.AlertService;
import org.galvirio.ccs.subsystem.teststand.alerts.TS7Alerts;
import org.galvirio.ccs.subsystem.teststand.data.TS7Outlets;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TS7AlertHandlerTest {

    /**
     * The logger is static and shared by every test instance, so each test attaches its own
     * handler in setUp and detaches it in tearDown; otherwise handlers of finished tests would
     * pile up on it.
     */
    private static final Logger LOG = Logger.getLogger("org.galvirio.ccs.subsystem.ts7.alarms");

    private Subsystem ts7;
    /**
     * waitFor reads this list while messages may be added from another thread, so a copy-on-write
     * list lets both happen without a ConcurrentModificationException.
     */
    private final List<String> logged = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler() {
        @Override
        public void publish(LogRecord r) {
            // Only the raw message is kept, not a formatted one, so assertions compare against the
            // exact message text.
            logged.add(r.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    @Before
    public void setUp() throws Exception {
        // The handler is attached before build and start, so messages logged while the subsystem
        // starts are captured too.
        LOG.addHandler(handler);
        ts7 = TS7Main.build();
        ts7.start();
    }

    @After
    public void tearDown() {
        ts7.stop();
        LOG.removeHandler(handler);
    }

    private boolean on(TS7Outlets o) {
        // The command prints "true" or "false"; parseBoolean gives false for anything else,
        // including an error text or null, so a failing query reads as off.
        return Boolean.parseBoolean(ts7.execute("PDU isOutletOn " + o.getOutletName()));
    }

    private void switchOn(TS7Outlets... outlets) {
        for (TS7Outlets o : outlets) {
            // outletOn prints nothing on success, so any non-null result is an error text and
            // fails the test at once.
            assertNull(ts7.execute("PDU outletOn " + o.getOutletName()));
        }
    }

    private Map<String, AlertState> raised() {
        // Raised alerts are keyed by alert id, which the tests write as "ts7-" followed by the
        // alert name.
        return ((AlertService) ts7.getComponent("alertService")).getRaisedAlerts();
    }

    /**
     * Checks the condition, then sleeps 50 ms between checks until it holds (true) or the deadline
     * passes (false). A condition that is already true returns at once, even with millis 0; with
     * 1000 ms there are roughly 20 checks.
     */
    private static boolean waitFor(BooleanSupplier cond, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(50);
        }
        return true;
    }

    @Test
    public void pressureTooHighShutsTheStandDownAndTooLowOnlyAlerts() throws Exception {
        switchOn(TS7Outlets.values());
        // A high run vacuum makes the next monitor pass read a pressure that raises
        // PRESSURE_TOO_HIGH.
        ts7.execute("VQMonitor setrunvac 1e-3 1");
        ts7.execute("monitor");
        // Right after the monitor pass the valve is already off while the REB supply is still on,
        // so the shutdown is ordered rather than all at once.
        assertFalse("valve closed at once", on(TS7Outlets.VACUUMVALVE));
        assertTrue("REB supply is last", on(TS7Outlets.REB48VOLTPOWERSUPPLY));
        assertEquals(AlertState.ALARM, raised().get("ts7-PRESSURE_TOO_HIGH"));
        // The remaining outlets may take up to 11 s to go off, so the test polls instead of
        // asserting at once.
        assertTrue("all outlets off", waitFor(() -> {
            for (TS7Outlets o : TS7Outlets.values()) {
                if (on(o)) {
                    return false;
                }
            }
            return true;
        }, 11000));

        // Second half: outlets back on and a zero run vacuum, so the pressure reads too low; the
        // alarm is raised but no outlet is switched off.
        switchOn(TS7Outlets.values());
        ts7.execute("VQMonitor setrunvac 0 1");
        ts7.execute("monitor");
        assertEquals(AlertState.ALARM, raised().get("ts7-PRESSURE_TOO_LOW"));
        for (TS7Outlets o : TS7Outlets.values()) {
            assertTrue(o + " stays on", on(o));
        }
    }

    @Test
    public void otherAlarmsSwitchTheirOutletsAndReportTheTurbo() throws Exception {
        switchOn(TS7Outlets.values());
        // Event 0 raises at ALARM level; the too-high temperature alarms switch the REB supply off
        // before the alarm line returns, so no wait is needed.
        ts7.execute("alarm COLD_PLATE_TEMPERATURE_TOO_HIGH 0");
        assertFalse(on(TS7Outlets.REB48VOLTPOWERSUPPLY));
        switchOn(TS7Outlets.REB48VOLTPOWERSUPPLY);
        ts7.execute("alarm CRYO_PLATE_TEMPERATURE_TOO_HIGH 0");
        assertFalse(on(TS7Outlets.REB48VOLTPOWERSUPPLY));

        // Too-low temperature responses finish later, hence the 1 s poll; each one switches off
        // only its own refrigerator, which is why cold plate refrigerator 1 is still on here.
        ts7.execute("alarm CRYO_PLATE_TEMPERATURE_TOO_LOW 0");
        assertTrue(waitFor(() -> !on(TS7Outlets.CRYOPLATEREFRIGERATOR), 1000));
        assertTrue(on(TS7Outlets.COLDPLATEREFRIGERATOR_1));
        ts7.execute("alarm COLD_PLATE_TEMPERATURE_TOO_LOW 0");
        assertTrue(waitFor(() -> !on(TS7Outlets.COLDPLATEREFRIGERATOR_1), 1000));
        // Temperature alarms leave the turbo pump and vacuum valve alone.
        assertTrue("pumps untouched", on(TS7Outlets.TURBOPUMP) && on(TS7Outlets.VACUUMVALVE));
        // Relies on the declaration order of TS7Alerts putting the four temperature alerts raised
        // above at positions 2 to 5.
        for (int i = 2; i < 6; i++) {
            assertEquals(AlertState.ALARM, raised().get(TS7Alerts.values()[i].getAlertId()));
        }

        // The turbo alarms are checked through the text Printed.by gives for the alarm line: event
        // 0 reports ALARM with the pump's error text, and event 1 reports WARNING with a NORMAL
        // turbo status.
        String fail = Printed.by(ts7, "alarm TURBO_PUMP_FAIL 0");
        assertTrue(fail, fail.contains("ALERT ts7-TURBO_PUMP_FAIL ALARM"));
        assertTrue(fail, fail.contains("0: no error"));
        String slow = Printed.by(ts7, "alarm TURBO_PUMP_SLOW 1");
        assertTrue(slow, slow.contains("ALERT ts7-TURBO_PUMP_SLOW WARNING"));
        assertTrue(slow, slow.contains("New Turbo status = NORMAL"));
    }

    @Test
    public void disabledResponsesLeaveOutletsOnAndAreLogged() throws Exception {
        switchOn(TS7Outlets.REB48VOLTPOWERSUPPLY, TS7Outlets.CRYOPLATEREFRIGERATOR);
        // A successful change prints nothing, so null means the parameter was set.
        assertNull(ts7.execute("change TS7 alertResponseEnabled false"));
        ts7.execute("alarm COLD_PLATE_TEMPERATURE_TOO_HIGH 0");
        assertTrue(on(TS7Outlets.REB48VOLTPOWERSUPPLY));
        // With responses disabled the outlet stays on and a message says the power-off was
        // disabled; the too-high case logs before the alarm line returns.
        assertTrue(logged.contains("Powering off REB power supply was disabled"));
        ts7.execute("alarm CRYO_PLATE_TEMPERATURE_TOO_LOW 0");
        // The too-low response logs its message only later, so the list is polled.
        assertTrue(waitFor(() -> logged.contains(
                "The action of turning off the cryo plate refrigerator was disabled"), 1000));
        assertTrue(on(TS7Outlets.CRYOPLATEREFRIGERATOR));

        // Re-enabling restores the response: the same alarm now switches the REB supply off.
        assertNull(ts7.execute("change TS7 alertResponseEnabled true"));
        ts7.execute("alarm COLD_PLATE_TEMPERATURE_TOO_HIGH 0");
        assertFalse(on(TS7Outlets.REB48VOLTPOWERSUPPLY));
    }

    @Test
    public void clearingAnAlertResetsItsAlarmAndUnknownIdsAreRefused() {
        ts7.execute("alarm COLD_PLATE_TEMPERATURE_TOO_HIGH 0");
        // Each alarm is a component named after its alert; after event 0 its state is 0.
        Alarm alarm = (Alarm) ts7.getComponent("COLD_PLATE_TEMPERATURE_TOO_HIGH");
        assertEquals(0, alarm.getState());
        // Clearing removes the alert from the raised set and also resets the alarm component to
        // NOMINAL.
        assertEquals("Alert ts7-COLD_PLATE_TEMPERATURE_TOO_HIGH cleared",
                ts7.execute("clearAlert ts7-COLD_PLATE_TEMPERATURE_TOO_HIGH"));
        assertFalse(raised().containsKey("ts7-COLD_PLATE_TEMPERATURE_TOO_HIGH"));
        assertEquals(Alarm.NOMINAL, alarm.getState());

        // An id no handler accepts is refused with this exact message rather than an error.
        assertEquals("Alert ts7-NO_SUCH_ALERT not cleared: unknown alert",
                ts7.execute("clearAlert ts7-NO_SUCH_ALERT"));
    }

    @Test
    public void eventsMapToStatesOnlyAlarmActsAndUnknownEventsRaiseNothing() {
        switchOn(TS7Outlets.VACUUMVALVE);
        // Event 7 is not a known event: the shell gives an error text naming it and no alert is
        // raised.
        String err = ts7.execute("alarm PRESSURE_TOO_HIGH 7");
        assertTrue(err, err.startsWith("Error: ") && err.contains("7"));
        assertFalse(raised().containsKey("ts7-PRESSURE_TOO_HIGH"));

        // Expected state per event number: 1 and 2 give WARNING, 3 gives NOMINAL; index 0 is
        // unused. String.valueOf turns the AlertState into its name for comparison.
        String[] states = {null, "WARNING", "WARNING", "NOMINAL"};
        for (int event = 1; event <= 3; event++) {
            assertNull(ts7.execute("alarm PRESSURE_TOO_HIGH " + event));
            assertEquals(states[event], String.valueOf(raised().get("ts7-PRESSURE_TOO_HIGH")));
        }
        // None of these events reached ALARM, so the valve that the too-high response would close
        // stays on.
        assertTrue("no action below ALARM", on(TS7Outlets.VACUUMVALVE));
    }

    @Test
    public void outletNoPduHasIsRefusedAndTheHandlerOnlyLogsIt() throws Exception {
        // Only TS7 and the alert handler are added, so no component can switch the outlet.
        Subsystem bare = new Subsystem("bare");
        bare.add("TS7", new TS7());
        bare.add("alertHandler", new TS7AlertHandler());
        TS7Alerts alert = TS7Alerts.COLD_PLATE_TEMPERATURE_TOO_HIGH;
        // The alarm is registered under the alert's name, with the alert's ordinal as its
        // parameter.
        bare.alarm(alert.name(), alert.ordinal());
        bare.start();
        try {
            try {
                ((TS7) bare.getComponent("TS7")).turnOutletOff(TS7Outlets.REB48VOLTPOWERSUPPLY);
                fail("no PDU has the outlet");
            } catch (DriverException expected) {
            }
            // Through the alarm, the handler catches that failure: the shell line succeeds, the
            // alert is still raised at ALARM and the error is only logged.
            assertNull(bare.execute("alarm " + alert.name() + " 0"));
            AlertService alerts = (AlertService) bare.getComponent("alertService");
            assertEquals(AlertState.ALARM, alerts.getRaisedAlerts().get(alert.getAlertId()));
            assertTrue(logged.stream().anyMatch(m -> m.startsWith("Error powering off REB power supply")));
        } finally {
            // Stopped in finally so the bare subsystem leaves the shared bus even when an
            // assertion fails.
            bare.stop();
        }
    }
}
