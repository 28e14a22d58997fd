package org.galvirio.ccs.subsystem.teststand.data;

/**
 * State of a photodiode acquisition and the time it was reached.
 */
public class PDState {

    private final int state;
    private final int time;

    /**
     * Immutable: both values are fixed at construction.
     */
    public PDState(int state, int time) {
        this.state = state;
        this.time = time;
    }
}
