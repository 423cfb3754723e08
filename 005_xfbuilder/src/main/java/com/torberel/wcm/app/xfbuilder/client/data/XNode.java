/*
 * A Swing tree node whose user object is its name. It has helpers that check for sibling-name
 * clashes among its children, and it acts as its own Transferable for drag and drop, offering its
 * name as plain text or the node itself under the custom XFlavor.
 */
package com.torberel.wcm.app.xfbuilder.client.data;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.Enumeration;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

public class XNode extends DefaultMutableTreeNode implements Transferable {

    /**
     * Null when the node is built by a constructor that takes no manager.
     */
    protected DataManager dataManager;

    public XNode(DataManager m) {
        super();
        this.dataManager = m;
    }

    public XNode(String name) {
        this((DataManager) null, name);
    }

    public XNode() {
        this((DataManager) null);
    }

    public XNode(DataManager m, String name) {
        super(name);
        this.dataManager = m;
    }

    /**
     * Looks for another child with the same name as the given node and skips that node by
     * identity, so a node that is already a child does not match itself. All children must be
     * XNode instances and the user objects must be Strings.
     */
    public boolean childExists(XNode node) {
        String name = (String) node.getUserObject();
        for (Enumeration c = this.children(); c.hasMoreElements();) {
            XNode nextNode = (XNode) c.nextElement();
            if (node == nextNode) {
                continue;
            }
            if (name.equals(nextNode.getUserObject())) {
                return true;
            }
        }
        return false;
    }

    public boolean childExists(String name) {
        return childExists(name, null);
    }

    /**
     * The child identical to comp is excluded from the match; a null comp excludes nothing.
     */
    public boolean childExists(String name, MutableTreeNode comp) {
        for (Enumeration c = this.children(); c.hasMoreElements();) {
            XNode nextNode = (XNode) c.nextElement();
            if (name.equals(nextNode.getUserObject())) {
                if (nextNode != comp) {
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * data flavors for the dnd
     *
     */
    public static DataFlavor XFlavor = null;


    static {
        try{
            // The flavor's representation class is Object and its display name is "XNode". If
            // construction fails, XFlavor stays null.
            XFlavor = new DataFlavor(Class.forName("java.lang.Object"),"XNode");
        }catch(Exception  e){
            System.out.println("Failed to init /");
        }
    }
    /*
     * (non-Javadoc)
     * @see java.awt.datatransfer.Transferable#getTransferDataFlavors()
     */
    public DataFlavor[] getTransferDataFlavors() {

        return new DataFlavor[]{ DataFlavor.stringFlavor, XFlavor};
    }

    /*
     * (non-Javadoc)
     * @see java.awt.datatransfer.Transferable#isDataFlavorSupported(java.awt.datatransfer.DataFlavor)
     */
    public boolean isDataFlavorSupported(DataFlavor flavor) {

        // Compares by identity, so only the shared stringFlavor instance and this XFlavor instance
        // are accepted, not equal copies.
        if (flavor == DataFlavor.stringFlavor)
            return true;
        else if (flavor == XFlavor)
            return true;

        return false;
    }

    /*
     * (non-Javadoc)
     * @see java.awt.datatransfer.Transferable#getTransferData(java.awt.datatransfer.DataFlavor)
     */
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        // The string flavor yields the node's name, while XFlavor hands back this very node and
        // not a copy.
        if (flavor == DataFlavor.stringFlavor)
            return (String)getUserObject();
        else if (flavor == XFlavor)
            return this;
        throw new UnsupportedFlavorException(flavor);
    }
}
