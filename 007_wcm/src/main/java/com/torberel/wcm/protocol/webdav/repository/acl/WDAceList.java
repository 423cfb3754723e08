/*
 * Converts between repository ACLs and lists of WDAce objects in both directions. The first
 * getList sorts the repository entries, merges neighbouring entries that share principal, grant or
 * deny, and read-only flag into one WDAce whose privileges come from the privilege tree, then adds
 * a write-acl grant for owners that lack one. The second getList parses a DAV:acl element, turning
 * each DAV:ace child into a WDAce through getAce. getAce resolves the principal, the privileges
 * and the inherited source, throwing AclPreconditionException for input it cannot map.
 */
package com.torberel.wcm.protocol.webdav.repository.acl;

import com.sap.tc.logging.Location;
import com.torberel.portal.security.usermanagement.IUMPrincipal;
import com.torberel.wcm.protocol.webdav.DavConditions;
import com.torberel.wcm.protocol.webdav.DomElement;
import com.torberel.wcm.protocol.webdav.DomSerializer;
import com.torberel.wcm.protocol.webdav.Name;
import com.torberel.wcm.protocol.webdav.dompath.DomPath;
import com.torberel.wcm.protocol.webdav.repository.WDPrincipals;
import com.torberel.wcm.repository.IResourceContext;
import com.torberel.wcm.repository.ResourceException;
import com.torberel.wcm.repository.security.IResourceAcl;
import com.torberel.wcm.repository.security.IResourceAclEntry;
import com.torberel.wcm.repository.security.IResourceAclEntryListIterator;
import com.torberel.wcm.util.acl.AclException;
import com.torberel.wcm.util.acl.IUMPrincipalListIterator;
import com.torberel.wcm.util.logging.LoggingFormatter;
import com.torberel.wcm.util.uri.IHierarchicalUri;
import com.torberel.wcm.util.uri.IUriReference;
import com.torberel.wcm.util.uri.RID;
import com.torberel.wcm.util.uri.UriFactory;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * DAV: ACL/WebDAV compatible ace list
 * 
 */
class WDAceList
{
	private static final Location log = Location.getLocation(WDAceList.class.getName());

	private static final Name N_Principal = new Name("DAV:", "principal");
	private static final Name N_Href = new Name("DAV:", "href");
	private static final Name N_Grant = new Name("DAV:", "grant");
	private static final Name N_Deny = new Name("DAV:", "deny");
	private static final Name N_Protected = new Name("DAV:", "protected");
	private static final Name N_Inherited = new Name("DAV:", "inherited");
	private static final DomPath DP_ace = new DomPath("D:ace", DomPath.DEFAULT_NAMESPACE_BINDINGS);
	/**
	 * matchFirstNames returns these matches keyed by element Name, so getAce reads principal,
	 * href, grant, deny, protected and inherited from one map.
	 */
	private static final DomPath DP_ace_set = new DomPath("D:principal|D:principal/D:href|D:grant|D:deny|D:protected|D:inherited", DomPath.DEFAULT_NAMESPACE_BINDINGS);
	/**
	 * Selects every child element of DAV:privilege; each one is a privilege name.
	 */
	private static final DomPath DP_privileges = new DomPath("D:privilege/*", DomPath.DEFAULT_NAMESPACE_BINDINGS);
	private static final DomPath DP_principal_all = new DomPath("D:all", DomPath.DEFAULT_NAMESPACE_BINDINGS);
	private static final DomPath DP_principal_authenticated = new DomPath("D:authenticated", DomPath.DEFAULT_NAMESPACE_BINDINGS);
	private static final DomPath DP_principal_unauthenticated = new DomPath("D:unauthenticated", DomPath.DEFAULT_NAMESPACE_BINDINGS);
	private static final DomPath DP_principal_property = new DomPath("D:property", DomPath.DEFAULT_NAMESPACE_BINDINGS);
	private static final DomPath DP_principal_self = new DomPath("D:self", DomPath.DEFAULT_NAMESPACE_BINDINGS);
	private static final DomPath DP_href = new DomPath("D:href", DomPath.DEFAULT_NAMESPACE_BINDINGS);

	/**
	 * Orders entries by sort index, then principal id, then grant before deny. getList merges only
	 * neighbours, so entries for one principal and polarity become adjacent only when they share a
	 * sort index.
	 */
	private static final Comparator compareEntries = new Comparator()
	{
		public int compare(Object A, Object B)
		{
			IResourceAclEntry entryA = (IResourceAclEntry) A;
			IResourceAclEntry entryB = (IResourceAclEntry) B;

			try {
				// For example, sort indexes 2 and 5 give -3, placing A first.
				int result = entryA.getSortIndex() - entryB.getSortIndex();
				if(result == 0)
				{
					result = entryA.getPrincipal().getId().compareTo(entryB.getPrincipal().getId());
					if(result == 0)
					{
						// If A grants and B denies, the result is -1, so the grant comes first.
						return entryA.isNegative() ? (entryB.isNegative() ? 0 : 1) : (entryB.isNegative() ? -1 : 0);
					}
				}
				return result;
			}
			catch (AclException ex) {
				log.errorT("while comparing IResourceAclEntry - " + LoggingFormatter.extractCallstack(ex));
				// On an AclException the pair is logged and A is treated as smaller.
				return -1;
			}
		}
	};
	
	/**
	 * Every ace produced is stamped with inheritedFrom. The result mixes grouped aces with any
	 * synthetic owner aces.
	 */
	protected static List getList(IResourceAcl acl, RID inheritedFrom, IPrivilegeTree tree, IUMPrincipal user)
		throws ResourceException, AclException
	{
		if(log.beDebug()) {
			log.debugT("build AceList for acl, inherited: "+inheritedFrom);
		}
		RID rid = acl.getResource().getRID();
		List aces = new ArrayList(17);
		List entries = new ArrayList(17);
		IResourceAclEntryListIterator raeIter = acl.getEntries().iterator();
		while(raeIter.hasNext())
		{
			entries.add(raeIter.next());
		}
		// Sorting must happen before the loop, because grouping compares each entry only with the
		// group currently being built.
		Collections.sort(entries, compareEntries);
		List raes = new ArrayList(17);
		List permissions = new ArrayList(17);
		Set implicitOwners = new HashSet(17);
		// write_acl may be null when the tree has no such privilege for this resource; in that
		// case no owner ace is invented.
		IPrivilege write_acl = tree.find(rid, IPrivilege.N_WRITE_ACL);
		
		// This group state means no group is open while lastPrincipal is null.
		IUMPrincipal lastPrincipal = null;
		boolean lastGrant = true;
		boolean lastReadonly = false;
		for(Iterator iter = entries.iterator(); iter.hasNext();)
		{
			IResourceAclEntry rae = (IResourceAclEntry) iter.next();
			// A change in principal, polarity or read-only flag closes the group. For example, u1
			// grant read, u1 grant write and u1 deny write become two aces: u1 grant with two
			// permissions and u1 deny with one.
			if(rae.getPrincipal().equals(lastPrincipal) && (lastGrant == !rae.isNegative()) && (lastReadonly == rae.isReadOnly()))
			{
				raes.add(rae);
				permissions.add(rae.getPermission());
			}
			else
			{
				if(lastPrincipal != null)
				{
					// add new ace with accumulated privilege
					Set privileges = tree.mapPermissions(rid, permissions, acl.isOwner(lastPrincipal));
					// A grant is encoded as 1 and a deny as 0.
					aces.add(new WDAce(lastPrincipal, lastGrant ? 1 : 0, inheritedFrom, lastReadonly, privileges, raes));
					if(lastGrant)
					{
						// A grant of all or write-acl already lets the principal change the ACL,
						// so its id is recorded to suppress the synthetic owner ace later.
						if(privileges.contains(WDPrivilege.P_ALL) || (write_acl != null && privileges.contains(write_acl)))
						{
							implicitOwners.add(lastPrincipal.getId());
						}
					}
					// clear working buffers
					raes.clear();
					permissions.clear();
				}
				// start accumulation for next principal
				lastPrincipal = rae.getPrincipal();
				lastGrant = !rae.isNegative();
				lastReadonly = rae.isReadOnly();
				raes.add(rae);
				permissions.add(rae.getPermission());
			}
		}
		// The loop only emits a group when the next one starts, so the final group is flushed
		// here.
		if(lastPrincipal != null)
		{
			// add last accumulation
			Set privileges = tree.mapPermissions(rid, permissions, acl.isOwner(lastPrincipal));
			aces.add(new WDAce(lastPrincipal, lastGrant ? 1 : 0, inheritedFrom, lastReadonly, privileges, raes));
			if(lastGrant)
			{
				if(privileges.contains(WDPrivilege.P_ALL) || (write_acl != null && privileges.contains(write_acl)))
				{
					implicitOwners.add(lastPrincipal.getId());
				}
			}
		}
		// Owners lacking such a grant get an unprotected grant ace holding only write-acl. The
		// contains check relies on WDAce.equals to avoid adding an equal ace twice.
		if (write_acl != null)
		{
			for (IUMPrincipalListIterator pi = acl.getOwners().iterator(); pi.hasNext();)
			{
				IUMPrincipal owner = pi.next();
				// Owners are matched by principal id, not by object identity.
				if (!implicitOwners.contains(owner.getId()))
				{
					if(log.beDebug()) {
						log.debugT("inventing DAV:write-acl ace for "+owner.getId()+" implicit owners "+implicitOwners);
					}
					WDAce ace = new WDAce(owner, 1, inheritedFrom, false);
					ace.addPrivilege(write_acl);
					if(!aces.contains(ace)) 
					{
						aces.add(ace);
					}
				}
			}
		}
		return aces;
	}

	/**
	 * rid is the resource used for privilege lookups, and baseUrl maps the href values in the
	 * request to resource ids.
	 */
	protected static List getList(RID rid, Element acl, IPrivilegeTree tree, IHierarchicalUri baseUrl, IResourceContext context)
		throws ResourceException
	{
		List result = new ArrayList(17);
		Node[] nodes = DP_ace.matchNodes(acl);
		for(int i=0; i<nodes.length; i++)
		{
			WDAce ace = getAce(rid, nodes[i], tree, baseUrl, context);
			// Duplicate aces, by WDAce.equals, are kept only at their first occurrence.
			if(!result.contains(ace))
			{
				result.add(ace);
			}
		}
		if(log.beDebug()) { log.debugT("Element "+DomSerializer.toString(acl, false)+" mapped to "+result); }
		return result;
	}
	
	/**
	 * The principal is resolved in this order: href, all, authenticated, unauthenticated, property
	 * (rejected as unsupported), self as the current user, and otherwise unknown.
	 */
	private static WDAce getAce(RID rid, Node ace, IPrivilegeTree tree, IHierarchicalUri baseUrl, IResourceContext context)
		throws ResourceException
	{
		Map nodes = DP_ace_set.matchFirstNames(ace);
		// A missing principal, or a DAV:ace with neither grant nor deny, raises
		// IllegalArgumentException rather than AclPreconditionException.
		assertName(nodes, N_Principal, "DAV:principal missing in DAV:ace");
		assertEitherOr(nodes, N_Grant, N_Deny, "DAV:grant/DAV:deny missing in DAV:ace");
		Element eprinc = (Element) nodes.get(N_Principal);
		IUMPrincipal principal = null;
		Element href = (Element) nodes.get(N_Href);
		// An href takes precedence over every other principal form.
		if(href != null)
		{
			try
			{
				IUriReference ref = UriFactory.parseUriReference(DomElement.getText(href));
				RID principalRID = baseUrl.mapToResourceID(ref);
				principal =  WDPrincipals.getPrincipal(principalRID, context);
				if(log.beInfo())
				{
					if(principal != null)
					{
						log.infoT("mapped principal "+DomElement.getText(href)+" to "+principal.getId());
					}
					else
					{
						log.infoT("principal unknown: "+DomElement.getText(href));
					}
				}
			}
			catch (MalformedURLException ex) {
				log.debugT(" - "+ LoggingFormatter.extractCallstack(ex));
			}
		}
		else if(DP_principal_all.matchFirst(eprinc) != null) {
			principal = WDPrincipals.getEverybody();
		}
		else if(DP_principal_authenticated.matchFirst(eprinc) != null) {
			principal = WDPrincipals.getAuthenticated();
		}
		else if(DP_principal_unauthenticated.matchFirst(eprinc) != null) {
			principal = WDPrincipals.getAnonymous();
		}
		else if(DP_principal_property.matchFirst(eprinc) != null)
		{
			throw new AclPreconditionException("unsupported principal: "+DomSerializer.toString(eprinc, false), DavConditions.N_allowed_principal);
		}
		else if(DP_principal_self.matchFirst(eprinc) != null)
		{
			principal = context.getUser();
		}
		else
		{
			throw new AclPreconditionException("unknown principal: "+DomSerializer.toString(eprinc, false), DavConditions.N_recognized_principal);
		}
		// This catches an href that maps to no principal, a malformed href, and self when the
		// context has no user.
		if (principal == null)
		{
			throw new AclPreconditionException("unknown principal: "+DomSerializer.toString(eprinc, false), DavConditions.N_recognized_principal);
		}
		boolean isGrant = true;
		Element egrant = (Element) nodes.get(N_Grant);
		// If both grant and deny are present, grant wins, because deny is read only when grant is
		// absent.
		if(egrant == null)
		{
			isGrant = false;
			egrant = (Element) nodes.get(N_Deny);
		}
		RID inheritedFrom = null;
		Element inherit = (Element) nodes.get(N_Inherited);
		// A missing or malformed inherited href leaves inheritedFrom null.
		if(inherit != null)
		{
			Node ihref = DP_href.matchFirst(inherit);
			if(ihref != null) {
				try {
					IUriReference ref = UriFactory.parseUriReference(DomElement.getText(ihref));
					inheritedFrom = baseUrl.mapToResourceID(ref);
				}
				catch (MalformedURLException ex) {
					log.debugT(" - "+LoggingFormatter.extractCallstack(ex));
				}
			}
		}
		// The mere presence of DAV:protected fills the flag that the repository path takes from
		// isReadOnly.
		WDAce wdace = new WDAce(principal, isGrant ? 1 : 0, inheritedFrom, nodes.containsKey(N_Protected));
		for(Iterator eprivs = DP_privileges.match(egrant).iterator(); eprivs.hasNext();)
		{
			// The namespace and local name of each child element form the Name looked up in the
			// tree for this resource.
			Name name = new Name( (Node) eprivs.next());
			IPrivilege privilege = tree.find(rid, name);
			// The first unknown or abstract privilege aborts the whole ace with its matching
			// precondition.
			if(privilege == null)
			{
				throw new AclPreconditionException("unknown privilege in DAV:ace "+name, DavConditions.N_supported_privilege);
			}
			else if(privilege.isAbstract())
			{
				throw new AclPreconditionException("abstract privilege in DAV:ace" + name, DavConditions.N_no_abstract);
			}
			wdace.addPrivilege(privilege);
		}
		// A grant or deny element with no privilege children ends here with supported-privilege.
		if(wdace.getPrivileges().isEmpty())
		{
			throw new AclPreconditionException("no known privileges in DAV:ace", DavConditions.N_supported_privilege);
		}
		return wdace;
	}

	/**
	 * The exception thrown is an unchecked IllegalArgumentException, even though ResourceException
	 * is declared.
	 */
	private static void assertName(Map map, Name name, String message)
		throws ResourceException
	{
		if(!map.containsKey(name))
		{
			throw new IllegalArgumentException(message);
		}
	}
	
	private static void assertEitherOr(Map map, Name name1, Name name2, String message)
		throws ResourceException
	{
		// The check passes when at least one of the two names is present.
		if(!(map.containsKey(name1) || map.containsKey(name2)))
		{
			throw new IllegalArgumentException(message);
		}
	}

}
