package com.torberel.wcm.util.jdbc.connectionpool;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Ref;
import java.sql.SQLException;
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
    // Every method below forwards to the real CallableStatement and, on SQLException, first hands
    // the exception to the owning connection wrapper's evalException and then rethrows the same
    // exception. Callers therefore see the driver's original error. The casts are needed because
    // the superclass holds realS and conn under broader types.
    super( realS, conn );
  }

  /**
   * Out parameters must be registered before the statement is executed; the index is 1-based, as
   * in JDBC.
   */
  public void registerOutParameter(int parameterIndex,
                                int sqlType)
                         throws SQLException
  {
    try {
      ((CallableStatement)realS).registerOutParameter(parameterIndex,
                                                 sqlType);
    } catch (SQLException sqle) {
       ((JDBCConnectionWrapper)conn).evalException(sqle);
       // Rethrow after evaluation so that the caller's error handling is unchanged by the wrapper.
       throw sqle;
    }
  }

  /**
   * The scale applies to NUMERIC and DECIMAL out parameters.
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
   * This refers to the last out parameter read on the real statement. Because every getter here
   * reads from the same real statement, calls made through this wrapper keep the JDBC order of
   * getX followed by wasNull.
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
   * This is the scale-taking JDBC variant that the JDBC API deprecates; it is kept because
   * CallableStatement requires it.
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
   * The Java type returned depends on the SQL type registered for this parameter.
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
   * The map supplies custom type mappings for this call instead of the connection's type map.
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
   * The Calendar is used by the driver to build the value when the database stores it without a
   * time zone.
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
   * The typeName form is meant for user-defined and REF out parameters.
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



}
