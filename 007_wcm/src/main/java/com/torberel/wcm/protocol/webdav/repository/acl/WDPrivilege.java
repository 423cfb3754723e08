/*
 * Models WebDAV access-control privileges as nodes of a tree held together by parent, child and
 * sibling links, and turns a tree into supported-privilege XML. A static block builds one shared
 * prototype per standard privilege. The getPriv factories copy a prototype's name and abstract
 * flag into a new node whose description comes from resource bundles, and getInstance wraps a CM
 * permission under a WebDAV name. appendChild and removeChild keep the links consistent, and find,
 * isContained, isAncestor and toElement walk them. Equality and hashing use only the name, so two
 * nodes with different descriptions or permissions still count as the same privilege.
 */
package com.torberel.wcm.protocol.webdav.repository.acl;

import com.sap.tc.logging.Location;
import com.torberel.wcm.protocol.webdav.Consts;
import com.torberel.wcm.protocol.webdav.DomElement;
import com.torberel.wcm.protocol.webdav.IInternationalString;
import com.torberel.wcm.protocol.webdav.InternationalString;
import com.torberel.wcm.protocol.webdav.Name;
import com.torberel.wcm.protocol.webdav.QualifiedName;
import com.torberel.wcm.repository.ResourceException;
import com.torberel.wcm.util.acl.AclException;
import com.torberel.wcm.util.acl.IAclPermission;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 *  Implementation of <tt>IPrivilege</tt>.
 */

class WDPrivilege implements IPrivilege {

  /**
   *  The 'all' privilege.
   */
  public static final IPrivilege P_ALL;

  /**
   *  The 'read' privilege.
   */
  public static final IPrivilege P_READ;

  /**
   *  The 'write' privilege.
   */
  public static final IPrivilege P_WRITE;

  /**
   *  The 'write-properties' privilege.
   */
  public static final IPrivilege P_WRITE_PROPERTIES;

  /**
   *  The 'write-content' privilege.
   */
  public static final IPrivilege P_WRITE_CONTENT;

  /**
   *  The 'read-acl' privilege.
   */
  public static final IPrivilege P_READ_ACL;

  /**
   *  The 'write-acl' privilege.
   */
  public static final IPrivilege P_WRITE_ACL;

  /**
   *  The 'read-current-user-privilege-set' privilege.
   */
  public static final IPrivilege P_READ_CUPRIVSET;

  /**
   *  The 'unlock' privilege.
   */
  public static final IPrivilege P_UNLOCK;

  /**
   *  The 'bind' privilege.
   */
  public static final IPrivilege P_BIND;

  /**
   *  The 'unbind' privilege.
   */
  public static final IPrivilege P_UNBIND;

  /**
   *  The log location.
   */
  private static final Location log = Location.getLocation(WDPrivilege.class);

  /**
   *  Maps CM permission names to WebDAV privilege names.
   */
  private static final Map DAV_NAMES;

  static {
    WDPrivilege priv = new WDPrivilege(N_ALL,
        new InternationalString("en", "all supported privileges"));
    priv.isAbstract(true);
    P_ALL = priv;

    P_READ = new WDPrivilege(N_READ,
        new InternationalString("en", "read properties and content"));

    P_WRITE = new WDPrivilege(N_WRITE,
        new InternationalString("en", "write properties and content"));

    priv = new WDPrivilege(N_READ_ACL,
        new InternationalString("en", "read access control list"));
    priv.isAbstract(true);
    P_READ_ACL = priv;

    priv = new WDPrivilege(N_WRITE_ACL,
        new InternationalString("en", "change access control list"));
    priv.isAbstract(false);
    P_WRITE_ACL = priv;

    priv = new WDPrivilege(N_READ_CUPRIVSET,
        new InternationalString("en", "read current user privilege set"));
    priv.isAbstract(true);
    P_READ_CUPRIVSET = priv;

    priv = new WDPrivilege(N_WRITE_PROPERTIES,
        new InternationalString("en", "write properties"));
    priv.isAbstract(true);
    P_WRITE_PROPERTIES = priv;

    priv = new WDPrivilege(N_WRITE_CONTENT,
        new InternationalString("en", "write content"));
    priv.isAbstract(true);
    P_WRITE_CONTENT = priv;

    priv = new WDPrivilege(N_UNLOCK,
        new InternationalString("en", "unlock resource"));
    priv.isAbstract(true);
    P_UNLOCK = priv;

    priv = new WDPrivilege(N_BIND,
        new InternationalString("en", "create child resource"));
    priv.isAbstract(true);
    P_BIND = priv;

    priv = new WDPrivilege(N_UNBIND,
        new InternationalString("en", "remove child resource"));
    priv.isAbstract(true);
    P_UNBIND = priv;

    // Only the CM names "read" and "write" have WebDAV equivalents here. getInstance gives every
    // other plain permission name a name in a fixed CM namespace instead.
    DAV_NAMES = new HashMap<String,Name>();
    DAV_NAMES.put("read", N_READ);
    DAV_NAMES.put("write", N_WRITE);
  }

  /**
   * Each factory call returns a fresh node rather than the prototype, so callers can link it into
   * their own tree without changing the shared constants. The copy carries the name and abstract
   * flag but no tree links and no permission.
   */
  public static WDPrivilege getPrivAll(ResourceBundle cmMessages, ResourceBundle davMessages) {
    return new WDPrivilege(P_ALL, cmMessages, davMessages);
  }

  public static WDPrivilege getPrivRead(ResourceBundle cmMessages, ResourceBundle davMessages) {
    return new WDPrivilege(P_READ, cmMessages, davMessages);
  }

  public static WDPrivilege getPrivWrite(ResourceBundle cmMessages, ResourceBundle davMessages) {
    return new WDPrivilege(P_WRITE, cmMessages, davMessages);
  }

  public static WDPrivilege getPrivReadAcl(ResourceBundle cmMessages, ResourceBundle davMessages) {
    return new WDPrivilege(P_READ_ACL, cmMessages, davMessages);
  }

  public static WDPrivilege getPrivWriteAcl(ResourceBundle cmMessages, ResourceBundle davMessages) {
    return new WDPrivilege(P_WRITE_ACL, cmMessages, davMessages);
  }

  public static WDPrivilege getPrivReadCuprivset(ResourceBundle cmMessages, ResourceBundle davMessages) {
    return new WDPrivilege(P_READ_CUPRIVSET, cmMessages, davMessages);
  }

  public static WDPrivilege getPrivWriteProperties(ResourceBundle cmMessages, ResourceBundle davMessages) {
    return new WDPrivilege(P_WRITE_PROPERTIES, cmMessages, davMessages);
  }

  public static WDPrivilege getPrivWriteContent(ResourceBundle cmMessages, ResourceBundle davMessages) {
    return new WDPrivilege(P_WRITE_CONTENT, cmMessages, davMessages);
  }

  public static WDPrivilege getPrivUnlock(ResourceBundle cmMessages, ResourceBundle davMessages) {
    return new WDPrivilege(P_UNLOCK, cmMessages, davMessages);
  }

  public static WDPrivilege getPrivBind(ResourceBundle cmMessages, ResourceBundle davMessages) {
    return new WDPrivilege(P_BIND, cmMessages, davMessages);
  }

  public static WDPrivilege getPrivUnbind(ResourceBundle cmMessages, ResourceBundle davMessages) {
    return new WDPrivilege(P_UNBIND, cmMessages, davMessages);
  }

  /**
   *  Gets the <tt>WDPrivilege</tt> instance for an <tt>IAclPermission</tt>
   *  instance. This is inefficient on two accounts: 1) it requires a
   *  map lookup, and 2) the permission names may have to be checked for
   *  conformance to either {uri}name or plain name form.
   *
   *  @param priv The permission instance to be wrapped.
   *  @param locale The locale for the description.
   *  @return A <tt>WDPrivilege</tt> instance.
   */
  public static WDPrivilege getInstance(IAclPermission priv, Locale locale) throws ResourceException {
    // Resolves the name in order: an expanded "{uri}name" string, then the DAV_NAMES table, then
    // the CM namespace. For example, "read" maps to N_READ, while "delete" becomes a CM-namespace
    // name with local part "delete".
    try {
      String pname = priv.getName();
      Name name = null;

      if (pname.startsWith("{")) {
        try {
          name = QualifiedName.getInstance(pname);
        }
        catch (ParseException ex) {} // fall back to the plain name handling below
      }
      if (name == null) {
        name = (Name) DAV_NAMES.get(priv.getName()); // map to WebDAV names

        if (name == null) {
          name = new Name("http://torberel.com/xmlns/cm", priv.getName());
        }
      }
      return new WDPrivilege(name, priv, locale);
    }
    catch (AclException ex) {
      // Only the AclException raised while reading the permission's description reaches here, and
      // it leaves as a ResourceException.
      throw WDAcl.map(ex, null);
    }
  }

  /**
   * Final and the sole input to hashCode and equals, so a node's identity never changes after
   * construction.
   */
  private final Name name;

  private IInternationalString description;

  private IAclPermission permission;

  private boolean isAbstract;

  /**
   * Sibling list plus parent pointer, kept by appendChild and removeChild; firstChild and
   * lastChild are null together when there are no children.
   */
  private WDPrivilege parent, firstChild, lastChild, nextSibling, prevSibling;

  /**
   * Leaves isAbstract false and the tree links null; the static block sets the flag afterwards
   * where needed.
   */
  public WDPrivilege(Name name, IInternationalString description) {
    this.name = name;
    this.description = description;
    permission = null;
  }

  public WDPrivilege(IPrivilege priv, ResourceBundle acl_bundle, ResourceBundle app_bundle) {
    name = priv.getName();
    // The name's string form, cut to at most 32 characters, serves as the key for
    // InternationalString. A 40-character name, for example, is looked up by its first 32
    // characters.
    String descr_id = name.toString();
    if (descr_id.length() > 32) {
      descr_id = descr_id.substring(0, 32);
    }
    description = new InternationalString(app_bundle, acl_bundle, descr_id);
    permission = null;
    isAbstract = priv.isAbstract();
  }

  /**
   *    Constructs a <tt>WDPrivilege</tt> instance from an <tt>IAclPermission</tt> instance.
   *  @param  name The privilege name.
   *  @param  priv The permission instance.
   *  @param  locale The locale for internationalization.
   *  @throws  AclException If retrieval of the description fails.
   */
  private WDPrivilege(Name name, IAclPermission priv, Locale locale) throws AclException {
    this.name = name;
    // Stores the description under the locale's language code only, so a locale of en_US records
    // it as "en".
    description = new InternationalString(locale.getLanguage(), priv.getDescription(locale));
    permission = priv;
  }

  /**
   *    Constructs a <tt>IPrivilege</tt> instance from an given
   *  <tt>IPrivilege</tt> instance.
   *    @param  priv The given instance.
   */
  public WDPrivilege(IPrivilege priv) {
    name = priv.getName();

    description = priv.getDescription();
    permission = priv.getPermission();
    isAbstract = priv.isAbstract();
  }

  public int hashCode() {
    return name.hashCode();
  }

  public boolean equals(Object o) {
    if (o == null || !(o instanceof IPrivilege)) {
      return false;
    }
    // Any IPrivilege implementation with an equal name matches, not only WDPrivilege.
    return equals((IPrivilege) o);
  }

  public boolean equals(IPrivilege priv) {
    return name.equals(priv.getName());
  }

  public IInternationalString getDescription() {
    return description;
  }

  public Name getName() {
    return name;
  }

  public boolean isAbstract() {
    return isAbstract;
  }

  public Element toElement(Document document) {

    // Produces a supported-privilege element holding a privilege element that wraps the name
    // element, an abstract marker only for abstract nodes, the description, and then each child's
    // own supported-privilege element in sibling order. Nesting in the XML therefore mirrors the
    // tree.
    Element supported_privilege = DomElement.makeNew(document, Consts.N_supported_privilege);
    Element privilege_name = DomElement.makeNew(document, Consts.N_privilege);

    supported_privilege.appendChild(privilege_name);
    privilege_name.appendChild(DomElement.makeNew(document, name));

    if (isAbstract) {
      supported_privilege.appendChild(DomElement.makeNew(document, Consts.N_abstract));
    }

    Element descr = DomElement.makeNew(document, Consts.N_description, description);
    supported_privilege.appendChild(descr);

    if (firstChild != null) {
      IPrivilege child = firstChild;

      for (; child != null; child = child.getNextSibling()) {
        supported_privilege.appendChild(child.toElement(document));
      }
    }
    return supported_privilege;
  }

  /**
   * Returns true when this node equals any proper ancestor of priv, climbing one parent per
   * recursive call. A root argument or null gives false, and priv itself is not counted.
   */
  public boolean isAncestor(IPrivilege priv) {
    if (priv == null) {
      return false;
    }
    IPrivilege oparent = priv.getParent();

    if (oparent != null) {
      if (equals(oparent)) {
        return true;
      }
      return isAncestor(oparent);
    }
    return false;
  }

  public void isAbstract(boolean abstrakt) {
    isAbstract = abstrakt;
  }

  /**
   * Tests whether priv is this node or a node anywhere in its subtree. Matching goes through
   * equals, so a distinct node with the same name also counts.
   */
  public boolean isContained(IPrivilege priv) {
    if (equals(priv)) {
      return true;
    }
    // depth-first walk over the subtree below this privilege
    IPrivilege next;
    // Iterative pre-order walk: descend to the first child if there is one; otherwise take the
    // next sibling, climbing parents until one has a sibling. Reaching this node again ends the
    // loop, so the walk never leaves the subtree.
    for (IPrivilege current = firstChild; current != null && current != this; current = current != this ? next : null) {
      if (log.beDebug()) {
        log.debugT(toString() + ": checking privilege " + current + " against " + priv);
      }

      if (current.equals(priv)) {
        return true;
      }

      next = current.getFirstChild();

      if (next == null) {
        next = current.getNextSibling();

        // Climbs while there is no next sibling. When the climb arrives back at this node, the
        // loop update sets current to null and the walk finishes.
        while (next == null && current != this) {
          current = current.getParent();
          next = current.getNextSibling();
        }
      }
    }
    return false;
  }

  public IAclPermission getPermission() {
    return permission;
  }

  public void setPermission(IAclPermission permission) {
    this.permission = permission;
  }

  /**
   * Searches this node and its whole subtree for the first node whose name is equal to the
   * argument.
   */
  public IPrivilege find(Name name) {
    return find(this, name);
  }

  public IPrivilege getParent() {
    return parent;
  }

  public IPrivilege getNextSibling() {
    return nextSibling;
  }

  public IPrivilege getFirstChild() {
    return firstChild;
  }

  public IPrivilege getPrevSibling() {
    return prevSibling;
  }

  public IPrivilege getLastChild() {
    return lastChild;
  }

  public void appendChild(WDPrivilege child) {
    // Detaching from a former parent first keeps a node in a single sibling list. Appending an
    // existing child of this node moves it to the end.
    if (child.parent != null) {
      child.parent.removeChild(child);
    }
    child.parent = this;

    if (lastChild != null) {
      lastChild.nextSibling = child;
    }
    else {
      firstChild = child;
    }
    // Links the child after the old last child; with no children, prevSibling becomes null and the
    // child is both first and last.
    child.prevSibling = lastChild;
    child.nextSibling = null;
    lastChild = child;
  }

  public void removeChild(WDPrivilege child) {
    // Tracks whether the child sat at either end of the list. An only child clears both firstChild
    // and lastChild.
    boolean touched = false;

    if (firstChild == child) {
      touched = true;
      firstChild = child.nextSibling;

      if (firstChild != null) {
        firstChild.prevSibling = null;
      }
    }

    if (lastChild == child) {
      touched = true;
      lastChild = child.prevSibling;

      if (lastChild != null) {
        lastChild.nextSibling = null;
      }
    }

    // A child at neither end has both neighbours, so each is linked directly to the other.
    if (!touched) {
      child.nextSibling.prevSibling = child.prevSibling;
      child.prevSibling.nextSibling = child.nextSibling;
    }

    // Clears the child's links so it can be reattached elsewhere without stale references.
    child.parent = null;
    child.nextSibling = null;
    child.prevSibling = null;
  }

  public String toString() {
    StringBuffer buf = new StringBuffer();

    buf.append("[WDPrivilege ").append(name.toString());
    // Includes the wrapped permission only for nodes built by getInstance or given one through
    // setPermission or copying.
    if (permission != null) {
      buf.append("(").append(permission).append(")");
    }
    buf.append("]");
    return buf.toString();
  }

  private static IPrivilege find(IPrivilege parent, Name name) {
    // Recursive pre-order search: the node itself first, then each child subtree in sibling order.
    // The first match is returned, or null if none.
    if (name.equals(parent.getName())) {
      return parent;
    }
    IPrivilege child = parent.getFirstChild();
    while (child != null) {
      IPrivilege found = find(child, name);
      if (found != null) {
        return found;
      }
      child = child.getNextSibling();
    }
    return null;
  }

}
