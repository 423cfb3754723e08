/*
 * Iterates forward over ACL entries, returning each one typed as IResourceAclEntry.
 */
package com.torberel.wcm.repository.security;

public interface IResourceAclEntryListIterator {
	public boolean hasNext();
	public IResourceAclEntry next();

}
