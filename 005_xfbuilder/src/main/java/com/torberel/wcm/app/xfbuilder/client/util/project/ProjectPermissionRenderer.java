/*
 * Shows a project's access rights as one localized label, chosen from six texts loaded from the
 * client resource bundle for the given locale. getMaxWidth measures all six labels so that a
 * column can be fixed to the widest one before any cell is drawn.
 */
package com.torberel.wcm.app.xfbuilder.client.util.project;

import java.awt.Component;
import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;

/**
    This class renders a project's permissions as String.
*/
public class ProjectPermissionRenderer extends DefaultTableCellRenderer
{
    private ResourceBundle res;
    private String rwd;
    private String rw;
    private String ro;
    private String wo;
    private String d;
    private String n;
    
    public ProjectPermissionRenderer(Locale l)
    {
        // Each key must exist in the bundle, because ResourceBundle.getString throws
        // MissingResourceException otherwise and construction fails.
        res = ResourceBundle.getBundle("com.torberel.wcm.app.xfbuilder.client.Res", l);
        rwd = res.getString("xmsg_access_fullaccess");
        rw = res.getString("xmsg_access_readwrite");
        ro = res.getString("xmsg_access_readonly");
        wo = res.getString("xmsg_access_writeonly");
        d = res.getString("xmsg_access_delete");
        n = res.getString("xmsg_access_noaccess");
    }
    
    public int getMaxWidth()
    {
        FontRenderContext ctx = new FontRenderContext(
                null, // transform not required
                true, // antialiasing
                true // fractional metrics
        );
        
        // get font from defaults, if not explicitly set
        Font f = getFont();
        // Falls back to the look-and-feel table font when no font is set yet, since the renderer
        // may be measured before it is placed in a table.
        if(f == null) f = UIManager.getFont("Table.font");
        
        // maximum (+ "safety") of all strings
        int w = 10 + (int)f.getStringBounds(rwd, ctx).getWidth();
        // Each width adds 10 pixels of margin to the label's measured bounds, and the largest of
        // the six widths is returned.
        int max = w;
        w = 10 + (int)f.getStringBounds(rw, ctx).getWidth();
        if(w > max) max = w;
        w = 10 + (int)f.getStringBounds(ro, ctx).getWidth();
        if(w > max) max = w;
        w = 10 + (int)f.getStringBounds(wo, ctx).getWidth();
        if(w > max) max = w;
        w = 10 + (int)f.getStringBounds(d, ctx).getWidth();
        if(w > max) max = w;
        w = 10 + (int)f.getStringBounds(n, ctx).getWidth();
        if(w > max) max = w;
        
        return max;
    }
    
    public Component getTableCellRendererComponent(JTable table,
        Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus,
                row, column);
        // The rules are tested from most rights to fewest, and the first match wins. So "rd" shows
        // the read-only label, "wd" shows the write-only label, only "d" shows the delete label,
        // and an unknown ACL leaves the cell blank.
        Project p = (Project)value;
        
        // assemble all rights
        
        if(p.isAccessUnknown()) setText(null);
        else if(p.isFullAccessible()) setText(rwd);
        else if(p.isReadable() && p.isWritable()) setText(rw);
        else if(p.isReadable()) setText(ro);
        else if(p.isWritable()) setText(wo);
        else if(p.isDeletable()) setText(d);
        else setText(n);
        
        return this;
    }
}
