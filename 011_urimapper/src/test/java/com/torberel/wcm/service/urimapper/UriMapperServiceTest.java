package com.torberel.wcm.service.urimapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torberel.wcm.WcmException;
import com.torberel.wcm.util.jdbc.connectionpool.InMemoryPools;
import com.torberel.wcm.util.uri.RID;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The URI mapper from the service registry maps a RID to a constant id and back, keeps the id over
 * a rename (a folder's with the ids below it) and forgets it on remove (on the in-memory database
 * of the shipped pool settings).
 */
public class UriMapperServiceTest
{
    @BeforeClass
    public static void pools() throws Exception
    {
        InMemoryPools.setUp();
    }

    @Test
    public void mapsRenamesAndRemoves() throws Exception
    {
        IUriMapperService mapper = UriMapperServiceFactory.getInstance();
        RID a = new RID("/documents/urimapper" + System.nanoTime() + "/a.txt");
        RID b = new RID(a.parent() + "/b.txt");
        assertNull(mapper.getConstantID(a));
        String id = mapper.getCreateConstantID(a);
        assertNotNull(id);
        assertEquals(id, mapper.getCreateConstantID(a));
        assertEquals(a, mapper.getRIDFromConstantID(id));
        String var = mapper.getCreateVariableID(a);

        assertTrue(mapper.renameSingleID(a, b));
        assertEquals(id, mapper.getConstantID(b));
        assertEquals(b, mapper.getRIDFromConstantID(id));
        assertFalse(var.equals(mapper.getVariableID(b)));
        assertNull(mapper.getConstantID(a));

        assertTrue(mapper.removeSingleID(b));
        assertNull(mapper.getRIDFromConstantID(id));
        assertFalse(mapper.removeSingleID(b));

        // a folder's rename takes its ids along, and only its own
        RID folder = new RID(a.parent() + "/drafts");
        RID sibling = new RID(a.parent() + "/drafts-old/c.txt");
        String folderId = mapper.getCreateConstantID(folder);
        String childId = mapper.getCreateConstantID(new RID(folder + "/c.txt"));
        String siblingId = mapper.getCreateConstantID(sibling);
        mapper.renameMultipleIDs(folder, new RID(a.parent() + "/final"));
        assertEquals(new RID(a.parent() + "/final"), mapper.getRIDFromConstantID(folderId));
        assertEquals(new RID(a.parent() + "/final/c.txt"), mapper.getRIDFromConstantID(childId));
        assertEquals(sibling, mapper.getRIDFromConstantID(siblingId));

        // an id that belongs to another RID is refused, and the RID keeps its own
        try
        {
            mapper.forceSingleIDMapping(sibling, childId);
            fail();
        }
        catch (WcmException expected)
        {
        }
        assertEquals(siblingId, mapper.getConstantID(sibling));
    }
}
