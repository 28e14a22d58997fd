// Stand-in for the framework's published data item: a key and its value.
package org.galvirio.ccs.bus.data;

import java.io.Serializable;

public class KeyValueData implements Serializable {

    private final String key;
    private final Object value;

    public KeyValueData(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
