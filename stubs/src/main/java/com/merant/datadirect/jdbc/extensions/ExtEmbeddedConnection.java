// Stand-in for the DataDirect JDBC extension interface of embedded (locked) driver connections,
// which is outside code and not available. Only the member JDBCConnectionPool calls is declared;
// the stand-in drivers hand out plain H2 connections, which do not implement it.
package com.merant.datadirect.jdbc.extensions;

import java.sql.SQLException;

public interface ExtEmbeddedConnection
{
  /**
   * Unlocks an embedded connection with the given unlock code.
   * @return true if the connection is unlocked and may be used
   */
  boolean unlock(String unlockCode) throws SQLException;
}
