/*
 * Supplies the project table's rows from a fixed array, narrowed by an optional filter. Every
 * column of a row returns the same Project, and each column's renderer picks what to show from it.
 */
package com.torberel.wcm.app.xfbuilder.client.util.project;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
    This class provides a model for a table with all the projects.
*/
public class ProjectTableModel extends AbstractTableModel
{
    private static final int COLUMN_COUNT = 4; // rather for column model
    
    private Project[] allProjects;
    private Object[] filteredProjects;
    private ProjectFilter filter;
    
    public ProjectTableModel(Project[] p)
    {
        this.allProjects = p;
        applyFilter(null); // all
    }

    public Object getValueAt(int row, int col)
    {
        if(col < 0 || col >= COLUMN_COUNT) return null;
        // Only the column index is range-checked. A row outside the filtered array throws
        // ArrayIndexOutOfBoundsException.
        return filteredProjects[row];
    }
    
    public int getColumnCount()
    {
        return COLUMN_COUNT;
    }
    
    public int getRowCount()
    {
        return filteredProjects.length;
    }
    
    public Class getColumnClass(int columnIndex)
    {
        return Project.class;
    }
    
    
    /**
        Apply a filter.
        @param f filter, <code>null</code> allowed.
    */
    public void setProjectFilter(ProjectFilter f)
    {
        // Filters are compared by identity, so setting the current filter again fires no change
        // event.
        if(f == filter) return; // same filter
        
        this.filter = f;
        applyFilter(f);
        fireTableDataChanged();
    }
    
    private void applyFilter(ProjectFilter f)
    {
        if(f == null)
        {
            // Without a filter, the model shares the caller's array rather than copying it.
            filteredProjects = allProjects;
            return;
        }
        
        List l = new ArrayList();
        
        for(int i = 0; i < allProjects.length; i++)
        {
            if(f.accept(allProjects[i]))
            {
                l.add(allProjects[i]);
            }
        }
        
        // Produces an Object[] that keeps the original order of the projects.
        filteredProjects = l.toArray();
    }
}
