package org.galvirio.ccs.subsystem.teststand;

import java.util.Map;

import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.drivers.commons.DriverException;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.subsystem.teststand.data.TS7Outlets;
import org.galvirio.ccs.utilities.logging.Logger;

/**
 * The TS7 main module: switches the stand's PDU outlets for the alert responses.
 */
public class TS7 implements HasLifecycle {

    private static final Logger LOG = Logger.getLogger("org.galvirio.ccs.subsystem.ts7");

    @LookupField(strategy = LookupField.Strategy.TREE)
    private Map<String, APC7900Device> pdus;

    /**
     * Volatile so that a change made through configuration is seen by any thread reading it.
     */
    @ConfigurationParameter(description = "<false|true> for alert responses <disabled|enabled>")
    private volatile boolean alertResponseEnabled = true;

    /**
     * Turns an outlet off at once on the PDU that has it.
     *
     * @param outlet the outlet
     * @throws DriverException if no PDU has that outlet or switching fails
     */
    public void turnOutletOff(TS7Outlets outlet) throws DriverException {
        String name = outlet.getOutletName();
        // The first PDU that lists the name is switched. The forced off takes effect at once,
        // unlike the delayed outletOff.
        for (APC7900Device pdu : pdus.values()) {
            if (pdu.getOutletNames().contains(name)) {
                pdu.forceOutletOff(name);
                LOG.info("Outlet " + name + " turned off");
                return;
            }
        }
        // Reached when no PDU lists the outlet, including when pdus is empty.
        throw new DriverException("No PDU has outlet " + name);
    }

    public boolean isAlertResponseEnabled() {
        return alertResponseEnabled;
    }
}
