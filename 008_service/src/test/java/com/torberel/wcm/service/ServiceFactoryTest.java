package com.torberel.wcm.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sap.netweaver.km.monitor.IMonitorService;
import com.torberel.wcm.crt.component.ComponentState;
import com.torberel.wcm.crt.component.ILifecycleInfo;
import com.torberel.wcm.repository.ResourceFactory;

import org.junit.Test;

/**
 * The global services come configured and started from services.properties, and both lookups
 * reach the one registry.
 */
public class ServiceFactoryTest
{
    @Test
    public void servicesAreConfiguredStartedAndFoundByBothLookups() throws Exception
    {
        IService monitor = ServiceFactory.getInstance().getService("KmMonitorGlobalService");
        assertTrue(monitor instanceof IMonitorService);
        assertEquals("KmMonitorGlobalService", monitor.getID());
        assertEquals("collects the monitor data of the services", monitor.getDescription());
        assertEquals(ComponentState.RUNNING, ((ILifecycleInfo) monitor).getState());
        assertSame(monitor, ResourceFactory.getInstance().getServiceFactory().getService("KmMonitorGlobalService"));

        assertNull(ServiceFactory.getInstance().getService("NoSuchService"));
        assertFalse(ServiceFactory.getInstance().isAvailable("NoSuchService"));
    }
}
