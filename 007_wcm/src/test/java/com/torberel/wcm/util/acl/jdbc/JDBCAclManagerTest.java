/*
 * Tests the JDBC ACL manager named `acl_jdbc_rep` over in-memory connection pools, with users and
 * a group taken from user management. Setup runs once for the class: it gets or creates two
 * permissions, makes only the read one supported for the `leaf` object type, and builds a base
 * path unique to this run. Each test creates ACLs below that base and removes them at the end, so
 * tests don't depend on one another's data.
 */
package com.torberel.wcm.util.acl.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torberel.portal.security.usermanagement.IGroup;
import com.torberel.portal.security.usermanagement.IUser;
import com.torberel.wcm.util.acl.AclEntryList;
import com.torberel.wcm.util.acl.AclManagerFactory;
import com.torberel.wcm.util.acl.AclPersistenceException;
import com.torberel.wcm.util.acl.IAcl;
import com.torberel.wcm.util.acl.IAcl4Tx;
import com.torberel.wcm.util.acl.IAclEntry;
import com.torberel.wcm.util.acl.IAclManager;
import com.torberel.wcm.util.acl.IAclPermission;
import com.torberel.wcm.util.acl.NotAuthorizedException;
import com.torberel.wcm.util.acl.ObjectType;
import com.torberel.wcm.util.acl.PermissionNotSupportedException;
import com.torberel.wcm.util.acl.UMPrincipalList;
import com.torberel.wcm.util.jdbc.connectionpool.InMemoryPools;
import com.torberel.wcm.util.usermanagement.WPUMFactory;

import org.junit.BeforeClass;
import org.junit.Test;

public class JDBCAclManagerTest {

  private static IAclManager manager;
  private static IUser admin;
  private static IUser jdoe;
  private static IGroup authors;
  private static IAclPermission read;
  private static IAclPermission write;
  /** ACL IDs of this run; the database may be a persistent one that other runs used too */
  private static String base;

  @BeforeClass
  public static void setUp() throws Exception {
    // The pools must exist before the factory builds the manager that reads the database through
    // them.
    InMemoryPools.setUp();
    manager = AclManagerFactory.getInstance().getAclManager("acl_jdbc_rep");
    admin = WPUMFactory.getUserFactory().getUser("administrator");
    jdoe = WPUMFactory.getUserFactory().getUser("jdoe");
    authors = WPUMFactory.getGroupFactory().getGroup("authors");
    read = permission("utiltest_read");
    write = permission("utiltest_write");
    // Only read is made supported for leaves; the second test relies on write staying unsupported.
    manager.addSupportedPermission(new ObjectType("leaf"), read);
    // The current milliseconds in base 36 give a short suffix; for example, 35 in base 36 is "z".
    // Reruns against a persistent database therefore use fresh IDs.
    base = "/utiltest/" + Long.toString(System.currentTimeMillis(), 36);
  }

  /**
   * Looks the permission up first and creates it only when it is absent, so a second run against
   * the same database reuses the existing one.
   */
  private static IAclPermission permission(String name) throws Exception {
    IAclPermission permission = manager.getPermission(name);
    return permission != null ? permission : manager.createPermission(name);
  }

  @Test
  public void aclGrantsThroughGroupEntriesAndOrderedDenials() throws Exception {
    assertTrue(manager.getAcl(base + "/a.txt", 0) == null);
    IAcl acl = manager.createAcl(admin, base + "/a.txt", new ObjectType("leaf"));
    assertTrue(acl.isOwner(admin));
    assertFalse(acl.checkPermission(jdoe, read));

    // The second flag marks a denial and the number sets the sort order. This entry allows read to
    // the group at position 1.
    assertTrue(acl.addEntry(admin, manager.createAclEntry(authors, false, read, 1, false)));
    assertTrue(acl.checkPermission(jdoe, read));
    // The read granted through the group does not reach the administrator, and owning the ACL does
    // not grant read by itself.
    assertFalse(acl.checkPermission(admin, read));
    assertFalse(acl.checkPermission(jdoe, manager.getPermission("fullcontrol")));

    // an entry sorted first decides
    IAclEntry deny = manager.createAclEntry(jdoe, true, read, 0, false);
    // A denial at position 0 sorts ahead of the allowing group entry, so it wins for the second
    // user.
    acl.addEntry(admin, deny);
    assertFalse(acl.checkPermission(jdoe, read));

    // read back from the database
    IAcl stored = manager.getAcl(base + "/a.txt", 0);
    // The stored copy holds both entries: the group allow and the user denial.
    assertEquals(2, stored.getEntries().size());
    assertFalse(stored.checkPermission(jdoe, read));
    assertTrue(stored.isUpToDate());
    // A newly built entry with the same values is not removed, and the call returns false.
    assertFalse(acl.removeEntry(admin, manager.createAclEntry(jdoe, true, read, 0, false)));
    // Removing the entry taken from the stored ACL's own list succeeds, and the group grant
    // applies again.
    assertTrue(stored.removeEntry(admin, stored.getEntries(jdoe).iterator().next()));
    assertTrue(manager.getAcl(base + "/a.txt", 0).checkPermission(jdoe, read));

    assertTrue(manager.removeAcl(admin, base + "/a.txt"));
    assertNull(manager.getAcl(base + "/a.txt", 0));
  }

  @Test
  public void onlyOwnersChangeAclsAndLocksKeepOthersOut() throws Exception {
    IAcl acl = manager.createAcl(admin, base + "/b.txt", new ObjectType("leaf"));
    try {
      // The second user is not an owner yet, so changing entries is refused.
      acl.addEntry(jdoe, manager.createAclEntry(jdoe, false, read, 0, false));
      fail("jdoe is no owner");
    } catch (NotAuthorizedException expected) {
    }
    try {
      // An owner is refused too, because write is not a supported permission for leaves.
      acl.addEntry(admin, manager.createAclEntry(jdoe, false, write, 0, false));
      fail("write is not supported for leaves");
    } catch (PermissionNotSupportedException expected) {
    }

    assertTrue(acl.addOwner(admin, jdoe));
    assertTrue(acl.lock(admin));
    assertTrue(acl.isLocked());
    assertEquals("administrator", acl.getLockingUser().getId());
    // Another owner cannot take a lock that the administrator already holds.
    assertFalse(acl.lock(jdoe));
    try {
      // While the administrator holds the lock, even a co-owner cannot change the ACL.
      acl.addEntry(jdoe, manager.createAclEntry(jdoe, false, read, 0, false));
      fail("locked by the administrator");
    } catch (NotAuthorizedException expected) {
    }
    acl.unlock(admin);
    assertFalse(acl.isLocked());
    assertTrue(acl.addEntry(jdoe, manager.createAclEntry(jdoe, false, read, 0, false)));
    assertTrue(acl.checkPermission(jdoe, read));
    try {
      manager.removeAcl(WPUMFactory.getUserFactory().getUser("anonymous"), base + "/b.txt");
      fail("anonymous is no owner");
    } catch (NotAuthorizedException expected) {
    }
    // The co-owner added earlier may remove the ACL.
    assertTrue(manager.removeAcl(jdoe, acl));
  }

  @Test
  public void supportedPermissionListFollowsChanges() throws Exception {
    ObjectType node = new ObjectType("node");
    // `/utiltest/` is 10 characters long, so `substring(10)` is the run's suffix, which makes the
    // permission name unique to this run.
    IAclPermission extra = manager.createPermission("utiltest_" + base.substring(10));
    // The count is relative, because a persistent database may already hold supported permissions
    // for `node`.
    int before = manager.getSupportedPermissions(node).size();
    assertTrue(manager.addSupportedPermission(node, extra));
    assertEquals(before + 1, manager.getSupportedPermissions(node).size());
    assertTrue(manager.removeSupportedPermission(node, extra));
    assertEquals(before, manager.getSupportedPermissions(node).size());
    manager.addSupportedPermission(node, extra);
    assertEquals(before + 1, manager.getSupportedPermissions(node).size());
    // Deleting the permission itself also drops it from the supported list, which brings the count
    // back to `before`.
    assertTrue(manager.removePermission(extra));
    assertEquals(before, manager.getSupportedPermissions(node).size());
  }

  @Test
  public void descendantsAreFoundBelowTheRootAndAfterARename() throws Exception {
    IAcl acl = manager.createAcl(admin, base + "/a/c.txt", new ObjectType("leaf"));
    // Searching from the root finds the new ACL two levels below it.
    assertTrue(acl.hasDescendantsWithAcl("/"));
    // the euro sign is stored escaped
    assertTrue(manager.changeAclID(admin, acl, base + "/\u20ac/c.txt"));
    // After the rename, the ACL is found under its new parent, whose name holds a non-ASCII
    // character.
    assertTrue(acl.hasDescendantsWithAcl(base + "/\u20ac"));
    // Removes every ACL below the given path, including the renamed one.
    manager.removeMultipleAcls(base + "/\u20ac");
    assertNull(manager.getAcl(base + "/\u20ac/c.txt", 0));
  }

  @Test
  public void setWithoutOwnersLeavesTheOwnersAlone() throws Exception {
    IAcl acl = manager.createAcl(admin, base + "/c.txt", new ObjectType("leaf"));
    acl.addOwner(admin, jdoe);
    try {
      ((IAcl4Tx) acl).set(admin, new AclEntryList(), new UMPrincipalList());
      fail("an ACL needs an owner");
    } catch (AclPersistenceException expected) {
    }
    // Rereading from the database shows that both owners are still there after the failed `set`.
    IAcl stored = manager.getAcl(base + "/c.txt", 0);
    assertTrue(stored.isOwner(admin));
    assertTrue(stored.isOwner(jdoe));
    assertTrue(manager.removeAcl(admin, stored));
  }
}
