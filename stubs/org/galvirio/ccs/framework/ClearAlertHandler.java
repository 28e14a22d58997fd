// Stand-in for the framework's alert-clearing hook: asked by `clearAlert` whether an alert may be cleared.
package org.galvirio.ccs.framework;

import org.galvirio.ccs.bus.data.Alert;
import org.galvirio.ccs.bus.states.AlertState;

public interface ClearAlertHandler {

    enum ClearAlertCode {
        CLEAR_ALERT, UNKNOWN_ALERT
    }

    ClearAlertCode canClearAlert(Alert alert, AlertState alertState);
}
