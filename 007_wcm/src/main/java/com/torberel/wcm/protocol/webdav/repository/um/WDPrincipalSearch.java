/*
 * Connects WebDAV principal search to the user-management search APIs for users, groups and roles.
 * The searchable properties of each kind come from that kind's search keys, each wrapped as a
 * PropertyDescription, and the display name is added to all three. searchPrincipals turns a map of
 * property names to value lists into conditions on three search objects. It runs each search that
 * is still possible and collects the matching ids as user, group or role RIDs. The key lists are
 * fetched again on every call; nothing is cached.
 */
package com.torberel.wcm.protocol.webdav.repository.um;

import com.sap.tc.logging.Location;
import com.torberel.portal.security.usermanagement.IGroupFactory;
import com.torberel.portal.security.usermanagement.IRoleFactory;
import com.torberel.portal.security.usermanagement.ISearchGroup;
import com.torberel.portal.security.usermanagement.ISearchRole;
import com.torberel.portal.security.usermanagement.ISearchUser;
import com.torberel.portal.security.usermanagement.IUserFactory;
import com.torberel.portal.security.usermanagement.UserManagementException;
import com.torberel.wcm.protocol.webdav.Consts;
import com.torberel.wcm.protocol.webdav.PropertyDescription;
import com.torberel.wcm.protocol.webdav.repository.WDPrincipals;
import com.torberel.wcm.repository.IPropertyName;
import com.torberel.wcm.repository.IncompleteOperationException;
import com.torberel.wcm.repository.PropertyName;
import com.torberel.wcm.repository.ResourceException;
import com.torberel.wcm.util.name.IName;
import com.torberel.wcm.util.uri.IRidSet;
import com.torberel.wcm.util.uri.RID;
import com.torberel.wcm.util.uri.RidSet;
import com.torberel.wcm.util.usermanagement.WPUMFactory;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WDPrincipalSearch
{
    private static final Location log = Location.getLocation(WDPrincipalSearch.class);
    
    /**
     * Prefix removed from a matched namespace before it is passed to the user search; because the
     * collection namespace is exactly this prefix, group and role names end up with an empty
     * namespace.
     */
    private static final String NS_UM_BASE = "http://torberel.com/xmlns/cm/um/";
    private static final String NS_UM_USERS = "http://torberel.com/xmlns/cm/um/corporateLDAP";
    private static final String NS_UM_COLLECTIONS = "http://torberel.com/xmlns/cm/um/";
    
    /**
     * Used only to give toArray its String[] type; the value lists must hold Strings.
     */
    private static final String[] EMPTY_ARRAY = new String[0];

    /**
     * Added to every kind's set, so a display-name criterion never rules out users, groups or
     * roles.
     */
    private static final PropertyDescription DISPLAYNAME;

    /**
     * Union of the three kinds' properties; the display name can appear once from each kind.
     */
    public static Set getSearchableProperties() throws UserManagementException, ResourceException {
        final Set result = new HashSet();
        result.addAll(getSearchableUserProperties());
        result.addAll(getSearchableRoleProperties());
        result.addAll(getSearchableGroupProperties());
        return result;
    }

    /**
     * User keys are named in the user namespace and labelled with the bare key; with null keys,
     * only the display name is returned.
     */
    private static Set getSearchableUserProperties() throws UserManagementException, ResourceException {
        final Set result = new HashSet();
        final ISearchUser su = WPUMFactory.getUserFactory().getSearchUser();
        final String[] keys = su.getSearchKeys();
        if (keys != null) {
            for (int i = 0; i < keys.length; ++i) {
                result.add(new PropertyDescription(new PropertyName(NS_UM_USERS, keys[i]), "en", keys[i]));
                if (WDPrincipalSearch.log.beDebug()) {
                    WDPrincipalSearch.log.debugT("searchable user key: " + new PropertyName(NS_UM_USERS, keys[i]));
                }
            }
        }
        result.add(DISPLAYNAME);
        return result;
    }

    /**
     * Group keys share the collection namespace with role keys, so a key offered by both kinds
     * gives the same property name.
     */
    private static Set getSearchableGroupProperties() throws UserManagementException, ResourceException {
        final Set result = new HashSet();
        final ISearchGroup sg = WPUMFactory.getGroupFactory().getSearchGroup();
        final String[] keys = sg.getSearchKeys();
        if (keys != null) {
            for (int i = 0; i < keys.length; ++i) {
                result.add(new PropertyDescription(new PropertyName(NS_UM_COLLECTIONS, keys[i]), "en", keys[i] + " *"));
                if (WDPrincipalSearch.log.beDebug()) {
                    WDPrincipalSearch.log.debugT("searchable group key: " + new PropertyName(NS_UM_COLLECTIONS, keys[i]));
                }
            }
        }
        result.add(DISPLAYNAME);
        return result;
    }

    private static Set getSearchableRoleProperties() throws UserManagementException, ResourceException {
        final Set result = new HashSet();
        final ISearchRole sr = WPUMFactory.getRoleFactory().getSearchRole();
        final String[] keys = sr.getSearchKeys();
        if (keys != null) {
            for (int i = 0; i < keys.length; ++i) {
                result.add(new PropertyDescription(new PropertyName(NS_UM_COLLECTIONS, keys[i]), "en", keys[i] + " *"));
                if (WDPrincipalSearch.log.beDebug()) {
                    WDPrincipalSearch.log.debugT("searchable role key: " + new PropertyName(NS_UM_COLLECTIONS, keys[i]));
                }
            }
        }
        result.add(DISPLAYNAME);
        return result;
    }

    /**
     * Each map key must be an IName and each value a List of Strings. Keys that match no
     * searchable property are ignored. A matched key that one kind cannot search removes that
     * whole kind from the search, so a criterion on a user-only key leaves groups and roles out.
     * An empty map runs all three searches with no conditions.
     */
    public static IRidSet searchPrincipals(final Map search) throws UserManagementException, ResourceException {
        final Set searchableUserProperties = getSearchableUserProperties();
        final Set searchableGroupProperties = getSearchableGroupProperties();
        final Set searchableRoleProperties = getSearchableRoleProperties();
        final Set searchableProperties = new HashSet();
        searchableProperties.addAll(searchableUserProperties);
        searchableProperties.addAll(searchableGroupProperties);
        searchableProperties.addAll(searchableRoleProperties);

        final IRidSet rids = new RidSet();

        final IUserFactory userFactory = WPUMFactory.getUserFactory();
        final IGroupFactory groupFactory = WPUMFactory.getGroupFactory();
        final IRoleFactory roleFactory = WPUMFactory.getRoleFactory();

        final ISearchUser searchUser = userFactory.getSearchUser();
        final ISearchGroup searchGroup = groupFactory.getSearchGroup();
        final ISearchRole searchRole = roleFactory.getSearchRole();

        searchUser.setSearchMethod(0);
        searchGroup.setSearchMethod(0);
        searchRole.setSearchMethod(0);

        // All kinds start enabled and can only be switched off; once false, a flag stays false for
        // the rest of the loop.
        boolean searchUsers = true;
        boolean searchGroups = true;
        boolean searchRoles = true;

        final Iterator it = search.keySet().iterator();

        while (it.hasNext()) {
            final IName tmp = (IName) it.next();
            final IPropertyName name = new PropertyName(tmp.getNamespace(), tmp.getName());

            final List values = (List) search.get(name);
            String namespace;
            String key = null;

            // The lookup description carries only the name, so matching against the sets depends
            // on how PropertyDescription compares instances.
            final PropertyDescription dummy = new PropertyDescription(name, null);

            namespace = name.getNamespace();

            if (searchableProperties.contains(dummy)) {
            	// The display name is passed to the user search without a namespace, through the
            	// overload that takes only a key.
            	if (Consts.N_displayname.equals(name)) {
                    namespace = null;
                    key = "displayname";
                } else {
                	namespace = namespace.substring(NS_UM_BASE.length());
                	key = name.getName();
                }
            }

            // key stays null for unmatched names, so those entries add no condition and disable no
            // kind.
            if (key != null) {
                WDPrincipalSearch.log.debugT("adding search conditions for UM property: '{" + namespace + "}" + key + "', values: " + values);

                if (searchableUserProperties.contains(dummy)) {
                	WDPrincipalSearch.log.debugT("added as user condition");
                	if (namespace == null) {
                		searchUser.setValuesForKey(key, (String[])values.toArray(WDPrincipalSearch.EMPTY_ARRAY));
                	} else {
                		searchUser.setValuesForKey(namespace, key, (String[])values.toArray(WDPrincipalSearch.EMPTY_ARRAY));
                	}
                } else {
                    searchUsers = false;
                }

                // Groups and roles get only the key; the namespace worked out above is used just
                // for users.
                if (searchableGroupProperties.contains(dummy)) {
                	WDPrincipalSearch.log.debugT("added as group condition");
                    searchGroup.setValuesForKey(key, (String[])values.toArray(WDPrincipalSearch.EMPTY_ARRAY));
                } else {
                    searchGroups = false;
                }

                if (searchableRoleProperties.contains(dummy)) {
                	WDPrincipalSearch.log.debugT("added as role condition");
                    searchRole.setValuesForKey(key, (String[])values.toArray(WDPrincipalSearch.EMPTY_ARRAY));
                } else {
                    searchRoles = false;
                }
            }
        }

        // Users are searched first, then groups, then roles; a skipped kind leaves results null
        // and adds nothing.
        String[] results = searchUsers ? userFactory.findUsers(searchUser, 0) : null;
        if (searchUsers && WDPrincipalSearch.log.beDebug()) {
        	WDPrincipalSearch.log.debugT("user search result list: " + dump(searchUser.getSearchResult(), results));
        }

        // A result code of 1 ends the whole call with IncompleteOperationException before this
        // kind's ids are added; RIDs already collected are not returned.
        if (searchUsers && searchUser.getSearchResult() == 1) {
            throw new IncompleteOperationException(null, RID.getRID(null));
        }
        if (results != null) {
        	for (int i = 0; i < results.length; i++) {
        		rids.add(WDPrincipals.getUserRid(results[i]));
        	}
        }

        // results is reused, so each kind's ids are added before the next search overwrites it.
        results = searchGroups ? groupFactory.findGroups(searchGroup, 0) : null;
        if (searchGroups && WDPrincipalSearch.log.beDebug()) {
        	WDPrincipalSearch.log.debugT("group search result list: " + dump(searchGroup.getSearchResult(), results));
        }
        if (searchGroups && searchGroup.getSearchResult() == 1) {
            throw new IncompleteOperationException(null, RID.getRID(null));
        }
        if (results != null) {
        	for (int i = 0; i < results.length; i++) {
        		rids.add(WDPrincipals.getGroupRid(results[i]));
        	}
        }

        results = searchRoles ? roleFactory.findRoles(searchRole, 0) : null;
        if (searchRoles && WDPrincipalSearch.log.beDebug()) {
        	WDPrincipalSearch.log.debugT("group search result list: " + dump(searchRole.getSearchResult(), results));
        }
        // The same result-code rule applies to roles, after users and groups have already been
        // searched.
        if (searchRoles && searchRole.getSearchResult() == 1) {
            throw new IncompleteOperationException(null, RID.getRID(null));
        }
        if (results != null) {
        	for (int i = 0; i < results.length; i++) {
        		rids.add(WDPrincipals.getRoleRid(results[i]));
        	}
        }

        return rids;
    }

    /**
     * Formats a result code and id list for debug logs; a null list shows only the code.
     */
    private static String dump(final int code, final String[] results) {
        final StringBuffer sb = new StringBuffer("code: " + code);
        if (results != null) {
        	sb.append(", list: " + Arrays.asList(results));
        }
        return sb.toString();
    }

    static {
        // If building the description fails, the static initializer throws, so the class cannot be
        // initialized and every later use of it fails.
        try {
        	DISPLAYNAME = new PropertyDescription(new PropertyName(Consts.N_displayname), "en", "display name");
        }
        catch (ResourceException ex) {
        	throw new RuntimeException(ex.getMessage());
        }
    }
}
