// Stand-in for the framework's status message carrying an agent's new configuration.
package org.galvirio.ccs.bus.messages;

import org.galvirio.ccs.bus.data.ConfigurationInfo;

public class StatusConfigurationInfo extends StatusMessage<ConfigurationInfo, Object> {

    public StatusConfigurationInfo(String origin, ConfigurationInfo info) {
        super(origin, info);
    }
}
