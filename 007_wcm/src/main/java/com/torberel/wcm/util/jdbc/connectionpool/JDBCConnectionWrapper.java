/*
 * Wraps a driver Connection that was handed out by JDBCConnectionPool, so that closing the wrapper
 * gives the real connection back to the pool instead of closing it. Each delegating method first
 * refuses to run once the wrapper is closed, then forwards to the real connection, and passes any
 * SQLException to evalException. evalException can set a lost-link flag, and returnToPool later
 * hands that flag to the pool. Statements are wrapped in JDBCStatementWrapper or
 * JDBCPreparedStatementWrapper with this wrapper as owner, and callable statements may be cached
 * by SQL text. A pending-statement count is reset by commit and rollback, and close and
 * setAutoCommit use it to log work left open in manual-commit mode.
 */
package com.torberel.wcm.util.jdbc.connectionpool;

import com.sap.tc.logging.Location;
import com.torberel.wcm.util.logging.LoggingFormatter;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

public class JDBCConnectionWrapper implements Connection
{
	/**
	 * The logging location comes from a class object cached in jdbcConnectionWrapperClass. At this
	 * point in static initialisation that field is still null, so classForName loads the class and
	 * stores it.
	 */
	private static final Location log = Location.getLocation(JDBCConnectionWrapper.jdbcConnectionWrapperClass == null ? (JDBCConnectionWrapper.jdbcConnectionWrapperClass = classForName("com.torberel.wcm.util.jdbc.connectionpool.JDBCConnectionWrapper")) : JDBCConnectionWrapper.jdbcConnectionWrapperClass);
	private final Connection realConn;
	private final JDBCConnectionPool pool;
	/**
	 * Set once, under the wrapper's lock, by returnToPool or remove. After that the delegating
	 * methods throw, and close, remove and returnToPool only log a warning.
	 */
	private boolean isClosed = false;
	/**
	 * Once set by evalException for a link-failure SQL state, it is never cleared in this class.
	 * It is reported to the pool when the connection is returned.
	 */
	private boolean lostNetworkConnection = false;
	/**
	 * Cached auto-commit mode: read from the driver once in the constructor and then kept in step
	 * by setAutoCommit, so getAutoCommit answers without asking the driver.
	 */
	private boolean isAutoCommitting;
	/**
	 * Maps SQL text, or SQL text plus result set type and concurrency, to callable statement
	 * wrappers. It is created only when the pool caches callable statements and is null otherwise.
	 */
	private java.util.HashMap statementCache;
	/**
	 * Captures the call stack at construction, so close and finalize can log where this wrapper
	 * was created.
	 */
	private final Exception ex;
	/**
	 * Counts statements, calls and nativeSQL requests since the last commit or rollback. For
	 * example, two createStatement calls in manual-commit mode leave it at 2, and a close without
	 * commit then logs an error.
	 */
	private int pendingStmtCnt = 0;
	static Class jdbcConnectionWrapperClass;

	public JDBCConnectionWrapper(Connection realConn, JDBCConnectionPool pool)
			throws SQLException
	{
		this.realConn = realConn;
		// If the driver throws here, the constructor fails and no wrapper is created.
		this.isAutoCommitting = realConn.getAutoCommit();
		this.pool = pool;
		if (this.pool.getCacheCallableStatements())
		{
			this.statementCache = new java.util.HashMap();
		}
		this.ex = new Exception();
		this.pendingStmtCnt = 0;
	}

	public JDBCConnectionPool getPool()
	{
		return this.pool;
	}

	public void close()
			throws SQLException
	{
		// This early check runs without the lock. returnToPool repeats it under the lock, so when
		// two callers race to close, only one returns the connection.
		if (this.isClosed)
		{
			log.warningT("close() of a connection that's already closed");
			return;
		}
		// Only manual-commit mode can hold an open transaction, so a positive count with
		// auto-commit on is not reported. The connection is returned in both cases.
		if ((this.pendingStmtCnt > 0) && (!this.isAutoCommitting))
		{
			log.errorT("close(85)",
					"returning non-autocommit connection with pending transaction: " + LoggingFormatter.extractCallstack(this.ex));
		}

		returnToPool(false);
	}

	public boolean isClosed() throws SQLException
	{
		return this.isClosed;
	}

	public void finalize()
	{
		// Runs when an unclosed wrapper is garbage collected. It logs the creation stack and
		// notifies the pool through releaseFinalizedConnection, which does not receive the real
		// connection.
		if (!this.isClosed)
		{
			log.errorT("finalize(98)", "finalizing JDBCConnectionWrapper on unclosed connection! - " + LoggingFormatter.extractCallstack(this.ex));
			this.pool.releaseFinalizedConnection();
		}
	}

	public void clearWarnings()
			throws SQLException
	{
		if (this.isClosed)
		{
			throw new SQLException("Pooled connection is closed");
		}
		try
		{
			this.realConn.clearWarnings();
		}
		catch (SQLException sqle)
		{
			evalException(sqle);
			throw sqle;
		}
	}

	public void commit()
			throws SQLException
	{
		if (this.isClosed)
		{
			throw new SQLException("Pooled connection is closed");
		}
		try
		{
			// JDBC drivers reject commit while auto-commit is on. Auto-commit is therefore
			// switched off for the call and restored in finally, even when commit fails.
			if (this.isAutoCommitting)
			{
				this.realConn.setAutoCommit(false);
				try
				{
					this.realConn.commit();
				}
				finally
				{
					this.realConn.setAutoCommit(true);
				}
			}
			else
			{
				this.realConn.commit();
			}

			// Reached only after a successful commit, so a failed commit leaves the count
			// unchanged.
			this.pendingStmtCnt = 0;
		}
		catch (SQLException sqle)
		{
			evalException(sqle);
			throw sqle;
		}
	}

	public Statement createStatement()
			throws SQLException
	{
		if (this.isClosed)
		{
			throw new SQLException("Pooled connection is closed");
		}
		try
		{
			// Raised before the driver creates the statement. Only commit, rollback and a switch
			// from auto-commit into manual mode reset the count to zero.
			this.pendingStmtCnt += 1;
			return new JDBCStatementWrapper(this.realConn.createStatement(), this);
		}
		catch (SQLException sqle)
		{
			evalException(sqle);
			throw sqle;
		}
	}

	public Statement createStatement(int resultsetType, int resultSetConcurrency)
			throws SQLException
	{
		if (this.isClosed)
		{
			throw new SQLException("Pooled connection is closed");
		}
		try
		{
			this.pendingStmtCnt += 1;
			return new JDBCStatementWrapper(this.realConn.createStatement(resultsetType, resultSetConcurrency), this);
		}
		catch (SQLException sqle)
		{
			evalException(sqle);
			throw sqle;
		}
	}

	public boolean getAutoCommit()
			throws SQLException
	{
		if (this.isClosed)
		{
			throw new SQLException("Pooled connection is closed");
		}
		return this.isAutoCommitting;
	}

	public String getCatalog()
			throws SQLException
	{
		if (this.isClosed)
		{
			throw new SQLException("Pooled connection is closed");
		}
		try
		{
			return this.realConn.getCatalog();
		}
		catch (SQLException sqle)
		{
			evalException(sqle);
			throw sqle;
		}
	}

	public DatabaseMetaData getMetaData()
			throws SQLException
	{
		if (this.isClosed)
		{
			throw new SQLException("Pooled connection is closed");
		}
		try
		{
			return this.realConn.getMetaData();
		}
		catch (SQLException sqle)
		{
			evalException(sqle);
			throw sqle;
		}
	}

	public int getTransactionIsolation()
			throws SQLException
	{
		if (this.isClosed)
		{
			throw new SQLException("Pooled connection is closed");
		}
		try
		{
			return this.realConn.getTransactionIsolation();
		}
		catch (SQLException sqle)
		{
			evalException(sqle);
			throw sqle;
		}
	}

	public SQLWarning getWarnings()
			throws SQLException
	{
		if (this.isClosed)
		{
			throw new SQLException("Pooled connection is closed");
		}
		try
		{
			return this.realConn.getWarnings();
		}
		catch (SQLException sqle)
		{
			evalException(sqle);
			throw sqle;
		}
	}

	public boolean isReadOnly()
			throws SQLException
	{
		if (this.isClosed)
		{
			throw new SQLException("Pooled connection is closed");
		}

		try
		{
			return this.realConn.isReadOnly();
		}
		catch (SQLException sqle)
		{
			evalException(sqle);
			throw sqle;
		}
	}

	public String nativeSQL(String sql)
			throws SQLException
	{
		if (this.isClosed)
		{
			throw new SQLException("Pooled connection is closed");
		}
		try
		{
			// nativeSQL only translates SQL text, yet it still counts as pending work.
			this.pendingStmtCnt += 1;
			return this.realConn.nativeSQL(sql);
		}
		catch (SQLException sqle)
		{
			evalException(sqle);
			throw sqle;
		}
	}

	public CallableStatement prepareCall(String sql)
			throws SQLException
	{
		if (this.isClosed)
		{
			throw new SQLException("Pooled connection is closed");
		}
		CallableStatement cs = null;
		try
		{
			// Here the cache key is the SQL text alone. The three-argument overload builds a
			// different key, so the same SQL can have two cached entries.
			if (this.pool.getCacheCallableStatements())
			{
				cs = (CallableStatement) this.statementCache.get(sql);
				if (cs == null)
				{
					cs = new JDBCCallableStatementWrapper(this.realConn.prepareCall(sql), this);
					this.statementCache.put(sql, cs);
				}
				else
				{
					// The same cached statement object goes to every caller that asks for this
					// SQL. Bound parameters, warnings and batched commands from its previous use
					// are cleared before it is handed out again.
					cs.clearParameters();
					cs.clearWarnings();
					cs.clearBatch();
				}
			}
			else
			{
				// Without caching, the driver statement is returned unwrapped, so SQLExceptions
				// raised on it do not reach evalException.
				cs = this.realConn.prepareCall(sql);
			}
			this.pendingStmtCnt += 1;
			return cs;
		}
		catch (SQLException sqle)
		{
			evalException(sqle);
			throw sqle;
		}
	}

	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency)
			throws SQLException
	{
		if (this.isClosed)
		{
			throw new SQLException("Pooled connection is closed");
		}
		CallableStatement cs = null;
		try
		{
			if (this.pool.getCacheCallableStatements())
			{
				// Key example: SQL "{call p(?)}" with type 1003 and concurrency 1007 gives the key
				// "{call p(?)}~1003~1007".
				cs = (CallableStatement) this.statementCache.get(sql + "~" + resultSetType + "~" + resultSetConcurrency);
				if (cs == null)
				{
					cs = new JDBCCallableStatementWrapper(this.realConn.prepareCall(sql, resultSetType, resultSetConcurrency), this);
					this.statementCache.put(sql + "~" + resultSetType + "~" + resultSetConcurrency, cs);
				}
				else
				{
					cs.clearParameters();
					cs.clearWarnings();
					cs.clearBatch();
				}
			}
			else
			{
				cs = this.realConn.prepareCall(sql, resultSetType, resultSetConcurrency);
			}
			this.pendingStmtCnt += 1;
			return cs;
		}
		catch (SQLException sqle)
		{
			evalException(sqle);
			throw sqle;
		}
	}

	public PreparedStatement prepareStatement(String sql)
			throws SQLException
	{
		if (this.isClosed)
		{
			throw new SQLException("Pooled connection is closed");
		}
		try
		{
			this.pendingStmtCnt += 1;
			return new JDBCPreparedStatementWrapper(this.realConn.prepareStatement(sql), this);
		}
		catch (SQLException sqle)
		{
			evalException(sqle);
			throw sqle;
		}
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
			throws SQLException
	{
		if (this.isClosed)
		{
			throw new SQLException("Pooled connection is closed");
		}
		try
		{
			this.pendingStmtCnt += 1;
			return new JDBCPreparedStatementWrapper(this.realConn.prepareStatement(sql, resultSetType, resultSetConcurrency), this);
		}
		catch (SQLException sqle)
		{
			evalException(sqle);
			throw sqle;
		}
	}

	public void rollback()
			throws SQLException
	{
		if (this.isClosed)
		{
			throw new SQLException("Pooled connection is closed");
		}
		try
		{
			// Uses the same auto-commit switch as commit, because drivers reject rollback while
			// auto-commit is on. The count is reset only if the rollback succeeds.
			if (this.isAutoCommitting)
			{
				this.realConn.setAutoCommit(false);
				try
				{
					this.realConn.rollback();
				}
				finally
				{
					this.realConn.setAutoCommit(true);
				}
			}
			else
			{
				this.realConn.rollback();
			}
			this.pendingStmtCnt = 0;
		}
		catch (SQLException sqle)
		{
			evalException(sqle);
			throw sqle;
		}
	}

	public void setAutoCommit(boolean autoCommit)
			throws SQLException
	{
		if (this.isClosed)
		{
			throw new SQLException("Pooled connection is closed");
		}
		try
		{
			// When the requested mode equals the cached one, the driver is not called at all.
			if (autoCommit != this.isAutoCommitting)
			{
				// Leaving manual mode with pending work is logged but still carried out. Entering
				// manual mode from auto-commit resets the count, because statements run under
				// auto-commit were already committed. Leaving manual mode with a zero count
				// changes nothing else.
				if ((this.pendingStmtCnt > 0) && (!this.isAutoCommitting))
				{
					log.errorT("setAutoCommit(418)", "changing connection with pending transaction to autocommit mode!");
				}
				else if (this.isAutoCommitting)
				{
					this.pendingStmtCnt = 0;
				}

				this.realConn.setAutoCommit(autoCommit);
				// Updated only after the driver accepts the change, so after a failure the cached
				// mode still matches the driver.
				this.isAutoCommitting = autoCommit;
			}
		}
		catch (SQLException sqle)
		{
			evalException(sqle);
			throw sqle;
		}
	}

	public void setCatalog(String catalog)
			throws SQLException
	{
		if (this.isClosed)
		{
			throw new SQLException("Pooled connection is closed");
		}
		try
		{
			this.realConn.setCatalog(catalog);
		}
		catch (SQLException sqle)
		{
			evalException(sqle);
			throw sqle;
		}
	}

	public void setReadOnly(boolean readOnly)
			throws SQLException
	{
		if (this.isClosed)
		{
			throw new SQLException("Pooled connection is closed");
		}
		try
		{
			this.realConn.setReadOnly(readOnly);
		}
		catch (SQLException sqle)
		{
			evalException(sqle);
			throw sqle;
		}
	}

	public void setTransactionIsolation(int level)
			throws SQLException
	{
		if (this.isClosed)
		{
			throw new SQLException("Pooled connection is closed");
		}
		try
		{
			// Skips the driver's setter when the level already matches. Both the read and the
			// write can throw, and either failure goes through evalException.
			if (this.realConn.getTransactionIsolation() != level)
			{
				this.realConn.setTransactionIsolation(level);
			}
		}
		catch (SQLException sqle)
		{
			evalException(sqle);
			throw sqle;
		}
	}

	public Map getTypeMap()
			throws SQLException
	{
		if (this.isClosed)
		{
			throw new SQLException("Pooled connection is closed");
		}
		try
		{
			return this.realConn.getTypeMap();
		}
		catch (SQLException sqle)
		{
			evalException(sqle);
			throw sqle;
		}
	}

	public void setTypeMap(Map map)
			throws SQLException
	{
		if (this.isClosed)
		{
			throw new SQLException("Pooled connection is closed");
		}
		try
		{
			this.realConn.setTypeMap(map);
		}
		catch (SQLException sqle)
		{
			evalException(sqle);
			throw sqle;
		}
	}

	public void remove()
	{
		// Hands over the closed flag the same way returnToPool does, but asks the pool to remove
		// the real connection instead of taking it back.
		synchronized (this)
		{
			if (this.isClosed)
			{
				log.warningT("remove() of a connection that's already closed");
				return;
			}
			this.isClosed = true;
		}
		this.pool.removeConnection(this.realConn);
	}

	void returnToPool(boolean cleanState)
			throws SQLException
	{
		// The test and set of isClosed happen under the lock, so only one of close, returnToPool
		// or remove proceeds. The pool call itself is made outside the lock.
		synchronized (this)
		{
			if (this.isClosed)
			{
				log.warningT("returnToPool() of a connection that's already closed");
				return;
			}
			this.isClosed = true;
		}
		this.pool.returnConnection(this.realConn, cleanState, this.lostNetworkConnection);
	}

	// SQL states indicating a broken link mark the connection as lost for the pool
	void evalException(SQLException ex)
	{
		// Null input, or a link already marked lost, needs no check. The flag only ever changes
		// from false to true.
		if ((ex == null) || (this.lostNetworkConnection))
		{
			return;
		}
		String sqlState = ex.getSQLState();
		if (sqlState != null)
		{
			// For example, 08S01 matches the 08S0 prefix and 08001 matches 0800, so both set the
			// flag. 42000 matches none and leaves the flag false, and a null state is ignored.
			if ((sqlState.startsWith("08S0")) || (sqlState.startsWith("0800")) || (sqlState.equals("HY000")))
			{
				this.lostNetworkConnection = true;
			}
		}
	}

	static Class classForName(String className)
	{
		try
		{
			// A missing class becomes NoClassDefFoundError, which is an Error, so a failure here
			// aborts static initialisation of this class.
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * These methods and the remaining ones below do not reach the driver or check isClosed. Each
	 * returns null, false or 0, or does nothing.
	 */
	@Override
	public java.sql.Array createArrayOf(String typeName, Object[] elements) throws SQLException
	{
		return null;
	}

	@Override
	public java.sql.Blob createBlob() throws SQLException
	{
		return null;
	}

	@Override
	public java.sql.Clob createClob() throws SQLException
	{
		return null;
	}

	@Override
	public java.sql.NClob createNClob() throws SQLException
	{
		return null;
	}

	@Override
	public java.sql.SQLXML createSQLXML() throws SQLException
	{
		return null;
	}

	@Override
	public java.sql.Struct createStruct(String typeName, Object[] attributes) throws SQLException
	{
		return null;
	}

	@Override
	public Properties getClientInfo() throws SQLException
	{
		return null;
	}

	@Override
	public String getClientInfo(String name) throws SQLException
	{
		return null;
	}

	@Override
	public boolean isValid(int timeout) throws SQLException
	{
		return false;
	}

	@Override
	public void setClientInfo(Properties properties) throws SQLClientInfoException
	{

	}

	@Override
	public void setClientInfo(String name, String value) throws SQLClientInfoException
	{

	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException
	{
		return false;
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException
	{
		return null;
	}

	@Override
	public int getHoldability() throws SQLException
	{
		return 0;
	}

	@Override
	public void setHoldability(int holdability) throws SQLException
	{

	}

	@Override
	public Savepoint setSavepoint() throws SQLException
	{
		return null;
	}

	@Override
	public Savepoint setSavepoint(String name) throws SQLException
	{
		return null;
	}

	@Override
	public void rollback(Savepoint savepoint) throws SQLException
	{

	}

	@Override
	public void releaseSavepoint(Savepoint savepoint) throws SQLException
	{

	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
	{
		return null;
	}

	@Override
	public String getSchema() throws SQLException
	{
		return null;
	}

	@Override
	public void setSchema(String schema) throws SQLException
	{

	}

	@Override
	public void abort(Executor executor) throws SQLException
	{

	}

	@Override
	public int getNetworkTimeout() throws SQLException
	{
		return 0;
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
	{
		return null;
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
	{
		return null;
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException
	{
		return null;
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException
	{
		return null;
	}

	@Override
	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException
	{
		return null;
	}

	@Override
	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException
	{

	}


}
