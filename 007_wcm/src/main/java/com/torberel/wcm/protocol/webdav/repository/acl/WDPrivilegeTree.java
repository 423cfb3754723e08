/*
 * Builds and caches a WebDAV-style privilege hierarchy from the permissions an ACL manager
 * supports for a resource, and translates between those ACL permissions and privileges.
 * getInstance groups the supported permissions into trees by their members, puts them under a
 * single "all" node, fills in any missing standard privileges, and caches the result per ACL
 * manager and locale. A cached tree is reused while the supported permission list stays equal.
 * Each instance builds its name lookup maps lazily under synchronization. mapPermissions and
 * compress reduce a set of privileges to the highest tree nodes it fully covers, and mapPrivilege
 * maps a privilege back to permissions.
 */
package com.torberel.wcm.protocol.webdav.repository.acl;

import com.sap.tc.logging.Location;
import com.torberel.wcm.protocol.webdav.Name;
import com.torberel.wcm.repository.IResource;
import com.torberel.wcm.repository.ResourceException;
import com.torberel.wcm.repository.security.IResourceAclManager;
import com.torberel.wcm.util.acl.AclException;
import com.torberel.wcm.util.acl.IAclPermission;
import com.torberel.wcm.util.acl.IAclPermissionList;
import com.torberel.wcm.util.acl.IAclPermissionListIterator;
import com.torberel.wcm.util.uri.RID;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Description: Implementation of the IPrivilegeTree interface given an IResourceAclManager
 */
final class WDPrivilegeTree implements IPrivilegeTree {

    /**
     * Lazily resolved Class objects. The static initializer fills the first, and getInstance fills
     * the second on its first run to derive the permission bundle name; both are unsynchronized,
     * so concurrent first use may resolve the same class twice with the same result.
     */
    static Class cachedWDPrivilegeTreeClass;
    static Class cachedIAclPermissionClass;

    private static final Location log;

    static {
        // Resolves this class through classForName, so a missing class surfaces as
        // NoClassDefFoundError, and uses it to obtain the logging location for every debug trace
        // below.
        String callingClassName = "com.torberel.wcm.protocol.webdav.repository.acl.WDPrivilegeTree";
        Class callingClass = null;
        if (cachedWDPrivilegeTreeClass == null) {
            callingClass = classForName(callingClassName);
            cachedWDPrivilegeTreeClass = callingClass;
        } else {
            callingClass = cachedWDPrivilegeTreeClass;
        }
        log = Location.getLocation(callingClass);
    }

    public static final Name N_SAP_FULL_CONTROL = new Name(
        "http://torberel.com/xmlns/cm", "fullcontrol");
    public static final Name N_SAP_READ = new Name(
        "http://torberel.com/xmlns/cm", "read");
    public static final Name N_SAP_WRITE = new Name(
        "http://torberel.com/xmlns/cm", "write");
    public static final Name N_SAP_DELETE = new Name(
        "http://torberel.com/xmlns/cm", "delete");
    public static final Name N_SAP_READWRITE = new Name(
        "http://torberel.com/xmlns/cm", "readwrite");


    /**
     * ACL manager cache
     */
    private final static Map Managers = Collections.synchronizedMap(new WeakHashMap(100));

    /**
     * Always the "all" privilege: getInstance either finds it in the built tree or wraps the built
     * tree in a new one before constructing the instance.
     */
    private final WDPrivilege root;
    private final Locale locale;
    /**
     * True only when getInstance had to add an "all" wrapper above a non-abstract root.
     * includeInClosure then treats that non-abstract wrapper like an abstract node, so a set
     * covering all its children still collapses to "all".
     */
    private final boolean specialAllHandling;

    // lazily filled lookup maps: permission name -> privilege, privilege name -> privilege
    private Map perm2priv;
    /**
     * Keyed by each node's Name and covering every node of the tree; built on the first find(rid,
     * Name) call.
     */
    private Map name2priv;

    /**
     * The cache has two levels: Managers maps the ACL manager, held weakly so the entry disappears
     * once the manager is otherwise unreachable, to a per-locale map of TreeInfo. A cached tree is
     * reused only if its stored permission list equals the one just fetched; otherwise the rebuilt
     * tree replaces the locale entry. The check and the later put are separate steps, so
     * concurrent callers may each build a tree, and the later put wins.
     */
    protected static IPrivilegeTree getInstance(IResourceAclManager aclmgr, IResource resource) throws ResourceException {
        if (log.beDebug())
            log.debugT("Building PrivilegeTree for " + resource);
        Locale locale = resource.getContext().getLocale();
        try {
            IAclPermissionList permissions = aclmgr.getSupportedPermissions(resource);

            // check cache
            Map byLocale = (Map) Managers.get(aclmgr);
            if (byLocale != null) {
                TreeInfo ti = (TreeInfo) byLocale.get(locale);
                if (ti != null && ti.list.equals(permissions)) {
                    if (log.beDebug())
                        log.debugT("reusing existing tree");
                    return ti.tree;
                }
            }

            // ok, so let's build the tree now
            String baseName = "";
            // The permission bundle shares its base name with the IAclPermission interface.
            // cmBundle and davBundle are used only to create the dummy root and the standard
            // privileges below.
            if (cachedIAclPermissionClass == null) {
                baseName = "com.torberel.wcm.util.acl.IAclPermission";
                cachedIAclPermissionClass = classForName(baseName);
            } else {
                baseName = cachedIAclPermissionClass.getName();
            }
            ResourceBundle cmBundle = ResourceBundle.getBundle(
                baseName, locale);
            ResourceBundle davBundle = ResourceBundle.getBundle(
                    "com.torberel.wcm.protocol.webdav.repository.acl.WDDavPrivilege", locale);

            // split the atomic permissions from the meta permissions
            List atomics = new ArrayList();
            List meta = new ArrayList();
            IAclPermissionListIterator iter = permissions.iterator();
            while (iter.hasNext()) {
                IAclPermission permission = iter.next();
                if (log.beDebug())
                    log.debugT("investigating acl permission: " + permission);
                if (permission.isAtomic())
                    atomics.add(permission);
                else
                    meta.add(permission);
            }

            // collect the tree tops ...
            List treeTops = java.util.Collections.EMPTY_LIST;
            // A meta permission is a tree top unless some meta permission lists it as a direct
            // member. Atomic permissions listed directly by any meta permission are dropped from
            // atomics, since addMembers places them under their container. Example: M1 has members
            // {M2, a} and M2 has {b}, with atomics {a, b, c}; the tops become [M1] and atomics
            // [c].
            if (!meta.isEmpty()) {
                // ... by removing all contained permissions from the list
                treeTops = new ArrayList(meta);
                List visited = new ArrayList();
                Iterator i = meta.iterator();
                while (i.hasNext()) {
                    IAclPermission permission = (IAclPermission) i.next();
                    // visited skips a meta permission that occurs more than once in the list, as
                    // determined by equals.
                    if (!visited.contains(permission)) {
                        visited.add(permission);
                        IAclPermissionListIterator iter1 = permission.getMembers().iterator();
                        while (iter1.hasNext()) {
                            IAclPermission contained = iter1.next();
                            if (contained.isAtomic())
                                atomics.remove(contained);
                            else
                                treeTops.remove(contained);
                        }
                    }
                }
            }

            WDPrivilege root = null;
            PrivilegeMapper mapper = PrivilegeMapper.getInstance(locale);
            // In the example above, the leftover atomic c forces the dummy-root branch. Only a
            // single top with no leftover atomics lets that top's own privilege serve as root,
            // created with a null parent.
            if (atomics.isEmpty() && treeTops.size() == 1) {
                // exactly one permission tree in ACL: we continue to use its root
                IAclPermission permission = (IAclPermission) treeTops.get(0);
                root = mapper.getPrivilege(permission, null);
                addMembers(permission, root, mapper);
                if (log.beDebug())
                    log.debugT("single permission tree with top " + permission);
            } else {
                // multiple permission trees or atomic permissions: we create a dummy root
                if (log.beDebug())
                    log.debugT("multiple permission tree with tops " + treeTops);
                // The dummy root is a fresh "all" privilege. Each top, with its members, and each
                // leftover atomic is attached to it as a child through the shared mapper.
                root = WDPrivilege.getPrivAll(cmBundle, davBundle);
                for (int i=0, n=treeTops.size(); i<n; i++) {
                    IAclPermission permission = (IAclPermission) treeTops.get(i);
                    WDPrivilege priv = mapper.getPrivilege(permission, root);
                    addMembers(permission, priv, mapper);
                }
                for (int i=0, n=atomics.size(); i<n; i++) {
                    IAclPermission permission = (IAclPermission) atomics.get(i);
                    // The return value is not needed, because getPrivilege attaches the new
                    // privilege to root as a side effect.
                    mapper.getPrivilege(permission, root);
                }
            }

            WDPrivilege p_all;
            boolean specialAllHandling = false;
            WDPrivilege p_read, p_read_acl, p_read_cuprivset;
            WDPrivilege p_unlock;
            WDPrivilege p_write, p_write_properties, p_write_content, p_write_acl;
            WDPrivilege p_bind, p_unbind;

            // add missing standard privileges
            p_all = (WDPrivilege) root.find(IPrivilege.N_ALL);
            // If the mapped tree has no "all" node, a fresh one is placed above the current root.
            // When that root is concrete, the wrapper is made non-abstract too and the flag is set
            // for includeInClosure. Each lookup below searches the tree from root.
            if (p_all == null) {
                p_all = WDPrivilege.getPrivAll(cmBundle, davBundle);
                if (!root.isAbstract()) {
                    p_all.isAbstract(false);
                    specialAllHandling = true;
                }
                p_all.appendChild(root);
                root = p_all;
            }
            // Each standard privilege is searched for anywhere in the tree and created only if
            // absent. Read, write and write-acl go under all; read-acl, N_READ_CUPRIVSET and
            // unlock under read; write-properties and write-content under write; bind and unbind
            // under write-properties. The order matters because a parent must be resolved first,
            // whether it was found or just created, before a missing child is attached to it.
            p_read = (WDPrivilege) root.find(IPrivilege.N_READ);
            if (p_read == null) {
                p_read = WDPrivilege.getPrivRead(cmBundle, davBundle);
                p_all.appendChild(p_read);
            }
            p_read_acl = (WDPrivilege) root.find(IPrivilege.N_READ_ACL);
            if (p_read_acl == null) {
                p_read_acl = WDPrivilege.getPrivReadAcl(cmBundle, davBundle);
                p_read.appendChild(p_read_acl);
            }
            p_read_cuprivset = (WDPrivilege) root.find(IPrivilege.N_READ_CUPRIVSET);
            if (p_read_cuprivset == null) {
                p_read_cuprivset = WDPrivilege.getPrivReadCuprivset(cmBundle, davBundle);
                p_read.appendChild(p_read_cuprivset);
            }
            p_unlock = (WDPrivilege) root.find(IPrivilege.N_UNLOCK);
            if (p_unlock == null) {
                p_unlock = WDPrivilege.getPrivUnlock(cmBundle, davBundle);
                p_read.appendChild(p_unlock);
            }
            p_write = (WDPrivilege) root.find(IPrivilege.N_WRITE);
            if (p_write == null) {
                p_write = WDPrivilege.getPrivWrite(cmBundle, davBundle);
                p_all.appendChild(p_write);
            }
            p_write_properties = (WDPrivilege) root.find(IPrivilege.N_WRITE_PROPERTIES);
            if (p_write_properties == null) {
                p_write_properties = WDPrivilege.getPrivWriteProperties(cmBundle, davBundle);
                p_write.appendChild(p_write_properties);
            }
            p_write_content = (WDPrivilege) root.find(IPrivilege.N_WRITE_CONTENT);
            if (p_write_content == null) {
                p_write_content = WDPrivilege.getPrivWriteContent(cmBundle, davBundle);
                p_write.appendChild(p_write_content);
            }
            p_write_acl = (WDPrivilege) root.find(IPrivilege.N_WRITE_ACL);
            if (p_write_acl == null) {
                p_write_acl = WDPrivilege.getPrivWriteAcl(cmBundle, davBundle);
                p_all.appendChild(p_write_acl);
            }
            p_bind = (WDPrivilege) root.find(IPrivilege.N_BIND);
            if (p_bind == null) {
                p_bind = WDPrivilege.getPrivBind(cmBundle, davBundle);
                p_write_properties.appendChild(p_bind);
            }
            p_unbind = (WDPrivilege) root.find(IPrivilege.N_UNBIND);
            if (p_unbind == null) {
                p_unbind = WDPrivilege.getPrivUnbind(cmBundle, davBundle);
                p_write_properties.appendChild(p_unbind);
            }

            // now we have our new privilege tree
            WDPrivilegeTree result = new WDPrivilegeTree(p_all, locale, specialAllHandling);
            // The per-locale map is created on first use for this manager and is synchronized like
            // the outer cache.
            if (byLocale == null) {
                byLocale = Collections.synchronizedMap(new HashMap(17));
                Managers.put(aclmgr, byLocale);
            }
            // Stores the permission list used for this build, so the next call's equality check
            // can decide whether the tree still fits.
            TreeInfo ti = new TreeInfo(permissions, result);
            byLocale.put(locale, ti);
            if (log.beDebug())
                log.debugT("PrivilegeTree for " + resource + " is " + result);
            return result;
        }
        catch (AclException ex) {
                // An AclException from the permission calls is translated into a ResourceException
                // tied to the resource's RID.
                throw WDAcl.map(ex, resource.getRID());
        }
    }

    /**
     * Called only from getInstance. Under debug logging it renders the whole tree through dump,
     * which visits every node.
     */
    private WDPrivilegeTree(WDPrivilege root, Locale locale, boolean specialAllHandling) {
        this.root = root;
        this.locale = locale;
        this.specialAllHandling = specialAllHandling;
        if (log.beDebug()) {
            StringBuffer sb = new StringBuffer();
            sb.append("constructed tree: ");
            dump(sb, this.root);
            log.debugT(sb.toString());
        }
    }

    public IPrivilege getRoot() {
        return root;
    }

    public Locale getLocale() {
        return this.locale;
    }

    /**
     * Lookup is by permission name, not by permission object. The map is built once, on the first
     * call, by a post-order walk, and nodes without a permission are not entered. If two nodes
     * share a permission name, the one visited later wins: an ancestor, or a later sibling
     * subtree. synchronized keeps the lazy build from running twice.
     */
    public synchronized IPrivilege find(RID rid, IAclPermission permission) throws ResourceException {
        try {
            if (perm2priv == null) {
                perm2priv = new HashMap(17);
                mapPermToPrivilege(root);
            }
            return (IPrivilege) perm2priv.get(permission.getName());
        }
        catch (AclException ex) {
            throw WDAcl.map(ex, rid);
        }
    }

    /**
     * Same lazy, synchronized pattern as the permission lookup, but every node is keyed by its
     * Name. Returns null for a name not in the tree.
     */
    public synchronized IPrivilege find(RID rid, Name name) throws ResourceException {
        try {
            if (name2priv == null) {
                name2priv = new HashMap(17);
                mapNames(root);
            }
            return (IPrivilege) name2priv.get(name);
        }
        catch (AclException ex) {
            throw WDAcl.map(ex, rid);
        }
    }

    /**
     * Permissions that have no privilege are silently skipped. When canWriteAcl is set, write-acl
     * is added before compress so that ancestors listing it as a child can be closed, and it is
     * removed afterwards; if an ancestor absorbed it, that remove is a no-op. Example: read and
     * write with canWriteAcl, under an abstract "all" whose only children are read, write and
     * write-acl, gives {all}.
     */
    public Set mapPermissions(RID rid, List permissions, boolean canWriteAcl) throws ResourceException {
        int len = permissions.size();
        Set privileges = new HashSet(len+2);
        Iterator iter = permissions.iterator();
        while (iter.hasNext()) {
            IAclPermission permission = (IAclPermission) iter.next();
            IPrivilege p = find(rid, permission);
            if (p != null)
                privileges.add(p);
        }
        IPrivilege write_acl = null;
        if (canWriteAcl) {
            write_acl = find(rid, IPrivilege.N_WRITE_ACL);
            if (write_acl != null)
                privileges.add(write_acl);
        }
        compress(privileges);
        if (write_acl != null)
            privileges.remove(write_acl);
        if (log.beDebug())
            log.debugT("mapped acl permissions " + permissions + " to privileges " + privileges);
        return privileges;
    }

    /**
     * Mutates the given set in place. Both passes start at root, so members that are not in this
     * tree are never removed.
     */
    public void compress(Set privileges) {
        if (log.beDebug())
            log.debugT("privileges before closure " + privileges);
        // add abstract privileges whose children are all present, then drop the covered descendants
        includeInClosure(privileges, root);
        if (log.beDebug())
            log.debugT("privileges after include " + privileges);
        prune(privileges, root);
        if (log.beDebug())
            log.debugT("privileges after closure " + privileges);
    }

    /**
     * Returns the permission of the privilege itself if it has one; otherwise it returns, in tree
     * order, those of its nearest descendants that carry one. A subtree with no permission
     * anywhere yields an empty list.
     */
    public List mapPrivilege(IPrivilege privilege) {
        List result = new ArrayList(17);
        collectPermissions(privilege, result);
        return result;
    }

    /*
     * Helper classes used for the initial building of the tree
     */

    private static class PrivilegeMapper {
        /**
         * Gives each permission a single WDPrivilege per build, even when it is a member of
         * several meta permissions.
         */
        private final Map byPermission = new HashMap();
        private final Locale locale;

        /**
         * A fresh mapper is created per getInstance call, so privileges are never shared between
         * trees.
         */
        public static PrivilegeMapper getInstance(Locale locale) {
            return new PrivilegeMapper(locale);
        }

        private PrivilegeMapper(Locale locale) {
            this.locale = locale;
        }

        public WDPrivilege getPrivilege(IAclPermission permission, WDPrivilege parent) throws ResourceException {
            WDPrivilege privilege = (WDPrivilege) byPermission.get(permission);
            if (privilege != null) {
                // An already mapped privilege is re-attached to parent only when it has no parent
                // yet, or when its current parent's isAncestor check against parent holds.
                // Otherwise it keeps its place and is just returned.
                if (privilege.getParent() == null || privilege.getParent().isAncestor(parent))
                    parent.appendChild(privilege);
            }
            else {
                // A new privilege is attached only when a parent is given; the single-tree root is
                // created with a null parent.
                privilege = WDPrivilege.getInstance(permission, locale);
                byPermission.put(permission, privilege);
                if (parent != null)
                    parent.appendChild(privilege);
            }
            return privilege;
        }
    }

    /**
     * Pairs a built tree with the permission list it was built from, for the equality check in
     * getInstance.
     */
    private static class TreeInfo {
        public final IAclPermissionList list;
        public final WDPrivilegeTree tree;

        public TreeInfo(IAclPermissionList list, WDPrivilegeTree tree) {
            this.list = list;
            this.tree = tree;
        }
    }

    /*
     * Helpers used in the other methods
     */

    private void mapPermToPrivilege(IPrivilege p) throws AclException {
        IPrivilege child = p.getFirstChild();
        while (child != null) {
            mapPermToPrivilege(child);
            child = child.getNextSibling();
        }
        IAclPermission permission = p.getPermission();
        if (permission != null)
            perm2priv.put(permission.getName(), p);
    }

    private void mapNames(IPrivilege p) throws AclException {
        IPrivilege child = p.getFirstChild();
        while (child != null) {
            mapNames(child);
            child = child.getNextSibling();
        }
        name2priv.put(p.getName(), p);
    }

    /*
     * Adds an abstract privilege (or "all" when it was created as a non-abstract
     * wrapper) to the set when all of its children are in the closure.
     * Returns whether p is in the closure.
     */
    private boolean includeInClosure(Set privileges, IPrivilege p) {
        // A node already in the set counts as covered, without looking at its children.
        if (privileges.contains(p))
            return true;
        // A concrete node outside the set stops the closure, except the non-abstract "all" wrapper
        // when specialAllHandling is on.
        if (p.isAbstract() || (specialAllHandling && p.getName().equals(IPrivilege.N_ALL))) {
            IPrivilege child = p.getFirstChild();
            // An abstract node with no children counts as covered but is not added to the set.
            if (child != null) {
                boolean childrenInClosure = true;
                while (child != null) {
                    // The recursive call comes first, so every child is visited even after one has
                    // failed, and deeper abstract nodes can still join the set. Example: abstract
                    // P has children Q (abstract, with children a and b) and concrete c; starting
                    // from {a, b}, Q is added, c fails, and P is not added.
                    childrenInClosure = includeInClosure(privileges, child) && childrenInClosure;
                    child = child.getNextSibling();
                }
                if (childrenInClosure) {
                    privileges.add(p);
                    return true;
                }
                else
                    return false;
            }
            else
                return true;
        }
        else
            return false;
    }

    /**
     * Works top-down: the first node found in the set keeps its place and everything below it is
     * removed. Afterwards no member of the tree has an ancestor in the set, so the example above
     * ends as {Q}.
     */
    private void prune(Set privileges,IPrivilege p) {
        if (privileges.contains(p))
            removeDescendants(privileges, p);
        else {
            IPrivilege child = p.getFirstChild();
            while (child != null) {
                prune(privileges, child);
                child = child.getNextSibling();
            }
        }
    }

    /**
     * Removes every descendant at any depth, but not p itself.
     */
    private void removeDescendants(Set privileges,IPrivilege p) {
        IPrivilege child = p.getFirstChild();
        while (child != null) {
            removeDescendants(privileges, child);
            privileges.remove(child);
            child = child.getNextSibling();
        }
    }

    private void collectPermissions(IPrivilege privilege, List permissions) {
        IAclPermission permission = privilege.getPermission();
        // Stops at the first node that carries a permission, so its descendants' permissions are
        // not collected.
        if (permission == null) {
            IPrivilege child = privilege.getFirstChild();
            while (child != null) {
                collectPermissions(child, permissions);
                child = child.getNextSibling();
            }
        }
        else
            permissions.add(permission);
    }

    /**
     * Used only for debug rendering: children appear in brackets, each followed by ", ", including
     * the last one.
     */
    private void dump(StringBuffer sb, IPrivilege priv) {
        sb.append(priv);
        IPrivilege child = priv.getFirstChild();
        if (child != null) {
            sb.append(" [");
            while (child != null) {
                dump(sb, child);
                sb.append(", ");
                child = child.getNextSibling();
            }
            sb.append("] ");
        }
    }

    /**
     * Walks the members depth-first, mapping each under priv and recursing into meta members. A
     * permission reachable through several containers maps to the one privilege kept by the
     * mapper.
     */
    private static void addMembers(IAclPermission permission, WDPrivilege priv, PrivilegeMapper mapper) throws ResourceException, AclException {
        IAclPermissionListIterator i = permission.getMembers().iterator();
        while (i.hasNext()) {
            IAclPermission child = i.next();
            WDPrivilege childPriv = mapper.getPrivilege(child, priv);
            if (!child.isAtomic())
                addMembers(child, childPriv, mapper);
        }
    }

    /*
     * Class.forName wrapper
     */

    static Class classForName(String className) {
        // ClassNotFoundException is rethrown as NoClassDefFoundError with the same message, so
        // callers need no checked handling. In the static initializer this makes class
        // initialization fail.
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
