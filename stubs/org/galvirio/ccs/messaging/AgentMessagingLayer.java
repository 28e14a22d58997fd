// Stand-in for the framework's messaging layer: one in-process bus for presence and status messages.
package org.galvirio.ccs.messaging;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.concurrent.CopyOnWriteArrayList;

import org.galvirio.ccs.Agent;
import org.galvirio.ccs.bus.messages.BusMessage;
import org.galvirio.ccs.bus.messages.StatusMessage;

public class AgentMessagingLayer {

    private final AgentPresenceManager presence = new AgentPresenceManager();
    private final List<Map.Entry<StatusMessageListener, Predicate<BusMessage<? extends Serializable, ?>>>> listeners
            = new CopyOnWriteArrayList<>();

    public AgentPresenceManager getAgentPresenceManager() {
        return presence;
    }

    public void addStatusMessageListener(StatusMessageListener listener, Predicate<BusMessage<? extends Serializable, ?>> filter) {
        listeners.add(Map.entry(listener, filter));
    }

    public void removeStatusMessageListener(StatusMessageListener listener) {
        listeners.removeIf(e -> e.getKey() == listener);
    }

    /** Delivers a status message to each listener whose filter accepts it. */
    public void publish(StatusMessage<?, ?> msg) {
        for (Map.Entry<StatusMessageListener, Predicate<BusMessage<? extends Serializable, ?>>> e : listeners) {
            if (e.getValue().test(msg)) {
                e.getKey().onStatusMessage(msg);
            }
        }
    }

    public void connect(Agent agent) {
        presence.connect(agent);
    }

    public void disconnect(Agent agent) {
        presence.disconnect(agent);
    }

    Agent getAgent(String name) {
        return presence.getAgent(name);
    }
}
