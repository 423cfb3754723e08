/*
 * Shows data objects in a Swing tree that is both a drag source and a drop target. A custom
 * renderer picks each row's text and icon from the node's position, subtree and type. When a drag
 * gesture is recognized, the selected paths are put in tree order and filtered into the static
 * `selected` list. The drag cursor comes from the mouse modifiers and a form-level default action.
 * A drop inside the same top-level branch is handed to the data manager as an undoable move, and
 * `doMoveNode` performs the model change itself. `selected`, `dndModifiers`, `dndDefaultAction`
 * and `res` are static, so every tree instance shares them.
 */
package com.torberel.wcm.app.xfbuilder.client.data;

import com.torberel.wcm.app.xfbuilder.client.EditorManager;
import com.torberel.wcm.app.xfbuilder.client.XFormsBuilder;
import com.torberel.wcm.app.xfbuilder.client.form.item.FormItem;
import com.torberel.wcm.app.xfbuilder.client.util.TabTree;
import com.torberel.wcm.app.xfbuilder.client.util.XFCursors;
import com.torberel.wcm.app.xfbuilder.client.util.XFDomHelperClient;
import com.torberel.wcm.app.xfbuilder.client.util.XFDragGestureRecognizer;
import com.torberel.wcm.app.xfbuilder.client.util.XList;
import com.torberel.wcm.app.xfbuilder.client.util.dialog.XFDialog;
import com.torberel.wcm.app.xfbuilder.util.Category;
import com.torberel.wcm.app.xfbuilder.util.XFResourceException;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.TooManyListenersException;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.undo.UndoableEdit;

public class XTree extends TabTree implements DropTargetListener,DragSourceListener,DragGestureListener
  {
    private static Category log = Category.getInstance(XTree.class.getName());

    /**
     * The four default drag actions. `dragGestureRecognized` picks one from the form property
     * below, and `getDndCursor` turns it into a cursor when no modifier key forces a choice.
     */
    public static final int DND_ACTION_LABEL        = 1;
    public static final int DND_ACTION_LABELREF     = 2;
    public static final int DND_ACTION_LABELCONTROL = 3;
    public static final int DND_ACTION_CONTROL      = 4;

    /**
     * Name of the property read from the form model's root group, followed by its recognised
     * values; each value is matched with an exact, case-sensitive `equals`.
     */
    private static final String PROPERTY_DND                  = "dragdrop";
    private static final String PROPERTY_DND_LABEL            = "Label";
    private static final String PROPERTY_DND_LABELREF         = "Label with reference";
    private static final String PROPERTY_DND_LABEL_AND_CONTROL= "Label and Control";
    private static final String PROPERTY_DND_CONTROL          = "Control";


    /**
     * Supplies the editor manager (locale, icons, form model), receives undoable edit events and
     * is marked changed after a move.
     */
    private DataManager theDataManager;
    /**
     * Static, and reassigned by every constructor, so all trees use the bundle of the locale of
     * the most recently constructed one.
     */
    static ResourceBundle res;

    DropTarget dropTarget = null;
    DragSource dragSource = null;

    // shared by all tree instances
    private static int dndModifiers;
    /**
     * Starts as `DND_ACTION_LABEL`; each accepted drag gesture may overwrite it, and an
     * unrecognised property value leaves the previous drag's action in place.
     */
    private static int dndDefaultAction = DND_ACTION_LABEL;

    // inner class that consumes MousePressed events on a JTree when Ctrl is
    // pressed, or when Shift is not pressed and the press occurs on an
    // already selected path
    private static class MouseEventConsumer extends MouseAdapter {
      /**
       * A Ctrl press is always consumed. A plain press is consumed only when it lands on a row
       * that is already selected, so a multi-row selection is not collapsed before a drag starts.
       * Shift presses always pass through.
       */
      public void mousePressed(MouseEvent e) {
        if (!e.isShiftDown()) {
          if (e.isControlDown()) {
            e.consume();
          } else {
            // shift is not down; check if event occurs on a selected path
            // in that case: consume event
            JTree tree=(JTree)e.getSource();
            // Off any row this path is null, which the selection model reports as not selected, so
            // such presses are not consumed.
            TreePath path = tree.getPathForLocation(e.getX(), e.getY());
            if (tree.isPathSelected(path)) {
              e.consume();
            }
          }
        }
      }
    }

    /**
     * Non-static because it reads `theDataManager`, so the constructors must assign that field
     * before creating the renderer. Each plain icon is used for an expanded row and its `Col`
     * partner for a collapsed one.
     */
    class MyRenderer extends DefaultTreeCellRenderer {
      ImageIcon  schemaIcon;
      ImageIcon  schemaIconCol;
      ImageIcon  propertiesIcon;
      ImageIcon  propertiesIconCol;
      ImageIcon  propertiesGroupIcon;
      ImageIcon  propertiesGroupIconCol;
      ImageIcon  namespacesIcon;
      ImageIcon  namespacesIconCol;
      ImageIcon  nodeLeafIcon;
      ImageIcon  nodeOpenIcon;
      ImageIcon  nodeCloseIcon;
      ImageIcon  propertyIcon;
      ImageIcon  propertyROIcon;
      ImageIcon  propertyValueListIcon;

      public MyRenderer() {
        EditorManager theEditorManager=theDataManager.getEditorManager();
        // All icons load in one try block. If one resource fails, it and every icon after it stay
        // null, and rows needing them are drawn without an icon.
        try {
          schemaIcon          = new ImageIcon(theEditorManager.getLocalResourceHandler().getResource("icons/schemaNode.gif"));
          schemaIconCol       = new ImageIcon(theEditorManager.getLocalResourceHandler().getResource("icons/schemaNodeCol.gif"));
          propertiesIcon      = new ImageIcon(theEditorManager.getLocalResourceHandler().getResource("icons/propertiesNode.gif"));
          propertiesIconCol   = new ImageIcon(theEditorManager.getLocalResourceHandler().getResource("icons/propertiesNodeCol.gif"));
          propertiesGroupIcon    = new ImageIcon(theEditorManager.getLocalResourceHandler().getResource("icons/propertiesGroupNode.gif"));
          propertiesGroupIconCol = new ImageIcon(theEditorManager.getLocalResourceHandler().getResource("icons/propertiesGroupNodeCol.gif"));
          namespacesIcon      = new ImageIcon(theEditorManager.getLocalResourceHandler().getResource("icons/namespacesNode.gif"));
          namespacesIconCol   = new ImageIcon(theEditorManager.getLocalResourceHandler().getResource("icons/namespacesNodeCol.gif"));
          nodeCloseIcon      = new ImageIcon(theEditorManager.getLocalResourceHandler().getResource("icons/nodeclose.gif"));
          nodeOpenIcon       = new ImageIcon(theEditorManager.getLocalResourceHandler().getResource("icons/nodeopen.gif"));
          nodeLeafIcon       = new ImageIcon(theEditorManager.getLocalResourceHandler().getResource("icons/node.gif"));
          propertyIcon       = new ImageIcon(theEditorManager.getLocalResourceHandler().getResource("icons/property.gif"));
          propertyROIcon     = new ImageIcon(theEditorManager.getLocalResourceHandler().getResource("icons/propertyRO.gif"));
          propertyValueListIcon = new ImageIcon(theEditorManager.getLocalResourceHandler().getResource("icons/propertyValueList.gif"));
        } catch (XFResourceException e)  {
          log.error("Unable to set TreeCellRenderer: "+e.getMessage());
        }
      }
      public Component getTreeCellRendererComponent(
            JTree tree,
            Object value,
            boolean sel,
            boolean expanded,
            boolean leaf,
            int row,
            boolean hasFocus)     {
          // Lets the default renderer set colours and selection state first; only the text and
          // icon are replaced below.
          super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
          MutableTreeNode rootNode=(MutableTreeNode)tree.getModel().getRoot();
          DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;
          try{
            // Rows whose node is not a `GenericDataObject` fail this cast and fall into the
            // `ClassCastException` branch, keeping whatever the default renderer produced.
            setText(((GenericDataObject)node).getDisplayName());

            // The root is hidden, so its direct children act as top-level groups: the property
            // tree, the namespace tree, or any other subtree shown as a schema.
            if (node.getParent()==rootNode) {
              if (((GenericDataObject)node).getSubTree()=="propertytree") {
                if (expanded) {
                  setIcon(propertiesIcon);
                }    else {
                  setIcon(propertiesIconCol);
                }
              } else if (((GenericDataObject)node).getSubTree()=="namespacetree") {
                if (expanded) {
                  setIcon(namespacesIcon);
                }    else {
                  setIcon(namespacesIconCol);
                }
              } else {
                if (expanded) {
                  setIcon(schemaIcon);
                } else {
                  setIcon(schemaIconCol);
                }
              }
            } else {
              // properties group
              if (((GenericDataObject)node).getNodeType()==AbstractDataObject.PROPERTYGROUP){
                if (expanded) {
                  setIcon(propertiesGroupIcon);
                }    else {
                  setIcon(propertiesGroupIconCol);
                }
              } else {
                // For property-tree leaves a value list takes precedence over read-only. A
                // read-only property with a value list therefore gets the value-list icon.
                if (leaf){
                  if (((GenericDataObject)node).getSubTree()=="propertytree"){
                      if (((GenericDataObject)node).hasValueList()) {
                          setIcon(propertyValueListIcon);
                      } else
                      // read only icons
                      if(((GenericDataObject)node).isReadOnly())
                          setIcon(propertyROIcon);
                      else
                          setIcon(propertyIcon);
                  } else  {
                      setIcon(nodeLeafIcon);
                  }
                } else if (expanded){
                    setIcon(nodeOpenIcon);
                } else {
                    setIcon(nodeCloseIcon);
                }
              }
            }
            return this;
          } catch (ClassCastException e){
            return this;
          } catch (Exception e){
             log.warn("Exception in TreeCellRenderer", e);
             return this;
          }
      }
    }

    /**
     * `initConsumer` runs first so the consumer precedes the default mouse listeners. The data
     * manager is stored before the renderer is built because the renderer reads it.
     */
    public XTree (DataManager dataManager) {
        initConsumer();
        theDataManager = dataManager;
        res=ResourceBundle.getBundle("com.torberel.wcm.app.xfbuilder.client.Res",theDataManager.getEditorManager().getUserLocale());

        // Setup DND
        dropTarget = new DropTarget(this, this);

        dragSource = new DragSource();
        // Drags may start as copy, move or link. The recognizer also keeps the initial modifiers
        // that `dragGestureRecognized` reads back.
        new XFDragGestureRecognizer (dragSource, this, DnDConstants.ACTION_COPY_OR_MOVE | DnDConstants.ACTION_LINK, this);

        this.setCellRenderer(new MyRenderer());
        // Hiding the root makes its children appear as top-level rows, which the renderer and the
        // drop checks both rely on.
        this.setRootVisible(false);
    }

  public XTree (DataManager dataManager,DefaultTreeModel treemodel ) {
    super(treemodel);
    initConsumer();
    theDataManager = dataManager;
    res=ResourceBundle.getBundle("com.torberel.wcm.app.xfbuilder.client.Res",theDataManager.getEditorManager().getUserLocale());

    // Setup DND
    try  {
      // The target is created without a listener and this tree is added afterwards.
      // `addDropTargetListener` allows a single listener and throws `TooManyListenersException`
      // otherwise, and that case is ignored here.
      dropTarget = new DropTarget(this, null);
      dropTarget.addDropTargetListener(this);

      dragSource = new DragSource();
      new XFDragGestureRecognizer (dragSource, this, DnDConstants.ACTION_COPY_OR_MOVE | DnDConstants.ACTION_LINK ,this);
    }
    catch(TooManyListenersException e)
    {
    }

    // The model was passed to `super` before the `renameListener` field was initialised, so the
    // rename listener is attached here.
    treemodel.addTreeModelListener(renameListener);

  }

  /**
   * Example: with default listeners L1 and L2 installed, the order becomes consumer, L1, L2, so
   * the consumer sees each press first and can mark it consumed.
   */
  private void initConsumer() {
    // remove all mouseListeners installed on this component "by Java",
    // then install a custom listener to eat mouse presses if the
    // path was already selected (see inner class) and reinstall the others
    EventListener[]listeners = getListeners(MouseListener.class);
    for (int i=0; i<listeners.length; i++) removeMouseListener((MouseListener)listeners[i]);
    MouseListener mouseConsumer = new MouseEventConsumer();
    addMouseListener(mouseConsumer);
    for (int i=0; i<listeners.length; i++) addMouseListener((MouseListener)listeners[i]);
  }

    /** DragEnter event (a DragSource dragging has entered the DropTarget). */
    public void dragEnter(DropTargetDragEvent event) {
      // Every entering drag is offered a move, whatever flavours it carries; the real checks
      // happen in `drop`.
      event.acceptDrag(DnDConstants.ACTION_MOVE);
    }

    /** DragExit event (a DragSource dragging has left the DropTarget). */
    public void dragExit(DropTargetEvent event) {
    } // do nothing

    /** DragOver event (a DragSource dragging has moved over the DropTarget). */
    public void dragOver(DropTargetDragEvent event) {
    } // do nothing


  /** Accept drop (Data received). */
  public void drop1(DropTargetDropEvent event)
    { Transferable transferable = event.getTransferable();
      // Accepts a move only for string data; it neither reads the data nor calls `dropComplete`.
      if (transferable.isDataFlavorSupported(DataFlavor.stringFlavor))
      { try
          { // Accept drop
            event.acceptDrop(DnDConstants.ACTION_MOVE);
          }
        catch (Exception e)
          {
            log.error("Drop Error: "+e.getMessage());
          }
      }
    }

  /** Accept drop (Data received). */
  public void drop(DropTargetDropEvent event) {

    try {
      Transferable transferable = event.getTransferable();

      // Only the first transferred element is considered as the dragged node, even when several
      // were selected.
      if (transferable.isDataFlavorSupported(XNode.XFlavor)) {
        Object selected[] = (Object[])transferable.getTransferData(XNode.XFlavor);
        // is dragnode actually GenericObject?
        XNode xn = (XNode)selected[0];
        if (xn instanceof GenericDataObject) {
            GenericDataObject gdo = (GenericDataObject)xn;
            //dropTarget is droplocation
            TreePath dropPath = getPathForLocation(event.getLocation().x, event.getLocation().y);
            if (dropPath!=null && dropPath.getLastPathComponent() instanceof GenericDataObject) {
                GenericDataObject dropObj=(GenericDataObject)dropPath.getLastPathComponent();

                // move Operation is only allowed when drop path is in same subtree (if path component 1 is same) and the drop
                // target is not a descendant of the dragged object
                TreeNode[] path=gdo.getPath();
                // The drop row must share the dragged node's top-level group (component 1 under
                // the hidden root). It must not be the dragged node or one of its descendants, and
                // it must lie at least three levels deep. Example: root/schema/A/B (count 4)
                // qualifies; root/schema/A (count 3) does not.
                if (dropPath.getPathComponent(1)==path[1] && !gdo.isNodeDescendant(dropObj) && dropPath.getPathCount()>3) {
                    // PROPERTY nodes must also share path component 2 with the drop row, so they
                    // can only move among nodes under the same second-level ancestor.
                    if (gdo.getNodeType()!=AbstractDataObject.PROPERTY || dropPath.getPathComponent(2)==path[2])    {  // PROPERTY requires same parents
                        DefaultTreeModel tm = (DefaultTreeModel)getModel();

                        // The new parent is the drop row's parent, and the index is the drop row's
                        // position, so the node is placed before the row it was dropped on.
                        XNode parent = (XNode)dropObj.getParent();

                        if (!parent.childExists(xn)) {    // doesn't contain child object
                            int idx=tm.getIndexOfChild(parent, dropObj);
                            // No model change happens here: the move is wrapped as an undoable
                            // edit and passed to the data manager through an event.
                            UndoableEdit action = new GenericDataObject.MoveNodeAction(this,gdo,parent,idx);
                            theDataManager.fireUndoableEditEvent(new UndoableEditEvent(event.getSource(), action));
                        }
                        else {
                            // The error dialog shows when `childExists` reports the dragged node
                            // already under the target parent; no move is queued.
                            XFDialog.showMessageDialog(XFormsBuilder.getInstance().editorFrame,res.getString("xtit_error"),res.getString("xmsg_node_exists"),0);
                        }
                    }
                }
            }
        }
      }
      // Accepting or rejecting depends only on whether the transferable offers the node flavor,
      // not on whether a move was queued above.
      if (transferable.isDataFlavorSupported(XNode.XFlavor)) {
        // A drop carrying the node flavour is reported complete even when the checks above queued
        // no move.
        event.acceptDrop(DnDConstants.ACTION_MOVE);
        event.dropComplete(true);
      }
      else {
        event.rejectDrop();
      }

    }catch(IOException exception) {

        // Read or flavour failures are printed, logged and rejected; no move is queued in either
        // case.
        exception.printStackTrace(); log.error("Exception: "+exception.getMessage());event.rejectDrop();
    } catch(UnsupportedFlavorException ufException ) {
        ufException.printStackTrace(); log.error("Exception: "+ufException.getMessage());event.rejectDrop();
    }
}

    /** DropActionChanged event (a DragSource changed the drop action). */
    public void dropActionChanged(DropTargetDragEvent event) {
    }

    /**
     * Shared drag list set in `dragGestureRecognized` and cleared in `dragDropEnd`. `getSelection`
     * therefore needs a drag in progress, since it clones this list.
     */
    private static XList selected = null;

    // returns a copy of the current drag selection
    public static XList getSelection() {
      return (XList)selected.clone();
    }



    /** DragGestureRecognized event. */
    public void dragGestureRecognized(DragGestureEvent event) {
      // Selected paths are sorted by their preorder position in the current model, so the list
      // follows the visual order and not the click order.
      if (!isSelectionEmpty()) {
          TreePath paths[]    = getSelectionPaths();
          // Order nodes in graph order
          Arrays.sort(paths, new NodeOrderComparator(getModel()));

          selected = new XList();
          GenericDataObject cobj = null;

          // collect nodes of draggable types
          for (int i=0; i<paths.length; i++) {
            cobj = (GenericDataObject)(XNode)paths[i].getLastPathComponent();
            // Only nodes of these four types are collected; other selected nodes are left out
            // of the drag without notice.
            if (cobj.getNodeType() == AbstractDataObject.PROPERTY ||
                cobj.getNodeType() == AbstractDataObject.SIMPLE ||
                cobj.getNodeType() == AbstractDataObject.COMPLEX ||
                cobj.getNodeType() == AbstractDataObject.UNKNOWN) {


              selected.add(cobj);
            }
          }

          // One non-leaf node or one node of data type "sequence" among the collected nodes
          // cancels the whole drag. Example: selecting two simple leaves and one complex parent
          // starts no drag.
          if (selected.size() > 0 ) {
            boolean canDrag = true;
            Iterator it = selected.iterator();
            while (it.hasNext() && canDrag ){
              XNode node =(XNode)it.next();
              if (!node.isLeaf()) {
                  canDrag = false;
              }
              // Objects of dataType "sequence" are not allowed to drag/drop
              if (node instanceof GenericDataObject && "sequence".equalsIgnoreCase(((GenericDataObject)node).getDataType())) {
                      canDrag = false;
              }
            }

            if ( canDrag ) {
              // take the initial modifiers from the gesture recognizer
              XFDragGestureRecognizer dgr = (XFDragGestureRecognizer) event.getSourceAsDragGestureRecognizer();
              // The cast assumes the gesture came from the `XFDragGestureRecognizer` installed in
              // the constructor.
              dndModifiers = dgr.getInitModifiers();

              // check formProperty for DND default action (available in FormModel's RootGroup)
              String selectionProperty = null;
              // Reads the form's default drag action. A missing property or the "Label" value
              // gives `DND_ACTION_LABEL`.
              FormItem rootItem = theDataManager.getEditorManager().getEditorModel().getFormManager().getFormModel().getRootGroup();
              if (rootItem.hasProperty(PROPERTY_DND))  selectionProperty=rootItem.getProperty(PROPERTY_DND).getStringValue();
              if (selectionProperty==null || selectionProperty.equals(PROPERTY_DND_LABEL))          dndDefaultAction = DND_ACTION_LABEL;
              else
              if (selectionProperty.equals(PROPERTY_DND_LABELREF))         dndDefaultAction = DND_ACTION_LABELREF;
              else
              if (selectionProperty.equals(PROPERTY_DND_LABEL_AND_CONTROL))dndDefaultAction = DND_ACTION_LABELCONTROL;
              else
              if (selectionProperty.equals(PROPERTY_DND_CONTROL))          dndDefaultAction = DND_ACTION_CONTROL;

              // set drag icon based on default action and "force" modifiers
              // now startDrag
              Cursor cursor = getDndCursor(dndModifiers, dndDefaultAction);
              try {
                // The `XList` itself is handed to the drag source as the transferable. A drag that
                // cannot start quietly does nothing.
                dragSource.startDrag(event, cursor, selected, this);
              } catch(InvalidDnDOperationException ide) {
              }
            }
          }
        }
    }

    // some methods of SourceListener
    public void dragDropEnd(DragSourceDropEvent event)      {
        // clear selection when the drag ends
        selected = null;
    }
    public void dragEnter(DragSourceDragEvent event)        { }
    public void dragExit(DragSourceEvent event) { }
    public void dragOver(DragSourceDragEvent event) { }

    /** DropActionChanged event (drop action changed); updates the drag cursor. */
    public void dropActionChanged(DragSourceDragEvent event){
      // Tracks modifier changes during the drag so the cursor follows them. Example: pressing
      // Shift mid-drag switches a plain left drag to the label-and-control cursor.
      dndModifiers = event.getGestureModifiers();

      event.getDragSourceContext().setCursor(
              getDndCursor(dndModifiers, dndDefaultAction));
    }

    // override JTree setModel to install renameListener
    public void setModel(TreeModel treemodel) {
      // Keeps the rename listener attached whenever the model is swapped through `setModel`.
      super.setModel(treemodel);
      treemodel.addTreeModelListener(renameListener);
    }

  // listen to model changes caused by renaming a node in the Tree;
  // the old name is restored if the new name already exists under
  // rootNode or is not a valid node name
  public RenameListener renameListener = new RenameListener();

  /**
   * A rename reverts only if the new text differs from `oldVal`. Example: renaming "A" to "B" when
   * `rootNode` already has a child matching it, or when `checkNodeName` rejects "B", sets the user
   * object back to "A". The public fields must be filled before an edit fires this listener.
   */
  public class RenameListener implements TreeModelListener {
    public String oldVal;
    public XNode rootNode;
    public XNode editedNode;

    public void treeNodesChanged(TreeModelEvent e) {
        if (!editedNode.toString().equals(oldVal)){
            if (rootNode.childExists(editedNode) ||  !XFDomHelperClient.getInstance().checkNodeName(editedNode.toString()) ){
                editedNode.setUserObject(oldVal);
            }
        }
    }
    public void treeNodesInserted(TreeModelEvent e) { }

    public void treeNodesRemoved(TreeModelEvent e) { }

    public void treeStructureChanged(TreeModelEvent e) { }
  }

  // inner class to sort XNodes in same order as they appear in the visual
  // tree - used to order selected paths in "graph" order
   class NodeOrderComparator implements Comparator {
    /**
     * Maps each node to its preorder index, built once when the comparator is made; it does not
     * follow later model changes.
     */
    HashMap indexMap;

    /**
     * Construct the comparator from a tree
     * indexing is done
     */
    public NodeOrderComparator(TreeModel tree) {
      initMap((DefaultMutableTreeNode)tree.getRoot());
    }

    /**
     * Construct the comparator from a tree with given top level
     * indexing is done
     */
    public NodeOrderComparator(DefaultMutableTreeNode root) {
      initMap(root);
    }

    /**
     * Example: a root with children X and Y, where X has child Z, gives root 0, X 1, Z 2, Y 3.
     */
    private void initMap(DefaultMutableTreeNode root) {
      indexMap = new HashMap();
      Enumeration preorder = root.preorderEnumeration();
      int count = 0;
      while (preorder.hasMoreElements())
        indexMap.put(preorder.nextElement(),new Integer(count++));
    }

    public int compare(Object o1, Object o2) {
      Object n1 = ((TreePath)o1).getLastPathComponent();
      Object n2 = ((TreePath)o2).getLastPathComponent();

      Integer v1 = (Integer)indexMap.get(n1);
      Integer v2 = (Integer)indexMap.get(n2);

      // A negative result means the first path comes earlier in preorder. A node missing from the
      // map yields `Integer.MIN_VALUE` whatever the other node is.
      if (v1!=null && v2!=null) return v1.intValue()-v2.intValue();
      else return Integer.MIN_VALUE;
    }
  }

  /**
   * Do actual move (undoable operation)
   */
  public void doMoveNode(GenericDataObject node, XNode parent, int newidx)  {

    ((DefaultTreeModel) getModel()).removeNodeFromParent(node);
    ((DefaultTreeModel) getModel()).insertNodeInto(node, parent, newidx);

    // The node has just been removed and reinserted, so `newidx` counts positions after the
    // removal. Example: children [A,B,C] with A moved to 2 become [B,C] and then [B,C,A]. Marking
    // the data manager changed flags unsaved edits.
    theDataManager.setChanged();

    // Selects the moved node at its new path so it stays highlighted after the move.
    setSelectionPath( new TreePath(node.getPath()));

    repaint();
  }

  public DataManager getDataManager() {
      return theDataManager;
  }

  /**
   * Returns the modifiers of the latest drag gesture or drop-action change, shared by all trees.
   */
  public static int getDndModifiers() {
      return dndModifiers;
  }

  /**
   * A left drag with Ctrl and Shift shows label-with-reference, with Ctrl alone control, and with
   * Shift alone label-and-control. A left drag with no keys follows the default action. A
   * right-button drag shows the choose cursor, and any other button gets the standard move cursor.
   */
  private static Cursor getDndCursor(int modifiers, int defaultAction) {
    Cursor cursor = null;
    if ((modifiers & InputEvent.BUTTON1_MASK) != 0) {
      // left button drag
      if ((modifiers & InputEvent.CTRL_MASK) != 0) {
        // Ctrl held
        if ((modifiers & InputEvent.SHIFT_MASK) != 0) {
          // Ctrl and Shift held
          cursor = XFCursors.getCursor("dnd_labelRef");
        } else {
          cursor = XFCursors.getCursor("dnd_control");
        }
      } else if ((modifiers & InputEvent.SHIFT_MASK) != 0 ) {
          cursor = XFCursors.getCursor("dnd_labelControl");
      } else {
          // default mode
          switch ( defaultAction ) {
            case DND_ACTION_LABEL:
                    cursor = XFCursors.getCursor("dnd_label");
                    break;
            case DND_ACTION_LABELREF:
                    cursor = XFCursors.getCursor("dnd_labelRef");
                    break;
            case DND_ACTION_LABELCONTROL:
                    cursor = XFCursors.getCursor("dnd_labelControl");
                    break;
            case DND_ACTION_CONTROL:
                    cursor = XFCursors.getCursor("dnd_control");
                    break;
            default:
                    cursor = DragSource.DefaultMoveDrop;
          }
        }
      } else if((modifiers & InputEvent.BUTTON3_MASK) != 0) {
        // right button: choose action
        cursor = XFCursors.getCursor("dnd_choose");
      } else {
        cursor = DragSource.DefaultMoveDrop;
      }
    return cursor;
  }


}
