/*
 * Represents one configured system principal: it resolves an id to a user, group or role through
 * the user management factories, chosen by type code 0, 1 or 2, and keeps the flags and mapped
 * permissions that SystemConfig queries.
 */
package com.torberel.wcm.util.systemconfig;

import com.torberel.portal.security.usermanagement.IGroup;
import com.torberel.portal.security.usermanagement.IGroupFactory;
import com.torberel.portal.security.usermanagement.IRole;
import com.torberel.portal.security.usermanagement.IRoleFactory;
import com.torberel.portal.security.usermanagement.IUMPrincipal;
import com.torberel.portal.security.usermanagement.IUser;
import com.torberel.portal.security.usermanagement.IUserFactory;
import com.torberel.portal.security.usermanagement.UserManagementException;
import com.torberel.wcm.WcmException;
import com.torberel.wcm.util.usermanagement.WPUMFactory;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class SystemPrincipal implements ISystemPrincipal {
	private final IUMPrincipal m_principal;
	private final boolean m_isLockBreaker;
	private final boolean m_hasServiceAcls;
	private final Set m_mappedPermissions;
	private final boolean m_canChangePermissions;

	/**
	 * Throws WcmException when resolution yields null, that is, for an unknown type code, an
	 * absent factory or an id with no match; SystemConfig logs and skips such entries.
	 */
	public SystemPrincipal(String principalId, int principalType, boolean isLockBreaker, boolean hasServiceAcls, Set mappedPermissions, boolean canChangePermissions) throws WcmException, UserManagementException {
		this.m_principal = this.getUMPrincipal(principalId, principalType);
		if (this.m_principal == null) {
			throw new WcmException("system principal " + principalId + " does not exist - check WCM configuration");
		} else {
			this.m_isLockBreaker = isLockBreaker;
			this.m_hasServiceAcls = hasServiceAcls;
			this.m_mappedPermissions = mappedPermissions;
			this.m_canChangePermissions = canChangePermissions;
		}
	}

	public IUMPrincipal getPrincipal() {
		return this.m_principal;
	}

	public boolean isLockBreaker() {
		return this.m_isLockBreaker;
	}

	public boolean hasServiceAcls() {
		return this.m_hasServiceAcls;
	}

	/**
	 * Returns the stored set itself; SystemConfig adds its contents to per-user permission sets.
	 */
	public Set getMappedPermissions() {
		return this.m_mappedPermissions;
	}

	public boolean canChangePermissions() {
		return this.m_canChangePermissions;
	}

	/**
	 * These three methods return fixed values that do not depend on configuration.
	 */
	public List getAclPermissions() {
		return new LinkedList();
	}

	public boolean isAclOwner() {
		return false;
	}

	public boolean isAppLogViewer() {
		return false;
	}

	/**
	 * Type codes other than 0, 1 and 2 give null, which the constructor turns into an exception.
	 */
	private IUMPrincipal getUMPrincipal(String id, int type) throws UserManagementException {
		switch(type) {
		case 0:
			return this.getUser(id);
		case 1:
			return this.getGroup(id);
		case 2:
			return this.getRole(id);
		default:
			return null;
		}
	}

	/**
	 * A null factory yields null, so the principal counts as absent.
	 */
	private IUser getUser(String id) throws UserManagementException {
		IUserFactory userFactory = WPUMFactory.getUserFactory();
		return userFactory == null ? null : userFactory.getUser(id);
	}

	private IGroup getGroup(String id) throws UserManagementException {
		IGroupFactory groupFactory = WPUMFactory.getGroupFactory();
		return groupFactory == null ? null : groupFactory.getGroup(id);
	}

	private IRole getRole(String id) throws UserManagementException {
		IRoleFactory roleFactory = WPUMFactory.getRoleFactory();
		return roleFactory == null ? null : roleFactory.getRole(id);
	}
}
