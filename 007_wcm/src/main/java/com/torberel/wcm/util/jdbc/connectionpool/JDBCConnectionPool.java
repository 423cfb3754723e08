package com.torberel.wcm.util.jdbc.connectionpool;

import com.merant.datadirect.jdbc.extensions.ExtEmbeddedConnection;
import com.sap.tc.logging.Location;
import com.torberel.wcm.WcmException;
import com.torberel.wcm.util.logging.LoggingFormatter;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * JDBCConnectionPool object and any connection it returns must be closed
 * explicitly.
 */
public class JDBCConnectionPool 
{ 

  /**
   * The lock timeout for MS SQL Server (in msec).
   */
  public static final int MSSQL_LOCKTIMEOUT = 10000;
  /** Supported target database for pool: unknown DB */
  public static final int DB_UNKNOWN = 0;
  /** Supported target database for pool: MS SQL Server */
  public static final int DB_MSSQL = 1;
  /** Supported target database for pool: Oracle */
  public static final int DB_ORACLE = 2;

  // DB driver names
  private static final String DRIVER_MSSQL = "com.sap.portals.jdbc.sqlserver.SQLServerDriver";
  private static final String DRIVER_ORACLE = "com.sap.portals.jdbc.oracle.OracleDriver";

  private static Location log = Location.getLocation(JDBCConnectionPool.class);

  /**
   * -1 means the pool never sets an isolation level and leaves the database default in place.
   */
  protected static final int NO_DEFAULT_TRANSACTION_ISOLATION = -1;

  private static boolean versionLogged = false;

  /**
   * Each new connection expires at a random point between one and two times this age after
   * creation. For example, Math.random() = 0.25 gives 150000 + 600000 = 750000 ms, about 12.5
   * minutes. Connections created together therefore do not all expire at once.
   */
  private static long MAX_CONN_AGE = 600000; // 10 minutes
  private String id;
  private String dbDriver;
  private String dbUrl;
  private String dbUser;
  private String dbPass;
  private int maxConns;
  private int timeOut;
  private int defaultTransactionIsolation =  NO_DEFAULT_TRANSACTION_ISOLATION;
  private boolean defaultAutoCommit;
  private boolean cacheCallableStatements;

  /** The driver/db supports transaction isolation levels? */
  private boolean supportsTransactionIsolation = false;
  /**
   * This is incremented only when getConnection(long) succeeds. Each handed-out connection must
   * later pass through exactly one of returnConnection, removeConnection or
   * releaseFinalizedConnection; otherwise the maxConns limit drifts.
   */
  private int checkedOutCount; // the number of connections handed out

  // connection list of this pool
  private LinkedList connections = new LinkedList();
  // map of the max age expiration date
  private Map ageMap = Collections.synchronizedMap(new HashMap());
  // supported DB type (MSSQL, Oracle etc.)
  private int dbType = DB_UNKNOWN;

  // debugging
  private int debug = 0;
  private StringBuffer debugOut = new StringBuffer();

  /**
   * Creates a new JDBCConnectionPool based on the specified parameters.
   * @param id an Id for the pool.
   * @param dbDriver the JDBC driver class.
   * @param dbUrl the JDBC URL for the database.
   * @param dbUser the database user.
   * @param dbPass the database password.
   * @param initConns the initial number of pool entries.
   * @param maxConns the maximum number of pool entries.
   * @param timeOut the default timeout in seconds.
   * @param defaultTransactionIsolation the default transaction isolation of all connections in this pool.
   *        see java.sql.Connection for the available isolation options.<br/><br/>
   *        If the driver doesnt support transaction isolation options or the database 
   *        is uses a fix transaction isolation then use the value -1.
   *        Note that this expects that all connections share the same
   *        transaction isolation.
   *        This must be set to the same value as passed to java.sql.Connection.setTransactionIsolation().<br/>
   * @param defaultAutoCommit the default auto commit of all connections in this pool.
   *        This must be set to the same value as passed to java.sql.Connection.setAutoCommit().
   * @param cacheCallableStatements whether callable statements are cached.
   * @throws WcmException
   */
  public JDBCConnectionPool(String id, String dbDriver, String dbUrl, String dbUser, String dbPass, int initConns, int maxConns, int timeOut, int defaultTransactionIsolation, boolean defaultAutoCommit, boolean cacheCallableStatements) throws WcmException
  {
    this.id = id;
    this.dbDriver = dbDriver;
    this.dbUrl = dbUrl;
    this.dbUser = dbUser;
    this.dbPass = dbPass;
    this.maxConns = maxConns;
    this.defaultAutoCommit = defaultAutoCommit;
    this.defaultTransactionIsolation = defaultTransactionIsolation;
    this.cacheCallableStatements = cacheCallableStatements;
    // non-positive timeouts fall back to 5 seconds
    this.timeOut = (timeOut>0 ? timeOut : 5);

    // The database type is taken from the exact driver class name. Any other driver stays
    // DB_UNKNOWN, so it gets no lock timeout and no vendor deadlock codes.
    if( dbDriver.equals(DRIVER_MSSQL) )
    {
      dbType = DB_MSSQL; // MSSQL
    }
    else if( dbDriver.equals(DRIVER_ORACLE) )
    {
      dbType = DB_ORACLE; // Oracle
    }

    // Load the driver
    try
    {
      // Loading the class lets the driver register with DriverManager before the first
      // getConnection call.
      Class.forName(dbDriver).newInstance();
    }
    catch(Exception ex)
    {
      throw new WcmException("Error loading class: " + dbDriver, ex );
    }
    log.debugT("JDBCConnectionPool(144)","Loaded driver: " + this.dbDriver);

    // asume that all conns have the same isolation level -> ask metadata
    Connection conn = null;
    // A single probe connection is used only to read metadata and is closed before the pool is
    // filled.
    try
    {
      if( dbUser == null )
      {
        conn = DriverManager.getConnection(this.dbUrl);
      }
      else
      {
        conn = DriverManager.getConnection(this.dbUrl, this.dbUser, this.dbPass);
      }
      DatabaseMetaData md = conn.getMetaData();

      // For Oracle, support is tested with READ_COMMITTED, and when no default was given the
      // database's default level is adopted. Other databases test READ_UNCOMMITTED and keep -1, so
      // their isolation is never set.
      if (dbType == DB_ORACLE)
      {
        this.supportsTransactionIsolation = md.supportsTransactionIsolationLevel(Connection.TRANSACTION_READ_COMMITTED);
        if( this.supportsTransactionIsolation && this.defaultTransactionIsolation == NO_DEFAULT_TRANSACTION_ISOLATION )
        {
          this.defaultTransactionIsolation = md.getDefaultTransactionIsolation();
        }
      }
      else
      {
        this.supportsTransactionIsolation = md.supportsTransactionIsolationLevel(Connection.TRANSACTION_READ_UNCOMMITTED);
      }

      log.debugT("JDBCConnectionPool(176)","Support for transaction isolation: " + this.supportsTransactionIsolation);

      // log JDBC driver version
      if ( !versionLogged )
      {
        log.infoT("JDBCConnectionPool(179)","JDBC driver version: " + md.getDriverVersion());
        versionLogged = true;
      }
    }
    catch( SQLException ex) 
    {
      log.errorT("JDBCConnectionPool(184)",ex.getMessage() + " - " + LoggingFormatter.extractCallstack(ex));
      throw new WcmException(ex.getMessage(), ex);
    }

    // conn is non-null here, because any SQLException above leaves the constructor.
    try 
    {
      conn.close();
    } catch (SQLException sqle) 
    {
    } // ignore any SQL Exceptions

    // Initial connections go through newConnection, so they get the pool defaults and an age
    // entry. A value of initConns <= 0 creates none.
    initPool(initConns);

    log.debugT("JDBCConnectionPool(194)","Created pool with " + initConns + " connections");
  }

  private void initPool(int initConns) throws WcmException
  {
    int i=0;
    while( i<initConns )
    {
      try 
      {
        connections.add(newConnection());
        i++;
      }
      catch(SQLException ex) 
      {
        throw new WcmException(ex.getMessage(), ex);
      }

    }
  }

  /**
   * Returns the ID of the pool as given by caller.
   * @return the pool ID
   */
  public String getId()
  {
    return id;
  }

  /**
   * This methods returns a simple String representation of the JDBCConnectionPool.
   * @return the String representation
   */
  public String toString()
  {
    return "JDBCConnectionPool[" + id + "]";
  } 

  /**
   * Gets a connection from the pool.<br/>
   * This method only blocks for the amount of time specified in the timeOut
   * property (given in seconds).
   * @return a connection wrapper, configured with the default transaction
   * isolation level and the default auto commit of the pool.
   * @exception SQLException if no connection can be obtained in time.
   */
  public Connection getConnection() throws SQLException
  {
    // Converts the timeout from seconds to milliseconds, for example 5 s gives 5000 ms.
    long msec = this.timeOut * 1000; // miliseconds to wait for a free connection if the max is reached

    // search for the connection
    Connection conn = getConnection(msec);

    // return the wrapper
    return new JDBCConnectionWrapper(conn, this);
  }

  /**
   * Closes all free connections.
   */
  public synchronized void release()
  {
    // close all open connections
    Iterator it = connections.iterator();
    // Only free connections are closed. Checked-out connections and checkedOutCount are left as
    // they are.
    while(it.hasNext()) {
      Connection con = (Connection)it.next();
      try 
      {
        con.close();
      } catch (SQLException sqlex) {
        // ignore
      }
    }

    // clear list
    connections.clear();
    // Clearing ageMap also drops the entries of checked-out connections. When such a connection is
    // returned and picked again, getPooledConnection closes it as untracked.
    ageMap.clear();
  }

  /**
   * <font color="red"><b>Warning:</b></font><br/>
   * States of the returned connection must match the default of the pool!<br/>
   * <ul>
   *   <li /> returns a wrapped connection to the pool without cleaning it,
   *   <li /> calls close() on any other connection.
   * </ul>
   * @see JDBCConnectionWrapper#returnToPool
   * @param conn the Connection object to return 
   */
  public void returnCleanConnection( Connection conn ) throws SQLException
  {
    if (conn instanceof JDBCConnectionWrapper)
    {
      ((JDBCConnectionWrapper)conn).returnToPool(true);
    }
    else
    {
      conn.close();
    }
  }

  /**
   * Checks whether this ia a deadlock exception.
   * @param e SQL exception to check
   * @return true if deadlock, false otherwise
   */
  public boolean isDeadlock(SQLException e) 
  {
    String state = e.getSQLState();
    // When dbType is DB_UNKNOWN, only this SQL state prefix can mark a deadlock, because the
    // vendor error codes below are checked only for the matching database.
    if (state != null && state.startsWith("44"))
    {
      return true;
    }
    
    return dbType == DB_MSSQL && (e.getErrorCode() == 1205/*SQLServer*/ || e.getErrorCode() == 1222)
        || dbType == DB_ORACLE && e.getErrorCode() == 60/*Oracle*/;
  }

  /**
   * <ul>
   *   <li /> if the state is not clean, clears the warnings and restores the
   *          default transaction isolation and auto commit
   *   <li /> returns the connection to the pool, or closes it if it is invalid
   * </ul>
   * @see JDBCConnectionWrapper#returnToPool
   * @param conn the Connection object to return 
   * @param cleanState the connection already has the default state of the pool
   * @param invalidConnection the connection must not be reused
   */
  protected synchronized void returnConnection( Connection conn, boolean cleanState, boolean invalidConnection ) 
  {
    // Null is ignored without touching checkedOutCount.
    if (conn==null) 
      return;

    // Any failure while resetting state marks the connection invalid, so a connection in an
    // unknown state is never reused.
    if( !cleanState && !invalidConnection )
    {
      try
      {
        conn.clearWarnings();
        // restore the transaction isolation if necessary
        if (this.supportsTransactionIsolation && 
            this.defaultTransactionIsolation != NO_DEFAULT_TRANSACTION_ISOLATION &&
            conn.getTransactionIsolation() != this.defaultTransactionIsolation)
        {
          conn.setTransactionIsolation(this.defaultTransactionIsolation);
        }
        if (conn.getAutoCommit()!=this.defaultAutoCommit)
        {
          conn.setAutoCommit(this.defaultAutoCommit);
        }
      }
      catch (Exception ex) 
      {
        log.debugT("returnConnection(356)","Exception while cleaning connection returned to the pool: "+ex.getMessage());
        invalidConnection = true;
      }
    }
    // Returned connections go to the end of the list while takers remove from the front, so free
    // connections are used in rotation.
    if (!invalidConnection) 
    {
      // Put the connection at the end of the list
      connections.addLast(conn);

    }else
    {
      ageMap.remove(conn);
      try
      {
        //close connection physically
        if( !conn.isClosed() )
        {
          conn.close();
        }
      }
      catch(SQLException ex)
      {
      }// ignore SQL exception here
      
    }
    // The count drops whether the connection was pooled or closed. notifyAll then wakes callers
    // blocked in getConnection(long).
    checkedOutCount--;

    notifyAll();
  }

  /**
   * Rolls back and physically closes a checked-out connection instead of
   * returning it to the pool.
   * @param conn the connection to remove 
   */
  protected synchronized void removeConnection( Connection conn )
  {
    if (conn==null) 
      return;
    // The rollback comes before the close so that uncommitted work is discarded. Failures are
    // ignored so that the count is still adjusted.
    ageMap.remove(conn);
    try
    {
      conn.rollback();
    }
    catch(SQLException sqlex)
    {
    } // ignore
    try
    {
      conn.close();
    }
    catch(SQLException sqlex)
    {
    } // ignore
    checkedOutCount--;

    notifyAll();
  }

  /**
   * Decrements the number of checked-out connections for a connection
   * that is not returned to the pool.
   */
  protected synchronized void releaseFinalizedConnection()
  {
    // Only the count changes here. The connection is neither pooled nor closed, and no waiter is
    // notified.
    checkedOutCount--;
  }

  /**
   * @return the cacheCallableStatements
   */
  protected boolean getCacheCallableStatements()
  {
    return this.cacheCallableStatements;
  }

  /**
   * Gets a connection from the pool.
   * This method blocks for the amount of time specified in the timeOut
   * property or until a connection has been returned to the pool.
   * @param timeout in miliseconds to wait for a free connection
   * @return the real connection.
   * @throws SQLException
   */
  private synchronized Connection getConnection(long timeout) throws SQLException
  {
    Connection conn = null;

    long startTime = System.currentTimeMillis();
    long remaining = timeout;

    // getPooledConnection can return null while free connections remain, after discarding an
    // expired or untracked one, so the loop retries at once. It waits only when the free list is
    // empty.
    while ((conn = getPooledConnection()) == null) 
    {
      if (connections.size()==0) 
      {
        try 
        {
          //  wait for a connection to be returned to the pool
          wait(remaining);
        }
        catch (InterruptedException e) 
        {
        } // ignore

        // The deadline is fixed at the start, so interrupts and early wake-ups do not extend it.
        // wait() is never called with 0, which would mean waiting without limit, because remaining
        // <= 0 throws first.
        remaining = timeout - (System.currentTimeMillis() - startTime);
        if (remaining <= 0)
        {
          throw new SQLException("getConnection() timed out");
        }
      }
    }
    checkedOutCount++;
    return conn;
  }

  /**
   * Checks whether the connection is still active by creating a test statement.
   * @param conn the connection to check
   * @return true if the connection is usable
   */
  private boolean isConnectionOK(Connection conn) 
  {
    Statement testStmt = null;

    try 
    {
      if (conn.isClosed()) return false;
      testStmt = conn.createStatement();
      testStmt.close(); 
      return true; 
    } catch (SQLException sqle) 
    {
      log.debugT("isConnectionOK(493)",sqle.toString());
      if (testStmt != null)
      {
        try 
        { 
          testStmt.close(); 
        } catch (SQLException ignored) {}
      }
      return false; // The test statement isnt working
    }
  }

  /**
   * Takes a free connection from the pool, discarding it if its maximum
   * lifetime has been exceeded. If no free connection exists, a new one is
   * created as long as less than maxConns are checked out
   * (maxConns==0 means a new connection will always be created).
   * @return a connection, or null if none is available right now
   * @throws SQLException
   */
  private Connection getPooledConnection() throws SQLException
  {
    Connection conn = null;

    if (connections.size() > 0) 
    {
      // Pick the first connection
      conn = (Connection)connections.removeFirst();

      Object o = ageMap.get(conn);
      // A connection with no age entry, for example after release(), is closed rather than handed
      // out.
      if (o==null)
      {
        // connection is not tracked by this pool
        conn.close();
        conn = null;
      }
      else
      {
        long maxAge = ((Long)o).longValue();
        if (maxAge<System.currentTimeMillis())
        {
          // connection's max age has been exceeded
          ageMap.remove(conn);
          conn.close();
          if (log.beDebug())
          {
            log.debugT("closed real connection instance <"+conn.toString()+"> because it has exceeded its maximum lifetime");
          }
          // Replacing the last free connection needs no maxConns check, since a free connection is
          // swapped for a new one and the checked-out count is unchanged.
          if (connections.isEmpty()) 
          {
            // no other free connection left -> create a new one
            conn = newConnection();
          }
          else
          {
            //try another connection
            conn = null;
          }
        }
      }
    }
    else if ((maxConns == 0) || (checkedOutCount < maxConns)) 
    {
      // A new connection is created only when none is free and fewer than maxConns are out;
      // maxConns 0 means no limit.
      conn = newConnection();
    }

    return conn;
  }
 
  /**
   * Returns a new connection for the pool.<br/>
   * The transaction isolation and the autoCommit property are set.
   * @return real connection instance
   * @throws SQLException
   */
  private Connection newConnection() throws SQLException 
  {
    Connection conn = null;
    if (this.dbUser == null)
    {
      conn = DriverManager.getConnection(this.dbUrl);
    }
    else
    {
      conn = DriverManager.getConnection(this.dbUrl, this.dbUser, this.dbPass);
    }

    // embedded DataDirect connections have to be unlocked before use
    if( conn instanceof ExtEmbeddedConnection )
    {
      boolean unlocked = ((ExtEmbeddedConnection)conn).unlock("DRIVER_UNLOCK_CODE_PLACEHOLDER");
      if( !unlocked )
      {
        throw new SQLException("ExtEmbeddedConnection.unlock() returned false");
      }
    }
    // Isolation is set only when the driver supports it and a default is known; otherwise the
    // driver default stays in place.
    if (this.supportsTransactionIsolation)
    {
      if( this.defaultTransactionIsolation != NO_DEFAULT_TRANSACTION_ISOLATION )
      {
        conn.setTransactionIsolation(this.defaultTransactionIsolation);
      }
    }

    // Auto commit is always forced to the pool default, so a fresh connection matches what
    // returnConnection restores.
    conn.setAutoCommit(this.defaultAutoCommit);

    // For MS SQL only, each connection gets a 10000 ms lock timeout, so a blocked statement fails
    // instead of waiting without limit.
    if (dbType==DB_MSSQL)
    {
      Statement stmt = null;
      try 
      {
        stmt = conn.createStatement();
        stmt.executeUpdate("SET LOCK_TIMEOUT "+JDBCConnectionPool.MSSQL_LOCKTIMEOUT);
      }
      finally
      {
        // The statement is closed even if SET LOCK_TIMEOUT fails. The exception still propagates,
        // and no age entry is recorded for this connection.
        if (stmt!=null) stmt.close();
      }
    }

    // start the max age mechanism
    ageMap.put(conn, new Long(Math.round(Math.random()*MAX_CONN_AGE) +MAX_CONN_AGE+System.currentTimeMillis()));
    if ( log.beDebug() )
    {
      log.debugT("Created new connection instance <"+conn.toString()+">");
    }
    return conn;
  }
}
