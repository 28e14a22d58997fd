/*
 * Checks four absolute limits against a target value and applies them once. It then keeps each
 * limit as an offset from that target, so every later adjustment moves all four limits together to
 * track a new value. init must run before adjust, because the offsets start at zero.
 */
package org.galvirio.ccs.subsystem.teststand.limits;

import java.util.List;

/**
 * This simple algorithm holds the relative limits constant to the current
 * value.
 */
class AbsoluteLimitAlgorithm extends LimitAlgorithm {

    private double deltaAlarmLow;
    private double deltaWarnLow;
    private double deltaAlarmHigh;
    private double deltaWarnHigh;

    @Override
    public void init(List<Double> parameters, LimitsInterface limits, double targetValue) {
        super.init(parameters, limits, targetValue);
        if (parameters.size() != 4) {
            throw new IllegalArgumentException("Absolute limit algorithm requires 4 parameters");
        }
        double alarmLow = parameters.get(0);
        double warnLow = parameters.get(1);
        double warnHigh = parameters.get(2);
        double alarmHigh = parameters.get(3);
        // The order must be alarmLow <= warnLow < target < warnHigh <= alarmHigh, so a warn bound
        // may equal its alarm bound but never the target.
        if ((alarmLow > warnLow) || (warnLow >= targetValue) || (warnHigh <= targetValue) || (alarmHigh < warnHigh)) {
            throw new IllegalArgumentException("Absolute limit algorithm parameters are invalid: " + parameters);
        }
        limits.setLimits(alarmLow, warnLow, warnHigh, alarmHigh);
        // For example, target 10 with parameters 2, 5, 15, 18 gives offsets -8, -5, 5, 8.
        deltaAlarmLow = alarmLow - targetValue;
        deltaWarnLow = warnLow - targetValue;
        deltaWarnHigh = warnHigh - targetValue;
        deltaAlarmHigh = alarmHigh - targetValue;
    }

    @Override
    public void adjust(double currentValue) {
        // Continuing the example, a current value of 20 yields limits 12, 15, 25, 28.
        getLimits().setLimits(currentValue + deltaAlarmLow, currentValue + deltaWarnLow, currentValue + deltaWarnHigh, currentValue + deltaAlarmHigh);
    }
}
