package org.galvirio.ccs.subsystem.teststand.data;

/**
 * The TS7 PDU outlets switched by the alert responses, with the name of each PDU outlet.
 */
public enum TS7Outlets {

    /**
     * These names are both the channel names in TS7Main and the PDU outlet names that
     * TS7.turnOutletOff searches for.
     */
    VACUUMVALVE("VacuumValve"),
    REB48VOLTPOWERSUPPLY("Reb48VPowerSupply"),
    COLDPLATEREFRIGERATOR_1("ColdPlateRefrigerator1"),
    COLDPLATEREFRIGERATOR_2("ColdPlateRefrigerator2"),
    CRYOPLATEREFRIGERATOR("CryoPlateRefrigerator"),
    TURBOPUMP("TurboPump"),
    ROUGHINGPUMP("RoughingPump");

    private final String outletName;

    TS7Outlets(String outletName) {
        this.outletName = outletName;
    }

    public String getOutletName() {
        return outletName;
    }
}
