/*
 * Stand-in for the portal user management (host runtime not in this commit): its factories and
 * principals over the same UserStore as the com.sap.security.api stand-in. Principal objects are
 * kept per store entry; a portal user's transient attributes are those of its UME user.
 */
package com.torberel.portal.security.usermanagement;

import com.sap.security.api.UMFactory;
import com.sap.security.api.UserStore;
import com.sap.security.toolkit.login.Credentials;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class StoreUserManagement implements IUMFactory {
  private static final StoreUserManagement INSTANCE = new StoreUserManagement();

  private final Users users = new Users();
  private final Groups groups = new Groups();
  private final Roles roles = new Roles();
  private final Map principals = new HashMap();

  private StoreUserManagement() {
  }

  public static StoreUserManagement getInstance() {
    return INSTANCE;
  }

  public IUserFactory getDefaultFactory() {
    return users;
  }

  public IGroupFactory getGroupFactory() {
    return groups;
  }

  public IRoleFactory getRoleFactory() {
    return roles;
  }

  public IServiceUserFactory getServiceUserFactory() {
    return users;
  }

  static UserStore store() {
    return UserStore.getInstance();
  }

  /** The entry of the type for a plain id or a UME unique id; unknown ones throw. */
  static UserStore.Entry find(int type, String id) throws UserManagementException {
    UserStore.Entry e = UserStore.getTypeOfUniqueId(id) == type ? store().getByUniqueId(id) : store().get(type, id);
    if (e == null) {
      throw new UserManagementException("no " + new String[] {"user", "group", "role"}[type] + " " + id);
    }
    return e;
  }

  IUMPrincipal principal(UserStore.Entry e) {
    synchronized (principals) {
      IUMPrincipal p = (IUMPrincipal) principals.get(e);
      if (p == null) {
        p = e.getType() == UserStore.USER ? new User(e) : e.getType() == UserStore.GROUP ? (IUMPrincipal) new Group(e) : new Role(e);
        principals.put(e, p);
      }
      return p;
    }
  }

  static String[] ids(List entries) {
    String[] result = new String[entries.size()];
    for (int i = 0; i < result.length; i++) {
      result[i] = ((UserStore.Entry) entries.get(i)).getId();
    }
    return result;
  }

  /** Ids of the entries matching the search; records the outcome in the search object. */
  static String[] find(int type, Search search, int maxResults) {
    List found = store().search(type, search.conditions, search.method == 0);
    search.result = 0;
    if (maxResults > 0 && found.size() > maxResults) {
      found = found.subList(0, maxResults);
      search.result = 1;
    }
    return ids(found);
  }

  private static class Search implements ISearchUser, ISearchGroup, ISearchRole {
    final String[] keys;
    final Map conditions = new LinkedHashMap();
    int method;
    int result;

    Search(String[] keys) {
      this.keys = keys;
    }

    public String[] getSearchKeys() {
      return keys.clone();
    }

    public void setSearchMethod(int method) {
      this.method = method;
    }

    public void setValuesForKey(String key, String[] values) {
      conditions.put(key.toLowerCase(Locale.ENGLISH), values);
    }

    public void setValuesForKey(String namespace, String key, String[] values) {
      setValuesForKey(key, values);
    }

    public int getSearchResult() {
      return result;
    }
  }

  private final class Users implements IUserFactory, IServiceUserFactory {
    public IUser getUser(String id) throws UserManagementException {
      return (IUser) principal(find(UserStore.USER, id));
    }

    public IUser getUser(String id, int level) throws UserManagementException {
      return getUser(id);
    }

    public IUser getEP5User(com.sap.security.api.IUser user) throws UserManagementException {
      return getUser(user.getUniqueID());
    }

    public boolean isUMEUniqueId(String id) {
      return UserStore.getTypeOfUniqueId(id) >= 0;
    }

    public ISearchUser getSearchUser() {
      return new Search(new String[] {"uniquename", "firstname", "lastname", "email"});
    }

    public String[] findUsers(ISearchUser search, int maxResults) {
      return find(UserStore.USER, (Search) search, maxResults);
    }

    public IUser getServiceUser(String id) throws UserManagementException {
      UserStore.Entry e = find(UserStore.USER, id);
      if (!"true".equals(e.getAttribute("service"))) {
        throw new UserManagementException("user " + id + " is no service user");
      }
      return (IUser) principal(e);
    }
  }

  private final class Groups implements IGroupFactory {
    public IGroup getGroup(String id) throws UserManagementException {
      return (IGroup) principal(find(UserStore.GROUP, id));
    }

    public IGroup getEP5Group(com.sap.security.api.IGroup group) throws UserManagementException {
      return getGroup(group.getUniqueID());
    }

    public ISearchGroup getSearchGroup() {
      return new Search(new String[] {"uniquename", "description"});
    }

    public String[] findGroups(ISearchGroup search, int maxResults) {
      return find(UserStore.GROUP, (Search) search, maxResults);
    }
  }

  private final class Roles implements IRoleFactory {
    public IRole getRole(String id) throws UserManagementException {
      return (IRole) principal(find(UserStore.ROLE, id));
    }

    public IRole getEP5Role(com.sap.security.api.IRole role) throws UserManagementException {
      return getRole(role.getUniqueID());
    }

    public ISearchRole getSearchRole() {
      return new Search(new String[] {"uniquename", "description"});
    }

    public String[] findRoles(ISearchRole search, int maxResults) {
      return find(UserStore.ROLE, (Search) search, maxResults);
    }
  }

  private static class Principal implements IUMPrincipal {
    final UserStore.Entry entry;

    Principal(UserStore.Entry entry) {
      this.entry = entry;
    }

    public int getType() {
      return entry.getType();
    }

    public String getId() {
      return entry.getId();
    }

    public String getDisplayName() {
      return entry.getDisplayName();
    }

    public String getDisplayId() {
      return entry.getId();
    }

    public String getUMEId() {
      return entry.getUniqueId();
    }

    public String getDescription() {
      return entry.getAttribute("description");
    }

    public String[] getDirectParentGroups() {
      return ids(store().getDirectParentGroups(entry));
    }

    public String[] getAllParentGroups() {
      return ids(store().getAllParentGroups(entry));
    }

    public boolean equals(Object other) {
      return other instanceof IUMPrincipal && ((IUMPrincipal) other).getType() == getType()
          && getId().equalsIgnoreCase(((IUMPrincipal) other).getId());
    }

    public int hashCode() {
      return getId().toLowerCase(Locale.ENGLISH).hashCode();
    }

    public String toString() {
      return entry.toString();
    }
  }

  private static final class User extends Principal implements IUser {
    User(UserStore.Entry entry) {
      super(entry);
    }

    public com.sap.security.api.IUser getUMEUser() {
      return (com.sap.security.api.IUser) UMFactory.getPrincipal(entry);
    }

    public String getName() {
      return entry.getId();
    }

    public String getFirstName() {
      return entry.getAttribute("firstname");
    }

    public String getLastName() {
      return entry.getAttribute("lastname");
    }

    public String[] getEmail() {
      return (String[]) entry.getList("email").toArray(new String[0]);
    }

    public Locale getLocale() {
      return entry.getLocale();
    }

    public TimeZone getTimeZoneObject() {
      return entry.getTimeZone();
    }

    public String[] getGroups() {
      return getAllParentGroups();
    }

    public String[] getRoles() {
      return ids(store().getAllRoles(entry));
    }

    public boolean isInGroup(String groupId) {
      for (Iterator it = store().getAllParentGroups(entry).iterator(); it.hasNext();) {
        if (((UserStore.Entry) it.next()).getId().equalsIgnoreCase(groupId)) {
          return true;
        }
      }
      return false;
    }

    public boolean isAuthenticated() {
      return !store().isAnonymous(entry);
    }

    public ILogonDataBroker getMappingInfo() {
      return new ILogonDataBroker() {
        public boolean enrich(AbstractBackendConnection connection) {
          String prefix = "mapping." + connection.getRemoteApplication() + ".";
          HashMap data = new HashMap();
          for (Iterator it = entry.getAttributeNames().iterator(); it.hasNext();) {
            String name = (String) it.next();
            if (name.startsWith(prefix)) {
              data.put(name.substring(prefix.length()), entry.getAttribute(name));
            }
          }
          Credentials required = connection.getRequiredData();
          if (required != null) {
            data.keySet().retainAll(java.util.Arrays.asList(required.getFieldNames()));
          }
          if (data.isEmpty()) {
            return false;
          }
          connection.setLogonData(data);
          return true;
        }
      };
    }

    public Object getTransientAttribute(String name) {
      return getUMEUser().getTransientAttribute(null, name);
    }

    public void setTransientAttribute(String name, Object value) {
      getUMEUser().setTransientAttribute(null, name, value);
    }

    public void removeTransientAttribute(String name) {
      getUMEUser().setTransientAttribute(null, name, null);
    }
  }

  private static boolean containsId(List entries, String id) {
    for (Iterator it = entries.iterator(); it.hasNext();) {
      if (((UserStore.Entry) it.next()).getId().equalsIgnoreCase(id)) {
        return true;
      }
    }
    return false;
  }

  private static final class Group extends Principal implements IGroup {
    Group(UserStore.Entry entry) {
      super(entry);
    }

    public com.sap.security.api.IGroup getUMEGroup() {
      return (com.sap.security.api.IGroup) UMFactory.getPrincipal(entry);
    }

    public boolean containsUser(String userId) {
      return containsId(store().getAllMembers(entry, UserStore.USER), userId);
    }

    public boolean containsGroup(String groupId) {
      return containsId(store().getAllMembers(entry, UserStore.GROUP), groupId);
    }

    public String[] getDirectChildUsers() {
      return ids(store().getDirectMembers(entry, UserStore.USER));
    }

    public String[] getAllChildUsers() {
      return ids(store().getAllMembers(entry, UserStore.USER));
    }

    public String[] getDirectChildGroups() {
      return ids(store().getDirectMembers(entry, UserStore.GROUP));
    }
  }

  private static final class Role extends Principal implements IRole {
    Role(UserStore.Entry entry) {
      super(entry);
    }

    public com.sap.security.api.IRole getUMERole() {
      return (com.sap.security.api.IRole) UMFactory.getPrincipal(entry);
    }

    public boolean containsUser(String userId) {
      return containsId(store().getAllMembers(entry, UserStore.USER), userId);
    }

    public boolean containsGroup(String groupId) {
      return containsId(store().getAllMembers(entry, UserStore.GROUP), groupId);
    }

    public String[] getDirectUsers() {
      return ids(store().getDirectMembers(entry, UserStore.USER));
    }

    public String[] getAllUsers() {
      return ids(store().getAllMembers(entry, UserStore.USER));
    }

    public String[] getDirectGroups() {
      return ids(store().getDirectMembers(entry, UserStore.GROUP));
    }
  }
}
