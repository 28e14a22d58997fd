/*
 * Checks the TS7 configuration set points and the catcher that mirrors them into a TSConfig. setUp
 * sets the system property named by DEST to "ts7" before building, and tearDown clears it again.
 * configInfo asks the running ts7 for its configuration over the in-process bus. The catcher tests
 * seed a TSConfig from that snapshot and then check which later changes reach it: changes from ts7
 * while it is connected do, while changes made after disconnection, changes from other agents and
 * unrelated bus payloads do not.
 */
package org.galvirio.ccs.subsystem.teststand;

import static org.junit.Assert.*;

import java.util.Map;

import org.galvirio.ccs.Agent;
import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.data.ConfigurationInfo;
import org.galvirio.ccs.bus.messages.CommandRequest;
import org.galvirio.ccs.messaging.ConcurrentMessagingUtils;
import org.galvirio.ccs.subsystem.teststand.data.TSConfig;
import org.galvirio.ccs.subsystem.teststand.data.TSConfig.operating_states;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TSConfigTest {

    private static final String DEST = "lsst.ccs.teststand.tsguidest";
    /**
     * Ordinals index the per-state values that TSConfig getters and update take.
     */
    private static final int DARK = operating_states.DARK.ordinal();
    private static final int FLAT = operating_states.FLAT.ordinal();

    private Subsystem ts7;

    @Before
    public void setUp() throws Exception {
        // System properties are JVM-wide, so the value is set before build and start and cleared
        // in tearDown to keep it out of other test classes.
        System.setProperty(DEST, "ts7");
        ts7 = TS7Main.build();
        ts7.start();
    }

    @After
    public void tearDown() {
        ts7.stop();
        System.clearProperty(DEST);
    }

    private static ConfigurationInfo configInfo() throws Exception {
        // get blocks until ts7 answers, so ts7 must be started, and therefore connected to the
        // bus, when this is called.
        return (ConfigurationInfo) new ConcurrentMessagingUtils(Agent.getEnvironmentMessagingAccess())
                .sendAsynchronousCommand(new CommandRequest("ts7", "getConfigurationInfo")).get();
    }

    private static void assertAround(double run, double p) {
        // The simulated reading is the run vacuum plus a small non-negative offset; for run 2e-5
        // it accepts values from 2e-5 up to, but not including, 2.001e-5.
        assertTrue(String.valueOf(p), p >= run && p < run + 1e-8);
    }

    @Test
    public void simulatedGaugeReadsAroundTheRunVacuum() {
        assertEquals("true", ts7.execute("VQMonitor isgaugeon"));
        assertNull(ts7.execute("VQMonitor setrunvac 2e-5 1"));
        assertAround(2e-5, Double.parseDouble(ts7.execute("VQMonitor readpressure")));
        assertAround(2e-5, Double.parseDouble(Printed.readings(ts7).get("Pressure")));
    }

    @Test
    public void setPointsChangeThroughConfiguration() throws Exception {
        // Each row holds the parameter, the typed value and the text it is then expected to read
        // as, for example "2e-6" reading back as "2.0E-6".
        String[][] changes = {{"bias", "-30", "-30.0"}, {"cryo", "-95", "-95.0"},
            {"vac", "2e-6", "2.0E-6"}, {"cryotol", "2", "2.0"}, {"minlmppwr", "0.5", "0.5"}};
        for (String[] c : changes) {
            assertNull(ts7.execute("change DARK " + c[0] + " " + c[1]));
        }
        Map<String, String> dark = configInfo().getCurrentValuesFor("DARK");
        for (String[] c : changes) {
            assertEquals(c[0], c[2], dark.get(c[0]));
        }
    }

    @Test
    public void badValueIsRefusedAndKeepsTheSetPoint() throws Exception {
        // A non-numeric bias gives an error text and DARK keeps its -40.0 bias.
        assertTrue(ts7.execute("change DARK bias abc").startsWith("Error: "));
        assertEquals("-40.0", configInfo().getCurrentValuesFor("DARK").get("bias"));
    }

    @Test
    public void catcherMirrorsTheAgentFromStartToDisconnection() throws Exception {
        ConfigurationInfo atStart = configInfo();
        // The snapshot is taken while ts7 is connected; the catcher is then seeded with ts7
        // already stopped, and every state shows the defaults.
        ts7.stop();
        TSConfig cfg = new TSConfig();
        new TSConfigCatcher(cfg).initCatcher(atStart);
        for (operating_states st : operating_states.values()) {
            int i = st.ordinal();
            assertEquals(-40., cfg.getBias(i), 0);
            assertEquals(-100., cfg.getCryo(i), 0);
            assertEquals(1e-6, cfg.getVac(i), 0);
            assertEquals(500., cfg.getLambda(i), 0);
            assertEquals(0.1, cfg.getMinlmppwr(i), 0);
            assertEquals(1., cfg.getCryotol(i), 0);
        }

        ts7 = TS7Main.build();
        // This change is made before the new ts7 starts; it shows up only because connecting makes
        // the catcher read the configuration again.
        assertNull(ts7.execute("change FLAT cryo -90"));
        ts7.start();
        assertEquals("re-read on connection", -90., cfg.getCryo(FLAT), 0);
        ts7.execute("change DARK bias -30");
        assertEquals(-30., cfg.getBias(DARK), 0);

        ts7.stop();
        // After stop, a change no longer reaches the catcher, so DARK bias stays at -30.
        ts7.execute("change DARK bias -20");
        assertEquals("not heard after disconnection", -30., cfg.getBias(DARK), 0);
    }

    @Test
    public void catcherIgnoresOtherAgentsAndOtherPayloads() throws Exception {
        TSConfig cfg = new TSConfig();
        new TSConfigCatcher(cfg).initCatcher(configInfo());
        // DARK's bias is set to -1 so that any stray update from the messages below would show.
        cfg.update(DARK, -1, -2, 3, 4, 5, 6);

        Subsystem other = new Subsystem("other");
        // Same component name, parameter and defaults, but from an agent named "other", so its
        // change must be ignored.
        other.add("DARK", new TSConfigurable("DARK", 500., 0.1, 1., -40., 1e-6, -100.));
        other.start();
        try {
            assertNull(other.execute("change DARK bias -30"));
        } finally {
            other.stop();
        }
        // A filter wheel move on ts7 publishes a different kind of payload, which the catcher must
        // also ignore.
        assertNull(ts7.execute("FilterWheel setPosition 2"));
        assertEquals(-1., cfg.getBias(DARK), 0);
    }
}
