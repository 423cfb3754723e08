package com.torberel.wcm.app.xfbuilder.client.util.project;

import java.util.Locale;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

/**
    This class provides the ProjectTable's column model.
*/
public class ProjectTableColumnModel extends DefaultTableColumnModel
{
    public ProjectTableColumnModel(Locale locale)
    {
        // set local rendering and fixed width for column indicating local projects
        TableColumn tc = new TableColumn();
        ProjectLocalRenderer ren = new ProjectLocalRenderer();
        tc.setCellRenderer(ren);
        // Example: a 16 px icon gives 18; with no icon the column is 2 px wide.
        int w = ren.getIconWidth() + 2; // 1 pixel "safety" for border
        tc.setPreferredWidth(w);
        tc.setMaxWidth(w);
        tc.setMinWidth(w);
        tc.setWidth(w);
        // Columns must stay in line with COLUMN_COUNT in ProjectTableModel. Each shows the same
        // Project, so only the renderer decides what appears.
        addColumn(tc);
        
        // name
        tc = new TableColumn();
        tc.setCellRenderer(new ProjectNameRenderer());
        addColumn(tc);
        
        // ID
        tc = new TableColumn();
        tc.setCellRenderer(new ProjectIdRenderer());
        addColumn(tc);
        
        // permission, fixed width
        tc = new TableColumn();
        ProjectPermissionRenderer pren = new ProjectPermissionRenderer(locale);
        tc.setCellRenderer(pren);
        // The width depends on the localized labels, so it is computed per locale.
        w = pren.getMaxWidth();
        tc.setPreferredWidth(w);
        tc.setMaxWidth(w);
        tc.setWidth(w);
        addColumn(tc);
    }
}
