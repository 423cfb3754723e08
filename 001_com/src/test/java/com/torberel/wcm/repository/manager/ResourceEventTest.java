/*
 * Checks resource event templates and the overall event broker. A file repository manager added at
 * runtime under /eventtest must deliver its create events to a receiver registered with the
 * overall broker. Events for a held receiver are kept and handed over on resume, and
 * SimpleEventSender must send an ACL-changed event through the resource's manager. At the end the
 * test unregisters its receivers, removes the manager and deletes the temporary root.
 */
package com.torberel.wcm.repository.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.torberel.wcm.crt.component.ComponentContainer;
import com.torberel.wcm.crt.configuration.DefaultConfiguration;
import com.torberel.wcm.repository.Content;
import com.torberel.wcm.repository.ICollection;
import com.torberel.wcm.repository.IResource;
import com.torberel.wcm.repository.IResourceContext;
import com.torberel.wcm.repository.IResourceFactory;
import com.torberel.wcm.repository.ResourceFactory;
import com.torberel.wcm.repository.runtime.FileRepositoryManager;
import com.torberel.wcm.repository.util.SimpleEventSender;
import com.torberel.wcm.util.events.IEvent;
import com.torberel.wcm.util.events.IEventReceiver;
import com.torberel.wcm.util.uri.RID;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

/**
 * Resource events of the repository managers, through the overall broker.
 */
public class ResourceEventTest
{
    /**
     * Collects every received event in arrival order so the test can count and inspect them.
     */
    static class Receiver implements IEventReceiver
    {
        final List events = new ArrayList();

        public void received(IEvent event)
        {
            events.add(event);
        }
    }

    private static IResource create(ICollection folder, String name) throws Exception
    {
        return folder.createResource(name, null, new Content(new ByteArrayInputStream(new byte[] { 1 }), "application/octet-stream", 1));
    }

    /**
     * Deletes depth-first because a directory must be empty before it can be deleted; listFiles
     * gives null for a plain file, which ends the recursion.
     */
    private static void deleteTree(File f)
    {
        File[] members = f.listFiles();
        if (members != null) for (int i = 0; i < members.length; i++) deleteTree(members[i]);
        f.delete();
    }

    @Test
    public void templatesMatchTheirTypeOrAll() throws Exception
    {
        ResourceEvent delete = new ResourceEvent(ResourceEvent.DELETE, null);
        // A DELETE event matches its own template and the all template, but not the SET one.
        assertTrue(delete.isLike(ResourceEvent.DELETE_TEMPLATE));
        assertTrue(delete.isLike(ResourceEvent.ALL_TEMPLATE));
        assertFalse(delete.isLike(ResourceEvent.SET_TEMPLATE));
    }

    @Test
    public void overallBrokerReachesEveryManagerAndHoldsEvents() throws Exception
    {
        IResourceFactory factory = ResourceFactory.getInstance();
        IResourceContext context = factory.getServiceContext();
        OverallResourceEventBroker overall = OverallResourceEventBroker.getInstance();

        // a manager added later reaches the overall broker through the component event
        File root = Files.createTempDirectory("eventrm").toFile();
        Properties attributes = new Properties();
        attributes.setProperty("name", "eventrm");
        attributes.setProperty("prefix", "/eventtest");
        attributes.setProperty("root", root.getPath());
        // Adding the child raises the component event through which the new manager reaches the
        // overall broker; the create below depends on it.
        ComponentContainer container = new ComponentContainer("/test/repository_managers");
        container.addChild("eventrm", FileRepositoryManager.class.getName(),
                new DefaultConfiguration("test", attributes), null, null);

        Receiver created = new Receiver();
        overall.register(created, ResourceEvent.CREATE_CHILD_TEMPLATE);
        ICollection documents = (ICollection) factory.getResource(RID.getRID("/documents"), context);
        ICollection added = (ICollection) factory.getResource(RID.getRID("/eventtest"), context);
        IResource first = create(added, "first.bin");
        assertEquals(1, created.events.size());
        // assertSame expects the event to carry the very resource object that create returned.
        assertSame(first, ((IResourceEvent) created.events.get(0)).getResource());

        // held events are kept and handed over on resume
        overall.hold(created, true);
        // Created under /documents, a different manager from /eventtest, so the broker is checked
        // across more than one manager.
        IResource second = create(documents, "second" + System.nanoTime() + ".bin");
        // While held, nothing is delivered: the count stays 1 and the event waits in the hold
        // list.
        assertEquals(1, created.events.size());
        assertEquals(1, overall.getHoldEvents(created).size());
        overall.resume(created);
        assertEquals(2, created.events.size());
        // The resumed event arrives after the first one, as the second entry.
        assertEquals(ResourceEvent.CREATE_CHILD, ((IEvent) created.events.get(1)).getType());

        // SimpleEventSender sends through the resource's manager
        Receiver acl = new Receiver();
        overall.register(acl, ResourceEvent.ACL_CHANGED_TEMPLATE);
        // true reports that the event was sent; the ACL receiver then holds exactly one
        // ACL_CHANGED event.
        assertTrue(SimpleEventSender.getInstance().sendAclChangedEvent(second));
        assertEquals(1, acl.events.size());
        assertEquals(ResourceEvent.ACL_CHANGED, ((IEvent) acl.events.get(0)).getType());

        second.delete();
        overall.unregister(created, ResourceEvent.CREATE_CHILD_TEMPLATE);
        overall.unregister(acl, ResourceEvent.ACL_CHANGED_TEMPLATE);
        // Removing the manager and deleting its root keep /eventtest from reaching later tests.
        container.removeChild("eventrm");
        deleteTree(root);
    }
}
