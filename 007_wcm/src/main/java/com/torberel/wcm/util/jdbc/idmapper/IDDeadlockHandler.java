package com.torberel.wcm.util.jdbc.idmapper;

import com.sap.tc.logging.Location;
import com.sap.tc.logging.LogController;
import com.torberel.wcm.WcmException;
import com.torberel.wcm.util.jdbc.connectionpool.JDBCConnectionPool;
import com.torberel.wcm.util.logging.LoggingFormatter;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Decides whether a failed statement on one connection should be rolled back and retried.
 */
class IDDeadlockHandler
{
  private static Location log = Location.getLocation( ( (( IDDeadlockHandler.idDeadlockHandlerClass == null ) ? (idDeadlockHandlerClass = classForName("com.torberel.wcm.util.jdbc.idmapper.IDDeadlockHandler")) : IDDeadlockHandler.idDeadlockHandlerClass).getName() ) );

  private JDBCConnectionPool pool;
  private Connection connection;
  private int retryCounter;

  /**
    * Constructor.
    *
    * @param pool The JDBC connection pool
    * @param connection The JDBC connection used in a IDMapper object.
    */
  IDDeadlockHandler( JDBCConnectionPool pool, Connection connection )
  {
    // One budget of 20 retries per handler, shared by both overloads.
    this.retryCounter = 20;
    this.pool = pool;
    this.connection = connection;
  }

  /**
   * Returns false only for null. Otherwise it returns true after rollback and pause, or throws the
   * given exception.
   */
  boolean isTransientDeadlock( IDMapperException e ) throws IDMapperException
  {
    if( e == null )
      return false;
    Throwable cause = ( (WcmException)e ).getContainedException();
    // The post-decrement allows exactly 20 true results. After that every deadlock is rethrown.
    if( ( cause instanceof SQLException ) && ( pool.isDeadlock( (SQLException)cause ) ) && ( retryCounter-- > 0 ) )
    {
      if( ( (LogController)log ).beDebug() )
        log.debugT( "deadlock encountered; " + retryCounter + " retries left" );
      try
      {
        // Rollback ends the deadlocked transaction so the caller can rerun it from the start.
        connection.rollback();
      }
      catch( SQLException sqle )
      {
        log.warningT( "rollback failed: " + LoggingFormatter.extractCallstack( sqle ) );
        // The original deadlock is rethrown, not the rollback failure, which is only logged.
        throw e;
      }
      // sleep for a random time
      long sleepTime = 25 + (long)( Math.random() * 100 );
      try
      {
        // A random pause of 25 to 124 ms keeps competing transactions from colliding again at
        // once.
        Thread.sleep( sleepTime );
      }
      catch( InterruptedException ie )
      {
        Thread.currentThread().interrupt();
        throw e;
      }
      return true;
    }
    else
      throw e;
  }

  /**
    * Determines whether an SQL exception indicates a transient deadlock in the database system.
    *
    * @param e The SQL exception to check.
    *
    * @return <code>true</code> if the exception indicates a transient deadlock that should be treated by a rollback and retry of
    * the transaction.
    *
    * @throws SQLException The passed SQL exception in case of no transient deadlock.
    */
  boolean isTransientDeadlock( SQLException e ) throws SQLException
  {
    if( e == null )
      return false;
    if( ( pool.isDeadlock( e ) ) && ( retryCounter-- > 0 ) )
    {
      if( ( (LogController)log ).beDebug() )
        log.debugT( "deadlock encountered; " + retryCounter + " retries left" );
      try
      {
        connection.rollback();
      }
      catch( SQLException sqle )
      {
        log.warningT( "rollback failed: " + LoggingFormatter.extractCallstack( sqle ) );
        throw e;
      }
      // sleep for a random time
      long sleepTime = 25 + (long)( Math.random() * 100 );
      try
      {
        Thread.sleep( sleepTime );
      }
      catch( InterruptedException ie )
      {
        Thread.currentThread().interrupt();
        throw e;
      }
      return true;
    }
    else
      throw e;
  }

  // Cached class object, resolved lazily by name for the logger above.
  static Class idDeadlockHandlerClass;

  /**
   * A missing class becomes NoClassDefFoundError, so the logger's static initialisation fails with
   * an Error rather than a checked exception.
   */
  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException ex)
    {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }
}
