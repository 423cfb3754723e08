// Stand-in for the runtime's monitor service "KmMonitorGlobalService" (the server runtime is not
// part of this code base): a global service that collects the monitor info providers of the
// services and repository services.
package com.torberel.wcm.repository.runtime;

import com.sap.netweaver.km.monitor.IMonitorInfoProvider;
import com.sap.netweaver.km.monitor.IMonitorService;
import com.sap.netweaver.km.monitor.MonitorService;
import com.torberel.wcm.service.AbstractService;

public class KmMonitorGlobalService extends AbstractService implements IMonitorService
{
    private final MonitorService monitor = new MonitorService();

    public void registerInfoProvider(String category, String id, IMonitorInfoProvider provider)
    {
        monitor.registerInfoProvider(category, id, provider);
    }
}
