/*
 * Represents a principal known only by its type code and id, implementing IUMPrincipal without any
 * user-management lookup. The constructor accepts codes 0, 1 and 2 for user, group and role and
 * precomputes a description such as "group:admins". Queries about roles, groups, attributes and
 * keys return fixed empty answers. Equality and hashing use the type code and the id with letter
 * case ignored, so ids differing only in case name the same principal.
 */
package com.torberel.wcm.util.acl;

import com.torberel.portal.security.usermanagement.IUMPrincipal;
import com.torberel.portal.security.usermanagement.UserManagementException;
import com.torberel.wcm.WcmException;

import java.util.HashMap;

public final class UMPrincipalRaw
  implements IUMPrincipal
{
  private static final String EMPTY_STRING = "";
  /**
   * Holds one empty string rather than being zero-length, so callers get an array of length 1;
   * every array-valued getter returns this same array object.
   */
  private static final String[] EMPTY_STRINGARRAY = { "" };
  private final int type;
  private final String typename;
  private final String id;
  
  /**
   * Rejects a null id and any type other than 0 (user), 1 (group) or 2 (role) with WcmException;
   * for example type 2 and id "editors" give the description "role:editors".
   */
  public UMPrincipalRaw(int type, String id)
    throws WcmException
  {
    if (id == null) {
      throw new WcmException("invalid principal id <null>");
    }
    switch (type)
    {
    case 0: 
      this.typename =
        new StringBuffer().append("user").append(":").append(id).toString();
      break;
    case 1: 
      this.typename =
        new StringBuffer().append("group").append(":").append(id).toString();
      break;
    case 2: 
      this.typename =
        new StringBuffer().append("role").append(":").append(id).toString();
      break;
    default: 
      throw new WcmException(
        new StringBuffer().append("unknown principal type ").append(type).toString());
    }
    this.type = type;
    this.id = id;
  }
  
  public String getDefaultRole()
  {
		return "";
	}
  
  public String[] getRoles()
  {
		return EMPTY_STRINGARRAY;
	}
  
  public String[] getDirectRoles()
  {
		return EMPTY_STRINGARRAY;
	}
  
  public String[] getRoleAttributes(String roleName)
  {
		return EMPTY_STRINGARRAY;
	}
  
  public String[] getValuesForRoleAttribute(String roleName, String attributeName)
  {
		return EMPTY_STRINGARRAY;
	}
  
  public String[] getGroups()
  {
		return EMPTY_STRINGARRAY;
	}
  
  public String[] getValuesForKey(String key)
    throws UserManagementException
  {
		return EMPTY_STRINGARRAY;
	}
  
  public String[] getKeys()
  {
		return EMPTY_STRINGARRAY;
	}
  
  public void refresh()
    throws UserManagementException
  {}
  
  public boolean isInGroup(String groupName)
  {
		return false;
	}
  
  public boolean isGroup()
  {
		return this.type == 1;
	}
  
  public int getType()
  {
		return this.type;
	}
  
  public String getId()
  {
		return this.id;
	}
  
  /**
   * Matches when the other principal has the same type code and an id equal ignoring case, so user
   * "Bob" equals user "BOB" but not group "Bob".
   */
  public boolean equals(IUMPrincipal ump)
  {
    if (ump == null) {
      return false;
    }
    if (this.id == null) {
      return ump.getId() == null;
    }
    if (this.type != ump.getType()) {
      return false;
    }
    return this.id.equalsIgnoreCase(ump.getId());
  }
  
  public String[] getAllParentGroups()
  {
		return EMPTY_STRINGARRAY;
	}
  
  public String[] getDirectParentGroups()
  {
		return EMPTY_STRINGARRAY;
	}
  
  public HashMap getRawUserMappingData(String configID)
  {
		return new HashMap();
	}
  
  public String getDescription()
  {
		// typename already ends with the id
		return this.typename;
	}
  
  public String getDisplayName()
  {
		return this.id;
	}
  
  public String getDisplayId()
  {
		return this.id;
	}
  
  public String getUMEId()
  {
		return this.id;
	}
  
  /**
   * The hash is taken from the type code and the id with letter case ignored, matching equals.
   */
  public int hashCode()
  {
		int h = this.type;
		// Walks the id by code point, folding each through upper then lower case so case variants
		// hash alike; for type 0 and id "ab" the hash is 31*97 + 98 = 3105, and "AB" gives the
		// same value.
		for (int i = 0; i < this.id.length(); i += Character.charCount(this.id.codePointAt(i))) {
			h = 31 * h + Character.toLowerCase(Character.toUpperCase(this.id.codePointAt(i)));
		}
		return h;
	}
  
  /**
   * Accepts any IUMPrincipal, not only this class, comparing type code and case-insensitive id as
   * the typed overload does; any other object is unequal.
   */
  public boolean equals(Object obj)
  {
    if (obj == null) {
      return false;
    }
    if ((obj instanceof IUMPrincipal))
    {
      IUMPrincipal ump = (IUMPrincipal)obj;
      if (this.id == null) {
        return ump.getId() == null;
      }
      if (this.type != ump.getType()) {
        return false;
      }
      return this.id.equalsIgnoreCase(ump.getId());
    }
    return false;
  }
}
