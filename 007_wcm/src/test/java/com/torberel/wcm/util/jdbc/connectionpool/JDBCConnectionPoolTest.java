/*
 * Tests JDBC connection pools built from the shipped connection_pools configuration, and the
 * IDMapper and IDMapperCached classes that map external IDs to constant internal IDs in that
 * database. The class setup points the configuration at an in-memory database before any pool is
 * created. Mapper tests put their IDs under a base path with a base-36 time suffix, plus a letter
 * per test, so they neither meet earlier runs on a persistent database nor one another. Deep
 * removals finish in the mapper's own thread, so waitUntilUnmapped polls until the mapping is
 * gone.
 */
package com.torberel.wcm.util.jdbc.connectionpool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torberel.wcm.WcmException;
import com.torberel.wcm.util.jdbc.idmapper.IDMapper;
import com.torberel.wcm.util.jdbc.idmapper.IDMapperCached;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.BeforeClass;
import org.junit.Test;

public class JDBCConnectionPoolTest {

  @BeforeClass
  public static void config() throws Exception {
    // Must run before the pool manager first reads its configuration, or the pools would use the
    // shipped database URL.
    InMemoryPools.setUp();
  }

  @Test
  public void configuredPoolHandsOutWorkingConnections() throws Exception {
    JDBCConnectionPool pool = JDBCConnectionPoolManager.getInstance().getPool("dbcon_acl");
    assertNotNull(pool);
    Connection c = pool.getConnection();
    try {
      // Pools hand out wrappers rather than raw driver connections.
      assertTrue(c instanceof JDBCConnectionWrapper);
      PreparedStatement st = c.prepareStatement("SELECT counter FROM wcm_acl_version");
      ResultSet rs = st.executeQuery();
      // The table wcm_acl_version must already hold a row in a new database.
      assertTrue(rs.next());
      st.close();
    } finally {
      c.close();
    }
    // Closing the wrapper must mark it closed.
    assertTrue(c.isClosed());
  }

  @Test
  public void idMapperMapsExternalIdsInTheDatabase() throws Exception {
    JDBCConnectionPool pool = JDBCConnectionPoolManager.getInstance().getPool("dbcon_acl");
    // the table may be there already (a persistent database): it is created once
    IDMapper.checkCreateTable(pool);
    // A second call must find the table and create nothing.
    IDMapper.checkCreateTable(pool);
    String base = "/utiltest/" + Long.toString(System.currentTimeMillis(), 36);
    String id = IDMapper.getCreateConstInternalID(pool, base + "/a.txt");
    // The same external ID yields the same internal ID on every request.
    assertEquals(id, IDMapper.getCreateConstInternalID(pool, base + "/a.txt"));
    assertEquals(base + "/a.txt", IDMapper.getExternalIDFromConst(pool, id));
    // the cached mapper answers from its cache after the first lookup
    IDMapperCached.configure(pool, null);
    assertEquals(id, IDMapperCached.getConstInternalID(pool, base + "/a.txt"));
    assertEquals(id, IDMapperCached.getConstInternalID(pool, base + "/a.txt"));
    assertEquals(base + "/a.txt", IDMapperCached.getExternalIDFromConst(pool, id));

    // Renames only this one ID: the new name resolves to the old internal ID and the old name no
    // longer resolves.
    assertTrue(IDMapper.renameSingleExternalID(pool, base + "/a.txt", base + "/b.txt"));
    assertEquals(id, IDMapper.getConstInternalID(pool, base + "/b.txt"));
    assertNull(IDMapper.getConstInternalID(pool, base + "/a.txt"));
    // renamed behind the cache's back: the cache still answers
    assertEquals(id, IDMapperCached.getConstInternalID(pool, base + "/a.txt"));

    assertTrue(IDMapper.removeIDMapping(pool, base + "/b.txt"));
    // Once removed, the internal ID no longer resolves back to an external ID.
    assertNull(IDMapper.getExternalIDFromConst(pool, id));
  }

  @Test
  public void idMapperTakesUnderscoreAndPercentLiterallyAndAnswersRepeatedIds() throws Exception {
    JDBCConnectionPool pool = JDBCConnectionPoolManager.getInstance().getPool("dbcon_acl");
    IDMapper.checkCreateTable(pool);
    String base = "/utiltest/" + Long.toString(System.currentTimeMillis(), 36);
    String id = IDMapper.getCreateConstInternalID(pool, base + "/a_b");
    IDMapper.getCreateConstInternalID(pool, base + "/a_b/c");
    IDMapper.getCreateConstInternalID(pool, base + "/axb/c");
    IDMapper.getCreateConstInternalID(pool, base + "/a%/c");
    // _ and % would be wildcards in SQL LIKE, but here they count as plain characters: the prefix
    // /a_b finds itself and /a_b/c but not /axb/c.
    assertEquals(2, IDMapper.getMultipleIDMappings(pool, base + "/a_b").size());
    // Likewise /a% finds only /a%/c and not /a_b or /axb/c.
    assertEquals(1, IDMapper.getMultipleIDMappings(pool, base + "/a%").size());
    // a batch lookup answers every position of an ID given twice
    assertArrayEquals(new String[] {id, id}, IDMapper.getConstInternalIDs(pool, new String[] {base + "/a_b", base + "/a_b"}));

    IDMapper.removeMultipleIDMappings(pool, base + "/a_b");
    waitUntilUnmapped(pool, base + "/a_b/c");
    // The deep removal under /a_b must leave /axb/c and /a%/c alone.
    assertNotNull(IDMapper.getConstInternalID(pool, base + "/axb/c"));
    assertNotNull(IDMapper.getConstInternalID(pool, base + "/a%/c"));
  }

  @Test
  public void cachedIdMapperRemovesWithoutCacheAreaAndForgetsDeepMappings() throws Exception {
    JDBCConnectionPool pool = JDBCConnectionPoolManager.getInstance().getPool("dbcon_acl");
    IDMapper.checkCreateTable(pool);
    IDMapperCached.configure(pool, null);
    String base = "/utiltest/" + Long.toString(System.currentTimeMillis(), 36) + "c";
    IDMapperCached.getCreateConstInternalID(pool, base + "/a.txt");
    assertTrue(IDMapperCached.removeIDMapping(pool, base + "/a.txt"));
    // After removal through the cached mapper, the cached lookup answers null as well.
    assertNull(IDMapperCached.getConstInternalID(pool, base + "/a.txt"));

    assertNotNull(IDMapperCached.getCreateConstInternalID(pool, base + "/d/e.txt"));
    IDMapperCached.removeMultipleIDMappings(pool, base + "/d");
    waitUntilUnmapped(pool, base + "/d/e.txt");
    // After the deep removal, the cached lookup answers null too.
    assertNull(IDMapperCached.getConstInternalID(pool, base + "/d/e.txt"));
  }

  @Test
  public void cachedIdMapperRenamesWithoutCacheArea() throws Exception {
    JDBCConnectionPool pool = JDBCConnectionPoolManager.getInstance().getPool("dbcon_acl");
    IDMapper.checkCreateTable(pool);
    IDMapperCached.configure(pool, null);
    String base = "/utiltest/" + Long.toString(System.currentTimeMillis(), 36) + "s";
    String id = IDMapperCached.getCreateConstInternalID(pool, base + "/a");
    assertTrue(IDMapperCached.renameSingleExternalID(pool, base + "/a", base + "/b"));
    // A rename through the cached mapper resolves the new name to the same internal ID.
    assertEquals(id, IDMapperCached.getConstInternalID(pool, base + "/b"));
  }

  @Test
  public void idMapperRenamesAnIdAndItsChildrenButNotItsSiblings() throws Exception {
    JDBCConnectionPool pool = JDBCConnectionPoolManager.getInstance().getPool("dbcon_acl");
    IDMapper.checkCreateTable(pool);
    String base = "/utiltest/" + Long.toString(System.currentTimeMillis(), 36) + "r";
    String child = IDMapper.getCreateConstInternalID(pool, base + "/a/x");
    String sibling = IDMapper.getCreateConstInternalID(pool, base + "/ab");
    IDMapper.renameMultipleExternalIDs(pool, base + "/a", base + "/n");
    assertEquals(base + "/n/x", IDMapper.getExternalIDFromConst(pool, child));
    // Renaming /a moves its child /a/x to /n/x, but /ab only shares the text prefix and stays as
    // it is.
    assertEquals(base + "/ab", IDMapper.getExternalIDFromConst(pool, sibling));
  }

  private static void waitUntilUnmapped(JDBCConnectionPool pool, String externalID) throws Exception {
    // the deep delete runs in the mapper's own thread
    long end = System.currentTimeMillis() + 10000;
    while (IDMapper.getConstInternalID(pool, externalID) != null && System.currentTimeMillis() < end) {
      Thread.sleep(50);
    }
    assertNull(IDMapper.getConstInternalID(pool, externalID));
  }

  @Test
  public void poolRefusesOtherDriversAndTimesOutWhenExhausted() throws Exception {
    JDBCConnectionPoolManager manager = JDBCConnectionPoolManager.getInstance();
    try {
      manager.createPool("other", "org.h2.Driver", "jdbc:h2:mem:x", "u", "p", 0, 1, 1, -1, true, false);
      fail();
    } catch (WcmException expected) {
      // A driver other than the supported one is refused with a message that starts with this
      // text.
      assertTrue(expected.getMessage().startsWith("Unsupported JDBC driver"));
    }
    JDBCConnectionPool pool = manager.createPool("single", "com.sap.portals.jdbc.sqlserver.SQLServerDriver",
        "jdbc:wcm:sqlserver:mem:single", "u", "p", 0, 1, 1, -1, true, false);
    Connection c = pool.getConnection();
    long start = System.currentTimeMillis();
    try {
      // This pool lets only one connection out at a time, so a second request must fail with
      // SQLException.
      pool.getConnection();
      fail();
    } catch (SQLException expected) {
      // The failure comes only after a wait of about a second, not at once.
      assertTrue(System.currentTimeMillis() - start >= 900);
    }
    c.close();
    // Once the first connection is closed, the pool can hand out a connection again.
    Connection again = pool.getConnection();
    assertFalse(again.isClosed());
    again.close();
    // Releases the pool once its connections are closed.
    pool.release();
  }
}
