/*
 * Moves ACL data from the pools used by the repository and service ACL managers into one
 * destination pool and points their configuration at it. merge locks the ACL manager configuration
 * plugin, then for each manager opens a connection to the pool named in its configuration. If the
 * old tables exist there, it registers the manager and application in the destination, copies the
 * tables, removes the old ones and commits, then rewrites the manager's pool ID when it differs.
 * Creating an instance runs merge against the dbcon_acl pool and only logs a failure.
 */
package com.torberel.wcm.util.acl.jdbc;

import com.sap.tc.logging.Location;
import com.torberel.config.fwk.Configuration;
import com.torberel.config.fwk.IConfigClientContext;
import com.torberel.config.fwk.IConfigManager;
import com.torberel.config.fwk.IConfigPlugin;
import com.torberel.config.fwk.IConfigurable;
import com.torberel.config.fwk.IConfigurationService;
import com.torberel.config.fwk.ILockable;
import com.torberel.config.fwk.IMutableConfigurable;
import com.torberel.portal.security.usermanagement.IUser;
import com.torberel.wcm.util.config.ConfigurationProxy;
import com.torberel.wcm.util.jdbc.connectionpool.JDBCConnectionPoolManager;
import com.torberel.wcm.util.logging.LoggingFormatter;

import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;

/**
 * JDBCMergeAcls.java Internal a helper class for the JDBC based ACL implementation in order to migrate from an individual 
 * connection pool / schema name per manager to a single pool / schema.
 */
public final class JDBCMergeAcls
{
  private final static String FRAMEWORK_ACL_MANAGER_ID =
                "acl_jdbc_rep_mgr";
  private final static String SERVICE_ACL_MANAGER_ID =
                "acl_jdbc_service_mgr";
  private final static String[] MERGE_ACL_MANAGERS = {FRAMEWORK_ACL_MANAGER_ID, SERVICE_ACL_MANAGER_ID};
  
  /**
   * Configuration property holding each manager's pool ID; merge reads it and may overwrite it
   * with the destination pool ID.
   */
  private final static String CONFIG_ACL_MANAGER_POOL_ID =
                "poolid";
  
  private static Location s_log = 
            Location.getLocation (JDBCMergeAcls.class);
  
  private String m_appID;
  
  /**
   * Constructor
   */
  public JDBCMergeAcls (String appID)
  {
    m_appID = appID;
    try
    {
      // Failures are logged rather than thrown, so construction completes even when nothing was
      // merged.
      merge ("dbcon_acl");
    }
    catch (Exception e)
    {
      s_log.errorT ("JDBCMergeAcls(63)", 
        "failed to merge ACLs - " + LoggingFormatter.extractCallstack (e));
    }
  }
  
  /**
   * merges the tables of the old ACL managers into the given connection pool
   * @throws Exception
   */
  public void merge(String destinationConnectionPoolID) throws Exception 
  {   
    // Passed as the lock and wait timeouts when taking the plugin; the lock is held until the
    // outermost finally block releases it, including when the merge fails.
    long CONFIG_LOCK_TIMEOUT = 60000000;
    long CONFIG_WAIT_TIMEOUT = 60000;
    
    s_log.infoT("merge(81)", "Merging ACLs");
    
    // Lock the configuration plugin...
    IConfigClientContext context = IConfigClientContext.createContext(getConfigServiceUser());
    IConfigManager configManager = ((IConfigurationService)Configuration.getInstance()).getConfigManager(ConfigurationProxy.getInstance().getConfigManagerName(), context);
    IConfigPlugin plugin = configManager.getAndLockConfigPlugin("/cm/utilities/acl_managers", context, CONFIG_LOCK_TIMEOUT, CONFIG_WAIT_TIMEOUT);
    
    try 
    {
      Connection destinationConnection = JDBCConnectionPoolManager.getInstance().getPool(destinationConnectionPoolID).getConnection();
     
      try
      {
        // With auto-commit off, nothing written reaches the database until a commit, so the
        // rollback below can undo partial work.
        destinationConnection.setAutoCommit(false);
        destinationConnection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
    
        // Managers are processed in order; an exception for the first stops the second from being
        // processed, while work already committed for an earlier manager stays committed.
        for (int i = 0; i < MERGE_ACL_MANAGERS.length; i++)
        {
          IMutableConfigurable aclManager = 
                plugin.getConfigurable(MERGE_ACL_MANAGERS[i]);
      
          String aclManagerID = ((IConfigurable)aclManager).getId().getValueAsString();
        
          // Initialize configuration data...
          String oldAclManagerConnectionPoolID = 
                ((IConfigurable)aclManager).getPropertyValue(CONFIG_ACL_MANAGER_POOL_ID);
          
          Connection oldAclManagerConnection = JDBCConnectionPoolManager.getInstance().getPool(oldAclManagerConnectionPoolID).getConnection();
         
          // Verify if the old ACL manager tables exist
          try
          {
            oldAclManagerConnection.setAutoCommit(false);
            oldAclManagerConnection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
            
            // The old tables decide whether data is copied; when they are missing, only the
            // configuration may change.
            if (JDBCMergeAclsNoConfig.existOldTables(oldAclManagerConnection))
            {
              // Populate the manager/application table...
              int ownerID = 
                JDBCMergeAclsNoConfig.populateManagerApplication(destinationConnection, 
                  aclManagerID, 
                  m_appID);
      
              // copy old tables data into the unified table...
              JDBCMergeAclsNoConfig.copyTables(aclManagerID, 
                oldAclManagerConnection,
                destinationConnection,
                ownerID);
            
              // Remove all old tables data...
              JDBCMergeAclsNoConfig.removeOldTables(oldAclManagerConnection);

              // Commit the DB stuff before the configuration is changed, the copy before the
              // removal...
              destinationConnection.commit();
              // The destination is committed first, so the copied rows are saved before the
              // removal of the old tables becomes final, and the configuration changes only after
              // both commits.
              oldAclManagerConnection.commit();

              // When the manager already uses the destination pool, its configuration is left as
              // is.
              if (!oldAclManagerConnectionPoolID.equals(destinationConnectionPoolID))
              {
                // Update configuration data...
                ((IConfigurable)aclManager).setPropertyValue(CONFIG_ACL_MANAGER_POOL_ID, 
                  destinationConnectionPoolID);
                ((IConfigurable)aclManager).commit();
              }
            }
            else if (JDBCMergeAclsNoConfig.existNewTables(destinationConnection))
            {
              // Old tables are absent but the destination holds the unified tables, so only the
              // pool ID is repointed; if neither table set exists, this manager is left unchanged.
              if (!oldAclManagerConnectionPoolID.equals(destinationConnectionPoolID))
              {
                // Update configuration data...
                ((IConfigurable)aclManager).setPropertyValue(CONFIG_ACL_MANAGER_POOL_ID, 
                  destinationConnectionPoolID);
                ((IConfigurable)aclManager).commit();
              }
            }

            // Commit all DB stuff...
            oldAclManagerConnection.commit();
            // Covers the paths where no earlier commit ran; after a copy these repeat commits
            // already made.
            destinationConnection.commit();
          }
          catch (Exception ex)
          {
            // Rollback if any exception
            oldAclManagerConnection.rollback();
            // Both connections are rolled back before the exception is rethrown; the finally
            // blocks still close each connection and unlock the plugin.
            destinationConnection.rollback();
            
            throw ex;
          }
          finally
          {
            oldAclManagerConnection.close();
          }
        }
      }
      finally
      {
        destinationConnection.close();
      }
    }
    finally 
    {
      // Unlock the configuration plugin...
      ((ILockable)plugin).unlock(context);
    }
  }
  
  /**
   * The service user is read inside doPrivileged, so the lookup runs with this code's own
   * permissions instead of those of every caller on the stack.
   */
  private IUser getConfigServiceUser() throws Exception {
    Object serviceUser = null;
    serviceUser = AccessController.doPrivileged(new PrivilegedExceptionAction(){public Object run() throws Exception{
      ConfigurationProxy configProxy = ConfigurationProxy.getInstance();
      return (IUser)configProxy.getConfigServiceUser();
    }});
    
    return (IUser)serviceUser;
  }
}
