/*
 * Keeps one shared JDBCDatabaseConnectionUncached for each combination of application, manager and
 * pool IDs in a static map, creating it on first request and returning the same instance
 * afterwards.
 */
package com.torberel.wcm.util.acl.jdbc;

import com.torberel.wcm.util.acl.AclLoadClassException;
import com.torberel.wcm.util.acl.AclPersistenceException;
import com.torberel.wcm.util.cache.ICache;

import java.util.HashMap;

public final class JDBCDatabaseConnectionManager
{
  private static HashMap m_connections = new HashMap ();

  /**
   * Synchronized on the class so two callers asking for the same new key cannot both create a
   * connection. The permission cache is used only on first creation; later calls with the same IDs
   * get the existing connection whatever cache they pass.
   */
  public synchronized static JDBCDatabaseConnectionUncached getDatabaseConnection (
    String applicationID_, 
    String managerID_, 
    String poolID_, 
    ICache permissionCache_
	) throws AclLoadClassException, AclPersistenceException
  {
    if (applicationID_ == null || managerID_ == null || poolID_ == null)
    {
      throw new IllegalArgumentException();
    }

    String key = getConnectionKey (applicationID_, managerID_, poolID_);
    
    JDBCDatabaseConnectionUncached connection = (JDBCDatabaseConnectionUncached)m_connections.get (key);
    
    if (connection != null)
    {
      return connection;
    }

    connection = new JDBCDatabaseConnectionUncached (applicationID_, managerID_, poolID_, permissionCache_);
    m_connections.put (key, connection);

    return connection;
  }

  private static String getConnectionKey (
    String applicationID_, 
    String managerID_, 
    String poolID_
  )
  {
    // For example, IDs app, mgr and pool give the key app~mgr~pool.
    String SEPARATOR = "~";

    StringBuffer key = new StringBuffer ();

    key.append (applicationID_);
    key.append (SEPARATOR);
    key.append (managerID_);
    key.append (SEPARATOR);
    key.append (poolID_);

    return key.toString ();
  }
}
