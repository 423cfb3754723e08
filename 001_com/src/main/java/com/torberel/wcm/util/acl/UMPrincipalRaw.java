package com.torberel.wcm.util.acl;

import com.sap.security.api.AttributeList;
import com.sap.security.api.IPrincipal;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.tc.logging.Location;
import com.torberel.portal.security.usermanagement.IGroup;
import com.torberel.portal.security.usermanagement.ILogonDataBroker;
import com.torberel.portal.security.usermanagement.IRole;
import com.torberel.portal.security.usermanagement.IUMPrincipal;
import com.torberel.portal.security.usermanagement.IUser;
import com.torberel.wcm.WcmException;
import com.torberel.wcm.util.logging.LoggingFormatter;

import java.text.DateFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Principal that implements the portal user, group and role interfaces
 * with empty values, identified only by its type and id.
 */
public final class UMPrincipalRaw
		implements IUMPrincipal, IUser
		, IGroup, IRole
{

	private static final Location LOG = Location.getLocation(UMPrincipalRaw.class);
	// DB Tags of the PrincipalTypeInfo
	private static final short DB_TAG_USER = 100,
			DB_TAG_GROUP = 101,
			DB_TAG_ROLE = 102,
			DB_TAG_UME_PRINCIPAL = 103;
	/**
	 * Built lazily on first lookup by getPrefetchAttributes and shared by all later lookups.
	 */
	private static volatile AttributeList prefetchAttributes = null;

	public static final class TypeInfo
	{
		public final int umType;
		public final short dbType;
		public final String description;

		private TypeInfo(final int umType, final short dbType, final String description)
		{
			this.umType = umType;
			this.dbType = dbType;
			this.description = description;
		}

		public boolean equals(final Object other)
		{
			if (other instanceof TypeInfo)
			{
				// Equality and hash use only the database tag, so two TypeInfo objects with the
				// same tag are equal whatever their umType or description.
				return this.dbType == ((TypeInfo) other).dbType;
			}
			return false;
		}

		public int hashCode()
		{
			return (int) this.dbType;
		}

		public String toString()
		{
			return "UMTypeInfo[" + this.description + "]";
		}
	}

	/**
	 * The umType values 0 to 3 must match the switch cases in getTypeInfoByUM and in the
	 * constructor. The dbType tags are what getTypeInfoByDB maps back.
	 */
	public static final TypeInfo PTI_USER = new TypeInfo(0, DB_TAG_USER, "user"),
			PTI_GROUP = new TypeInfo(1, DB_TAG_GROUP, "group"),
			PTI_ROLE = new TypeInfo(2, DB_TAG_ROLE, "role"),
			PTI_UME = new TypeInfo(3, DB_TAG_UME_PRINCIPAL, "ume_principal");

	public static boolean isKnown(final IPrincipal principal)
	{
		return !(principal instanceof PrincipalRaw);
	}

	public static TypeInfo getTypeInfo(final IUMPrincipal pr)
	{
		return getTypeInfoByUM(pr.getType());
	}

	/**
	 * Chosen at compile time by the static argument type, so an IUMPrincipal passed as a plain
	 * IPrincipal also yields PTI_UME.
	 */
	public static TypeInfo getTypeInfo(final IPrincipal pr)
	{
		return PTI_UME;
	}

	/**
	 * Any unknown UM type falls back to PTI_UME.
	 */
	public static TypeInfo getTypeInfoByUM(final int umType)
	{
		switch (umType)
		{
			case 0:
				return PTI_USER;
			case 1:
				return PTI_GROUP;
			case 2:
				return PTI_ROLE;
			case 3:
				return PTI_UME;
			default:
				return PTI_UME;
		}
	}

	/**
	 * Unlike getTypeInfoByUM, an unknown tag is logged as an error and falls back to PTI_USER.
	 */
	public static TypeInfo getTypeInfoByDB(final int dbtag)
	{
		switch (dbtag)
		{
			case DB_TAG_USER:
				return PTI_USER;
			case DB_TAG_GROUP:
				return PTI_GROUP;
			case DB_TAG_ROLE:
				return PTI_ROLE;
			case DB_TAG_UME_PRINCIPAL:
				return PTI_UME;
			default:
				LOG.errorT("Unknown dbtag: " + dbtag + ", default to PTI_USER");
				return PTI_USER;
		}
	}

	/**
	 * Returns null when user management has no principal with this id or the lookup fails.
	 */
	public static IPrincipal getUser(final String userid)
	{
		return getUMEInstance(userid, false);
	}

	/**
	 * Only the id is used for the lookup. An id unknown to user management comes back wrapped in a
	 * PrincipalRaw.
	 */
	public static IPrincipal getInstance(final String id, final TypeInfo pti)
	{
		return getUMEInstance(id, true);
	}

	/**
	 * Lookup failures are logged, not thrown. The result is null unless wrapUnknown is set and the
	 * PrincipalRaw could be built.
	 */
	private static IPrincipal getUMEInstance(final String id, final boolean wrapUnknown)
	{
		IPrincipal result = null;
		try
		{
			result = UMFactory.getPrincipalFactory().getPrincipal(id, getPrefetchAttributes());
		} catch (UMException e)
		{
			LOG.warningT("getUMPrincipalUME()", "can't get principal " + id + " from user management: " + LoggingFormatter.extractCallstack(e));
		}

		if (result == null && wrapUnknown)
		{
			try
			{
				result = new PrincipalRaw(id);
			} catch (Exception e)
			{
				LOG.warningT("getUMPrincipal", "can't get raw principal " + id + " - " + LoggingFormatter.extractCallstack(e));
			}
		}
		return result;
	}

	private static AttributeList getPrefetchAttributes()
	{
		if (prefetchAttributes == null)
		{
			// The list is filled in a local and assigned only after both attributes are added, so
			// the field is non-null only once the list is complete.
			synchronized (UMPrincipalRaw.class)
			{
				if (prefetchAttributes == null)
				{
					AttributeList att = new AttributeList();
					att.addAttribute("com.sap.security.core.usermanagement", "uniquename");
					att.addAttribute("com.sap.security.core.usermanagement", "displayname");
					prefetchAttributes = att; // do this last!
				}
			}
		}
		return prefetchAttributes;
	}

  /**
   * Looks the principal up in user management. If it is unknown there,
   * the given principal is returned only if it is a fake PrincipalRaw,
   * otherwise null.
   */
  public static final IPrincipal ensureUMPrincipal(final IPrincipal principal) {
    IPrincipal verified = null;

    /* Principal with given id exists in UME
     * Return the principal
     */
    try {
      // Looks the principal up by its unique id without the prefetch attribute list. A null
      // principal throws here.
      verified = UMFactory.getPrincipalFactory().getPrincipal(principal.getUniqueID());
    }
    catch (UMException e) {
      LOG.infoT("getUMPrincipalUME()", "can't get principal " + principal + " from user management: " + LoggingFormatter.extractCallstack(e));
    }
    // When user management does not know the principal, only a fake PrincipalRaw is handed back.
    // Any other principal gives null.
    if ( (verified == null) &&
        (principal instanceof PrincipalRaw) && ((PrincipalRaw) principal).isFake()) { //implies: principal not known to UME
      verified = principal;
    }
    return verified;
  }

  public UMPrincipalRaw(final TypeInfo pti, final String id, final boolean fakeIt) throws WcmException
	{
		// A null id is rejected before the type is read. A null pti then throws on the switch.
		if (id == null)
		{
			throw new WcmException("invalid principal id <null>");
		}
		switch (pti.umType)
		{
			case 0:
				// typename is the type prefix plus the id, e.g. "user:" + "jdoe" gives
				// "user:jdoe". hashCode is based on it.
				typename = "user:" + id;
				break;
			case 1:
				typename = "group:" + id;
				break;
			case 2:
				typename = "role:" + id;
				break;
			case 3:
				typename = "umeprincipal:" + id;
				break;
			default:
				throw new WcmException("unknown principal type " + pti);
		}
		this.type = pti;
		this.id = id;
	}

	private final transient TypeInfo type;
	private final String typename;
	private final String id;

	// our IUMPrincipal implementation
	private static final String EMPTY_STRING = "";
	/**
	 * Holds one empty string, so methods returning it give length 1. Methods returning SA_EMPTY
	 * give length 0. The same array instance is returned to every caller.
	 */
	private static final String[] EMPTY_STRINGARRAY = {EMPTY_STRING};

  public String getDefaultRole()
	{
		return EMPTY_STRING;
	}
  public String[] getRoles()
	{
		return EMPTY_STRINGARRAY;
	}
  public String[] getDirectRoles()
	{
		return EMPTY_STRINGARRAY;
	}
  public String[] getRoleAttributes(final String uniquename)
	{
		return EMPTY_STRINGARRAY;
	}
  public String[] getValuesForRoleAttribute(final String roleUniqueName, final String attrKey)
	{
		return EMPTY_STRINGARRAY;
	}


  public String[] getGroups()
	{
		return EMPTY_STRINGARRAY;
	}
  public String[] getValuesForKey(final String key)
	{
		return EMPTY_STRINGARRAY;
	}
  public String[] getKeys()
	{
		return EMPTY_STRINGARRAY;
	}
  public void refresh()
	{
	}
  public boolean isInGroup(final String name)
	{
		return false;
	}
  public boolean isGroup()
	{
		// True only for the group type (umType 1), not for roles.
		return type.umType == 1;
	}
  public int getType()
	{
		return type.umType;
	}
  public String getId()
	{
		return id;
	}
  /**
   * Ids are compared ignoring case, so "JDoe" and "jdoe" of the same type are equal.
   */
  public boolean equals(final IUMPrincipal obj)
	{
		if (obj == null)
			return false;
		if (this.id == null)
			return obj.getId() == null;
		if (this.type.umType != obj.getType())
			return false;
		return this.id.equalsIgnoreCase(obj.getId());
	}
  public String[] getAllParentGroups()
	{
		return EMPTY_STRINGARRAY;
	}
  public String[] getDirectParentGroups()
	{
		return EMPTY_STRINGARRAY;
	}
  public HashMap getRawUserMappingData(final String backendName)
	{
		return new HashMap();
	}
  public String getDescription()
	{
		// typename already ends with the id. For id "jdoe" of type user this gives "user:jdoe".
		return typename;
	}
  public String getDisplayName()
	{
		return id;
	}
  public String getDisplayId()
	{
		return id;
	}
  public String getUMEId()
	{
		return id;
	}

	// object overrides
	public int hashCode()
	{
		// Each character is folded as equalsIgnoreCase compares it, so ids that differ only in case
		// hash alike.
		int h = 0;
		for (int i = 0; i < typename.length(); i += Character.charCount(typename.codePointAt(i)))
			h = 31 * h + Character.toLowerCase(Character.toUpperCase(typename.codePointAt(i)));
		return h;
	}

	public boolean equals(final Object obj)
	{
		if (obj instanceof IUMPrincipal)
		{
			final IUMPrincipal principal = (IUMPrincipal) obj;
			if (type.umType != principal.getType())
				return false;
			if (id == null)
				return principal.getId() == null;
			return id.equalsIgnoreCase(principal.getId());
		}
		return false;
	}

  /**
   * Zero-length array, unlike EMPTY_STRINGARRAY.
   */
  private static final String[] SA_EMPTY = new String[0];

//class IGroup
  public boolean containsGroup(final String id) {
    return false;
  }

  public boolean containsUser(final String id) {
    return false;
  }

  public String[] getAllChildGroups() {
    return SA_EMPTY;
  }

  public String[] getAllChildUsers() {
    return SA_EMPTY;
  }

  public String[] getChildGroups() {
    return SA_EMPTY;
  }

  public String[] getDirectChildGroups() {
    return SA_EMPTY;
  }

  public String[] getDirectChildUsers() {
    return SA_EMPTY;
  }

  public String[] getParentGroups() {
    return SA_EMPTY;
  }

  public com.sap.security.api.IGroup getUMEGroup() {
    return null;
  }

  public String[] getUsers() {
    return SA_EMPTY;
  }

//class IRole
  public boolean isInRole(String id) {
    return false;
  }

  public String[] getAllGroups() {
    return SA_EMPTY;
  }

  public String[] getAllUsers() {
    return SA_EMPTY;
  }

  public String[] getDirectGroups() {
    return SA_EMPTY;
  }

  public String[] getDirectUsers() {
    return SA_EMPTY;
  }

  public com.sap.security.api.IRole getUMERole() {
    return null;
  }

  public int getAccessibilityLevel() {
    return 0;
  }

  /**
   * Method getCity
   *
   * @return String
   */
  public String getCity() {
    return null;
  }

  /**
   * Method getCompanyName
   *
   * @return String
   */
  public String getCompanyName() {
    return null;
  }

  /**
   * Method getCountry
   *
   * @return String
   */
  public String getCountry() {
    return null;
  }

  /**
   * Method getCurrency
   *
   * @return String
   */
  public String getCurrency() {
    return null;
  }

  /**
   * Method getDateFormat
   *
   * @return DateFormat
   */
  public DateFormat getDateFormat() {
    return null;
  }

  /**
   * Method getDefaultNamespace
   *
   * @return String
   */
  public String getDefaultNamespace() {
    return null;
  }

  /**
   * Method getDepartment
   *
   * @return String
   */
  public String getDepartment() {
    return null;
  }

  /**
   * Method getEmail
   *
   * @return String[]
   */
  public String[] getEmail() {
    return SA_EMPTY;
  }

  /**
   * Method getFax
   *
   * @return String[]
   */
  public String[] getFax() {
    return SA_EMPTY;
  }

  /**
   * Method getFirstName
   *
   * @return String
   */
  public String getFirstName() {
    return null;
  }

  /**
   * Method getName
   *
   * @return String
   */
  public String getName() {
    // The id also serves as name, last name and display name, because no user attributes are held.
    return id;
  }

  /**
   * Method getKeys
   *
   * @param namespace String
   * @return String[]
   */
  public String[] getKeys(String namespace) {
    return SA_EMPTY;
  }

  /**
   * Method getLastName
   *
   * @return String
   */
  public String getLastName() {
    return id;
  }

  /**
   * Method getLocale
   *
   * @return Locale
   */
  public Locale getLocale() {
    return null;
  }

  /**
   * Method getMappingInfo
   *
   * @return ILogonDataBroker
   */
  public ILogonDataBroker getMappingInfo() {
    return null;
  }

  /**
   * Method getMobile
   *
   * @return String[]
   */
  public String[] getMobile() {
    return SA_EMPTY;
  }

  /**
   * Method getNamespaces
   *
   * @return String[]
   */
  public String[] getNamespaces() {
    return SA_EMPTY;
  }

  /**
   * Method getPobox
   *
   * @return String
   */
  public String getPobox() {
    return null;
  }

  /**
   * Method getPosition
   *
   * @return String
   */
  public String getPosition() {
    return null;
  }

  /**
   * Method getPreferredLanguage
   *
   * @return String
   */
  public String getPreferredLanguage() {
    return null;
  }

  /**
   * Method getSalutation
   *
   * @return String
   */
  public String getSalutation() {
    return null;
  }

  /**
   * Method getState
   *
   * @return String
   */
  public String getState() {
    return null;
  }

  /**
   * Method getStreetAddress
   *
   * @return String
   */
  public String getStreetAddress() {
    return null;
  }

  /**
   * Method getTelephone
   *
   * @return String[]
   */
  public String[] getTelephone() {
    return SA_EMPTY;
  }

  /**
   * Method getTimeZoneObject
   *
   * @return TimeZone
   */
  public TimeZone getTimeZoneObject() {
    return null;
  }

  /**
   * Method getTransientAttribute
   *
   * @param name String
   * @return Object
   */
  public Object getTransientAttribute(String name) {
    return null;
  }

  /**
   * Method getTransientAttributeNames
   *
   * @return Enumeration
   */
  public java.util.Enumeration getTransientAttributeNames() {
    // Always empty. nextElement returns null rather than throwing.
    return new Enumeration() {
      public boolean hasMoreElements() {
        return false;
      }

      public Object nextElement() {
        return null;
      }
    };
  }

  /**
   * Method getTitle
   *
   * @return String
   */
  public String getTitle() {
    return null;
  }

  /**
   * Method getUMEUser
   *
   * @return IUser
   */
  public com.sap.security.api.IUser getUMEUser() {
    return null;
  }

  /**
   * Method getValuesForKey
   *
   * @param namespace String
   * @param name String
   * @return String[]
   */
  public String[] getValuesForKey(String namespace, String name) {
    return EMPTY_STRINGARRAY;
  }

  /**
   * Method getZip
   *
   * @return String
   */
  public String getZip() {
    return null;
  }

  /**
   * Method isAdmin
   *
   * @return boolean
   */
  public boolean isAdmin() {
    return false;
  }

  /**
   * Method isAuthenticated
   *
   * @return boolean
   */
  public boolean isAuthenticated() {
    return false;
  }

  /**
   * Method isExternal
   *
   * @return boolean
   */
  public boolean isExternal() {
    return false;
  }

  /**
   * Method removeTransientAttribute
   *
   * @param name String
   */
  public void removeTransientAttribute(String name) {
  }

  /**
   * Method setTransientAttribute
   *
   * @param name String
   * @param attr Object
   */
  public void setTransientAttribute(String name, Object attr) {
  }

}
