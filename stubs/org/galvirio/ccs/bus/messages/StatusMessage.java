// Stand-in for the framework's status message, delivered to status listeners.
package org.galvirio.ccs.bus.messages;

import java.io.Serializable;

public class StatusMessage<T extends Serializable, U> extends BusMessage<T, U> {

    public StatusMessage(String origin, T object) {
        super(origin, object);
    }
}
