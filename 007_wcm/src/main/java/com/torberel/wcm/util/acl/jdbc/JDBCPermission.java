/*
 * Represents a named ACL permission stored through a JDBC connection, either atomic (no members)
 * or a group of member permissions. Membership and containment checks walk the member list held in
 * memory, and they recurse into nested groups where needed. Adding or removing a member writes
 * through the database connection first, then reloads the whole member list from it. Identity,
 * equality and hashing rest on the name alone, so two instances with the same name count as the
 * same permission in sets.
 */
package com.torberel.wcm.util.acl.jdbc;

import com.sap.tc.logging.Location;
import com.torberel.wcm.util.acl.AclPermissionImpl;
import com.torberel.wcm.util.acl.AclPersistenceException;
import com.torberel.wcm.util.acl.IAclPermission;
import com.torberel.wcm.util.acl.IAclPermissionList;
import com.torberel.wcm.util.acl.IAclPermissionListIterator;
import com.torberel.wcm.util.acl.PermissionExistsException;
import com.torberel.wcm.util.acl.PermissionUsedException;
import com.torberel.wcm.util.acl.PredefinedPermissionException;

import java.util.HashSet;
import java.util.Set;

public final class JDBCPermission extends AclPermissionImpl
{
    static Class permissionClass;

    /**
     * The class object is cached in a static field on first use and resolved by name, so a lookup
     * failure surfaces as an error during class initialisation.
     */
    private static final Location log = Location.getLocation(permissionClass == null ? (permissionClass = classForName("com.torberel.wcm.util.acl.jdbc.JDBCPermission")) : permissionClass);

    private final JDBCDatabaseConnectionUncached m_databaseConnection; 
    private final String          m_name;
    private final boolean         m_isPredefined;
    private IAclPermissionList    m_members = null;

    /**
     * All three references must be non-null; a missing member list is passed as an empty list, not
     * null, because the other methods call it without checks.
     */
    protected JDBCPermission (JDBCDatabaseConnectionUncached databaseConnection, String name, boolean isPredefined, IAclPermissionList members)
    {
        super();

        if (databaseConnection == null || name == null || members == null)
        {
            throw new NullPointerException();
        }

        m_databaseConnection = databaseConnection;		
        m_name               = name;
        m_isPredefined       = isPredefined;
      
        m_members = members;
    }

    public boolean isAtomic () throws AclPersistenceException
    {
   		// A permission is atomic exactly when its member list is empty, so a group whose members
   		// were all removed becomes atomic.
   		return (m_members.size() == 0);
    }

    /**
     * Only direct members are checked, not members of nested groups, and null entries in the list
     * are skipped.
     */
    public boolean isMember (IAclPermission permission) throws AclPersistenceException
    {
        if (permission == null)
        {
            throw new IllegalArgumentException();
        }

        IAclPermissionListIterator i = m_members.iterator();

        while (i != null && i.hasNext())
        {
            IAclPermission perm = i.next();

            if (perm != null && perm.equals(permission))
            {
                return true;
            }
        }

        return false;
    }

    public IAclPermissionList getMembers () throws AclPersistenceException
    {
        return m_members;
	}

    /**
     * The name "fullcontrol" contains every permission, and a permission always contains itself by
     * name. Otherwise both sides are flattened to their atomic leaves and compared as sets. For
     * example, if "write" has members create and update, then "write" contains "update", and it
     * contains a group {create} but not a group {create, delete}.
     */
    public boolean isContained (IAclPermission permission) throws AclPersistenceException
    {
        if (permission == null)
        {
            throw new NullPointerException();
        }
		
		if (m_name.equals("fullcontrol")) return true;
		if (m_name.equals(permission.getName())) return true;
		// An atomic permission with a different name has no leaves other than itself, so
		// flattening is not needed.
		if (this.isAtomic()) return false;
			
		Set tester1 = new HashSet(7);
		collectAtomicPermissions(this, tester1);
		
		if (permission.isAtomic())
		{
			return tester1.contains(permission);
		}
		else
		{
			Set tester2 = new HashSet(7);
			collectAtomicPermissions(permission, tester2);
				
			return tester1.containsAll(tester2);
		}
	}
	
	public String getName ()
    {
        return m_name;
    }
	
	public boolean isPredefined ()
	{
		return m_isPredefined;
	}
    
    /**
     * Predefined permissions are never changed; they return false without touching the database.
     */
    public boolean addMember (IAclPermission permission) throws AclPersistenceException, PermissionExistsException, PredefinedPermissionException, PermissionUsedException
    {
        if (permission == null)
        {
            throw new NullPointerException();
        }
        else if (m_isPredefined)
			return false;
		
		JDBCDatabaseConnectionUncached con = m_databaseConnection;

        if (con.addPermissionMember(m_name, permission))
        {
            // The local list is replaced by a fresh read, not edited in place, so it matches what
            // was actually stored.
            m_members = con.getPermissionMembers(m_name);
            return true;
        }
        else
            return false;
    }

    public boolean removeMember (IAclPermission permission) throws AclPersistenceException, PredefinedPermissionException, PermissionUsedException
    {
        if (permission == null)
        {
            throw new NullPointerException();
        }
        else if (m_isPredefined)
			return false;

        JDBCDatabaseConnectionUncached con = m_databaseConnection;

        if (con.removePermissionMember(m_name, permission))
        {
            m_members = con.getPermissionMembers(m_name);
            return true;
        }
        else
            return false;
    }

    /**
     * Only another JDBCPermission with the same name is equal; hashCode uses the same name so
     * HashSet lookups in isContained agree.
     */
    public boolean equals (Object object)
    {
        if (object instanceof JDBCPermission)
        {
            JDBCPermission permission = (JDBCPermission)object;
          
            return m_name.equals(permission.m_name);
        }
        return false;
    }
  
    public int hashCode ()
    {
   		return m_name.hashCode();
	}
	  
	/**
	 * Produces for example "JDBCPermission[read]" for an atomic permission, and adds the member
	 * list after a comma otherwise.
	 */
	public String toString ()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("JDBCPermission[").append(m_name);
		
        if (m_members.size() > 0) buffer.append(", ").append(m_members);
		
        buffer.append("]");
        return buffer.toString();
    }

    /**
     * This overload compares by name with any IAclPermission implementation, not only
     * JDBCPermission.
     */
    public boolean equals (IAclPermission permission) throws AclPersistenceException
    {
        return m_name.equals(permission.getName());
    }

	/**
	 * Depth-first walk that adds each leaf reached through nested groups to the target set; the
	 * set removes duplicates that are reached by more than one path.
	 */
	private void collectAtomicPermissions (IAclPermission scpermission, Set target) throws AclPersistenceException
	{
		if (scpermission.isAtomic())
		{
			target.add(scpermission);
		}
		else
		{
			IAclPermissionList list = scpermission.getMembers();
			IAclPermissionListIterator iter = list.iterator();
			
			while (iter.hasNext())
			{
				IAclPermission p = iter.next();
				collectAtomicPermissions(p, target);
			}
		}
	}

    /**
     * Converts the checked ClassNotFoundException into an Error so the method can be used inside a
     * static field initialiser.
     */
    static Class classForName (String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
