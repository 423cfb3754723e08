package com.torberel.wcm.protocol.webdav.repository.acl;

import com.torberel.portal.security.usermanagement.IUMPrincipal;
import com.torberel.wcm.util.uri.RID;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One DAV:ace: a principal, grant (1) or deny (0), the privileges, where it is inherited from,
 * whether it is protected, and the repository ACL entries it was built from.
 */
class WDAce
{
	private final IUMPrincipal principal;
	private final int type;
	private final RID inheritedFrom;
	private final boolean isProtected;
	private final Set privileges;
	private final List entries;

	WDAce(IUMPrincipal principal, int type, RID inheritedFrom, boolean isProtected)
	{
		this(principal, type, inheritedFrom, isProtected, new HashSet(7), Collections.EMPTY_LIST);
	}

	/**
	 * The set and list are copied, since WDAceList reuses its working buffers.
	 */
	WDAce(IUMPrincipal principal, int type, RID inheritedFrom, boolean isProtected, Set privileges, List entries)
	{
		this.principal = principal;
		this.type = type;
		this.inheritedFrom = inheritedFrom;
		this.isProtected = isProtected;
		this.privileges = new HashSet(privileges);
		this.entries = new ArrayList(entries);
	}

	public void addPrivilege(IPrivilege privilege)
	{
		privileges.add(privilege);
	}

	public Set getPrivileges()
	{
		return privileges;
	}

	/**
	 * Equal when principal, grant/deny, inheritance, protection and privileges are equal; the
	 * underlying entries do not count.
	 */
	public boolean equals(Object other)
	{
		if (this == other) return true;
		if (!(other instanceof WDAce)) return false;
		WDAce ace = (WDAce) other;
		return type == ace.type
			&& isProtected == ace.isProtected
			&& principal.getId().equals(ace.principal.getId())
			&& (inheritedFrom == null ? ace.inheritedFrom == null : inheritedFrom.equals(ace.inheritedFrom))
			&& privileges.equals(ace.privileges);
	}

	public int hashCode()
	{
		return principal.getId().hashCode() * 31 + type;
	}

	public String toString()
	{
		return "WDAce[" + principal.getId() + (type == 1 ? " grant " : " deny ") + privileges
			+ (inheritedFrom != null ? " inherited from " + inheritedFrom : "")
			+ (isProtected ? " protected" : "") + "]";
	}
}
