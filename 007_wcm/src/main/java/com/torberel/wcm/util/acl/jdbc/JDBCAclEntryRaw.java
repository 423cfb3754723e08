package com.torberel.wcm.util.acl.jdbc;

import com.torberel.portal.security.usermanagement.IUMPrincipal;
import com.torberel.wcm.util.acl.IAclEntryRaw;
import com.torberel.wcm.util.acl.IAclPermission;
import com.torberel.wcm.util.acl.InvalidClassException;

/**
 * An ACL entry read from the database whose principal user management doesn't know; the principal
 * is a raw one that holds only its name and type.
 */
public class JDBCAclEntryRaw extends JDBCAclEntry implements IAclEntryRaw
{
  public JDBCAclEntryRaw (
    JDBCDatabaseConnectionUncached databaseConnection_,
    IUMPrincipal principal_,
    boolean negative_,
    IAclPermission permission_,
    int sortIndex_,
    boolean propagate_
  ) throws InvalidClassException
  {
    super(databaseConnection_, principal_, negative_, permission_, sortIndex_, propagate_);
  }
}
