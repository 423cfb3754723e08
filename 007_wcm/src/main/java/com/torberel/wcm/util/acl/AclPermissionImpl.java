/*
 * Base for permissions that adds localized descriptions and a fixed sort rank. Subclasses supply
 * getName and the membership methods, and the final methods here key everything off that name.
 */
package com.torberel.wcm.util.acl;

import com.torberel.wcm.util.resource.ResourceBundles;

import java.util.Hashtable;
import java.util.Locale;

public abstract class AclPermissionImpl implements IAclPermission
{
    /**
     * Ranks for known permission names. Some ranks are shared: "changeappr" ranks 1 like
     * "readwrite", and "sub_unsubscribe" ranks 2 like "read".
     */
    private static Hashtable s_sortIndices;

    static
    {
        s_sortIndices = new Hashtable(20);
        s_sortIndices.put("fullcontrol", new Integer(0));
        s_sortIndices.put("readwrite", new Integer(1));
        s_sortIndices.put("read", new Integer(2));
        s_sortIndices.put("write", new Integer(3));
        s_sortIndices.put("delete", new Integer(4));
        s_sortIndices.put("changeappr", new Integer(1));

        // Subscription ACLs
        s_sortIndices.put("sub_unsubscribe", new Integer(2));
        s_sortIndices.put("sub_active", new Integer(3));
        s_sortIndices.put("sub_passive", new Integer(4));
        s_sortIndices.put("sub_folder", new Integer(5));
    }

    public final String getDescription() throws AclPersistenceException
    {
        try
        {
            // Uses the permission name as the bundle key. If the bundle or key is missing, the
            // catch-all below returns the bare name.
            return ResourceBundles.getBundle(IAclPermission.class.getName()).getString(getName());
        }
        catch (AclPersistenceException ape)
        {
            // Must come before the catch-all so that persistence failures reach the caller instead
            // of being replaced by the name.
            throw ape;
        }
        catch (Exception e)
        {
            // getName is called again here; if it throws AclPersistenceException, that exception
            // propagates from this handler.
            return getName();
        }
    }

    public final String getDescription(Locale l) throws AclPersistenceException
    {
        try
        {
            // Same look-up as above, but in the given locale.
            return ResourceBundles.getBundle(IAclPermission.class.getName()).getString(getName(), l);
        }
        catch (AclPersistenceException ape)
        {
            throw ape;
        }
        catch (Exception e)
        {
            return getName();
        }
    }

    public final int getSortIndex() throws AclPersistenceException
    {
       Integer value = (Integer) s_sortIndices.get(getName());

       // An unlisted name such as "custom" gets 0, the same rank as "fullcontrol".
       if (value == null)
           return 0;
           
       return value.intValue();
    }

    public abstract boolean equals(IAclPermission p) throws AclPersistenceException;

    public abstract String getName() throws AclPersistenceException;

    public abstract boolean isContained(IAclPermission p) throws AclPersistenceException;

    public abstract boolean isPredefined() throws AclPersistenceException;

    public abstract boolean removeMember(IAclPermission p) throws AclPersistenceException, PredefinedPermissionException,
            PermissionUsedException;

    public abstract boolean addMember(IAclPermission p) throws AclPersistenceException, PermissionExistsException,
            PredefinedPermissionException, PermissionUsedException;

    public abstract IAclPermissionList getMembers() throws AclPersistenceException;
    
    public abstract boolean isMember(IAclPermission p) throws AclPersistenceException;
    
    public abstract boolean isAtomic() throws AclPersistenceException;
}
