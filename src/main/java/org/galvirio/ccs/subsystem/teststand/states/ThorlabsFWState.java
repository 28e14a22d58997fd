package org.galvirio.ccs.subsystem.teststand.states;

/**
 * Filter wheel position state, one constant per wheel position 1 to 12.
 */
public enum ThorlabsFWState {

    POSITION_1, POSITION_2, POSITION_3, POSITION_4, POSITION_5, POSITION_6,
    POSITION_7, POSITION_8, POSITION_9, POSITION_10, POSITION_11, POSITION_12;

    /**
     * @param position wheel position, 1 to 12
     * @return the state of that position
     */
    public static ThorlabsFWState getEnum(int position) {
        // Positions are 1-based and ordinals 0-based, so position 3 gives values()[2]; 0 or 13
        // throws ArrayIndexOutOfBoundsException.
        return values()[position - 1];
    }
}
