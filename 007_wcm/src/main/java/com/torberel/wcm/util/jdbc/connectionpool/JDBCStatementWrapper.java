/*
 * Wraps one driver statement for a connection pool so that every failure the driver raises through
 * it reaches the owning JDBCConnectionWrapper before the caller sees it. Apart from getConnection,
 * unwrap and isWrapperFor, each method has the same shape. It calls the same method on realS and
 * returns its result unchanged, or on SQLException it passes the exception to evalException and
 * rethrows it. Result sets, warnings and key sets come straight from the driver and are not
 * wrapped, so errors raised later on them do not reach evalException. The statement keeps no state
 * beyond the two references set at construction.
 */
package com.torberel.wcm.util.jdbc.connectionpool;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

/**
 * Pooled view of a driver statement, handed out by {@link JDBCConnectionWrapper}. Each method
 * forwards to the wrapped driver statement. Any SQLException goes to the owning connection
 * wrapper's evalException and then the same object is rethrown.
 */
class JDBCStatementWrapper implements Statement
{
  /** the real underlying statement */
  protected Statement realS;
  /** the connection wrapper that created this statement */
  protected Connection conn;

  /**
   * @param realS   the real underlying statement
   * @param conn    the connection that creates this statement
   */
  public JDBCStatementWrapper(Statement realS, JDBCConnectionWrapper conn) throws SQLException
  {
    // Stored as given; every forwarding method dereferences it, so a null statement would make
    // each of them throw NullPointerException on first use.
    this.realS = realS;
    // Held under the Connection supertype; the casts in the catch blocks rely on this field still
    // holding the JDBCConnectionWrapper passed to the constructor.
    this.conn = conn;
  }

  /**
   * Returns the pooled connection wrapper, not the driver's connection, so a caller closing it
   * hands the connection back to the pool.
   */
  public Connection getConnection() throws SQLException {
    // No driver call is made here, so this cannot throw despite its signature.
    return this.conn;
  }

  /**
   * The driver's ResultSet is returned as is, so its getStatement() yields the driver statement
   * rather than this wrapper.
   */
  public ResultSet executeQuery(String sql) throws SQLException {
    try {
      return this.realS.executeQuery(sql);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      // Rethrowing the same object keeps the driver's SQLState, error code and chained exceptions
      // intact for the caller; evalException merely sees it first.
      throw sqle;
    }
  }

  /**
   * Returns the row count for INSERT, UPDATE or DELETE, or 0 for statements that return nothing,
   * as JDBC defines.
   */
  public int executeUpdate(String sql) throws SQLException {
    try {
      return this.realS.executeUpdate(sql);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  /**
   * Closes only the driver statement; the pooled connection stays open. Under JDBC, closing an
   * already closed statement has no effect, so a second call does nothing.
   */
  public void close() throws SQLException {
    try {
      this.realS.close();
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  public int getMaxFieldSize() throws SQLException {
    try {
      return this.realS.getMaxFieldSize();
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  /**
   * Zero means no limit on the bytes returned per character or binary column.
   */
  public void setMaxFieldSize(int max) throws SQLException {
    try {
      this.realS.setMaxFieldSize(max);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  public int getMaxRows() throws SQLException {
    try {
      return this.realS.getMaxRows();
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  /**
   * Zero means no row limit; under JDBC, rows beyond a nonzero limit are dropped silently.
   */
  public void setMaxRows(int max) throws SQLException {
    try {
      this.realS.setMaxRows(max);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  public void setEscapeProcessing(boolean enable) throws SQLException {
    try {
      this.realS.setEscapeProcessing(enable);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  public int getQueryTimeout() throws SQLException {
    try {
      return this.realS.getQueryTimeout();
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  /**
   * The value is in seconds; zero means the driver waits without limit.
   */
  public void setQueryTimeout(int seconds) throws SQLException {
    try {
      this.realS.setQueryTimeout(seconds);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  /**
   * Meant to be called from another thread while this statement runs. The interrupted execute call
   * then fails in its own thread, and its catch block hands that exception to evalException.
   */
  public void cancel() throws SQLException {
    try {
      this.realS.cancel();
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  /**
   * Returns the driver's warning chain unwrapped, or null when there are no warnings.
   */
  public SQLWarning getWarnings() throws SQLException {
    try {
      return this.realS.getWarnings();
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  public void clearWarnings() throws SQLException {
    try {
      this.realS.clearWarnings();
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  public void setCursorName(String name) throws SQLException {
    try {
      this.realS.setCursorName(name);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  /**
   * Returns true when the first result is a result set and false for an update count or no result.
   * Example: a single UPDATE gives false, then getUpdateCount() gives the row count, then
   * getMoreResults() gives false and getUpdateCount() gives -1, which ends the walk.
   */
  public boolean execute(String sql) throws SQLException {
    try {
      return this.realS.execute(sql);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  public ResultSet getResultSet() throws SQLException {
    try {
      return this.realS.getResultSet();
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  /**
   * Returns -1 once the current result is a result set or no results remain.
   */
  public int getUpdateCount() throws SQLException {
    try {
      return this.realS.getUpdateCount();
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  /**
   * Moving to the next result implicitly closes any result set this statement currently has open.
   */
  public boolean getMoreResults() throws SQLException {
    try {
      return this.realS.getMoreResults();
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  public void setFetchDirection(int direction) throws SQLException {
    try {
      this.realS.setFetchDirection(direction);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  public int getFetchDirection() throws SQLException {
    try {
      return this.realS.getFetchDirection();
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  /**
   * This is only a hint to the driver; zero leaves the choice of fetch size to the driver.
   */
  public void setFetchSize(int rows) throws SQLException {
    try {
      this.realS.setFetchSize(rows);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  public int getFetchSize() throws SQLException {
    try {
      return this.realS.getFetchSize();
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  public int getResultSetConcurrency() throws SQLException {
    try {
      return this.realS.getResultSetConcurrency();
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  public int getResultSetType() throws SQLException {
    try {
      return this.realS.getResultSetType();
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  public void addBatch(String sql) throws SQLException {
    try {
      this.realS.addBatch(sql);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  public void clearBatch() throws SQLException {
    try {
      this.realS.clearBatch();
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  /**
   * Runs the commands queued by addBatch; the array holds one update count per command, in the
   * order the commands were added.
   */
  public int[] executeBatch() throws SQLException {
    try {
      return this.realS.executeBatch();
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  /**
   * current is one of Statement.CLOSE_CURRENT_RESULT, KEEP_CURRENT_RESULT or CLOSE_ALL_RESULTS; it
   * decides what happens to result sets that are already open.
   */
  public boolean getMoreResults(int current) throws SQLException {
    try {
      return this.realS.getMoreResults(current);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  /**
   * Yields keys only after an execute or executeUpdate overload below that asked for them.
   */
  public ResultSet getGeneratedKeys() throws SQLException {
    try {
      return this.realS.getGeneratedKeys();
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
    try {
      return this.realS.executeUpdate(sql, autoGeneratedKeys);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
    try {
      return this.realS.executeUpdate(sql, columnIndexes);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  public int executeUpdate(String sql, String[] columnNames) throws SQLException {
    try {
      return this.realS.executeUpdate(sql, columnNames);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
    try {
      return this.realS.execute(sql, autoGeneratedKeys);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  public boolean execute(String sql, int[] columnIndexes) throws SQLException {
    try {
      return this.realS.execute(sql, columnIndexes);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  public boolean execute(String sql, String[] columnNames) throws SQLException {
    try {
      return this.realS.execute(sql, columnNames);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  public int getResultSetHoldability() throws SQLException {
    try {
      return this.realS.getResultSetHoldability();
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  /**
   * Reports the driver statement's state, which close() above changes.
   */
  public boolean isClosed() throws SQLException {
    try {
      return this.realS.isClosed();
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  /**
   * A hint for a statement pool; whether pooling actually happens is up to the driver.
   */
  public void setPoolable(boolean poolable) throws SQLException {
    try {
      this.realS.setPoolable(poolable);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  public boolean isPoolable() throws SQLException {
    try {
      return this.realS.isPoolable();
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  /**
   * The driver statement then closes itself once all its result sets are closed, and this wrapper
   * is not notified.
   */
  public void closeOnCompletion() throws SQLException {
    try {
      this.realS.closeOnCompletion();
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  public boolean isCloseOnCompletion() throws SQLException {
    try {
      return this.realS.isCloseOnCompletion();
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  /**
   * Exceptions from this method and isWrapperFor go straight to the caller without passing through
   * evalException. unwrap returns the driver object itself, so calls made on it bypass this
   * wrapper.
   */
  public <T> T unwrap(Class<T> iface) throws SQLException {
    return this.realS.unwrap(iface);
  }

  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    return this.realS.isWrapperFor(iface);
  }
}
