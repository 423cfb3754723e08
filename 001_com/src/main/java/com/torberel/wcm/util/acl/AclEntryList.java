/*
 * Collects ACL entries in insertion order, hands them out through an AclEntryListIterator wrapper,
 * and remembers whether any added entry is an IAclEntryRaw.
 */
package com.torberel.wcm.util.acl;

import java.util.ArrayList;
import java.util.List;

/**
 * AclEntryList is a list of AclEntry instances.
 * <br>
 *
 */
public final class AclEntryList
	implements IAclEntryList {

	private final List list = new ArrayList(10);
	/**
	 * Once set to true it stays true; add only ever sets it.
	 */
	private boolean containsRaw=false;

	public void add(IAclEntry aclEntry){
		list.add(aclEntry);
        if(!containsRaw && aclEntry instanceof IAclEntryRaw){
        	containsRaw=true;
        }
	}

    public boolean containsRawEntries(){
    	return containsRaw;
    }

	public IAclEntryListIterator iterator() {

		return new AclEntryListIterator(list.iterator());
	}

	public int size() {

		return this.list.size();
	}


}
