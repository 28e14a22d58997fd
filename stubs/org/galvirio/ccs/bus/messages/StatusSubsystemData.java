// Stand-in for the framework's status message carrying published subsystem data.
package org.galvirio.ccs.bus.messages;

import org.galvirio.ccs.bus.data.KeyValueData;

public class StatusSubsystemData extends StatusMessage<KeyValueData, Object> {

    public StatusSubsystemData(String origin, KeyValueData data) {
        super(origin, data);
    }
}
