/*
 * Receives notices that one ACL or several ACLs changed, either with no target or for a resource
 * given by URI or RID.
 */
package com.torberel.wcm.repository.security;

import com.torberel.wcm.util.uri.RID;
import com.torberel.wcm.util.uri.URI;

public interface IResourceAclChangeTracker {
	public void someAclsChanged();
	public void oneAclChanged(URI resourceUri);
	public void someAclsChanged(URI resourceUri);
	public void oneAclChanged(RID resourceRid);
	public void someAclsChanged(RID resourceRid);
}
