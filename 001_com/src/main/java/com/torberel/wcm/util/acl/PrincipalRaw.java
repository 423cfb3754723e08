/*
 * A placeholder IPrincipal that carries only a unique ID and a fake flag, and answers every
 * attribute query with an empty value. Equality with any IPrincipal compares unique IDs ignoring
 * case, and two null IDs count as equal. hashCode folds case the same way, so principals that
 * compare equal also hash alike. getInstance is the only way to set the fake flag, which the
 * package-private isFake reports.
 */
package com.torberel.wcm.util.acl;

import com.sap.security.api.IPrincipal;
import com.sap.security.api.UMException;

import java.util.Collections;
import java.util.Date;
import java.util.Iterator;

/**
 * This class is a <code>IPrincipal</code> that is not resolvable by UME.
 */
public final class PrincipalRaw implements IPrincipal
{
  private static final String EMPTY_STRING = "";
  /**
   * Holds one empty string rather than no elements, and every attribute query hands out this same
   * array.
   */
  private static final String[] EMPTY_STRINGARRAY = { "" };

  /**
   * The unique ID of this principal.
   */
  private final String uniqueID;
  private final boolean isFake;

  public static PrincipalRaw getInstance(String uniqueID, boolean isFake)
  {
    return new PrincipalRaw(uniqueID, isFake);
  }

  public PrincipalRaw(String uniqueID)
  {
    this(uniqueID, false);
  }

  private PrincipalRaw(String uniqueID, boolean isFake)
  {
    this.uniqueID = uniqueID;
    this.isFake = isFake;
  }

  public boolean equals(IPrincipal principal)
  {
    if (principal == null)
    {
      return false;
    }
    else
    {
      if (this.uniqueID == null) return principal.getUniqueID() == null;
      else
        return this.uniqueID.equalsIgnoreCase(principal.getUniqueID());
    }
  }

  public String getDisplayName()
  {
    return this.uniqueID;
  }

  public int hashCode()
  {
    if (this.uniqueID == null) return 0;
    int h = 0;
    for (int i = 0; i < this.uniqueID.length(); i++)
      h = 31 * h + Character.toLowerCase(Character.toUpperCase(this.uniqueID.charAt(i)));
    return h;
  }

  public boolean equals(Object obj)
  {
    if (obj == null) return false;
    else if (obj instanceof IPrincipal)
    {
      IPrincipal principal = (IPrincipal) obj;
      // Follows the same rule as equals(IPrincipal); null and objects that are not principals are
      // never equal.
      if (this.uniqueID == null) return principal.getUniqueID() == null;
      else
        return this.uniqueID.equalsIgnoreCase(principal.getUniqueID());
    }
    else
    {
      return false;
    }
  }

  public String getUniqueID()
  {
    return uniqueID;
  }

  public Date created()
  {
    // Returns the time of the call rather than a stored timestamp, and lastModified does the same.
    return new Date();
  }

  public Date lastModified()
  {
    return new Date();
  }

  public String[] getAttribute(String attributeNamespace, String attributeName)
  {
    return EMPTY_STRINGARRAY;
  }

  public byte[] getBinaryAttribute(String attributeNamespace, String attributeName)
  {
    return new byte[0];
  }

  public String[] getAttributeNamespaces()
  {
    return EMPTY_STRINGARRAY;
  }

  public String[] getAttributeNames(String attributeNamespace)
  {
    return EMPTY_STRINGARRAY;
  }

  public boolean isExistenceChecked()
  {
    return false;
  }

  public boolean isMutable()
  {
    return false;
  }

  public String getAttributeType(String attributeNamespace, String attributeName)
  {
    return EMPTY_STRING;
  }
  
  public Iterator getParents(String[] typeNames, boolean forceConsistencyCheck) {
  	// Returns null rather than an empty iterator, unlike getMessages.
  	return null;
  }
  
  public void refresh() throws UMException {
  }

  boolean isFake()
  {
    return this.isFake;
  }

  public Iterator getMessages(boolean includeInfoMessages)
  {
    return Collections.EMPTY_LIST.iterator();
  }
}
