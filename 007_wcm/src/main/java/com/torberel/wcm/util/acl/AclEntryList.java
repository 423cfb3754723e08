/*
 * Keeps ACL entries in insertion order and records, while they are added, whether any of them is
 * an IAclEntryRaw, so containsRawEntries needs no scan. Iteration hands the backing list's
 * iterator to an AclEntryListIterator wrapper.
 */
package com.torberel.wcm.util.acl;

import java.util.ArrayList;
import java.util.List;

public final class AclEntryList implements IAclEntryList
{
    private final List list;
    /**
     * Once set, this flag is never cleared. A null entry is stored but leaves the flag unchanged,
     * because instanceof is false for null.
     */
    private boolean containsRaw = false;
    
    public AclEntryList() 
    {
        list = new ArrayList(10);
        containsRaw = false;
    }
    
    public void add(IAclEntry entry)
    {
        list.add(entry);        
        if (!containsRaw && entry instanceof IAclEntryRaw)
            containsRaw = true;
    }
    
    public boolean containsRawEntries()
    {
        return containsRaw;
    }

    public IAclEntryListIterator iterator() 
    {
        return new AclEntryListIterator(list.iterator());
    }
}
