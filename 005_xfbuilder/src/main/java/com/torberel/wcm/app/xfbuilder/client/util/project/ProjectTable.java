package com.torberel.wcm.app.xfbuilder.client.util.project;

import com.torberel.wcm.app.xfbuilder.client.util.dialog.XFDialog;

import java.awt.Component;
import java.awt.Dimension;
import java.util.Arrays;
import java.util.Locale;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableModel;

/**
    This class provides some table to select a project and a static method
    to show it in a dialog.
*/
public class ProjectTable extends JTable
{
    /**
        Show some table for projects in some dialog.
        @param parent parent for dialog.
        @param locale locale for dialog.
        @param title title of dialog.
        @param prj set of projects to show.
        @return selected project if dialog confirmed, <code>null</code> if
            the user cancelled the dialog or nothing is selected.
    */
    public static Project showTableDialog(Component parent,
            Locale locale, String title, ProjectSet prj)
    {
        ProjectTable tbl = new ProjectTable(locale);
        
        // prepare table
        Project[] prjArr = (Project[])prj.toArray(new Project[prj.size()]);
        // Rows appear in nameComparator order: named projects first, then unnamed by ID.
        Arrays.sort(prjArr, Project.nameComparator);
        tbl.setModel(new ProjectTableModel(prjArr));

        // show dialog to select project
        JScrollPane scroll = new JScrollPane(tbl);
        // Only a result of YES returns a selection. Any other result gives null.
        int i = XFDialog.showConfirmDialog(parent, title, scroll, XFDialog.OK_CANCEL_OPTION);
        
        if(i == XFDialog.YES)
        {
            int row = tbl.getSelectedRow();
            if(row >= 0 && row < tbl.getRowCount())
            {
                // Column 0 is enough because every column holds the Project.
                return (Project)tbl.getValueAt(row, 0);
            }
            else
            {
                return null;
            }
        }
        else
        {
            return null;
        }
    }
    
    
    
    public ProjectTable(Locale locale)
    {
        // specific column model
        setColumnModel(new ProjectTableColumnModel(locale));
        // Without this, the later setModel call would rebuild the columns from the model and drop
        // these renderers and fixed widths.
        setAutoCreateColumnsFromModel(false);
        
        // selection mode
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        setRowSelectionAllowed(true);
        setColumnSelectionAllowed(false);
        
        // looks
        setShowGrid(false);
        // No header row is shown.
        setTableHeader(null);
        setIntercellSpacing(new Dimension(0, 0));
    }
    
    
    /**
     * Selects and scrolls to the row with this exact, case-sensitive ID. Returns false for null or
     * when no visible row matches. Model row indexes are used directly as table rows.
     */
    public boolean setSelectedProject(String id)
    {
        if(id == null) return false;
        
        TableModel m = getModel();
        
        for(int i = 0; i < m.getRowCount(); i++)
        {
            Project p = (Project)m.getValueAt(i, 0); // every column holds the project
            if(id.equals(p.getId()))
            {
                // table selection
                setRowSelectionInterval(i, i);
                scrollRectToVisible(getCellRect(i, 0, false));
                
                return true;
            }
        }
        
        // project not found
        return false;
    }
}
