/*
 * Maps user-management principals (users, groups and roles) to repository resource IDs and back,
 * and exposes a few well-known principals. The nested My holder resolves the URL generator
 * service, the user, group and role factories, and the special principals when it is first used.
 * Failures inside its static block are logged and leave the matching field null, so callers must
 * expect null. RID lookups go through the generator, the by-ID lookups through the factories, and
 * getPrincipal loads the resource through ResourceFactory and adapts it with as(). The lookup
 * methods log a warning and return null instead of rethrowing the checked exceptions they catch.
 */
package com.torberel.wcm.protocol.webdav.repository;

import com.sap.security.api.IGroupFactory;
import com.sap.security.api.UMFactory;
import com.sap.tc.logging.Location;
import com.torberel.portal.security.usermanagement.IGroup;
import com.torberel.portal.security.usermanagement.IRole;
import com.torberel.portal.security.usermanagement.IRoleFactory;
import com.torberel.portal.security.usermanagement.IUMPrincipal;
import com.torberel.portal.security.usermanagement.IUser;
import com.torberel.portal.security.usermanagement.IUserFactory;
import com.torberel.portal.security.usermanagement.UserManagementException;
import com.torberel.wcm.WcmException;
import com.torberel.wcm.repository.IResource;
import com.torberel.wcm.repository.IResourceContext;
import com.torberel.wcm.repository.ResourceException;
import com.torberel.wcm.repository.ResourceFactory;
import com.torberel.wcm.service.urlgenerator.IURLGeneratorService;
import com.torberel.wcm.util.logging.LoggingFormatter;
import com.torberel.wcm.util.uri.IRidSet;
import com.torberel.wcm.util.uri.RID;
import com.torberel.wcm.util.usermanagement.WPUMFactory;

public class WDPrincipals
{
	private static final Location log = Location
			.getLocation(WDPrincipals.class);

	public static IRidSet getPrincipalCollectionSet()
	{
		return My.principalCollectionSet;
	}

	/**
	 * The generator method is chosen by the principal's type code, and any other code falls
	 * through to the null return.
	 */
	public static RID getRid(IUMPrincipal principal)
	{
		try
		{
			// principal types: 0 = user, 1 = group, 2 = role
			switch (principal.getType()) 
			{
				case 0:
					return My.generator.getUserResourceRID((IUser) principal);
				case 1:
					return My.generator.getGroupResourceRID((IGroup) principal);
				case 2:
					return My.generator.getRoleResourceRID((IRole) principal);
			}
		}
		catch (WcmException ex)
		{
			log.warningT("cannot get RID for principal " + principal + " - "
					+ LoggingFormatter.extractCallstack(ex));
		}
		// This is reached both for an unknown type code and after a logged WcmException.
		return null;
	}

	/**
	 * Builds the RID from the raw uid without loading the user itself.
	 */
	public static RID getUserRid(String uid)
	{
		try
		{
			return My.generator.getUserResourceRID(uid);
		}
		catch (WcmException ex)
		{
			log.warningT("cannot get RID for uid " + uid + " - "
					+ LoggingFormatter.extractCallstack(ex));
			return null;
		}
	}

	public static RID getGroupRid(String gid)
	{
		try
		{
			return My.generator.getGroupResourceRID(gid);
		}
		catch (WcmException ex)
		{
			log.warningT("cannot get RID for gid " + gid + " - "
					+ LoggingFormatter.extractCallstack(ex));
			return null;
		}
	}

	public static RID getRoleRid(String rid)
	{
		try
		{
			return My.generator.getRoleResourceRID(rid);
		}
		catch (WcmException ex)
		{
			log.warningT("cannot get RID for rid " + rid + " - "
					+ LoggingFormatter.extractCallstack(ex));
			return null;
		}
	}

	/**
	 * A null result covers three cases: the resource is missing, the resource is not adaptable to
	 * IUMPrincipal, or a ResourceException occurred.
	 */
	public static IUMPrincipal getPrincipal(RID rid, IResourceContext ctx)
	{
		try
		{
			IResource res = ResourceFactory.getInstance()
					.getResource(rid, ctx);
			if (res != null)
			{
				IUMPrincipal prin = (IUMPrincipal) res.as(IUMPrincipal.class);
				if (prin == null)
				{
					// The null from as() is still returned, so callers see the same result as for
					// a missing resource.
					log.warningT("found, but not a IUMPrincipal: " + rid);
				}
				return prin;
			}
			else
			{
				log.warningT("not found: " + rid);
				return null;
			}
		}
		catch (ResourceException ex)
		{
			log.warningT("cannot get resource: " + rid + " - "
					+ LoggingFormatter.extractCallstack(ex));
			return null;
		}
	}

	/**
	 * A UserManagementException becomes null, and otherwise the factory's result is passed through
	 * unchanged.
	 */
	public static IUser getUserByID(String id)
	{
		try
		{
			return My.userFactory.getUser(id);
		}
		catch (UserManagementException ex)
		{
			log.warningT("cannot determine user: " 
					+ id 
					+ " - "
					+ LoggingFormatter.extractCallstack(ex));
			return null;
		}
	}

	public static IGroup getGroupByID(String id)
	{
		try
		{
			return My.groupFactory.getGroup(id);
		}
		catch (UserManagementException ex)
		{
			log.warningT("cannot determine group: "
					+ id 
					+ " - "
					+ LoggingFormatter.extractCallstack(ex));
			return null;
		}
	}

	public static IRole getRoleByID(String id)
	{
		try
		{
			return My.roleFactory.getRole(id);
		}
		catch (UserManagementException ex)
		{
			log.warningT("cannot determine role: " 
					+ id 
					+ " - "
					+ LoggingFormatter.extractCallstack(ex));
			return null;
		}
	}

	/**
	 * Returns the anonymous users group, not the anonymous user held in My.anonymous.
	 */
	public static IUMPrincipal getAnonymous()
	{
		return My.anonymous_group;
	}

	public static IUMPrincipal getEverybody()
	{
		return My.everybody;
	}

	public static IUMPrincipal getAuthenticated()
	{
		return My.authenticated;
	}


	// holder class: lookups run on first use, failures are logged and leave the field null
	private static class My
	{
		static final IURLGeneratorService generator;

		static final IUserFactory userFactory = WPUMFactory.getUserFactory();

		static final com.torberel.portal.security.usermanagement.IGroupFactory groupFactory = WPUMFactory
				.getGroupFactory();

		static final IRoleFactory roleFactory = WPUMFactory.getRoleFactory();

		static final IUser anonymous;

		static final IGroup everybody;

		static final IGroup authenticated;

		static final IGroup anonymous_group;

		static final IRidSet principalCollectionSet;

		/**
		 * The lookups fill locals, and the finals are assigned once at the end, because each blank
		 * static final must be assigned exactly once even when a lookup throws.
		 */
		static
		{
			IURLGeneratorService localGenerator = null;

			IUser localAnonymous = null;
			IGroup localEverybody = null;
			IGroup localAuthenticated = null;
			IGroup localAnonymousGroup = null;
			IRidSet localCollections = null;

			try
			{
				// If obtaining this factory throws, every lookup below and the generator are
				// skipped, and all fields set in this block stay null.
				IGroupFactory umGroupFactory = UMFactory
				.getGroupFactory();
				try 
				{
					com.sap.security.api.IGroup authenticatedGroup = umGroupFactory
							.getGroup("GRUP.SUPER_GROUPS_DATASOURCE.AUTHENTICATED_USERS");
					// The group from the security API is converted to the usermanagement IGroup
					// type through getEP5Group.
					localAuthenticated = groupFactory.getEP5Group(authenticatedGroup);
				}
				catch (Exception ex)	 
				{
					log.errorT("getting authenticated users group - "
							+ LoggingFormatter.extractCallstack(ex));
				}
				try 
				{
					com.sap.security.api.IGroup anonymousGroup = umGroupFactory
					.getGroup("GRUP.SUPER_GROUPS_DATASOURCE.Anonymous Users");
					localAnonymousGroup = groupFactory.getEP5Group(anonymousGroup);
				}
				catch (Exception ex)
				{
					log.errorT("getting anonymous users group - "
							+ LoggingFormatter.extractCallstack(ex));
				}

				// Each special principal has its own try, so one failed lookup does not stop the
				// others.
				try
				{
					localAnonymous = userFactory.getUser("anonymous");
				}
				catch (Exception ex)
				{
					log.errorT("getting anonymous user - "
							+ LoggingFormatter.extractCallstack(ex));
				}
				try
				{
					localEverybody = groupFactory.getGroup( "everybody");
				}
				catch (Exception ex)
				{
					log.errorT("getting group everybody - "
							+ LoggingFormatter.extractCallstack(ex));
				}
				// The generator is fetched last and has no try of its own, so a failure here still
				// keeps the principals already found.
				localGenerator = (IURLGeneratorService) ResourceFactory
						.getInstance().getServiceFactory().getService(
								"URLGeneratorService");
				// If getService returns null, this call throws a NullPointerException that the
				// catch below handles, leaving both the generator and the set null.
				localCollections = localGenerator
						.getPrincipalCollectionRidSet();
			}
			catch (Exception ex)
			{
				log.errorT("getting URLGenerator user management - "
						+ LoggingFormatter.extractCallstack(ex));
			}

			// These assignments run after the outer catch too, so each final takes its local
			// value, which is null where its lookup failed.
			anonymous = localAnonymous;
			everybody = localEverybody;
			generator = localGenerator;
			principalCollectionSet = localCollections;
			authenticated = localAuthenticated;
			anonymous_group = localAnonymousGroup;
		}
	}
}
