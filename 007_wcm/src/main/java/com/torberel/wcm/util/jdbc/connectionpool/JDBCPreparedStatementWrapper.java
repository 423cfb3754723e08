/*
 * Wraps a driver PreparedStatement so that its parameter setters and execute methods run on the
 * real statement, while failures are checked for a lost database link. Each delegating method
 * casts the inherited realS to PreparedStatement and forwards its arguments unchanged. On
 * SQLException it passes the exception to the owning JDBCConnectionWrapper's evalException and
 * then rethrows it, so the connection can report a broken link when it goes back to its pool.
 * Instances come from JDBCConnectionWrapper.prepareStatement, which counts each one as pending
 * work. Result sets, metadata and the newer overloads near the end are neither wrapped nor
 * checked.
 */
package com.torberel.wcm.util.jdbc.connectionpool;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * The class is package-private, so only code in this package creates these wrappers. The wrapped
 * statement and the owning connection are kept by the superclass.
 */
class JDBCPreparedStatementWrapper extends JDBCStatementWrapper
		implements PreparedStatement
{
  public JDBCPreparedStatementWrapper(PreparedStatement realS, JDBCConnectionWrapper conn)
    throws SQLException
  {
    // The cast in every method below relies on realS still being the PreparedStatement passed in
    // here.
    super(realS, conn);
  }

  public ResultSet executeQuery() throws SQLException {
    try {
      // Result sets come back as the driver's own objects, not wrapped, so SQLExceptions raised
      // while reading rows bypass evalException.
      return ((PreparedStatement)this.realS).executeQuery();
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  public int executeUpdate() throws SQLException {
    try {
      // The update count is returned as the driver reports it. The connection's pending count is
      // not touched here; it was raised when the statement was created.
      return ((PreparedStatement)this.realS).executeUpdate();
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  /**
   * Every parameter setter follows this pattern: forward the index and value to the driver, and on
   * SQLException let the connection record a lost link before rethrowing. An index out of range is
   * left for the driver to reject.
   */
  public void setNull(int parameterIndex, int sqlType) throws SQLException {
    try {
      ((PreparedStatement)this.realS).setNull(parameterIndex, sqlType);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  public void setBoolean(int parameterIndex, boolean x) throws SQLException {
    try {
      ((PreparedStatement)this.realS).setBoolean(parameterIndex, x);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  public void setByte(int parameterIndex, byte x) throws SQLException {
    try {
      ((PreparedStatement)this.realS).setByte(parameterIndex, x);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  public void setShort(int parameterIndex, short x) throws SQLException {
    try {
      ((PreparedStatement)this.realS).setShort(parameterIndex, x);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  public void setInt(int parameterIndex, int x) throws SQLException {
    try {
      ((PreparedStatement)this.realS).setInt(parameterIndex, x);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  public void setLong(int parameterIndex, long x) throws SQLException {
    try {
      ((PreparedStatement)this.realS).setLong(parameterIndex, x);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  public void setFloat(int parameterIndex, float x) throws SQLException {
    try {
      ((PreparedStatement)this.realS).setFloat(parameterIndex, x);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  public void setDouble(int parameterIndex, double x) throws SQLException {
    try {
      ((PreparedStatement)this.realS).setDouble(parameterIndex, x);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
    try {
      ((PreparedStatement)this.realS).setBigDecimal(parameterIndex, x);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  public void setString(int parameterIndex, String x) throws SQLException {
    try {
      ((PreparedStatement)this.realS).setString(parameterIndex, x);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  /**
   * The array reference is handed straight to the driver together with the index.
   */
  public void setBytes(int parameterIndex, byte[] x) throws SQLException {
    try {
      ((PreparedStatement)this.realS).setBytes(parameterIndex, x);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  public void setDate(int parameterIndex, Date x) throws SQLException {
    try {
      ((PreparedStatement)this.realS).setDate(parameterIndex, x);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  public void setTime(int parameterIndex, Time x) throws SQLException {
    try {
      ((PreparedStatement)this.realS).setTime(parameterIndex, x);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
    try {
      ((PreparedStatement)this.realS).setTimestamp(parameterIndex, x);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  /**
   * The stream setters with an int length forward that length as given. The long-length and
   * length-free overloads near the end do not reach the driver.
   */
  public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
    try {
      ((PreparedStatement)this.realS).setAsciiStream(parameterIndex, x, length);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  /**
   * Forwarded like the other stream setters, even though PreparedStatement marks this method
   * deprecated.
   */
  public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
    try {
      ((PreparedStatement)this.realS).setUnicodeStream(parameterIndex, x, length);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
    try {
      ((PreparedStatement)this.realS).setBinaryStream(parameterIndex, x, length);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  /**
   * Drops every bound value on the driver statement, so each parameter must be set again before
   * the next execution.
   */
  public void clearParameters() throws SQLException {
    try {
      ((PreparedStatement)this.realS).clearParameters();
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  /**
   * The three setObject overloads differ only in how much type information reaches the driver:
   * target type and scale, target type alone, or none.
   */
  public void setObject(int parameterIndex, Object x, int targetSqlType, int scale) throws SQLException {
    try {
      ((PreparedStatement)this.realS).setObject(parameterIndex, x, targetSqlType, scale);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
    try {
      ((PreparedStatement)this.realS).setObject(parameterIndex, x, targetSqlType);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  public void setObject(int parameterIndex, Object x) throws SQLException {
    try {
      ((PreparedStatement)this.realS).setObject(parameterIndex, x);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  /**
   * Returns the driver's flag that tells whether the first result is a result set. Failures go
   * through evalException, just as query and update failures do.
   */
  public boolean execute() throws SQLException {
    try {
      return ((PreparedStatement)this.realS).execute();
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  /**
   * Adds the currently bound parameter values to the driver's batch. Running that batch uses the
   * methods inherited from the superclass.
   */
  public void addBatch() throws SQLException {
    try {
      ((PreparedStatement)this.realS).addBatch();
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
    try {
      ((PreparedStatement)this.realS).setCharacterStream(parameterIndex, reader, length);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  public void setRef(int parameterIndex, Ref x) throws SQLException {
    try {
      ((PreparedStatement)this.realS).setRef(parameterIndex, x);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  /**
   * Blob and Clob objects are forwarded as given. The stream-based setBlob and setClob overloads
   * further down are the ones that do not reach the driver.
   */
  public void setBlob(int parameterIndex, Blob x) throws SQLException {
    try {
      ((PreparedStatement)this.realS).setBlob(parameterIndex, x);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  public void setClob(int parameterIndex, Clob x) throws SQLException {
    try {
      ((PreparedStatement)this.realS).setClob(parameterIndex, x);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  public void setArray(int parameterIndex, Array x) throws SQLException {
    try {
      ((PreparedStatement)this.realS).setArray(parameterIndex, x);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  /**
   * Describes the result columns rather than the database, and the driver's object is returned
   * unwrapped.
   */
  public ResultSetMetaData getMetaData() throws SQLException {
    try {
      return ((PreparedStatement)this.realS).getMetaData();
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  /**
   * The Calendar variants let the driver build the value in the calendar's time zone, and the
   * calendar is forwarded as given.
   */
  public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
    try {
      ((PreparedStatement)this.realS).setDate(parameterIndex, x, cal);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
    try {
      ((PreparedStatement)this.realS).setTime(parameterIndex, x, cal);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
    try {
      ((PreparedStatement)this.realS).setTimestamp(parameterIndex, x, cal);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  /**
   * Here paramIndex means the same as parameterIndex in the other setters, and typeName is
   * forwarded with the SQL type.
   */
  public void setNull(int paramIndex, int sqlType, String typeName) throws SQLException {
    try {
      ((PreparedStatement)this.realS).setNull(paramIndex, sqlType, typeName);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

/**
 * Neither this method nor the overloads after it reach the driver. The setters do nothing,
 * getParameterMetaData returns null, and none of them call evalException.
 */
@Override
public void setURL(int parameterIndex, URL x) throws SQLException
{
	
}

@Override
public ParameterMetaData getParameterMetaData() throws SQLException
{
	return null;
}

@Override
public void setRowId(int parameterIndex, RowId x) throws SQLException
{
	
}

@Override
public void setNString(int parameterIndex, String value) throws SQLException
{
	
}

@Override
public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException
{
	
}

@Override
public void setNClob(int parameterIndex, NClob value) throws SQLException
{
	
}

@Override
public void setClob(int parameterIndex, Reader reader, long length) throws SQLException
{
	
}

@Override
public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException
{
	
}

@Override
public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException
{
	
}

@Override
public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException
{
	
}

@Override
public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException
{
	
}

@Override
public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException
{
	
}

@Override
public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException
{
	
}

@Override
public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException
{
	
}

@Override
public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException
{
	
}

@Override
public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException
{
	
}

@Override
public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException
{
	
}

@Override
public void setClob(int parameterIndex, Reader reader) throws SQLException
{
	
}

@Override
public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException
{
	
}

@Override
public void setNClob(int parameterIndex, Reader reader) throws SQLException
{
	
}
}
