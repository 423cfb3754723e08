package com.torberel.wcm.util.acl.jdbc;

import com.sap.tc.logging.Location;
import com.sap.tc.logging.LogController;
import com.torberel.portal.security.usermanagement.IGroupFactory;
import com.torberel.portal.security.usermanagement.IRoleFactory;
import com.torberel.portal.security.usermanagement.IUMPrincipal;
import com.torberel.portal.security.usermanagement.IUser;
import com.torberel.portal.security.usermanagement.IUserFactory;
import com.torberel.wcm.util.acl.AclEntryList;
import com.torberel.wcm.util.acl.AclExistsException;
import com.torberel.wcm.util.acl.AclLoadClassException;
import com.torberel.wcm.util.acl.AclPermissionList;
import com.torberel.wcm.util.acl.AclPersistenceException;
import com.torberel.wcm.util.acl.AlreadyAssignedToAclException;
import com.torberel.wcm.util.acl.IAclPermission;
import com.torberel.wcm.util.acl.IAclPermissionList;
import com.torberel.wcm.util.acl.IAclPermissionListIterator;
import com.torberel.wcm.util.acl.IObjectType;
import com.torberel.wcm.util.acl.IObjectTypeList;
import com.torberel.wcm.util.acl.IUMPrincipalRaw;
import com.torberel.wcm.util.acl.InvalidClassException;
import com.torberel.wcm.util.acl.LastOwnerException;
import com.torberel.wcm.util.acl.ObjectType;
import com.torberel.wcm.util.acl.ObjectTypeList;
import com.torberel.wcm.util.acl.PermissionExistsException;
import com.torberel.wcm.util.acl.PermissionUsedException;
import com.torberel.wcm.util.acl.PredefinedPermissionException;
import com.torberel.wcm.util.acl.UMPrincipalList;
import com.torberel.wcm.util.acl.UMPrincipalRaw;
import com.torberel.wcm.util.cache.CacheException;
import com.torberel.wcm.util.cache.ICache;
import com.torberel.wcm.util.cache.ICacheEntry;
import com.torberel.wcm.util.jdbc.connectionpool.JDBCConnectionPool;
import com.torberel.wcm.util.jdbc.connectionpool.JDBCConnectionPoolManager;
import com.torberel.wcm.util.jdbc.escape.Escape;
import com.torberel.wcm.util.logging.LoggingFormatter;
import com.torberel.wcm.util.usermanagement.WPUMFactory;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 *   An instance of this class represents an open connection to
 *   a database. Provides database operations that are needed
 *   for manipulating ACLs, ACL entries, permissions and object types
 *   that are contained in the database.
 */
public final class JDBCDatabaseConnectionUncached
{

 /**
  *   Constructor.
  *   Creates a new instance of this class, opens a JDBC connection
  *   to a database, try to identify the owner of all ACLs (manager and application),
  *   try to add the predefined permissions.
  *   @param  applicationID  Identification string of the application, that wants to use the method (transfered to the constructor of <code>JDBCManager</code>). Specifies the owner and namespace of this connection.
  *   @param  managerID  Identification string of the ACL manager, which uses this class (transfered to the constructor of <code>JDBCManager</code>).
  *   @param  poolID  Identification string of the JDBC pool.
  *   @param  permissionCache  Permission cache (transfered to the constructor of <code>JDBCManager</code>). Must not be <i>null</i>!
  *   @exception AclLoadClassException  Can't load class, driver, or URL of a peristence.
  *   @exception AclPersistenceException  Generic persistence exception of an JDBC access.
  *   @exception IllegalArgumentException  Some of the parameters have an invalid format or value.
  */
  public JDBCDatabaseConnectionUncached(String applicationID, String managerID, String poolID, ICache permissionCache)
            throws AclLoadClassException, AclPersistenceException
   {
       // All three IDs are required. The application and manager pair selects the owner row that
       // scopes every query of this instance.
       if (applicationID == null || managerID == null || poolID == null)
          throw new IllegalArgumentException();

       m_applicationID = applicationID;
       m_managerID = managerID;
       m_poolID = poolID;
       
       if (s_log.beDebug())
          s_log.debugT("JDBCDatabaseConnectionUncached(158)", "applicationID " + applicationID + ", managerID " + managerID + ", poolID " + poolID + ", permissionCache " + permissionCache.getID());
       m_permissionCache = permissionCache;      
       try
       {
          // compute owner and ApplicationAndManagerSelectionCondition
          int owner = 0;
          // Both branches below replace this with "OwnerID=?" or throw, so the stored condition
          // always has exactly one placeholder bound to m_owner.
          String selCondition = "1=0";
          m_main_connection = openConnection();
          PreparedStatement st = m_main_connection.prepareStatement("SELECT ID FROM wcm_app_acl_manager_appl" +
                                                                    " WHERE app=?" + " AND manager=?");
          st.setString(1, trim(Escape.escapeSqlString(m_applicationID, 127)));
          st.setString(2, trim(Escape.escapeSqlString(m_managerID, 127)));
          ResultSet rs = st.executeQuery();
          if (rs.next())
          {
              selCondition = "OwnerID=?";
              owner = rs.getInt(1);
          }
          else
          {         // not yet existing: create entry
              rs.close();
              rs = null;
              st.close();
              st = null;
              
              st = m_main_connection.prepareStatement("INSERT INTO wcm_app_acl_manager_appl (app, manager) VALUES (?,?)");
              st.setString(1, trim(Escape.escapeSqlString(m_applicationID, 127)));
              st.setString(2, trim(Escape.escapeSqlString(m_managerID, 127)));
              st.executeUpdate();
              
              st.close();
              st = null;

              st = m_main_connection.prepareStatement("SELECT ID FROM wcm_app_acl_manager_appl" +
                                                                        " WHERE app=?" + " AND manager=?");
              st.setString(1, trim(Escape.escapeSqlString(m_applicationID, 127)));
              st.setString(2, trim(Escape.escapeSqlString(m_managerID, 127)));
              rs = st.executeQuery();
              if (rs.next())
                {
                 selCondition = "OwnerID=?";
                 owner = rs.getInt(1);
                }
              else
                throw new AclPersistenceException("Can't insert entry for manager='" + managerID + "' and application '" + applicationID + " mapped to '" + trim(Escape.escapeSqlString(m_managerID, 127)) + "'/'" + trim(Escape.escapeSqlString(m_applicationID, 127)) + "' in poolID '" + poolID + "'");
          }

          rs.close();
          rs = null;
          st.close();
          st = null;

          m_owner = owner;
          m_ApplicationAndManagerSelectionCondition = selCondition;
          
          //
          // fill hash and segment columns that are still empty
          //
          if (generateHashColumns)
          {	
	          ensureHash(m_main_connection, ACL_TABLE_NAME);
              ensureSegments(m_main_connection, ACL_TABLE_NAME);
	          ensureHash(m_main_connection, ACL_ENTRY_TABLE_NAME);
	          ensureHash(m_main_connection, OWNER_TABLE_NAME);
          }
          // Seeds "fullcontrol" and its supported object types once per namespace. It commits or
          // rolls back on its own.
          checkInsertInitialPermissions();
       }
       catch (SQLException e)
         {
          if (m_main_connection != null)
          {
             try
             {
                m_main_connection.close();
             }
             catch (SQLException _sql_e)
             {
             }
          }
          throw new AclPersistenceException(e);
         }

                 
    }

  /**
   *
   *    fills segments 
   */
  private void ensureSegments(Connection con, String table) throws SQLException
  {
     s_log.debugT("ensureSegments(225)", "searching for acls without hash columns...");

     int anz = 0;
     // Only Seg1 is checked. A row with Seg1 set is treated as fully populated.
     PreparedStatement st = con.prepareStatement("SELECT COUNT(*) FROM " + table + " WHERE Seg1 IS NULL");
     
     //
     // count rows whose segment columns aren't populated yet
     //
     ResultSet rs = st.executeQuery();
     if(rs.next())
         anz = rs.getInt(1);
         
     rs.close();
     rs = null;
     st.close();
     st = null;

     // The flag is set only here, at construction. While it is true, descendant queries also
     // accept rows without segments.
     hasOldColumnPopulation = (anz > 0);
     if(!hasOldColumnPopulation)
     {
         s_log.debugT("ensureSegments(239)", "all acls have correct hash columns!");
         return;
     }            
     s_log.infoT("ensureSegments(248)", anz + " acl entries are going to be converted in a new thread!");
     
     // 
     // populate the remaining rows in a background thread
     // 
     try
     {
         // The remaining rows are filled on a separate pooled connection, so construction doesn't
         // wait for them. A failure to start is only logged, and descendant queries keep falling
         // back to the prefix match.
         TableColumnPopulator.getInstance().addConnection(openConnection());
     }
     catch(AclPersistenceException e)
     {
         s_log.errorT("ensureSegments(253)", "Can't start thread to populate acl columns! - " + LoggingFormatter.extractCallstack(e));
     }
  }

  /**
   * fills the hash column if the column value is null
   */
  private void ensureHash(Connection con, String table) throws SQLException
  {
	  
     // Rows are collected first and updated afterwards, so no update runs while the result set is
     // open. Because the map is keyed by RID, a RID is updated once even if several rows share it.
     PreparedStatement st = con.prepareStatement("SELECT RID FROM " + table + " WHERE Hash IS NULL");
     
     ResultSet rs = st.executeQuery();
     HashMap hashes = new HashMap();
     
     while(rs.next())
     {
       String s = rs.getString(1);     	
       if (s!=null) 
       {
          // The hash is taken from the RID exactly as stored, which is the escaped form. Elsewhere
          // the Hash value is computed from the escaped ID, so both agree. For the stored RID "/a"
          // this gives 1554.
          int i = s.hashCode();
          hashes.put(s, new Integer(i));
       }
     }
     
     rs.close();
     rs = null;
     st.close();
     st = null;
     
     if (hashes.isEmpty()) return;
     
     st = con.prepareStatement("UPDATE " + table + " SET Hash=? WHERE RID=?");
     for (Iterator it=hashes.keySet().iterator(); it.hasNext(); )
     {
         String s = (String)(it.next());
         st.setInt(1,  ((Integer)hashes.get(s)).intValue());
         st.setString(2, s);
         st.executeUpdate();
     }	

     st.close();
     st = null;     
  }

/**
*   Returns ACL object of the database with a specified ID.
*   @param  externalAclID  Identification string of the ACL, that shall be fetched from database.
*   @param  raw  Try to build <code>JDBCAclEntryRaw</code> objects from raw IDs instead of <code>JDBCAclEntry</code> objects with principal instances from user management if this is possible for an ACL entry. Raw instances contain only the principal's name.
*   @return  <code>JDBCAcl</code> object, that corresponds to the specified external ACL ID, <i>null</i> if there's no such ACL in the database.
*   @exception AclPersistenceException  Generic persistence exception.
*   @exception IllegalArgumentException  Some of the parameters have an invalid format or value.
*/
  public JDBCAcl getAcl(String externalAclID, boolean raw) throws AclPersistenceException
   {
   if (externalAclID == null)
      throw new IllegalArgumentException();
   
   if (s_log.beDebug())
        s_log.debugT("getAcl(303)", "externalAclID " + externalAclID);
   
   synchronized(m_main_connection)
   {
   try
     {
         JDBCAcl result = null;
         
         AclRec acl = uncommittedGetAcl(m_main_connection, externalAclID);
         
         if (acl != null)
         {
             UMPrincipalList owners = uncommittedGetOwners(m_main_connection, externalAclID, raw);
             AclEntryList entries = uncommittedGetAclEntries(m_main_connection, externalAclID, raw);
             
             // A raw ACL is built only when raw was requested and at least one owner or entry
             // actually came back raw. Otherwise the ordinary JDBCAcl is returned.
             if (raw && (owners.containsRawEntries() || entries.containsRawEntries()))
                result = new JDBCAclRaw(this, externalAclID, new ObjectType(acl.getObjectTypeName()), owners, entries, acl.getChangeLevel());
             else
                result = new JDBCAcl(this, externalAclID, new ObjectType(acl.getObjectTypeName()), owners, entries, acl.getChangeLevel());             
         }

         m_main_connection.commit();
         
         return result;
     }
     catch (Exception e)
        {
         // A failed step may leave the connection in an unknown state. It is rolled back, replaced
         // by a fresh pooled connection, and the cause is wrapped. Errors during this cleanup are
         // ignored so that the original cause is the one reported.
         try
           {
            m_main_connection.rollback();
           }
         catch (SQLException _sql_e)
           {
           }
         try
           {
            reopenMainConnection();
           }
         catch (SQLException _sql_e)
           {
           }
         throw new AclPersistenceException(e);
        }
   }
   }


/**
*   Returns ACL object of the database with a specified ID.
*   @param  externalAclIDs  Identification strings of the ACLs, that shall be fetched from database.
*   @param  raw  Try to build <code>JDBCAclEntryRaw</code> objects from raw IDs instead of <code>JDBCAclEntry</code> objects with principal instances from user management if this is possible for an ACL entry. Raw instances contain only the principal's name.
*   @return  Array of <code>JDBCAcl</code> objects, that correspond to the specified external ACL IDs.
*   @exception AclPersistenceException  Generic persistence exception.
*   @exception IllegalArgumentException  Some of the parameters have an invalid format or value.
*/
  public JDBCAcl[] getAcls(String[] externalAclIDs, boolean raw) throws AclPersistenceException
   {
   if (externalAclIDs == null)
      throw new IllegalArgumentException();
   
   if (s_log.beDebug())
        s_log.debugT("getAcls(356)", "externalAclIDs-length " + externalAclIDs.length);
      
   if (externalAclIDs.length == 0)
       return new JDBCAcl[0];
       
   synchronized(m_main_connection)
   {
   try
     {
         JDBCAcl[] result = new JDBCAcl[externalAclIDs.length];
         
         // The same array is passed as internal and external IDs. The batch helpers map database
         // rows back to slots through these strings.
         AclRec[] acls = uncommittedGetAcls(m_main_connection, externalAclIDs, externalAclIDs);
         UMPrincipalList[] owners = uncommittedGetOwners(m_main_connection, acls, raw);
         AclEntryList[] entries = uncommittedGetAclEntries(m_main_connection, acls, raw);
         
    	 for (int i=0; i<externalAclIDs.length; i++)
    	 	 if (acls[i] != null)
    	 	 {
         		if (raw && (owners[i].containsRawEntries() || entries[i].containsRawEntries()))
                 	result[i] = new JDBCAclRaw(this, externalAclIDs[i], new ObjectType(acls[i].getObjectTypeName()), owners[i], entries[i], acls[i].getChangeLevel());
         		else
                 	result[i] = new JDBCAcl(this, externalAclIDs[i], new ObjectType(acls[i].getObjectTypeName()), owners[i], entries[i], acls[i].getChangeLevel());             
    	 	 } else result[i] = null;
             
         m_main_connection.commit();
         
         return result;
     }
     catch (Exception e)
        {
         try
           {
            m_main_connection.rollback();
           }
         catch (SQLException _sql_e)
           {
           }
         try
           {
            reopenMainConnection();
           }
         catch (SQLException _sql_e)
           {
           }
         throw new AclPersistenceException(e);
        }
   }
   }


/**
*   Returns all ACL entries of an ACL ordered by their sort index.
*   @param  externalAclID  Identification string of the ACL.
*   @param  raw  Try to build <code>JDBCAclEntryRaw</code> objects from raw IDs instead of <code>JDBCAclEntry</code> objects with principal instances from user management if this is possible for an ACL entry. Raw instances contain only the principal's name.
*   @return  List of all ACL entries that correspond to the specified external ACL ID.
*   @exception AclPersistenceException  Generic persistence exception.
*   @exception IllegalArgumentException  Some of the parameters have an invalid format or value.
*/
  public AclEntryList getAclEntries(String externalAclID, boolean raw) throws AclPersistenceException
   {
   if (externalAclID == null)
      throw new IllegalArgumentException();
   
   if (s_log.beDebug())
        s_log.debugT("getAclEntries(420)", "externalAclID " + externalAclID);
   
   synchronized(m_main_connection)
   {
   try
     {
         AclEntryList result = uncommittedGetAclEntries(m_main_connection, externalAclID, raw);
         
         m_main_connection.commit();
         
         return result;
     }
     catch (Exception e)
        {
         try
           {
            m_main_connection.rollback();
           }
         catch (SQLException _sql_e)
           {
           }
         try
           {
            reopenMainConnection();
           }
         catch (SQLException _sql_e)
           {
           }
         throw new AclPersistenceException(e);
        }
   }
   }
 /**
   *	Sets the position index of a special ACL entry in the ACL in the database..
	*   @param  aclEntryID  Identification number of the ACL entry that's moved.
	*   @param  sortIndex  New position index.
	*   @return  true, if the ACL entry moving was successful; false else.
	*   @exception AclPersistenceException  Generic persistence exception.
	*/
public boolean setAclEntrySortIndex(int aclEntryID, int sortIndex) throws AclPersistenceException
{
if (s_log.beDebug())
     s_log.debugT("setAclEntrySortIndex(463)", "aclEntryID " + aclEntryID + ", sortIndex " + sortIndex);

synchronized(m_main_connection)
{
try
{
   boolean result = uncommittedSetAclEntrySortIndex(m_main_connection, aclEntryID, sortIndex);
   if(result)
   {
      // The entry's ACL is looked up only after a successful update. A missing entry ID changes
      // nothing and returns false.
      String internalAclID = uncommittedGetInternalAclIDFromEntryID(m_main_connection, aclEntryID);
      uncommittedIncreaseAclChangeLevel(m_main_connection, internalAclID);
   }
   m_main_connection.commit();
   
   return result;
}
   catch (Exception e)
	   {
	    try
	      {
		       m_main_connection.rollback();
	      }
	    catch (SQLException _sql_e)
	      {
	      }
	    try
	      {
		       reopenMainConnection();
	      }
	    catch (SQLException _sql_e)
	      {
	      }
   	 throw new AclPersistenceException(e);
	   }
}
}
 /**
   *	Sets propagate flag of a special ACL entry in the ACL in the database.
	*   @param  aclEntryID  Identification number of the ACL entry that's changed.
	*   @param  propagate  New propagation flag. If it's true the ACL entry will be used for descendants, too.
	*   @return  true, if the propagate flag changing was successful; false else.
	*   @exception AclPersistenceException  Generic persistence exception.
	*/
public boolean setAclEntryPropagation(int aclEntryID, boolean propagate) throws AclPersistenceException
{
if (s_log.beDebug())
     s_log.debugT("setAclEntryPropagation(510)", "aclEntryID " + aclEntryID + ", propagate " + propagate);

synchronized(m_main_connection)
{
try
{
   boolean result = uncommittedSetAclEntryPropagation(m_main_connection, aclEntryID, propagate);
   if(result)
   {
      String internalAclID = uncommittedGetInternalAclIDFromEntryID(m_main_connection, aclEntryID);
      uncommittedIncreaseAclChangeLevel(m_main_connection, internalAclID);
   }
   m_main_connection.commit();      

   return result;
}
   catch (Exception e)
	   {
	    try
	      {
		       m_main_connection.rollback();
	      }
	    catch (SQLException _sql_e)
	      {
	      }
	    try
	      {
		       reopenMainConnection();
	      }
	    catch (SQLException _sql_e)
	      {
	      }
   	 throw new AclPersistenceException(e);
	   }
}
}
/**
 *   Returns array of all object types which are supported
 *   by this database implementation.
 *   At the moment there are two generic object types "node" and "leaf" which
 *   may be used for any kind of object.
 *   @return  Array of supported object types.
 */
  public IObjectTypeList getSupportedObjectTypes()
  {
     if (s_log.beDebug())
         s_log.debugT("getSupportedObjectTypes(551)", "getSupportedObjectTypes");

     // These two names also appear in the fixed "leaf" and "node" rows written for "fullcontrol"
     // and removed with a permission.
     ObjectTypeList objectTypes = new ObjectTypeList();
     objectTypes.add(new ObjectType("node"));
     objectTypes.add(new ObjectType("leaf"));
     return objectTypes;
  }


/**
*   Returns all permissions supported by this manager.
*   For some manager implementation this may be an arbitrary list independent of the
*   particular object or for others it depends on the object context.
*   @param  objectType  Object type, for which all supported permissions shall be requested.
*   @return  Array of supported permissions in an arbitrary order.
*   @exception AclPersistenceException  Generic persistence exception.
*   @exception IllegalArgumentException  Some of the parameters have an invalid format or value.
*/
  public IAclPermissionList getSupportedPermissions(IObjectType objectType) throws AclPersistenceException
   {
   if (objectType == null)
      throw new IllegalArgumentException();

   // The cache is read outside the connection monitor. On a miss,
   // uncommittedGetSupportedPermissions fills it.
   IAclPermissionList supportedPermissions = cacheGetSupportedPermissions(objectType.getName());
   if (supportedPermissions != null)
   {
      return supportedPermissions;
   }

   if (s_log.beDebug())
        s_log.debugT("getSupportedPermissions(580)", "objectType " + objectType.getName());
      
   synchronized(m_main_connection)
   {
   try
     {
         IAclPermissionList permissions = uncommittedGetSupportedPermissions(m_main_connection, objectType.getName());
         
         m_main_connection.commit();
         
         return permissions;
     }
     catch (Exception e)
        {
         try
           {
            m_main_connection.rollback();
           }
         catch (SQLException _sql_e)
           {
           }
         try
           {
            reopenMainConnection();
           }
         catch (SQLException _sql_e)
           {
           }
         throw new AclPersistenceException(e);
        }
   }
   }


/**
 *   Returns all owners of an ACL.
 *   @param  externalAclID  Identification string of the ACLs.
 *   @param  raw  Try to build <code>UMPrincipalRaw</code> objects from raw IDs instead of <code>IUMPrincipal</code> objects from user management if this is possible for an ACL owner. Raw instances contain only the owner's name and type.
 *   @return  Array with owners of the specified ACL.
 *   @exception AclPersistenceException  Generic persistence exception.
 *   @exception IllegalArgumentException  Some of the parameters have an invalid format or value.
 */
  public UMPrincipalList getOwners(String externalAclID, boolean raw) throws AclPersistenceException
   {
   if (externalAclID == null)
      throw new IllegalArgumentException();

   if (s_log.beDebug())
        s_log.debugT("getOwners(625)", "externalAclID " + externalAclID);
      
   synchronized(m_main_connection)
   {
   try
     {
         UMPrincipalList result = uncommittedGetOwners(m_main_connection, externalAclID, raw);
         
         m_main_connection.commit();
         
         return result;
     }
     catch (Exception e)
        {
         try
           {
            m_main_connection.rollback();
           }
         catch (SQLException _sql_e)
           {
           }
         try
           {
            reopenMainConnection();
           }
         catch (SQLException _sql_e)
           {
           }
         throw new AclPersistenceException(e);
        }
   }
   }


/**
*   Returns all members of a permission (if there are any). If there are no such sub-permission,
*   an empty list will be returned. In this case this permission is a terminal (or system) permission.
*   @param  permissionName  Identification string of the sub-permission to be fetched.
*   @return  List with all sub-permission objects of this parent permission. If there's no such permission in the database or there are no sub-permissions, the list will be empty.
*   @exception AclPersistenceException  Generic persistence exception.
*   @exception IllegalArgumentException  Some of the parameters have an invalid format or value.
*/
  public IAclPermissionList getPermissionMembers(String permissionName) throws AclPersistenceException
   {
   if (permissionName == null)
      throw new IllegalArgumentException();

   if (s_log.beDebug())
        s_log.debugT("getPermissionMembers(669)", "permissionName " + permissionName);
      
   synchronized(m_main_connection)
   {
   try
     {
         IAclPermissionList result;
         result = uncommittedGetPermissionMembers(m_main_connection, permissionName);
         m_main_connection.commit();         
         
         return result;
     }
     catch (Exception e)
        {
         try
           {
            m_main_connection.rollback();
           }
         catch (SQLException _sql_e)
           {
           }
         try
           {
            reopenMainConnection();
           }
         catch (SQLException _sql_e)
           {
           }
         throw new AclPersistenceException(e);
        }
   }
   }


/**
 *   Checks if a special permission is used in one of the ACLs.
 *   @param  permission  Permission, that shall be checked.
 *   @return  true, if there is an ACL entry with the permission; false else.
 *   @exception AclPersistenceException  Generic persistence exception.
 *   @exception IllegalArgumentException  Some of the parameters have an invalid format or value.
 */
  public boolean isPermissionUsedInAcl(IAclPermission permission) throws AclPersistenceException
   {
   if (permission == null)
      throw new IllegalArgumentException();

   if (s_log.beDebug())
        s_log.debugT("isPermissionUsedInAcl(714)", "permission " + permission.getName());
      
   synchronized(m_main_connection)
   {
   try
     {
         boolean result = uncommittedIsUsedPermission(m_main_connection, permission.getName());
         
         m_main_connection.commit();
         return result;
     }
     catch (Exception e)
        {
         try
           {
            m_main_connection.rollback();
           }
         catch (SQLException _sql_e)
           {
           }
         try
           {
            reopenMainConnection();
           }
         catch (SQLException _sql_e)
           {
           }
         throw new AclPersistenceException(e);
        }
   }
   }


/**
 *   Returns all ACLs which use a special permission.
 *   @param  permission  Permission, whose ACL IDs are wanted.
 *   @return  List of external ACL IDs (type <code>String</code>), which have an entry with the specified permission. If there are no such ACLs, the list will be empty.
 *   @exception AclPersistenceException  Generic persistence exception.
 *   @exception IllegalArgumentException  Some of the parameters have an invalid format or value.
 */
  public List getAffectedAclIDs(IAclPermission permission) throws AclPersistenceException
   {
   if (permission == null)
      throw new IllegalArgumentException();

   if (s_log.beDebug())
        s_log.debugT("getAffectedAclIDs(760)", "permission " + permission.getName());
      
   synchronized(m_main_connection)
   {
   try
     {
         List result = uncommittedGetAffectedAclIDs(m_main_connection, permission.getName());
         
         m_main_connection.commit();
         
         return result;
     }
     catch (Exception e)
        {
         try
           {
            m_main_connection.rollback();
           }
         catch (SQLException _sql_e)
           {
           }
         try
           {
            reopenMainConnection();
           }
         catch (SQLException _sql_e)
           {
           }
         throw new AclPersistenceException(e);
        }
   }
   }


/**
*   Returns permission with a specified ID from the database. If this permission has sub-permissions, they
*   will also be fetched.
*   @param  permissionName  Identification string of the permission that shall be returned.
*   @return  Permission object with specified name. If there is no such permission, <i>null</i> will be returned.
*   @exception AclPersistenceException  Generic persistence exception.
*   @exception IllegalArgumentException  Some of the parameters have an invalid format or value.
*/
  public IAclPermission getPermission(String permissionName) throws AclPersistenceException
   {
   if (permissionName == null)
      throw new IllegalArgumentException();

   if (s_log.beDebug())
        s_log.debugT("getPermission(804)", "permissionName " + permissionName);
      

   // in the cache there are only permissions
   IAclPermission permission = cacheGetPermission(permissionName);
   if (permission != null)
   {
      return permission;
   }

   synchronized(m_main_connection)
   {
   try
     {
         IAclPermission result = uncommittedGetPermission(m_main_connection, permissionName);
         
         m_main_connection.commit();

         return result;
     }
     catch (Exception e)
        {
         try
           {
            m_main_connection.rollback();
           }
         catch (SQLException _sql_e)
           {
           }
         try
           {
            reopenMainConnection();
           }
         catch (SQLException _sql_e)
           {
           }
         throw new AclPersistenceException(e);
        }
   }
   }


/**
*   Checks if ACL is locked. As long as the ACL is locked nobody must be able
*   to change ACL object and ACL entries.
*   @param  externalAclID  ID of the ACL that shall be checked.
*   @return  true, if the ACL is locked; false else.
*   @exception AclPersistenceException  Generic persistence exception.
*   @exception IllegalArgumentException  Some of the parameters have an invalid format or value.
*/
  public boolean isAclLocked(String externalAclID) throws AclPersistenceException
   {
   if (externalAclID == null)
      throw new IllegalArgumentException();

   if (s_log.beDebug())
        s_log.debugT("isAclLocked(853)", "externalAclID " + externalAclID);
      
   synchronized(m_main_connection)
   {
   try
     {
         boolean result;
         result = uncommittedIsAclLocked(m_main_connection, externalAclID);
         m_main_connection.commit();         
         
         return result;
     }
     catch (Exception e)
        {
         try
           {
            m_main_connection.rollback();
           }
         catch (SQLException _sql_e)
           {
           }
         try
           {
            reopenMainConnection();
           }
         catch (SQLException _sql_e)
           {
           }
         throw new AclPersistenceException(e);
        }
   }
   }


/**
*   Returns user that locked an ACL.
*   @param  externalAclID  ID of the ACL.
*   @return  Locking user. If there is no such ACL in the database or if the specified ACL isn't locked, <i>null</i> will be returned.
*   @exception AclPersistenceException  Generic persistence exception.
*   @exception IllegalArgumentException  Some of the parameters have an invalid format or value.
*/
  public IUser getAclLockingUser(String externalAclID) throws AclPersistenceException
   {
   if (externalAclID == null)
      throw new IllegalArgumentException();

   if (s_log.beDebug())
        s_log.debugT("getAclLockingUser(899)", "externalAclID " + externalAclID);
      
   synchronized(m_main_connection)
   {
   try
     {
         IUser result;
         result = uncommittedGetAclLockingUser(m_main_connection, externalAclID);
         m_main_connection.commit();         
         
         return result;
     }
     catch (Exception e)
        {
         try
           {
            m_main_connection.rollback();
           }
         catch (SQLException _sql_e)
           {
           }
         try
           {
            reopenMainConnection();
           }
         catch (SQLException _sql_e)
           {
           }
         throw new AclPersistenceException(e);
        }
   }
   }



  public List getDescendantsWithAcl(String externalAclIDRoot) throws AclPersistenceException
   {
   if (externalAclIDRoot == null)
      throw new IllegalArgumentException();

   if (s_log.beDebug())
        s_log.debugT("getDescendantsWithAcl(943)", "externalAclIDRoot " + externalAclIDRoot);
   
   synchronized(m_main_connection)
   {
   try
     {
         List result;
         result = uncommittedGetDescendantsWithAcl(m_main_connection, externalAclIDRoot);
         m_main_connection.commit();         
         
         return result;
     }
     catch (Exception e)
        {
         try
           {
            m_main_connection.rollback();
           }
         catch (SQLException _sql_e)
           {
           }
         try
           {
            reopenMainConnection();
           }
         catch (SQLException _sql_e)
           {
           }
         throw new AclPersistenceException(e);
        }
   }
   }



/**
 *   Creates an new ACL with a specified ID and picked object type in the database.
 *   @param  owner  Owner of the new ACL.
 *   @param  externalAclID  ID of the new ACL object.
 *   @param  objectType  Object type of the new ACL.
 *   @return  ACL object created in the database if the creation was successful.
 *   @exception AclPersistenceException  Generic persistence exception.
 *   @exception AclExistsException  There is already an ACL with the specified ID in the database.
 *   @exception IllegalArgumentException  Some of the parameters have an invalid format or value.
 *   @see JDBCAcl
 */
  public JDBCAcl createAcl(IUMPrincipal owner, String externalAclID, IObjectType objectType) throws AclPersistenceException, AclExistsException
   {
  if (owner == null || externalAclID == null || objectType == null)
     throw new IllegalArgumentException();
  
  if (s_log.beDebug())
       s_log.debugT("createAcl(991)", "owner " + owner.getId() + ", externalAclID " + externalAclID + ", objectType " + objectType);

  synchronized(m_main_connection)
  {
  try
    {
        // An existing ACL row is reported as AclExistsException. Entry and owner rows left under
        // this ID without an ACL row are removed first, so the new ACL starts empty.
        if (uncommittedCheckAcl(m_main_connection, externalAclID))
           throw new AclExistsException();

        uncommittedRemoveAclEntries(m_main_connection, externalAclID);
        uncommittedRemoveOwners(m_main_connection, externalAclID);

        Escape.escapeSqlString(externalAclID, RID_MAX_ESCAPED_LENGTH);
        // The owner row is written before the ACL row. Either failure throws, and the rollback in
        // the handler below removes both.
        if (!uncommittedAddOwner(m_main_connection, externalAclID, owner))
           throw new Exception("can't create owner");
        
        if (!uncommittedAddAcl(m_main_connection, externalAclID, objectType))
           throw new Exception("can't create acl");
        
        m_main_connection.commit();
     }
    catch (AclExistsException e)
        {
         // Domain exceptions only roll back. The connection is still usable, so it is not
         // reopened, and the exception reaches the caller unwrapped.
         try
           {
            m_main_connection.rollback();
           }
         catch (SQLException _sql_e)
           {
           }
         throw e;
        }
    catch (Exception e)
        {
         try
           {
            m_main_connection.rollback();
           }
         catch (SQLException _sql_e)
           {
           }
         try
           {
            reopenMainConnection();
           }
         catch (SQLException _sql_e)
           {
           }
         throw new AclPersistenceException(e);
        }
  
  // The new ACL is read back in a separate committed call, with raw false, and still under the
  // same monitor.
  return getAcl(externalAclID, false);
  }
  }


/**
*   Adds a new entry to an ACL in the database.
*   @param  externalAclID  Identification string of the ACL, to which the entry shall be added.
*   @param  entry  Entry, that shall be added. Must not have an ACL entry ID!
*   @return  ID of the created entry in the database if this was successful; -1 if there was no such entry with this ID.
*   @exception AclPersistenceException  Generic persistence exception.
*   @exception AlreadyAssignedToAclException  An ACL entry with this entry has already been assigned to this ACL before.
*   @exception IllegalArgumentException  Some of the parameters have an invalid format or value.
*/
  public int addAclEntry(String externalAclID, JDBCAclEntry entry) throws AclPersistenceException, AlreadyAssignedToAclException
   {
   if (externalAclID == null || entry == null)
      throw new IllegalArgumentException();
   
   if (s_log.beDebug())
        s_log.debugT("addAclEntry(1072)", "externalAclID " + externalAclID + ", entryID " + entry.getID());

   synchronized(m_main_connection)
   {
   try
     {
         int result = -1;
         result = uncommittedAddAclEntry(m_main_connection, externalAclID, entry);
         // A non-positive ID means no entry was created, and the change level stays as it is.
         if(result > 0)
            uncommittedIncreaseAclChangeLevel(m_main_connection, externalAclID);
         m_main_connection.commit();         
         
         return result;
     }
     catch (Exception e)
        {
         try
           {
            m_main_connection.rollback();
           }
         catch (SQLException _sql_e)
           {
           }
         try
           {
            reopenMainConnection();
           }
         catch (SQLException _sql_e)
           {
           }
         throw new AclPersistenceException(e);
        }
   }
   }


/**
*   Removes an ACL from the database (this means also all assigned ACL entries).
*   @param  externalAclID  Identification string of the ACL, that shall be removed.
*   @return  true, if the removing of the ACL was successful; false else.
*   @exception AclPersistenceException  Generic persistence exception.
*   @exception IllegalArgumentException  Some of the parameters have an invalid format or value.
*/
  public boolean removeAcl(String externalAclID) throws AclPersistenceException
   {
   if (externalAclID == null)
      throw new IllegalArgumentException();
   
   if (s_log.beDebug())
        s_log.debugT("removeAcl(1124)", "externalAclID " + externalAclID);
      
   synchronized(m_main_connection)
   {
   try
     {
         boolean result = false;
         
         if (uncommittedGetAcl(m_main_connection, externalAclID) != null)
         {
         	uncommittedRemoveAclEntries(m_main_connection, externalAclID);
         	uncommittedRemoveOwners(m_main_connection, externalAclID);
         	uncommittedRemoveAcl(m_main_connection, externalAclID);
         	result = true;
         }
         
         m_main_connection.commit();         
             
         return result;
     }
     catch (Exception e)
        {
         try
           {
            m_main_connection.rollback();
           }
         catch (SQLException _sql_e)
           {
           }
         try
           {
            reopenMainConnection();
           }
         catch (SQLException _sql_e)
           {
           }
         throw new AclPersistenceException(e);
        }
   }
   }


/**
*   Removes an ACL entry from the database identified by an ACL entry object.
*   @param  entry  ACL entry, that shall be removed.
*   @return  true, if the removing of the ACL entry was successful; false else.
*   @exception AclPersistenceException  Generic persistence exception.
*   @exception IllegalArgumentException  Some of the parameters have an invalid format or value.
*/
  public boolean removeAclEntry(JDBCAclEntry entry) throws AclPersistenceException
   {
   if (entry == null)
      throw new IllegalArgumentException();
   
   if (s_log.beDebug())
        s_log.debugT("removeAclEntry(1178)", "entryID " + entry.getID());
   
   synchronized(m_main_connection)
   {
   try
     {
         boolean result = false;
         
         // The ACL ID is looked up before deleting, because it is needed afterwards to raise that
         // ACL's change level. An unknown entry ID returns false without writing.
         String internalAclID = uncommittedGetInternalAclIDFromEntryID(m_main_connection, entry.getID());
         if(internalAclID != null)
         {
            result = uncommittedRemoveAclEntry(m_main_connection, entry.getID());
            if(result)            
               uncommittedIncreaseAclChangeLevel(m_main_connection, internalAclID);
         }
         m_main_connection.commit();         
                    
         return result;
     }
     catch (Exception e)
        {
         try
           {
            m_main_connection.rollback();
           }
         catch (SQLException _sql_e)
           {
           }
         try
           {
            reopenMainConnection();
           }
         catch (SQLException _sql_e)
           {
           }
         throw new AclPersistenceException(e);
        }
   }
   }


/**
 *   Adds a permission to the supported permissions for an object type.
 *   @param  objectType  Object type, for which the permission shall be added.
 *   @param  permission  Permission to be added.
 *   @return  true, if the adding of the permission was successful; false else.
 *   @exception AclPersistenceException  Generic persistence exception.
 *   @exception PredefinedPermissionException  The permission can't be used for this operation, because it's a predefined one.
 *   @exception IllegalArgumentException  Some of the parameters have an invalid format or value.
 */
  public boolean addSupportedPermission(IObjectType objectType, IAclPermission permission) throws AclPersistenceException, PredefinedPermissionException
   {
   if (objectType == null || permission == null)
      throw new IllegalArgumentException();
   
   if (s_log.beDebug())
        s_log.debugT("addSupportedPermission(1236)", "objectType " + objectType.getName() + ", permission " + permission.getName());
   
   synchronized(m_main_connection)
   {
   try
     {
         if (uncommittedIsPredefinedPermission(m_main_connection, permission.getName()))
            throw new PredefinedPermissionException();

         boolean result = false;
         // A permission that is already supported is not inserted again, and the call returns
         // false.
         if (!uncommittedIsSupportedPermission(m_main_connection, permission.getName(), objectType.getName()))
            result = uncommittedAddSupportedPermission(m_main_connection, permission.getName(), objectType.getName());
         if (result)
            cacheRemoveSupportedPermissions(objectType.getName());
         
         m_main_connection.commit();         
              
         return result;
     }
   catch (PredefinedPermissionException e)
        {
         try
           {
            m_main_connection.rollback();
           }
         catch (SQLException _sql_e)
           {
           }
         throw e;
        }
    catch (Exception e)
        {
         try
           {
            m_main_connection.rollback();
           }
         catch (SQLException _sql_e)
           {
           }
         try
           {
            reopenMainConnection();
           }
         catch (SQLException _sql_e)
           {
           }
         throw new AclPersistenceException(e);
        }
   }
   }


/**
 *   Removes a permission from the supported permissions for an object type.
 *   This means that the permission is no longer available for this object type, but
 *   this doesn't mean that this permission doesn't exist anymore.
 *   Only a non-predefined permission that isn't used by any of ACL entries may be removed!
 *   @param  objectType  Object type, for which the permission shall be removed.
 *   @param  permission  Permission to be removed.
 *   @return  true, if the removing of the permission was successful; false else.
 *   @exception AclPersistenceException  Generic persistence exception.
 *   @exception PredefinedPermissionException  The permission can't be used for this operation, because it's a predefined one.
 *   @exception PermissionUsedException  The permission can't be used for this operation, because it's already used in an ACL entry.
 *   @exception IllegalArgumentException  Some of the parameters have an invalid format or value.
 */
  public boolean removeSupportedPermission(IObjectType objectType, IAclPermission permission) throws AclPersistenceException, PredefinedPermissionException, PermissionUsedException
   {
   if (objectType == null || permission == null)
      throw new IllegalArgumentException();
   
   if (s_log.beDebug())
        s_log.debugT("removeSupportedPermission(1305)", "objectType " + objectType.getName() + ", permission " + permission.getName());
   
   synchronized(m_main_connection)
   {
   try
     {
      	 String permissionName = permission.getName();
         if (uncommittedIsPredefinedPermission(m_main_connection, permissionName))
            throw new PredefinedPermissionException();

         if (uncommittedIsUsedPermission(m_main_connection, permissionName))
            throw new PermissionUsedException();

         boolean result = false;
         if (uncommittedIsSupportedPermission(m_main_connection, permissionName, objectType.getName()))
         {
            result = uncommittedRemoveSupportedPermission(m_main_connection, permissionName, objectType.getName());
            if (result)
            {
                // The cached permission and the cached list of this object type are dropped once
                // its supported row is gone.
                cacheRemovePermission(permissionName);
                cacheRemoveSupportedPermissions(objectType.getName());
            }
         }
         m_main_connection.commit();         
              
         return result;
     }
   catch (PredefinedPermissionException e)
        {
         try
           {
            m_main_connection.rollback();
           }
         catch (SQLException _sql_e)
           {
           }
         throw e;
        }
   catch (PermissionUsedException e)
        {
         try
           {
            m_main_connection.rollback();
           }
         catch (SQLException _sql_e)
           {
           }
         throw e;
        }
    catch (Exception e)
        {
         try
           {
            m_main_connection.rollback();
           }
         catch (SQLException _sql_e)
           {
           }
         try
           {
            reopenMainConnection();
           }
         catch (SQLException _sql_e)
           {
           }
         throw new AclPersistenceException(e);
        }
   }
   }


/**
*   Creates a new permission in the database.
*   @param  name  Name of the permission, that which shall be created.
*   @return  Permission object of the created permission if creation was successful.
*   @exception AclPersistenceException  Generic persistence exception.
*   @exception PermissionExistsException  There's already a permission with this name in the database.
*   @exception IllegalArgumentException  Some of the parameters have an invalid format or value.
*/
  public IAclPermission createPermission(String name) throws AclPersistenceException, PermissionExistsException
   {
   if (name == null)
      throw new IllegalArgumentException();
   
   if (s_log.beDebug())
        s_log.debugT("createPermission(1387)", "name " + name);

   synchronized(m_main_connection)
   {
   try
     {
         if (uncommittedCheckPermission(m_main_connection, name))
            throw new PermissionExistsException();

         // clean up leftover members and supported permission entries with this name
         uncommittedRemovePermissionMembers(m_main_connection, name);
         uncommittedRemoveSupportedPermission(m_main_connection, name, "leaf");
         uncommittedRemoveSupportedPermission(m_main_connection, name, "node");
         // Created permissions are never predefined. The returned object is not put into the
         // cache.
         uncommittedAddPermission(m_main_connection, name, false);
         
         m_main_connection.commit();
         
         return new JDBCPermission(this, name, false, new AclPermissionList());
     }
   catch (PermissionExistsException e)
        {
         try
           {
            m_main_connection.rollback();
           }
         catch (SQLException _sql_e)
           {
           }
         throw e;
        }
   catch (Exception e)
        {
         try
           {
            m_main_connection.rollback();
           }
         catch (SQLException _sql_e)
           {
           }
         try
           {
            reopenMainConnection();
           }
         catch (SQLException _sql_e)
           {
           }
         throw new AclPersistenceException(e);
        }
   }
   }


/**
*   Removes a permission from the database.
*   Only a non-predefined permission that isn't used by any of ACL entries may be removed!
*   @param  permission  Permission to remove from the database.
*   @return  true, if the removing of the permission was successful; false else.
*   @exception AclPersistenceException  Generic persistence exception.
*   @exception PredefinedPermissionException  The permission can't be used for this operation, because it's a predefined one.
*   @exception PermissionUsedException  The permission can't be used for this operation, because it's already used in an ACL entry.
*   @exception IllegalArgumentException  Some of the parameters have an invalid format or value.
*/
  public boolean removePermission(IAclPermission permission) throws AclPersistenceException, PredefinedPermissionException, PermissionUsedException
   {
   if (permission == null)
      throw new IllegalArgumentException();
   
   if (s_log.beDebug())
        s_log.debugT("removePermission(1457)", "permission " + permission.getName());
   
   synchronized(m_main_connection)
   {
   try
     {
         String permissisonName = permission.getName();
         
         if (uncommittedIsPredefinedPermission(m_main_connection, permissisonName))
            throw new PredefinedPermissionException();

         if (uncommittedIsUsedPermission(m_main_connection, permissisonName))
            throw new PermissionUsedException();

         // Member and supported rows are removed before the permission row itself, for both object
         // types this class supports.
         uncommittedRemovePermissionMembers(m_main_connection, permissisonName);
         uncommittedRemoveSupportedPermission(m_main_connection, permissisonName, "leaf");
         uncommittedRemoveSupportedPermission(m_main_connection, permissisonName, "node");
         boolean result = uncommittedRemovePermission(m_main_connection, permissisonName);
         if (result)
         {
            cacheRemovePermission(permissisonName);
            cacheRemoveSupportedPermissions("leaf");
            cacheRemoveSupportedPermissions("node");
         }
         m_main_connection.commit();         
         
         return result;
     }
   catch (PredefinedPermissionException e)
        {
         try
           {
            m_main_connection.rollback();
           }
         catch (SQLException _sql_e)
           {
           }
         throw e;
        }
   catch (PermissionUsedException e)
        {
         try
           {
            m_main_connection.rollback();
           }
         catch (SQLException _sql_e)
           {
           }
         throw e;
        }
   catch (Exception e)
        {
         try
           {
            m_main_connection.rollback();
           }
         catch (SQLException _sql_e)
           {
           }
         try
           {
            reopenMainConnection();
           }
         catch (SQLException _sql_e)
           {
           }
         throw new AclPersistenceException(e);
        }
   }
   }


/**
*   Adds a sub-permission to a parent permission in the database (this will make the parent permission logical).
*   @param  permissionName  Identification string of the parent permission.
*   @param  permission  Permission object of the sub-permission to add.
*   @return  true, if the adding of the sub-permission was successful; false else.
*   @exception AclPersistenceException  Generic persistence exception.
*   @exception PermissionExistsException  This permission comprises an entry, that leads to an cyclic hierarchy.
*   @exception PredefinedPermissionException  The permission can't be used for this operation, because it's a predefined one.
*   @exception PermissionUsedException  The permission can't be used for this operation, because it's already used in an ACL entry.
*   @exception IllegalArgumentException  Some of the parameters have an invalid format or value.
*/
  public boolean addPermissionMember(String permissionName, IAclPermission permission) throws AclPersistenceException, PermissionExistsException, PredefinedPermissionException, PermissionUsedException
   {
   if (permissionName == null || permission == null)
      throw new IllegalArgumentException();
   
   if (s_log.beDebug())
        s_log.debugT("addPermissionMember(1547)", "permissionName " + permissionName + ", permission " + permission.getName());
   
   synchronized(m_main_connection)
   {
   try
     {
         // The new member is refused if it is already reachable from the parent. It is also
         // refused if the parent is reachable from the new member, since that would form a cycle
         // that the recursive loaders could not leave.
         IAclPermission parent = uncommittedGetPermission(m_main_connection, permissionName);
         if (isPermissionMember(parent, permission))
            throw new PermissionExistsException();
         if (isPermissionMember(permission, parent)) // prevents cyclic references
            throw new PermissionExistsException();
         
         // Predefined permissions keep a fixed membership. A permission already used in ACL
         // entries can't change its meaning, so both are refused before the insert.
         if (uncommittedIsPredefinedPermission(m_main_connection, permissionName))
            throw new PredefinedPermissionException();

         if (uncommittedIsUsedPermission(m_main_connection, permissionName))
            throw new PermissionUsedException();

         boolean result = uncommittedAddPermissionMember(m_main_connection, permissionName, permission.getName());
         if (result)
         {
            // The cached parent holds its old member list, so the entry is dropped and the next
            // read reloads it.
            cacheRemovePermission(permissionName);
         }
         m_main_connection.commit();         
              
         return result;
     }
   catch (PermissionExistsException e)
        {
         try
           {
            m_main_connection.rollback();
           }
         catch (SQLException _sql_e)
           {
           }
         throw e;
        }
   catch (PredefinedPermissionException e)
        {
         try
           {
            m_main_connection.rollback();
           }
         catch (SQLException _sql_e)
           {
           }
         throw e;
        }
   catch (PermissionUsedException e)
        {
         try
           {
            m_main_connection.rollback();
           }
         catch (SQLException _sql_e)
           {
           }
         throw e;
        }
   catch (Exception e)
        {
         try
           {
            m_main_connection.rollback();
           }
         catch (SQLException _sql_e)
           {
           }
         try
           {
            reopenMainConnection();
           }
         catch (SQLException _sql_e)
           {
           }
         throw new AclPersistenceException(e);
        }
   }
   }


/**
*   Removes a sub-permission from a parent permission.
*   @param  permissionName  Identification string of the parent permission.
*   @param  permission  Permission object of the sub-permission to remove.
*   @return  true, if the removing of the sub-permission was successful; false else.
*   @exception AclPersistenceException  Generic persistence exception.
*   @exception PredefinedPermissionException  The permission can't be used for this operation, because it's a predefined one.
*   @exception PermissionUsedException  The permission can't be used for this operation, because it's already used in an ACL entry.
*   @exception IllegalArgumentException  Some of the parameters have an invalid format or value.
*/
  public boolean removePermissionMember(String permissionName, IAclPermission permission) throws AclPersistenceException, PredefinedPermissionException, PermissionUsedException
   {
   if (permissionName == null || permission == null)
      throw new IllegalArgumentException();
   
   if (s_log.beDebug())
        s_log.debugT("removePermissionMember(1648)", "permissionName " + permissionName + ", permission " + permission.getName());
   
   synchronized(m_main_connection)
   {
   try
     {
         if (uncommittedIsPredefinedPermission(m_main_connection, permissionName))
            throw new PredefinedPermissionException();

         if (uncommittedIsUsedPermission(m_main_connection, permissionName))
            throw new PermissionUsedException();

         boolean result = uncommittedRemovePermissionMember(m_main_connection, permissionName, permission.getName());
         if (result)
         {
            cacheRemovePermission(permissionName);
         }
         m_main_connection.commit();         
         
         return result;
     }
   catch (PredefinedPermissionException e)
        {
         try
           {
            m_main_connection.rollback();
           }
         catch (SQLException _sql_e)
           {
           }
         throw e;
        }
   catch (PermissionUsedException e)
        {
         try
           {
            m_main_connection.rollback();
           }
         catch (SQLException _sql_e)
           {
           }
         throw e;
        }
   catch (Exception e)
        {
         try
           {
            m_main_connection.rollback();
           }
         catch (SQLException _sql_e)
           {
           }
         try
           {
            reopenMainConnection();
           }
         catch (SQLException _sql_e)
           {
           }
         throw new AclPersistenceException(e);
        }
   }
   }


/**
 *   Adds an owner to an ACL.
 *   @param  externalAclID  Identification string of the ACL.
 *   @param  owner  Owner that shall be added.
 *   @return  true, if the adding of the owner was successful; false else.
 *   @exception AclPersistenceException  Generic persistence exception.
 *   @exception IllegalArgumentException  Some of the parameters have an invalid format or value.
 */
  public boolean addOwner(String externalAclID, IUMPrincipal owner) throws AclPersistenceException
   {
   if (externalAclID == null || owner == null)
      throw new IllegalArgumentException();
   
   if (s_log.beDebug())
        s_log.debugT("addOwner(1728)", "externalAclID " + externalAclID + ", owner " + owner.getId());

   synchronized(m_main_connection)
   {
   try
     {
         boolean result = false;
         // A principal that is already an owner is not added twice, and the call returns false.
         if (!uncommittedIsOwner(m_main_connection, externalAclID, owner))
         {
            result = uncommittedAddOwner(m_main_connection, externalAclID, owner);
            if(result)
               uncommittedIncreaseAclChangeLevel(m_main_connection, externalAclID);
         }
         m_main_connection.commit();         
         
         return result;
     }
   catch (Exception e)
        {
         try
           {
            m_main_connection.rollback();
           }
         catch (SQLException _sql_e)
           {
           }
         try
           {
            reopenMainConnection();
           }
         catch (SQLException _sql_e)
           {
           }
         throw new AclPersistenceException(e);
        }
   }
   }


/**
*   Removes an owner from an ACL. Each ACL must keep at least one owner, so the last owner
*   can't be removed.
*   @param  externalAclID  Identification string of the ACL.
*   @param  owner  Owner to remove.
*   @return  true, if the removing of the owner was successful; false else.
*   @exception AclPersistenceException  Generic persistence exception.
*   @exception LastOwnerException  There's only one single owner of this ACL left, so it can't be removed.
*   @exception IllegalArgumentException  Some of the parameters have an invalid format or value.
*/
  public boolean removeOwner(String externalAclID, IUMPrincipal owner) throws AclPersistenceException, LastOwnerException
   {
   if (externalAclID == null || owner == null)
      throw new IllegalArgumentException();
   
   if (s_log.beDebug())
        s_log.debugT("removeOwner(1784)", "externalAclID " + externalAclID + ", owner " + owner.getId());
   
   synchronized(m_main_connection)
   {
   try
     {
         boolean result = false;
         
         // The last owner check runs before the delete. Each ACL keeps at least one owner, which
         // changeAclID relies on when it requires an owner row.
         if (uncommittedIsLastOwner(m_main_connection, externalAclID, owner))
            throw new LastOwnerException();
         result = uncommittedRemoveOwner(m_main_connection, externalAclID, owner);
         if (result)
            uncommittedIncreaseAclChangeLevel(m_main_connection, externalAclID);
         m_main_connection.commit();         
              
         return result;
     }
   catch (LastOwnerException e)
        {
         try
           {
            m_main_connection.rollback();
           }
         catch (SQLException _sql_e)
           {
           }
         throw e;
        }
   catch (Exception e)
        {
         try
           {
            m_main_connection.rollback();
           }
         catch (SQLException _sql_e)
           {
           }
         try
           {
            reopenMainConnection();
           }
         catch (SQLException _sql_e)
           {
           }
         throw new AclPersistenceException(e);
        }
   }
   }
   

/**
 *   Removes all owner and ACL entries which are related to a specified principal from the database.
 *   @param  principalID  ID of the principal.
 *   @param  principalType  Type of the principal.
 *   @exception AclPersistenceException  Generic persistence exception.
 *   @exception IllegalArgumentException  Some of the parameters have an invalid format or value.
 */
  public void deletePrincipal(String principalID, int principalType) throws AclPersistenceException
   {
   if (principalID == null)
      throw new IllegalArgumentException();
   
   if (s_log.beDebug())
        s_log.debugT("deletePrincipal(1851)", "principalID " + principalID + ", principalType " + getPrincipalTypeText(principalType));

   synchronized(m_main_connection)
   {
   try
     {
         // Removes the principal's owner and entry rows across all ACLs of this namespace, matched
         // by escaped name and type tag.
         uncommittedRemoveOwner(m_main_connection, principalID, principalType);
         uncommittedRemoveAclEntries(m_main_connection, principalID, principalType);
         m_main_connection.commit();         
              
     }
   catch (Exception e)
        {
         try
           {
            m_main_connection.rollback();
           }
         catch (SQLException _sql_e)
           {
           }
         try
           {
            reopenMainConnection();
           }
         catch (SQLException _sql_e)
           {
           }
         throw new AclPersistenceException(e);
        }
   }
   }


/**
 *   Locks an ACL in the database, so that nobody is able to change ACL and
 *   ACL entries until the ACL is unlocked.
 *   @param  externalAclID  ID of the ACL in the database.
 *   @param  lockingUser  User who locks the ACL.
 *   @return true, if locking was successful; false else.
 *   @exception AclPersistenceException  Generic persistence exception.
 *   @exception IllegalArgumentException  Some of the parameters have an invalid format or value.
 */
  public boolean lockAcl(String externalAclID, IUMPrincipal lockingUser) throws AclPersistenceException
   {
   if (lockingUser == null || externalAclID == null)
      throw new IllegalArgumentException();

   if (s_log.beDebug())
        s_log.debugT("lockAcl(1902)", "externalAclID " + externalAclID + ", lockingUser " + lockingUser.getId());
      
   synchronized(m_main_connection)
   {
   try
     {
         boolean result = false;
         // An ACL that is already locked is not relocked, even by the same user, and the call
         // returns false. Only a successful lock raises the change level.
         if (!uncommittedIsAclLocked(m_main_connection, externalAclID))
         {
            result = uncommittedLockAcl(m_main_connection, externalAclID, lockingUser);
            if(result)
               uncommittedIncreaseAclChangeLevel(m_main_connection, externalAclID);
         }
         m_main_connection.commit();         
         
         return result;
     }
   catch (Exception e)
        {
         try
           {
            m_main_connection.rollback();
           }
         catch (SQLException _sql_e)
           {
           }
         try
           {
            reopenMainConnection();
           }
         catch (SQLException _sql_e)
           {
           }
         throw new AclPersistenceException(e);
        }
   }
   }


/**
*   Unlocks an ACL, so that the ACL and ACL entries may be changed again.
*   In the database this will be done by setting the ID of the locking
*   user to an empty string "".
*   @param  externalAclID  ID of the ACL to unlock in the database.
*   @return true, if the unlocking was successful; false else.
*   @exception AclPersistenceException  Generic persistence exception.
*   @exception IllegalArgumentException  Some of the parameters have an invalid format or value.
*/
  public boolean unlockAcl(String externalAclID) throws AclPersistenceException
   {
   if (externalAclID == null)
      throw new IllegalArgumentException();
   
   if (s_log.beDebug())
        s_log.debugT("unlockAcl(1956)", "externalAclID " + externalAclID);

   synchronized(m_main_connection)
   {
   try
     {
         boolean result = false;
         // The result is true whenever the ACL row exists, even if it was not locked. In that case
         // the change level is still raised.
         result = uncommittedUnlockAcl(m_main_connection, externalAclID);
         if(result)
            uncommittedIncreaseAclChangeLevel(m_main_connection, externalAclID);
         m_main_connection.commit();         
         
         return result;
     }
   catch (Exception e)
        {
         try
           {
            m_main_connection.rollback();
           }
         catch (SQLException _sql_e)
           {
           }
         try
           {
            reopenMainConnection();
           }
         catch (SQLException _sql_e)
           {
           }
         throw new AclPersistenceException(e);
        }
   }
   }


/**
*   Changes ACL ID in the database to a new value.
*   @param  oldExternalAclID  Old identification string of the ACL in the database.
*   @param  newExternalAclID  New identification string of the ACL.
*   @return true, if changing of the ACL ID was successful; false else.
*   @exception AclPersistenceException  Generic persistence exception.
*   @exception AclExistsException  There's already an ACL with the specified new ID in the database.
*   @exception IllegalArgumentException  Some of the parameters have an invalid format or value.
*/
  public boolean changeAclID(String oldExternalAclID, String newExternalAclID) throws AclPersistenceException, AclExistsException
   {
   if (oldExternalAclID == null || newExternalAclID == null)
      throw new IllegalArgumentException();
   
   if (s_log.beDebug())
        s_log.debugT("changeAclID(2010)", "oldExternalAclID " + oldExternalAclID + ", newExternalAclID " + newExternalAclID);
   
   synchronized(m_main_connection)
   {
   try
     {
     	 // Renaming to the same ID is reported as AclExistsException. The new ID must not appear
     	 // in the ACL, entry or owner table, so that no stale row would merge with the renamed
     	 // ACL.
     	 if(oldExternalAclID.equals(newExternalAclID))
     	    throw new AclExistsException();

         boolean result = false;
         if (uncommittedGetAcl(m_main_connection, newExternalAclID) != null)
            throw new AclExistsException();

         if (uncommittedCheckAcl(m_main_connection, newExternalAclID))
            throw new AclExistsException();
            
         if (uncommittedCheckAclEntries(m_main_connection, newExternalAclID))
            throw new AclExistsException();
         
         if (uncommittedCheckOwners(m_main_connection, newExternalAclID))
            throw new AclExistsException();

         if (!uncommittedChangeAclID_in_AclTable(m_main_connection, oldExternalAclID, newExternalAclID))
            throw new Exception("can't change acl id in acl table");
         
         // Entry rows are updated only when some exist, because the update helper reports false
         // for zero affected rows, and that would abort an ACL without entries.
         if (uncommittedCheckAclEntries(m_main_connection, oldExternalAclID))
            if (!uncommittedChangeAclID_in_AclEntryTable(m_main_connection, oldExternalAclID, newExternalAclID))
                throw new Exception("can't change acl id in acl entry table");
         
         // Unlike entries, an owner row is required. Every ACL gets one in createAcl, and
         // removeOwner never takes away the last one.
         if (!uncommittedChangeAclID_in_OwnerTable(m_main_connection, oldExternalAclID, newExternalAclID))
            throw new Exception("can't change acl id in owner table");
               
         result = true;
         
         m_main_connection.commit();         
         
         return result;
     }
   catch (AclExistsException  e)
        {
         try
           {
            m_main_connection.rollback();
           }
         catch (SQLException _sql_e)
           {
           }
         throw e;
        }
   catch (Exception e)
        {
         try
           {
            m_main_connection.rollback();
           }
         catch (SQLException _sql_e)
           {
           }
         try
           {
            reopenMainConnection();
           }
         catch (SQLException _sql_e)
           {
           }
         throw new AclPersistenceException(e);
        }
   }
   }

/**
*   Changes ACL ID's in the database to a new value.
*   Each descendant is changed separately; an exception is thrown at the first descendant whose new id already exists.
*   @param  oldAclIdPrefix ID prefix of ACL's that should be changed.
*   @param  newAclIdPrefix New ID prefix of ACL's.
*   @exception AclExistsException If one of the descendants id exists in the database.
*/

public void changeMultipleAclIDs(String oldAclIdPrefix, String newAclIdPrefix)
                 throws AclPersistenceException, AclExistsException
{
   if (oldAclIdPrefix == null || newAclIdPrefix == null)
      throw new IllegalArgumentException();
      
   if (s_log.beDebug())
        s_log.debugT("changeMultipleAclIDs(2102)", "oldAclIdPrefix " + oldAclIdPrefix + ", newAclIdPrefix " + newAclIdPrefix);
   
   synchronized(m_main_connection)
   {
       // Each descendant is renamed in its own committed call, so a failure part-way leaves the
       // earlier renames in place. With old prefix "/a" and new prefix "/x", the descendant
       // "/a/b/c" becomes "/x/b/c". The root "/a" itself is not a descendant and is not renamed
       // here.
       List descendants = getDescendantsWithAcl(oldAclIdPrefix);   
       if (descendants == null) return;
       for (Iterator i=descendants.iterator(); i.hasNext(); )
       {
           String id = (String)(i.next());
           if (id!=null)
           	changeAclID(id, newAclIdPrefix + id.substring(oldAclIdPrefix.length())); // AclExistsException is thrown if aclID exists
       }
   }

}

/**
*   Removes ACLs with specified  and descendant ACL IDs from the database (this means also all assigned ACL entries).
*   @param  aclIdPrefix  ID prefix of the ACL, that shall be removed.
*   @exception AclPersistenceException  Generic persistence exception.
*/


public void removeMultipleAcls(String aclIdPrefix) throws AclPersistenceException
   {
   if (aclIdPrefix == null)
      throw new IllegalArgumentException();
   
   if (s_log.beDebug())
        s_log.debugT("removeMultipleAcls(2135)", "aclIdPrefix " + aclIdPrefix);
   
   synchronized(m_main_connection)
   {
   try
     {
     	 // Only descendants strictly below aclIdPrefix are removed, together with their entries
     	 // and owners. The ACL at aclIdPrefix itself stays.
     	 uncommittedRemoveDescendantsWithAcl(m_main_connection, aclIdPrefix);
     	 m_main_connection.commit();
     }
   catch (Exception e)
        {
         try
           {
            m_main_connection.rollback();
           }
         catch (SQLException _sql_e)
           {
           }
         try
           {
            reopenMainConnection();
           }
         catch (SQLException _sql_e)
           {
           }
         throw new AclPersistenceException(e);
        }
   }
   }

/**
*   Checks if there are descendants with ACL's  below a specified ACL ID.
*
*   @param  externalAclIDRoot ID of the ACL, which shall be searched.
*   @return  <code>true</code> if there are descendants with ACL's, <code>false</code> else.
*   @exception AclPersistenceException  Generic persistence exception.
*/

public boolean hasDescendantsWithAcl(String externalAclIDRoot) throws AclPersistenceException
{
 synchronized(m_main_connection)
 {
 try
 {
   List ret = hasDescendantsWithAcl(m_main_connection, externalAclIDRoot);
   m_main_connection.commit();
   return (ret==null)?false:(ret.size()>0);
 }
 catch (Exception e)
 {
  try
  {
   m_main_connection.rollback();
  }
  catch (SQLException _sql_e)
  {
  }
  throw new AclPersistenceException(e);
 }
 }
}

/**
 * Splits the path into up to 10 segment hash values; unused segments are null.
 * @return an Integer array with the length of 10
 */
protected static Integer[] makeHashSegments(String path)
{
    // Splits a path into at most 10 per-level String.hashCode values, and the unused slots stay
    // null. A single leading '/' is ignored. "/a/b" gives [97, 98, null, ...], and "a/b/" gives
    // the same, because the empty tail stops the split. When there are more than 10 levels, the
    // tenth slot holds only the tenth name and deeper levels are not represented.
    Integer[] ret = new Integer[10];
    
    if (path.startsWith("/")) 
        path = path.substring(1);

    int j;
    
    for(int nrOfSeg=0;nrOfSeg<10;nrOfSeg++)
    {
        if(path==null||path.equals(""))
        {
            ret[nrOfSeg] = null;
        }
        else
        {
            j = path.indexOf('/');
            // A last component without a '/' ends the split early. The remaining slots keep the
            // null they were created with.
            if(j<0)
            {
                ret[nrOfSeg] = new Integer(path.hashCode());
                return ret;    
            }
            else
            {
                ret[nrOfSeg] = new Integer(path.substring(0,j).hashCode());
            }
            // The rest after the current '/' becomes the next level. An empty rest marks all
            // remaining slots as null on the following iterations.
            path = path.substring(j+1);
        }
    }
    
    return ret;
}

/**
 * Finds the stored RIDs that lie strictly below externalAclIDRoot in this owner's namespace. The
 * segment hashes narrow the rows and a prefix match on RIDStart/RID decides. With old rows present
 * and root "/a/b" the clause is " WHERE ((Seg1 IS NULL) OR ((Seg1=?) AND (Seg2=?))) AND
 * (OwnerID=?) AND (RIDStart LIKE ?)". The returned IDs are still in their escaped database form.
 */
private List hasDescendantsWithAcl(Connection connection, String externalAclIDRoot) throws SQLException
{
  List ret = new LinkedList();

  Integer[] segments = makeHashSegments(externalAclIDRoot);

	String sql = " WHERE ((";

	// While rows without segment values exist, those rows must still be found. This branch lets
	// them through the segment filter so that only the prefix test applies to them.
	if(hasOldColumnPopulation)
            sql += "Seg1 IS NULL) OR (";
            
	// Only the leading non-null segments of the root are compared. Segments of deeper descendants
	// are left unconstrained, so every depth below the root matches.
	for(int i=0;i<10 && segments[i]!=null;i++)
        {
            if(i > 0) sql += " AND ";
            sql += "(Seg" + (i+1) + "=?)";
        }
	if (segments[0] == null)
            sql += "1=1";


  // The selection condition is spliced in after the segment placeholders. It must contain exactly
  // one '?', because the binding below assumes segments first, then the owner, then the prefix
  // value(s).
  sql += ")) AND (" + m_ApplicationAndManagerSelectionCondition + ") AND (" + ACL_RIDSTART_COL ;

  boolean big=false;
  
  // use always '/' at end
	if (!externalAclIDRoot.endsWith("/"))
	   externalAclIDRoot = externalAclIDRoot+"/";


  // A '/' is appended before the '%' so that the prefix matches children only. Root "/a/b" gives
  // the pattern "/a/b/%", which matches "/a/b/c" but neither "/a/bc" nor "/a/b" itself.
  String s = Escape.escapeSqlString(externalAclIDRoot,0).trim() + '%';
	String t = s;
	// RIDStart holds at most RID_START_LENGTH characters. For a longer pattern, the first 900
	// characters are compared for equality on RIDStart, and the full pattern is then matched with
	// LIKE on RID. The cut always removes the trailing '%', so the equality test is exact.
	if (t.length()>RID_START_LENGTH)
  {
	  t = t.substring(0,RID_START_LENGTH);	
	  sql += "=?) AND (" + ACL_ID_COL + " LIKE ?)";
	  big = true;
  }
  else
	  sql += " LIKE ?)";
  
  PreparedStatement st = null;
  ResultSet rs = null;
  try
  {
    st = connection.prepareStatement("SELECT " + ACL_ID_COL + " FROM " + ACL_TABLE_NAME + sql);
    int i=1;   

    // The binding order must follow the order in which the SQL was built: one int per non-null
    // segment, then m_owner, then t, then s only when the pattern was split. For root "/a/b" the
    // indices are 97→1, 98→2, owner→3, "/a/b/%"→4.
    for(int j=0;j<10;j++)
    {
    	Integer seg = segments[j];
        if(seg==null)
            break;
            
        st.setInt(i++,seg.intValue());
    }
     
    st.setInt(i++, m_owner);
    st.setString(i++, t);
    if (big) st.setString(i++, s);
    rs = st.executeQuery();
    while (rs.next()) 
      ret.add(rs.getString(1));      
    rs.close(); rs = null;
    st.close(); st = null;
  }
  finally
  {
     if (rs!=null)
       	rs.close();
     if (st!=null)
   	   st.close();
  }

  return ret;
}

/**
 * Deletes the descendant ACL rows and then their entry and owner rows. All three tables carry RID
 * and RIDStart, so the same WHERE clause is used for each. Nothing is done when there are no
 * descendants.
 */
private void uncommittedRemoveDescendantsWithAcl(Connection connection, String externalAclIDRoot) throws SQLException
{

   List childs = hasDescendantsWithAcl(connection, externalAclIDRoot);
   if (childs==null) return;
   if (childs.size()==0) return;

  // use always '/' at end
	if (!externalAclIDRoot.endsWith("/"))
	   externalAclIDRoot = externalAclIDRoot+"/";

  // Here the owner condition comes first. Its '?' is index 1, RIDStart is index 2, and the full
  // LIKE pattern is index 3 only when the prefix was longer than RID_START_LENGTH.
  String sql = " WHERE (" + m_ApplicationAndManagerSelectionCondition + ") AND (" + ACL_RIDSTART_COL ;

  boolean big = false;
	String s = Escape.escapeSqlString(externalAclIDRoot,0).trim() + '%';
  
	String t = s;
	if (t.length()>RID_START_LENGTH)
  {
		t = t.substring(0,RID_START_LENGTH);	
	  sql += "=?) AND (" + ACL_ID_COL + " LIKE ?)";
	  big = true;
  }
  else
	  sql += " LIKE ?)";
  
  PreparedStatement st = null;
  ResultSet rs = null;
  try
  {
    st = connection.prepareStatement("DELETE " + ACL_TABLE_NAME + sql);
    st.setInt(1, m_owner);
    st.setString(2, t);
    if (big) st.setString(3, s);    
    st.executeUpdate();
    st.close(); st = null;            

    // remove orphaned acl entries and owners

		st = connection.prepareStatement("SELECT COUNT(*) FROM " + ACL_ENTRY_TABLE_NAME + sql);
		st.setInt(1, m_owner);
		st.setString(2, t);
		if (big) st.setString(3, s);
		rs = st.executeQuery();
		int i = 0;
		if (rs.next())
			i = rs.getInt(1);
		rs.close(); rs = null;
		st.close(); st = null;
        
		if (i>0) {
		  st = connection.prepareStatement("DELETE " + ACL_ENTRY_TABLE_NAME + sql);
		  st.setInt(1, m_owner);
		  st.setString(2, t);
			if (big) st.setString(3, s);
		  i = st.executeUpdate();
		  st.close(); st = null;            
		}

    st = connection.prepareStatement("SELECT COUNT(*) FROM " + OWNER_TABLE_NAME + sql);
    st.setInt(1, m_owner);
    st.setString(2, t);
    if (big) st.setString(3, s);
    rs = st.executeQuery();
    i = 0;
    if (rs.next())
      i = rs.getInt(1);
    rs.close(); rs = null;
    st.close(); st = null;
       
    if (i>0) {           
       st = connection.prepareStatement("DELETE " + OWNER_TABLE_NAME + sql);
       st.setInt(1, m_owner);
       st.setString(2, t);
       if (big) st.setString(3, s);
       i = st.executeUpdate();
       st.close(); st = null;            
    }
    
    // These statements don't go through update, so the version counter is raised once here for the
    // whole removal.
    st = connection.prepareStatement("UPDATE wcm_acl_version SET counter=counter+1");
    st.executeUpdate();    

  }
  finally
  {
     if (rs!=null)
       	rs.close();
     if (st!=null)
   	   st.close();
  }
}

private List uncommittedGetDescendantsWithAcl(Connection connection, String externalAclIDRoot) throws SQLException
{
  LinkedList result = new LinkedList();
  List childs = hasDescendantsWithAcl(connection, externalAclIDRoot);
  if (childs!=null)
    for (Iterator it=childs.listIterator(); it.hasNext(); )
    {
       // The descendant IDs come back in escaped database form and are unescaped and trimmed for
       // callers.
       String externalAclID = trim(Escape.unescapeSqlString((String)(it.next())));
       result.add(externalAclID);
    }
  return result;
}

/**
*   This method checks if a specified ACL is the same as the one of the database
*   by comparing the change level value.
*   @param  externalAclID  ID of the ACL to verify. This parameter mustn't be null.
*   @param  changeLevel  Actual change level of the ACL in the ACL cache.
*   @return  <i>true</i> if the change level hasn't changed; <i>false</i> else.
*   @exception AclPersistenceException  Generic persistence exception.
*   @exception IllegalArgumentException  Some of the parameters have an invalid format or value.
*/
  public boolean isAclUpToDate(String externalAclID, long changeLevel) throws AclPersistenceException
   {
   if (externalAclID == null)
      throw new IllegalArgumentException();

   if (s_log.beDebug())
        s_log.debugT("isAclUpToDate(2428)", "externalAclID " + externalAclID + ", changeLevel " + changeLevel);
      
   synchronized(m_main_connection)
   {
   try
     {
         boolean result;
         result = uncommittedIsAclUpToDate(m_main_connection, externalAclID, changeLevel);
         m_main_connection.commit();         
         
         return result;
     }
   catch (Exception e)
        {
         try
           {
            m_main_connection.rollback();
           }
         catch (SQLException _sql_e)
           {
           }
         try
           {
            reopenMainConnection();
           }
         catch (SQLException _sql_e)
           {
           }
         throw new AclPersistenceException(e);
        }
   }
   }



/**
*   This method checks if specified ACLs are the same as ones of the database
*   by comparing the change level value.
*   @param  externalAclIDs  IDs of the ACLs to verify.
*   @param  changeLevels  Actual change levels of the ACLs in the ACL cache.
*   @return  Array of flags, that indicate if the change level hasn't changed.
*   @exception AclPersistenceException  Generic persistence exception.
*   @exception IllegalArgumentException  Some of the parameters have an invalid format or value.
*/
  public boolean[] areAclsUpToDate(String[] externalAclIDs, long[] changeLevels) throws AclPersistenceException
   {
   // The two arrays are parallel; changeLevels[i] belongs to externalAclIDs[i].
   if (externalAclIDs == null || changeLevels == null ||
       externalAclIDs.length != changeLevels.length)
      throw new IllegalArgumentException();

   if (s_log.beDebug())
        s_log.debugT("areAclsUpToDate(2473)", "externalAclIDs-length " + externalAclIDs.length + ", changeLevels-length " + changeLevels.length);
   
   synchronized(m_main_connection)
   {
   try
     {
         boolean[] result = uncommittedAreAclsUpToDate(m_main_connection, externalAclIDs, changeLevels);
         
         m_main_connection.commit();
         
         return result;
     }
   catch (Exception e)
        {
         try
           {
            m_main_connection.rollback();
           }
         catch (SQLException _sql_e)
           {
           }
         try
           {
            reopenMainConnection();
           }
         catch (SQLException _sql_e)
           {
           }
         throw new AclPersistenceException(e);
        }
   }
   }



/**
 *   Returns the pool ID.
 *   @return  Identification string of the JDBC pool of this object.
 */
  protected String getPoolID()
  {
     return m_poolID;
  }

  private int getPrincipalTypeTag(IUMPrincipal principal)
  {
     return getPrincipalTypeTag(principal.getType());
  }
  
  // principal types: 0 = user, 1 = group, 2 = role
  private int getPrincipalTypeTag(int principalType)
   {
	    // Principal types are stored as tags: user 0→100, group 1→101, role 2→102. Any other type
	    // is stored as a user.
	    switch(principalType) {
                case 0: return PRINCIPAL_TYPE_TAG_USER;
                case 1: return PRINCIPAL_TYPE_TAG_GROUP;
                case 2: return PRINCIPAL_TYPE_TAG_ROLE; 
                default: return PRINCIPAL_TYPE_TAG_USER;
	    }
   }


  /**
   * This is the inverse of getPrincipalTypeTag. An unknown tag is read back as a user (0).
   */
  private int getPrincipalTypeFromTag(int tag)
   {
	    switch(tag) {
                case PRINCIPAL_TYPE_TAG_USER: return 0;
                case PRINCIPAL_TYPE_TAG_GROUP: return 1;
                case PRINCIPAL_TYPE_TAG_ROLE: return 2;
             	default: return 0; 
	    }
   }


/**
 * tries to get a correct user management principal from the given data
 * @param id Id of the principal
 * @param type Type of the principal (0 = user, 1 = group, 2 = role)
 * @param raw If the principal can't be fetched then <code>getUMPrincipal</code> should return a corresponding instance of <code>UMPrincipalRaw</code> which is using only primitve data types of its contructor (String, int, ...)
 */  
  private IUMPrincipal getUMPrincipal(String id, int type, boolean raw)
  {
     // Returns the user management principal for id and type, or null. With raw set, a lookup that
     // returned null is replaced by a UMPrincipalRaw carrying only type and id.
     Object o = null;
     try
     {
         switch (type)
         {
             case 0: IUserFactory userFactory = WPUMFactory.getUserFactory();
                              if (userFactory != null)
                              {
                                  o = userFactory.getUser(id, 2);
                              }
                              break;
             case 1: IGroupFactory groupFactory = WPUMFactory.getGroupFactory();
                               if (groupFactory != null)
                               {
                                   o = groupFactory.getGroup(id);
                               }
                               break;
    
             case 2: IRoleFactory roleFactory = WPUMFactory.getRoleFactory();
                              if (roleFactory != null)
                              {
                                  o = roleFactory.getRole(id);
                              }
                              break;
             default:
                              break;
         }
     } catch (Exception e) {
         // An exception from user management returns null at once, even when raw is set. The raw
         // fallback applies only to a lookup that returned null.
         s_log.warningT("getUMPrincipal(2593)", "can't get principal "+ id + " (" + getPrincipalTypeText(type) + ") from user management: " + LoggingFormatter.extractCallstack(e));
		 return null;
	}
	
	if ((o == null) && raw)
		try
		{
			o  = new UMPrincipalRaw(UMPrincipalRaw.getTypeInfoByUM(type), id, true);
		} catch (Exception e) {
			s_log.warningT("getUMPrincipal", "can't get raw principal "+ id + " (" + getPrincipalTypeText(type) + "): " + LoggingFormatter.extractCallstack(e));
		}
		
	return (IUMPrincipal)o;
   }
  
/**
*   Returns a populated user management object for a principal. A principal
*   may be unpopulated if it was fetched from the database with the <i>raw</i> parameter.
*   @param  principal  Principal, which maybe contains an unpopulated <i>IUMPrincipal</i> structure.
*   @return  New <i>IUMPrincipal</i> instance from user management what corresponds to the specified principal's ID and type. If there's no user (or group) with this ID, <i>null</i> will be returned.
*/
  private IUMPrincipal populate(IUMPrincipal principal)
  {
     // Fetches a full principal for the ID and type of the given one. It returns null for an
     // unknown type, a missing factory, a factory lookup that yields nothing, or a logged
     // exception.
     try
       {
        switch (principal.getType())
          {
           case 0: IUserFactory userFactory = WPUMFactory.getUserFactory();
                                        if (userFactory != null)
                                        {
                                          return userFactory.getUser(principal.getId());
                                        }
                            break;
           case 1: IGroupFactory groupFactory = WPUMFactory.getGroupFactory();
                                         if (groupFactory != null)
                                         {
                                          return groupFactory.getGroup(principal.getId());
                                         }
                             break;
           case 2: IRoleFactory roleFactory = WPUMFactory.getRoleFactory();
                                        if (roleFactory != null)
                                        {
                                          return roleFactory.getRole(principal.getId());
                                        }
                            break;
          }
       }
     catch (Exception e)
       {
        s_log.warningT("populate(2631)", "can't get populated principal "+ principal.getId() + " (" + getPrincipalTypeText(principal.getType()) + ") from user management: " + LoggingFormatter.extractCallstack(e));
       }

     return null;
  }

/**
*   Returns text description for a principal type.
*   @param  type  Type of a principal.
*   @return  Textual description of the specified type (may be "user", "group", "role" or "" for unknown type).
*/
  private String getPrincipalTypeText(int type)
  {
     int i = type;
     switch (i)
     {
        case 0: return "user";
        case 1: return "group";
        case 2: return "role";
        default: return "";
     }
  }

// ------------------------------- JDBC INTERNALS ------------------------------


  private void checkInsertInitialPermissions() throws AclPersistenceException
   {
    try
      {
       // Any permission row in this namespace counts as initialised, so "fullcontrol" is inserted
       // only into an empty namespace. The same applies to the supported permission rows.
       if (!uncommittedCheckInitialPermissions(m_main_connection))
          uncommittedInsertInitialPermissions(m_main_connection);
       if (!uncommittedCheckInitialSupportedPermissions(m_main_connection))
          uncommittedInsertInitialSupportedPermissions(m_main_connection);
       m_main_connection.commit();
      }
    catch (Exception e)
      {
       try
         {         
          m_main_connection.rollback();
         }
       catch (SQLException _sql_e)
         {
         }
       throw new AclPersistenceException(e);
      }
   }


  private AclRec uncommittedGetAcl(Connection connection, String externalAclID) throws SQLException
  {
         AclRec result = null;
         
         PreparedStatement st = connection.prepareStatement("SELECT * FROM " + ACL_TABLE_NAME +
                                                            " WHERE " + m_ApplicationAndManagerSelectionCondition + 
                                                            " AND " + ACL_HASH_COL + "=? AND " + ACL_ID_COL + "=?");
         JDBCDatabaseConnectionUncached.SqlResult queryResult = query(st,1,Escape.escapeSqlString(externalAclID,0),2);
         if (queryResult != null)
         {
            try
            {
              if (queryResult.m_result.next())
              {               	 
                  String objectType = trim(Escape.unescapeSqlString(queryResult.m_result.getString(OBJECT_TYPE_COL)));
                  long changeLevel = queryResult.m_result.getLong(CHANGE_LEVEL_COL);

                  result = new AclRec(externalAclID, objectType, changeLevel);
              }
            }
            finally
            {
              queryResult.close();
            }
         }

         return result;
  }

  private String uncommittedGetInternalAclIDFromEntryID(Connection connection, int entryID) throws SQLException
  {
         String result = null;

         PreparedStatement st = connection.prepareStatement("SELECT " + ACL_ID_COL + " FROM " + ACL_ENTRY_TABLE_NAME +
                                                            " WHERE " + ACL_ENTRY_ID_COL + "=?");
         st.setInt(1, entryID);
         JDBCDatabaseConnectionUncached.SqlResult queryResult = query(st, 0, null, -1);

         if (queryResult != null)
         {
          try
            {
             if (queryResult.m_result.next())
               {
                                
                  result = trim(Escape.unescapeSqlString(queryResult.m_result.getString(ACL_ID_COL)));
               }
            }
          finally
            {
             queryResult.close();
            }
         }

         return result;
  }


  // Max. 100 ACLs per query
  private JDBCDatabaseConnectionUncached.AclRec[] uncommittedGetAcls(Connection connection, String[] internalIDs, String[] externalIDs) throws SQLException
  {
   	// Splits the lookup into batches of at most 100 IDs to bound the length of the inline SQL. 250
   	// IDs run as batches of 100, 100 and 50, and each result is copied back at offset i.
   	int MAX_ACLS_PER_QUERY = 100;
  	
    if (internalIDs.length == 0)
      return new JDBCDatabaseConnectionUncached.AclRec[0];

    JDBCDatabaseConnectionUncached.AclRec[] result = new JDBCDatabaseConnectionUncached.AclRec[internalIDs.length];
    
	for(int i=0; i<internalIDs.length; i+=MAX_ACLS_PER_QUERY) {
		int takeCount = min(internalIDs.length - i, MAX_ACLS_PER_QUERY);
		String[] internalTakeIDs = new String[takeCount];
		String[] externalTakeIDs = new String[takeCount];
		for(int k=0; k<takeCount; k++) {
	    	internalTakeIDs[k] = internalIDs[i+k];
	    	externalTakeIDs[k] = externalIDs[i+k];
		}
		
		JDBCDatabaseConnectionUncached.AclRec[] acls = uncommittedGetAclsFromDB(connection, internalTakeIDs, externalTakeIDs);
		for(int k=0; k<takeCount; k++) {
	    	result[i+k] = acls[k];
		}    	
    }
    
    return result;
  }

  /**
   * Fetches up to one batch of ACLs in a single statement with the IDs written inline. For two
   * escaped IDs "/a" and "/b", the clause is "(Hash=1554 AND RID='/a' OR (Hash=1555 AND
   * RID='/b'))". AND binds tighter than OR, so each pair stays together. The result array is
   * parallel to the input, and IDs that are not found stay null.
   */
  private JDBCDatabaseConnectionUncached.AclRec[] uncommittedGetAclsFromDB(Connection connection, String[] internalAclIDs, String[] externalAclIDs) throws SQLException
  {
    if (internalAclIDs.length==0)
       return new JDBCDatabaseConnectionUncached.AclRec[0];
    String sql = "SELECT * FROM " + ACL_TABLE_NAME +
                 " WHERE " + m_ApplicationAndManagerSelectionCondition + " AND ";

    sql = sql + "(";
    HashMap idIndices = new HashMap(internalAclIDs.length);
    for(int i=0; i<internalAclIDs.length; i++) {
    	idIndices.put(internalAclIDs[i], new Integer(i));
    	if(i>0) sql = sql + " OR (";
    	String s = Escape.escapeSqlString(internalAclIDs[i], 0);
    	sql = sql + ACL_HASH_COL + "=" + s.hashCode() + " AND " + 
                    ACL_ID_COL + "='" + s + "'";
    	if(i>0) sql = sql + ")";
    }
    sql = sql + ")";
    JDBCDatabaseConnectionUncached.AclRec[] result = new JDBCDatabaseConnectionUncached.AclRec[internalAclIDs.length];
    for(int i=0; i<result.length; i++)
    	result[i] = null;

    JDBCDatabaseConnectionUncached.SqlResult queryResult = query(connection, sql);
    if (queryResult != null)
       {
        try
           {
            while (queryResult.m_result.next())
               {             
                  String aclID = trim(Escape.unescapeSqlString(queryResult.m_result.getString(ACL_ID_COL)));
                  String objectType = trim(Escape.unescapeSqlString(queryResult.m_result.getString(OBJECT_TYPE_COL)));
                  long changeLevel = queryResult.m_result.getLong(CHANGE_LEVEL_COL);
                  // Rows are mapped back to their slot by the unescaped, trimmed RID. A row whose
                  // RID doesn't equal one of the requested IDs leaves its slot null. When an ID is
                  // requested twice, only its last index receives the record.
                  Integer indexObj = (Integer)idIndices.get(aclID);
                  if(indexObj != null)
                  {
                     int index = indexObj.intValue();
                     result[index] = 
                     new JDBCDatabaseConnectionUncached.AclRec(externalAclIDs[index], objectType, changeLevel);
                  }
               }
           }
        finally
           {
            queryResult.close();
           }
       }

    return result;
  }

  /**
   * An ACL missing from the database is reported as not up to date, since result starts as false.
   */
  private boolean uncommittedIsAclUpToDate(Connection connection, String internalAclID, long changeLevel) throws SQLException
  {
         boolean result = false;
         
         PreparedStatement st = connection.prepareStatement("SELECT " + CHANGE_LEVEL_COL + " FROM " + ACL_TABLE_NAME +
                                                            " WHERE " + m_ApplicationAndManagerSelectionCondition + " AND " + ACL_HASH_COL + "=? AND " + ACL_ID_COL + "=?");
	     JDBCDatabaseConnectionUncached.SqlResult queryResult = query(st,1,Escape.escapeSqlString(internalAclID,0),2);
	     if (queryResult != null)
	     {
	        try
	        {
	          if (queryResult.m_result.next())
	          {
	              long dbLevel = queryResult.m_result.getLong(CHANGE_LEVEL_COL);
	              result = (dbLevel == changeLevel);
	          }
	        }
	        finally
	        {
	          queryResult.close();
	        }
	     }

	     return result;
  }

  // Max. 100 ACLs per query
  private boolean[] uncommittedAreAclsUpToDate(Connection connection, String[] internalIDs, long[] changeLevels) throws SQLException
  {
   	// Same batching as uncommittedGetAcls. 250 entries give batches of 100, 100 and 50, and each
   	// flag lands at offset i.
   	int MAX_ACLS_PER_QUERY = 100;
  	
    if (internalIDs.length == 0)
      return new boolean[0];

    boolean[] result = new boolean[internalIDs.length];
    
	for(int i=0; i<internalIDs.length; i+=MAX_ACLS_PER_QUERY) {
		int takeCount = min(internalIDs.length - i, MAX_ACLS_PER_QUERY);
		String[] internalTakeIDs = new String[takeCount];
		long[] changeTakeLevels = new long[takeCount];
		for(int k=0; k<takeCount; k++) {
	    	internalTakeIDs[k] = internalIDs[i+k];
	    	changeTakeLevels[k] = changeLevels[i+k];
		}
		boolean[] flags = uncommittedAreAclsUpToDateInDB(connection, internalTakeIDs, changeTakeLevels);
		for(int k=0; k<takeCount; k++) {
	    	result[i+k] = flags[k];
		}    	
    }
    
    return result;
  }

  /**
   * Flags are false by default, so an ACL that is missing from the database counts as not up to
   * date. A flag is true only when the stored change level equals the given one at the same index.
   */
  private boolean[] uncommittedAreAclsUpToDateInDB(Connection connection, String[] internalAclIDs, long[] changeLevels) throws SQLException
  {
    if (internalAclIDs.length==0)
       return new boolean[0];
    String sql = "SELECT * FROM " + ACL_TABLE_NAME +
                 " WHERE " + m_ApplicationAndManagerSelectionCondition + " AND ";

    sql = sql + "(";
    HashMap idIndices = new HashMap(internalAclIDs.length);
    for(int i=0; i<internalAclIDs.length; i++) {
    	idIndices.put(internalAclIDs[i], new Integer(i));
    	if(i>0) sql = sql + " OR (";
    	String s = Escape.escapeSqlString(internalAclIDs[i], 0);
    	sql = sql + ACL_HASH_COL + "=" + s.hashCode() + " AND " + 
                    ACL_ID_COL + "='" + s + "'";
    	if(i>0) sql = sql + ")";
    }
    sql = sql + ")";
    boolean[] result = new boolean[internalAclIDs.length];
    for(int i=0; i<result.length; i++)
    	result[i] = false;

    JDBCDatabaseConnectionUncached.SqlResult queryResult = query(connection, sql);
    if (queryResult != null)
       {
        try
           {
            while (queryResult.m_result.next())
               {             
                  String aclID = trim(Escape.unescapeSqlString(queryResult.m_result.getString(ACL_ID_COL)));
                  long dbLevel = queryResult.m_result.getLong(CHANGE_LEVEL_COL);
                  Integer indexObj = (Integer)idIndices.get(aclID);
                  if(indexObj != null)
                  {
                     int index = indexObj.intValue();
	                 result[index] = dbLevel == changeLevels[index];
                  }
               }
           }
        finally
           {
            queryResult.close();
           }
       }

    return result;
  }

  /**
   * Raises the change level that isAclUpToDate compares against cached copies. Every change to
   * entries, owners or the lock of an ACL calls this so that cached ACL objects become stale. An
   * unknown ID simply updates no row.
   */
  private void uncommittedIncreaseAclChangeLevel(Connection connection, String internalAclID) throws SQLException
  {
         PreparedStatement st = connection.prepareStatement("UPDATE " + ACL_TABLE_NAME + " SET " + 
                                                            CHANGE_LEVEL_COL + "=" + CHANGE_LEVEL_COL + "+1 WHERE " + 
                                                            m_ApplicationAndManagerSelectionCondition + 
                                                            " AND " + ACL_HASH_COL + "=? AND " + ACL_ID_COL + "=?");
         String s = Escape.escapeSqlString(internalAclID, 0);
         // Parameter 1 is the owner condition, which update(connection, st) binds. The hash and
         // the escaped RID therefore go to indices 2 and 3.
         st.setInt(2, s.hashCode());
  		 st.setString(3, s);
         update(connection, st);
  }


  private boolean uncommittedCheckAcl(Connection connection, String internalAclID) throws SQLException
  {
         boolean result = false;

         PreparedStatement st = connection.prepareStatement("SELECT * FROM " + ACL_TABLE_NAME +
                                                            " WHERE " + m_ApplicationAndManagerSelectionCondition + 
                                                            " AND " + ACL_HASH_COL + "=? AND " + ACL_ID_COL + "=?");
         JDBCDatabaseConnectionUncached.SqlResult queryResult = query(st, 1, Escape.escapeSqlString(internalAclID,0), 2);
         if (queryResult != null)
         {
            try
              {
               if (queryResult.m_result.next())
                    result = true;
              }
            finally
              {
               queryResult.close();
              }
         }

         return result;
  }

  private boolean uncommittedSetAclEntrySortIndex(Connection connection, int aclEntryID, int sortIndex) throws SQLException
  {
         PreparedStatement st = connection.prepareStatement("UPDATE " + ACL_ENTRY_TABLE_NAME + " SET " + 
                                                            SORT_INDEX_COL + " = ? WHERE " + 
                                                            ACL_ENTRY_ID_COL + " = ?");
         st.setInt(1, sortIndex);
         st.setInt(2, aclEntryID);
         // Index 0 means no owner parameter is bound, because this WHERE clause names only the
         // entry ID.
         return update(connection, st,0,null,-1) > 0;
  }

  private boolean uncommittedSetAclEntryPropagation(Connection connection, int aclEntryID, boolean propagate) throws SQLException
  {
         PreparedStatement st = connection.prepareStatement("UPDATE " + ACL_ENTRY_TABLE_NAME + " SET " + 
                                                            IS_PROPAGATED_COL + " = ? WHERE " + 
                                                            ACL_ENTRY_ID_COL + " = ?");
         st.setInt(1, propagate ? 1:0);
         st.setInt(2, aclEntryID);
         return update(connection, st,0,null,-1) > 0;
  }

  private boolean uncommittedCheckAclEntries(Connection connection, String internalAclID) throws SQLException
  {
         boolean result = false;

         PreparedStatement st = connection.prepareStatement("SELECT * FROM " + ACL_ENTRY_TABLE_NAME +
                                                            " WHERE " + m_ApplicationAndManagerSelectionCondition + 
                                                            " AND " + ACL_HASH_COL + "=? AND " + ACL_ID_COL + "=?");
         JDBCDatabaseConnectionUncached.SqlResult queryResult = query(st, 1,Escape.escapeSqlString(internalAclID,0), 2);
         if (queryResult != null)
         {
            try
              {
               if (queryResult.m_result.next())
                    result = true;
              }
            finally
              {
               queryResult.close();
              }
         }

         return result;
  }

  private boolean uncommittedCheckPermission(Connection connection, String permissionName) throws SQLException
  {
   boolean result = false;
   PreparedStatement st = connection.prepareStatement("SELECT * FROM " + PERMISSION_TABLE_NAME +
                                                      " WHERE " + m_ApplicationAndManagerSelectionCondition + " AND " +
                                                      PERMISSION_NAME_COL + " = ?");
   // Index 1 is the owner condition bound by query(st), so the name goes to index 2.
   st.setString(2, Escape.escapeSqlString(permissionName, PERMISSION_NAME_LENGTH));
   JDBCDatabaseConnectionUncached.SqlResult queryResult = query(st);

   if (queryResult != null)
     {
      try
        {
         if (queryResult.m_result.next())
             result = true;
        }
      finally
        {
         queryResult.close();
        }
     }

   return result;
  }

  private AclEntryList uncommittedGetAclEntries(Connection connection, String internalAclID, boolean raw) throws SQLException
  {
	  AclEntryList result = new AclEntryList();
	  JDBCDatabaseConnectionUncached.SqlResult queryResult = uncommittedGetAclEntriesFromDB(connection, internalAclID);
     
	  if (queryResult != null)
	  {
		  // can't use uncommittedGetPermission while we are reading queryResult
		  class EntryData {
		  	  public int m_aclEntryID;
		  	  public String m_internalAclID;
	          public String m_principalName;
		      public int m_principalType;
			  public int m_sortIndex;
			  public boolean m_negative;
			  public boolean m_propagated;
			  public String m_permissionName;
		  }
		  // Rows are first copied into plain records. Only after the result set is closed are
		  // principals and permissions resolved, because permission lookups run nested queries.
		  List entryDataList = new ArrayList(50);
		  try
		  {
			  while (queryResult.m_result.next())
			  {
			      EntryData entryData = new EntryData();
				  entryData.m_aclEntryID                                    = queryResult.m_result.getInt(ACL_ENTRY_ID_COL);
				  entryData.m_internalAclID     = trim(Escape.unescapeSqlString(queryResult.m_result.getString(ACL_ID_COL)));
				  entryData.m_principalName   = trim(Escape.unescapeSqlString(queryResult.m_result.getString(PRINCIPAL_NAME_COL)));
				  entryData.m_principalType                                 = queryResult.m_result.getInt(PRINCIPAL_TYPE_COL);
				  entryData.m_sortIndex                                     = queryResult.m_result.getInt(SORT_INDEX_COL);
				  entryData.m_negative                                      = queryResult.m_result.getInt(IS_NEGATIVE_COL) != 0;
				  entryData.m_propagated                                    = queryResult.m_result.getInt(IS_PROPAGATED_COL) != 0;
				  entryData.m_permissionName  = trim(Escape.unescapeSqlString(queryResult.m_result.getString(PERMISSION_NAME_COL)));

				  entryDataList.add(entryData);
			  }
		  }
		  finally
		  {
			  queryResult.close();
		  }
		  
		  for(Iterator iterator=entryDataList.iterator(); iterator.hasNext(); )
		  {
			  EntryData entryData = (EntryData)(iterator.next());
			  try {
			      // An entry whose principal can't be resolved is left out of the list. With raw
			      // set, a principal unknown to user management still yields a raw entry.
			      IUMPrincipal newPrincipal = getUMPrincipal(entryData.m_principalName, getPrincipalTypeFromTag(entryData.m_principalType), raw);		              
			      if (newPrincipal != null)
			      {
				     IAclPermission permission = uncommittedGetPermission(connection, entryData.m_permissionName);
				     
				     JDBCAclEntry entry;
				     if (raw && newPrincipal instanceof IUMPrincipalRaw)
				         entry = new JDBCAclEntryRaw(this, newPrincipal, entryData.m_negative, permission, entryData.m_sortIndex, entryData.m_propagated);
				     else
				         entry = new JDBCAclEntry(this, newPrincipal, entryData.m_negative, permission, entryData.m_sortIndex, entryData.m_propagated);
			         
				     entry.setIDs(entryData.m_aclEntryID, entryData.m_internalAclID);
				     result.add(entry);
			      }
			  } catch (InvalidClassException e) {}
		  }
	  }
	  return result;
  }
  
  // Max. 100 ACLs per query
  private AclEntryList[] uncommittedGetAclEntries(Connection connection, JDBCDatabaseConnectionUncached.AclRec[] acls, boolean raw) throws SQLException
  {
   	int MAX_IDS_PER_QUERY = 100;
  	
    if (acls.length == 0)
      return new AclEntryList[0];

	// Keyed by external ACL ID, so duplicate or null slots in acls are queried only once. Three
	// requests for the same ID produce one term in the SQL.
	HashMap entriesTable = new HashMap(acls.length);

	for(int i=0; i<acls.length; i++)
		if(acls[i] != null)
			entriesTable.put(acls[i].getExternalAclID(), new LinkedList());

	String[] consolidatedIDs = new String[entriesTable.size()];
	int consolidatedIdx = 0;

	for(Iterator entriesTableIterator=entriesTable.keySet().iterator();
		entriesTableIterator.hasNext();
		consolidatedIdx++)
			consolidatedIDs[consolidatedIdx] = (String)(entriesTableIterator.next());

	class EntryData
    {
	  	  public int m_aclEntryID;
	  	  public String m_internalAclID;
          public String m_principalName;
	      public int m_principalType;
		  public int m_sortIndex;
		  public boolean m_negative;
	      public boolean m_propagated;
		  public String m_permissionName;
	}

	// The consolidated IDs are fetched in batches of at most 100. All rows are collected before
	// any permission lookup, because that lookup runs further queries on the same connection.
	for(int i=0; i<consolidatedIDs.length; i+=MAX_IDS_PER_QUERY) {
		int takeCount = min(consolidatedIDs.length - i, MAX_IDS_PER_QUERY);
		String[] internalTakeIDs = new String[takeCount];
		for(int k=0; k<takeCount; k++) 
	    	internalTakeIDs[k] = consolidatedIDs[i+k];
		
		// can't use uncommittedGetPermission while we are reading queryResult
		JDBCDatabaseConnectionUncached.SqlResult queryResult = uncommittedGetAclEntriesFromDB(connection, internalTakeIDs);
	     
		if (queryResult != null)
		{
			try
			{
				while (queryResult.m_result.next())
				{
					EntryData entryData = new EntryData();
				    entryData.m_aclEntryID                                    = queryResult.m_result.getInt(ACL_ENTRY_ID_COL);
				    entryData.m_internalAclID     = trim(Escape.unescapeSqlString(queryResult.m_result.getString(ACL_ID_COL)));
				    entryData.m_principalName   = trim(Escape.unescapeSqlString(queryResult.m_result.getString(PRINCIPAL_NAME_COL)));
					entryData.m_principalType                                 = queryResult.m_result.getInt(PRINCIPAL_TYPE_COL);
					entryData.m_sortIndex                                     = queryResult.m_result.getInt(SORT_INDEX_COL);
					entryData.m_negative                                      = queryResult.m_result.getInt(IS_NEGATIVE_COL) != 0;
					entryData.m_propagated                                    = queryResult.m_result.getInt(IS_PROPAGATED_COL) != 0;
					entryData.m_permissionName  = trim(Escape.unescapeSqlString(queryResult.m_result.getString(PERMISSION_NAME_COL)));

					// Rows are grouped by the RID read back from the database. This matches the
					// map keys only because getAcls passes the same array as internal and external
					// IDs. Rows that match no key are dropped.
					LinkedList entries = (LinkedList)entriesTable.get(entryData.m_internalAclID);
					if(entries != null)
						entries.add(entryData);
				}
			}
			finally
			{
				queryResult.close();
			}
		}
    }
		
    // Each non-null slot gets its own AclEntryList, built from the grouped rows in sort-index
    // order. Slots whose ACL was not found stay null.
    AclEntryList[] result = new AclEntryList[acls.length];
    for(int i=0; i<acls.length; i++)
    	if(acls[i] != null) 
    	{
    		result[i] = new AclEntryList();
    		LinkedList entries = (LinkedList)entriesTable.get(acls[i].getExternalAclID());
    		for(Iterator iterator=entries.iterator(); iterator.hasNext(); )
    		{
    			EntryData entryData = (EntryData)(iterator.next());
    			try {
		            IUMPrincipal principal = getUMPrincipal(entryData.m_principalName, getPrincipalTypeFromTag(entryData.m_principalType), raw);              
		            if (principal != null)
		            {
        			   IAclPermission permission = uncommittedGetPermission(connection, entryData.m_permissionName);
 				       
        			   JDBCAclEntry aclEntry;
					   if (raw && principal instanceof IUMPrincipalRaw)
        			       aclEntry = new JDBCAclEntryRaw(this, principal, entryData.m_negative, permission, entryData.m_sortIndex, entryData.m_propagated);
					   else
        			       aclEntry = new JDBCAclEntry(this, principal, entryData.m_negative, permission, entryData.m_sortIndex, entryData.m_propagated);
		            	         
        			   aclEntry.setIDs(entryData.m_aclEntryID, entryData.m_internalAclID);
        			   result[i].add(aclEntry);
		            }
        		} catch (InvalidClassException e) {}
    		}
    	} else result[i] = null;
    	
    return result;
  }
  
  private JDBCDatabaseConnectionUncached.SqlResult uncommittedGetAclEntriesFromDB(Connection connection, String internalAclID) throws SQLException
  {
         PreparedStatement st = connection.prepareStatement("SELECT * FROM " + ACL_ENTRY_TABLE_NAME +
                                                            " WHERE " + m_ApplicationAndManagerSelectionCondition + 
                                                            " AND " + ACL_HASH_COL + "=? AND " + ACL_ID_COL + "=? ORDER BY " + SORT_INDEX_COL);
         return query(st,1,Escape.escapeSqlString(internalAclID,0),2);
  }
  
  private JDBCDatabaseConnectionUncached.SqlResult uncommittedGetAclEntriesFromDB(Connection connection, String[] internalAclIDs) throws SQLException
  {
    if (internalAclIDs.length == 0)
       return null;
    String sql = "SELECT * FROM " + ACL_ENTRY_TABLE_NAME +
                 " WHERE " + m_ApplicationAndManagerSelectionCondition + " AND ";

    sql = sql + "(";
    for(int i=0; i<internalAclIDs.length; i++) {
    	if(i>0) sql = sql + " OR (";
    	String s = Escape.escapeSqlString(internalAclIDs[i], 0);
    	sql = sql + ACL_HASH_COL + "=" + s.hashCode() + " AND " + 
                    ACL_ID_COL + " = '" + s + "'";
    	if(i>0) sql = sql + ")";
    }
    sql = sql + ") ";
    sql = sql + " ORDER BY " + SORT_INDEX_COL;
    return query(connection, sql);
  }

  private List uncommittedGetAffectedAclIDs(Connection connection, String permissionName) throws SQLException
  {
	  List result = new LinkedList();
	  String sql = "SELECT DISTINCT " + ACL_ID_COL + " FROM " + ACL_ENTRY_TABLE_NAME +
	               " WHERE " + m_ApplicationAndManagerSelectionCondition +
	               " AND " + PERMISSION_NAME_COL + " = '" +
	               Escape.escapeSqlString(permissionName, PERMISSION_NAME_LENGTH) + "'";
	  JDBCDatabaseConnectionUncached.SqlResult queryResult = query(connection, sql);
     if (queryResult != null)
        {
         try
            {
             while (queryResult.m_result.next())
                result.add(trim(Escape.unescapeSqlString(queryResult.m_result.getString(ACL_ID_COL))));
            }
         finally
            {
             queryResult.close();
            }
        }
     return result;
  }

  /**
   * Inserts the ACL row with change level 0 and locking_user '' (unlocked). For "/a/b" the segment
   * columns Seg1=97 and Seg2=98 are added. RIDStart receives at most the first RID_START_LENGTH
   * characters of the escaped ID.
   */
  private boolean uncommittedAddAcl(Connection connection, String internalAclID, IObjectType objectType) throws SQLException
   {
   	 String s = Escape.escapeSqlString(internalAclID,0);

	 String t = s;
	 if (t.length()>RID_START_LENGTH)
	 	t = t.substring(0,RID_START_LENGTH);	
    String sql = "INSERT INTO " + ACL_TABLE_NAME + " (OwnerID, " + ACL_HASH_COL + ", " + ACL_ID_COL + ", " + ACL_RIDSTART_COL + ", " + OBJECT_TYPE_COL + ", " + "locking_user" + ", " + CHANGE_LEVEL_COL;
    Integer[] segments = makeHashSegments(internalAclID);
    for(int i=0;i<10;i++)
        if(segments[i] != null && generateHashColumns)
            sql += ", Seg" + (i+1);
        
    sql += ") VALUES (?," + s.hashCode() + ",'" + s + "','" + t + "'," +
                '\'' + Escape.escapeSqlString(objectType.getName(), OBJECT_TYPE_LENGTH) + "'," +
                "'', 0"; // lockingUserID = "" --> not locked;

    for(int i=0;i<10;i++)
        if(segments[i] != null && generateHashColumns)
            sql += ", " + segments[i].intValue();

    sql += ")";
    
           
    return update(connection, sql) > 0;
   }

  /**
   * The principal is first resolved through user management, so an entry for a principal that
   * can't be resolved is rejected before anything is written. It returns the new entry ID from the
   * procedure, or -1.
   */
  private int uncommittedAddAclEntry(Connection connection, String internalAclID, JDBCAclEntry aclEntry) throws SQLException
  {
    int ret = -1;
    
    IUMPrincipal principal = populate(aclEntry.getPrincipal());
    if (principal == null)
       throw new IllegalArgumentException();

    JDBCPermission permission = (JDBCPermission)(aclEntry.getPermission());
    if (permission == null)
       throw new IllegalArgumentException();
    
   	String s = Escape.escapeSqlString(internalAclID,0);
	 String t = s;
	 if (t.length()>RID_START_LENGTH)
	 	t = t.substring(0,RID_START_LENGTH);	

    CallableStatement cs = null;
    try
    {
    	// Parameter 1 is the OUT value holding the new entry ID. Parameters 2–11 are owner, hash,
    	// escaped RID, RIDStart prefix, principal name, principal tag, sort index, negative flag,
    	// propagate flag and permission name.
    	cs = connection.prepareCall("{CALL wcm_acl_insert_entry(?,?,?,?,?,?,?,?,?,?,?)}");
	    cs.registerOutParameter(1, Types.INTEGER); 
	    cs.setInt(2, m_owner);
	    cs.setInt(3,s.hashCode());
	    cs.setString(4, s);
	    cs.setString(5, t);
	    cs.setString(6, Escape.escapeSqlString(principal.getId(), PRINCIPAL_NAME_LENGTH));
	    cs.setInt(7, getPrincipalTypeTag(principal));
	    cs.setInt(8, aclEntry.getSortIndex());
	    cs.setBoolean(9, aclEntry.isNegative());
	    cs.setBoolean(10, aclEntry.isPropagated());
	    cs.setString(11, Escape.escapeSqlString(permission.getName(), PERMISSION_NAME_LENGTH));
	    cs.executeUpdate();
	    
	    ret = cs.getInt(1);
	    
    	cs.close();
    	cs=null;    	// for finally
    }
    catch (AclPersistenceException aclPersistenceException)
    {
    }
    finally
    {
    	if (cs != null)
    		cs.close();    		
    }
                 
    return ret;
  }

  private boolean uncommittedRemoveAclEntry(Connection connection, int aclEntryID) throws SQLException
  {
         String sql = "DELETE FROM " + ACL_ENTRY_TABLE_NAME +
                      " WHERE " + ACL_ENTRY_ID_COL + " = " + aclEntryID;
         // The SQL has no placeholder, so no owner index is bound.
         return update(connection, sql, 0) > 0;
  }

  private boolean uncommittedIsOwner(Connection connection, String internalAclID, IUMPrincipal owner) throws SQLException
  {
         boolean result = false;
         
         PreparedStatement st = connection.prepareStatement("SELECT * FROM " + OWNER_TABLE_NAME +
                                                            " WHERE " + m_ApplicationAndManagerSelectionCondition + 
                                                            " AND " + ACL_HASH_COL + "=? AND " + ACL_ID_COL + "=?" +
                                                            " AND " + PRINCIPAL_NAME_COL + " = ?" +
                                                            " AND " + PRINCIPAL_TYPE_COL + " = ?");
         // Indices 1–3 are owner, hash and RID, bound by query(st,1,...,2). The principal name and
         // type tag follow at indices 4 and 5.
         st.setString(4, Escape.escapeSqlString(owner.getId(),PRINCIPAL_NAME_LENGTH));
         st.setInt(5, getPrincipalTypeTag(owner));
	     JDBCDatabaseConnectionUncached.SqlResult queryResult = query(st,1,Escape.escapeSqlString(internalAclID,0),2);
	     if (queryResult != null)
	     {
	        try
	        {
	          if (queryResult.m_result.next())
	          {
	         	result = true;
	          }
	        }
	        finally
	        {
	          queryResult.close();
	        }
	     }

	     return result;
  }


  private boolean uncommittedIsLastOwner(Connection connection, String internalAclID, IUMPrincipal owner) throws SQLException
  {
  	return uncommittedIsLastOwner(connection, internalAclID, owner.getId(), owner.getType());
  }

  /**
   * Reports true only when the ACL has exactly one owner row and that row is the given principal.
   * With two or more rows, or a single row for someone else, the result is false.
   */
  private boolean uncommittedIsLastOwner(Connection connection, String internalAclID, String ownerID, int ownerType) throws SQLException
  {
         boolean result = false;

         PreparedStatement st = connection.prepareStatement("SELECT * FROM " + OWNER_TABLE_NAME +
                                                            " WHERE " + m_ApplicationAndManagerSelectionCondition + 
                                                            " AND " + ACL_HASH_COL + "=? AND " + ACL_ID_COL + "=?");
	     JDBCDatabaseConnectionUncached.SqlResult queryResult = query(st,1,Escape.escapeSqlString(internalAclID,0),2);
	     if (queryResult != null)
	     {
	        try
	        {
	          if (queryResult.m_result.next())
	          {
	         	 String name = trim(Escape.unescapeSqlString(queryResult.m_result.getString(PRINCIPAL_NAME_COL)));
	         	 int type = queryResult.m_result.getInt(PRINCIPAL_TYPE_COL);
	         	 // The stored tag (100–102) is mapped back to the principal type (0–2) before
	         	 // comparing. Then a second row is looked for; if one exists, the owner is not the
	         	 // last one.
	         	 if (ownerID.equals(name) && ownerType == getPrincipalTypeFromTag(type))
	         	    if (!queryResult.m_result.next())
		               result = true;
	          }
	        }
	        finally
	        {
	          queryResult.close();
	        }
	     }

	     return result;
  }


  private UMPrincipalList uncommittedGetOwners(Connection connection, String internalAclID, boolean raw) throws SQLException
  {
	 UMPrincipalList result = new UMPrincipalList();
	 JDBCDatabaseConnectionUncached.SqlResult queryResult = uncommittedGetOwnersFromDB(connection, internalAclID);
	     
	 if (queryResult != null)
     {
      try
         {
          while (queryResult.m_result.next())
          {
      		 String principalName=trim(Escape.unescapeSqlString(queryResult.m_result.getString(PRINCIPAL_NAME_COL)));
              int principalType=queryResult.m_result.getInt(PRINCIPAL_TYPE_COL);
                             
              IUMPrincipal owner = getUMPrincipal(principalName, getPrincipalTypeFromTag(principalType), raw);
              
              if (owner != null)
   	  	          result.add(owner);
  	      }
         }
      finally
         {
          queryResult.close();
         }
     }
	  
	  return result;
  }

  // Max. 100 ACLs per query
  private UMPrincipalList[] uncommittedGetOwners(Connection connection, JDBCDatabaseConnectionUncached.AclRec[] acls, boolean raw) throws SQLException
  {
   	int MAX_IDS_PER_QUERY = 100;
  	
    if (acls.length == 0)
      return new UMPrincipalList[0];

    // Owner lists are shared per distinct ACL ID. When an ID is requested twice, both result slots
    // refer to the same UMPrincipalList instance.
    HashMap ownerTable = new HashMap(acls.length);

    for(int i=0; i<acls.length; i++)
    	if(acls[i] != null)
    		ownerTable.put(acls[i].getExternalAclID(), new UMPrincipalList());

	String[] consolidatedIDs = new String[ownerTable.size()];
	int consolidatedIdx = 0;

	for(Iterator ownerTableIterator=ownerTable.keySet().iterator();
		ownerTableIterator.hasNext();
		consolidatedIdx++)
			consolidatedIDs[consolidatedIdx] = (String)(ownerTableIterator.next());

	for(int i=0; i<consolidatedIDs.length; i+=MAX_IDS_PER_QUERY) {
		int takeCount = min(consolidatedIDs.length - i, MAX_IDS_PER_QUERY);
		String[] internalTakeIDs = new String[takeCount];
		for(int k=0; k<takeCount; k++) 
	    	internalTakeIDs[k] = consolidatedIDs[i+k];
	    	
		JDBCDatabaseConnectionUncached.SqlResult queryResult = uncommittedGetOwnersFromDB(connection, internalTakeIDs);
     
		if (queryResult != null)
		{
			try
			{
				while (queryResult.m_result.next())
				{
					String id = trim(Escape.unescapeSqlString(queryResult.m_result.getString(ACL_ID_COL)));
					String principalName=trim(Escape.unescapeSqlString(queryResult.m_result.getString(PRINCIPAL_NAME_COL)));
					int principalType=queryResult.m_result.getInt(PRINCIPAL_TYPE_COL);
                             
					IUMPrincipal owner = getUMPrincipal(principalName, getPrincipalTypeFromTag(principalType), raw);
              
					if (owner != null)
					{
						// Rows are assigned by the RID read back from the database. Owners of IDs
						// not in this batch's map are ignored.
						UMPrincipalList owners = (UMPrincipalList)ownerTable.get(id);
   	  	          		if(owners != null)
   	  	          			owners.add(owner);
					}
  	      		}
			}
			finally
			{
				queryResult.close();
			}
    	}
    }
    
    UMPrincipalList[] result = new UMPrincipalList[acls.length];
    for(int i=0; i<acls.length; i++)
    	if(acls[i] != null)
    		result[i] = (UMPrincipalList)ownerTable.get(acls[i].getExternalAclID());
    	else result[i] = null;

    return result;
  }
  
  private boolean uncommittedCheckOwners(Connection connection, String internalAclID) throws SQLException
  {
	 boolean result = false;
	 JDBCDatabaseConnectionUncached.SqlResult queryResult = uncommittedGetOwnersFromDB(connection, internalAclID);
	     
	 if (queryResult != null)
     {
      try
         {
          if (queryResult.m_result.next())
          {
        	  result = true;
          }
         }
      finally
         {
          queryResult.close();
         }
     }
	  
	  return result;
  }

  private JDBCDatabaseConnectionUncached.SqlResult uncommittedGetOwnersFromDB(Connection connection, String internalAclID) throws SQLException
  {
         PreparedStatement st = connection.prepareStatement("SELECT * FROM " + OWNER_TABLE_NAME +
                                                            " WHERE " + m_ApplicationAndManagerSelectionCondition + 
                                                            " AND " + ACL_HASH_COL + "=? AND " + ACL_ID_COL + "=?");
         return query(st,1,Escape.escapeSqlString(internalAclID,0),2);
  }

  private JDBCDatabaseConnectionUncached.SqlResult uncommittedGetOwnersFromDB(Connection connection, String[] internalAclIDs) throws SQLException
  {
    if (internalAclIDs.length == 0)
       return null;
    String sql = "SELECT * FROM " + OWNER_TABLE_NAME +
                 " WHERE " + m_ApplicationAndManagerSelectionCondition + " AND ";

    sql = sql + "(";
    for(int i=0; i<internalAclIDs.length; i++) {
    	if(i>0) sql = sql + " OR (";
    	String s = Escape.escapeSqlString(internalAclIDs[i], 0);
    	sql = sql + ACL_HASH_COL + "=" + s.hashCode() + " AND " + 
                    ACL_ID_COL + " = '" + s + "'";
    	if(i>0) sql = sql + ")";
    }
    sql = sql + ")";
    return query(connection, sql);
  }

  private boolean uncommittedAddOwner(Connection connection, String internalAclID, IUMPrincipal owner) throws SQLException
  {
    owner = populate(owner);
   	String s = Escape.escapeSqlString(internalAclID,0);
	String t = s;
	if (t.length()>RID_START_LENGTH)
	 	t = t.substring(0,RID_START_LENGTH);	
        
    String sql = "INSERT INTO " + OWNER_TABLE_NAME + " (OwnerID, " + ACL_HASH_COL + ", " + ACL_ID_COL + ", " + ACL_RIDSTART_COL + ", " + PRINCIPAL_NAME_COL + ", " + PRINCIPAL_TYPE_COL + ") VALUES (?," + s.hashCode() + ",'" + s + "','" + t + "'," + 
                 '\'' + Escape.escapeSqlString(owner.getId(), PRINCIPAL_NAME_LENGTH) + "'," + getPrincipalTypeTag(owner) + ")";
      
    return update(connection, sql) > 0;
  }

  private boolean uncommittedRemoveOwner(Connection connection, String internalAclID, IUMPrincipal owner) throws SQLException
  {
  	return uncommittedRemoveOwner(connection, internalAclID, owner.getId(), owner.getType());
  }

  private boolean uncommittedRemoveOwner(Connection connection, String internalAclID, String ownerID, int ownerType) throws SQLException
  {
   String s = Escape.escapeSqlString(internalAclID,0);
         String sql = "DELETE FROM " + OWNER_TABLE_NAME +
                      " WHERE " + m_ApplicationAndManagerSelectionCondition +
                      " AND " + ACL_HASH_COL + "=" + s.hashCode() +
                      " AND " + ACL_ID_COL + " = '" + s + "'" +
                      " AND " + PRINCIPAL_NAME_COL + " = '" + Escape.escapeSqlString(ownerID,PRINCIPAL_NAME_LENGTH) + "'" +
                      " AND " + PRINCIPAL_TYPE_COL + " = " + getPrincipalTypeTag(ownerType);
         return update(connection, sql) > 0;
  }

  private boolean uncommittedRemoveOwner(Connection connection, String ownerID, int ownerType) throws SQLException
  {
   String s = Escape.escapeSqlString(ownerID,PRINCIPAL_NAME_LENGTH);
         String sql = "DELETE FROM " + OWNER_TABLE_NAME +
                      " WHERE " + m_ApplicationAndManagerSelectionCondition +
                      " AND " + PRINCIPAL_NAME_COL + " = '" + s + "'" +
                      " AND " + PRINCIPAL_TYPE_COL + " = " + getPrincipalTypeTag(ownerType);
         return update(connection, sql) > 0;
  }

  /**
   * "fullcontrol" has no stored member rows; its members are computed as every other permission of
   * this namespace. All other permissions read their members from the member table, and unknown
   * member names are skipped.
   */
  private IAclPermissionList uncommittedGetPermissionMembers(Connection connection, String permissionName) throws SQLException
  {
         if (permissionName.equals("fullcontrol"))
            return uncommittedGetAllPermissionsNotFullControl(connection);
         else
     	 {
         	 AclPermissionList result = new AclPermissionList();
	    	 PreparedStatement st = connection.prepareStatement("SELECT * FROM " + PERMISSION_MEMBER_TABLE_NAME +
                                                            " WHERE " + m_ApplicationAndManagerSelectionCondition + " AND " +
                                                            PERMISSION_NAME_COL + " = ?");
	         st.setString(2, Escape.escapeSqlString(permissionName,PERMISSION_NAME_LENGTH));
	         JDBCDatabaseConnectionUncached.SqlResult queryResult = query(st);
	         if (queryResult != null)
	         {
	            LinkedList members = new LinkedList();
	            try
	            {
	              // Member names are collected and the result closed before recursing, because
	              // uncommittedGetPermission issues further queries on the same connection.
	              while (queryResult.m_result.next())
	                  members.add(trim(Escape.unescapeSqlString(queryResult.m_result.getString(PERMISSION_MEMBER_COL))));
	            }
	            finally
	            {
	              queryResult.close();
	            }
	            for(Iterator iterator=members.iterator(); iterator.hasNext(); )
	            {
	            	String memberName = (String)(iterator.next());
		            IAclPermission permission = uncommittedGetPermission(connection, memberName);
		            if (permission!=null)
		               result.add(permission);

	            	
	            }
	         }
	
	         return result;
  		}
  }

  /**
   * Builds the member list of "fullcontrol" from all permissions of this namespace except itself.
   * Each listed permission gets its own members resolved, so the whole hierarchy is loaded.
   */
  private IAclPermissionList uncommittedGetAllPermissionsNotFullControl(Connection connection) throws SQLException
  {
         AclPermissionList result = new AclPermissionList();
	 PreparedStatement st = connection.prepareStatement("SELECT * FROM " + PERMISSION_TABLE_NAME + " WHERE " + m_ApplicationAndManagerSelectionCondition);
         JDBCDatabaseConnectionUncached.SqlResult queryResult = query(st);
         if (queryResult != null)
         {
            LinkedList foundPermissions = new LinkedList();
            
            class PermissionRec {
                public String m_name;
                public boolean m_predefined;
            }
            
            try
            {
              while (queryResult.m_result.next())
              {
                  String name = trim(Escape.unescapeSqlString(queryResult.m_result.getString(PERMISSION_NAME_COL)));
                  boolean predefined = queryResult.m_result.getInt(IS_PREDEFINED_COL) != 0;
                  if (!"fullcontrol".equals(name))
                  {
                     PermissionRec rec = new PermissionRec();
                     rec.m_name = name;
                     rec.m_predefined = predefined;
                     foundPermissions.add(rec);
                  }
              }
            }
            finally
            {
              queryResult.close();
            }
            
            for(Iterator iterator = foundPermissions.iterator(); iterator.hasNext(); )
            {
                PermissionRec rec = (PermissionRec)(iterator.next());                
                IAclPermissionList members = uncommittedGetPermissionMembers(connection, rec.m_name);
                result.add(new JDBCPermission(this, rec.m_name, rec.m_predefined, members));
            }
         }

         return result;
  }

  private void uncommittedRemoveOwners(Connection connection, String internalAclID) throws SQLException
  {
	 String s = Escape.escapeSqlString(internalAclID,0);
     String sql = "DELETE FROM " + OWNER_TABLE_NAME +
                  " WHERE " + m_ApplicationAndManagerSelectionCondition + " AND " + ACL_HASH_COL + "=" + s.hashCode() +
                  " AND " + ACL_ID_COL + " = '" + s + "'";
     update(connection, sql);
  }

  private void uncommittedRemoveAclEntries(Connection connection, String internalAclID) throws SQLException
   {
 	 String s = Escape.escapeSqlString(internalAclID,0);
         String sql = "DELETE FROM " + ACL_ENTRY_TABLE_NAME +
                      " WHERE " + m_ApplicationAndManagerSelectionCondition + " AND " + ACL_HASH_COL + "=" + s.hashCode() +
                      " AND " + ACL_ID_COL + " = '" + s + "'";
         update(connection, sql);
   }

  private void uncommittedRemoveAclEntries(Connection connection, String principalID, int principalType) throws SQLException
  {
        String sql = "DELETE FROM " + ACL_ENTRY_TABLE_NAME +
                     " WHERE " + m_ApplicationAndManagerSelectionCondition +
                     " AND " + PRINCIPAL_NAME_COL + " = '" + Escape.escapeSqlString(principalID,PRINCIPAL_NAME_LENGTH) + "'" +
                     " AND " + PRINCIPAL_TYPE_COL + " = " + getPrincipalTypeTag(principalType);
        update(connection, sql);
  }

  private void uncommittedInsertInitialPermissions(Connection connection) throws SQLException
  {
     uncommittedAddPermission(connection, "fullcontrol", true);
  }

  private void uncommittedInsertInitialSupportedPermissions(Connection connection) throws SQLException
  {
         uncommittedAddSupportedPermission(connection, "fullcontrol", "leaf");
         uncommittedAddSupportedPermission(connection, "fullcontrol", "node");
  }

  private boolean uncommittedCheckInitialPermissions(Connection connection) throws SQLException
  {
         boolean result = false;

         // Any row counts, whatever its name.
         String sql = "SELECT * FROM " + PERMISSION_TABLE_NAME +
                      " WHERE " + m_ApplicationAndManagerSelectionCondition;
	     JDBCDatabaseConnectionUncached.SqlResult queryResult = query(connection,sql);
	     if (queryResult != null)
	     {
	        try
	        {
	          if (queryResult.m_result.next())
	          {
	              result = true;
	          }
	        }
	        finally
	        {
	          queryResult.close();
	        }
	     }

	     return result;
  }

  private boolean uncommittedCheckInitialSupportedPermissions(Connection connection) throws SQLException
  {
         boolean result = false;

         String sql = "SELECT * FROM " + SUPPORTED_PERMISSION_TABLE_NAME +
                      " WHERE " + m_ApplicationAndManagerSelectionCondition;
	     JDBCDatabaseConnectionUncached.SqlResult queryResult = query(connection, sql);
	     if (queryResult != null)
	     {
	        try
	        {
	          if (queryResult.m_result.next())
	          {
	              result = true;
	          }
	        }
	        finally
	        {
	          queryResult.close();
	        }
	     }

	     return result;
  }

  private boolean uncommittedIsSupportedPermission(Connection connection, String permissionName,
                                            String objectTypeName) throws SQLException
  {
   boolean result = false;
   String sql = "SELECT * FROM " + SUPPORTED_PERMISSION_TABLE_NAME +
                " WHERE " + m_ApplicationAndManagerSelectionCondition +
                " AND " + PERMISSION_NAME_COL + " = '" + Escape.escapeSqlString(permissionName, PERMISSION_NAME_LENGTH) + "'" +
                " AND " + OBJECT_TYPE_COL + " = '" + Escape.escapeSqlString(objectTypeName, OBJECT_TYPE_LENGTH) + "'";

   JDBCDatabaseConnectionUncached.SqlResult queryResult = query(connection, sql);
   if (queryResult != null)
     {
      try
        {
         if (queryResult.m_result.next())
               result = true;
        }
      finally
        {
         queryResult.close();
        }
     }

   return result;
  }

  private IAclPermissionList uncommittedGetSupportedPermissions(Connection connection, String objectTypeName) throws SQLException
  {
     AclPermissionList result = new AclPermissionList();

     PreparedStatement st = connection.prepareStatement("SELECT * FROM " + SUPPORTED_PERMISSION_TABLE_NAME +
                                                        " WHERE " + m_ApplicationAndManagerSelectionCondition +
                                                        " AND " + OBJECT_TYPE_COL + " = ?");
     st.setString(2, Escape.escapeSqlString(objectTypeName, OBJECT_TYPE_LENGTH));
     JDBCDatabaseConnectionUncached.SqlResult queryResult = query(st);

     if (queryResult != null)
     {
     	   List permissionNames = new ArrayList(20);
           try
           {
           	  // this convoluted solution is necessary because a recursion is used to retrieve all sub-permissions
           	  // so that the DB connection is needed again while you are reading the first query result
              while (queryResult.m_result.next())
              {
             	  String permissionName = trim(Escape.unescapeSqlString(queryResult.m_result.getString(PERMISSION_NAME_COL)));
                  permissionNames.add(permissionName);
              }
           }
           finally
           {
              queryResult.close();
           }
           
           int n = permissionNames.size();
           for(int i = 0; i<n; i++)
           {
           	  String name = (String)(permissionNames.get(i));
        	  IAclPermission permission = uncommittedGetPermission(connection, name);
	              
        	  if (permission != null)
	                result.add(permission);
           }
     }

    // The list for this object type is cached under its own key. An empty list is cached as well.
    if (result != null)
    {
    	cacheAddSupportedPermissions(objectTypeName, result);        
    }
    
    return result;
  }

  /**
   * Returns the cached permission when present. Otherwise it loads the row, resolves members
   * recursively and caches the result, and returns null for an unknown name. The recursion ends
   * only because addPermissionMember refuses cycles.
   */
  private IAclPermission uncommittedGetPermission(Connection connection, String permissionName) throws SQLException
  {
    IAclPermission permission = cacheGetPermission(permissionName);
    if (permission != null)
    {
        return permission;
    }

    JDBCPermission result = null;

    PreparedStatement st = connection.prepareStatement("SELECT * FROM " + PERMISSION_TABLE_NAME +
                                                        " WHERE " + m_ApplicationAndManagerSelectionCondition + 
                                                        " AND " + PERMISSION_NAME_COL + " = ?");
    st.setString(2, Escape.escapeSqlString(permissionName,PERMISSION_NAME_LENGTH));
    String name = null;
    boolean predefined = false;
    JDBCDatabaseConnectionUncached.SqlResult queryResult = query(st);

    if (queryResult != null)
    {
       try
       {
          if (queryResult.m_result.next())
          {
             name = trim(Escape.unescapeSqlString(queryResult.m_result.getString(PERMISSION_NAME_COL)));
             predefined = queryResult.m_result.getInt(IS_PREDEFINED_COL) != 0;
          }
       }
       finally
       {
          queryResult.close();
       }
    }

    // Members are resolved only after the permission query is closed. The finished object is
    // cached under this namespace's permission key.
    if (name!=null) {    	
       IAclPermissionList members = uncommittedGetPermissionMembers(connection, name);
       result = new JDBCPermission(this, name, predefined, members);
       cacheAddPermission(result);
    }

    return result;
  }

  private boolean uncommittedIsUsedPermission(Connection connection, String permissionName) throws SQLException
   {
         boolean result = false;

         String sql = "SELECT * FROM " + ACL_ENTRY_TABLE_NAME +
                      " WHERE " + m_ApplicationAndManagerSelectionCondition + " AND " + PERMISSION_NAME_COL + " = '" + Escape.escapeSqlString(permissionName,PERMISSION_NAME_LENGTH) + "'";
	     JDBCDatabaseConnectionUncached.SqlResult queryResult = query(connection, sql);
	     if (queryResult != null)
	     {
	        try
	        {
	          if (queryResult.m_result.next())
	          {
	              result = true;
	          }
	        }
	        finally
	        {
	          queryResult.close();
	        }
	     }

	     return result;
   }


  private boolean uncommittedAddPermission(Connection connection, String permissionName, boolean isPredefined) throws SQLException
   {
    	String sql = "INSERT INTO " + PERMISSION_TABLE_NAME +
                 " (OwnerID, " + PERMISSION_NAME_COL + ", " + IS_PREDEFINED_COL +
                 ") VALUES (?,'" + Escape.escapeSqlString(permissionName,PERMISSION_NAME_LENGTH) + "'," + (isPredefined ? "1" : "0") + ")";

    	return update(connection, sql) > 0;
   }

  private boolean uncommittedRemovePermission(Connection connection, String permissionName) throws SQLException
   {
     cacheRemovePermission(permissionName);
     String sql = "DELETE FROM " + PERMISSION_TABLE_NAME +
                      " WHERE " + m_ApplicationAndManagerSelectionCondition +
                      " AND " + PERMISSION_NAME_COL + " = '" + Escape.escapeSqlString(permissionName,PERMISSION_NAME_LENGTH) + "'";
     return update(connection, sql) > 0;
   }

  private boolean uncommittedAddSupportedPermission(Connection connection, String permissionName,
                                             String objectTypeName) throws SQLException
  {
         String sql = "INSERT INTO " + SUPPORTED_PERMISSION_TABLE_NAME +
                      " (OwnerID, " + PERMISSION_NAME_COL + ", " + OBJECT_TYPE_COL +
                      ") VALUES (?,'" + Escape.escapeSqlString(permissionName,PERMISSION_NAME_LENGTH) + "'," +
                      "'" + Escape.escapeSqlString(objectTypeName,OBJECT_TYPE_LENGTH) + "')";
         return update(connection, sql) > 0;
  }

  private boolean uncommittedRemoveSupportedPermission(Connection connection, String permissionName,
                                                String objectTypeName) throws SQLException
   {
         String sql = "DELETE FROM " + SUPPORTED_PERMISSION_TABLE_NAME +
                      " WHERE " + m_ApplicationAndManagerSelectionCondition +
                      " AND " + PERMISSION_NAME_COL + " = '" + Escape.escapeSqlString(permissionName,PERMISSION_NAME_LENGTH) + "'" +
                      " AND " + OBJECT_TYPE_COL + " = '" + Escape.escapeSqlString(objectTypeName,OBJECT_TYPE_LENGTH) + "'";
         return update(connection, sql) > 0;
   }

  private boolean uncommittedAddPermissionMember(Connection connection, String permissionName,
                                          String memberName) throws SQLException
  {
         String sql = "INSERT INTO " + PERMISSION_MEMBER_TABLE_NAME +
                      " (OwnerID, " + PERMISSION_NAME_COL + ", " + PERMISSION_MEMBER_COL +
                      ") VALUES (?,'" + Escape.escapeSqlString(permissionName,PERMISSION_NAME_LENGTH) + "'," +
                      "'" + Escape.escapeSqlString(memberName, PERMISSION_MEMBER_LENGTH) + "')";
         return update(connection, sql) > 0;
  }

  private boolean uncommittedRemovePermissionMember(Connection connection, String permissionName,
                                             String memberName) throws SQLException
  {
         String sql = "DELETE FROM " + PERMISSION_MEMBER_TABLE_NAME +
                      " WHERE " + m_ApplicationAndManagerSelectionCondition +
                      " AND " + PERMISSION_NAME_COL + " = '" + Escape.escapeSqlString(permissionName,PERMISSION_NAME_LENGTH) + "'" +
                      " AND " + PERMISSION_MEMBER_COL + " = '" + Escape.escapeSqlString(memberName, PERMISSION_MEMBER_LENGTH) + "'";
         return update(connection, sql) > 0;
  }

  private boolean uncommittedRemovePermissionMembers(Connection connection, String permissionName) throws SQLException
  {
         String sql = "DELETE FROM " + PERMISSION_MEMBER_TABLE_NAME +
                      " WHERE " + m_ApplicationAndManagerSelectionCondition +
                      " AND " + PERMISSION_NAME_COL + " = '" + Escape.escapeSqlString(permissionName,PERMISSION_NAME_LENGTH) + "'";
         return update(connection, sql) > 0;
  }

  private boolean uncommittedIsPredefinedPermission(Connection connection, String name) throws SQLException
  {
         boolean result = false;

         String sql = "SELECT * FROM " + PERMISSION_TABLE_NAME +
                               " WHERE " + m_ApplicationAndManagerSelectionCondition + " AND " +
                               PERMISSION_NAME_COL + " = '" + Escape.escapeSqlString(name,PERMISSION_NAME_LENGTH) + "'";
	 JDBCDatabaseConnectionUncached.SqlResult queryResult = query(connection, sql);
	 if (queryResult != null)
	 {
	    try
	    {
	      if (queryResult.m_result.next())
	         if (queryResult.m_result.getInt(IS_PREDEFINED_COL) != 0) {
	            result = true;
	         }
	    }
	    finally
	    {
	      queryResult.close();
	    }
	 }
         return result;
  }

  private void uncommittedRemoveAcl(Connection connection, String internalAclID)
     {
      try
        {
	        String s = Escape.escapeSqlString(internalAclID,0);
            String sql = "DELETE FROM " + ACL_TABLE_NAME +
                         " WHERE " + m_ApplicationAndManagerSelectionCondition + 
                         " AND " + ACL_HASH_COL + "=" + s.hashCode() +
                         " AND " + ACL_ID_COL + " = '" + s + "'";
            update(connection, sql);
        }
      catch (Exception e)
        {
         throw new RuntimeException(e);
        }
     }

  private boolean uncommittedLockAcl(Connection connection, String internalAclID, IUMPrincipal lockingUser) throws SQLException
   {
   	    lockingUser = populate(lockingUser);
        PreparedStatement st = connection.prepareStatement("UPDATE " + ACL_TABLE_NAME +
                                                           " SET locking_user = ?  WHERE " + 
                                                           m_ApplicationAndManagerSelectionCondition + " AND " + 
                                                           ACL_HASH_COL + "=? AND " + ACL_ID_COL + "=?");
        // Index 1 is the new locking user. The owner condition is index 2 and the hash and RID are
        // indices 3 and 4, bound by update(connection,st,2,...,3).
        st.setString(1, Escape.escapeSqlString(lockingUser.getId(),LOCKING_USER_LENGTH));
        return update(connection,st,2,Escape.escapeSqlString(internalAclID,0),3) > 0;
   }

  private boolean uncommittedUnlockAcl(Connection connection, String internalAclID) throws SQLException
   {
        PreparedStatement st = connection.prepareStatement("UPDATE " + ACL_TABLE_NAME +
                                                           " SET locking_user = ?  WHERE " + 
                                                           m_ApplicationAndManagerSelectionCondition + " AND " + 
                                                           ACL_HASH_COL + "=? AND " + ACL_ID_COL + "=?");
        // An empty locking user is what uncommittedIsAclLocked reads as unlocked.
        st.setString(1, "");
        return update(connection,st,2,Escape.escapeSqlString(internalAclID,0),3) > 0;
   }

  private boolean uncommittedIsAclLocked(Connection connection, String internalAclID) throws SQLException
   {
   	    boolean result = false;
   	    PreparedStatement st = connection.prepareStatement("SELECT * FROM " + ACL_TABLE_NAME +
                                                           " WHERE " + m_ApplicationAndManagerSelectionCondition +
                                                           " AND " + ACL_HASH_COL + "=? AND " + ACL_ID_COL + "=?");
        JDBCDatabaseConnectionUncached.SqlResult queryResult = query(st,1,Escape.escapeSqlString(internalAclID,0),2);
        if (queryResult != null)
        {
           try
           {
             if (queryResult.m_result.next())
             {
                // An empty locking user means unlocked. Since trim turns a NULL column into "", a
                // NULL column counts as unlocked too.
                String userID = trim(Escape.unescapeSqlString(queryResult.m_result.getString("locking_user")));
                if (userID!=null)
                   result = (userID.length() > 0);
             }
           }
           finally
           {
            queryResult.close();
           }
        }

        return result;
   }

  private IUser uncommittedGetAclLockingUser(Connection connection, String internalAclID) throws SQLException
   {
   	    IUser result = null;
   	    PreparedStatement st = connection.prepareStatement("SELECT * FROM " + ACL_TABLE_NAME +
                                                           " WHERE " + m_ApplicationAndManagerSelectionCondition + 
                                                           " AND " + ACL_HASH_COL + "=? AND " + ACL_ID_COL + " = ?");
        JDBCDatabaseConnectionUncached.SqlResult queryResult = query(st,1,Escape.escapeSqlString(internalAclID,0),2);
        if (queryResult != null)
        {
           try
           {
              if (queryResult.m_result.next())
              {
                 String userID = trim(Escape.unescapeSqlString(queryResult.m_result.getString("locking_user")));
                 if (userID != null && userID.length() > 0)
              	    result = (IUser)getUMPrincipal(userID, 0, false);
              }
           }
           finally
           {
              queryResult.close();
           }
        }

        return result;
   }

  private boolean uncommittedChangeAclID_in_AclTable(Connection connection, String oldID, String newID) throws SQLException
  {
  	 String o = Escape.escapeSqlString(oldID,0);
  	 String n = Escape.escapeSqlString(newID,0);
     Integer[] segments = makeHashSegments(newID);

	 String t = n;
	 if (t.length()>RID_START_LENGTH)
	 	t = t.substring(0,RID_START_LENGTH);	

     String sql = "UPDATE " + ACL_TABLE_NAME + 
                  " SET " + 
                  ACL_HASH_COL + "=" + n.hashCode() + ", " +
                  ACL_ID_COL + " = '" + n + "'" +", " +
                  ACL_RIDSTART_COL + "=" + "'" + t + "'";

     // All ten segment columns are rewritten, and unused levels are set to NULL. Otherwise the
     // segments of a deeper old path would remain on a shorter new path.
     for(int i=0;i<10;i++)
        sql += ", Seg" + (i+1) + "=" + (segments[i] == null ? "NULL" : segments[i].toString());

     sql += " WHERE " + m_ApplicationAndManagerSelectionCondition +
                         " AND " + ACL_HASH_COL + "=" + o.hashCode() +
                         " AND " + ACL_ID_COL + " = '" + o + "'";
     return update(connection, sql) > 0;
  }

  private boolean uncommittedChangeAclID_in_AclEntryTable(Connection connection, String oldID, String newID) throws SQLException
  {
  	 String o = Escape.escapeSqlString(oldID,0);
  	 String n = Escape.escapeSqlString(newID,0);

	 String t = n;
	 if (t.length()>RID_START_LENGTH)
	 	t = t.substring(0,RID_START_LENGTH);	

     String sql = "UPDATE " + ACL_ENTRY_TABLE_NAME + 
                  " SET " + 
                  ACL_HASH_COL + "=" + n.hashCode() + ", " +
                  ACL_ID_COL + " = '" + n + "'" +", " +
                  ACL_RIDSTART_COL + "=" + "'" + t + "'" +
                  " WHERE " + m_ApplicationAndManagerSelectionCondition +
                         " AND " + ACL_HASH_COL + "=" + o.hashCode() +
                         " AND " + ACL_ID_COL + " = '" + o + "'";
     return update(connection, sql) > 0;
  }

  private boolean uncommittedChangeAclID_in_OwnerTable(Connection connection, String oldID, String newID) throws SQLException
  {
  	 String o = Escape.escapeSqlString(oldID,0);
  	 String n = Escape.escapeSqlString(newID,0);

	 String t = n;
	 if (t.length()>RID_START_LENGTH)
	 	t = t.substring(0,RID_START_LENGTH);	

     String sql = "UPDATE " + OWNER_TABLE_NAME + 
                  " SET " + 
                  ACL_HASH_COL + "=" + n.hashCode() + ", " +
                  ACL_ID_COL + " = '" + n + "'" +", " +
                  ACL_RIDSTART_COL + "=" + "'" + t + "'" +
                  " WHERE " + m_ApplicationAndManagerSelectionCondition +
                         " AND " + ACL_HASH_COL + "=" + o.hashCode() +
                         " AND " + ACL_ID_COL + " = '" + o + "'";
     return update(connection, sql) > 0;
  }

  // executes an update statement; the counter in the version table is also incremented
  private int update(Connection connection, String sql) throws SQLException
  {
      return update(connection, sql, 1); 
  }

  // executes an update statement; the counter in the version table is also incremented
  private int update(Connection connection, String sql, int owner) throws SQLException
  {
     // Literal-SQL variant of the update helper. Inserts in this class start with "VALUES (?", so
     // index 1 is the owner. Pass 0 when the SQL has no placeholder at all.
     int result = 0;

     PreparedStatement statement = connection.prepareStatement(sql);
     if (statement != null)
     {
        try
        {
           if(owner > 0) statement.setInt(owner, m_owner);
           result = statement.executeUpdate();
        }
        finally
        {
           statement.close();
        }
        statement = null;
	    // Same version counter raise as in the PreparedStatement variant. Its failure does not
	    // undo or hide the result of the main statement.
	    try {
			statement = connection.prepareStatement("UPDATE wcm_acl_version SET counter=counter+1");
	        statement.executeUpdate();
	    } catch (SQLException e) {
        	s_log.warningT("update(4640)", "can't update wcm_acl_version...");
        } finally {
	        if (statement!=null)
	    	    statement.close();
	    }
     }

     return result;
  }

  // pst will be closed (get no longer valid)!
  private int update(Connection connection, PreparedStatement st) throws SQLException
  {
  	return update(connection, st, 1, null, -1);
  }

  /**
   * Executes st and closes it in every case, so the caller must not reuse the statement. The owner
   * and rid binding follows the same convention as the query helpers.
   */
  private int update(Connection connection, PreparedStatement st, int owner, String rid, int ridIndex) throws SQLException
  {
     int result = 0;

     if (st != null)
     {
        try
        {
           if(owner > 0) st.setInt(owner, m_owner);
           if (rid!=null)
           {
               st.setInt(ridIndex, rid.hashCode());
               st.setString(ridIndex+1, rid);
           }
           result = st.executeUpdate();
        }
        finally
        {
           st.close();
        }
        st = null;
	    // Every write made through this helper also raises the shared counter in wcm_acl_version,
	    // which getDBVersion reads. This happens even when executeUpdate affected no rows. A
	    // failing raise is only logged, so the main change is still reported. With auto-commit
	    // off, the raise is committed or rolled back together with the caller's transaction.
	    try {
			st = connection.prepareStatement("UPDATE wcm_acl_version SET counter=counter+1");
	        st.executeUpdate();
	    } catch (SQLException e) {
        	s_log.warningT("update(4687)", "can't update wcm_acl_version...");
        } finally {
	        if (st!=null)
	    	    st.close();
	    }
     }

     return result;
  }
  
  /**
   * returns an version from the DB  
   * @return DB version or -1 if version retrieving failed.
   */
  public long getDBVersion() 
  {    	
		PreparedStatement st = null;
		ResultSet rs = null;
		try
		{
			st = m_main_connection.prepareCall("SELECT counter FROM wcm_acl_version");
			rs = st.executeQuery();
			// Only the first counter row is read. It returns -1 when the table is empty or the
			// query fails.
			if (rs.next())
			{
				return rs.getLong(1);
			}
		}
		catch (SQLException ignore)
		{
			s_log.errorT("getDBVersion(4715)", "Can't retrieve DB Version!");
		}
		finally
		{
			try {if (rs != null) rs.close(); } catch (Exception ignore){}
			try {if (st != null) st.close(); } catch (Exception ignore){}
		}
		return -1;    	
  }  
  

  private JDBCDatabaseConnectionUncached.SqlResult query(Connection connection, String sql) throws SQLException
  {
      return query(connection,sql,1);
  }

  /**
   * Runs a literal SQL query whose first '?' (at index owner) is the owner condition. Every inline
   * query in this class starts its WHERE clause with m_ApplicationAndManagerSelectionCondition, so
   * the default index 1 fits all of them.
   */
  private JDBCDatabaseConnectionUncached.SqlResult query(Connection connection, String sql, int owner) throws SQLException
  {
     JDBCDatabaseConnectionUncached.SqlResult result = new JDBCDatabaseConnectionUncached.SqlResult();

     try
     {
        PreparedStatement st = connection.prepareStatement(sql);
          
        if(owner > 0) st.setInt(owner, m_owner);

        result.m_statement = st;
        result.m_result = st.executeQuery();
     }
     catch (SQLException e)
     {
        if (result.m_result != null)
           result.m_result.close();
        if (result.m_statement != null)
           result.m_statement.close();
        throw e;
     }

     // A null result tells callers that there is nothing to read. Every caller checks for null
     // before touching m_result.
     if (result.m_statement == null || result.m_result == null)
        {
           if (result.m_result != null)
              result.m_result.close();
           if (result.m_statement != null)
              result.m_statement.close();
           result = null;
        }

     return result;
  }

  // pst will be closed (get no longer valid)!
  private JDBCDatabaseConnectionUncached.SqlResult query(PreparedStatement st) throws SQLException
  {
  	return query(st, 1, null, -1);
  }

  /**
   * Binding convention for the PreparedStatement helpers: owner is the parameter index of m_owner
   * (0 means none), and rid, when given, binds its hash at ridIndex and the string itself at
   * ridIndex+1. Callers that pass (1, rid, 2) therefore need SQL shaped as "OwnerID=? AND Hash=?
   * AND RID=?".
   */
  private JDBCDatabaseConnectionUncached.SqlResult query(PreparedStatement st, int owner, String rid, int ridIndex) throws SQLException
  {
     JDBCDatabaseConnectionUncached.SqlResult result = new JDBCDatabaseConnectionUncached.SqlResult();

     try
     {
        if (owner > 0) st.setInt(owner, m_owner);
        if (rid!=null)
        {
            st.setInt(ridIndex, rid.hashCode());
            st.setString(ridIndex+1, rid);
        }

        // The statement is stored before executing so that the catch block can close it. On
        // success the caller owns both the statement and the result and must close them through
        // SqlResult.close.
        result.m_statement = st;
        result.m_result = st.executeQuery();
     }
     catch (SQLException e)
     {
        if (result.m_result != null)
           result.m_result.close();
        if (result.m_statement != null)
           result.m_statement.close();
        throw e;
     }

     if (result.m_statement == null || result.m_result == null)
        {
           if (result.m_result != null)
              result.m_result.close();
           if (result.m_statement != null)
              result.m_statement.close();
           result = null;
        }

     return result;
  }


  private Connection openConnection() throws SQLException, AclPersistenceException
  {
     JDBCConnectionPoolManager poolManager = JDBCConnectionPoolManager.getInstance();
     if (poolManager == null)
        throw new AclPersistenceException("JDBCConnectionPoolManager.getInstance() failed");

     JDBCConnectionPool pool = poolManager.getPool(m_poolID);
     if (pool == null)
        throw new AclPersistenceException("JDBCConnectionPoolManager.getPool() failed");

     Connection connection = pool.getConnection();
     if (connection == null)
        throw new AclPersistenceException("JDBCConnectionPool.getConnection() failed");

     // Auto-commit is off so that each public method's commit or rollback covers all statements it
     // ran. This includes the version counter raise.
     connection.setAutoCommit(false);
     connection.setTransactionIsolation(java.sql.Connection.TRANSACTION_READ_COMMITTED);

     return connection;
  }


  /**
   * A null connection is rejected with IllegalArgumentException.
   */
  private void closeConnection(Connection connection) throws SQLException
  {
     if (connection == null)
        throw new IllegalArgumentException();

     connection.close();
  }


  /**
   * Replaces the main connection after a failure so that later calls start on a fresh pooled
   * connection.
   */
  private void reopenMainConnection() throws SQLException, AclPersistenceException
  {
     closeConnection(m_main_connection);
     m_main_connection = openConnection();
  }


  private String cacheGetPermissionKey(String name)
  {
    // Keys are namespaced by application and manager. Application "A", manager "M" and permission
    // "read" give "A-M-p-read".
    return m_applicationID + SEPARATOR + m_managerID + SEPARATOR +
           KEY_PERMISSION_PREFIX + SEPARATOR + name;
  }


  private IAclPermission cacheGetPermission(String name)
  {
    if (m_permissionCache != null)
    {
        try
        {
          ICacheEntry cacheEntry = m_permissionCache.getEntry(cacheGetPermissionKey(name));
          if (cacheEntry != null)
            return (IAclPermission)(cacheEntry.getObject());
        }
        catch (CacheException e)
        {
           s_log.warningT("cacheGetPermission(4936)", "permission cache error: " + LoggingFormatter.extractCallstack(e));
        }
    }
    return null;
  }


  private IAclPermission cacheAddPermission(IAclPermission permission)
  {
    if (m_permissionCache != null)
    {
       try
       {
          m_permissionCache.addEntry(cacheGetPermissionKey(permission.getName()), permission);
       }
       catch (Exception e)
       {
          s_log.warningT("cacheAddPermission(4955)", "permission cache error: " + LoggingFormatter.extractCallstack(e));
       }
    }
    return permission;
  }


  private void cacheRemovePermission(String permissionName)
  {
    if (m_permissionCache != null)
    {
      try
      {
          m_permissionCache.removeEntry(cacheGetPermissionKey(permissionName));
      }
      catch (CacheException e)
      {
          s_log.warningT("cacheRemovePermission(4973)", "permission cache error: " + LoggingFormatter.extractCallstack(e));
      }
    }
  }


  private String cacheGetSupportedPermissionsKey(String objectTypeName)
  {
    // Same layout as the permission key, with prefix "s". Object type "node" gives "A-M-s-node"
    // for the same application and manager.
    return m_applicationID + SEPARATOR + m_managerID + SEPARATOR +
           KEY_SUPPORTED_PERMISSIONS_PREFIX + SEPARATOR + objectTypeName;
  }

  private void cacheRemoveSupportedPermissions(String objectTypeName)
  {
    if (m_permissionCache != null)
    {
      try
      {
          m_permissionCache.removeEntry(cacheGetSupportedPermissionsKey(objectTypeName));
      }
      catch (CacheException e)
      {
          s_log.warningT("cacheRemoveSupportedPermissions", "permission cache error: " + LoggingFormatter.extractCallstack(e));
      }
    }
  }

  private IAclPermissionList cacheAddSupportedPermissions(String objectTypeName, IAclPermissionList permissions)
  {
    if (m_permissionCache != null)
    {
       try
       {
          m_permissionCache.addEntry(cacheGetSupportedPermissionsKey(objectTypeName), permissions);
       }
       catch (CacheException e)
       {
          s_log.warningT("cacheAddSupportedPermissions(5001)", "permission cache error: " + LoggingFormatter.extractCallstack(e));
       }
    }

    return permissions;
  }


  private IAclPermissionList cacheGetSupportedPermissions(String objectTypeName)
  {
    if (m_permissionCache != null)
    {
        try
        {
          ICacheEntry cacheEntry = m_permissionCache.getEntry(
            cacheGetSupportedPermissionsKey(objectTypeName));
          if (cacheEntry != null)
            return (IAclPermissionList)(cacheEntry.getObject());
        }
        catch (CacheException e)
        {
           s_log.warningT("cacheGetSupportedPermissions(5022)", "permission cache error: " + LoggingFormatter.extractCallstack(e));
        }
    }
    return null;
  }


  /**
   * Depth-first search for child anywhere in the member tree of parent. It relies on the tree
   * being acyclic, which addPermissionMember keeps by checking both directions before inserting.
   */
  private boolean isPermissionMember(IAclPermission parent, IAclPermission child) throws AclPersistenceException
   {
    IAclPermissionList children = parent.getMembers();
    for (IAclPermissionListIterator iterator=children.iterator(); iterator.hasNext();)
    {
       IAclPermission listChild = iterator.next();
       if (listChild.equals(child))
          return true;
       else
          if (isPermissionMember(listChild, child))
             return true;
    }

     return false;
   }

	private int min(int i, int k) {
		return i<k ? i : k;
	}

	/**
	 * Strings read from the database are never null after this, because a NULL column becomes "".
	 */
	private String trim(String s) {
		if (s == null)
			return "";
		else	
			return s.trim();
	}

	/**
	 * Record of one ACL row as seen by a lookup: the external ID the caller asked for, the object
	 * type and the change level.
	 */
	class AclRec {
	    
	    private String m_externalAclID;
	    private String m_objectTypeName;
	    private long m_changeLevel;
	    
	    public AclRec(String externalAclID, String objectTypeName, long changeLevel) {
	        m_externalAclID = externalAclID;        
	        m_objectTypeName = objectTypeName;
	        m_changeLevel = changeLevel;
	    }
	    
	    public String getExternalAclID() { return m_externalAclID; }
	    public String getObjectTypeName() { return m_objectTypeName; }
	    public long getChangeLevel() { return m_changeLevel; }

	}


	static protected final String ACL_TABLE_NAME = "wcm_app_acl_acl";

	static private final String ACL_ENTRY_TABLE_NAME = "wcm_app_acl_acl_entry";
	static private final String OWNER_TABLE_NAME = "wcm_app_acl_owner";
	static private final String PERMISSION_TABLE_NAME = "wcm_app_acl_perm";
	static private final String SUPPORTED_PERMISSION_TABLE_NAME = "wcm_app_acl_supp_perm";
	static private final String PERMISSION_MEMBER_TABLE_NAME = "wcm_app_acl_perm_member";
	
	static private final String ACL_ID_COL = "RID";
    static private final String ACL_RIDSTART_COL = "RIDStart";
	/**
	 * Number of leading characters of the escaped RID stored in RIDStart and used for prefix
	 * matching.
	 */
	static private final int RID_START_LENGTH = 900;
	static private final int RID_MAX_ESCAPED_LENGTH = 4000;
	static protected final String ACL_HASH_COL = "Hash";
	static private final String CHANGE_LEVEL_COL = "change_level";
	
	static private final String OBJECT_TYPE_COL = "object_type";
	static private final int OBJECT_TYPE_LENGTH = 127;

	static private final String ACL_ENTRY_ID_COL = "ID";

	static private final String PRINCIPAL_NAME_COL = "principal_name";
	static private final int PRINCIPAL_NAME_LENGTH = 255;
	static private final String PRINCIPAL_TYPE_COL = "principal_type";
	/**
	 * Values stored in principal_type; see getPrincipalTypeTag for the mapping.
	 */
	static private final int PRINCIPAL_TYPE_TAG_USER = 100;
	static private final int PRINCIPAL_TYPE_TAG_GROUP = 101;
	static private final int PRINCIPAL_TYPE_TAG_ROLE = 102;

	static private final String LOCKING_USER_COL = "locking_user";
	static private final int LOCKING_USER_LENGTH = 255;

	static private final String SORT_INDEX_COL = "sort_index";
	static private final String IS_NEGATIVE_COL = "is_negative";
	static private final String IS_PROPAGATED_COL = "is_propagated";
	static private final String PERMISSION_NAME_COL = "permission_name";
	static private final int PERMISSION_NAME_LENGTH = 127;
	static private final String IS_PREDEFINED_COL = "is_predefined";

	static private final String PERMISSION_MEMBER_COL = "member_name";
	static private final int PERMISSION_MEMBER_LENGTH = 127;

	static private final String SEPARATOR = "-";

	// prefixes for keys in permission cache
	static private final String KEY_PERMISSION_PREFIX = "p";
	static private final String KEY_SUPPORTED_PERMISSIONS_PREFIX = "s";

	private static Location s_log = Location.getLocation(JDBCDatabaseConnectionUncached.class);

    private final String m_applicationID;
    private final String m_managerID;
    private final String m_poolID;
    private final int m_owner;
    private final ICache m_permissionCache;
    /**
     * Always "OwnerID=?" once construction succeeds. Each SQL using it needs m_owner bound to its
     * single placeholder.
     */
    private final String m_ApplicationAndManagerSelectionCondition;
    private final boolean generateHashColumns = true;
    /**
     * Starts true and is set at construction by ensureSegments. While true, descendant queries
     * also accept rows whose segment columns are still NULL.
     */
    private boolean hasOldColumnPopulation = true;

    /**
     * Used for every operation and as the monitor of the public methods. It is replaced by
     * reopenMainConnection after a failure.
     */
    private Connection m_main_connection = null;

    /**
     * Pairs a statement with its result set so that one close releases both.
     */
    private class SqlResult
    {
      public Statement m_statement = null;
      public ResultSet m_result = null;


      public void close() throws SQLException
      {
        if (m_result != null)
          m_result.close();
        if (m_statement != null)
          m_statement.close();
      }
    }
}
