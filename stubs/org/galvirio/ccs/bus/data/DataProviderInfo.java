// Stand-in for the framework's description of a published data item (path, type, attributes).
package org.galvirio.ccs.bus.data;

import java.io.Serializable;
import java.util.Map;

public class DataProviderInfo implements Serializable {

    public enum Attribute {
        UNITS
    }

    public enum Type {
        TRENDING
    }

    private final String path;
    private final Type type;
    private final String originalName;
    private final Map attributes;

    public DataProviderInfo(String path, Type type, String originalName, Map attributes) {
        this.path = path;
        this.type = type;
        this.originalName = originalName;
        this.attributes = attributes;
    }

    @Override
    public String toString() {
        return path + " (" + type + ", " + originalName + ") " + attributes;
    }
}
