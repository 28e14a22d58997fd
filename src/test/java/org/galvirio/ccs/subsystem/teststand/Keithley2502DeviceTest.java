/*
 * Drives the Keithley component of a freshly built, started ts7 through shell command lines and
 * checks each result string. Private driver settings are read by reflection through drv, and
 * published photodiode plots are collected by a status listener. Each test builds its own
 * subsystem in setUp and stops it in tearDown, so no state carries from one test to the next.
 */
package org.galvirio.ccs.subsystem.teststand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.galvirio.ccs.Agent;
import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.bus.data.KeyValueDataList;
import org.galvirio.ccs.messaging.StatusMessageListener;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Keithley2502DeviceTest {

    /**
     * JUnit gives each test a new empty folder and deletes it afterwards. It holds the file that
     * readBuffer writes.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Subsystem ts7;
    private Keithley2502Device k;
    /**
     * JUnit 4 makes a new instance for each test, so plots starts empty in every test.
     */
    private final List<KeyValueData> plots = new ArrayList<>();
    private final StatusMessageListener listener = m -> {
        if (m.getObject() instanceof KeyValueDataList) {
            for (Object d : (List<?>) ((KeyValueDataList) m.getObject()).getValue()) {
                // Calling equals on the literal keeps a null key from throwing.
                if ("PDtimeHist".equals(((KeyValueData) d).getKey())) {
                    plots.add((KeyValueData) d);
                }
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        ts7 = TS7Main.build();
        ts7.start();
        k = (Keithley2502Device) ts7.getComponent("Keithley");
        // The filter accepts every message. The listener itself keeps only KeyValueDataList
        // payloads and PDtimeHist entries.
        Agent.getEnvironmentMessagingAccess().addStatusMessageListener(listener, m -> true);
    }

    @After
    public void tearDown() {
        // The messaging access is reached through a static call, so the listener is removed here.
        // Otherwise it would keep collecting during later tests.
        Agent.getEnvironmentMessagingAccess().removeStatusMessageListener(listener);
        ts7.stop();
    }

    /**
     * execute returns the command's result as text: null when there is none (see the refused
     * setVoltage), and a string starting with "Error: " on failure.
     */
    private String run(String line) {
        return ts7.execute(line);
    }

    /** A setting as the source-meter holds it. */
    private Object drv(String setting) throws Exception {
        // This reads the device's private field n25 and then the named field of that object. The
        // boxed value is returned, so expectations such as 50.0 or 4 must match its boxed type.
        Field f = Keithley2502Device.class.getDeclaredField("n25");
        f.setAccessible(true);
        Object n25 = f.get(k);
        Field g = n25.getClass().getDeclaredField(setting);
        g.setAccessible(true);
        return g.get(n25);
    }

    // Job 10
    @Test
    public void biasSupplySetsRampsAndReadsVoltage() {
        // The states are TSState.pwrstates ordinals: 0 NOTCONFIGURED, 1 OK, 2 ON, 3 OFF, 4
        // TRIPPED. A new device reports 1.
        assertEquals("1", run("Keithley getState"));
        run("Keithley setVoltage -20");
        assertEquals("-20.0", run("Keithley getVoltage"));
        // With the output off, readVoltage gives 0.0 while getVoltage still gives the -20 set
        // point.
        assertEquals("output off", "0.0", run("Keithley readVoltage"));
        run("Keithley setOutput 1");
        assertEquals("true", run("Keithley showoutput"));
        assertEquals("-20.0", run("Keithley readVoltage"));
        assertEquals("-20.0", Printed.readings(ts7).get("KeithleyVolts"));
        run("Keithley rampVolts 0.1 -10");
        assertEquals("-10.0", run("Keithley readVoltage"));
        // This is the overload taking a step count, here 2.
        run("Keithley rampVolts 0.1 -4 2");
        assertEquals("-4.0", run("Keithley readVoltage"));

        // State 2 gets -30 while state 1 keeps its default 0.0. State 3 is past the three TSConfig
        // states and is refused with an error.
        run("Keithley setrunbias -30 2");
        assertEquals("-30.0", run("Keithley getRunBias 2"));
        assertEquals("0.0", run("Keithley getRunBias 1"));
        assertTrue(run("Keithley setrunbias -30 3").startsWith("Error: "));
        // setVoltageAcq applies state 2's run bias, and the output is still on, so readVoltage
        // gives -30.
        run("Keithley setVoltageAcq 2");
        assertEquals("-30.0", run("Keithley readVoltage"));
        run("Keithley setOutput 0");
        assertEquals("false", run("Keithley showoutput"));
        assertEquals("0.0", run("Keithley readVoltage"));
    }

    // Job 10
    @Test
    public void limitsAndRangesReachTheSupply() throws Exception {
        // With a limit of 30, -20 is accepted but -40 is silently refused (null result, voltage
        // still -20). The check is therefore on the magnitude, since a plain -40 <= 30 would have
        // passed.
        run("Keithley setVoltageLimit 30");
        assertEquals("Voltage limit = 30.0", run("Keithley getVoltageLimit"));
        run("Keithley setVoltage -20");
        assertNull(run("Keithley setVoltage -40"));
        assertEquals("beyond the limit", "-20.0", run("Keithley getVoltage"));
        run("Keithley setCurrentLimit 1e-6");
        assertEquals("Current limit = 1.0E-6", run("Keithley showcurrlim"));
        run("Keithley setVoltageRange 50");
        run("Keithley setCurrentRange 2e-6");
        assertEquals(50.0, drv("voltageRange"));
        assertEquals(2e-6, drv("currentRange"));
    }

    // Job 10
    @Test
    public void statesTripAndResets() throws Exception {
        // Entering state 4 sets the driver's trip flag. Going back to state 1 leaves the flag set,
        // and setOutput 1 then leaves the output off.
        run("Keithley setstate 4");
        assertEquals("4", run("Keithley getState"));
        assertEquals(true, drv("trip"));
        run("Keithley setstate 1");
        run("Keithley setOutput 1");
        assertEquals("trip still set", "false", run("Keithley showoutput"));

        run("Keithley setVoltage -20");
        // reset clears the trip, sets state 3 and zeroes the voltage. softReset also sets state 3
        // and turns the output off, but keeps the -20 set point. init returns to state 1.
        run("Keithley reset");
        assertEquals("3", run("Keithley getState"));
        assertEquals(false, drv("trip"));
        assertEquals("0.0", run("Keithley getVoltage"));
        run("Keithley setVoltage -20");
        run("Keithley setOutput 1");
        assertEquals("true", run("Keithley showoutput"));

        run("Keithley softReset");
        assertEquals("3", run("Keithley getState"));
        assertEquals("false", run("Keithley showoutput"));
        assertEquals("-20.0", run("Keithley getVoltage"));
        run("Keithley init");
        assertEquals("1", run("Keithley getState"));
    }

    // Job 10 rule
    @Test
    public void voltageAndOutputRefusedUnlessOkOrOff() {
        // In states 0 and 4, both the voltage and the output requests are ignored.
        for (int state : new int[] {0, 4}) {
            run("Keithley setstate " + state);
            run("Keithley setVoltage -5");
            run("Keithley setOutput 1");
            assertEquals("state " + state, "0.0", run("Keithley getVoltage"));
            assertEquals("state " + state, "false", run("Keithley showoutput"));
        }
    }

    // Job 10 rule
    @Test
    public void resetWhileTrippedLeavesSupplyTripped() throws Exception {
        run("Keithley setVoltage -20");
        run("Keithley setOutput 1");
        // While the device is tripped, reset and softReset change nothing: the state stays 4, the
        // output stays on at -20, and a new voltage is ignored.
        run("Keithley setstate 4");
        run("Keithley reset");
        run("Keithley softReset");
        assertEquals("4", run("Keithley getState"));
        run("Keithley setVoltage -5");
        assertEquals("true", run("Keithley showoutput"));
        assertEquals("-20.0", run("Keithley getVoltage"));
        assertEquals(true, drv("trip"));
    }

    // Job 10 rule
    @Test
    public void openingLaterConnectsSupplyWhoseSerialOpenFailed() throws Exception {
        // The device is first given a serial device path and port 0. open then connects it to
        // localhost port 23 and returns the instrument identity, after which voltage commands
        // work.
        Subsystem t = new Subsystem("t");
        t.add("Keithley", new Keithley2502Device("/dev/ttyUSB0", 0));
        t.start();
        assertEquals("KEITHLEY 2502 stand-in", t.execute("Keithley open localhost 23"));
        t.execute("Keithley setVoltage -5");
        assertEquals("-5.0", t.execute("Keithley getVoltage"));
        t.stop();
    }

    // Job 11
    @Test
    public void photodiodeAccumulatesAndReadsItsBuffer() throws Exception {
        run("Keithley setVoltage -20");
        run("Keithley setOutput 1");
        // The KeithleyCurr channel shows the same value that readCurrent returned.
        assertEquals("-2.0E-5", run("Keithley readCurrent"));
        assertEquals("-2.0E-5", Printed.readings(ts7).get("KeithleyCurr"));
        run("Keithley setRate 2");
        assertEquals(2.0, drv("rate"));
        run("Keithley setAvgOn true");
        assertEquals("1", run("Keithley getAvgState"));
        run("Keithley setNAvg 4");
        assertEquals(4, drv("nAvg"));

        // The result 0.5 s is 30 readings at the 1/60 s spacing seen in the buffer times. In these
        // tests the spacing is the second argument divided by 60: 1.0 gives 1/60, 3.0 gives 0.05
        // and 6.0 gives 0.1. With false as the third argument, the call returns while accumulation
        // is still running.
        assertEquals("0.5", run("Keithley accumBuffer 30 1.0 false"));
        assertEquals("true", run("Keithley isAccumInProgress"));
        // While the accumulation runs, readCurrent repeats the last reading even after the output
        // is turned off. After waitAccum it gives 1.0E-12, the off-output value.
        run("Keithley setOutput 0");
        assertEquals("last reading while busy", "-2.0E-5", run("Keithley readCurrent"));
        run("Keithley waitAccum 2");
        assertEquals("false", run("Keithley isAccumInProgress"));
        assertEquals("1.0E-12", run("Keithley readCurrent"));

        String str = run("Keithley readBufferStr");
        assertTrue(str, str.startsWith("Data = -2.0E-5, -2.0E-5,") && str.contains("Times = 0.0, 0.016666666666666666,"));
        // Row 0 holds the readings and row 1 the times. The last time is 29 / 60 for 30 readings.
        double[][] buff = k.readBuffer();
        assertEquals(30, buff[0].length);
        assertEquals(-2.0e-5, buff[0][29], 0);
        assertEquals(29 / 60.0, buff[1][29], 1e-12);
        assertEquals("cleared by the read", "[[], []]", run("Keithley readBuffer"));

        // Without the third argument, accumBuffer has already finished when it returns.
        run("Keithley accumBuffer 2 6.0");
        assertEquals("false", run("Keithley isAccumInProgress"));
        File file = tmp.newFile("pd.txt");
        // With a file argument, the buffer is also written one line per reading, with the time
        // before the reading, the reverse of the returned rows.
        assertEquals("[[1.0E-12, 1.0E-12], [0.0, 0.1]]", run("Keithley readBuffer \"" + file + "\""));
        assertEquals(Arrays.asList("0.0 1.0E-12", "0.1 1.0E-12"), Files.readAllLines(file.toPath()));
    }

    // Job 11
    @Test
    public void bufferReadPublishesPlotOnlyWhenEnabled() {
        // The buffer read publishes nothing until setDoPDPlot is true. After that, one PDtimeHist
        // entry appears for each read.
        run("Keithley accumBuffer 3 3.0");
        run("Keithley readBuffer");
        assertTrue(plots.isEmpty());
        run("Keithley setDoPDPlot true");
        run("Keithley accumBuffer 3 3.0");
        run("Keithley readBuffer");
        assertEquals(1, plots.size());
        KeyValueDataList payload = (KeyValueDataList) plots.get(0).getValue();
        String xml = (String) ((KeyValueData) ((List<?>) payload.getValue()).get(0)).getValue();
        // The split leaves one more piece than there are "<dataPoint>" tags, so 3 readings give 3
        // tags.
        assertEquals(xml, 3, xml.split("<dataPoint>").length - 1);
        // The first point's time, 0.05 (3.0 / 60), is followed by its measurement, 1.0E-12.
        assertTrue("time then reading", Pattern.compile("value=\"0.05\"[^\\n]*\\n\\s*<measurement value=\"1.0E-12\"")
                .matcher(xml).find());
    }

    // Job 11 rule
    @Test
    public void accumulationBeyondBufferSizeIsRefused() {
        // Asking for 11 readings against a buffer of 10 starts nothing and leaves the buffer
        // empty. Exactly 10 is accepted.
        run("Keithley setBuffSize 10");
        run("Keithley accumBuffer 11 6.0 false");
        assertEquals("false", run("Keithley isAccumInProgress"));
        assertEquals("[[], []]", run("Keithley readBuffer"));
        run("Keithley accumBuffer 10 0.6 false");
        assertEquals("true", run("Keithley isAccumInProgress"));
    }

    // Job 12
    @Test
    public void rawCommandsReachTheInstrument() throws Exception {
        // A quoted or unquoted command with a space both reach the instrument, as the matching
        // queries show.
        run("Keithley send \"SOUR:VOLT:RANG 50\"");
        assertEquals("50", run("Keithley query SOUR:VOLT:RANG?"));
        run("Keithley send TRIG:COUN 7");
        assertEquals("7", run("Keithley query TRIG:COUN?"));
        // query also returns the reply to a command without "?", here the value set. An unanswered
        // query gives an empty string, not an error.
        assertEquals("5", run("Keithley query ARM:COUN 5"));
        assertEquals("KEITHLEY 2502 stand-in", run("Keithley query *IDN?"));
        assertEquals("no reply", "", run("Keithley query NOPE?"));

        run("Keithley setTimeout 3");
        assertEquals(3.0, drv("timeout"));
        run("Keithley setdisplay false");
        assertEquals(false, drv("display"));
        // With abort set, the ramp leaves the voltage at 0.0. After abort false, the same ramp
        // reaches -10.
        run("Keithley abort true");
        run("Keithley rampVolts 0.1 -10");
        assertEquals("0.0", run("Keithley getVoltage"));
        run("Keithley abort false");
        run("Keithley rampVolts 0.1 -10");
        assertEquals("-10.0", run("Keithley getVoltage"));
    }
}
