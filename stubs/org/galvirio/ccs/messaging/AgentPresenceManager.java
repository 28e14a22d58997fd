// Stand-in for the framework's presence manager: the agents on the in-process bus and their listeners.
package org.galvirio.ccs.messaging;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.galvirio.ccs.Agent;
import org.galvirio.ccs.bus.data.AgentInfo;

public class AgentPresenceManager {

    private final Map<String, Agent> agents = new ConcurrentHashMap<>();
    private final List<AgentPresenceListener> listeners = new CopyOnWriteArrayList<>();

    /** A listener added late hears connecting for each agent already there. */
    public void addAgentPresenceListener(AgentPresenceListener listener) {
        listeners.add(listener);
        for (String name : agents.keySet()) {
            listener.connecting(new AgentInfo(name));
        }
    }

    Agent getAgent(String name) {
        return agents.get(name);
    }

    void connect(Agent agent) {
        agents.put(agent.getName(), agent);
        for (AgentPresenceListener l : listeners) {
            l.connecting(new AgentInfo(agent.getName()));
        }
    }

    void disconnect(Agent agent) {
        if (agents.remove(agent.getName(), agent)) {
            for (AgentPresenceListener l : listeners) {
                l.disconnecting(new AgentInfo(agent.getName()));
            }
        }
    }
}
