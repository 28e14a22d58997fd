// Stand-in for the framework's presence listener: told when agents join or leave the bus.
package org.galvirio.ccs.messaging;

import org.galvirio.ccs.bus.data.AgentInfo;

public interface AgentPresenceListener {

    void connecting(AgentInfo agent);

    void disconnecting(AgentInfo agent);
}
