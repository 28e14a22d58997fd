package org.galvirio.ccs.subsystem.teststand.data;

/**
 * States of the test-stand devices.
 */
public class TSState {

    /**
     * Power states of a supply or PDU; setstate and getstate exchange their ordinals.
     */
    public enum pwrstates {
        /**
         * setstate/getstate use these ordinals: 0 NOTCONFIGURED, 1 OK, 2 ON, 3 OFF, 4 TRIPPED.
         * Keep the order.
         */
        NOTCONFIGURED, OK, ON, OFF, TRIPPED
    }
}
