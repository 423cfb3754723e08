/*
 * Stand-in for the user store behind the portal's user management (host runtime not in this
 * commit). One store serves both user management APIs (com.sap.security.api and
 * com.torberel.portal.security.usermanagement). Users, groups and roles come from a settings
 * file: the file named by the system property "um.store", else "usermanagement.properties" on
 * the class path. Keys are TYPE.ID.ATTRIBUTE (TYPE user, group or role; ids hold no '.'), e.g.
 *   user.admin.displayname=Administrator
 *   user.admin.groups=administrators
 *   group.everybody.implicit=all
 * List attributes (groups, roles) are comma-separated; "implicit" (all, authenticated,
 * anonymous) makes a group hold users by rule; "anonymous.user" names the anonymous user.
 */
package com.sap.security.api;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

public final class UserStore {
  public static final String STORE_PROPERTY = "um.store";
  public static final String STORE_RESOURCE = "/usermanagement.properties";

  public static final int USER = 0;
  public static final int GROUP = 1;
  public static final int ROLE = 2;

  private static final String[] TYPE_NAMES = {"user", "group", "role"};
  private static final String[] UME_PREFIXES = {"USER.", "GRUP.", "ROLE."};
  private static final String[] DEFAULT_DATASOURCES = {"PRIVATE_DATASOURCE", "PRIVATE_DATASOURCE", "PCD_ROLE_PERSISTENCE"};

  /** One user, group or role of the store. */
  public static final class Entry {
    private final int type;
    private final String id;
    private final Properties attributes = new Properties();

    Entry(int type, String id) {
      this.type = type;
      this.id = id;
    }

    public int getType() {
      return type;
    }

    public String getId() {
      return id;
    }

    public String getAttribute(String name) {
      return attributes.getProperty(name);
    }

    public Set getAttributeNames() {
      return attributes.stringPropertyNames();
    }

    public String getDisplayName() {
      return attributes.getProperty("displayname", id);
    }

    /** The unique id as the UME forms it, e.g. USER.PRIVATE_DATASOURCE.un:admin. */
    public String getUniqueId() {
      String ds = attributes.getProperty("datasource", DEFAULT_DATASOURCES[type]);
      return UME_PREFIXES[type] + ds + "." + (type == USER ? "un:" : "") + id;
    }

    public List getList(String name) {
      return split(attributes.getProperty(name));
    }

    public Locale getLocale() {
      String tag = attributes.getProperty("locale");
      return tag == null ? null : Locale.forLanguageTag(tag.replace('_', '-'));
    }

    public TimeZone getTimeZone() {
      String tz = attributes.getProperty("timezone");
      return tz == null ? TimeZone.getDefault() : TimeZone.getTimeZone(tz);
    }

    public String toString() {
      return TYPE_NAMES[type] + ":" + id;
    }
  }

  private static UserStore instance;

  private final Map[] entries = {new TreeMap(String.CASE_INSENSITIVE_ORDER), new TreeMap(String.CASE_INSENSITIVE_ORDER),
      new TreeMap(String.CASE_INSENSITIVE_ORDER)};
  private final String anonymousUser;

  public static synchronized UserStore getInstance() {
    if (instance == null) {
      instance = new UserStore(load());
    }
    return instance;
  }

  /** Reads the store anew (after the settings file changed). */
  public static synchronized void reload() {
    instance = null;
  }

  private static Properties load() {
    Properties props = new Properties();
    String file = System.getProperty(STORE_PROPERTY);
    try {
      InputStream in = file != null ? new FileInputStream(file) : UserStore.class.getResourceAsStream(STORE_RESOURCE);
      if (in != null) {
        try {
          props.load(in);
        } finally {
          in.close();
        }
      }
    } catch (IOException ex) {
      throw new IllegalStateException("can't read user store " + (file != null ? file : STORE_RESOURCE) + ": " + ex);
    }
    return props;
  }

  public UserStore(Properties settings) {
    for (Iterator it = settings.stringPropertyNames().iterator(); it.hasNext();) {
      String key = (String) it.next();
      String[] parts = key.split("\\.", 3);
      if (parts.length < 3) {
        continue;
      }
      int type = Arrays.asList(TYPE_NAMES).indexOf(parts[0]);
      if (type < 0) {
        continue;
      }
      Entry e = (Entry) entries[type].get(parts[1]);
      if (e == null) {
        e = new Entry(type, parts[1]);
        entries[type].put(parts[1], e);
      }
      e.attributes.setProperty(parts[2], settings.getProperty(key).trim());
    }
    anonymousUser = settings.getProperty("anonymous.user", "anonymous").trim();
  }

  static List split(String list) {
    List result = new ArrayList();
    if (list != null) {
      String[] items = list.split(",");
      for (int i = 0; i < items.length; i++) {
        if (items[i].trim().length() > 0) {
          result.add(items[i].trim());
        }
      }
    }
    return result;
  }

  /** The entry of the type with this id (case-insensitive), or null. */
  public synchronized Entry get(int type, String id) {
    return id == null ? null : (Entry) entries[type].get(id);
  }

  /** The entry a UME unique id names (USER./GRUP./ROLE. prefix), or null. */
  public Entry getByUniqueId(String uniqueId) {
    int type = getTypeOfUniqueId(uniqueId);
    if (type < 0) {
      return null;
    }
    Entry e = get(type, idOfUniqueId(uniqueId));
    return e != null && e.getUniqueId().equalsIgnoreCase(uniqueId) ? e : null;
  }

  /** The type a UME unique id names, or -1 when the string is no unique id. */
  public static int getTypeOfUniqueId(String id) {
    if (id == null) {
      return -1;
    }
    for (int t = 0; t < UME_PREFIXES.length; t++) {
      if (id.startsWith(UME_PREFIXES[t]) && id.indexOf('.', UME_PREFIXES[t].length()) > 0) {
        return t;
      }
    }
    return -1;
  }

  private static String idOfUniqueId(String uniqueId) {
    String rest = uniqueId.substring(uniqueId.indexOf('.', 5) + 1);
    return rest.startsWith("un:") ? rest.substring(3) : rest;
  }

  public synchronized List getAll(int type) {
    return new ArrayList(entries[type].values());
  }

  public Entry getAnonymousUser() {
    return get(USER, anonymousUser);
  }

  public boolean isAnonymous(Entry user) {
    return user != null && user.getType() == USER && user.getId().equalsIgnoreCase(anonymousUser);
  }

  /** Checks a user's password; false for unknown users and users without one. */
  public boolean checkPassword(String userId, String password) {
    Entry user = get(USER, userId);
    return user != null && user.getAttribute("password") != null && user.getAttribute("password").equals(password);
  }

  /** The groups the principal is in directly (implicit groups included for users). */
  public List getDirectParentGroups(Entry principal) {
    Set result = new LinkedHashSet();
    if (principal.getType() != ROLE) {
      result.addAll(existing(GROUP, principal.getList("groups")));
    }
    if (principal.getType() == USER) {
      for (Iterator it = getAll(GROUP).iterator(); it.hasNext();) {
        Entry g = (Entry) it.next();
        if (holdsImplicitly(g, principal)) {
          result.add(g);
        }
      }
    }
    return new ArrayList(result);
  }

  /** All groups the principal is in, directly or through other groups. */
  public List getAllParentGroups(Entry principal) {
    Set result = new LinkedHashSet();
    List todo = new ArrayList(getDirectParentGroups(principal));
    while (!todo.isEmpty()) {
      Entry g = (Entry) todo.remove(0);
      if (result.add(g)) {
        todo.addAll(getDirectParentGroups(g));
      }
    }
    return new ArrayList(result);
  }

  /** The roles assigned to the principal itself. */
  public List getDirectRoles(Entry principal) {
    return principal.getType() == ROLE ? Collections.EMPTY_LIST : existing(ROLE, principal.getList("roles"));
  }

  /** The roles of the principal and of all its groups. */
  public List getAllRoles(Entry principal) {
    Set result = new LinkedHashSet(getDirectRoles(principal));
    for (Iterator it = getAllParentGroups(principal).iterator(); it.hasNext();) {
      result.addAll(getDirectRoles((Entry) it.next()));
    }
    return new ArrayList(result);
  }

  /** The users and groups that are direct members of a group or are assigned a role. */
  public List getDirectMembers(Entry container, int memberType) {
    List result = new ArrayList();
    for (Iterator it = getAll(memberType).iterator(); it.hasNext();) {
      Entry e = (Entry) it.next();
      List parents = container.getType() == GROUP ? getDirectParentGroups(e) : getDirectRoles(e);
      if (parents.contains(container)) {
        result.add(e);
      }
    }
    return result;
  }

  /** Members of the type, directly or through groups. */
  public List getAllMembers(Entry container, int memberType) {
    List result = new ArrayList();
    for (Iterator it = getAll(memberType).iterator(); it.hasNext();) {
      Entry e = (Entry) it.next();
      if (container.getType() == GROUP ? getAllParentGroups(e).contains(container) : getAllRoles(e).contains(container)) {
        result.add(e);
      }
    }
    return result;
  }

  private boolean holdsImplicitly(Entry group, Entry user) {
    String rule = group.getAttribute("implicit");
    if (rule == null) {
      return false;
    }
    if (rule.equals("all")) {
      return true;
    }
    if (rule.equals("authenticated")) {
      return !isAnonymous(user);
    }
    if (rule.equals("anonymous")) {
      return isAnonymous(user);
    }
    return false;
  }

  private List existing(int type, List ids) {
    List result = new ArrayList();
    for (Iterator it = ids.iterator(); it.hasNext();) {
      Entry e = get(type, (String) it.next());
      if (e != null) {
        result.add(e);
      }
    }
    return result;
  }

  /**
   * Entries of the type whose attributes match the conditions: attribute name (lower case,
   * "uniquename" being the id) to accepted values, '*' matching any characters, case ignored.
   * With andAll every condition must hold, else one is enough. No conditions match everything.
   */
  public List search(int type, Map conditions, boolean andAll) {
    List result = new ArrayList();
    for (Iterator it = getAll(type).iterator(); it.hasNext();) {
      Entry e = (Entry) it.next();
      boolean ok = andAll || conditions.isEmpty();
      for (Iterator c = conditions.entrySet().iterator(); c.hasNext();) {
        Map.Entry cond = (Map.Entry) c.next();
        String name = (String) cond.getKey();
        String value = name.equals("uniquename") ? e.getId() : name.equals("displayname") ? e.getDisplayName() : e.getAttribute(name);
        boolean hit = matchesAny(value, (String[]) cond.getValue());
        ok = andAll ? ok && hit : ok || hit;
      }
      if (ok) {
        result.add(e);
      }
    }
    return result;
  }

  /** Entries whose id or display name matches the pattern ('*' wildcard, case ignored). */
  public List simpleSearch(int type, String pattern) {
    List result = new ArrayList();
    for (Iterator it = getAll(type).iterator(); it.hasNext();) {
      Entry e = (Entry) it.next();
      if (matches(e.getId(), pattern) || matches(e.getDisplayName(), pattern)) {
        result.add(e);
      }
    }
    return result;
  }

  private static boolean matchesAny(String value, String[] patterns) {
    if (patterns == null) {
      return false;
    }
    for (int i = 0; i < patterns.length; i++) {
      if (matches(value, patterns[i])) {
        return true;
      }
    }
    return false;
  }

  public static boolean matches(String value, String pattern) {
    if (value == null || pattern == null) {
      return false;
    }
    StringBuffer regex = new StringBuffer();
    String[] parts = pattern.toLowerCase(Locale.ENGLISH).split("\\*", -1);
    for (int i = 0; i < parts.length; i++) {
      if (i > 0) {
        regex.append(".*");
      }
      regex.append(java.util.regex.Pattern.quote(parts[i]));
    }
    return value.toLowerCase(Locale.ENGLISH).matches(regex.toString());
  }
}
