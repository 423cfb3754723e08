/*
 * Forward-only iteration over ACL entries typed as IAclEntry, without removal.
 */
package com.torberel.wcm.util.acl;

/**
 * IAclEntryListIterator
 * <br>
 *
 */
public interface IAclEntryListIterator {


    boolean hasNext(); 

	IAclEntry next();


}
