// Stand-in for the framework's status message listener.
package org.galvirio.ccs.messaging;

import org.galvirio.ccs.bus.messages.StatusMessage;

public interface StatusMessageListener {

    void onStatusMessage(StatusMessage msg);
}
