package org.galvirio.ccs.subsystem.teststand.alerts;

import org.galvirio.ccs.bus.data.Alert;

/**
 * The TS7 alerts. The ordinals are the event parameters of the monitor alarms, so the order is
 * fixed.
 */
public enum TS7Alerts {

    /**
     * Append only: reordering or inserting shifts the ordinals registered as alarm parameters in
     * TS7Main.
     */
    PRESSURE_TOO_HIGH("Vacuum pressure too high"),
    PRESSURE_TOO_LOW("Vacuum pressure too low"),
    COLD_PLATE_TEMPERATURE_TOO_LOW("Cold plate temperature too low"),
    CRYO_PLATE_TEMPERATURE_TOO_LOW("Cryo plate temperature too low"),
    COLD_PLATE_TEMPERATURE_TOO_HIGH("Cold plate temperature too high"),
    CRYO_PLATE_TEMPERATURE_TOO_HIGH("Cryo plate temperature too high"),
    TURBO_PUMP_FAIL("Turbo pump failed"),
    TURBO_PUMP_SLOW("Turbo pump slow");

    private final String description;

    TS7Alerts(String description) {
        this.description = description;
    }

    public Alert getAlert() {
        return new Alert(getAlertId(), description);
    }

    /**
     * The id is the constant name prefixed with ts7-; for example, TURBO_PUMP_SLOW gives
     * ts7-TURBO_PUMP_SLOW.
     */
    public String getAlertId() {
        return "ts7-" + name();
    }
}
