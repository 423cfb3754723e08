/*
 * Sets up the in-memory pools, makes sure the read, write and delete permissions exist in the
 * acl_jdbc_rep manager, and checks that repository permission names map onto them. An unknown name
 * is expected to map to null, and an array of two names to an array of two permissions.
 */
package com.torberel.wcm.repository.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.torberel.wcm.util.acl.AclManagerFactory;
import com.torberel.wcm.util.acl.IAclManager;
import com.torberel.wcm.util.jdbc.connectionpool.InMemoryPools;

import org.junit.Test;

public class PermissionMappingTest {

  /**
   * The repository permissions map onto the three permissions of the ACL manager acl_jdbc_rep,
   * which an administrator creates (only "fullcontrol" comes with the tables).
   */
  @Test
  public void mapsRepositoryPermissionsToAclPermissions() throws Exception {
    InMemoryPools.setUp();
    IAclManager acl = AclManagerFactory.getInstance().getAclManager("acl_jdbc_rep");
    for (String name : new String[] {"read", "write", "delete"}) {
      // Each permission is created only when absent, so repeated runs on the same pools don't try
      // to create it twice.
      if (acl.getPermission(name) == null) {
        acl.createPermission(name);
      }
    }
    assertNotNull(PermissionMapping.map("leaf_read_content"));
    assertEquals(acl.getPermission("read"), PermissionMapping.map("leaf_read_content"));
    assertEquals(acl.getPermission("read"), PermissionMapping.map("node_list_children"));
    assertEquals(acl.getPermission("write"), PermissionMapping.map("node_create_child"));
    assertEquals(acl.getPermission("delete"), PermissionMapping.map("node_delete"));
    assertNull(PermissionMapping.map("no_such_permission"));
    assertEquals(2, PermissionMapping.map(new String[] {"leaf_delete", "leaf_write_properties"}).length);
  }
}
