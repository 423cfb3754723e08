/*
 * Loads system users, groups and roles from the system_config configuration plugin and answers
 * whether a user holds a permission, may change permissions or has service ACLs. Construction
 * first migrates entries still in the old ACL form, then reads each config class into
 * SystemPrincipal objects and indexes them by mapped permission. Each query walks the combined
 * principal list, tests membership through containsPrincipal, and caches its per-user answer as a
 * transient attribute on the user object. Membership results are also kept in a static table,
 * shared by all callers, that is wiped once sixty seconds have passed since the last wipe.
 */
package com.torberel.wcm.util.systemconfig;

import com.sap.tc.logging.Location;
import com.torberel.config.fwk.Configuration;
import com.torberel.config.fwk.IConfigClientContext;
import com.torberel.config.fwk.IConfigManager;
import com.torberel.config.fwk.IConfigPlugin;
import com.torberel.config.fwk.IConfigProperty;
import com.torberel.config.fwk.IConfigurable;
import com.torberel.config.fwk.IConfigurationService;
import com.torberel.config.fwk.ILockable;
import com.torberel.config.fwk.IMutableConfigurable;
import com.torberel.portal.security.usermanagement.IGroup;
import com.torberel.portal.security.usermanagement.IRole;
import com.torberel.portal.security.usermanagement.IUMPrincipal;
import com.torberel.portal.security.usermanagement.IUser;
import com.torberel.wcm.util.config.ConfigurationProxy;
import com.torberel.wcm.util.logging.LoggingFormatter;
import com.torberel.wcm.util.string.StrUtil;

import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class SystemConfig {
	private static final String ACL_PERMISSION_READ = "read";
	private static final String ACL_PERMISSION_WRITE = "write";
	private static final String ACL_PERMISSION_READWRITE = "readwrite";
	private static final String ACL_PERMISSION_DELETE = "delete";
	private static final String ACL_PERMISSION_FULLCONTROL = "fullcontrol";
	private static final String PERMISSION_READ = "read";
	private static final String PERMISSION_WRITE = "write";
	private static final String PERMISSION_DELETE = "delete";
	private static final String CONFIG_UPDATED = "updated_to_fwk_permissions";
	private static final String CONFIG_ACL_PERMISSIONS = "acl_permissions";
	private static final String CONFIG_ACL_OWNER = "acl_owner";
	private static final String CONFIG_PERMISSIONS = "permissions";
	private static final String CONFIG_CHANGE_PERMISSIONS = "change_permissions";
	private static final String CONFIG_LOCK_BREAKER = "lock_breaker";
	private static final String CONFIG_SERVICEACLS = "serviceacls";
	private static final String CONFIG_PRINCIPAL_NAME = "principal_name";
	private static final String SYSTEM_USERS_CONFIG_CLASS = "SystemUser";
	private static final String SYSTEM_GROUPS_CONFIG_CLASS = "SystemGroup";
	private static final String SYSTEM_ROLES_CONFIG_CLASS = "SystemRole";
	private static final char CFGFWK_ENUM_LIST_SEPARATOR = ',';
	private static final char CFGFWK_STRING_LIST_SEPARATOR = ',';
	private static final String PERM_CACHE_IN_USER = "--km-permissions--";
	private static final String CACL_CACHE_IN_USER = "--km-change-permission--";
	private static final String HASSACL_CACHE_IN_USER = "--km-has-service-acls--";
	private static final String UNDEFINED_PRINCIPAL_NAME = "undefined";
	private static final Location s_log = Location.getLocation(SystemConfig.class);
	/**
	 * Lazily created by getInstance; stays null if the constructor throws, so the next getInstance
	 * call tries again.
	 */
	private static SystemConfig s_systemConfig = null;
	private final SystemPrincipalList m_systemUsers;
	private final SystemPrincipalList m_systemGroups;
	private final SystemPrincipalList m_systemRoles;
	private final SystemPrincipalList m_systemPrincipals;
	/**
	 * Maps each mapped permission name to an ArrayList of the system principals that carry it;
	 * filled once in the constructor.
	 */
	private final HashMap m_permissions = new HashMap();
	/**
	 * Age limit in milliseconds (60000 ms is one minute) after which containsPrincipal clears the
	 * whole membership cache.
	 */
	private static final long lifetime = 60000L;
	static long lastRefresh = 0L;
	/**
	 * Static, so membership answers are shared across callers; keys come from
	 * getPrincipalsHashKey, values are Boolean.TRUE or Boolean.FALSE.
	 */
	static Hashtable containsPrincipalCache = new Hashtable();

	/**
	 * Synchronized so that concurrent first calls build only one instance.
	 */
	public static synchronized SystemConfig getInstance() throws Exception {
		if (s_systemConfig == null) s_systemConfig = new SystemConfig();
		return s_systemConfig;
	}

	private SystemConfig() throws Exception {
		// Migration runs first so that old-form entries already have their permissions and
		// principal_name values written when they are read below.
		this.migrateSystemConfiguration();
		// The type codes 0, 1 and 2 tell SystemPrincipal to look the id up as a user, group or
		// role respectively.
		List users = this.getSystemPrincipalsFromConfig("SystemUser", 0);
		List groups = this.getSystemPrincipalsFromConfig("SystemGroup", 1);
		List roles = this.getSystemPrincipalsFromConfig("SystemRole", 2);
		// The combined list keeps the order users, groups, roles; the flag checks below scan it in
		// that order and stop at the first match.
		ArrayList principals = new ArrayList(users.size() + groups.size() + roles.size());
		principals.addAll(users);
		principals.addAll(groups);
		principals.addAll(roles);
		this.m_systemUsers = new SystemPrincipalList(users);
		this.m_systemGroups = new SystemPrincipalList(groups);
		this.m_systemRoles = new SystemPrincipalList(roles);
		this.m_systemPrincipals = new SystemPrincipalList(principals);
		ISystemPrincipalListIterator iter = this.m_systemPrincipals.iterator();

		// Example: if a group maps to {read, write} and a role to {read}, the index ends up as
		// read -> [group, role] and write -> [group].
		while(iter.hasNext()) {
			ISystemPrincipal principal = iter.next();
			Set permissions = principal.getMappedPermissions();
			Iterator permiter = permissions.iterator();

			while(permiter.hasNext()) {
				String permission = (String)permiter.next();
				ArrayList pl;
				if (!this.m_permissions.containsKey(permission)) {
					pl = new ArrayList();
					this.m_permissions.put(permission, pl);
				} else {
					pl = (ArrayList)this.m_permissions.get(permission);
				}

				pl.add(principal);
			}
		}

	}

	public ISystemPrincipalList getSystemUsers() {
		return this.m_systemUsers;
	}

	public ISystemPrincipalList getSystemGroups() {
		return this.m_systemGroups;
	}

	public ISystemPrincipalList getSystemRoles() {
		return this.m_systemRoles;
	}

	public ISystemPrincipalList getSystemPrincipals() {
		return this.m_systemPrincipals;
	}

	/**
	 * On the first call for a user, takes the union of the mapped permissions of every system
	 * principal the user equals or belongs to and stores it under "--km-permissions--". Later
	 * calls reuse that set without rechecking membership.
	 */
	public boolean hasPermission(IUser user, String permission) {
		HashSet permissions = (HashSet)user.getTransientAttribute("--km-permissions--");
		if (null == permissions) {
			permissions = new HashSet();
			ISystemPrincipalListIterator iter = this.m_systemPrincipals.iterator();

			while(iter.hasNext()) {
				ISystemPrincipal systemPrincipal = iter.next();
				if (containsPrincipal(systemPrincipal.getPrincipal(), user)) {
					permissions.addAll(systemPrincipal.getMappedPermissions());
				}
			}

			user.setTransientAttribute("--km-permissions--", permissions);
		}

		// A permission name not found in any mapping, or a user matching no system principal,
		// gives false.
		return permissions.contains(permission);
	}

	/**
	 * True only if every listed permission is held; it stops at the first missing one, and an
	 * empty array gives true.
	 */
	public boolean hasPermissions(IUser user, String[] permissions) {
		int n = permissions.length;

		for(int i = 0; i < n; ++i) {
			if (!this.hasPermission(user, permissions[i])) return false;
		}

		return true;
	}

	/**
	 * The principal must be an IUser; the cast sits outside the try block, so any other principal
	 * makes the call throw. Both true and false answers are cached under
	 * "--km-change-permission--".
	 */
	public boolean canChangePermissions(IUMPrincipal principal) {
		IUser user = (IUser)principal;
		Boolean canChangePermmision = (Boolean)user.getTransientAttribute("--km-change-permission--");
		if (null != canChangePermmision) return canChangePermmision;

		// Reads the package-level principals array of the list directly. An exception from a
		// membership check is logged and the loop ends, which leads to the false result being
		// cached.
		try {
			int n = this.m_systemPrincipals.principals.length;

			for(int i = 0; i < n; ++i) {
				ISystemPrincipal systemPrincipal = this.m_systemPrincipals.principals[i];
				if (containsPrincipal(systemPrincipal.getPrincipal(), principal) && systemPrincipal.canChangePermissions()) {
					user.setTransientAttribute("--km-change-permission--", Boolean.TRUE);
					return true;
				}
			}
		} catch (Exception e) {
			s_log.warningT("canChangePermissions(233)", "failed to check system principals - " + LoggingFormatter.extractCallstack(e));
		}

		user.setTransientAttribute("--km-change-permission--", Boolean.FALSE);
		return false;
	}

	/**
	 * Same pattern as canChangePermissions, with the per-principal service ACL flag and its own
	 * cache key, "--km-has-service-acls--"; an exception likewise ends in a cached false.
	 */
	public boolean hasServiceAcls(IUMPrincipal principal) {
		IUser user = (IUser)principal;
		Boolean hasServiceAcls = (Boolean)user.getTransientAttribute("--km-has-service-acls--");
		if (hasServiceAcls != null) return hasServiceAcls;

		try {
			int n = this.m_systemPrincipals.principals.length;

			for(int i = 0; i < n; ++i) {
				ISystemPrincipal systemPrincipal = this.m_systemPrincipals.principals[i];
				if (containsPrincipal(systemPrincipal.getPrincipal(), principal) && systemPrincipal.hasServiceAcls()) {
					user.setTransientAttribute("--km-has-service-acls--", Boolean.TRUE);
					return true;
				}
			}
		} catch (Exception e) {
			s_log.warningT("hasServiceAcls(797)", "failed to check system principals - " + LoggingFormatter.extractCallstack(e));
		}

		user.setTransientAttribute("--km-has-service-acls--", Boolean.FALSE);
		return false;
	}

	/**
	 * Fetches all configurables of the plugin on every call; the constructor calls this once per
	 * config class, so they are fetched three times.
	 */
	private List getSystemPrincipalsFromConfig(String configClass, int type) throws Exception {
		IConfigurable[] configurables = ConfigurationProxy.getInstance().getPluginConfigurables("/cm/utilities/system_config");
		return this.getSystemPrincipals(configurables, configClass, type);
	}

	/**
	 * Keeps only entries whose config class name matches and uses principal_name as the lookup id.
	 * An entry whose SystemPrincipal cannot be built, for example because the id does not resolve,
	 * is logged and skipped, so the list holds only resolved principals.
	 */
	private List getSystemPrincipals(IConfigurable[] configurables, String configClass, int type) throws Exception {
		LinkedList result = new LinkedList();

		for(int i = 0; i < configurables.length; ++i) {
			if (configClass.equals(configurables[i].getConfigClass().getName())) {
				String id = configurables[i].getPropertyValue("principal_name");

				try {
					result.add(new SystemPrincipal(id, type, this.getLockBreakerFlag(configurables[i]), this.getServiceAclsFlag(configurables[i]), this.getMappedPermissions(configurables[i]), this.getChangePermissionsFlag(configurables[i])));
				} catch (Exception e) {
					s_log.errorT("getSystemPrincipals(283)", "Failed to create system principal - " + LoggingFormatter.extractCallstack(e));
				}
			}
		}

		return result;
	}

	/**
	 * Splits the permissions property at commas and translates each name through the
	 * permission_mappings entries; names with no mapping are dropped. Example: "read,admin" with
	 * only read mapped to "read,list" gives {read, list}. A missing property gives an empty set.
	 * The mappings are reloaded for each configurable.
	 */
	private HashSet getMappedPermissions(IConfigurable configurable) throws Exception {
		String permissionsString = configurable.getPropertyValue("permissions");
		if (permissionsString == null) return new HashSet();
		String[] permissionsArray = StrUtil.extractStringComponentsToArray(permissionsString, ',', true, '\\');
		HashMap mappings = this.getPermissionMappings();
		HashSet result = new HashSet();

		for(int i = 0; i < permissionsArray.length; ++i) {
			String[] mappedPermissions = (String[])mappings.get(permissionsArray[i]);
			if (mappedPermissions != null) {
				for(int k = 0; k < mappedPermissions.length; ++k) {
					result.add(mappedPermissions[k]);
				}
			}
		}

		return result;
	}

	/**
	 * Builds from -> array of comma-separated to values. Entries lacking either property are
	 * skipped, and a repeated from key keeps the value of the last entry read.
	 */
	private HashMap getPermissionMappings() throws Exception {
		String CONFIG_FROM = "from";
		String CONFIG_TO = "to";
		HashMap result = new HashMap();
		IConfigurable[] configurables = ConfigurationProxy.getInstance().getPluginConfigurables("/cm/utilities/system_config/permission_mappings");

		for(int i = 0; i < configurables.length; ++i) {
			String from = configurables[i].getPropertyValue("from");
			String to = configurables[i].getPropertyValue("to");
			if (from != null && to != null) {
				String[] toArray = StrUtil.extractStringComponentsToArray(to, ',', true);
				result.put(from, toArray);
			}
		}

		return result;
	}

	/**
	 * new Boolean(String) is true for "true" in any letter case, so "TRUE" sets this flag, while
	 * the lock_breaker and serviceacls checks below compare case-sensitively and would read it as
	 * false.
	 */
	private boolean getChangePermissionsFlag(IConfigurable configurable) throws Exception {
		String changePermissionsFlag = configurable.getPropertyValue("change_permissions");
		return changePermissionsFlag == null ? false : new Boolean(changePermissionsFlag).booleanValue();
	}

	/**
	 * Only the exact string "true" counts; a missing value gives false.
	 */
	private boolean getLockBreakerFlag(IConfigurable configurable) throws Exception {
		String lockBreakerFlag = configurable.getPropertyValue("lock_breaker");
		return lockBreakerFlag == null ? false : lockBreakerFlag.equals(Boolean.TRUE.toString());
	}

	private boolean getServiceAclsFlag(IConfigurable configurable) throws Exception {
		String serviceAclsFlag = configurable.getPropertyValue("serviceacls");
		return serviceAclsFlag == null ? false : serviceAclsFlag.equals(Boolean.TRUE.toString());
	}

	/**
	 * Under a plugin lock, converts each entry not yet marked updated_to_fwk_permissions: an
	 * acl_owner entry gets change_permissions set to true, acl_permissions is translated into the
	 * permissions property, and the marker is set before the entry is written back. Then any entry
	 * whose principal_name is "undefined" takes its configurable id as its name. The finally block
	 * releases the lock even if a step fails.
	 */
	private void migrateSystemConfiguration() throws Exception {
		// 600000 ms is ten minutes and 60000 ms is one minute; both are passed to
		// getAndLockConfigPlugin.
		long CONFIG_LOCK_TIMEOUT = 600000L;
		long CONFIG_WAIT_TIMEOUT = 60000L;
		// The config service user, obtained under doPrivileged, is the identity for the config
		// context and the lock.
		IUser iUser = this.getConfigServiceUser();
		IConfigClientContext context = IConfigClientContext.createContext(iUser);
		IConfigurationService iConfigurationService = (IConfigurationService)Configuration.getInstance();
		IConfigManager configManager = iConfigurationService.getConfigManager(context);
		IConfigPlugin plugin = configManager.getAndLockConfigPlugin("/cm/utilities/system_config", context, CONFIG_LOCK_TIMEOUT, CONFIG_WAIT_TIMEOUT);

		try {
			IMutableConfigurable[] configurables = plugin.getConfigurables();

			for(int i = 0; i < configurables.length; ++i) {
				IConfigProperty updatedProperty = ((IConfigurable)configurables[i]).getProperty("updated_to_fwk_permissions");
				// A missing marker counts as not yet migrated.
				if (updatedProperty == null || !(Boolean)updatedProperty.getValueAsObject()) {
					IConfigProperty aclPermissionsPropery = ((IConfigurable)configurables[i]).getProperty("acl_permissions");
					boolean isOwner = false;
					IConfigProperty aclOwnerPropery = ((IConfigurable)configurables[i]).getProperty("acl_owner");
					if (aclOwnerPropery != null && (Boolean)aclOwnerPropery.getValueAsObject()) {
						((IConfigurable)configurables[i]).setPropertyValue("change_permissions", "true");
						isOwner = true;
					}

					if (aclPermissionsPropery != null) {
						String aclPermissionsString = ((IConfigurable)configurables[i]).getProperty("acl_permissions").getValueAsString();
						// An absent or empty acl_permissions value leaves permissions unchanged,
						// even for an owner, who then gets only change_permissions.
						if (aclPermissionsString != null && aclPermissionsString.length() > 0) {
							((IConfigurable)configurables[i]).setPropertyValue("permissions", this.mapAclPermissionsToSystemConfigPermissions(aclPermissionsString, isOwner));
						}
					}

					((IConfigurable)configurables[i]).setPropertyValue("updated_to_fwk_permissions", "true");
					// Written back even when only the marker changed, so the next start skips this
					// entry.
					plugin.replaceConfigurable(configurables[i]);
				}

				// Checked for every entry, whether or not it was migrated in this run.
				if ("undefined".equals(((IConfigurable)configurables[i]).getPropertyValue("principal_name"))) {
					((IConfigurable)configurables[i]).setPropertyValue("principal_name", ((IConfigurable)configurables[i]).getId().getValueAsString());
					plugin.replaceConfigurable(configurables[i]);
				}
			}
		} finally {
			((ILockable)plugin).unlock(context);
		}

	}

	/**
	 * Translates ACL names: read gives read, write gives write, readwrite gives read and write,
	 * fullcontrol gives read, write and delete; other names add nothing. An owner gets all three
	 * regardless of the list. The result is joined with commas in HashSet order, so
	 * "readwrite,read" yields "read,write" or "write,read".
	 */
	private String mapAclPermissionsToSystemConfigPermissions(String aclPermissionsString, boolean isOwner) {
		HashSet permissions = new HashSet();
		if (!isOwner) {
			String[] aclPermissionsArray = StrUtil.extractStringComponentsToArray(aclPermissionsString, ',', true);

			for(int i = 0; i < aclPermissionsArray.length; ++i) {
				if (aclPermissionsArray[i].equals(ACL_PERMISSION_READ)) {
					permissions.add(PERMISSION_READ);
				}

				if (aclPermissionsArray[i].equals(ACL_PERMISSION_WRITE)) {
					permissions.add(PERMISSION_WRITE);
				}

				if (aclPermissionsArray[i].equals(ACL_PERMISSION_READWRITE)) {
					permissions.add(PERMISSION_READ);
					permissions.add(PERMISSION_WRITE);
				}

				if (aclPermissionsArray[i].equals(ACL_PERMISSION_FULLCONTROL)) {
					permissions.add(PERMISSION_READ);
					permissions.add(PERMISSION_WRITE);
					permissions.add(PERMISSION_DELETE);
				}
			}
		} else {
			permissions.add(PERMISSION_READ);
			permissions.add(PERMISSION_WRITE);
			permissions.add(PERMISSION_DELETE);
		}

		StringBuffer result = new StringBuffer();
		Iterator it = permissions.iterator();

		while(it.hasNext()) {
			if (result.length() > 0) {
				result.append(',');
			}

			result.append((String)it.next());
		}

		return result.toString();
	}

	/**
	 * Prefixes each id with a letter for its type (R, G, U, or '-' for any other code) so that ids
	 * of different kinds cannot produce the same key. Example: group "staff" and user "u7" give
	 * "GstaffUu7".
	 */
	private String getPrincipalsHashKey(IUMPrincipal principal1, IUMPrincipal principal2) {
		char tp1 = '-';
		char tp2 = '-';
		switch(principal1.getType()) {
		case 2:
			tp1 = 'R';
			break;
		case 1:
			tp1 = 'G';
			break;
		case 0:
			tp1 = 'U';
			break;
		}

		switch(principal2.getType()) {
		case 2:
			tp2 = 'R';
			break;
		case 1:
			tp2 = 'G';
			break;
		case 0:
			tp2 = 'U';
			break;
		}

		StringBuffer sb = new StringBuffer(50);
		sb.append(tp1);
		sb.append(principal1.getId());
		sb.append(tp2);
		sb.append(principal2.getId());
		return sb.toString();
	}

	/**
	 * Tells whether principal1 contains principal2. Identical or equal principals return true
	 * without touching the cache. A user member is checked with containsUser on a group or role
	 * container, and a group member with containsGroup; any other combination is false. Both
	 * outcomes are cached.
	 */
	private boolean containsPrincipal(IUMPrincipal principal1, IUMPrincipal principal2) {
		boolean result = false;
		if (principal1 == principal2 || principal1.equals(principal2)) return true;
		long now = System.currentTimeMillis();
		// cached membership results are dropped once they are older than lifetime
		if (now - lastRefresh > lifetime) {
			containsPrincipalCache.clear();
			lastRefresh = now;
		}

		String hashkey = this.getPrincipalsHashKey(principal1, principal2);
		Boolean res = (Boolean)containsPrincipalCache.get(hashkey);
		if (res == null) {
			switch(principal2.getType()) {
			case 0:
				if (principal1.getType() == 1 && ((IGroup)principal1).containsUser(principal2.getId()) || principal1.getType() == 2 && ((IRole)principal1).containsUser(principal2.getId())) {
					result = true;
				}
				break;
			case 1:
				if (principal1.getType() == 1 && ((IGroup)principal1).containsGroup(principal2.getId()) || principal1.getType() == 2 && ((IRole)principal1).containsGroup(principal2.getId())) {
					result = true;
				}
				break;
			default:
				break;
			}
			containsPrincipalCache.put(hashkey, result ? Boolean.TRUE : Boolean.FALSE);
		} else {
			result = res;
		}

		return result;
	}

	/**
	 * The lookup runs inside AccessController.doPrivileged, so it uses this code's permissions
	 * rather than the caller's; a checked exception from it arrives wrapped in
	 * PrivilegedActionException.
	 */
	private IUser getConfigServiceUser() throws Exception {
		Object serviceUser = null;
		serviceUser = AccessController.doPrivileged(new PrivilegedExceptionAction() {
			public Object run() throws Exception {
				ConfigurationProxy configProxy = ConfigurationProxy.getInstance();
				return configProxy.getConfigServiceUser();
			}
		});
		return (IUser)serviceUser;
	}
}
