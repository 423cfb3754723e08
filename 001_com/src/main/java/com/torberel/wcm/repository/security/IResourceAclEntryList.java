package com.torberel.wcm.repository.security;

/**
 * Entries are reachable only through the iterator; there is no size or index access, so counting
 * takes a full pass.
 */
public interface IResourceAclEntryList {
	   public IResourceAclEntryListIterator iterator();
	   /**
	    * This method is used in the ResourceAClManager ( for all write operations ) to check, whether a given 
	    * IResourceAclEntryList contains "raw" entrie - this is by definition the case if the IResourceAclEntryList
	    * was received via an getEntriesRaw() call ("ProcessSecurityManager.getAclRaw()...getEntriesRaw()...").
	    * If the method ResourceAclManager.setEntries() ends up with a raw list a special handling is done -
	    * all listeners are informed of the entries to be deleted - this mechanism currently is used to
	    * purge the user profile after a list of principals ( owners, principals of acl entries ( also those
	    * to be deleted ) have a special handling ("WeakOut").
	    * Note !!!
	    *  - this method returns only deterministic information if all elements of the IResourceAclEntryList
	    *    are derived from the exact same implementation classes.
	    *  - therefore implementations of this interface/the manager class SHOULD be dealt with only by
	    *    their implementation classes ( this is the case within the WCM framework ); if no, however accurate 
	    *    ACL purging will work only well in special cases 
	    *  - we do NOT specify here the exact semantic of this method, but it will work well for the SAP package 
	    *    implementation.
	    * @return whether the list contains raw principals or not
	    */
	   public boolean containsRawEntries();
}
