/*
 * Drives the filter wheel and shutter devices of a built TS7 subsystem through shell lines and
 * checks their results, published values, readings and component state. A status listener on the
 * shared bus collects each value published under "FilterWheel/filterName"; it is added before
 * start so the name published at start-up is caught too, and removed in tearDown. setting formats
 * one line of readAll output in the form the tests look for.
 */
package org.galvirio.ccs.subsystem.teststand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.galvirio.ccs.Agent;
import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.messaging.StatusMessageListener;
import org.galvirio.ccs.services.AgentStateService;
import org.galvirio.ccs.subsystem.teststand.states.ThorlabsFWState;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ThorlabsDevicesTest {

    private Subsystem ts7;
    private final List<Object> published = new CopyOnWriteArrayList<>();
    /**
     * Only filter-name values are kept; all other status traffic on the bus is ignored.
     */
    private final StatusMessageListener listener = m -> {
        Object o = m.getObject();
        if (o instanceof KeyValueData && "FilterWheel/filterName".equals(((KeyValueData) o).getKey())) {
            published.add(((KeyValueData) o).getValue());
        }
    };

    @Before
    public void setUp() throws Exception {
        ts7 = TS7Main.build();
        // Added before start so the start-up publication is caught; the filter accepts every
        // message.
        Agent.getEnvironmentMessagingAccess().addStatusMessageListener(listener, m -> true);
        ts7.start();
    }

    @After
    public void tearDown() {
        Agent.getEnvironmentMessagingAccess().removeStatusMessageListener(listener);
        ts7.stop();
    }

    private String run(String line) {
        return ts7.execute(line);
    }

    private static String setting(String name, int value) {
        // For example, setting("POSITION", 6) gives a newline, three spaces, POSITION padded to 22
        // characters, then 6 and a newline; the newlines on both sides make contains match a whole
        // line.
        return String.format("\n   %-22s%d\n", name, value);
    }

    // Job 13
    @Test
    public void filterWheelMovesAndReportsPosition() {
        ThorlabsFWDevice fw = (ThorlabsFWDevice) ts7.getComponent("FilterWheel");
        AgentStateService states = (AgentStateService) ts7.getComponent("agentStateService");
        // At start-up the wheel publishes its current filter name, which is "empty", at position
        // 1.
        assertFalse("published at start-up", published.isEmpty());
        assertEquals("empty", published.get(published.size() - 1));
        assertEquals("[FilterWheel/filterName (TRENDING, FilterWheel/filterName) {UNITS=unitless}]",
                fw.getDataProviderInfos().toString());

        // Cleared so that only the publications from the moves below remain.
        published.clear();
        assertNull(run("FilterWheel setPosition 3"));
        // One move publishes exactly one name, and the component state follows the position.
        assertEquals(List.of("g"), published);
        assertEquals("3", run("FilterWheel getPosition"));
        assertEquals("g", run("FilterWheel getNamedPosition"));
        assertEquals(ThorlabsFWState.POSITION_3, states.getComponentState(fw));

        // A move by name: z is at position 6 in the wheel's list of filters.
        assertNull(run("FilterWheel setNamedPosition z"));
        assertEquals(List.of("g", "z"), published);
        assertEquals("6", run("FilterWheel getPosition"));
        assertEquals("z", run("FilterWheel getNamedPosition"));
        // The position reading is a double, so 6 reads as "6.0".
        assertEquals("6.0", Printed.readings(ts7).get("FWPosition"));
        assertEquals("FilterWheel contains 6 filters.  Names:\n   1  empty\n   2  u\n   3  g\n   4  r\n   5  i\n   6  z",
                run("FilterWheel listFilters"));

        // Both modes read 1 in readAll after being set to true.
        run("change FilterWheel speedMode true");
        run("change FilterWheel sensorMode true");
        String all = run("FilterWheel readAll");
        for (String s : new String[] {setting("POSITION", 6), setting("POSITION_COUNT", 6),
            setting("SPEED_MODE", 1), setting("SENSOR_MODE", 1), setting("TRIGGER_MODE", 1)}) {
            assertTrue(all, all.contains(s));
        }
    }

    // Job 13 rule
    @Test
    public void positionNotOnTheWheelIsRefused() {
        run("FilterWheel setPosition 2");
        published.clear();
        // Neither an unknown name nor positions 0 and 7, outside 1 to 6, moves the wheel: it stays
        // at 2 and nothing is published.
        assertEquals("Error: FilterWheel:  y not a valid filter name", run("FilterWheel setNamedPosition y"));
        for (int p : new int[] {0, 7}) {
            assertTrue(run("FilterWheel setPosition " + p).startsWith("Error: "));
        }
        assertEquals("2", run("FilterWheel getPosition"));
        assertTrue(published.isEmpty());
    }

    // Job 14
    @Test
    public void shutterOpensClosesAndExposes() throws Exception {
        ThorlabsSC10Device shutter = (ThorlabsSC10Device) ts7.getComponent("Shutter");
        // The ShutterClosed reading is 1.0 while closed and 0.0 while open.
        assertEquals("1.0", Printed.readings(ts7).get("ShutterClosed"));
        assertNull(run("Shutter openShutter"));
        assertEquals("0.0", Printed.readings(ts7).get("ShutterClosed"));
        // Opening an open shutter is not an error; it prints a note saying it is already open.
        assertTrue(run("Shutter openShutter").contains("already open"));
        assertFalse(shutter.isShutterClosed());
        assertNull(run("Shutter closeShutter"));
        assertTrue(run("Shutter closeShutter").contains("already closed"));
        assertTrue(shutter.isShutterClosed());

        long t0 = System.currentTimeMillis();
        // The duration is in ISO-8601 form, where PT0.3S is 300 ms. exposure returns with the
        // shutter still open, and waitForClosed blocks until it closes, at least 250 ms after t0
        // to allow for timing slack.
        assertNull(run("Shutter exposure PT0.3S"));
        assertFalse("open once exposure returns", shutter.isShutterClosed());
        assertNull(run("Shutter waitForClosed"));
        assertTrue(shutter.isShutterClosed());
        assertTrue(System.currentTimeMillis() - t0 >= 250);
        // Once the exposure has ended there is nothing to wait for, so a second wait is refused.
        assertTrue(run("Shutter waitForClosed").startsWith("Error: "));

        String all = run("Shutter readAll");
        // readAll reflects the last exposure: OPEN_DURATION is the 300 ms just used.
        assertTrue(all, all.contains(setting("OPERATING_MODE", 2)) && all.contains(setting("OPEN_DURATION", 300))
                && all.contains(setting("TRIG_OUT_MODE", 0)));
        // outputMode true switches TRIG_OUT_MODE from 0 to 1.
        run("change Shutter outputMode true");
        assertTrue(run("Shutter readAll").contains(setting("TRIG_OUT_MODE", 1)));
    }

    // Job 14 rule
    @Test
    public void waitForClosedWithoutExposureIsRefused() {
        // Waiting without any exposure started gives this exact error.
        assertEquals("Error: Shutter: No exposure in progress", run("Shutter waitForClosed"));
    }
}
