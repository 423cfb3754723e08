/*
 * Checks the service registry from outside. The monitor service configured in services.properties
 * must be found running under its id, and reached as the same object through ServiceFactory and
 * through ResourceFactory's service factory, while an unknown id gives null. A component added to
 * a fresh container with an empty configuration must fail its start and report the reason in its
 * monitor status.
 */
package com.torberel.wcm.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sap.netweaver.km.monitor.IMonitorService;
import com.sap.netweaver.km.monitor.data.Status;
import com.sap.netweaver.km.monitor.data.StatusInfo;
import com.torberel.wcm.crt.component.ComponentContainer;
import com.torberel.wcm.crt.component.ComponentState;
import com.torberel.wcm.crt.component.ILifecycleInfo;
import com.torberel.wcm.crt.configuration.DefaultConfiguration;
import com.torberel.wcm.repository.ResourceFactory;

import java.util.Properties;

import org.junit.Test;

/**
 * The global services come configured and started from services.properties, and both lookups
 * reach the one registry; a service that fails its configuration shows why in the monitor.
 */
public class ServiceFactoryTest
{
    @Test
    public void servicesAreConfiguredStartedAndFoundByBothLookups() throws Exception
    {
        // getInstance starts the configured services on first use, so this lookup finds them
        // already started.
        IService monitor = ServiceFactory.getInstance().getService("KmMonitorGlobalService");
        assertTrue(monitor instanceof IMonitorService);
        assertEquals("KmMonitorGlobalService", monitor.getID());
        assertEquals("collects the monitor data of the services", monitor.getDescription());
        // getService hands out a component that reports a lifecycle state only while that state is
        // RUNNING.
        assertEquals(ComponentState.RUNNING, ((ILifecycleInfo) monitor).getState());
        // Both lookups must return the same object, since they reach one registry.
        assertSame(monitor, ResourceFactory.getInstance().getServiceFactory().getService("KmMonitorGlobalService"));

        // getService returns null when the container holds no component with that id, and
        // isAvailable only checks for that null.
        assertNull(ServiceFactory.getInstance().getService("NoSuchService"));
        assertFalse(ServiceFactory.getInstance().isAvailable("NoSuchService"));
    }

    @Test
    public void serviceWithoutNameShowsItsStartupErrorInTheMonitor() throws Exception
    {
        ComponentContainer container = new ComponentContainer("/test");
        // The configuration has no attributes, so the service lacks the ID that ServiceFactory
        // would set from the service id.
        container.addChild("Unnamed", "com.torberel.wcm.repository.runtime.KmMonitorGlobalService", new DefaultConfiguration("test#Unnamed", new Properties()), null, null);
        AbstractService service = (AbstractService) container.lookupComponent("Unnamed");
        // The failed start leaves the component in INIT_ERROR, and addChild does not throw.
        assertEquals(ComponentState.INIT_ERROR, service.getState());
        StatusInfo status = service.retrieveMonitorData().getStatus();
        assertEquals(Status.ERROR, status.getStatus());
        assertTrue(status.getMessage(), status.getMessage().startsWith("startup failed: "));
    }
}
