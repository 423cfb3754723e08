/*
 * Gives pooled connections a CallableStatement that forwards every call to the driver's real
 * statement, held by the superclass in realS. Each method casts realS to CallableStatement, calls
 * the method of the same name with the same arguments and returns its result unchanged. When the
 * driver throws SQLException, the method first passes it to evalException on the owning
 * JDBCConnectionWrapper and then rethrows that same exception object. No state lives here beyond
 * the inherited realS and conn fields, and the constructor only accepts a real CallableStatement
 * plus the connection wrapper that created it.
 */
package com.torberel.wcm.util.jdbc.connectionpool;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * A wrapper class for java.sql.CallableStatement interface.<br/>
 * It holds a reference to the real underlying JDBC statement object.
 * @see JDBCPreparedStatementWrapper
 */
class JDBCCallableStatementWrapper extends JDBCPreparedStatementWrapper implements CallableStatement
{

  /**
   * Constructor
   * @param realS   the real underlying statement
   * @param conn    the connection that creates this statement
   * @exception SQLException if a database access error occurs.
   */
  public JDBCCallableStatementWrapper( CallableStatement realS, JDBCConnectionWrapper conn ) throws SQLException
  {
    // Passing the real statement typed as CallableStatement is what lets every method below cast
    // realS back to CallableStatement; conn is kept by the superclass and cast to
    // JDBCConnectionWrapper in each catch block.
    super( realS, conn );
  }

  /**
   * Registers an OUT parameter by its 1-based position on the real statement; JDBC needs this
   * before execution, so that the getters below can read the value afterwards.
   */
  public void registerOutParameter(int parameterIndex,
                                int sqlType)
                         throws SQLException
  {
    // The try covers only the delegated call, so each SQLException the driver raises reaches the
    // connection wrapper's evalException before the caller sees it.
    try {
      ((CallableStatement)realS).registerOutParameter(parameterIndex,
                                                 sqlType);
    } catch (SQLException sqle) {
       ((JDBCConnectionWrapper)conn).evalException(sqle);
       // The original exception object is rethrown, not wrapped, so the caller still gets the
       // driver's message, SQLState and error code.
       throw sqle;
    }
  }

  /**
   * Adds a scale to the two-argument form; for NUMERIC and DECIMAL OUT parameters JDBC treats it
   * as the number of digits after the decimal point.
   */
  public void registerOutParameter(int parameterIndex,
                                int sqlType,
                                int scale)
                         throws SQLException
  {
    try {
      ((CallableStatement)realS).registerOutParameter(parameterIndex,
                                                 sqlType,
                                                 scale);
    } catch (SQLException sqle) {
       ((JDBCConnectionWrapper)conn).evalException(sqle);
       throw sqle;
    }
  }

  /**
   * Reports on the last OUT parameter read through the real statement; since every getter here
   * forwards to the same realS, the driver's record of that read applies, so call it right after
   * the getter in question.
   */
  public boolean wasNull()
         throws SQLException
  {
    try {
      return ((CallableStatement)realS).wasNull();
    } catch (SQLException sqle) {
       ((JDBCConnectionWrapper)conn).evalException(sqle);
       throw sqle;
    }
  }

  /**
   * Returns the driver's value for the 1-based position as is, including null for SQL NULL; the
   * wrapper neither converts nor caches it.
   */
  public String getString(int parameterIndex)
           throws SQLException
  {
    try {
      return ((CallableStatement)realS).getString(parameterIndex);
    } catch (SQLException sqle) {
       ((JDBCConnectionWrapper)conn).evalException(sqle);
       throw sqle;
    }
  }

  /**
   * Like the driver, primitive getters give false, 0 or 0.0 for SQL NULL, so callers need wasNull
   * to tell NULL apart from a real false or zero.
   */
  public boolean getBoolean(int parameterIndex)
             throws SQLException
  {
    try {
      return ((CallableStatement)realS).getBoolean(parameterIndex);
    } catch (SQLException sqle) {
       ((JDBCConnectionWrapper)conn).evalException(sqle);
       throw sqle;
    }
  }

  public byte getByte(int parameterIndex)
           throws SQLException
  {
    try {
      return ((CallableStatement)realS).getByte(parameterIndex);
    } catch (SQLException sqle) {
       ((JDBCConnectionWrapper)conn).evalException(sqle);
       throw sqle;
    }
  }

  public short getShort(int parameterIndex)
            throws SQLException
  {
    try {
      return ((CallableStatement)realS).getShort(parameterIndex);
    } catch (SQLException sqle) {
       ((JDBCConnectionWrapper)conn).evalException(sqle);
       throw sqle;
    }
  }

  /**
   * For example, after registerOutParameter(2, Types.INTEGER) and execute, getInt(2) returns the
   * driver's value for position 2 directly.
   */
  public int getInt(int parameterIndex)
          throws SQLException
  {
    try {
      return ((CallableStatement)realS).getInt(parameterIndex);
    } catch (SQLException sqle) {
       ((JDBCConnectionWrapper)conn).evalException(sqle);
       throw sqle;
    }
  }

  /**
   * A BIGINT OUT parameter registered with Types.BIGINT passes its full 64-bit value through
   * unchanged.
   */
  public long getLong(int parameterIndex)
           throws SQLException
  {
    try {
      return ((CallableStatement)realS).getLong(parameterIndex);
    } catch (SQLException sqle) {
       ((JDBCConnectionWrapper)conn).evalException(sqle);
       throw sqle;
    }
  }

  public float getFloat(int parameterIndex)
            throws SQLException
  {
    try {
      return ((CallableStatement)realS).getFloat(parameterIndex);
    } catch (SQLException sqle) {
       ((JDBCConnectionWrapper)conn).evalException(sqle);
       throw sqle;
    }
  }

  /**
   * A DOUBLE OUT parameter holding 2.5 comes back as 2.5; SQL NULL comes back as 0.0, as with the
   * other primitive getters.
   */
  public double getDouble(int parameterIndex)
          throws SQLException
  {
    try {
      return ((CallableStatement)realS).getDouble(parameterIndex);
    } catch (SQLException sqle) {
       ((JDBCConnectionWrapper)conn).evalException(sqle);
       throw sqle;
    }
  }

  /**
   * JDBC deprecates this scale-taking form in favour of getBigDecimal(int); it is still forwarded
   * because CallableStatement declares it and the class must implement every interface method.
   */
  public BigDecimal getBigDecimal(int parameterIndex,
                               int scale)
                        throws SQLException
  {
    try {
      return ((CallableStatement)realS).getBigDecimal(parameterIndex,
                                                 scale);
    } catch (SQLException sqle) {
       ((JDBCConnectionWrapper)conn).evalException(sqle);
       throw sqle;
    }
  }

  /**
   * A null result means SQL NULL here, so no wasNull check is needed; the array is the one the
   * driver returns.
   */
  public byte[] getBytes(int parameterIndex)
             throws SQLException
  {
    try {
      return ((CallableStatement)realS).getBytes(parameterIndex);
    } catch (SQLException sqle) {
       ((JDBCConnectionWrapper)conn).evalException(sqle);
       throw sqle;
    }
  }

  /**
   * Without a Calendar the driver builds the Date in the JVM's default time zone; the overload
   * taking a Calendar lets callers choose another.
   */
  public java.sql.Date getDate(int parameterIndex)
                throws SQLException
  {
    try {
      return ((CallableStatement)realS).getDate(parameterIndex);
    } catch (SQLException sqle) {
       ((JDBCConnectionWrapper)conn).evalException(sqle);
       throw sqle;
    }
  }

  public Time getTime(int parameterIndex)
       throws SQLException
  {
    try {
      return ((CallableStatement)realS).getTime(parameterIndex);
    } catch (SQLException sqle) {
       ((JDBCConnectionWrapper)conn).evalException(sqle);
       throw sqle;
    }
  }

  /**
   * The same default-zone rule applies to this Timestamp as to the Date getter above.
   */
  public Timestamp getTimestamp(int parameterIndex)
                 throws SQLException
  {
    try {
      return ((CallableStatement)realS).getTimestamp(parameterIndex);
    } catch (SQLException sqle) {
       ((JDBCConnectionWrapper)conn).evalException(sqle);
       throw sqle;
    }
  }

  /**
   * The Java type of the result follows the driver's default mapping of the registered SQL type,
   * for example Integer for INTEGER.
   */
  public Object getObject(int parameterIndex)
           throws SQLException
  {
    try {
      return ((CallableStatement)realS).getObject(parameterIndex);
    } catch (SQLException sqle) {
       ((JDBCConnectionWrapper)conn).evalException(sqle);
       throw sqle;
    }
  }

  public BigDecimal getBigDecimal(int parameterIndex)
                        throws SQLException
  {
    try {
      return ((CallableStatement)realS).getBigDecimal(parameterIndex);
    } catch (SQLException sqle) {
       ((JDBCConnectionWrapper)conn).evalException(sqle);
       throw sqle;
    }
  }

  /**
   * Declared with a raw Map, which still implements the interface's Map<String,Class<?>> parameter
   * because the erased signatures match; the map reaches the driver untouched.
   */
  public Object getObject(int parameterIndex,
                       Map map)
                throws SQLException
  {
    try {
      return ((CallableStatement)realS).getObject(parameterIndex,
                                                 map);
    } catch (SQLException sqle) {
       ((JDBCConnectionWrapper)conn).evalException(sqle);
       throw sqle;
    }
  }

  public Ref getRef(int parameterIndex)
       throws SQLException
  {
    try {
      return ((CallableStatement)realS).getRef(parameterIndex);
    } catch (SQLException sqle) {
       ((JDBCConnectionWrapper)conn).evalException(sqle);
       throw sqle;
    }
  }

  /**
   * The Blob comes straight from the driver and is not wrapped, so later calls on it do not pass
   * through evalException.
   */
  public Blob getBlob(int parameterIndex)
        throws SQLException
  {
    try {
      return ((CallableStatement)realS).getBlob(parameterIndex);
    } catch (SQLException sqle) {
       ((JDBCConnectionWrapper)conn).evalException(sqle);
       throw sqle;
    }
  }

  public Clob getClob(int parameterIndex)
        throws SQLException
  {
    try {
      return ((CallableStatement)realS).getClob(parameterIndex);
    } catch (SQLException sqle) {
       ((JDBCConnectionWrapper)conn).evalException(sqle);
       throw sqle;
    }
  }

  /**
   * Like Blob and Clob, the returned Array is the driver's own object, and its failures bypass
   * this wrapper.
   */
  public Array getArray(int parameterIndex) 
         throws SQLException
  {
    try {
      return ((CallableStatement)realS).getArray(parameterIndex);
    } catch (SQLException sqle) {
       ((JDBCConnectionWrapper)conn).evalException(sqle);
       throw sqle;
    }
  }

  /**
   * The Calendar's time zone decides how the driver turns the stored value into a Date, for
   * example a UTC calendar for values kept in UTC.
   */
  public java.sql.Date getDate(int parameterIndex,
                        Calendar cal)
                 throws SQLException
  {
    try {
      return ((CallableStatement)realS).getDate(parameterIndex,
                                                 cal);
    } catch (SQLException sqle) {
       ((JDBCConnectionWrapper)conn).evalException(sqle);
       throw sqle;
    }
  }

  public Time getTime(int parameterIndex,
               Calendar cal)
        throws SQLException
  {
    try {
      return ((CallableStatement)realS).getTime(parameterIndex,
                                                 cal);
    } catch (SQLException sqle) {
       ((JDBCConnectionWrapper)conn).evalException(sqle);
       throw sqle;
    }
  }

  /**
   * Same Calendar rule as getDate(int, Calendar), applied to a Timestamp.
   */
  public Timestamp getTimestamp(int parameterIndex,
                         Calendar cal)
                      throws SQLException
  {
    try {
      return ((CallableStatement)realS).getTimestamp(parameterIndex,
                                                 cal);
    } catch (SQLException sqle) {
       ((JDBCConnectionWrapper)conn).evalException(sqle);
       throw sqle;
    }
  }

  /**
   * The typeName names a user-defined or REF type, for OUT parameters whose sqlType alone does not
   * identify the type.
   */
  public void registerOutParameter(int paramIndex,
                                   int sqlType,
                                   String typeName)
                            throws SQLException
  {
    try {
      ((CallableStatement)realS).registerOutParameter(paramIndex, sqlType, typeName);
    } catch (SQLException sqle) {
       ((JDBCConnectionWrapper)conn).evalException(sqle);
       throw sqle;
    }
  }

  /**
   * Name-based methods from here on address the parameter by its declared name instead of
   * position; this.realS and this.conn are the same inherited fields the index-based methods use
   * without this.
   */
  public Array getArray(String parameterName) throws SQLException {
    try {
      return ((CallableStatement)this.realS).getArray(parameterName);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  /**
   * Returns null for SQL NULL, unlike the primitive getters, so wasNull is optional here.
   */
  public BigDecimal getBigDecimal(String parameterName) throws SQLException {
    try {
      return ((CallableStatement)this.realS).getBigDecimal(parameterName);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  public Blob getBlob(String parameterName) throws SQLException {
    try {
      return ((CallableStatement)this.realS).getBlob(parameterName);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  public boolean getBoolean(String parameterName) throws SQLException {
    try {
      return ((CallableStatement)this.realS).getBoolean(parameterName);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  public byte getByte(String parameterName) throws SQLException {
    try {
      return ((CallableStatement)this.realS).getByte(parameterName);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  public byte[] getBytes(String parameterName) throws SQLException {
    try {
      return ((CallableStatement)this.realS).getBytes(parameterName);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  /**
   * The Reader belongs to the driver's statement and is not wrapped, so read errors on it surface
   * as IOException from the Reader rather than through evalException.
   */
  public Reader getCharacterStream(String parameterName) throws SQLException {
    try {
      return ((CallableStatement)this.realS).getCharacterStream(parameterName);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  /**
   * Index form of the same call; the same rule about the unwrapped Reader applies.
   */
  public Reader getCharacterStream(int parameterIndex) throws SQLException {
    try {
      return ((CallableStatement)this.realS).getCharacterStream(parameterIndex);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  public Clob getClob(String parameterName) throws SQLException {
    try {
      return ((CallableStatement)this.realS).getClob(parameterName);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  /**
   * cal supplies the time zone the driver uses to build the Date from the stored value.
   */
  public Date getDate(String parameterName, Calendar cal) throws SQLException {
    try {
      return ((CallableStatement)this.realS).getDate(parameterName, cal);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  public Date getDate(String parameterName) throws SQLException {
    try {
      return ((CallableStatement)this.realS).getDate(parameterName);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  public double getDouble(String parameterName) throws SQLException {
    try {
      return ((CallableStatement)this.realS).getDouble(parameterName);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  public float getFloat(String parameterName) throws SQLException {
    try {
      return ((CallableStatement)this.realS).getFloat(parameterName);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  public int getInt(String parameterName) throws SQLException {
    try {
      return ((CallableStatement)this.realS).getInt(parameterName);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  public long getLong(String parameterName) throws SQLException {
    try {
      return ((CallableStatement)this.realS).getLong(parameterName);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  /**
   * The N-variants serve NCHAR, NVARCHAR and NCLOB values; they are forwarded exactly like their
   * plain counterparts.
   */
  public Reader getNCharacterStream(String parameterName) throws SQLException {
    try {
      return ((CallableStatement)this.realS).getNCharacterStream(parameterName);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  public Reader getNCharacterStream(int parameterIndex) throws SQLException {
    try {
      return ((CallableStatement)this.realS).getNCharacterStream(parameterIndex);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  public NClob getNClob(String parameterName) throws SQLException {
    try {
      return ((CallableStatement)this.realS).getNClob(parameterName);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  /**
   * The NClob is the driver's object and is not wrapped.
   */
  public NClob getNClob(int parameterIndex) throws SQLException {
    try {
      return ((CallableStatement)this.realS).getNClob(parameterIndex);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  /**
   * Returns null for SQL NULL, like getString.
   */
  public String getNString(String parameterName) throws SQLException {
    try {
      return ((CallableStatement)this.realS).getNString(parameterName);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  public String getNString(int parameterIndex) throws SQLException {
    try {
      return ((CallableStatement)this.realS).getNString(parameterIndex);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  /**
   * The driver converts the value to the requested class; if it cannot, it throws SQLException,
   * which takes the same evalException-then-rethrow path.
   */
  public <T> T getObject(String parameterName, Class<T> type) throws SQLException {
    try {
      return ((CallableStatement)this.realS).getObject(parameterName, type);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  /**
   * The map names the classes the driver should use for user-defined SQL types when building the
   * result.
   */
  public Object getObject(String parameterName, Map<String, Class<?>> map) throws SQLException {
    try {
      return ((CallableStatement)this.realS).getObject(parameterName, map);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  public Object getObject(String parameterName) throws SQLException {
    try {
      return ((CallableStatement)this.realS).getObject(parameterName);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  /**
   * Index form of the typed getObject; conversion to type is done entirely by the driver.
   */
  public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException {
    try {
      return ((CallableStatement)this.realS).getObject(parameterIndex, type);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  public Ref getRef(String parameterName) throws SQLException {
    try {
      return ((CallableStatement)this.realS).getRef(parameterName);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  /**
   * The RowId comes from the driver unchanged and is only meaningful to that driver's database.
   */
  public RowId getRowId(String parameterName) throws SQLException {
    try {
      return ((CallableStatement)this.realS).getRowId(parameterName);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  public RowId getRowId(int parameterIndex) throws SQLException {
    try {
      return ((CallableStatement)this.realS).getRowId(parameterIndex);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  /**
   * The SQLXML object is the driver's own, so any later reads on it do not go through
   * evalException.
   */
  public SQLXML getSQLXML(String parameterName) throws SQLException {
    try {
      return ((CallableStatement)this.realS).getSQLXML(parameterName);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  public SQLXML getSQLXML(int parameterIndex) throws SQLException {
    try {
      return ((CallableStatement)this.realS).getSQLXML(parameterIndex);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  public short getShort(String parameterName) throws SQLException {
    try {
      return ((CallableStatement)this.realS).getShort(parameterName);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  /**
   * Name-based counterpart of getString(int); null still means SQL NULL.
   */
  public String getString(String parameterName) throws SQLException {
    try {
      return ((CallableStatement)this.realS).getString(parameterName);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  /**
   * The Calendar rule of the index-based getTime applies, with the parameter chosen by name.
   */
  public Time getTime(String parameterName, Calendar cal) throws SQLException {
    try {
      return ((CallableStatement)this.realS).getTime(parameterName, cal);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  public Time getTime(String parameterName) throws SQLException {
    try {
      return ((CallableStatement)this.realS).getTime(parameterName);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  public Timestamp getTimestamp(String parameterName, Calendar cal) throws SQLException {
    try {
      return ((CallableStatement)this.realS).getTimestamp(parameterName, cal);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  /**
   * Without a Calendar the JVM's default time zone is used, as with the index form.
   */
  public Timestamp getTimestamp(String parameterName) throws SQLException {
    try {
      return ((CallableStatement)this.realS).getTimestamp(parameterName);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  /**
   * When the stored value cannot form a java.net.URL, the driver throws SQLException, which goes
   * through the usual evalException path.
   */
  public URL getURL(String parameterName) throws SQLException {
    try {
      return ((CallableStatement)this.realS).getURL(parameterName);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  public URL getURL(int parameterIndex) throws SQLException {
    try {
      return ((CallableStatement)this.realS).getURL(parameterIndex);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  /**
   * Name-based registration; like the index form it must come before execution, and typeName is
   * for user-defined or REF types.
   */
  public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException {
    try {
      ((CallableStatement)this.realS).registerOutParameter(parameterName, sqlType, typeName);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException {
    try {
      ((CallableStatement)this.realS).registerOutParameter(parameterName, sqlType, scale);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  /**
   * The plainest name-based registration, with only the SQL type from java.sql.Types.
   */
  public void registerOutParameter(String parameterName, int sqlType) throws SQLException {
    try {
      ((CallableStatement)this.realS).registerOutParameter(parameterName, sqlType);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  /**
   * Setters forward by name as well; with a length the driver reads that many bytes from x, and
   * the stream is handed to the driver without being closed here.
   */
  public void setAsciiStream(String parameterName, InputStream x, int length) throws SQLException {
    try {
      ((CallableStatement)this.realS).setAsciiStream(parameterName, x, length);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  /**
   * Same as the int-length form but takes a long, so streams longer than Integer.MAX_VALUE bytes
   * can be passed.
   */
  public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException {
    try {
      ((CallableStatement)this.realS).setAsciiStream(parameterName, x, length);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  /**
   * Without a length the driver reads x until end of stream.
   */
  public void setAsciiStream(String parameterName, InputStream x) throws SQLException {
    try {
      ((CallableStatement)this.realS).setAsciiStream(parameterName, x);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  /**
   * A null x sets SQL NULL, as with the other object setters.
   */
  public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException {
    try {
      ((CallableStatement)this.realS).setBigDecimal(parameterName, x);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  /**
   * Binary counterpart of setAsciiStream; the driver reads length bytes from x.
   */
  public void setBinaryStream(String parameterName, InputStream x, int length) throws SQLException {
    try {
      ((CallableStatement)this.realS).setBinaryStream(parameterName, x, length);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException {
    try {
      ((CallableStatement)this.realS).setBinaryStream(parameterName, x, length);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  /**
   * Without a length the driver reads x until end of stream.
   */
  public void setBinaryStream(String parameterName, InputStream x) throws SQLException {
    try {
      ((CallableStatement)this.realS).setBinaryStream(parameterName, x);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  /**
   * Supplies the Blob value as a stream of length bytes rather than as a Blob object.
   */
  public void setBlob(String parameterName, InputStream x, long length) throws SQLException {
    try {
      ((CallableStatement)this.realS).setBlob(parameterName, x, length);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  public void setBlob(String parameterName, InputStream x) throws SQLException {
    try {
      ((CallableStatement)this.realS).setBlob(parameterName, x);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  /**
   * Passes an existing Blob, which may come from getBlob on this or another statement.
   */
  public void setBlob(String parameterName, Blob x) throws SQLException {
    try {
      ((CallableStatement)this.realS).setBlob(parameterName, x);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  /**
   * Primitive setters cannot express SQL NULL; use setNull for that.
   */
  public void setBoolean(String parameterName, boolean x) throws SQLException {
    try {
      ((CallableStatement)this.realS).setBoolean(parameterName, x);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  public void setByte(String parameterName, byte x) throws SQLException {
    try {
      ((CallableStatement)this.realS).setByte(parameterName, x);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  /**
   * The byte array is handed to the driver as is.
   */
  public void setBytes(String parameterName, byte[] x) throws SQLException {
    try {
      ((CallableStatement)this.realS).setBytes(parameterName, x);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  /**
   * Character counterpart of the stream setters; the driver reads length characters from reader.
   */
  public void setCharacterStream(String parameterName, Reader reader, int length) throws SQLException {
    try {
      ((CallableStatement)this.realS).setCharacterStream(parameterName, reader, length);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  public void setCharacterStream(String parameterName, Reader reader, long length) throws SQLException {
    try {
      ((CallableStatement)this.realS).setCharacterStream(parameterName, reader, length);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  public void setCharacterStream(String parameterName, Reader reader) throws SQLException {
    try {
      ((CallableStatement)this.realS).setCharacterStream(parameterName, reader);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  /**
   * Supplies a CLOB value as length characters read from reader.
   */
  public void setClob(String parameterName, Reader reader, long length) throws SQLException {
    try {
      ((CallableStatement)this.realS).setClob(parameterName, reader, length);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  public void setClob(String parameterName, Reader reader) throws SQLException {
    try {
      ((CallableStatement)this.realS).setClob(parameterName, reader);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  /**
   * Passes an existing Clob object to the driver.
   */
  public void setClob(String parameterName, Clob x) throws SQLException {
    try {
      ((CallableStatement)this.realS).setClob(parameterName, x);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  /**
   * cal sets the time zone the driver uses to store the Date, mirroring getDate with a Calendar.
   */
  public void setDate(String parameterName, Date x, Calendar cal) throws SQLException {
    try {
      ((CallableStatement)this.realS).setDate(parameterName, x, cal);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  public void setDate(String parameterName, Date x) throws SQLException {
    try {
      ((CallableStatement)this.realS).setDate(parameterName, x);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  /**
   * Primitive setter; SQL NULL needs setNull.
   */
  public void setDouble(String parameterName, double x) throws SQLException {
    try {
      ((CallableStatement)this.realS).setDouble(parameterName, x);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  public void setFloat(String parameterName, float x) throws SQLException {
    try {
      ((CallableStatement)this.realS).setFloat(parameterName, x);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  /**
   * For example, setInt("id", 42) binds 42 to the parameter declared as id.
   */
  public void setInt(String parameterName, int x) throws SQLException {
    try {
      ((CallableStatement)this.realS).setInt(parameterName, x);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  public void setLong(String parameterName, long x) throws SQLException {
    try {
      ((CallableStatement)this.realS).setLong(parameterName, x);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  /**
   * National-character version of setCharacterStream, for NCHAR or NCLOB parameters.
   */
  public void setNCharacterStream(String parameterName, Reader reader, long length) throws SQLException {
    try {
      ((CallableStatement)this.realS).setNCharacterStream(parameterName, reader, length);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  public void setNCharacterStream(String parameterName, Reader reader) throws SQLException {
    try {
      ((CallableStatement)this.realS).setNCharacterStream(parameterName, reader);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  public void setNClob(String parameterName, Reader reader, long length) throws SQLException {
    try {
      ((CallableStatement)this.realS).setNClob(parameterName, reader, length);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  public void setNClob(String parameterName, Reader reader) throws SQLException {
    try {
      ((CallableStatement)this.realS).setNClob(parameterName, reader);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  /**
   * Passes an existing NClob object to the driver.
   */
  public void setNClob(String parameterName, NClob x) throws SQLException {
    try {
      ((CallableStatement)this.realS).setNClob(parameterName, x);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  /**
   * Binds a String as a national-character value.
   */
  public void setNString(String parameterName, String x) throws SQLException {
    try {
      ((CallableStatement)this.realS).setNString(parameterName, x);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  /**
   * typeName names a user-defined or REF type when the sqlType alone does not identify it.
   */
  public void setNull(String parameterName, int sqlType, String typeName) throws SQLException {
    try {
      ((CallableStatement)this.realS).setNull(parameterName, sqlType, typeName);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  /**
   * Sets SQL NULL, typed by a constant from java.sql.Types, which the primitive setters cannot do.
   */
  public void setNull(String parameterName, int sqlType) throws SQLException {
    try {
      ((CallableStatement)this.realS).setNull(parameterName, sqlType);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  /**
   * The driver converts x to targetSqlType; scale counts digits after the decimal point for
   * DECIMAL and NUMERIC and is ignored for other types under the JDBC rules.
   */
  public void setObject(String parameterName, Object x, int targetSqlType, int scale) throws SQLException {
    try {
      ((CallableStatement)this.realS).setObject(parameterName, x, targetSqlType, scale);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  /**
   * Like the four-argument form, without a scale.
   */
  public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException {
    try {
      ((CallableStatement)this.realS).setObject(parameterName, x, targetSqlType);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  /**
   * The SQL type is inferred by the driver from the Java class of x.
   */
  public void setObject(String parameterName, Object x) throws SQLException {
    try {
      ((CallableStatement)this.realS).setObject(parameterName, x);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  /**
   * Binds a RowId, which is only meaningful to the database that produced it.
   */
  public void setRowId(String parameterName, RowId x) throws SQLException {
    try {
      ((CallableStatement)this.realS).setRowId(parameterName, x);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  /**
   * Binds an SQLXML value created through the driver.
   */
  public void setSQLXML(String parameterName, SQLXML x) throws SQLException {
    try {
      ((CallableStatement)this.realS).setSQLXML(parameterName, x);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  public void setShort(String parameterName, short x) throws SQLException {
    try {
      ((CallableStatement)this.realS).setShort(parameterName, x);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  /**
   * A null string sets SQL NULL.
   */
  public void setString(String parameterName, String x) throws SQLException {
    try {
      ((CallableStatement)this.realS).setString(parameterName, x);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  /**
   * cal gives the time zone the driver uses to store the Time.
   */
  public void setTime(String parameterName, Time x, Calendar cal) throws SQLException {
    try {
      ((CallableStatement)this.realS).setTime(parameterName, x, cal);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  public void setTime(String parameterName, Time x) throws SQLException {
    try {
      ((CallableStatement)this.realS).setTime(parameterName, x);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  public void setTimestamp(String parameterName, Timestamp x, Calendar cal) throws SQLException {
    try {
      ((CallableStatement)this.realS).setTimestamp(parameterName, x, cal);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  /**
   * Without a Calendar the JVM's default time zone applies.
   */
  public void setTimestamp(String parameterName, Timestamp x) throws SQLException {
    try {
      ((CallableStatement)this.realS).setTimestamp(parameterName, x);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      throw sqle;
    }
  }

  /**
   * Binds a java.net.URL value to the named parameter.
   */
  public void setURL(String parameterName, URL x) throws SQLException {
    try {
      ((CallableStatement)this.realS).setURL(parameterName, x);
    } catch (SQLException sqle) {
      ((JDBCConnectionWrapper)this.conn).evalException(sqle);
      // As in every method here, the exception is rethrown only after evalException has seen it.
      throw sqle;
    }
  }

}
