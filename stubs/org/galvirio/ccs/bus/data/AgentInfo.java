// Stand-in for the framework's agent description on the bus: the agent's name.
package org.galvirio.ccs.bus.data;

import java.io.Serializable;

public class AgentInfo implements Serializable {

    private final String name;

    public AgentInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
