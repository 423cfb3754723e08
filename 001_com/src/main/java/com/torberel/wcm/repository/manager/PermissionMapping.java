/*
 * Translates the repository manager's named permissions into the three ACL permissions read, write
 * and delete fetched from the ACL manager "acl_jdbc_rep", and looks up Permission constants by the
 * same names. name_map is filled once when the class loads, while permission_map stays empty until
 * load succeeds and runs setMap. Each map overload calls load lazily while initial is true, so
 * callers need no set-up step. After a success, or after too many failed attempts, initial turns
 * false and no further loads are tried; until a load succeeds every map lookup yields null.
 */
package com.torberel.wcm.repository.manager;

import com.sap.tc.logging.Location;
import com.torberel.wcm.util.acl.AclException;
import com.torberel.wcm.util.acl.AclLoadClassException;
import com.torberel.wcm.util.acl.AclManagerFactory;
import com.torberel.wcm.util.acl.AclPersistenceException;
import com.torberel.wcm.util.acl.IAclManager;
import com.torberel.wcm.util.acl.IAclPermission;
import com.torberel.wcm.util.acl.InvalidConfigException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * The static class PermissionMapping provides mapping beetween resource manager
 * permissions and ACL permission within the Resource Manager Admin Mapping of
 * persmissions is strongly related to the Resource Factory permission
 * structure.
 * 
 */
public final class PermissionMapping {
    private static final Location log = Location.getLocation(PermissionMapping.class);

    /**
     * Typed zero-length array handed to toArray so the result is an IAclPermission[] rather than
     * Object[].
     */
    private static final IAclPermission[] ACL_PERM_EMPTY = new IAclPermission[0];
    /**
     * tries counts attempts across calls; once it exceeds this value, on the fourth failing call,
     * loading is abandoned.
     */
    private static final int MAX_TRIES = 3;

    private static int tries = 0;
    /**
     * Volatile because the map methods read it without holding the class lock.
     */
    private static volatile boolean initial = true;
    private static boolean loaded = false;

    private static IAclPermission acl_perm_read = null;
    private static IAclPermission acl_perm_write = null;
    private static IAclPermission acl_perm_delete = null;

    /**
     * Several keys share the same ACL permission object, e.g. all read-like names map to
     * acl_perm_read.
     */
    private static final HashMap permission_map = new HashMap(17);
    private static final HashMap name_map = new HashMap(17);
    // all the named permissions of the Resource Manager
    static {
        name_map.put("leaf_read_content", Permission.READ_CONTENT);
        name_map.put("leaf_read_properties", Permission.READ_PROPERTIES);
        name_map.put("leaf_write_content", Permission.WRITE_CONTENT);
        name_map.put("leaf_write_properties", Permission.WRITE_PROPERTIES);
        name_map.put("leaf_delete", Permission.DELETE);
        name_map.put("node_list_children", Permission.LIST);
        name_map.put("node_create_child", Permission.CREATE);
        name_map.put("node_read_properties", Permission.READ_NODE_PROPERTIES);
        name_map.put("node_write_properties", Permission.WRITE_NODE_PROPERTIES);
        name_map.put("node_delete", Permission.DELETE_NODE);
    }

    /**
     * Must run only after the three acl_perm fields are fetched, otherwise every entry would map
     * to null.
     */
    private static void setMap() {
        // map the specific RM permission into (very few) ACL provider permission
        permission_map.put("node_list_children", acl_perm_read);
        permission_map.put("node_create_child", acl_perm_write);
        permission_map.put("node_read_properties", acl_perm_read);
        permission_map.put("node_write_properties", acl_perm_write);
        permission_map.put("node_delete", acl_perm_delete);
        permission_map.put("leaf_read_content", acl_perm_read);
        permission_map.put("leaf_read_properties", acl_perm_read);
        permission_map.put("leaf_write_content", acl_perm_write);
        permission_map.put("leaf_write_properties", acl_perm_write);
        permission_map.put("leaf_delete", acl_perm_delete);
    }

    public static synchronized boolean load() {

        if ((initial) && !loaded) {

            try {
                // Counted before the lookup so a failing attempt still counts toward MAX_TRIES.
                tries++;
                AclManagerFactory aclManagerFactory = AclManagerFactory.getInstance();
                IAclManager aclManager = aclManagerFactory.getAclManager("acl_jdbc_rep", null);

                acl_perm_read = aclManager.getPermission("read");
                acl_perm_write = aclManager.getPermission("write");
                acl_perm_delete = aclManager.getPermission("delete");

                setMap();

                initial = false;
                loaded = true;
            } catch (InvalidConfigException e) {
                log.errorT("PermissionMapping: caught InvalidConfigException: " + e.getMessage());
            } catch (AclLoadClassException e) {
                log.errorT("PermissionMapping: caught AclLoadClassException: " + e.getMessage());
            } catch (AclPersistenceException e) {
                log.errorT("PermissionMapping: caught AclPersistenceException: " + e.getMessage());
            } catch (AclException e) {
                log.errorT("PermissionMapping: caught AclException: " + e.getMessage());
            } finally {
                // Runs on every attempt: after the fourth failure tries is 4, which exceeds 3, so
                // initial is cleared for good and permission_map stays empty.
                if (tries > MAX_TRIES) {
                    log.errorT("PermissionMapping: giving up after trying to load ACL permissions failed " + MAX_TRIES + " times");
                    initial = false;
                }
            }

            return loaded;
        }
        else
            return loaded;
    }

    public static IAclPermission map(String permissionName) {

        if (permissionName == null)
            return null;

        // load is synchronized, so concurrent first callers wait; a later caller finds initial
        // false and returns at once.
        if (initial)
            PermissionMapping.load();

        return (IAclPermission) permission_map.get(permissionName);
    }

    public static IAclPermission[] map(String[] permissionNames) {

        if (permissionNames == null)
            return null;

        if (initial)
            PermissionMapping.load();

        // Duplicates collapse: leaf_read_content and node_list_children both map to read, so that
        // pair yields a one-element array, in no set order.
        Set result = new HashSet(7);

        for (int i = 0; i < permissionNames.length; i++) {
            IAclPermission aclperm = (IAclPermission) permission_map.get(permissionNames[i]);

            // One unknown name makes the whole result null rather than a partial array; an empty
            // input array gives an empty array.
            if (aclperm == null)
                return null;

            result.add(aclperm);
        }

        return (IAclPermission[]) result.toArray(ACL_PERM_EMPTY);
    }

    public static IAclPermission map(IPermission permission) {
        if (permission == null)
            return null;

        if (initial)
            PermissionMapping.load();

        return (IAclPermission) permission_map.get(permission.getName());
    }

    public static IAclPermission[] map(IPermissionList permissions) {

        if (permissions == null)
            return null;

        if (initial)
            PermissionMapping.load();

        Set result = new HashSet(7);
        // Same all-or-nothing rule as the String[] overload, keyed by each permission's getName.
        IPermissionListIterator i = permissions.iterator();

        while (i.hasNext()) {
            IAclPermission aclperm = (IAclPermission) permission_map.get(i.next().getName());

            if (aclperm == null)
                return null; // return null if one permission can not be mapped

            result.add(aclperm);
        }

        return (IAclPermission[]) result.toArray(ACL_PERM_EMPTY);
    }

    /**
     * Reads name_map, filled in the static block, so it never triggers load and works even when
     * ACL loading failed.
     */
    public static IPermission getByName(String permissionName) {
        if (permissionName == null)
            return null;

        return (IPermission) name_map.get(permissionName);
    }

}
