/*
 * Turns test stand monitor alarms into alerts on the alert service and, for the most serious
 * transitions, switches off power outlets to protect the hardware. The monitor calls processAlarm
 * with an event code and a parm. The parm is compared with TS7Alerts ordinals to pick a case, the
 * event is mapped to an AlertState, and the alert is raised before any action. Shutdown sequences
 * that pause between outlets run on new threads built from the inner Runnable classes, so the
 * monitor call returns at once. canClearAlert goes the other way, finding the Alarm whose parm
 * matches a cleared alert and resetting it. Every outlet action except closing the vacuum valve is
 * gated by ts7.isAlertResponseEnabled().
 */
package org.galvirio.ccs.subsystem.teststand;

import java.util.Map;

import org.galvirio.ccs.bus.data.Alert;
import org.galvirio.ccs.bus.states.AlertState;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.framework.ClearAlertHandler;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.monitor.Alarm;
import org.galvirio.ccs.monitor.Monitor;
import org.galvirio.ccs.services.alert.AlertService;
import org.galvirio.ccs.subsystem.common.devices.turbopump.TwisTorr84Device;
import org.galvirio.ccs.subsystem.teststand.alerts.TS7Alerts;
import org.galvirio.ccs.subsystem.teststand.data.TS7Outlets;
import org.galvirio.ccs.utilities.logging.Logger;

/**
 * Keeps no state of its own beyond the looked-up collaborators, so the monitor callback, the clear
 * callback and any running response threads share only those objects.
 */
public class TS7AlertHandler implements HasLifecycle, Monitor.AlarmHandler, ClearAlertHandler {

    private static final Logger LOG = Logger.getLogger("org.galvirio.ccs.subsystem.ts7.alarms");

    /**
     * The four collaborators are resolved by the framework's TREE lookup rather than set here.
     * Each is used without a null check, so all must be present before the first alarm or clear
     * request arrives.
     */
    @LookupField(strategy = LookupField.Strategy.TREE)
    private AlertService alertService;
    @LookupField(strategy = LookupField.Strategy.TREE)
    private TS7 ts7;
    @LookupField(strategy = LookupField.Strategy.TREE)
    private TwisTorr84Device turbo;
    /**
     * Only the values of this map are used, by getAlarmById. The lookup relies on each Alarm's
     * parm being the ordinal of a TS7Alerts constant.
     */
    @LookupField(strategy = LookupField.Strategy.TREE)
    private Map<String, Alarm> alarms;

    /**
     * Each branch raises the alert first, so an event outside 0 to 3 throws
     * IllegalArgumentException from getAlarmStateFromEvent before any outlet is touched. Only
     * event 0 (ALARM) switches outlets; warning and nominal events only update the alert.
     * Returning true marks the parm as handled here.
     */
    @Override
    public boolean processAlarm(int event, int parm, String cause, String alarmName) {

        // The parm carries the TS7Alerts ordinal, so a parm equal to PRESSURE_TOO_HIGH.ordinal()
        // lands in this branch. Reordering the enum would change which alarm reaches which branch.
        if (parm == TS7Alerts.PRESSURE_TOO_HIGH.ordinal()) {
            alertService.raiseAlert(TS7Alerts.PRESSURE_TOO_HIGH.getAlert(), getAlarmStateFromEvent(event), alarmName + ": " + cause);

            switch (event) {
                case 0:
                    // Close the vacuum valve, then shut down the rest in the background
                    try {
                        // The valve is closed on the caller's thread and without checking
                        // isAlertResponseEnabled. It therefore closes before the slower background
                        // sequence begins, even when other responses are disabled. If it fails,
                        // the DriverException is logged and the sequence still starts.
                        ts7.turnOutletOff(TS7Outlets.VACUUMVALVE);
                        LOG.info("Shutting (Turning off) vacuum valve " + TS7Outlets.VACUUMVALVE.getOutletName());
                    } catch (DriverException de) {
                        LOG.severe("Failed to turn off VACUUMVALVE outlet -- manual intervention needed"+de);
                    }
                    // The thread is started and not kept. processAlarm returns true while the
                    // shutdown is still in progress, and each further event 0 starts another
                    // sequence alongside any earlier one.
                    Thread t = new Thread(new VacuumAlarmResponse());
                    t.start();
                    break;
            }

            return true;
        }
        // --------------------------------------------
        if (parm == TS7Alerts.PRESSURE_TOO_LOW.ordinal()) {

            alertService.raiseAlert(TS7Alerts.PRESSURE_TOO_LOW.getAlert(), getAlarmStateFromEvent(event), alarmName + ": " + cause);

            // Event 0 takes no action here beyond the alert raised above.
            switch (event) {
                case 0:
                    //// hopefully have been previously shutdown successfully
                    break;
            }

            return true;
        }
        // --------------------------------------------
        if (parm == TS7Alerts.COLD_PLATE_TEMPERATURE_TOO_LOW.ordinal()) {
            alertService.raiseAlert(TS7Alerts.COLD_PLATE_TEMPERATURE_TOO_LOW.getAlert(), getAlarmStateFromEvent(event), alarmName + ": " + cause);

            switch (event) {
                case 0:
                    LOG.info("COLD_PLATE_TEMPERATURE_TOO_LOW: Turn off Polycold chillers...");
                    // Runs on its own thread because the sequence sleeps 2 s between outlets,
                    // which would otherwise block the monitor.
                    Thread t = new Thread(new ColdPlateAlarmLowResponse());
                    t.start();
                    break;
            }

            return true;
        }
        // --------------------------------------------
        if (parm == TS7Alerts.CRYO_PLATE_TEMPERATURE_TOO_LOW.ordinal()) {

            alertService.raiseAlert(TS7Alerts.CRYO_PLATE_TEMPERATURE_TOO_LOW.getAlert(), getAlarmStateFromEvent(event), alarmName + ": " + cause);

            switch (event) {
                case 0:
                    LOG.info("CRYO_PLATE_TEMPERATURE_TOO_LOW: Turn off Polycold chiller...");
                    Thread t = new Thread(new CryoPlateAlarmLowResponse());
                    t.start();
                    break;
            }

            return true;
        }

        // --------------------------------------------
        if (parm == TS7Alerts.COLD_PLATE_TEMPERATURE_TOO_HIGH.ordinal()) {
            alertService.raiseAlert(TS7Alerts.COLD_PLATE_TEMPERATURE_TOO_HIGH.getAlert(), getAlarmStateFromEvent(event), alarmName + ": " + cause);

            switch (event) {
                case 0:
                    LOG.info("COLD_PLATE_TEMPERATURE_TOO_HIGH: Turning off heat sources");
                    // When responses are disabled, the REB supply is left on and only that fact is
                    // logged. The closing log line is written either way.
                    if (ts7.isAlertResponseEnabled()) {
                        try {
                            LOG.info("Turning off REB 48V power supply outlet: " + TS7Outlets.REB48VOLTPOWERSUPPLY.getOutletName());
                            ts7.turnOutletOff(TS7Outlets.REB48VOLTPOWERSUPPLY);
                        } catch (DriverException e) {
                            LOG.error("Error powering off REB power supply: " + e);
                        }
                    } else {
                        LOG.info("Powering off REB power supply was disabled");
                    }
                    LOG.info("COLD_PLATE_TEMPERATURE_TOO_HIGH: Alert response initiated");
                    break;
            }

            return true;
        }
        // --------------------------------------------
        if (parm == TS7Alerts.CRYO_PLATE_TEMPERATURE_TOO_HIGH.ordinal()) {
            alertService.raiseAlert(TS7Alerts.CRYO_PLATE_TEMPERATURE_TOO_HIGH.getAlert(), getAlarmStateFromEvent(event), alarmName + ": " + cause);

            switch (event) {
                case 0:
                    LOG.info("CRYO_PLATE_TEMPERATURE_TOO_HIGH: Turning off heat sources");
                    if (ts7.isAlertResponseEnabled()) {
                        try {
                            LOG.info("Turning off REB 48V power supply outlet: " + TS7Outlets.REB48VOLTPOWERSUPPLY.getOutletName());
                            ts7.turnOutletOff(TS7Outlets.REB48VOLTPOWERSUPPLY);
                        } catch (DriverException e) {
                            LOG.error("Error powering off REB power supply: " + e);
                        }
                    } else {
                        LOG.info("Powering off REB power supply was disabled");
                    }
                    LOG.info("CRYO_PLATE_TEMPERATURE_TOO_HIGH: Turn off REB PS if powerState is not OFF, verify Cryo OTP is enabled");
                    break;
            }

            return true;
        }

        if (parm == TS7Alerts.TURBO_PUMP_FAIL.ordinal()) {

            String extraInfo = "";

            // The fail code is read only on event 0, so warning and nominal events carry an empty
            // extraInfo. A read failure is folded into the message text rather than stopping the
            // alert.
            if (event == 0) {
                try {
                    extraInfo = "\n " + turbo.readTurboFailCode();
                } catch (DriverException e) {
                    extraInfo = "\n Exception reading Turbo error code: " + e;
                }
            }

            alertService.raiseAlert(TS7Alerts.TURBO_PUMP_FAIL.getAlert(), getAlarmStateFromEvent(event), alarmName + ": " + cause + extraInfo);

            return true;
        }

        if (parm == TS7Alerts.TURBO_PUMP_SLOW.ordinal()) {
            String extraInfo = "";
            // Unlike the fail case, the status is read for every event, so the message also
            // reports the status when the alarm returns to nominal.
            try {
                extraInfo = "\n New Turbo status = " + turbo.readTurboStatus();
            } catch (DriverException e) {
                extraInfo = "\n Exception reading Turbo status: " + e;
            }

            alertService.raiseAlert(TS7Alerts.TURBO_PUMP_SLOW.getAlert(), getAlarmStateFromEvent(event), alarmName + ": " + cause + extraInfo);

            return true;
        }

        // No TS7Alerts ordinal matched the parm, so the alarm is left to whoever else handles it.
        return false;
    }

    /**
     * Compares the alert id with each TS7Alerts id. On a match, it clears the Alarm whose parm is
     * that constant's ordinal and reports CLEAR_ALERT. If an id matches but no Alarm has that
     * parm, the loop goes on and the result is UNKNOWN_ALERT, the same as for ids from other
     * sources. alertState is not consulted, so a WARNING is cleared the same way as an ALARM.
     */
    @Override
    public ClearAlertHandler.ClearAlertCode canClearAlert(Alert alert, AlertState alertState) {
        //Make sure it was one of the alerts we know about and attempt to clear CCS
        for (TS7Alerts ts7Alert : TS7Alerts.values()) {
            if (ts7Alert.getAlertId().equals(alert.getAlertId())) {
                // What to do when State is WARNING???
                Alarm a = getAlarmById(ts7Alert.ordinal());
                if (a!=null) {
                    a.clearState();
                    return ClearAlertHandler.ClearAlertCode.CLEAR_ALERT;
               } 
            }
        }
        return ClearAlertHandler.ClearAlertCode.UNKNOWN_ALERT;
    }

    // Private/Local methods
    private Alarm getAlarmById(int id) {
        // Searches the values linearly by parm. Returns the first Alarm found in the map's
        // iteration order, or null when none matches.
        for (Alarm a : alarms.values()) {
            if (a.getParm() == id) {
                return a;
            }
        }
        return null;
    }

    /**
     * Maps monitor event codes to alert states: 0 gives ALARM, 1 and 2 give WARNING, and 3 gives
     * NOMINAL. For example, event 2 raises the alert at WARNING with no outlet action in
     * processAlarm. Any other code falls out of the switch to the exception below.
     */
    private static AlertState getAlarmStateFromEvent(int event) {
        switch (event) {
            case 0:
                return AlertState.ALARM;
            case 1:
                return AlertState.WARNING;
            case 2:
                return AlertState.WARNING;
            case 3:
                return AlertState.NOMINAL;
            default:
        }
        throw new IllegalArgumentException("Unknown event: id " + event);
    }

    /**
     * Powers down, in order, cold plate refrigerators 1 and 2, the cryo plate refrigerator, the
     * turbo pump, the roughing pump and the REB 48 V supply. Each step has its own try, so a
     * DriverException on one outlet is logged and the next outlet is still tried. The four 2 s
     * pauses put about 8 s between the first command and the roughing pump.
     */
    class VacuumAlarmResponse implements Runnable {

        @Override
        public void run() {
            // isAlertResponseEnabled is read again at each step, so changing it while this thread
            // runs affects only the outlets not yet reached.
            try {
                LOG.info("Turning off cold plate refrigerator 1 " + TS7Outlets.COLDPLATEREFRIGERATOR_1.getOutletName());
                if (ts7.isAlertResponseEnabled()) {
                    ts7.turnOutletOff(TS7Outlets.COLDPLATEREFRIGERATOR_1);
                } else {
                    LOG.info("The action of turning off the cold plate refrigerator 1 was disabled");
                }
            } catch (DriverException e) {
                LOG.severe("Failed to turn off ColdPlateRefrigerator_1 outlet -- manual intervention needed");
            }

            // Sleep a little 
            sleep(2000);

            try {
                LOG.info("Turning off cold plate refrigerator 2 " + TS7Outlets.COLDPLATEREFRIGERATOR_2.getOutletName());
                if (ts7.isAlertResponseEnabled()) {
                    ts7.turnOutletOff(TS7Outlets.COLDPLATEREFRIGERATOR_2);
                } else {
                    LOG.info("The action of turning off the cold plate refrigerator 2 was disabled");
                }
            } catch (DriverException e) {
                LOG.severe("Failed to turn off ColdPlateRefrigerator_2 outlet -- manual intervention needed");
            }

            // Sleep a little 
            sleep(2000);

            try {
                LOG.info("Turning off cryo plate refrigerator " + TS7Outlets.CRYOPLATEREFRIGERATOR.getOutletName());
                if (ts7.isAlertResponseEnabled()) {
                    ts7.turnOutletOff(TS7Outlets.CRYOPLATEREFRIGERATOR);
                } else {
                    LOG.info("The action of turning off the cryo plate refrigerator was disabled");
                }
            } catch (DriverException e) {
                LOG.severe("Failed to turn off CryoPlateRefrigerator outlet -- manual intervention needed");
            }

            // Sleep a little 
            sleep(2000);

            try {
                LOG.info("Turning off turbo pump " + TS7Outlets.TURBOPUMP.getOutletName());
                if (ts7.isAlertResponseEnabled()) {
                    ts7.turnOutletOff(TS7Outlets.TURBOPUMP);
                } else {
                    LOG.info("The action of turning off the turbo pump was disabled");
                }
            } catch (DriverException e) {
                LOG.severe("Failed to turn off Turbo Pump outlet -- manual intervention needed");
            }

            // Sleep a little 
            sleep(2000);

            try {
                LOG.info("Turning off roughing pump " + TS7Outlets.ROUGHINGPUMP.getOutletName());
                if (ts7.isAlertResponseEnabled()) {
                    ts7.turnOutletOff(TS7Outlets.ROUGHINGPUMP);
                } else {
                    LOG.info("The action of turning off the roughing pump was disabled");
                }
            } catch (DriverException e) {
                LOG.severe("Failed to turn off Roughing Pump outlet -- manual intervention needed");
            }

            // No pause precedes this step, so the REB supply goes off straight after the roughing
            // pump.
            try {
                LOG.info("Turning off reb power supply " + TS7Outlets.REB48VOLTPOWERSUPPLY.getOutletName());
                if (ts7.isAlertResponseEnabled()) {
                    ts7.turnOutletOff(TS7Outlets.REB48VOLTPOWERSUPPLY);
                } else {
                    LOG.info("The action of turning off the reb power supply was disabled");
                }
            } catch (DriverException e) {
                LOG.severe("Failed to turn off REB 48V supply outlet -- manual intervention needed");
            }
        }
    }

    /**
     * Follows the vacuum pattern but stops after the REB supply, leaving the turbo and roughing
     * pumps running. It switches off cold plate refrigerators 1 and 2, the cryo plate
     * refrigerator, then the REB supply, 2 s apart.
     */
    class ColdPlateAlarmLowResponse implements Runnable {

        @Override
        public void run() {
            try {
                LOG.info("Turning off cold plate refrigerator 1 " + TS7Outlets.COLDPLATEREFRIGERATOR_1.getOutletName());
                if (ts7.isAlertResponseEnabled()) {
                    ts7.turnOutletOff(TS7Outlets.COLDPLATEREFRIGERATOR_1);
                } else {
                    LOG.info("The action of turning off the cold plate refrigerator 1 was disabled");
                }
            } catch (DriverException e) {
                LOG.severe("Failed to turn off ColdPlateRefrigerator_1 outlet -- manual intervention needed");
            }

            // Sleep a little 
            sleep(2000);

            try {
                LOG.info("Turning off cold plate refrigerator 2 " + TS7Outlets.COLDPLATEREFRIGERATOR_2.getOutletName());
                if (ts7.isAlertResponseEnabled()) {
                    ts7.turnOutletOff(TS7Outlets.COLDPLATEREFRIGERATOR_2);
                } else {
                    LOG.info("The action of turning off the cold plate refrigerator 2 was disabled");
                }
            } catch (DriverException e) {
                LOG.severe("Failed to turn off ColdPlateRefrigerator_2 outlet -- manual intervention needed");
            }

            // Sleep a little 
            sleep(2000);

            try {
                LOG.info("Turning off cryo plate refrigerator " + TS7Outlets.CRYOPLATEREFRIGERATOR.getOutletName());
                if (ts7.isAlertResponseEnabled()) {
                    ts7.turnOutletOff(TS7Outlets.CRYOPLATEREFRIGERATOR);
                } else {
                    LOG.info("The action of turning off the cryo plate refrigerator was disabled");
                }
            } catch (DriverException e) {
                LOG.severe("Failed to turn off CryoPlateRefrigerator outlet -- manual intervention needed");
            }

            // Sleep a little 
            sleep(2000);

            try {
                LOG.info("Turning off reb power supply " + TS7Outlets.REB48VOLTPOWERSUPPLY.getOutletName());
                if (ts7.isAlertResponseEnabled()) {
                    ts7.turnOutletOff(TS7Outlets.REB48VOLTPOWERSUPPLY);
                } else {
                    LOG.info("The action of turning off the reb power supply was disabled");
                }
            } catch (DriverException e) {
                LOG.severe("Failed to turn off REB 48V supply outlet -- manual intervention needed");
            }
        }
    }

    /**
     * Switches off only the cryo plate refrigerator, then pauses 2 s before the thread ends.
     */
    class CryoPlateAlarmLowResponse implements Runnable {

        @Override
        public void run() {
            try {
                LOG.info("Turning off cryo plate refrigerator " + TS7Outlets.CRYOPLATEREFRIGERATOR.getOutletName());
                if (ts7.isAlertResponseEnabled()) {
                    ts7.turnOutletOff(TS7Outlets.CRYOPLATEREFRIGERATOR);
                } else {
                    LOG.info("The action of turning off the cryo plate refrigerator was disabled");
                }
            } catch (DriverException e) {
                LOG.severe("Failed to turn off CryoPlateRefrigerator outlet -- manual intervention needed" + e);
            }

            // Sleep a little 
            sleep(2000);
        }
    }

    /**
     * Spaces the outlet commands in the response threads. An interrupt is rethrown as an unchecked
     * exception, which ends the calling run method and skips every outlet not yet switched off.
     */
    private static void sleep(long msec) {
        try {
            Thread.sleep(msec);
        } catch (InterruptedException ie) {
            throw new RuntimeException("Could not sleep", ie);
        }
    }

}
