package com.torberel.wcm.app.xfbuilder.client.util;

import com.torberel.wcm.app.xfbuilder.client.util.dialog.XFDialog;
import com.torberel.wcm.app.xfbuilder.client.util.project.Project;
import com.torberel.wcm.app.xfbuilder.client.util.project.ProjectSet;
import com.torberel.wcm.app.xfbuilder.client.util.project.ProjectTable;
import com.torberel.wcm.app.xfbuilder.client.util.project.ProjectTableModel;

import java.awt.Dimension;
import java.awt.Frame;
import java.util.Arrays;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JScrollPane;

/**
 * The dialog to pick a project to open, from the merged list of server and local projects.
 */
public class OpenProjectDialog
{
    /**
     * Shows the projects sorted by name, with the current project selected.
     * @param owner the frame the dialog belongs to.
     * @param projects the projects to choose from.
     * @param current ID of the project to select first, may be <code>null</code>.
     * @param locale locale of the texts.
     * @return ID of the chosen project, <code>null</code> if the dialog was cancelled or nothing
     *         is selected.
     */
    public static String showDialog(Frame owner, ProjectSet projects, String current, Locale locale)
    {
        ResourceBundle res = ResourceBundle.getBundle("com.torberel.wcm.app.xfbuilder.client.Res", locale);
        ProjectTable tbl = new ProjectTable(locale);
        Project[] prjArr = (Project[])projects.toArray(new Project[projects.size()]);
        Arrays.sort(prjArr, Project.nameComparator);
        tbl.setModel(new ProjectTableModel(prjArr));
        if (!tbl.setSelectedProject(current) && tbl.getRowCount() > 0) {
            tbl.setRowSelectionInterval(0, 0);
        }

        JScrollPane scroll = new JScrollPane(tbl);
        scroll.setPreferredSize(new Dimension(450, 250));
        // YES is the confirm result of an OK/Cancel dialog
        int i = XFDialog.showConfirmDialog(owner, res.getString("xtit_open_project"), scroll, XFDialog.OK_CANCEL_OPTION, true);
        if (i == XFDialog.YES) {
            int row = tbl.getSelectedRow();
            if (row >= 0 && row < tbl.getRowCount()) {
                return ((Project)tbl.getValueAt(row, 0)).getId();
            }
        }
        return null;
    }
}
