/*
 * Shows a form's item hierarchy as a Swing tree and keeps it in step with the FormManager that
 * every handler delegates to. Tree selection events become removeSelectedItem and addSelectedItem
 * calls on the manager, followed by a choice of selection mode and a scroll. Tab, right-click,
 * Shift+F10 and the context-menu key move between items or open a FormItem's own context menu.
 * Drops of XNode data bind the item under the cursor to a schemaRef or propertyRef path. Focus
 * traversal places the tree after the form view and before the info pane.
 */
package com.torberel.wcm.app.xfbuilder.client.form;

import com.torberel.wcm.app.xfbuilder.client.data.GenericDataObject;
import com.torberel.wcm.app.xfbuilder.client.data.XNode;
import com.torberel.wcm.app.xfbuilder.client.focus.XFFocusTraversable;
import com.torberel.wcm.app.xfbuilder.client.form.item.FormItem;
import com.torberel.wcm.app.xfbuilder.util.Category;
import com.torberel.wcm.app.xfbuilder.util.Global;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.accessibility.AccessibleContext;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

public class FormModelTree extends JTree implements DropTargetListener, MouseInputListener, XFFocusTraversable
{
    /**
     * Assigned in both constructors before init() runs, because init() and the listeners it
     * installs all read it.
     */
    private FormManager theFormManager;
    protected static Category logCat = Global.getLog("com.torberel.wcm.app.xfbuilder.client.form.FormModelTree");
    /**
     * Created in init() with this tree as both the drop component and the listener; only drop()
     * does any work.
     */
    DropTarget dropTarget = null;

    /**
     * Set true just before the selection listener calls the manager and set false after the final
     * scroll.
     */
    public boolean firing = false;

    public FormModelTree(FormManager m, FormItem it)
    {
        super(it);
        theFormManager = m;
        init();
    }


    /**
     * Uses JTree's no-argument constructor, so the tree shows JTree's built-in sample model until
     * a model is set.
     */
    public FormModelTree(FormManager m)
    {
        theFormManager = m;
        init();
    }

    private void init()
    {
        addKeyListener(new KeyFocusListener(theFormManager));
        addMouseListener(this);
        addTreeSelectionListener(new TreeSelectionListener()
            {
                public void valueChanged(TreeSelectionEvent e)
                {
                    // While the manager's propagatingToTree flag is set, the event is ignored
                    // entirely and none of the manager calls below run.
                    if (!theFormManager.propagatingToTree) {
                        firing = true;
                        Vector adders = new Vector();
                        Vector removers = new Vector();
                        TreePath cpath;
                        TreePath[] paths = e.getPaths();
                        cpath = null;
                        // getPaths holds every path whose state changed, and isAddedPath sorts
                        // each one into adders or removers; for example, clicking B while A is
                        // selected yields A as a remover and B as an adder.
                        for (int i = 0; i < paths.length; i++) {
                            cpath = paths[i];
                            if ((cpath != null) && (cpath.getLastPathComponent() != null)) {
                                if (e.isAddedPath(cpath))
                                    adders.add(cpath.getLastPathComponent());
                                else
                                    removers.add(cpath.getLastPathComponent());
                            }
                        }
                        // Removals run before additions. In the A-to-B example the manager drops A
                        // and then adds B, leaving one selected item, so single-selection mode is
                        // chosen below.
                        for (int i = 0; i < removers.size(); i++)
                            theFormManager.removeSelectedItem((FormItem)removers.get(i));
                        for (int i = 0; i < adders.size(); i++)
                            theFormManager.addSelectedItem((FormItem)adders.get(i));
                        // The mode depends on the manager's full selection after the updates, not
                        // on this event alone: adding C with Ctrl to a selected B gives two items,
                        // which turns selection mode on.
                        if (theFormManager.getSelectedItems().size() > 1) {
                            theFormManager.setSelectionMode(true);
                        }
                        else {
                            theFormManager.setSelectionMode(false);
                        }
                        theFormManager.scrollToSelectionVisible();
                        firing = false;
                    }
                }
            });
        // setCellRenderer sits inside the try block. If any icon lookup throws, the renderer is
        // never installed and the tree keeps its previous renderer; the failure is only logged.
        DefaultTreeCellRenderer tr = new FormItemTreeCellRenderer();
        try {
            tr.setClosedIcon(new ImageIcon(theFormManager.getEditorManager().
                getLocalResourceHandler().getResource(
                "icons/nodeclose.gif")));
            tr.setOpenIcon(new ImageIcon(theFormManager.getEditorManager().
                getLocalResourceHandler().getResource(
                "icons/nodeopen.gif")));
            tr.setLeafIcon(new ImageIcon(theFormManager.getEditorManager().
                getLocalResourceHandler().getResource(
                "icons/node.gif")));
            setCellRenderer(tr);
        }
        catch (Exception ex) {
            logCat.error("Unable to set icons for tree: " + ex.getMessage());
        }

        dropTarget = new DropTarget(this, this);
        //context menu action
        Action lis = new ContextMenuAction(this);
        // Shift+F10 and the context-menu key both map to the same action. The ancestor input map
        // makes them fire when the tree or a component inside it has focus.
        KeyStroke key = KeyStroke.getKeyStroke(KeyEvent.VK_F10, KeyEvent.SHIFT_MASK);
        KeyStroke keyContext = KeyStroke.getKeyStroke(KeyEvent.VK_CONTEXT_MENU, 0);
        InputMap im = getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        im.put(key, "contextmenu");
        im.put(keyContext, "contextmenu");
        getActionMap().put("contextmenu", lis);
    }

    /**
     * for traversing the items with Tab and Shift-Tab
     */
    private class KeyFocusListener extends KeyAdapter
    {
        private FormManager mFormManager = null;

        public KeyFocusListener(FormManager formManager)
        {
            mFormManager = formManager;
        }

        /**
         * Only Tab is handled. The next or previous item comes from the form model's level order,
         * and the event is consumed only when an item was selected; otherwise Tab is left alone.
         */
        public void keyPressed(KeyEvent e)
        {
            switch (e.getKeyCode()) {

            case KeyEvent.VK_TAB:
                FormItem it = mFormManager.getSelectedItem();
                if (it != null) {
                    if (e.isShiftDown())
                        mFormManager.setSelectedItem(mFormManager.getFormModel().getPreviousInLevelOrder(it), true, false);
                    else
                        mFormManager.setSelectedItem(mFormManager.getFormModel().getNextInLevelOrder(it), true, false);
                    e.consume();
                }
                break;
            default:
            }
        }
    }//end KeyFocusListener

    /**
     * This Action displays the context menu of the selected tree node
     * this can happen via the context menu key or shift+F10 on the keyboard
     */
    private class ContextMenuAction extends AbstractAction
    {
        FormModelTree mModelTree = null;

        public ContextMenuAction(FormModelTree modelTree)
        {
            mModelTree = modelTree;
        }

        public void actionPerformed(ActionEvent e)
        {
            // The menu opens 20 pixels right of the selected node's bounds and 1 pixel below its
            // bottom edge; bounds of (40, 60, 100, 18) place it at (60, 79).
            TreePath selPath = mModelTree.getSelectionPath();
            if (selPath != null) {
                Rectangle rect = mModelTree.getPathBounds(selPath);
                if (selPath != null) {
                    Object it = selPath.getLastPathComponent();
                    if (it instanceof FormItem) {
                        ((FormItem)it).setContextMenuLocation(0, 0);
                        ((FormItem)it).getContextMenu().show(mModelTree,
                            rect.x + 20, rect.y + rect.height + 1);
                    }
                }
            }
        }
    }


    public void mousePressed(MouseEvent me)
    {
        // Only a press on an unfocused tree is handled here. It takes focus and selects the path
        // under the cursor, and a press on empty space passes null, which clears the selection.
        if (!hasFocus()) {
            grabFocus();
            TreePath path = getPathForLocation(me.getX(), me.getY());
            setSelectionPath(path);
        }
    }

    public void mouseReleased(MouseEvent me)
    {
        // The menu opens on release of the right button. Holding Ctrl or Shift keeps the existing
        // selection, so a menu can be opened over a multi-selection.
        if (SwingUtilities.isRightMouseButton(me)) {

            TreePath path = getPathForLocation(me.getX(), me.getY());
            if (path != null) {
                Object it = path.getLastPathComponent();
                if (it instanceof FormItem) {
                    if (!me.isControlDown() && !me.isShiftDown())
                        theFormManager.setSelectedItem((FormItem)it);
                    ((FormItem)it).setContextMenuLocation(0, 0);
                    ((FormItem)it).getContextMenu().show(this, me.getX(),
                        me.getY());
                }
            }
        }
    }

    /**
     * Exceptions thrown while painting are swallowed and logged at debug level, so that frame is
     * simply not drawn.
     */
    public void paint(Graphics g)
    {
        try {
            super.paint(g);
        }
        catch (Exception ex) {
            logCat.debug("Tree is changing structure, unable to update now.");
        }
    }

    /**
     * The selection is saved before the UI delegate is replaced and restored afterwards. If
     * super.updateUI throws, the restore is skipped and only a debug message is logged.
     */
    public void updateUI()
    {
        try {
            TreePath[] tps = getSelectionPaths();
            super.updateUI();
            setSelectionPaths(tps);
        }
        catch (Exception ex) {
            logCat.debug("Update of FormModelTreeUI not possible while the tree structure is changing.");
        }
    }

    public void mouseClicked(MouseEvent me)
    {

    }

    public void mouseEntered(MouseEvent me)
    {

    }

    public void mouseExited(MouseEvent me)
    {

    }

    public void mouseMoved(MouseEvent e)
    {

    }

    public void mouseDragged(MouseEvent e)
    {

    }

    /**
     * The target is the FormItem under the drop point. Only the first object of the XNode transfer
     * array is used; its tree path is routed by prefix, so "/DataSchema/order/id" goes to
     * schemaRef and any other non-empty path goes to propertyRef. Either is set only if the item
     * has that property.
     */
    public void drop(DropTargetDropEvent de)
    {
        FormItem it = null;
        TreePath path = getPathForLocation(de.getLocation().x, de.getLocation().y);
        if (path != null) {
            Object o = path.getLastPathComponent();
            if (o instanceof FormItem)
                it = (FormItem)o;
        }
        if (it != null) {
            Transferable transferable = de.getTransferable();
            if (transferable.isDataFlavorSupported(XNode.XFlavor)) {
                try {
                    GenericDataObject dataObj = (GenericDataObject)((Object[])transferable.
                        getTransferData(XNode.XFlavor))[0];
                    String s = dataObj.getTreePath();
                    if (s != null && s.length() > 0) {
                        if (s.startsWith("/DataSchema")) {
                            if (it.hasProperty("schemaRef")) {
                                theFormManager.setPropertyWithTransaction(it,
                                    "schemaRef", s);
                            }
                        }
                        else {
                            if (it.hasProperty("propertyRef")) {
                                theFormManager.setPropertyWithTransaction(it,
                                    "propertyRef", s);
                            }
                        }
                    }
                    // Reached even when the path was null or empty or the property was missing, so
                    // such drops are still accepted as a move.
                    de.acceptDrop(DnDConstants.ACTION_MOVE);
                }
                catch (Exception ex) {
                    logCat.error("Could not connect DataObject");
                }
            }
        }
    }

    /**
     * The drag-feedback callbacks are empty, so no drag is accepted or rejected before the drop.
     */
    public void dragExit(DropTargetEvent de)
    {
    }

    public void dropActionChanged(DropTargetEvent de)
    {
    }

    public void dropActionChanged(DropTargetDragEvent de)
    {
    }

    public void dragOver(DropTargetDragEvent de)
    {
    }

    public void dragEnter(DropTargetDragEvent de)
    {
    }

    /**
     * Reports that the tree manages its own focus, which fits KeyFocusListener handling Tab
     * itself.
     */
    public boolean isManagingFocus()
    {
        return true;
    }

    /**
     * Together with previousFocusTraversable, this sets the traversal order: form view, then this
     * tree, then the info pane.
     */
    public XFFocusTraversable nextFocusTraversable()
    {
        return theFormManager.getInfoPane();
    }

    public XFFocusTraversable previousFocusTraversable()
    {
        return theFormManager.getFormView();
    }

    /**
     * Returns true whether or not the focus request actually succeeds.
     */
    public boolean requestXFFocus()
    {
        requestFocus();
        return true;
    }

    
    /**
     * The TreeCellRenderer used is a DefaultTreeCellRenderer.
     * Getting the AccessibleContext directly has no effect
     * as the DefaultTreeCellRenderer returns always itself as the Context.
     * As a workaround we remember the last value and use it in the
     * getAccessibleContext() method
     *
     */
    private static class FormItemTreeCellRenderer extends DefaultTreeCellRenderer
    {
        /**
         * The renderer is one shared component reused for every row, so this holds the value of
         * the most recently rendered cell.
         */
        private Object value; // used for AccessibleContext
        
        @Override
        public Component getTreeCellRendererComponent(
                                            JTree tree,
                                            Object value,
                                            boolean sel,
                                            boolean expanded,
                                            boolean leaf,
                                            int row,
                                            boolean hasFocus) {
            
            this.value = value;
            return super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        }
        
        @Override
        public AccessibleContext getAccessibleContext() {
            // FormItem values supply their own accessible context; any other value falls back to
            // the renderer's default.
            if (value instanceof FormItem)
                return ((FormItem)value).getAccessibleContext();            
            return super.getAccessibleContext();            
        }
    }
    
}//end FormModelTree
