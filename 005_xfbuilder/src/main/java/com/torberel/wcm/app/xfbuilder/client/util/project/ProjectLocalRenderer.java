/*
 * Draws a table cell that shows a warning icon, with no text, for projects that have a local copy,
 * and an empty cell for all others. The icon is loaded once per renderer from the editor's local
 * resources, and ProjectTableColumnModel uses its width to fix the column size.
 */
package com.torberel.wcm.app.xfbuilder.client.util.project;

import com.torberel.wcm.app.xfbuilder.client.XFormsBuilder;
import com.torberel.wcm.app.xfbuilder.util.Category;
import com.torberel.wcm.app.xfbuilder.util.Global;
import com.torberel.wcm.app.xfbuilder.util.XFResourceException;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
    This class renders and indicates if a project has a local copy.
*/
public class ProjectLocalRenderer extends DefaultTableCellRenderer
{
    private static Category cat = Global.getLog(ProjectLocalRenderer.class.getName());
    private ImageIcon icon;
    
    public ProjectLocalRenderer()
    {
        try
        {
            // warning icon marks projects with a local copy
            icon = new ImageIcon(XFormsBuilder.getInstance().getEditorManager()
                    .getLocalResourceHandler().getResource("icons/warning.gif"));
        }
        catch(XFResourceException e)
        {
            // A load failure is only logged. The icon then stays null, and every cell stays blank.
            cat.error("Cannot load warning icon: " + e.getMessage());
        }
    }
    
    public int getIconWidth()
    {
        // Returns 0 when there is no icon, so a column sized from this value shrinks to its
        // 2-pixel border allowance.
        return icon != null ? icon.getIconWidth() : 0;
    }
    
    public Component getTableCellRendererComponent(JTable table,
        Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus,
                row, column);
        // The cell value must be a Project, which ProjectTableModel supplies for every column.
        Project p = (Project)value;
        
        setIcon(p.hasLocalCopy() ? icon : null);
        setText(null);
        
        return this;
    }
}
