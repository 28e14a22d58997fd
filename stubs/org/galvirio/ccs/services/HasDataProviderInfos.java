// Stand-in for the framework's hook for components that describe and publish their data.
package org.galvirio.ccs.services;

import java.util.List;

import org.galvirio.ccs.bus.data.AgentInfo;
import org.galvirio.ccs.bus.data.DataProviderInfo;

public interface HasDataProviderInfos {

    List<DataProviderInfo> getDataProviderInfos();

    void publishDataProviderCurrentData(AgentInfo... agents);
}
