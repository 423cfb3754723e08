/*
 * Holds a project's ID, optional name, local-copy flag and access rights. The rights are parsed
 * once from a letter string into a bit mask that the is* methods test. nameComparator orders
 * projects for display and puts named projects before unnamed ones.
 */
package com.torberel.wcm.app.xfbuilder.client.util.project;

import java.util.Comparator;

/**
    Model for a project.
*/
public class Project 
{
    /**
        Comparator to sort projects by name (case-insensitive); projects without
        a name come last, sorted by ID.
    */
    public static final Comparator nameComparator = new NameComparator();
    /**
     * These are bit flags for acl. UNKNOWN is set only when no rights string was given, and never
     * together with the others.
     */
    private static final int ACL_MASK_READ = 1;
    private static final int ACL_MASK_WRITE = 2;
    private static final int ACL_MASK_DELETE = 4;
    private static final int ACL_MASK_UNKNOWN = 8;
    
    private String id;
    private String name;
    private boolean localCopy;
    private int acl;
    
    public Project(String id, String acl)
    {
        this(id, null, acl, false);
    }
    
    public Project(String id, String name, String acl)
    {
        this(id, name, acl, false);
    }
    
    public Project(String id, String name, String acl, boolean localCopy)
    {
        this.id = id;
        this.name = name;
        this.localCopy = localCopy;
        parseAcl(acl);
    }
    
    private void parseAcl(String acl)
    {    
        if(acl == null)
        {
            this.acl = ACL_MASK_UNKNOWN;
        }
        else
        {
            // Letters are matched case-sensitively anywhere in the string, and all other
            // characters are ignored. For example, "rd" gives 1|4 = 5, which is readable and
            // deletable but not writable. An empty string gives 0, meaning no rights.
            this.acl = 0;
            if(acl.indexOf('r') >= 0) this.acl |= ACL_MASK_READ;
            if(acl.indexOf('w') >= 0) this.acl |= ACL_MASK_WRITE;
            if(acl.indexOf('d') >= 0) this.acl |= ACL_MASK_DELETE;
        }
    }
    
    public boolean hasLocalCopy()
    {
        return localCopy;
    }
    
    public String getId()
    {
        return id;
    }
    
    public String getName()
    {
        return name;
    }
    
    public String toString()
    {
        // Shows "Name (id)", or just the ID when there is no name.
        return name != null ? (name + " (" + id +  ")") : id;
    }
    
    public boolean isAccessUnknown()
    {
        return (acl & ACL_MASK_UNKNOWN) == ACL_MASK_UNKNOWN;
    }
    
    public boolean isReadable()
    {
        return (acl & ACL_MASK_READ) == ACL_MASK_READ;
    }

    public boolean isWritable()
    {
        return (acl & ACL_MASK_WRITE) == ACL_MASK_WRITE;
    }

    public boolean isDeletable()
    {
        return (acl & ACL_MASK_DELETE) == ACL_MASK_DELETE;
    }
    
    /**
     * An unknown ACL has none of the three bits, so such a project is never fully accessible.
     */
    public boolean isFullAccessible()
    {
        return isReadable() && isWritable() && isDeletable();
    }
    
    private static class NameComparator implements Comparator
    {
        public int compare(Object o1, Object o2)
        {
            Project p1 = (Project)o1;
            Project p2 = (Project)o2;
            
            // ignore case
            if(p1.getName() != null)
            {
                // A named project sorts before an unnamed one, so unnamed projects collect at the
                // end of the list.
                if(p2.getName() != null)
                {
                    return String.CASE_INSENSITIVE_ORDER.compare(p1.getName(), p2.getName());
                }
                else return -1;
            }
            else
            {
                // Two unnamed projects fall back to a case-insensitive comparison of their IDs.
                if(p2.getName() != null) return 1;
                else return String.CASE_INSENSITIVE_ORDER.compare(p1.getId(), p2.getId());
            }
        }
    }
}
