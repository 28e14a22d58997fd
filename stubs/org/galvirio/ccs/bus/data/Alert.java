// Stand-in for the framework's alert: an id and a description.
package org.galvirio.ccs.bus.data;

import java.io.Serializable;

public class Alert implements Serializable {

    private final String alertId;
    private final String description;

    public Alert(String alertId, String description) {
        this.alertId = alertId;
        this.description = description;
    }

    public String getAlertId() {
        return alertId;
    }

    public String getDescription() {
        return description;
    }
}
