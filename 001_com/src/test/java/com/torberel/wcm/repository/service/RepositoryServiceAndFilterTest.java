/*
 * Tests that components added to a ComponentContainer are started and entered in the CmRegistry
 * and ResourceFactory singletons. The filter test checks a running filter's parsed priority and
 * manager list, and that an out-of-range priority leaves the filter in INIT_ERROR and
 * unregistered. The service test adds a FileRepositoryManager over a temporary directory before
 * the services it names, so TestService gets it at startup. A second manager added later must
 * reach the already running service by assignment. Every child is removed before the directories
 * are deleted.
 */
package com.torberel.wcm.repository.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.torberel.wcm.crt.component.ComponentContainer;
import com.torberel.wcm.crt.component.ComponentState;
import com.torberel.wcm.crt.component.ILifecycleInfo;
import com.torberel.wcm.crt.component.StartupException;
import com.torberel.wcm.crt.configuration.ConfigurationException;
import com.torberel.wcm.crt.configuration.DefaultConfiguration;
import com.torberel.wcm.repository.IResourceFactory;
import com.torberel.wcm.repository.ResourceFactory;
import com.torberel.wcm.repository.filter.AbstractRidFilterManager;
import com.torberel.wcm.repository.manager.IRepositoryManager;
import com.torberel.wcm.repository.runtime.CmFilterProperties;
import com.torberel.wcm.repository.runtime.CmRegistry;
import com.torberel.wcm.repository.runtime.FileRepositoryManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

/**
 * Filter managers and repository services started by the component runtime and entered in
 * CmRegistry.
 */
public class RepositoryServiceAndFilterTest
{
    /**
     * Adds nothing, so only the base class's handling of name, priority and managers is under
     * test.
     */
    public static class TestFilter extends AbstractRidFilterManager
    {
    }

    /**
     * Records every manager it receives, first those given at startup and then later assignments,
     * so tests can check which managers arrived and in what order.
     */
    public static class TestService extends AbstractRepositoryService
    {
        public final List managers = new ArrayList();

        /**
         * The type under which the factory offers this service; null when the "type" attribute is
         * missing.
         */
        public String getServiceType()
        {
            return config.getAttribute("type", null);
        }

        protected void startUpImpl(Collection repositoryManagers) throws ConfigurationException, StartupException,
                ServiceNotAvailableException
        {
            // With "unavailable" set, startup fails with a ServiceNotAvailableException naming
            // that one manager ID, and no managers are recorded.
            if (config.getAttribute("unavailable", null) != null)
            {
                List ids = new ArrayList();
                ids.add(config.getAttribute("unavailable", null));
                throw new ServiceNotAvailableException("not available", ids);
            }
            managers.addAll(repositoryManagers);
        }

        /**
         * Appends after the startup managers, so a manager assigned later lands at index 1 when
         * one came at startup.
         */
        protected void addRepositoryAssignment(IRepositoryManager manager)
        {
            managers.add(manager);
        }
    }

    /**
     * Builds a configuration from alternating names and values, e.g. ("a", "1", "b", "2") gives
     * a=1 and b=2. An odd count throws ArrayIndexOutOfBoundsException when reading the missing
     * value.
     */
    private static DefaultConfiguration config(String... nameValues)
    {
        Properties p = new Properties();
        for (int i = 0; i < nameValues.length; i += 2)
        {
            p.setProperty(nameValues[i], nameValues[i + 1]);
        }
        return new DefaultConfiguration("test", p);
    }

    /**
     * Deletes children first, since File.delete fails on a non-empty directory. listFiles returns
     * null for a plain file, which ends the recursion.
     */
    private static void deleteTree(File f)
    {
        File[] members = f.listFiles();
        if (members != null) for (int i = 0; i < members.length; i++) deleteTree(members[i]);
        f.delete();
    }

    @Test
    public void filterManagerIsStartedAndRegistered() throws Exception
    {
        ComponentContainer filters = new ComponentContainer("/test/filters");
        filters.addChild("ridfilter", TestFilter.class.getName(),
                config("name", "ridfilter", "priority", "5", "managers", "documents, etc"), null, null);
        // addChild is expected to start the component at once, since its state is checked straight
        // after.
        assertEquals(ComponentState.RUNNING, ((ILifecycleInfo) filters.lookupComponent("ridfilter")).getState());
        CmFilterProperties registered = CmRegistry.getInstance().getFilterProperties("ridfilter");
        assertEquals(Integer.valueOf(5), registered.getPriority());
        // The "managers" value "documents, etc" is expected to be split at the comma and trimmed
        // to two IDs.
        assertEquals(Arrays.asList(new String[] { "documents", "etc" }), registered.getManagerIDs());

        // a priority out of range fails the start and registers nothing
        filters.addChild("badfilter", TestFilter.class.getName(), config("name", "badfilter", "priority", "150"), null, null);
        assertEquals(ComponentState.INIT_ERROR, ((ILifecycleInfo) filters.lookupComponent("badfilter")).getState());
        assertNull(CmRegistry.getInstance().getFilterProperties("badfilter"));
    }

    @Test
    public void repositoryServiceIsStartedAndOfferedAtItsManagers() throws Exception
    {
        IResourceFactory factory = ResourceFactory.getInstance();
        ComponentContainer container = new ComponentContainer("/test/repository");
        File root = Files.createTempDirectory("svcrm").toFile();
        // The manager's "services" list names both services that are added next.
        container.addChild("svcrm", FileRepositoryManager.class.getName(), config("name", "svcrm", "prefix", "/svctest",
                "root", root.getPath(), "services", "testservice, failservice"), null, null);
        IRepositoryManager manager = factory.getManagerFactory().getRepositoryManager("svcrm");

        container.addChild("testservice", TestService.class.getName(),
                config("name", "testservice", "type", "testtype", "service_manager_list", "svcrm"), null, null);
        TestService service = (TestService) container.lookupComponent("testservice");
        assertEquals(ComponentState.RUNNING, service.getState());
        // Exactly one manager, svcrm, is expected to be handed to startUpImpl.
        assertEquals(Arrays.asList(new Object[] { manager }), service.managers);
        assertSame(service, factory.getServiceFactory().getRepositoryService(manager, "testtype"));

        // a service not available at a manager takes itself off there
        container.addChild("failservice", TestService.class.getName(), config("name", "failservice", "type", "failtype",
                "service_manager_list", "svcrm", "unavailable", "svcrm"), null, null);
        // The failing service must not be offered at svcrm, while the working service stays listed
        // there.
        assertNull(factory.getServiceFactory().getRepositoryService(manager, "failtype"));
        assertTrue(CmRegistry.getInstance().getRepositoryServiceIDs("svcrm").contains("testservice"));

        // a manager added later is assigned to the running service through the component event
        File root2 = Files.createTempDirectory("svcrm2").toFile();
        container.addChild("svcrm2", FileRepositoryManager.class.getName(), config("name", "svcrm2", "prefix", "/svctest2",
                "root", root2.getPath(), "services", "testservice"), null, null);
        // Index 1 because index 0 holds svcrm from startup.
        assertSame(factory.getManagerFactory().getRepositoryManager("svcrm2"), service.managers.get(1));

        // Removes the components before their root directories are deleted.
        String[] keys = container.listComponentKeys();
        for (int i = 0; i < keys.length; i++)
        {
            container.removeChild(keys[i]);
        }
        deleteTree(root);
        deleteTree(root2);
    }
}
