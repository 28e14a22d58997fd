// Stand-in for the framework's state service: records and prints component states.
package org.galvirio.ccs.services;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AgentStateService {

    private final Map<Object, Object> states = new ConcurrentHashMap<>();

    public void registerState(Class<?> stateClass, String description, Object component) {
        System.out.println("State " + stateClass.getSimpleName() + " registered: " + description);
    }

    public void updateAgentComponentState(Object component, Object state) {
        states.put(component, state);
        System.out.println("State of " + component.getClass().getSimpleName() + " is now " + state);
    }

    public Object getComponentState(Object component) {
        return states.get(component);
    }
}
