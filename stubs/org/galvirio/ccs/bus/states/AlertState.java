// Stand-in for the framework's alert severities.
package org.galvirio.ccs.bus.states;

public enum AlertState {
    ALARM, WARNING, NOMINAL
}
