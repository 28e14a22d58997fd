// Stand-in for the framework's message filters: by origin agent and by message class.
package org.galvirio.ccs.messaging;

import java.io.Serializable;
import java.util.function.Predicate;

import org.galvirio.ccs.bus.messages.BusMessage;

public class BusMessageFilterFactory {

    public static Predicate<BusMessage<? extends Serializable, ?>> messageOrigin(String origin) {
        return m -> origin.equals(m.getOrigin());
    }

    public static Predicate<BusMessage<? extends Serializable, ?>> messageClass(Class<?> cls) {
        return cls::isInstance;
    }
}
