/*
 * Stand-in for the UME factory (outside code not in this commit), over the UserStore. Principal
 * objects are kept per store entry, so transient attributes set on a user stay with it.
 */
package com.sap.security.api;

import com.sap.security.api.logon.IAnonymousUserFactory;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class UMFactory {
  private static final Map PRINCIPALS = new HashMap();

  private UMFactory() {
  }

  public static IUserFactory getUserFactory() {
    return FACTORY;
  }

  public static IGroupFactory getGroupFactory() {
    return FACTORY;
  }

  public static IRoleFactory getRoleFactory() {
    return FACTORY;
  }

  public static IPrincipalFactory getPrincipalFactory() {
    return FACTORY;
  }

  public static IAnonymousUserFactory getAnonymousUserFactory() {
    return FACTORY;
  }

  /** The principal object of a store entry (the same object for the same entry). */
  public static IPrincipal getPrincipal(UserStore.Entry entry) {
    synchronized (PRINCIPALS) {
      IPrincipal p = (IPrincipal) PRINCIPALS.get(entry);
      if (p == null) {
        p = entry.getType() == UserStore.USER ? new User(entry) : entry.getType() == UserStore.GROUP ? (IPrincipal) new Group(entry) : new Role(entry);
        PRINCIPALS.put(entry, p);
      }
      return p;
    }
  }

  private static UserStore.Entry find(String uniqueId, int type) throws UMException {
    UserStore.Entry e = UserStore.getInstance().getByUniqueId(uniqueId);
    if (e == null || (type >= 0 && e.getType() != type)) {
      if (type == UserStore.USER) {
        throw new NoSuchUserException("no user " + uniqueId);
      }
      throw new UMException("no principal " + uniqueId);
    }
    return e;
  }

  private static final Factory FACTORY = new Factory();

  private static final class Factory implements IUserFactory, IGroupFactory, IRoleFactory, IPrincipalFactory, IAnonymousUserFactory {
    public IUser getUser(String uniqueId) throws UMException {
      return (IUser) UMFactory.getPrincipal(find(uniqueId, UserStore.USER));
    }

    public IUser getUserByLogonID(String logonId) throws UMException {
      UserStore.Entry e = UserStore.getInstance().get(UserStore.USER, logonId);
      if (e == null) {
        throw new NoSuchUserException("no user with logon id " + logonId);
      }
      return (IUser) UMFactory.getPrincipal(e);
    }

    public IGroup getGroup(String uniqueId) throws UMException {
      return (IGroup) UMFactory.getPrincipal(find(uniqueId, UserStore.GROUP));
    }

    public IRole getRole(String uniqueId) throws UMException {
      return (IRole) UMFactory.getPrincipal(find(uniqueId, UserStore.ROLE));
    }

    public IPrincipal getPrincipal(String uniqueId) throws UMException {
      return UMFactory.getPrincipal(find(uniqueId, -1));
    }

    public IPrincipal getPrincipal(String uniqueId, AttributeList populateAttributes) throws UMException {
      return getPrincipal(uniqueId);
    }

    public IUser getAnonymousUser() throws UMException {
      UserStore.Entry e = UserStore.getInstance().getAnonymousUser();
      if (e == null) {
        throw new NoSuchUserException("the user store holds no anonymous user");
      }
      return (IUser) UMFactory.getPrincipal(e);
    }
  }

  private static class Principal implements IPrincipal {
    static final String NAMESPACE = "com.sap.security.core.usermanagement";
    final UserStore.Entry entry;
    private final Date created = new Date();

    Principal(UserStore.Entry entry) {
      this.entry = entry;
    }

    public String getUniqueID() {
      return entry.getUniqueId();
    }

    public String getDisplayName() {
      return entry.getDisplayName();
    }

    public String getUniqueName() {
      return entry.getId();
    }

    public String getDescription() {
      return entry.getAttribute("description");
    }

    public String[] getAttribute(String attributeNamespace, String attributeName) {
      if (!NAMESPACE.equals(attributeNamespace)) {
        return null;
      }
      String value = attributeName.equals("uniquename") ? entry.getId() : attributeName.equals("displayname") ? getDisplayName() : entry.getAttribute(attributeName);
      return value == null ? null : new String[] {value};
    }

    public String[] getAttributeNamespaces() {
      return new String[] {NAMESPACE};
    }

    public String[] getAttributeNames(String attributeNamespace) {
      if (!NAMESPACE.equals(attributeNamespace)) {
        return null;
      }
      java.util.Set names = new java.util.TreeSet(entry.getAttributeNames());
      names.remove("password");
      names.add("uniquename");
      names.add("displayname");
      return (String[]) names.toArray(new String[names.size()]);
    }

    public Date created() {
      return created;
    }

    public Date lastModified() {
      return created;
    }

    public void refresh() {
    }

    public boolean equals(Object other) {
      return other instanceof IPrincipal && getUniqueID().equalsIgnoreCase(((IPrincipal) other).getUniqueID());
    }

    public int hashCode() {
      return getUniqueID().toLowerCase(Locale.ENGLISH).hashCode();
    }

    public String toString() {
      return getUniqueID();
    }
  }

  private static final class User extends Principal implements IUser {
    private final Map transients = new HashMap();

    User(UserStore.Entry entry) {
      super(entry);
    }

    public String getFirstName() {
      return entry.getAttribute("firstname");
    }

    public String getLastName() {
      return entry.getAttribute("lastname");
    }

    public String getEmail() {
      return entry.getAttribute("email");
    }

    public Locale getLocale() {
      return entry.getLocale();
    }

    public TimeZone getTimeZone() {
      return entry.getTimeZone();
    }

    public boolean isMemberOfGroup(String uniqueIdOfGroup, boolean recursive) {
      UserStore store = UserStore.getInstance();
      UserStore.Entry group = store.getByUniqueId(uniqueIdOfGroup);
      return group != null && (recursive ? store.getAllParentGroups(entry) : store.getDirectParentGroups(entry)).contains(group);
    }

    public synchronized Object getTransientAttribute(String namespace, String name) {
      return transients.get(namespace + "\u0000" + name);
    }

    public synchronized void setTransientAttribute(String namespace, String name, Object value) {
      if (value == null) {
        transients.remove(namespace + "\u0000" + name);
      } else {
        transients.put(namespace + "\u0000" + name, value);
      }
    }
  }

  private static final class Group extends Principal implements IGroup {
    Group(UserStore.Entry entry) {
      super(entry);
    }
  }

  private static final class Role extends Principal implements IRole {
    Role(UserStore.Entry entry) {
      super(entry);
    }
  }
}
