/*
 * Represents one access control entry that grants or denies a permission to a principal, with a
 * sort index and a propagation flag, and saves changes through a JDBC database connection. An
 * entry starts unsaved, with ID -1 and no ACL ID, and in that state setSortIndex and
 * setPropagation only change fields in memory. Once setIDs gives it a positive ID and an ACL ID,
 * those setters look up the ACL through the connection and check that the caller is authorized.
 * They then write the change to the database and ask the attached ACL to reload its entries.
 * clearIDs returns the entry to the unsaved state.
 */
package com.torberel.wcm.util.acl.jdbc;

import com.sap.security.api.IPrincipal;
import com.sap.security.api.UMException;
import com.sap.tc.logging.Location;
import com.torberel.portal.security.usermanagement.UserManagementException;
import com.torberel.portal.security.usermanagement.IUMPrincipal;
import com.torberel.wcm.util.acl.AclPersistenceException;
import com.torberel.wcm.util.acl.IAclEntry;
import com.torberel.wcm.util.acl.IAclPermission;
import com.torberel.wcm.util.acl.InvalidClassException;
import com.torberel.wcm.util.acl.NotAuthorizedException;
import com.torberel.wcm.util.usermanagement.UMEtoUM;

public class JDBCAclEntry implements IAclEntry
{
  private static Location s_log = Location.getLocation(JDBCAclEntry.class);

  /**
   * Constant false, so each debug block runs only when debug output is enabled for this location.
   */
  private static final boolean COOKED = false;
  /**
   * -1 marks an entry that has not been saved, and so does a null ACL ID; the setters treat any ID
   * of zero or below the same way.
   */
  private int m_ID = -1;
  private String m_aclID = null;

  /**
   * Owning ACL, reloaded after a saved change; it can be null even when IDs are set, in which case
   * no reload happens.
   */
  private JDBCAcl m_acl = null;
  private JDBCDatabaseConnectionUncached m_databaseConnection = null;
  private IUMPrincipal m_principal = null;
  private boolean m_negative = false;
  private IAclPermission m_permission = null;
  private boolean m_propagate = false;
  private int m_sortIndex = 0;

  /**
   * Accepts any IAclPermission but only JDBCPermission instances are allowed; other classes throw
   * InvalidClassException and a null argument throws IllegalArgumentException before anything is
   * stored.
   */
  public JDBCAclEntry (
    JDBCDatabaseConnectionUncached databaseConnection_,
    IUMPrincipal principal_,
    boolean negative_,
    IAclPermission permission_,
    int sortIndex_,
    boolean propagate_
  ) throws InvalidClassException
  {
    if (databaseConnection_ == null || principal_ == null || permission_ == null)
    {
      throw new IllegalArgumentException();
    }

    if (!(permission_ instanceof JDBCPermission))
    {
      throw new InvalidClassException();
    }

    if (COOKED || s_log.beDebug())
    {
      s_log.debugT("JDBCAclEntry(64)", "principal " + principal_.getId() + ", negative " + negative_ + ", permission " + ((JDBCPermission)permission_).getName() + ", sortIndex " + sortIndex_ + ", propagate " + propagate_);
    }

    init(databaseConnection_, principal_, negative_, (JDBCPermission)permission_, sortIndex_, propagate_);
  }

  /**
   * Same as the constructor above, but the parameter type already guarantees a JDBCPermission, so
   * only the null check is needed.
   */
  public JDBCAclEntry (
    JDBCDatabaseConnectionUncached databaseConnection_,
    IUMPrincipal principal_,
    boolean negative_,
    JDBCPermission permission_,
    int sortIndex_,
    boolean propagate_
  )
  {
    if (databaseConnection_ == null || principal_ == null || permission_ == null)
    {
      throw new IllegalArgumentException();
    }

    if (COOKED || s_log.beDebug())
    {
      s_log.debugT("JDBCAclEntry(77)", "principal " + principal_.getId() + ", negative " + negative_ + ", permission " + permission_.getName() + ", sortIndex " + sortIndex_ + ", propagate " + propagate_);
    }

    init(databaseConnection_, principal_, negative_, permission_, sortIndex_, propagate_);
  }

  public final void setSortIndex (
    IUMPrincipal caller_,
    int sortIndex_
  ) throws AclPersistenceException, NotAuthorizedException
  {
    if (COOKED || s_log.beDebug())
    {
      s_log.debugT("setSortIndex(95)", "caller " + (caller_ == null ? null : caller_.getId()) + ", sortIndex " + sortIndex_);
    }

    // Unsaved entry: no database, no caller check, and a null caller is allowed here.
    if (m_ID <= 0 || m_aclID == null)
    {
      m_sortIndex = sortIndex_;
    }
    else
    {
      if (caller_ == null)
      {
        throw new IllegalArgumentException();
      }

      // Authorization is checked against the ACL as loaded through the connection, not against
      // m_acl, which may be null.
      JDBCAcl acl = m_databaseConnection.getAcl(m_aclID, false);
      if (acl == null || !acl.isAuthorized(caller_))
      {
        throw new NotAuthorizedException();
      }
      else
      {
        // The field changes only when the database reports success; a false result leaves the old
        // value and throws nothing.
        if (m_databaseConnection.setAclEntrySortIndex(m_ID, sortIndex_))
        {
          m_sortIndex = sortIndex_;
          if (m_acl != null)
          {
            // Makes the owning ACL read its entries again so its copy reflects the new sort index.
            m_acl.reloadAclEntries();
          }
        }
      }
    }
  }

  public final void setPropagation (
    IUMPrincipal caller_,
    boolean propagate_
  ) throws AclPersistenceException, NotAuthorizedException
  {
    if (COOKED || s_log.beDebug())
    {
      s_log.debugT("setPropagation(133)", "caller " + (caller_ == null ? null : caller_.getId()) + ", propagate " + propagate_);
    }

    // Same two modes as setSortIndex: in memory when unsaved, otherwise authorized and written
    // through the connection.
    if (m_ID <= 0 || m_aclID == null)
    {
      m_propagate = propagate_;
    }
    else
    {
      if (caller_ == null)
      {
        throw new IllegalArgumentException();
      }

      JDBCAcl acl = m_databaseConnection.getAcl(m_aclID, false);
      if (acl == null || !acl.isAuthorized(caller_))
      {
        throw new NotAuthorizedException();
      }
      else
      {
        // On a false result the old flag is kept and no exception is raised.
        if (m_databaseConnection.setAclEntryPropagation(m_ID, propagate_))
        {
          m_propagate = propagate_;
          if (m_acl != null)
          {
            m_acl.reloadAclEntries();
          }
        }
      }
    }
  }

  /**
   * The UME principal variants convert the principal and do what the IUMPrincipal variants do.
   */
  public final void setSortIndex (
    IPrincipal caller_,
    int sortIndex_
  ) throws AclPersistenceException, NotAuthorizedException
  {
    // Conversion failures surface as AclPersistenceException from toUM before any field or row
    // changes.
    setSortIndex(toUM(caller_), sortIndex_);
  }

  public final void setPropagation (
    IPrincipal caller_,
    boolean propagate_
  ) throws AclPersistenceException, NotAuthorizedException
  {
    setPropagation(toUM(caller_), propagate_);
  }

  /**
   * Converts the stored principal on each call, so repeated calls go through UMEtoUM every time; a
   * UMException becomes AclPersistenceException.
   */
  public final IPrincipal getPrincipalUME () throws AclPersistenceException
  {
    try
    {
      return UMEtoUM.convert(m_principal);
    }
    catch (UMException e)
    {
      throw new AclPersistenceException(e.getMessage(), e);
    }
  }

  /**
   * Wraps UserManagementException in AclPersistenceException so callers of the setters see one
   * persistence exception type.
   */
  private static IUMPrincipal toUM (IPrincipal principal) throws AclPersistenceException
  {
    try
    {
      return UMEtoUM.convert(principal);
    }
    catch (UserManagementException e)
    {
      throw new AclPersistenceException(e.getMessage(), e);
    }
  }

  public final IAclPermission getPermission ()
  {
    if (COOKED || s_log.beDebug())
    {
      s_log.debugT("getPermission(165)", "getPermission");
    }

    return m_permission;
  }

  public final boolean isNegative ()
  {
    if (COOKED || s_log.beDebug())
    {
      s_log.debugT("isNegative(177)", "isNegative");
    }

    return m_negative;
  }

  public final IUMPrincipal getPrincipal ()
  {
    if (COOKED || s_log.beDebug())
    {
      s_log.debugT("getPrincipal(189)", "getPrincipal");
    }

    return m_principal;
  }

  public final boolean isReadOnly ()
  {
    if (COOKED || s_log.beDebug())
    {
      s_log.debugT("isReadOnly(201)", "isReadOnly");
    }

    // Entries of this class are always writable.
    return false;
  }

  public final int getSortIndex () throws AclPersistenceException
  {
    if (COOKED || s_log.beDebug())
    {
      s_log.debugT("getSortIndex(215)", "getSortIndex");
    }

    return m_sortIndex;
  }

  public final boolean isPropagated () throws AclPersistenceException
  {
    if (COOKED || s_log.beDebug())
    {
      s_log.debugT("isPropagated(229)", "isPropagated");
    }

    return m_propagate;
  }

  public final boolean checkPermission (
    IAclPermission permission_
  ) throws AclPersistenceException
  {
    if (COOKED || s_log.beDebug())
    {
      s_log.debugT("checkPermission(244)", "permission " + permission_.getName());
    }

    // Decided by the entry's own permission through isContained; the negative flag is not
    // considered here.
    return m_permission.isContained(permission_);
  }

  /**
   * Switches the setters into database mode; expected to be called once the entry has a row with
   * this ID.
   */
  protected final void setIDs (
    int id_,
    String aclID_
  )
  {
    if (COOKED || s_log.beDebug())
    {
      s_log.debugT("setIDs(260)", "id " + id_ + ", aclID " + aclID_);
    }

    m_ID = id_;
    m_aclID = aclID_;
  }

  protected final int getID ()
  {
    if (COOKED || s_log.beDebug())
    {
      s_log.debugT("getID(273)", "getID");
    }

    return m_ID;
  }

  protected final String getAclID ()
  {
    if (COOKED || s_log.beDebug())
    {
      s_log.debugT("getAclID(285)", "getAclID");
    }

    return m_aclID;
  }

  protected final void clearIDs ()
  {
    if (COOKED || s_log.beDebug())
    {
      s_log.debugT("clearIDs(298)", "clearIDs");
    }

    // Together these make the entry unsaved again, so later setter calls change only memory and no
    // ACL is reloaded.
    m_ID = -1;
    m_aclID = null;
    m_acl = null;
  }

  protected final void setAcl (
    JDBCAcl acl_
  )
  {
    if (COOKED || s_log.beDebug())
    {
      s_log.debugT("setAcl(314)", "setAcl");
    }

    m_acl = acl_;
  }

  private void init (
    JDBCDatabaseConnectionUncached databaseConnection_,
    IUMPrincipal principal_,
    boolean negative_,
    JDBCPermission permission_,
    int sortIndex_,
    boolean propagate_
  )
  {
    m_databaseConnection = databaseConnection_;
    m_principal = principal_;
    m_negative = negative_;
    m_permission = permission_;
    m_sortIndex = sortIndex_;
    m_propagate = propagate_;
  }

  public boolean equals (Object another)
  {
    // Any subclass instance can be equal to a plain entry, since the check is instanceof.
    if ((another == null) || !(another instanceof JDBCAclEntry))
    {
      return false;
    }
    
    JDBCAclEntry x = (JDBCAclEntry)another;
    
    try
    {
      // Two entries with the same principal and permission but one negative and one positive are
      // not equal, while entries that differ only in sort index are.
      return 
        getPermission ().equals (x.getPermission ())    &&
        getPrincipal ().equals (x.getPrincipal ())     &&
        m_negative == x.m_negative // ignore sort index and propagation
      ;
    }
    catch (Exception ignore_)
    {
      // Any exception while comparing, such as a null permission, is reported as not equal instead
      // of being thrown.
      return false;
    }
  }

  /**
   * Returns a hash code for this JDBCAclEntry.
   * @return a hash code for this object.
   * @see Object#equals
   **/
  public int hashCode ()
  {
    // maintain contract: a.equals (b) ==> a.hashCode () == b.hashCode ();
    // the hash code is built from principal and permission only
    return getPrincipal ().hashCode () + getPermission ().hashCode ();
  }
}
