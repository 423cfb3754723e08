/*
 * Selects which projects a table shows. The three shared instances accept every project, only
 * readable projects, or only projects with read, write and delete rights.
 */
package com.torberel.wcm.app.xfbuilder.client.util.project;

/**
    Interface for project filters, used in ProjectTableModel.
*/
public interface ProjectFilter 
{
    public static final ProjectFilter ALL_FILTER = new ProjectFilter()
    {
        public boolean accept(Project p)
        {
            return true;
        }
    };
    
    /**
     * Projects with an unknown ACL lack the read bit, so this filter rejects them.
     */
    public static final ProjectFilter READABLE_FILTER = new ProjectFilter()
    {
        public boolean accept(Project p)
        {
            return p.isReadable();
        }
    };
    
    public static final ProjectFilter FULL_ACCESS_FILTER = new ProjectFilter()
    {
        public boolean accept(Project p)
        {
            return p.isFullAccessible();
        }
    };
    
    public boolean accept(Project p);
}
