/*
 * Exposes ACL entries by iterator and size, and flags raw entries.
 */
package com.torberel.wcm.util.acl;

/**
 * IAclEntryList
 * <br>
 *
 */
public interface IAclEntryList {


    IAclEntryListIterator iterator();

	boolean containsRawEntries();

	int size();

}
