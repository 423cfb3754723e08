/*
 * Read view of entries: an iterator plus a raw-entry flag.
 */
package com.torberel.wcm.util.acl;

public interface IAclEntryList
{
    public IAclEntryListIterator iterator();
    public boolean containsRawEntries();
}
