// Stand-in for the framework's alert service: prints and records raised alerts and their states.
package org.galvirio.ccs.services.alert;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.galvirio.ccs.bus.data.Alert;
import org.galvirio.ccs.bus.states.AlertState;

public class AlertService {

    private final Map<String, Alert> alerts = new ConcurrentHashMap<>();
    private final Map<String, AlertState> states = new ConcurrentHashMap<>();

    public void raiseAlert(Alert alert, AlertState state, String cause) {
        alerts.put(alert.getAlertId(), alert);
        states.put(alert.getAlertId(), state);
        System.out.println("ALERT " + alert.getAlertId() + " " + state + ": " + cause);
    }

    /** The state each raised alert is in, by alert id. */
    public Map<String, AlertState> getRaisedAlerts() {
        return states;
    }

    public Alert getAlert(String alertId) {
        return alerts.get(alertId);
    }

    public void clearAlert(String alertId) {
        alerts.remove(alertId);
        states.remove(alertId);
    }
}
