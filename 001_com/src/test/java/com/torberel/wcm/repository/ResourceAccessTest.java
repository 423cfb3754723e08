/*
 * Walks one resource through its life on the /documents manager: create, read, update content and
 * properties, copy, rename, lock, name checks and delete. Each change is read back through a fresh
 * factory lookup. The service context does the work, while a context for a second user checks that
 * a lock blocks writes until it is released. The test's folder gets a nanoTime suffix and is
 * deleted at the end.
 */
package com.torberel.wcm.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torberel.wcm.util.content.IContent;
import com.torberel.wcm.util.uri.RID;
import com.torberel.wcm.util.usermanagement.WPUMFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

import org.junit.Test;

/**
 * Resource access through ResourceFactory on the repository runtime (manager /documents).
 */
public class ResourceAccessTest
{
    /**
     * The length passed is the character count, which equals the byte count only for single-byte
     * text such as the ASCII strings used here.
     */
    private static IContent text(String s)
    {
        return new Content(new ByteArrayInputStream(s.getBytes()), "text/plain", s.length());
    }

    /**
     * Reads the stream one byte at a time to its end, closes it and decodes the bytes with the
     * platform charset.
     */
    private static String read(IContent content) throws Exception
    {
        InputStream in = content.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int c; (c = in.read()) >= 0;) out.write(c);
        in.close();
        return out.toString();
    }

    @Test
    public void resourcesAreCreatedReadChangedCopiedRenamedLockedAndDeleted() throws Exception
    {
        IResourceFactory factory = ResourceFactory.getInstance();
        IResourceContext admin = factory.getServiceContext();
        IResourceContext jdoe = new ResourceContext(WPUMFactory.getUserFactory().getUser("jdoe"));

        ICollection documents = (ICollection) factory.getResource(RID.getRID("/documents"), admin);
        ICollection folder = documents.createCollection("access" + System.nanoTime(), null);
        RID a = folder.getRID().add("a.txt");
        folder.createResource("a.txt", null, text("one"));
        assertEquals(1, folder.getChildren().size());
        // A missing resource is expected to come back as null, not as an exception.
        assertNull(factory.getResource(folder.getRID().add("missing.txt"), admin));

        // content and properties, read back through a new lookup
        IResource res = factory.getResource(a, admin);
        assertEquals("one", read(res.getContent()));
        res.updateContent(text("two"));
        IPropertyName color = PropertyName.getPN("http://test/ns", "color");
        Properties shade = new Properties();
        shade.setProperty("shade", "dark");
        res.setProperty(new Property(color, "blue", shade));
        IPropertyName title = PropertyName.getPN("http://test/ns", "title");
        MutableMultiLanguagedProperty titles = new MutableMultiLanguagedProperty(title, Locale.ENGLISH);
        titles.setStringValue("en", "Hello");
        titles.setStringValue("de", "Hallo");
        res.setProperty(titles);
        // Fetching again makes the checks below read the stored values instead of the object that
        // was just changed.
        res = factory.getResource(a, admin);
        assertEquals("two", read(res.getContent()));
        assertEquals("blue", res.getProperty(color).getStringValue());
        // The Properties passed to the constructor are expected to come back as attributes of the
        // property.
        assertEquals("dark", res.getProperty(color).getAttribute("shade"));
        IMultiLanguagedProperty back = (IMultiLanguagedProperty) res.getProperty(title);
        assertEquals("Hallo", back.getStringValue("de"));
        assertEquals("Hello", back.getStringValue("en"));
        assertEquals("en", back.getDefaultLanguage());
        // The last modifier is expected to be the user of the service context.
        assertEquals("cmadmin_service", res.getLastModifiedBy());

        // copy keeps content and properties; rename moves the copy
        IResource copy = res.copy(folder.getRID().add("b.txt"), new CopyParameter(false, false, true, true, true));
        assertEquals("blue", copy.getProperty(color).getStringValue());
        // Rename moves the copy within the folder: afterwards c.txt exists and b.txt doesn't.
        copy.rename("c.txt");
        assertEquals("c.txt", copy.getName());
        assertTrue(factory.checkExistence(folder.getRID().add("c.txt"), admin));
        assertFalse(factory.checkExistence(folder.getRID().add("b.txt"), admin));
        assertEquals("two", read(factory.getResource(folder.getRID().add("c.txt"), admin).getContent()));

        // a lock keeps other users from writing until it is released
        ILockInfo lock = res.lock();
        // A fresh lookup under the second user sees the lock held by the service context.
        assertTrue(factory.getResource(a, jdoe).isLocked());
        try
        {
            factory.getResource(a, jdoe).updateContent(text("three"));
            fail("locked resource written by another user");
        }
        catch (LockedException expected)
        {
        }
        // unlock takes the lock info that lock() returned; after it, the second user's write
        // succeeds.
        res.unlock(lock);
        factory.getResource(a, jdoe).updateContent(text("three"));
        assertEquals("three", read(factory.getResource(a, admin).getContent()));

        // names are checked: no reserved characters, no "." or ".." that leads out of the folder
        try
        {
            folder.createResource("q?x.txt", null, text("q"));
            fail("name with ? accepted");
        }
        catch (InvalidNameException expected)
        {
        }
        try
        {
            copy.rename("..");
            fail("rename to .. accepted");
        }
        catch (InvalidNameException expected)
        {
        }
        try
        {
            // The .. segments would climb above the folder; the lookup must throw rather than
            // return null.
            factory.getResource(RID.getRID(folder.getRID() + "/../../x"), admin);
            fail("lookup with .. accepted");
        }
        catch (InvalidNameException expected)
        {
        }
        // Only a.txt and c.txt remain, so the refused name created nothing.
        assertEquals(2, folder.getChildren().size());

        copy.delete();
        assertNull(factory.getResource(folder.getRID().add("c.txt"), admin));
        // a.txt is still inside the folder when the folder is deleted.
        folder.delete();
        assertFalse(factory.checkExistence(folder.getRID(), admin));
    }
}
