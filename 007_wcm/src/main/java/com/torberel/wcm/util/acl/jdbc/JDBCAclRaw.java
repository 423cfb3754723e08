package com.torberel.wcm.util.acl.jdbc;

import com.torberel.wcm.util.acl.AclEntryList;
import com.torberel.wcm.util.acl.AclPersistenceException;
import com.torberel.wcm.util.acl.IAclEntryList;
import com.torberel.wcm.util.acl.IAclRaw;
import com.torberel.wcm.util.acl.IObjectType;
import com.torberel.wcm.util.acl.IUMPrincipalList;
import com.torberel.wcm.util.acl.UMPrincipalList;

import java.util.List;

/**
 * An ACL read raw: owners and entries whose principals user management doesn't know are kept as
 * raw principals and raw entries. The plain getters leave them out; the ...Raw getters return
 * them too.
 */
public class JDBCAclRaw extends JDBCAcl implements IAclRaw
{
  public JDBCAclRaw (
    JDBCDatabaseConnectionUncached databaseConnection_,
    String aclID_,
    IObjectType objectType_,
    UMPrincipalList owners_,
    AclEntryList entries_,
    long changeLevel_
  )
  {
    super(databaseConnection_, aclID_, objectType_, owners_, entries_, changeLevel_);
  }

  public IUMPrincipalList getOwners () throws AclPersistenceException
  {
    return withoutRaw((UMPrincipalList)super.getOwners());
  }

  public IAclEntryList getEntries () throws AclPersistenceException
  {
    return withoutRaw((AclEntryList)super.getEntries());
  }

  public IUMPrincipalList getOwnersRaw () throws AclPersistenceException
  {
    return super.getOwners();
  }

  public List getOwnersUMERaw () throws AclPersistenceException
  {
    return toUME(super.getOwners());
  }

  public IAclEntryList getEntriesRaw () throws AclPersistenceException
  {
    return super.getEntries();
  }
}
