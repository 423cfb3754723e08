package com.torberel.wcm.app.xfbuilder.client.util.project;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
    This class renders a project's name; a project without a name shows an empty cell.
*/
public class ProjectNameRenderer extends DefaultTableCellRenderer
{
    public Component getTableCellRendererComponent(JTable table,
        Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus,
                row, column);
        // every column of ProjectTableModel holds the Project itself
        Project p = (Project)value;
        setText(p.getName());
        return this;
    }
}
