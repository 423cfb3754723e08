package com.torberel.wcm.protocol.webdav.repository.acl;

import com.torberel.wcm.protocol.webdav.Name;
import com.torberel.wcm.repository.ResourceException;
import com.torberel.wcm.util.acl.IAclPermission;
import com.torberel.wcm.util.uri.RID;

import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Resolves privileges for a resource context, either by DAV name or by repository permission, and
 * converts between permission lists and privilege sets.
 */
interface IPrivilegeTree
{

	IPrivilege getRoot();
	
	Locale getLocale();
	
	IPrivilege find(RID context, Name privName) throws ResourceException;
	IPrivilege find(RID context, IAclPermission perm) throws ResourceException;

	/**
	 * WDAceList passes, as doHas, whether the ACE's principal is an owner of the ACL.
	 */
	Set mapPermissions(RID context, List perms, boolean doHas) throws ResourceException;

	List mapPrivilege(IPrivilege priv) throws ResourceException;
	
	void compress(Set privileges);
	
}
