package com.torberel.wcm.protocol.webdav.repository.acl;

import com.torberel.portal.security.usermanagement.IUMPrincipal;
import com.torberel.wcm.repository.AccessDeniedException;
import com.torberel.wcm.repository.IResource;
import com.torberel.wcm.repository.ResourceException;
import com.torberel.wcm.repository.manager.IAclSecurityManager;
import com.torberel.wcm.repository.manager.ISecurityManager;
import com.torberel.wcm.repository.security.IResourceAcl;
import com.torberel.wcm.repository.security.IResourceAclManager;
import com.torberel.wcm.util.acl.AclException;
import com.torberel.wcm.util.acl.IAclPermission;
import com.torberel.wcm.util.acl.IAclPermissionListIterator;
import com.torberel.wcm.util.acl.IUMPrincipalListIterator;
import com.torberel.wcm.util.acl.NotAuthorizedException;
import com.torberel.wcm.util.uri.RID;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * The DAV: ACL view of one resource: its ACL manager (if the resource's security manager is ACL
 * based), its ACL (own or inherited), owner, supported privileges and the current user's
 * privileges.
 */
public class WDAcl
{
	private final IResource resource;
	private final IResourceAclManager manager;
	private IResourceAcl acl;
	private IPrivilegeTree tree;

	public WDAcl(IResource resource) throws ResourceException
	{
		this.resource = resource;
		ISecurityManager secMgr = resource.getRepositoryManager().getSecurityManager(resource);
		this.manager = (secMgr instanceof IAclSecurityManager) ? ((IAclSecurityManager) secMgr).getAclManager() : null;
	}

	public boolean hasManager()
	{
		return this.manager != null;
	}

	/**
	 * The first owner of the ACL, or null without ACL manager, ACL or owner.
	 */
	public IUMPrincipal getOwner() throws ResourceException
	{
		IResourceAcl acl = getResourceAcl();
		if (acl == null) return null;
		try
		{
			IUMPrincipalListIterator i = acl.getOwners().iterator();
			return i.hasNext() ? i.next() : null;
		}
		catch (AclException ex)
		{
			throw map(ex, resource.getRID());
		}
	}

	/**
	 * Root of the supported privilege tree, or null without ACL manager.
	 */
	public IPrivilege getSupported() throws ResourceException
	{
		IPrivilegeTree tree = getTree();
		return tree == null ? null : tree.getRoot();
	}

	/**
	 * The privileges the ACL grants the context's user; empty without ACL manager or ACL.
	 */
	public Set getCurrentUserSet() throws ResourceException
	{
		IResourceAcl acl = getResourceAcl();
		if (acl == null) return Collections.EMPTY_SET;
		IUMPrincipal user = resource.getContext().getUser();
		try
		{
			List granted = new ArrayList(17);
			for (IAclPermissionListIterator i = manager.getSupportedPermissions(resource).iterator(); i.hasNext();)
			{
				IAclPermission permission = i.next();
				if (acl.checkPermission(user, permission)) granted.add(permission);
			}
			return getTree().mapPermissions(resource.getRID(), granted, acl.isOwner(user));
		}
		catch (AclException ex)
		{
			throw map(ex, resource.getRID());
		}
	}

	public static ResourceException map(AclException ex, RID rid)
	{
		if (ex instanceof NotAuthorizedException)
		{
			return new AccessDeniedException(ex.getMessage(), rid, null, null);
		}
		return new ResourceException(ex.getMessage(), rid, ex);
	}

	private IPrivilegeTree getTree() throws ResourceException
	{
		if (this.tree == null && this.manager != null)
		{
			this.tree = WDPrivilegeTree.getInstance(this.manager, this.resource);
		}
		return this.tree;
	}

	/**
	 * The resource's own ACL, else the one it inherits.
	 */
	private IResourceAcl getResourceAcl() throws ResourceException
	{
		if (this.acl == null && this.manager != null)
		{
			try
			{
				this.acl = this.manager.getAcl(this.resource);
				if (this.acl == null) this.acl = this.manager.getInheritedAcl(this.resource);
			}
			catch (AclException ex)
			{
				throw map(ex, this.resource.getRID());
			}
		}
		return this.acl;
	}
}
