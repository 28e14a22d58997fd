// Stand-in for the framework's bus message: the origin agent and a payload.
package org.galvirio.ccs.bus.messages;

import java.io.Serializable;

/**
 * @param <T> the payload type
 * @param <U> the kind of message (not used by this stand-in)
 */
public class BusMessage<T extends Serializable, U> implements Serializable {

    private final String origin;
    private final T object;

    public BusMessage(String origin, T object) {
        this.origin = origin;
        this.object = object;
    }

    public String getOrigin() {
        return origin;
    }

    public T getObject() {
        return object;
    }
}
