// Stand-in for the framework's agent: a named member of the in-process bus.
package org.galvirio.ccs;

import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.bus.messages.StatusSubsystemData;
import org.galvirio.ccs.messaging.AgentMessagingLayer;

public class Agent {

    private static final AgentMessagingLayer BUS = new AgentMessagingLayer();

    private final String name;

    public Agent(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public static AgentMessagingLayer getEnvironmentMessagingAccess() {
        return BUS;
    }

    /** Prints the data and delivers it to the status listeners. */
    public void publishSubsystemDataOnStatusBus(KeyValueData data) {
        System.out.println(name + " publishes " + data);
        BUS.publish(new StatusSubsystemData(name, data));
    }
}
