package com.torberel.wcm.util.usermanagement;

import com.torberel.wcm.WcmException;

/**
 * Wraps one user, group or role for selection
 * in a <code>UserSelector</code> object .
 * In order to display a valid and unique entry, the userID, the type of the user,
 * and the user's display name need to be passed to this class
 *
 */
public final class SelectionUser
{

  private String id;

  private String displayName;

  private int type;

  /**
   * Creates a SelectionUser
   * If you create a user with a constructor using this signature, please be aware that
   * you should also exactly know its userID, its type and its display name.
   * Otherwise use <code>SelectionUser(String, int)</code>, which is an easier way to achieve
   * the same
   * @param id the userID of the user when stored in user management
   * @param displayName the displayname for displaying the user in the user selector
   * @param type the type of the user following the <code>UserFactory</code> constants
   * @see <code>com.torberel.wcm.util.usermanagement.WPUMFactory</code>
   */
  public SelectionUser(String id, String displayName, int type) throws WcmException
  {
    this.id = id;
    if (displayName != null)
    {
      this.displayName = displayName.trim();
    }
    else
    {
      this.displayName = displayName;
    }
    // Accepted types are 0 (user), 1 (group), 2 (role), 100 and 200, and anything else throws. The
    // display name is taken as passed: it is only trimmed, and null is kept.
    if (type != SelectionUserManager.TYPE_USER
        && type != SelectionUserManager.TYPE_ROLE
        && type != SelectionUserManager.TYPE_GROUP
        && type != SelectionUserManager.TYPE_UNCHECKED
        && type != SelectionUserManager.TYPE_EMAIL)
    {
      throw new WcmException("illegal user type submitted");
    }
    this.type = type;
  }

  /**
   * Creates a SelectionUser as convenient way to create a simple user for the selection, without
   * having to know anything more than its ID and type.
   * this method therefore just looks up the user in user
   * management to get the display names
   * @param id the userID of the user when stored in user management
   * @param type the type of the user following the <code>UserFactory</code> constants
   * @see <code>com.torberel.wcm.util.usermanagement.WPUMFactory</code>
   */
  public SelectionUser(String id, int type) throws WcmException
  {
    try
    {
      this.id = id;
      switch (type)
      {
        // user
        case SelectionUserManager.TYPE_USER :
          this.displayName = WPUMFactory.getUserFactory().getUser(id).getDisplayName();
          // Falls back to the display ID when the display name is null or empty.
          if (displayName==null||displayName.length()==0)
          {
          	this.displayName=WPUMFactory.getUserFactory().getUser(id).getDisplayId();
          }
          break;
        // role
        case SelectionUserManager.TYPE_ROLE :
          this.displayName = WPUMFactory.getRoleFactory().getRole(id).getDisplayName();
          if (displayName==null||displayName.length()==0)
          {
          	this.displayName=WPUMFactory.getRoleFactory().getRole(id).getDisplayId();
          }
          // Roles are displayed inside square brackets.
          this.displayName = "[" + displayName + "]";
          break;
        // group
        case SelectionUserManager.TYPE_GROUP :
          this.displayName = WPUMFactory.getGroupFactory().getGroup(id).getDisplayName();
          if (displayName==null||displayName.length()==0)
          {
          	this.displayName=WPUMFactory.getGroupFactory().getGroup(id).getDisplayId();
          }
          // Groups are displayed inside parentheses, which tells them apart from users and roles.
          this.displayName = "(" + displayName + ")";
          break;
        // Types 200 and 100 are not looked up; the ID itself is displayed.
        case SelectionUserManager.TYPE_UNCHECKED :
          this.displayName = id;
          break;
        case SelectionUserManager.TYPE_EMAIL :
          this.displayName = id;
          break;

        default :
          throw new WcmException("illegal user type submitted");
      }
      // The type is stored only after the lookup for it has succeeded.
      this.type = type;
      if (displayName != null)
      {
        this.displayName = displayName.trim();
      }
    }
    catch (Exception e)
    {
      // Every failure, including the illegal-type exception above and any lookup error, is
      // rethrown wrapped in a new WcmException.
      throw new WcmException(e);
    }
  }

  /**
   * Get the uniqueID
   * @return the uniqueID
   */
  public String getId()
  {
    return id;
  }
  /**
   * Get the user's displayName
   *  @return the display name
   */
  public String getDisplayName()
  {
    return displayName;
  }

  /**
   * Get the type
   * @return the type
   */
  public int getType()
  {
    return type;
  }

  /**
   * Equality uses only the ID and the type; the display name is ignored.
   */
  public boolean equals(Object o)
  {

    if (!(o instanceof SelectionUser))
    {
      return false;
    }
    SelectionUser su = (SelectionUser) o;
    if (su.getId().equals(this.getId()) && su.getType() == this.getType())
    {
      return true;
    }
    return false;

  }

  public int hashCode()
  {
    // Hashes the ID concatenated with the type, e.g. ID "jdoe" with type 1 hashes "jdoe1". Objects
    // that are equal always agree, since both parts are compared in equals.
    return (this.getId() + this.getType()).hashCode();
  }

}
