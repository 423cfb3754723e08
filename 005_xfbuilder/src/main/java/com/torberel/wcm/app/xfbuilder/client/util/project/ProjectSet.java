package com.torberel.wcm.app.xfbuilder.client.util.project;

import java.util.HashSet;
import java.util.Iterator;

/**
    A set container of project models with basic functionalities
    (e.g. prevent different project objects with same id).
*/
public class ProjectSet extends HashSet
{
    /**
     * Compares IDs case-sensitively by scanning every element.
     */
    public boolean containsId(String id)
    {
        Iterator it = iterator();
        while(it.hasNext())
        {
            Project p = (Project)it.next();
            if(id.equals(p.getId())) return true;
        }
        return false;
    }
    
    public boolean containsIdIgnoreCase(String id)
    {
        Iterator it = iterator();
        while(it.hasNext())
        {
            Project p = (Project)it.next();
            if(id.equalsIgnoreCase(p.getId())) return true;
        }
        return false;
    }
    
    
    /**
        This method provides a way to add a ProjectSet to another, while
        separately preventing duplicate IDs.
    */
    public void addSet(ProjectSet set)
    {
        Iterator it = set.iterator();
        while(it.hasNext())
        {
            Project p = (Project)it.next();
            if(!containsId(p.getId())) add(p);
        }
    }
    
    /**
     * HashSet order is unspecified, so this is an arbitrary element, or null when empty.
     */
    public Project getFirst()
    {
        if(isEmpty()) return null;
        return (Project)iterator().next();
    }
}
