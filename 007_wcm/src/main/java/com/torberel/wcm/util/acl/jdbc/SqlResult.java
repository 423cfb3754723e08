/*
 * Bundles a prepared statement with its result set so both can be closed together, the result set
 * first and null entries skipped.
 */
package com.torberel.wcm.util.acl.jdbc;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

class SqlResult
{
	public PreparedStatement m_statement = null;
	public ResultSet         m_result    = null;
	
	public void close () throws SQLException
	{
		if (m_result != null) m_result.close();
		if (m_statement != null) m_statement.close();
	}
}
