// Stand-in for the branded MS SQL Server JDBC driver the connection pool accepts (outside code, not
// available). It hands the work on to the H2 database engine in its MS SQL Server mode, with
// identifiers matched regardless of case as SQL Server does: a URL "jdbc:wcm:sqlserver:<H2 database>"
// (for example "jdbc:wcm:sqlserver:mem:wcm;DB_CLOSE_DELAY=-1" or "jdbc:wcm:sqlserver:./wcmdb/wcm")
// opens "jdbc:h2:<H2 database>;MODE=MSSQLServer;DATABASE_TO_LOWER=TRUE;CASE_INSENSITIVE_IDENTIFIERS=TRUE".
// SQL Server's updatable cursors find a row by the table's key whether or not the query selects it;
// H2's need the key among the selected columns, so a query opened CONCUR_UPDATABLE selects the key
// columns after its own.
package com.sap.portals.jdbc.sqlserver;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLServerDriver implements Driver
{
  private static final String PREFIX = "jdbc:wcm:sqlserver:";

  static
  {
    try
    {
      DriverManager.registerDriver(new SQLServerDriver());
    }
    catch (SQLException e)
    {
      throw new ExceptionInInitializerError(e);
    }
  }

  public boolean acceptsURL(String url)
  {
    return url != null && url.startsWith(PREFIX);
  }

  public Connection connect(String url, Properties info) throws SQLException
  {
    if (!acceptsURL(url))
    {
      return null;
    }
    Connection h2 = DriverManager.getConnection(h2Url(url), info);
    return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class[] {Connection.class}, (proxy, method, args) ->
    {
      if (method.getName().equals("prepareStatement") && args.length >= 3 && args[2].equals(ResultSet.CONCUR_UPDATABLE))
      {
        args[0] = selectKey(h2, (String) args[0]);
      }
      try
      {
        return method.invoke(h2, args);
      }
      catch (InvocationTargetException e)
      {
        throw e.getCause();
      }
    });
  }

  private static String selectKey(Connection h2, String sql) throws SQLException
  {
    Matcher m = Pattern.compile("(?is)\\s*SELECT\\s+(.+?)\\s+FROM\\s+(\\w+)(.*)").matcher(sql);
    if (!m.matches())
    {
      return sql;
    }
    StringBuilder columns = new StringBuilder(m.group(1));
    ResultSet keys = h2.getMetaData().getPrimaryKeys(null, null, m.group(2));
    while (keys.next())
    {
      columns.append(',').append(keys.getString("COLUMN_NAME"));
    }
    keys.close();
    return "SELECT " + columns + " FROM " + m.group(2) + m.group(3);
  }

  private static String h2Url(String url)
  {
    return "jdbc:h2:" + url.substring(PREFIX.length()) + ";MODE=MSSQLServer;DATABASE_TO_LOWER=TRUE;CASE_INSENSITIVE_IDENTIFIERS=TRUE";
  }

  private static Driver h2Driver(String url) throws SQLException
  {
    return DriverManager.getDriver(h2Url(url));
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException
  {
    return h2Driver(url).getPropertyInfo(h2Url(url), info);
  }

  public int getMajorVersion()
  {
    try
    {
      return h2Driver(PREFIX + "mem:").getMajorVersion();
    }
    catch (SQLException e)
    {
      return 0;
    }
  }

  public int getMinorVersion()
  {
    try
    {
      return h2Driver(PREFIX + "mem:").getMinorVersion();
    }
    catch (SQLException e)
    {
      return 0;
    }
  }

  public boolean jdbcCompliant()
  {
    return false;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException
  {
    throw new SQLFeatureNotSupportedException();
  }
}
