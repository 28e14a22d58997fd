/*
 * Drives recorded cryostat temperature and vacuum pressure series through a
 * RatchetTransitionAlgorithm and checks, after every sample, that the sample still lies within the
 * warn bounds of the live limits. Each test builds a limit algorithm from an initial value and
 * limits and a target value and limits, then passes it to the ratchet together with one TestLimits
 * instance. testTransition then replays the series. For each sample it calls isAtTarget, then
 * adjustLimits or completeTransition, then the warn check. The cold series is expected to break
 * the limits at some point; the vacuum series must stay inside them throughout.
 */
package org.galvirio.ccs.subsystem.teststand.limits;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/**
 * The two arrays hold sampled series replayed in order, one value per step; every call in the
 * tests uses the timestamp 0L, so only the order of samples matters.
 */
public class RatchetAlgorithmTest {

    //cryostat cooling
    private final double[] coldData = new double[]{
        18.64,
        16.43,
        13.17,
        10.04,
        7.34,
        5.03,
        3.04,
        1.27,
        -0.33,
        -1.87,
        -3.43,
        -5.03,
        -6.67,
        -8.33,
        -10.0,
        -11.67,
        -13.35,
        -15.0,
        -16.64,
        -18.28,
        -19.96,
        -21.78,
        -23.87,
        -26.6,
        -30.23,
        -33.48,
        -36.24,
        -38.45,
        -39.88,
        -40.61,
        -40.86,
        -40.84,
        -40.7,
        -40.53,
        -40.29,
        -40.31,
        -43.07,
        -45.81,
        -47.75,
        -49.4,
        -50.67,
        -51.67,
        -51.88,
        -51.48,
        -50.64,
        -49.53,
        -48.22,
        -46.91,
        -45.7,
        -43.96,
        -43.45,
        -43.1,
        -42.88,
        -42.74
    };

    //vacuum pumping
    private final double[] vacuumData = new double[]{
        792.7066666666665,
        252.2279562130176,
        0.03465620074719104,
        0.0003833983651685393,
        0.0003068590393258428,
        0.00026499379775280933,
        0.00023889838764044966,
        0.00021999419662921315,
        0.00020502173033707852,
        0.000193145595505618,
        0.000183645825842697,
        0.00017616797752809015,
        0.00016905038202247162,
        0.00016279714044943825,
        0.00015727462359550564,
        0.00015242048314606716,
        0.00014781973595505635,
        0.00014368495505618026,
        0.0001400161348314607,
        0.00013650534269662944,
        0.00013405551685393287,
        0.0001311510955056173,
        0.0001284428202247189,
        0.00012590947191011236,
        0.00012338185393258474,
        0.00012106707303370735,
        0.000118949438202247,
        0.00011686478651685414,
        0.00011484778089887607,
        0.00011299380337078699,
        0.0001112415730337078,
        0.00010944888764044922,
        0.00010772462359550543,
        0.00010610096067415765,
        0.00010452147191011249,
        0.00010320124719101091,
        0.00010153832584269655,
        0.00010086990280898863,
        9.954885674157298e-05,
        9.823648033707865e-05,
        9.703196235955081e-05,
        9.57797168539325e-05,
        9.459770449438189e-05,
        9.347355449438185e-05,
        9.230549166666652e-05,
        9.122580617977547e-05,
        9.016682808988761e-05,
        8.913025617977512e-05,
        8.808643089887645e-05,
        8.714606404494397e-05,
        8.615783539325865e-05,
        8.527413202247188e-05,
        8.436513146067401e-05,
        8.346232752808989e-05,
        8.257411011235951e-05,
        8.17381393258425e-05,
        8.087465449438215e-05,
        8.005503764044974e-05,
        7.924042359550547e-05,
        7.84398646067413e-05
    };

    @Test
    public void testColdRatchetAlgorithm() {
        List<Double> initialLimitValues = new ArrayList<>();
        initialLimitValues.add(9d);
        initialLimitValues.add(14d);
        initialLimitValues.add(29d);
        initialLimitValues.add(34d);
        double initial = 19d;
        List<Double> targetLimitValues = new ArrayList<>();
        targetLimitValues.add(-50d);
        targetLimitValues.add(-45d);
        targetLimitValues.add(-30d);
        targetLimitValues.add(-25d);
        double target = -40d;
        DeltaLimitAlgorithm limits = new DeltaLimitAlgorithm();
        TestLimits testLimits = new TestLimits(initialLimitValues);
        Limits targetLimits = new Limits(targetLimitValues);
        // The delta algorithm gets an empty parameter list, unlike the proportional one in the
        // vacuum test, which gets four values.
        limits.init(Collections.emptyList(), initial, testLimits, target, targetLimits);
        RatchetTransitionAlgorithm ratchet = new RatchetTransitionAlgorithm();
        // The same TestLimits object is handed to both the limit algorithm and the ratchet, and it
        // is the object that testTransition checks after each sample.
        ratchet.init(Collections.emptyList(), limits, initial, testLimits, 0L);
        try {
            testTransition(ratchet, testLimits, coldData);
            // Assert.fail throws an AssertionError, which is an Error rather than a
            // RuntimeException, so the catch below does not swallow it; the test passes only if a
            // RuntimeException ends the replay first.
            Assert.fail();
        } catch (RuntimeException x) {
            // a limits violation is expected here
        }
    }

    @Test
    public void testVacuumRatchetAlgorithm() {
        // These four values are passed unchanged to ProportionalLimitAlgorithm.init.
        Double[] parameters = new Double[]{0.05, 0.1, 10d, 20d};
        List<Double> targetLimitValues = new ArrayList<>();
        targetLimitValues.add(1e-7);
        targetLimitValues.add(2e-7);
        targetLimitValues.add(4e-5);
        targetLimitValues.add(8e-5);
        double target = 4e-6;
        List<Double> initialLimitValues = new ArrayList<>();
        initialLimitValues.add(780d);
        initialLimitValues.add(785d);
        initialLimitValues.add(800d);
        initialLimitValues.add(810d);
        double initial = 793;
        ProportionalLimitAlgorithm limits = new ProportionalLimitAlgorithm();
        TestLimits testLimits = new TestLimits(initialLimitValues);
        Limits targetLimits = new Limits(targetLimitValues);
        limits.init(Arrays.asList(parameters), initial, testLimits, target, targetLimits);
        RatchetTransitionAlgorithm ratchet = new RatchetTransitionAlgorithm();
        ratchet.init(Collections.emptyList(), limits, initial, testLimits, 0L);
        // No try block here, so any limits violation thrown during the replay fails this test.
        testTransition(ratchet, testLimits, vacuumData);
    }

    private void testTransition(TransitionAlgorithm ta, final TestLimits testLimits, double[] data) {
        boolean atTarget = false;
        for (double d : data) {
            // The compound |= always calls isAtTarget but latches the flag: once any sample
            // reports true, every later sample goes to completeTransition, even if isAtTarget
            // later returns false.
            atTarget |= ta.isAtTarget(d, 0L);
            if (!atTarget) {
                ta.adjustLimits(d, 0L);
            } else {
                ta.completeTransition(0L);
            }
            // The check runs after the algorithm has handled the sample, so each sample is
            // compared with the limits as they stand after that step.
            testLimits.test(d);
        }
    }

    private static class TestLimits extends Limits {

        TestLimits(List<Double> values) {
            super(values);
        }

        private void test(double d) {
            // The bounds are inclusive, so a sample exactly equal to a warn bound passes; with
            // bounds [-50, -30], for example, a sample of -50 is accepted and -50.01 throws.
            if (d < getWarnLow() || d > getWarnHigh()) {
                throw new RuntimeException(String.format("Limits violation: [%g,%g] %g", getWarnLow(), getWarnHigh(), d));
            }
        }
    }
}
