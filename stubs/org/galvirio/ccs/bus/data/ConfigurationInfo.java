// Stand-in for the framework's configuration snapshot: each component's parameter values as strings.
package org.galvirio.ccs.bus.data;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ConfigurationInfo implements Serializable {

    private final Map<String, Map<String, String>> values;
    private final List<String> latestChanges;

    public ConfigurationInfo(Map<String, Map<String, String>> values, List<String> latestChanges) {
        this.values = values;
        this.latestChanges = latestChanges;
    }

    /** The "component/parameter" names changed by the change that made this snapshot. */
    public List<String> getLatestChanges() {
        return latestChanges;
    }

    public Map<String, String> getCurrentValuesFor(String component) {
        return values.getOrDefault(component, Collections.emptyMap());
    }
}
