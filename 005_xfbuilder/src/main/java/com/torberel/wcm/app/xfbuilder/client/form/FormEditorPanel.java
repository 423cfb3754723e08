/*
 * Serves as the editing canvas for one container form item. It draws a dot grid and optional
 * helper lines, inserts new items on clicks and drops, and turns its children into markup. Drops
 * from the data tree create labels, controls or label-control pairs bound to data objects. Which
 * of these is created depends on the drag's mouse modifiers, the root item's drag-and-drop
 * property or a popup menu, and the three insert runnables all end with insertItems, checkInsert,
 * snapToGrid and selection of the new items. The serializers sweep the child bounds to find row
 * and column lines, place each child in a cell with row and column spans, and recurse into nested
 * group panels. The form manager holds most shared state, and setFormItem has to be called before
 * clicks, drops, loading or serialization, which all read the panel's item.
 */
package com.torberel.wcm.app.xfbuilder.client.form;

import com.torberel.wcm.app.xfbuilder.client.data.GenericDataObject;
import com.torberel.wcm.app.xfbuilder.client.data.XTree;
import com.torberel.wcm.app.xfbuilder.client.form.item.FormItem;
import com.torberel.wcm.app.xfbuilder.client.form.item.XFGroup;
import com.torberel.wcm.app.xfbuilder.client.form.item.XFGrouping;
import com.torberel.wcm.app.xfbuilder.client.form.item.XFImage;
import com.torberel.wcm.app.xfbuilder.client.form.item.property.Property;
import com.torberel.wcm.app.xfbuilder.client.form.item.view.FormItemDropTarget;
import com.torberel.wcm.app.xfbuilder.client.form.item.view.FormItemLayout;
import com.torberel.wcm.app.xfbuilder.client.form.item.view.FormItemView;
import com.torberel.wcm.app.xfbuilder.client.form.item.view.defview.ViewUtils;
import com.torberel.wcm.app.xfbuilder.client.lookandfeel.XFLafHighContrast;
import com.torberel.wcm.app.xfbuilder.client.undo.XFUndoableEdit;
import com.torberel.wcm.app.xfbuilder.client.util.XList;
import com.torberel.wcm.app.xfbuilder.util.Category;
import com.torberel.wcm.app.xfbuilder.util.Global;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.UndoableEditEvent;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Acts both as the Swing component of a form item's view and as its own mouse and drop listener,
 * so input events on the empty grid area reach the methods below directly.
 */
public class FormEditorPanel extends JPanel implements DropTargetListener, MouseListener, FormItemView {

  /**
   * Key of the root item property that decides what a plain left-button drop of data objects
   * creates; the four values below are matched with equals, so case and spelling must agree
   * exactly.
   */
  private static final String PROPERTY_DND = "dragdrop";

  /**
   * With no property, or with this value, plain labels without a data reference are inserted; a
   * value other than these four inserts nothing.
   */
  private static final String PROPERTY_DND_LABEL = "Label";
  private static final String PROPERTY_DND_LABELREF = "Label with reference";
  private static final String PROPERTY_DND_LABEL_AND_CONTROL = "Label and Control";
  private static final String PROPERTY_DND_CONTROL = "Control";

  /**
   * Locale-specific texts for the drop context menu, loaded once in the constructor for the
   * editor's user locale.
   */
  private ResourceBundle res;
  /**
   * Coordinator shared with the rest of the editor: insertion, selection, grid and dot steps, undo
   * events and the wait-cursor state all go through it.
   */
  private FormManager theFormManager;
	protected Category logCat = Global.getLog(this);
  /**
   * Colour of the grid dots and of the top and leading edge lines drawn in paintComponent.
   */
  Color gridColor = Color.lightGray;
  public static final Color gridBackGroundColor = Color.white;

  /**
   * The container item whose children this panel shows; it stays null until setFormItem, and
   * drops, clicks, loading and serialization dereference it.
   */
  private FormItem theItem=null;
  /**
   * Cached grid image sized to the panel; paintComponent rebuilds it only when it is missing or
   * the panel size has changed.
   */
  private BufferedImage buffImg;

  protected DropTarget dropTarget;
  private DndContextMenu dndContextMenu;
  /**
   * Rubber-band selection, drawn by paint after the children so it stays on top.
   */
  protected SelectionRectangle selectionRect;
  /**
   * Rectangle handed to ViewUtils on each getItemBounds call and replaced by its result.
   */
  private Rectangle bounds;

  /**
   * Sets up layout, listeners, drop target and selection rectangle; the item itself is attached
   * later with setFormItem.
   */
  public FormEditorPanel(FormManager formManager){
		this.theFormManager=formManager;
		this.res=ResourceBundle.getBundle("com.torberel.wcm.app.xfbuilder.client.Res",
			formManager.getEditorManager().getUserLocale());
		this.setBackground(gridBackGroundColor);
		this.setLayout(new FormItemLayout());
		this.addMouseListener(this);
		// The panel passes itself as component, drop listener and view, so drag events reach
		// dragEnter, dragOver and drop below.
		this.dropTarget = new FormItemDropTarget(this,this,this);
		this.setGridVisible(this.theFormManager.getGridsVisible());
		this.setDoubleBuffered(true);
                this.selectionRect = new SelectionRectangle(formManager);
                this.selectionRect.register(this);
                // Built lazily by getDndContextMenu, because its constructor reads getFormItem(),
                // which is still null at this point.
                dndContextMenu = null;
        }


	public void mousePressed(MouseEvent me){
	}
	/**
	 * Passes the flag on to nested group panels and repaints. Whether the grid is shown depends on
	 * the form manager's getGridsVisible, which paintComponent reads, not on this argument.
	 */
	public void setGridVisible(boolean visible){
		for(int i=0;i<this.getComponents().length;i++){
			if(this.getComponent(i) instanceof FormEditorPanel)
				((FormEditorPanel)this.getComponent(i)).setGridVisible(visible);
		}
		this.repaint();
	}
  /**
   * Must be called before the panel handles clicks, drops, load or serialization, all of which use
   * this item.
   */
  public void setFormItem(FormItem it){
		this.theItem=it;
	}
  public void mouseReleased(MouseEvent me){
	}

  /**
   * A left click with an item chosen in the item bar inserts that item into this panel's container
   * at the click point and selects it; a click with no chosen item does nothing.
   */
  public void mouseClicked(MouseEvent me){
    if(SwingUtilities.isLeftMouseButton(me)){
      FormItem it = this.theFormManager.getItemBar().getSelectedItem(true);
      if(it!=null){
        if(logCat.beDebug())logCat.debug("adding item inside grid at ("+me.getX()+", "+me.getY()+")");
        // Offsets are zeroed so moveItemBy positions the item at the click point without carrying
        // over earlier drag offsets.
        it.xoffset=0;
        it.yoffset=0;
        it.insertxoffset=0;
        it.insertyoffset=0;
        // Clearing the selection first keeps the old selection out of the insertion and snap
        // steps.
        this.theFormManager.setSelectedItem(null);
        boolean ltr = this.getComponentOrientation().isLeftToRight();
        // In right-to-left orientation x is measured from the right edge: a click at x 100 in a
        // 400 pixel wide panel gives 300.
        int x = ltr ? me.getX() : this.getWidth()-me.getX();
        it.getView().moveItemBy(x,me.getY());

        java.util.Vector v =new java.util.Vector();
        v.add(it);


        // insertItems returns the undo edit for the insertion, or null; the form class change that
        // checkInsert may report is attached to that edit, so one undo reverts both.
        XFUndoableEdit udi = this.theFormManager.insertItems(this.theFormManager.getFormModel(),this.getFormItem(), v,true);
        FormItem.ChangeFormClassAction udfc = this.getFormItem().checkInsert( (FormItem[]) v.toArray(new FormItem[0]));
        if (udfc != null) {
          if( udi != null) udi.addImpl(udfc);
          else //no edit is pending, so the form class change is fired separately
            this.theFormManager.fireUndoableEditHappened(new UndoableEditEvent(this, udfc));
        }

        // Snapping after insertion aligns the item with the grid, so its final position can differ
        // from the click point.
        this.theFormManager.snapToGrid(v,false);


        this.theFormManager.setSelectedItem(it,true);
      }
    }
  }
	public void mouseEntered(MouseEvent me){
	}
	public void mouseExited(MouseEvent me){
	}
	/**
	 * Releases the item, logger and drop target and detaches the panel; afterwards theItem and
	 * logCat are null, so the panel is not meant to take further events.
	 */
	public void destroy(){
		this.theItem=null;
		this.logCat=null;
		dropTarget = null;
		if(this.getParent() != null)
			this.getParent().remove(this);
	}

  // finds the root panel - i.e., the one belonging to the Form object or the highest form panel
  // if the panel has no formitem as parent
  private FormEditorPanel findRootPanel() {
    FormEditorPanel ret = this;
    FormItem it = this.getFormItem();
    // Walks the parent chain to the top and keeps the outermost ancestor whose view is a form
    // panel; if no ancestor has one, the panel itself is returned.
    while (it != null) {
      if (it.getView() instanceof FormEditorPanel)
        ret = (FormEditorPanel) it.getView();
      it = (FormItem) it.getParent();
    }
    return ret;
  }

  /**
   * Handles three kinds of drop, tested in this order: moved form items, plain text, and a list of
   * data objects from the data tree.
   */
  public void drop(DropTargetDropEvent event) {
    Transferable transferable = event.getTransferable();
    FormItem it = null;
    boolean dropOk = true;
    // Form items were already repositioned live by dragEnter and dragOver, so this branch only
    // snaps the selection to the grid, refreshes the selection and traversal order, and lets the
    // selected item resize its parent.
    if( transferable.isDataFlavorSupported(it.formItemFlavor)) {
      event.acceptDrop(DnDConstants.ACTION_MOVE);
      Vector items = new Vector();
      items.addAll(theFormManager.getSelectedItems());
      theFormManager.snapToGrid( items,false);
      theFormManager.setSelectedItem(theFormManager.getSelectedItem());
      theFormManager.getFormModel().updateLevelOrderTraversal();

      // The parent resize produces its own undo edit, fired separately from the move.
      if (theFormManager.getSelectedItem() != null) { //try autoresize
        XFUndoableEdit edit1 = theFormManager.getSelectedItem().autoResizeParent();
        if (edit1 != null) {
          theFormManager.fireUndoableEditHappened(new UndoableEditEvent(theFormManager, edit1));
        }
      }
    }
    else if(transferable.isDataFlavorSupported(DataFlavor.stringFlavor)){
      // Dropped text becomes a new XFLabel with the text as caption in this panel's container; the
      // label is not moved to the drop point and keeps its default position.
      try {
        //insert the dropped text as label
        event.acceptDrop(DnDConstants.ACTION_COPY);
        String s = (String)transferable.getTransferData(DataFlavor.stringFlavor);
        it = this.theFormManager.getEditorManager().getFormItemFactory().createFormItem(theFormManager.getEditorManager(),"XFLabel");
        it.createDefaultChildren();
        it.setProperty("caption",s, true);
				Vector v =new Vector();
				v.add(it);
				this.theFormManager.insertItems(this.theFormManager.getFormModel(),this.getFormItem(),v,true);
				this.theFormManager.snapToGrid(v,false);
        this.theFormManager.setSelectedItem(it);
        this.theFormManager.getFormModel().updateLevelOrderTraversal();
      }
      catch ( Exception ex) {
        // Any failure in reading the text or creating the label is logged and reported to the drag
        // source as a failed drop.
        dropOk = false;
        logCat.error("invalid Drag & Drop operation: " + ex);
      }
    }
    else if( transferable.isDataFlavorSupported(XList.ListFlavor)) {
      // The kind of item created depends on the modifiers XTree recorded for the drag. Left button
      // with Ctrl and Shift gives labels with data references, Ctrl alone gives controls, and
      // Shift alone gives label and control pairs. The left button alone follows the root item's
      // dragdrop property, and the right button opens the full context menu.
      try {
        //insert data objects; the modifiers of the drag decide what is created
        theFormManager.setSelectedItem(null);
        FormEditorPanel root = this.findRootPanel();
        FormItem rootItem = root.getFormItem();
        int modifiers = XTree.getDndModifiers();
        int showMenu = -1; //-1 = no menu, 0 = full context menu, 1 = control menu, 2 = label and control menu

        // Bit tests against the InputEvent masks; BUTTON1 with both CTRL and SHIFT set is checked
        // before Ctrl alone, so it takes the labels-with-reference path.
        if( (modifiers & InputEvent.BUTTON1_MASK) != 0) {
          if( (modifiers & InputEvent.CTRL_MASK) != 0) {
            if( (modifiers & InputEvent.SHIFT_MASK) != 0) {
              // The editor view's cursor is saved so the finally block can restore it even if the
              // insertion throws.
              Cursor old = this.theFormManager.getEditorManager().getEditorView().getCursor();
              XList list = (XList) XTree.getSelection().clone();
              // The drop x is mirrored in right-to-left panels in the same way as in mouseClicked.
              int x = this.getComponentOrientation().isLeftToRight() ? event.getLocation().x
                        : this.getWidth()- event.getLocation().x;
              Runnable ins= new InsertLabelThread(list,x, event.getLocation().y,this.theItem,true);
              // SwingUtilities.invokeAndWait throws an Error when called on the event dispatch
              // thread, so the runnable is run directly there and handed to invokeAndWait from any
              // other thread.
              if (SwingUtilities.isEventDispatchThread()){
                this.theFormManager.getEditorManager().getEditorView().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                this.theFormManager.setDndCreating(true);
                try {ins.run();} finally{
                  this.theFormManager.getEditorManager().getEditorView().setCursor(old);
                  this.theFormManager.setDndCreating(false);
                }
              }
              else{
                // The wait cursor and the form manager's creating flag are set around the
                // insertion and reset in finally, so a failing insert does not leave them set.
                this.theFormManager.getEditorManager().getEditorView().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                this.theFormManager.setDndCreating(true);
                try{ javax.swing.SwingUtilities.invokeAndWait(ins);} finally{
                  this.theFormManager.getEditorManager().getEditorView().setCursor(old);
                  this.theFormManager.setDndCreating(false);
                }
              }

            }else{
              Cursor old = this.theFormManager.getEditorManager().getEditorView().getCursor();
              XList list = (XList) XTree.getSelection().clone();
              // The item bar's selected class is reduced to its simple name for the permission
              // check: pkg.Foo becomes Foo, and a name without a dot stays as it is.
              String clName = this.theFormManager.getItemBar().getSelectedClass().getName();
              if(clName != null ) {
                int idx =  clName.lastIndexOf('.');
                if(idx > 0) clName = clName.substring(idx + 1);
              }
              // If the form manager does not allow this class for the dragged data, nothing is
              // inserted, and showMenu 1 lets the control popup offer a class instead.
              if (this.theFormManager.isItemClassAllowed(list, clName)) {
                int x = this.getComponentOrientation().isLeftToRight() ? event.getLocation().x
                            : this.getWidth()- event.getLocation().x;
                Runnable ins= new InsertItemThread(list,x, event.getLocation().y,theItem,null);
                if (SwingUtilities.isEventDispatchThread()){
                  this.theFormManager.getEditorManager().getEditorView().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                  this.theFormManager.setDndCreating(true);
                  try {ins.run();} finally{
                    this.theFormManager.getEditorManager().getEditorView().setCursor(old);
                    this.theFormManager.setDndCreating(false);
                  }
                }
                else{
                  this.theFormManager.getEditorManager().getEditorView().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                  this.theFormManager.setDndCreating(true);
                  try{ javax.swing.SwingUtilities.invokeAndWait(ins);} finally{
                    this.theFormManager.getEditorManager().getEditorView().setCursor(old);
                    this.theFormManager.setDndCreating(false);
                  }
                }
              }
              else showMenu = 1;
            }
          }else if( (modifiers & InputEvent.SHIFT_MASK) != 0) {
            Cursor old = this.theFormManager.getEditorManager().getEditorView().getCursor();
            XList list = (XList) XTree.getSelection().clone();
            String clName = this.theFormManager.getItemBar().getSelectedClass().getName();
            if(clName != null ) {
              int idx =  clName.lastIndexOf('.');
              if(idx > 0) clName = clName.substring(idx + 1);
            }
            // When the selected class is not allowed, showMenu 2 falls back to the
            // label-and-control popup.
            if (this.theFormManager.isItemClassAllowed(list, clName)) {
              int x = this.getComponentOrientation().isLeftToRight() ? event.getLocation().x
                      : this.getWidth()- event.getLocation().x;
              // Each data object becomes a label followed on the same row by a control of the
              // selected class.
              Runnable ins= new InsertLabelAndItemThread(
                      list,x, event.getLocation().y,theItem,null);
              if (SwingUtilities.isEventDispatchThread()){
                this.theFormManager.getEditorManager().getEditorView().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                this.theFormManager.setDndCreating(true);
                try {ins.run();} finally{
                  this.theFormManager.getEditorManager().getEditorView().setCursor(old);
                  this.theFormManager.setDndCreating(false);
                }
              }
              else{
                this.theFormManager.getEditorManager().getEditorView().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                this.theFormManager.setDndCreating(true);
                try{ javax.swing.SwingUtilities.invokeAndWait(ins);} finally{
                  this.theFormManager.getEditorManager().getEditorView().setCursor(old);
                  this.theFormManager.setDndCreating(false);
                }
              }
            }
            else showMenu = 2;
          }else {
            String selectionProperty = null;
            Cursor old = this.theFormManager.getEditorManager().getEditorView().getCursor();
            //the drag & drop mode is taken from the root item
            if (rootItem.hasProperty(PROPERTY_DND)) {
              // The mode is read from the root panel's item, so nested groups follow the setting
              // of the outermost form.
              selectionProperty = rootItem.getProperty(PROPERTY_DND).getStringValue();
            }
            // A null property or the plain Label value falls through to the final branch, which
            // inserts labels without references.
            if (selectionProperty != null && !selectionProperty.equals(PROPERTY_DND_LABEL)) {
              if (selectionProperty.equals(PROPERTY_DND_LABELREF)) {
                XList list = (XList) XTree.getSelection().clone();
                int x = this.getComponentOrientation().isLeftToRight() ? event.getLocation().x
                        : this.getWidth() - event.getLocation().x;
                Runnable ins = new InsertLabelThread(list, x, event.getLocation().y, theItem, true);
                this.theFormManager.getEditorManager().getEditorView().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                this.theFormManager.setDndCreating(true);
                try {
                  ins.run();
                } finally {
                  this.theFormManager.getEditorManager().getEditorView().setCursor(old);
                  this.theFormManager.setDndCreating(false);
                }
              }
              else if (selectionProperty.equals(PROPERTY_DND_LABEL_AND_CONTROL)) {
                // Same permission check as for the Shift drag; a refused class opens the
                // label-and-control popup.
                XList list = (XList) XTree.getSelection().clone();
                String clName = this.theFormManager.getItemBar().getSelectedClass().getName();
                if(clName != null ) {
                  int idx =  clName.lastIndexOf('.');
                  if(idx > 0) clName = clName.substring(idx + 1);
                }
                if (this.theFormManager.isItemClassAllowed(list, clName)) {
                  int x = this.getComponentOrientation().isLeftToRight() ? event.getLocation().x
                          : this.getWidth() - event.getLocation().x;
                  Runnable ins = new InsertLabelAndItemThread(list, x, event.getLocation().y, theItem, null);

                this.theFormManager.getEditorManager().getEditorView().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                this.theFormManager.setDndCreating(true);
                try {
                  ins.run();
                } finally {
                  this.theFormManager.getEditorManager().getEditorView().setCursor(old);
                  this.theFormManager.setDndCreating(false);
                }
                }
            else showMenu = 2;
              }
              else if (selectionProperty.equals(PROPERTY_DND_CONTROL)) {
                // Same permission check as for the Ctrl drag; a refused class opens the control
                // popup.
                XList list = (XList) XTree.getSelection().clone();
                String clName = this.theFormManager.getItemBar().getSelectedClass().getName();
                if(clName != null ) {
                  int idx =  clName.lastIndexOf('.');
                  if(idx > 0) clName = clName.substring(idx + 1);
                }
                if (this.theFormManager.isItemClassAllowed(list, clName)) {
                  int x = this.getComponentOrientation().isLeftToRight() ? event.getLocation().x
                          : this.getWidth() - event.getLocation().x;
                  Runnable ins = new InsertItemThread(list, x, event.getLocation().y, theItem, null);
                  this.theFormManager.getEditorManager().getEditorView().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                  this.theFormManager.setDndCreating(true);
                  try {
                    ins.run();
                  } finally {
                    this.theFormManager.getEditorManager().getEditorView().setCursor(old);
                    this.theFormManager.setDndCreating(false);
                  }
                } 
                else showMenu = 1;
              }
            } else { //default: insert plain labels
              // Labels without reference only get the data objects' display names as captions.
              XList list = (XList) XTree.getSelection().clone();
              int x = this.getComponentOrientation().isLeftToRight() ? event.getLocation().x
                      : this.getWidth() - event.getLocation().x;
              Runnable ins = new InsertLabelThread(list, x, event.getLocation().y, theItem, false);
              this.theFormManager.getEditorManager().getEditorView().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
              this.theFormManager.setDndCreating(true);
              try {
                ins.run();
              } finally {
                this.theFormManager.getEditorManager().getEditorView().setCursor(old);
                this.theFormManager.setDndCreating(false);
              }
            }
    }
        }else if(  (modifiers & InputEvent.BUTTON3_MASK) != 0)
            showMenu = 0;

        // For the control and label-and-control menus a trivial choice is skipped: with no enabled
        // class nothing happens and no menu appears, with exactly one the insertion runs with that
        // class, and otherwise the popup is shown. The full menu of case 0 is shown in every case.
        if (showMenu >= 0) {
          // setList enables only the menu entries whose class is allowed for every dragged data
          // type, and the counts below rely on that.
          XList list = (XList) XTree.getSelection().clone();
          getDndContextMenu().setList(list);
          getDndContextMenu().setOffset(event.getLocation());
          boolean done = false;
          if (showMenu == 1) {
            if (getDndContextMenu().getEnabledCountControl() == 0) {
              done = true;
            }
            if (getDndContextMenu().getEnabledCountControl() == 1) {
              Cursor old = this.theFormManager.getEditorManager().getEditorView().getCursor();
              int x = this.getComponentOrientation().isLeftToRight() ? event.getLocation().x
                    : this.getWidth() - event.getLocation().x;
              // The first enabled class is null when the entry for the item bar's selected class
              // is enabled; InsertItemThread then falls back to the item bar class.
              Runnable ins = new InsertItemThread(list, x, event.getLocation().y, theItem, getDndContextMenu().getFirstEnabledClassControl());
              if (SwingUtilities.isEventDispatchThread()) {
                this.theFormManager.getEditorManager().getEditorView().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                this.theFormManager.setDndCreating(true);
                try {
                  ins.run();
                } finally {
                  this.theFormManager.getEditorManager().getEditorView().setCursor(old);
                  this.theFormManager.setDndCreating(false);
                }
              } else {
                this.theFormManager.getEditorManager().getEditorView().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                this.theFormManager.setDndCreating(true);
                try {
                  javax.swing.SwingUtilities.invokeAndWait(ins);
                } finally {
                  this.theFormManager.getEditorManager().getEditorView().setCursor(old);
                  this.theFormManager.setDndCreating(false);
                }
              }
              done = true;
            }
          }
          if (showMenu == 2) {
            if (getDndContextMenu().getEnabledCountLabelAndControl() == 0) {
              done = true;
            }
            if (getDndContextMenu().getEnabledCountLabelAndControl() == 1) {
              Cursor old = this.theFormManager.getEditorManager().getEditorView().getCursor();
              int x = this.getComponentOrientation().isLeftToRight() ? event.getLocation().x
                    : this.getWidth() - event.getLocation().x;
              Runnable ins = new InsertLabelAndItemThread(list, x, event.getLocation().y, theItem, getDndContextMenu().getFirstEnabledClassLabelAndControl());
              if (SwingUtilities.isEventDispatchThread()) {
                this.theFormManager.getEditorManager().getEditorView().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                this.theFormManager.setDndCreating(true);
                try {
                  ins.run();
                } finally {
                  this.theFormManager.getEditorManager().getEditorView().setCursor(old);
                  this.theFormManager.setDndCreating(false);
                }
              } else {
                this.theFormManager.getEditorManager().getEditorView().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                this.theFormManager.setDndCreating(true);
                try {
                  javax.swing.SwingUtilities.invokeAndWait(ins);
                } finally {
                  this.theFormManager.getEditorManager().getEditorView().setCursor(old);
                  this.theFormManager.setDndCreating(false);
                }
              }
              done = true;
            }
          }
          // The popup opens at the raw drop location; its menu actions later insert at the offset
          // stored by setOffset above.
          if (!done)
            getDndContextMenu().getMenu(showMenu).show(this, event.getLocation().x, event.getLocation().y);
        }
      } catch ( Exception e) {
        dropOk = false;
        logCat.error("invalid Drag & Drop operation: " + e);
      }
      }
    // The drop is reported complete for every flavor, as failed when an insert throws, and the
    // model is marked changed.
    event.dropComplete(dropOk);
    theFormManager.getFormModel().setChanged();
    theFormManager.getFormModel().updateLevelOrderTraversal();
    transferable = null;
  }

  /**
   * Runnable that inserts one label per data object into a parent item, stacked downward from the
   * drop point; doRef adds a data reference to each label.
   */
  class InsertLabelThread implements Runnable{
    /**
     * Iterator over the list given at construction, so a runnable can be run only once; a second
     * run finds the iterator exhausted.
     */
    Iterator it;
    int x;
    int y;
    FormItem parent;
    boolean doRef;
    public InsertLabelThread(List list, int x, int y, FormItem parent, boolean doRef){
      this.it = list.iterator();
      this.x = x;
      this.y = y;
      this.parent=parent;
      this.doRef = doRef;
    }
    /**
     * Labels are built first and inserted together, so the batch becomes a single insertion edit
     * and is then snapped and selected as a group.
     */
    public void run(){
      List toInsert=new Vector();
      while(it.hasNext()){
        Object obj = it.next();
          int height = 0;
          FormItem item = FormEditorPanel.this.theFormManager.getEditorManager().getFormItemFactory()
            .createFormItem(FormEditorPanel.this.theFormManager.getEditorManager(),"XFLabel");
          if(item!=null){

            item.createDefaultChildren();
            item.xoffset=0;
            item.yoffset=0;
            item.insertxoffset=0;
            item.insertyoffset=0;

            // The height is read from the new label's defaults and decides the vertical spacing to
            // the next label.
            height=item.getProperty("height").getIntValue();
            item.setProperty("x",new Integer(this.x),false);
            item.setProperty("y",new Integer(y),false);

            //use the display name as caption, also for labels without reference
            GenericDataObject dataObj = (GenericDataObject)obj;
            // Every list element must be a GenericDataObject; the cast is outside the try, so any
            // other element type aborts the run.
            item.setProperty("caption", dataObj.getDisplayName(), true);

            // Without doRef the label is only captioned; with it, the label also listens to the
            // data object and gets a reference to its tree path.
            if (this.doRef) {
              try {
                //set property reference
                String s = dataObj.getTreePath();
                dataObj.addXFObjectConnectionListener(item);
                if (s != null && s.length() > 0) {
                  // A tree path starting with /DataSchema is stored as schemaRef and any other
                  // non-empty path as propertyRef; an empty or null path leaves both unset.
                  if (s.startsWith("/DataSchema"))
                    item.setProperty("schemaRef", s, true);
                else
                  item.setProperty("propertyRef", s, true);
                }
                //apply DnD property changes
                FormEditorPanel.this.theFormManager.applyDnDPropertyChanges(item, dataObj.getDataType());
              } catch (Exception ex) {
                // A failure while connecting is logged, and the label is still inserted, only
                // without a complete reference.
                logCat.error("cannot connect Formitem to Data Object");
              }
            }

            toInsert.add(item);
            // The next label starts one label height plus one grid step below this one: y 40,
            // height 20 and grid step 10 give 70.
            y=item.getProperty("y").getIntValue();
            y+=height+FormEditorPanel.this.theFormManager.getGridStep();
          }
        }
      // The batch goes into the runnable's parent, and the form class change from checkInsert is
      // attached to the insertion edit when there is one.
      XFUndoableEdit udi = FormEditorPanel.this.theFormManager.insertItems(FormEditorPanel.this.theFormManager.getFormModel(),parent,toInsert,true);
      FormItem.ChangeFormClassAction udfc = this.parent.checkInsert( (FormItem[]) toInsert.toArray(new FormItem[0]));
      if (udfc != null) {
        if( udi != null) udi.addImpl(udfc);
        else //no edit is pending, so the form class change is fired separately
          FormEditorPanel.this.theFormManager.fireUndoableEditHappened(new UndoableEditEvent(this, udfc));
      }

      FormEditorPanel.this.theFormManager.snapToGrid(toInsert,false);
      FormEditorPanel.this.theFormManager.setSelectedItems(toInsert);

      // Repaints the parent's view so the new items show at once.
      this.parent.getJCView().repaint();

    }
  }

  /**
   * Runnable that inserts one control per data object in a single column, binding each control to
   * its object; the class comes from className when given, otherwise from the item bar.
   */
  class InsertItemThread implements Runnable{
    Iterator it;
    int x;
    int y;
    FormItem parent;
    private String className;

    public InsertItemThread(List list, int x, int y, FormItem parent, String className) {
      this.it = list.iterator();
      this.x = x;
      this.y = y;
      this.parent = parent;
      this.className = className;
    }
    public void run(){
      // Read once per run, so all objects of one drop get the same item bar class.
      Class itemClass = FormEditorPanel.this.theFormManager.getItemBar().getSelectedClass();
      List toInsert = new java.util.Vector();
      while (it.hasNext()) {
        Object obj = it.next();
          int height = 0;
          FormItem item = null;
          // With neither className nor a selected class in the item bar, no item is created and
          // the object is skipped.
          if(this.className != null){
            item = FormEditorPanel.this.theFormManager.getEditorManager().getFormItemFactory()
                    .createFormItem(FormEditorPanel.this.theFormManager.getEditorManager(), className);
          }else if (itemClass != null){
            item = FormEditorPanel.this.theFormManager.getEditorManager().getFormItemFactory()
                    .createFormItem(FormEditorPanel.this.theFormManager.getEditorManager(), itemClass);
          }
          GenericDataObject dataObj ;
          if(item != null){

            item.createDefaultChildren();
            item.xoffset = 0;
            item.yoffset = 0;
            item.insertxoffset = 0;
            item.insertyoffset = 0;

            item.setProperty("x", new Integer(x), false);
            item.setProperty("y", new Integer(y), false);

            height = item.getProperty("height").getIntValue();

            try {

              //set property reference
              dataObj = (GenericDataObject) obj;
              String s = dataObj.getTreePath();

              dataObj.addXFObjectConnectionListener(item);
              if (s != null && s.length() > 0) {
                // References are written only when the control declares the matching property, so
                // a control without schemaRef or propertyRef stays unbound but still listens to
                // the data object.
                if (s.startsWith("/DataSchema")) {
                  if (item.hasProperty("schemaRef")) {
                    item.setProperty("schemaRef", s, true);
                    // For images, url is set to the name of the reference property, schemaRef or
                    // propertyRef, and not to the path itself.
                    if (item instanceof XFImage) //set linked prop automatically
                      item.setProperty("url", "schemaRef", true);
                }
                }
                else
                if (item.hasProperty("propertyRef")){
                  item.setProperty("propertyRef", s, true);
                  if (item instanceof XFImage) //set linked prop automatically
                    item.setProperty("url", "propertyRef", true);
                }
              }
              //set mandatory from the data object
              if (item.hasProperty("mandatory") && dataObj.isMandatory()) {
                // Mandatory is copied only when the data object requires it; a non-mandatory
                // object leaves the control's own default.
                item.setProperty("mandatory", "true", false);
              }

              //apply DnD property changes
              FormEditorPanel.this.theFormManager.applyDnDPropertyChanges(item, dataObj.getDataType());
            } catch (Exception ex) {
              logCat.error("cannot connect Formitem to Data Object");
            }

            toInsert.add(item);
            // The next row starts one control height plus one grid step lower at the same x: a
            // drop at y 30 with controls 24 high and a grid step of 10 places rows at 30, 64 and
            // 98.
            y += height + FormEditorPanel.this.theFormManager.getGridStep();
          }
      }

      XFUndoableEdit udi = FormEditorPanel.this.theFormManager.insertItems(FormEditorPanel.this.theFormManager.getFormModel(), parent, toInsert, true);

      FormItem.ChangeFormClassAction udfc = this.parent.checkInsert( (FormItem[]) toInsert.toArray(new FormItem[0]));
      if (udfc != null) {
        if( udi != null) udi.addImpl(udfc);
        else //no edit is pending, so the form class change is fired separately
          FormEditorPanel.this.theFormManager.fireUndoableEditHappened(new UndoableEditEvent(this, udfc));
      }

      FormEditorPanel.this.theFormManager.snapToGrid(toInsert, false);
      FormEditorPanel.this.theFormManager.setSelectedItems(toInsert);
      this.parent.getJCView().repaint();
    }
  }

  /**
   * Runnable that, for each data object, inserts a caption label and a bound control on one row,
   * links the label to the control, and stacks the rows downward.
   */
  class InsertLabelAndItemThread implements Runnable{
    Iterator it;
    int x;
    int y;
    FormItem parent;
    private String className;
    public InsertLabelAndItemThread(List list, int x, int y, FormItem parent, String className){
      this.it = list.iterator();
      this.x = x;
      this.y = y;
      this.parent=parent;
      this.className = className;
    }
    public void run(){
      List toInsert = new Vector();
      FormItem label = null;
      Class itemClass = FormEditorPanel.this.theFormManager.getItemBar().getSelectedClass();
      while(it.hasNext()){
        Object obj = it.next();
        // Elements must be DefaultMutableTreeNode instances. Only those that are GenericDataObject
        // get their display name as caption; for any other node the binding cast below fails, and
        // the failure is logged.
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) obj;
        FormItem item = null;
        item = FormEditorPanel.this.theFormManager.getEditorManager().getFormItemFactory()
                .createFormItem(FormEditorPanel.this.theFormManager.getEditorManager(),"XFLabel");
        int height=0;
        // nextx defaults to the drop x, so if no label could be created the control takes the
        // label's place.
        int nextx = x;
        if(item!=null){
          item.createDefaultChildren();
          if (node instanceof GenericDataObject) { //use the display name as caption
            String s = ((GenericDataObject)node).getDisplayName();
            item.setProperty("caption",s , true);
          }
          item.xoffset=0;
          item.yoffset=0;
          item.insertxoffset=0;
          item.insertyoffset=0;
          item.setProperty("x",new Integer(x),false);
          item.setProperty("y",new Integer(y),false);
          toInsert.add(item);
          height=item.getProperty("height").getIntValue();
          // The control starts one grid step right of the label: label x 20 and width 80 with grid
          // step 10 give 110.
          nextx=item.getProperty("x").getIntValue()+item.getProperty("width").getIntValue()
                  +FormEditorPanel.this.theFormManager.getGridStep();
        }

        // label keeps this row's label for the link made at the end of the row, and item is
        // cleared so it can hold the control.
        label=item;
        item = null;
        // An explicit class name from the menu takes precedence over the item bar's selected
        // class.
        if(className != null){
          item = FormEditorPanel.this.theFormManager.getEditorManager().getFormItemFactory()
            .createFormItem(FormEditorPanel.this.theFormManager.getEditorManager(),className);
        }else if (itemClass != null){
          item = FormEditorPanel.this.theFormManager.getEditorManager().getFormItemFactory()
            .createFormItem(FormEditorPanel.this.theFormManager.getEditorManager(), itemClass);
        }
          GenericDataObject dataObj;
          if(item!=null){

            item.createDefaultChildren();
            item.xoffset=0;
            item.insertxoffset=0;
            item.xoffset=0;
            item.yoffset=0;
            item.insertxoffset=0;
            item.insertyoffset=0;
            item.setProperty("x",new Integer(nextx),false);
            item.setProperty("y",new Integer(y),false);

            int newheight=item.getProperty("height").getIntValue();

            try {

              //set property reference
              dataObj = (GenericDataObject) obj;
              String s = dataObj.getTreePath();

              dataObj.addXFObjectConnectionListener(item);
              if (s != null && s.length() > 0) {
                if (s.startsWith("/DataSchema")) {
                  if (item.hasProperty("schemaRef")) {
                    item.setProperty("schemaRef", s, true);
                    if (item instanceof XFImage) //set linked prop automatically
                      item.setProperty("url", "schemaRef", true);
                }
                }
                else
                  if (item.hasProperty("propertyRef")) {
                    item.setProperty("propertyRef", s, true);
                    if (item instanceof XFImage) //set linked prop automatically
                      item.setProperty("url", "propertyRef", true);
                }
              }
              //set mandatory from the data object
              if (item.hasProperty("mandatory") && dataObj.isMandatory()) {
                item.setProperty("mandatory", "true", false);
              }

              //apply DnD property changes
              FormEditorPanel.this.theFormManager.applyDnDPropertyChanges(item, dataObj.getDataType());
            } catch (Exception ex) {
              logCat.error("cannot connect Formitem to Data Object");
            }

            // The row height is the taller of label and control, so the next row starts below
            // both: a label 20 high and a control 30 high with grid step 10 advance y by 40.
            if(newheight > height) height = newheight;
            toInsert.add(item);
            y+=height+FormEditorPanel.this.theFormManager.getGridStep();
          }
        // Only editing controls are linked; the label's linkedControl property receives the
        // control's id.
        if (label != null && item !=null && item.isEditingControl())
            label.setProperty("linkedControl",item.getProperty("id").getStringValue(), true);
      }
      // Labels and controls are in row order, each label before its control, and are inserted,
      // snapped and selected as one batch.
      XFUndoableEdit udi = FormEditorPanel.this.theFormManager.insertItems(FormEditorPanel.this.theFormManager.getFormModel(),parent,toInsert,true);
      FormItem.ChangeFormClassAction udfc = this.parent.checkInsert( (FormItem[]) toInsert.toArray(new FormItem[0]));
      if (udfc != null) {
        if( udi != null) udi.addImpl(udfc);
        else //no edit is pending, so the form class change is fired separately
          FormEditorPanel.this.theFormManager.fireUndoableEditHappened(new UndoableEditEvent(this, udfc));
      }
      FormEditorPanel.this.theFormManager.snapToGrid(toInsert,false);
      FormEditorPanel.this.theFormManager.setSelectedItems(toInsert);
      this.parent.getJCView().repaint();
    }
  }
  /**
   * Entering the panel with a form-item drag either brings in the item being dragged from the item
   * bar or moves the existing selection here.
   */
  public void dragEnter(DropTargetDragEvent dragEvent) {
    if(dragEvent.isDataFlavorSupported(FormItem.formItemFlavor)){
      FormItem it = null;
      // A selected item in the item bar means a new item is being dragged in. It is inserted and
      // selected immediately, so afterwards dragOver moves it like any selected item.
      it = this.theFormManager.getItemBar().getSelectedItem(true);
      if(it!=null){
        //put the new item from the item bar into the form area
        Point p = dragEvent.getLocation();
        Rectangle b = it.getView().getItemBounds();
        //center the item on the drag location
        boolean ltr = this.getComponentOrientation().isLeftToRight();
        // The item is centred on the pointer and clamped at the top-left: the pointer at (100, 50)
        // with a 60 by 20 item gives (70, 40). In a 400 pixel right-to-left panel, x becomes 400
        // minus 100 minus 30, which is 270.
        int x = ltr ? p.x - b.width / 2 : this.getWidth() - p.x - b.width / 2;
        int y = p.y - b.height / 2;
        if(x<0) x  = 0;
        if (y < 0) y = 0;
        it.getView().moveItemBy(x,y);
        FormItem target = getFormItem();
        // Recorded for undo like a click insertion, with any form class change attached to the
        // same edit.
        XFUndoableEdit udi = this.theFormManager.insertItems(this.theFormManager.getFormModel(), target,
                Collections.singletonList(it), true, false);
        FormItem.ChangeFormClassAction udfc = target.checkInsert( new FormItem[] {it});
        if (udfc != null) {
          if( udi != null) udi.addImpl(udfc);
          else //no edit is pending, so the form class change is fired separately
            theFormManager.fireUndoableEditHappened(new UndoableEditEvent(this,udfc));
        }
        this.theFormManager.setSelectedItem(it);
      }
      else {
        // Otherwise the current selection is moved into this panel. The panel's own item is
        // excluded, since moving a container into its own panel would make it its own child.
        it = this.theFormManager.getSelectedItem();
        //only move an item if it's not the panel's own item
        if (it != null && it != getFormItem()) {
          Point p = dragEvent.getLocation();
          Rectangle b =it.getView().getItemBounds();
          int x = p.x - b.width / 2;
          int y = p.y - b.height / 2;
          if(x<0) x  = 0;
          if (y < 0) y = 0;
          this.theFormManager.moveSelectionTo(this,x,y);
        } 
      }
    }
  }
  public void dragExit(DropTargetEvent event) {
  }
  public void dropActionChanged(DropTargetDragEvent dragEvent) {
  }
  /**
   * While the pointer moves, the selection follows it, centred and clamped at zero. When the
   * selected item is this panel's own item, the form manager handles the drag instead.
   */
  public void dragOver(DropTargetDragEvent dragEvent) {
    if(dragEvent.isDataFlavorSupported(FormItem.formItemFlavor)){
      FormItem it = null;
      it = this.theFormManager.getSelectedItem();
      if(it != null){
        if (it.getView() == this) {
          this.theFormManager.dragOver(dragEvent);
        } else {
          Point p = dragEvent.getLocation();
          Rectangle b = it.getView().getItemBounds();
          int x = p.x - b.width / 2;
          int y = p.y - b.height / 2;
          if (x < 0)
            x = 0;
          if (y < 0)
            y = 0;
          this.theFormManager.moveSelectionTo(this, x, y);
        }
      }
    }
  }

  /**
   * Paints in a fixed order: background and grid, optional helper table, border, children, then
   * the selection rectangle on top.
   */
  public void paint(Graphics g) {
    
    paintComponent(g);
    // The inverted low-vision theme uses white on black; every other theme uses black on white.
    if(XFLafHighContrast.SELECTED_THEME == XFLafHighContrast.LOW_VISION_INVERTED){
      setForeground(Color.white);
	    setBackground(Color.black);
    }else{
      setForeground(Color.black);
	    setBackground(Color.white);
    }    
    // Helper lines are drawn only when the form manager's showHelperTable flag is set.
    if(this.theFormManager.showHelperTable)
      paintTable(g);
    super.paintBorder(g);
    super.paintChildren(g);
    this.selectionRect.drawRectangle(g);
  }

  /**
   * Sets the grid step property of this panel's item and repaints the grid.
   */
  public void setGridStep(int gridstep){
    // The grid step is stored only if the item declares a gridstep property; the grid is redrawn
    // in any case, using the form manager's step.
    Property prop = this.getFormItem().getProperty("gridstep");
    if(prop != null)
      this.getFormItem().setProperty("gridstep",new Integer(gridstep),false);
    this.repaintGrid();
  }
  /**
   * This method creates a new buffered image.
   */
  public void createBufferedImage(){
    // Sized to the panel's current size; BufferedImage refuses a zero width or height, so this
    // needs a panel that has been laid out.
    this.buffImg = new BufferedImage(this.getWidth(),
					this.getHeight(),
					BufferedImage.TYPE_INT_ARGB);
  }
  /**
	 * This method repaints the grid.
   */
  public void repaintGrid(){
		// Redraws the dotted grid into a fresh image: dotted vertical lines every grid step with a
		// dot every dot step, then dotted horizontal lines in the same way. With grid step 10 and
		// dot step 2, column lines run at x 0, 10, 20 and onward with dots at y 0, 2, 4 and
		// onward.
		this.createBufferedImage();
		Graphics2D gbi = this.buffImg.createGraphics();
    gbi.setColor(gridColor);
    int cx = 0;
    int cy = 0;
    if(this.getComponentOrientation().isLeftToRight()){
      while(cx < this.getWidth()) {
        while(cy < this.getHeight()) {
          // drawLine with equal end points sets a single pixel.
          gbi.drawLine(cx, cy, cx, cy);
          cy+=this.theFormManager.getDotStep();
        }
        cx+=this.theFormManager.getGridStep();
        cy=0;
      }
    }else{
      // In right-to-left panels the columns start at the right edge and step leftward, so the grid
      // lines up with the leading edge; the horizontal lines are always drawn from the left.
      cx = this.getWidth()-1;
      while(cx >= 0) {
        while(cy < this.getHeight()) {
          gbi.drawLine(cx, cy, cx, cy);
          cy+=this.theFormManager.getDotStep();
        }
        cx-=this.theFormManager.getGridStep();
        cy=0;
      }
    }
    cx=0;
    cy = 0;
    while(cy < this.getHeight()) {
      while(cx < this.getWidth()) {
        gbi.drawLine(cx, cy, cx, cy);
        cx+=this.theFormManager.getDotStep();
      }
      cy+=this.theFormManager.getGridStep();
      cx=0;
    }
	}
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		// The cached grid is rebuilt only when grids are shown and the image is missing or no
		// longer matches the panel size.
		if(this.theFormManager.getGridsVisible()
				&& (this.buffImg==null
				|| this.buffImg.getHeight()!=this.getHeight()
				|| this.buffImg.getWidth()!=this.getWidth())){
			this.repaintGrid();
		}
    if(this.theFormManager.getGridsVisible()){
			((Graphics2D)g).drawImage(this.buffImg,null,0,0);
		}
    // The top edge and the leading edge get a solid line whether or not the grid is visible.
    g.setColor(gridColor);
    g.drawLine(0,0,getWidth(), 0);

    //always draw the line at the leading edge
    if(this.getComponentOrientation().isLeftToRight())
      g.drawLine(0,0,0, getHeight());
    else
      g.drawLine(this.getWidth()-1,0,this.getWidth()-1, this.getHeight());
	}

  /**
   * Draws dashed red guide lines across the whole panel at each y and x where some child's top,
   * bottom, left or right edge lies, checking every pixel row and column against all children.
   */
  protected void paintTable(Graphics g){
    Graphics2D g2d = (Graphics2D)g;
    Stroke defStroke = g2d.getStroke();
//Drawing the helper table
    g2d.setColor(Color.gray);
    // Dashes are 2 pixels on and 2 off; the gray set above is replaced by red before any line is
    // drawn.
    BasicStroke bs = new BasicStroke(1.0f,BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER,2,new float[]{2},0);
    g2d.setStroke(bs);
    g.setColor(Color.red);
    // Scanning starts at 1, so edges at 0 get no guide line; the found flag keeps a line from
    // being drawn twice when several children share an edge.
    int cx = 1;
    int cy = 1;
    int w = this.getWidth();
    int h  = this.getHeight();
    while(cy < h){
      boolean found = false;
      for(int i=0;i<this.getComponentCount() && !found;i++) {
        Component c = this.getComponent(i);
        if(c.getY() == cy || (int)c.getBounds().getMaxY() == cy){
          found=true;
          g.drawLine(0,cy,w,cy);
        }
      }
      cy++;
    }
    while(cx < w){
      boolean found = false;
      for(int i=0;i<this.getComponentCount() && !found;i++) {
        Component c = this.getComponent(i);
        if(c.getX() == cx || (int)c.getBounds().getMaxX() == cx){
          found=true;
          g.drawLine(cx,0,cx,h);
        }
      }
      cx++;
    }
    // Restores the caller's stroke so later painting is not dashed.
    g2d.setStroke(defStroke);
  }
  /**
   * Applies each attribute of the DOM node as a property of the item, keeps the node as the item's
   * DOM representation, and sets the form manager's grid step from the item's gridstep.
   */
  public void load(org.w3c.dom.Node node){
    org.w3c.dom.NamedNodeMap attribs =node.getAttributes();
    for(int i=0;i<attribs.getLength();i++){
      this.theItem.setProperty(attribs.item(i).getNodeName(),attribs.item(i).getNodeValue(),false);
    }
    this.theItem.setDOMRep(node, true);
    // A missing or non-positive gridstep falls back to 10, so a stored value of 0 gives a grid
    // step of 10.
    Property prop = this.getFormItem().getProperty("gridstep");
    if(prop!=null && prop.getIntValue() > 0)
      this.theFormManager.setGridStep(prop.getIntValue());
    else this.theFormManager.setGridStep(10);
  }

  public FormItem getFormItem() {
    return this.theItem;
  }

  /**
   * Flattens the children into the list of items that occupy cells and sets each one's bounds
   * offset by ofsx and ofsy; hidden items and items without a view are left out.
   */
  private Vector getChildComponents(FormItem parent, int ofsx, int ofsy) {
    Vector ret = new Vector();
    for( Iterator it = parent.childIterator(0); it.hasNext(); ) {
      final FormItem ch = (FormItem) it.next();
      if( ch.hasProperty("style") && "hidden".equals( ch.getProperty("style").getStringValue()) )
        continue;
      // A grouping with onecell false gets no cell of its own. Its children are pulled up to this
      // level and shifted by the group's position, so a child at (10, 5) in a group at (100, 50)
      // ends up at (110, 55).
      if( ch instanceof XFGrouping && ch.getProperty("onecell") != null &&
          ch.getProperty("onecell").getStringValue().equalsIgnoreCase("false")) {
        //if a child item is a grouping with flag onecell set to false,
        //we integrate its children and simply add the offset of the group.
        Rectangle r = ch.getView().getItemBounds();
        ret.addAll( getChildComponents( ch, r.x, r.y));
      }
      else {
        if( ch.getView()!=null){
          Rectangle r = ch.getView().getItemBounds();
          r.translate(ofsx, ofsy);
          // The bounds set here are the ones the layout sweep in getFormModelwithLayout reads.
          ch.setBounds(r);
          ret.add(ch);
        }
      }
    }
    return ret;
  }

  /**
   * Collects the item and every descendant whose style is "hidden", depth first, including those
   * inside hidden parents but not those inside visible groups written by their own panel.
   */
  private Vector getHiddenDescendants(Vector dst, FormItem item) {
    if( item.hasProperty("style") && "hidden".equals(item.getProperty("style").getStringValue()) )
      dst.add(item);
    for( Iterator it = item.childIterator(0); it.hasNext(); ) {
      final FormItem ch = (FormItem) it.next();
      // A visible group is passed over unless it is a grouping with onecell false, whose contents
      // getChildComponents writes at this level.
      if( ch instanceof XFGroup
          && !(ch.hasProperty("style") && "hidden".equals(ch.getProperty("style").getStringValue()))
          && !(ch instanceof XFGrouping && ch.getProperty("onecell") != null
               && ch.getProperty("onecell").getStringValue().equalsIgnoreCase("false")) )
        continue;
      getHiddenDescendants(dst, ch);
    }
    return dst;
  }

  /**
   * Uses CRLF line breaks and no slash escaping.
   */
  public String getFormModelWithoutLayout() {
    return getFormModelWithoutLayout("\r\n", "");
  }

  /**
   * Writes the items as XForms markup without a table layout: visible items in child order, nested
   * groups through their own panel, then hidden items, all inside the form wrapper. escapeSlash is
   * inserted between the less-than sign and the slash of each closing tag, so a backslash gives
   * <\/groupbox>.
   */
  public String getFormModelWithoutLayout(String newLine, String escapeSlash) {
    // Leaving resize and selection mode before writing is skipped while the editor is exiting.
    if(!this.theFormManager.onExit){
      this.theFormManager.setResizeMode(false);
      this.theFormManager.setSelectionMode(false);
      this.repaint();
    }
    Vector children = getChildComponents( this.getFormItem(),0,0);
    Vector hiddenChildren = getHiddenDescendants( new Vector(), this.getFormItem());
    StringBuffer out = new StringBuffer();

    for( Iterator it = children.iterator(); it.hasNext(); ) {
      final FormItem it2 = (FormItem)it.next();
      // A nested group returns a complete form wrapper of its own, which is embedded here as it
      // is.
      if(it2 instanceof XFGroup){
        out.append( ((FormEditorPanel)it2.getJCView()).
                getFormModelWithoutLayout(newLine, escapeSlash));
      }else
        out.append( it2.getDOMRepAsAttribString());
    }

    StringBuffer ret = new StringBuffer();
    // Only the root item gets the XML declaration, so nested groups do not repeat it.
    if(this.theItem.isRoot())
      appendXMLHeader(ret, newLine);
    // Hidden items are appended after all visible ones, so their place in the output does not
    // follow the visual order.
    for( Iterator it = hiddenChildren.iterator(); it.hasNext(); ) {
      final FormItem ch = (FormItem)it.next();
      out.append( ch.getDOMRepAsAttribString() );
    }
    appendXFormsString(ret, out.toString(), newLine, escapeSlash);
    return ret.toString();
  }

   public String getFormModelwithLayout(boolean html, boolean oneCell) {
    return getFormModelwithLayout(html, oneCell, "\r\n", "");
  }

  /**
   * Writes the items as a table, as HTML when html is set and otherwise as nested row and column
   * groupbox elements. Row and column lines are found by sweeping the child bounds. Each child is
   * then placed in the cell grid with row and column spans, and nested groups are written
   * recursively into their cells.
   */
  public String getFormModelwithLayout(boolean html, boolean oneCell,
          String newLine, String escapeSlash) {

    if(!this.theFormManager.onExit){
      this.theFormManager.setResizeMode(false);
      this.theFormManager.setSelectionMode(false);
      this.repaint();
    }

    Vector children = getChildComponents(this.getFormItem(),0,0);

    Vector hiddenChildren = null;

    if(!html)
      hiddenChildren = getHiddenDescendants(new Vector(), this.getFormItem());


    //array declaration
    Vector hlines = new Vector();
    Vector vlines = new Vector();

    Iterator childit;
    int cx = 0;
    int cy = 0;
    int w = this.getWidth();
    int h = this.getHeight();


    boolean skipEmptyCols = false;

    // skipEmptyCols affects both sweeps: empty gaps between items are merged into a neighbouring
    // row or column instead of becoming rows or columns of their own.
    if(this.theItem.hasProperty("skipEmptyCols")
            && "true".equals(theItem.getProperty("skipEmptyCols").getStringValue()))
      skipEmptyCols = true;

    // Items whose start edge the sweep has passed but whose end edge it has not yet reached.
    Set openControls = new HashSet();

    // Total size of merged gaps, subtracted from the table size so that percentages refer to
    // occupied space.
    int skippedWidth = 0;
    int skippedHeight = 0;
    int lastLine = 0;

    while (cy <= h) {
      boolean found = false;
      boolean added = false;
      childit = openControls.iterator();
      while(childit.hasNext()){
        final FormItem item = (FormItem)childit.next();
        // End edges are checked before start edges, so an item ending where another starts yields
        // a single line at that y.
        if(item.getBounds().y + item.getBounds().height == cy){
          if(!found){
            hlines.add(new Integer(cy));
            added = true;
            lastLine = cy;
          }
          childit.remove();
          found=true;
        }
      }
      childit = children.iterator();
      while(childit.hasNext()){
        final FormItem item = (FormItem)childit.next();
        if(item.getBounds().y==cy){
          if(!found && (!skipEmptyCols ||
                        hlines.isEmpty() || ! openControls.isEmpty() ) ) {
            hlines.add(new Integer(cy));
            added=true;
            lastLine = cy;
          }
          openControls.add(item);
          found=true;
        }
      }
      // A start edge that did not become a line adds the distance since the last line to the
      // skipped height.
      if(found && !added){
        if(!hlines.isEmpty())
          skippedHeight+= cy - lastLine;
        lastLine = cy;
      }
      cy++;
    }
    // The column sweep applies the same rules along x with left and right edges.
    openControls.clear();
    lastLine = 0;
    while (cx <= w) {
      boolean found = false;
      boolean added = false;
      childit = openControls.iterator();
      while(childit.hasNext()){
        final FormItem item = (FormItem)childit.next();
        if(item.getBounds().x + item.getBounds().width == cx){
          if(!found) {
            vlines.add(new Integer(cx));
            added=true;
            lastLine = cx;
          }
          childit.remove();
          found=true;
        }
      }
      childit = children.iterator();
      while(childit.hasNext()){
        final FormItem item = (FormItem)childit.next();
        if(item.getBounds().x==cx){
          if(!found && (!skipEmptyCols ||
                        vlines.isEmpty() || ! openControls.isEmpty() ) ){
            vlines.add(new Integer(cx));
            added=true;
            lastLine = cx;
          }
          openControls.add(item);
          found=true;
        }
      }
      if(found && !added){
        if(!vlines.isEmpty())
          skippedWidth+= cx - lastLine;
        lastLine = cx;
      }
      cx++;
    }

    Collections.sort(hlines);
    Collections.sort(vlines);

    // Span counters are reset on every child before cells are assigned; lastHitRow -1 matches no
    // row.
    childit = children.iterator();
    while(childit.hasNext()){
      FormItem it = (FormItem)childit.next();
      it.lastHitRow=-1;
      it.rowSpan=0;
      it.colSpan=1;
    }
    //write Content
    StringBuffer out = new StringBuffer();
    // Without column lines nothing is placed in a table, and only the wrapper and any hidden items
    // are written.
    if (vlines.size() > 0) {

      int x1 = ((Integer) vlines.firstElement()).intValue();
      int y1 = ((Integer) hlines.firstElement()).intValue();

      int hlinecounter = 1;
      int vlinecounter = 1;
      int x2 = 0;
      int y2 = 0;
      int twidth, theight;

      // With tableDim rulers the table spans the form's absolute size. Lines at 0 and at absWidth
      // and absHeight are added when missing and skipEmptyCols is off, and percentages are taken
      // of absWidth and absHeight.
      if(this.theItem.hasProperty("tableDim") &&
             "rulers".equals(theItem.getProperty("tableDim").getStringValue()) ){
            Integer absw = new Integer(theItem.getProperty("absWidth").getIntValue());
            Integer absh = new Integer(theItem.getProperty("absHeight").getIntValue());
            Integer zero = new Integer(0);

            if(! vlines.contains(zero) && ! skipEmptyCols)  vlines.add(0,zero);
            if(! vlines.contains(absw) && ! skipEmptyCols) vlines.add(absw);
            if(! hlines.contains(zero) && ! skipEmptyCols) hlines.add(0,zero);
            if(! hlines.contains(absh) && ! skipEmptyCols) hlines.add(absh);

            twidth = absw.intValue();
            theight = absh.intValue();

      }else {
        twidth = ((Integer) vlines.lastElement()).intValue() - x1;
        theight = ((Integer) hlines.lastElement()).intValue() - y1;
        if(skipEmptyCols){
          twidth-=skippedWidth;
          theight-= skippedHeight;
        }
      }


      // One slot per cell between adjacent lines; slots covered by another cell's span stay null
      // and are left out when rows are written.
      String[][] cells = new String[hlines.size()-1][vlines.size()-1];
      while (hlinecounter < hlines.size()) {
        y2 = ((Integer) hlines.get(hlinecounter)).intValue();
        while (vlinecounter < vlines.size()) {
          x2 = ((Integer) vlines.get(vlinecounter)).intValue();
          Rectangle cell = new Rectangle(x1,y1,x2-x1,y2-y1);
          //look for object in this spot
          FormItem hit = null;
          // Every child intersecting the cell updates its own span counters; when several
          // intersect, the last one in child order becomes the cell's content.
          childit = children.iterator();
          while(childit.hasNext()){
            FormItem it = (FormItem)childit.next();
            if(it.getBounds()!=null && it.getBounds().intersects(cell)){
              hit = it;
              // A child hit again in the same row widens by one column; a hit in a new row adds a
              // row and restarts the column count. A child covering two rows and three columns
              // ends with rowSpan 2 and colSpan 3.
              if(it.lastHitRow == hlinecounter)
                it.colSpan++;
              else {
                it.colSpan=1;
                it.rowSpan++;
              }
              it.lastHitRow = hlinecounter;
            }
          }

          //calc row and column span
          int cx1=x1, cy1 = y1;
          // cx1 and cy1 go back to the first line of the span, so the cell size covers the whole
          // span.
          if(hit!=null){
            cx1 = ((Integer) vlines.get(vlinecounter-hit.colSpan)).intValue();
            cy1 = ((Integer) hlines.get(hlinecounter-hit.rowSpan)).intValue();
          }

          String colStyle = this.theItem.hasProperty("colstyle")?this.theItem.getProperty("colstyle").getStringValue():null;

          StringBuffer cellstring = new StringBuffer();

          if(html){
            appendOpenColumnHTMLTag(cellstring, hit, cx1, cy1, x2, y2, twidth,
                    theight, oneCell);
          }else{//XForms!
            appendOpenColumnTag(cellstring, hit, colStyle, cx1,
                              cy1, x2, y2, twidth, theight);
          }
          if(hit!=null){
            if(hit instanceof XFGroup){
              // newOneCell becomes the nested panel's oneCell flag; the XForms writers ignore it,
              // and the HTML writers leave out their table, row and cell tags when it is set.
              boolean newOneCell = hit instanceof XFGrouping &&
                    "true".equalsIgnoreCase(hit.getProperty("onecell").getStringValue());
              if(html)
                cellstring.append( ((FormEditorPanel)hit.getJCView()).
                    getFormModelwithLayout(true, newOneCell, newLine, escapeSlash));
              else//XForms!
                cellstring.append( ((FormEditorPanel)hit.getJCView()).
                    getFormModelwithLayout(false, newOneCell, newLine, escapeSlash));
            }else
              cellstring.append(html?hit.toString():hit.getDOMRepAsAttribString());
          }
          if(html){
            appendCloseColumnHTMLTag(cellstring, oneCell, escapeSlash);
          }else //XForms!
            appendCloseColumnTag(cellstring, escapeSlash);

          // A spanning child writes into the top-left slot of its span on each hit. The last
          // write, with the full spans, is kept there, and the slots the span covers stay null.
          if(hit!=null){
            //place cell in row and cellcounter+span
            cells[hlinecounter-hit.rowSpan][vlinecounter - hit.colSpan] = cellstring.toString() + newLine;
          }else
            cells[hlinecounter-1][vlinecounter-1] = cellstring.toString() + newLine;
          x1 = x2;
          vlinecounter++;
        }
        hlinecounter++;
        y1 = y2;
        vlinecounter = 1;
        x1 = ((Integer) vlines.firstElement()).intValue();
      }

      // firstLine lets the one-cell HTML variant end the first row differently from the later
      // ones.
      boolean firstLine = true;
      for(int i=0;i<hlines.size()-1;i++){
        String rowStyle = this.theItem.hasProperty("rowstyle")?this.theItem.getProperty("rowstyle").getStringValue():null;
        if(html){
          appendOpenRowHTMLTag(out, oneCell);
        }else
          appendOpenRowTag(out, rowStyle);//XForms!!

        for(int j=0;j<vlines.size()-1;j++){
          // Null slots are the ones covered by a span, and they are skipped.
          if(cells[i][j]!=null)
            out.append("\t").append( cells[i][j]);
        }
        if(html){
          appendCloseRowHTMLTag(out, oneCell, firstLine, escapeSlash);
        }else
          appendCloseRowTag(out, escapeSlash);//XForms!!
        firstLine = false;
      }

    }
    StringBuffer ret = new StringBuffer();
    // The root item opens the document with an HTML head that uses the caption as title, or with
    // the XML declaration.
    if(this.theItem.isRoot())
      if(html)
        appendHTMLHeader(ret, this.theItem.getProperty("caption").getStringValue(),
                newLine,escapeSlash);
      else//XForms!
        appendXMLHeader(ret, newLine);

    if(!html)//for HTML not necessary, because not supported by HTML syntax
      for(Iterator it = hiddenChildren.iterator(); it.hasNext();){
        FormItem ch = (FormItem)it.next();
        out.append( ch.getDOMRepAsAttribString());
      }
    // HTML content is wrapped in a table, and XForms content in the form and outer groupbox
    // elements.
    if(html)
      appendHTMLBody(ret, out.toString(), this.theItem.isRoot(), oneCell,
              newLine,escapeSlash);
    else //XForms!!
      appendXFormsString(ret, out.toString(), newLine, escapeSlash);
    return ret.toString();
  }

  /**
   * Opens one XForms column and gives its width and height both as percentages of the table size
   * and in pixels: a span from x 50 to 150 in a table 400 wide gives width 25% and pixwidth 100.
   */
  private void appendOpenColumnTag(StringBuffer dst,  FormItem hit, String colStyle, int cx1,
                    int cy1, int x2, int y2, int twidth, int theight){
    dst.append("<groupbox class=\"col\"");
    if(colStyle!=null)dst.append(" style=\"").append(colStyle).append("\"");
    dst.append(" width=\"").append(Math.round((double)(x2 - cx1) /twidth * 100)).append("%\"");
    dst.append(" height=\"").append(Math.round((double)(y2 - cy1) /theight * 100)).append("%\"");
    dst.append(" pixwidth=\"").append(String.valueOf(x2-cx1)).append("\"");
    dst.append(" pixheight=\"").append(String.valueOf(y2-cy1)).append("\"");
    if(hit!=null){
      dst.append( " colspan=\"").append(hit.colSpan).append("\"");
      dst.append( " rowspan=\"").append(hit.rowSpan).append("\"");
    }
    dst.append(">");
  }

  /**
   * Column and row closers are the same groupbox closer, with escapeSlash placed between the
   * less-than sign and the slash.
   */
  private void appendCloseColumnTag(StringBuffer dst, String escapeSlash) {
    dst.append("<").append(escapeSlash).append("/groupbox>");
  }

  private void appendOpenRowTag(StringBuffer dst, String rowStyle) {
    dst.append("<groupbox class=\"row\"");
    if(rowStyle!=null) dst.append(" style=\"").append(rowStyle).append("\"");
    dst.append(">");
  }

  private void appendCloseRowTag(StringBuffer dst, String escapeSlash) {
    dst.append("<").append(escapeSlash).append("/groupbox>");
  }

  /**
   * The newLine separator follows the declaration.
   */
  private void appendXMLHeader(StringBuffer dst, String newLine) {
    dst.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append(newLine);
  }

  /**
   * HTML counterpart of the XForms column tag, with percentage sizes and spans but no pixel sizes;
   * in one-cell mode no cell tag is written.
   */
  private void appendOpenColumnHTMLTag(StringBuffer dst, FormItem hit,
                              int cx1, int cy1, int x2, int y2,
                              int twidth, int theight, boolean oneCell) {
    if(oneCell) return;
    dst.append("<td");
    dst.append(" width=\"").append(Math.round((double)(x2 - cx1) /twidth * 100)).append("%\"");
    dst.append(" height=\"").append(Math.round((double)(y2 - cy1) /theight * 100)).append("%\"");
    if(hit!=null){
      dst.append( " colspan=\"").append(hit.colSpan).append("\"");
      dst.append( " rowspan=\"").append(hit.rowSpan).append("\"");
    }
    dst.append(">");
  }

  private void appendCloseColumnHTMLTag(StringBuffer dst, boolean oneCell, String escapeSlash) {
    if(oneCell) return;
    dst.append("<").append(escapeSlash).append("/td>");
  }

  private void appendOpenRowHTMLTag(StringBuffer dst, boolean oneCell) {
    if(oneCell) return;
    dst.append("<tr>");
  }

  /**
   * In one-cell mode rows are separated rather than wrapped: the first row ends with a
   * non-breaking space entity and later rows with a line break element.
   */
  private void appendCloseRowHTMLTag(StringBuffer dst, boolean oneCell,
                                                  boolean firstLine, String escapeSlash) {
    if(oneCell){
      if(firstLine){
        dst.append("&#160;");
      }else
        dst.append("<br").append(escapeSlash).append("/>");
    }else
      dst.append("<").append(escapeSlash).append("/tr>");
  }

  /**
   * Wraps the body in a form element named by the caption, carrying the item's pixel size and all
   * its properties as attributes, and an inner groupbox carrying the same properties except
   * caption.
   */
  private void appendXFormsString(StringBuffer dst, String body,
                                  String newLine, String escapeSlash) {
    dst.append("<form");
    if(theItem.hasProperty("caption")) dst.append(" name=\"").append(theItem.getProperty("caption").getStringValue()).append("\"");
    if(theItem.hasProperty("width")) dst.append(" pixwidth=\"").append(theItem.getProperty("width").getStringValue()).append("\"");
    if(theItem.hasProperty("height")) dst.append(" pixheight=\"").append(theItem.getProperty("height").getStringValue()).append("\"");
    // The properties are read once and used for both elements, in the order getProperties returns
    // them.
    Object props[] = theItem.getProperties().toArray();
    for (int i = 0; i < props.length; i++)
      dst.append( ((Property)props[i]).toAttribString());

    dst.append(">").append(newLine);
    dst.append("<groupbox ");
    for (int i = 0; i < props.length; i++) {
      if (!((Property) props[i]).getKey().equalsIgnoreCase("caption"))
        dst.append(((Property) props[i]).toAttribString());
    }
    if(theItem.hasProperty("width")) dst.append(" pixwidth=\"").append(theItem.getProperty("width").getStringValue()).append("\"");
    if(theItem.hasProperty("height")) dst.append(" pixheight=\"").append(theItem.getProperty("height").getStringValue()).append("\"");
    dst.append(">").append(newLine);

    dst.append(body);
    // Only the closing form tag is followed by newLine.
    dst.append("<").append(escapeSlash).append("/groupbox>");
    dst.append("<").append(escapeSlash).append("/form>").append(newLine);
  }

  private void appendHTMLHeader(StringBuffer dst, String title, String newLine,
                                                    String escapeSlash) {
    dst.append("<html>").append(newLine)
       .append("<head>").append(newLine)
       .append("<title>").append(title).append("<").append(escapeSlash).append("/title>")
       .append("<").append(escapeSlash).append("/head>").append(newLine);
  }

  /**
   * A root item also gets the body element with an onload handler that focuses the window; the
   * table takes the item's width and height properties.
   */
  private void appendHTMLBody(StringBuffer dst, String body, boolean root,
                              boolean oneCell, String newLine, String escapeSlash) {
    if(oneCell) return;
    if(root)
      dst.append("<body onload=\"self.focus()\">").append(newLine);
    dst.append("<table border=\"1\"")
       .append(" width=\"").append(theItem.getProperty("width").getStringValue()).append("\"")
       .append(" height=\"").append(theItem.getProperty("height").getStringValue()).append("\">")
       .append(newLine);
    dst.append(body);
    dst.append( "<").append( escapeSlash).append("/table>");
    if(root)
      dst.append( "<").append( escapeSlash).append("/body>").append(newLine);
  }

  /**
   * Throws ClassCastException if the panel's item is not an XFGroup.
   */
  public com.torberel.wcm.app.xfbuilder.client.form.item.XFGroup getXFGroup() {
    return (com.torberel.wcm.app.xfbuilder.client.form.item.XFGroup)theItem;
  }
  /**
   * Removes all children. When the panel sits in a scroll pane as its parent's parent, its
   * preferred size becomes 40 by 40, or the ruler pane's extent plus a 20 pixel margin if that is
   * larger. The scroll pane is then revalidated so its scrollbars follow.
   */
  public void reset() {
    this.theItem.destroyAllChildren();
    if (this.getParent() != null &&
            this.getParent().getParent() instanceof javax.swing.JScrollPane) {
      int prefW = 40;
      int prefH = 40;
      if (this.getParent().getParent() instanceof com.torberel.wcm.app.xfbuilder.client.util.ruler.RulerPane) {
        // A ruler pane with maxX 300 gives a preferred width of 320.
        if (((com.torberel.wcm.app.xfbuilder.client.util.ruler.RulerPane) this.getParent().getParent()).getMaxX() + 20 > prefW) {
          prefW = ((com.torberel.wcm.app.xfbuilder.client.util.ruler.RulerPane) this.getParent().getParent()).getMaxX() + 20;
        }
        if (((com.torberel.wcm.app.xfbuilder.client.util.ruler.RulerPane) this.getParent().getParent()).getMaxY() + 20 > prefH) {
          prefH = ((com.torberel.wcm.app.xfbuilder.client.util.ruler.RulerPane) this.getParent().getParent()).getMaxY() + 20;
        }
      }
      this.setPreferredSize(new Dimension(prefW, prefH));
      ((javax.swing.JScrollPane) this.getParent().getParent()).revalidate();
    }
  }
  /**
   * Removes item children while the panel still has components; the loop ends only if removing an
   * item also removes its component from this panel.
   */
  public void closeNotify() {
    for(;getComponents().length > 0;){
      theItem.remove(0);
    }
  }

  /**
   * The panel has no in-place editing; these three methods report that and do nothing.
   */
  public boolean isInplaceEditable() {
    return false;
  }

  public void startInplaceEdit() {
  }

  public boolean isInplaceEdit() {
    return false;
  }

  public boolean isManagingFocus() {
    return true;
  }


  /**
   * Context menu for data-tree drops. The full menu offers labels, labels with reference and two
   * submenus. popupControl and popupLabelAndControl repeat the submenu classes as standalone
   * popups, used when the modifiers have already chosen the kind of item.
   */
  private class DndContextMenu extends javax.swing.JPopupMenu
          implements java.awt.event.ActionListener {
    /**
     * Drop location set by setOffset, where menu actions insert.
     */
    private int x;
    private int y;
    /**
     * The dragged data objects, set by setList.
     */
    private XList list;
    private javax.swing.JMenuItem miLabel;
    private javax.swing.JMenuItem miLabelWithRef;
    private javax.swing.JMenu miLabelAndControl;
    private javax.swing.JMenu miControl;
    /**
     * The standalone popups hold the class entries but not the entry for the item bar's selected
     * class.
     */
    private javax.swing.JPopupMenu popupLabelAndControl;
    private javax.swing.JPopupMenu popupControl;
    /**
     * All class entries of one kind, across submenu and popup in creation order, used for enabling
     * and counting.
     */
    private List menuItemsLabelAndControl;
    private List menuItemsControl;
    /**
     * Counts of enabled entries in the two lists, kept in step with the setEnabled calls in
     * checkItems.
     */
    private int enabledCountLabelAndControl;
    private int enabledCountControl;

    /**
     * Builds all entries once from the form manager's add-item list for the panel's item; later
     * changes to that list do not reach this menu.
     */
    DndContextMenu() {
      menuItemsLabelAndControl = new java.util.LinkedList();
      menuItemsControl = new java.util.LinkedList();
      popupLabelAndControl = new JPopupMenu();
      popupControl = new JPopupMenu();
      x = 0;
      y = 0;
      miLabel = new javax.swing.JMenuItem(res.getString("xmit_dnd_label"));
      miLabelWithRef = new javax.swing.JMenuItem(res.getString("xmit_dnd_label_with_ref"));
      miLabelAndControl = new javax.swing.JMenu(res.getString("xmit_dnd_label_and_control"));
      miControl = new javax.swing.JMenu(res.getString("xmit_dnd_control"));

      // The list alternates display text and class name, so it must have an even length; each pair
      // adds four entries.
      List addItemList = theFormManager.getAddItemList(getFormItem());

      //add entries for the item class selected in the item bar
      javax.swing.JMenuItem mi = new AddItemMenuItem(res.getString("xmit_dnd_selected"), null, false);
      // An entry with a null class name stands for the item bar's selected class, which is
      // resolved when entries are checked and inserted.
      miControl.add(mi);
      mi.addActionListener(this);
      menuItemsControl.add(mi);

      mi = new AddItemMenuItem(res.getString("xmit_dnd_selected"), null, true);
      miLabelAndControl.add(mi);
      mi.addActionListener(this);
      menuItemsLabelAndControl.add(mi);

      for (java.util.Iterator it = addItemList.iterator(); it.hasNext();) {
        String text = (String) it.next();
        String className = (String) it.next();
        mi = new AddItemMenuItem(text, className, false);
        miControl.add(mi);
        mi.addActionListener(this);
        menuItemsControl.add(mi);

        // Each class appears twice per kind, once in the submenu and once in the standalone popup,
        // which is why the counters are halved.
        mi = new AddItemMenuItem(text, className, false);
        popupControl.add(mi);
        mi.addActionListener(this);
        menuItemsControl.add(mi);

        mi = new AddItemMenuItem(text, className, true);
        miLabelAndControl.add(mi);
        mi.addActionListener(this);
        menuItemsLabelAndControl.add(mi);

        mi = new AddItemMenuItem(text, className, true);
        popupLabelAndControl.add(mi);
        mi.addActionListener(this);
        menuItemsLabelAndControl.add(mi);
      }
      miLabel.addActionListener(this);
      miLabelWithRef.addActionListener(this);
      add(miLabel);
      add(miLabelWithRef);
      add(miLabelAndControl);
      add(miControl);
    }

    /**
     * Returns the class of the first enabled control entry; since the selected-class entry comes
     * first, a null result can mean that entry as well as none.
     */
    String getFirstEnabledClassControl() {
      for (java.util.Iterator it = menuItemsControl.iterator(); it.hasNext();) {
        AddItemMenuItem item = (AddItemMenuItem)it.next();
        if (item.isEnabled())
          return item.className;
      }
      return null;
    }

    String getFirstEnabledClassLabelAndControl() {
      for (java.util.Iterator it = menuItemsLabelAndControl.iterator(); it.hasNext();) {
        AddItemMenuItem item = (AddItemMenuItem)it.next();
        if (item.isEnabled())
          return item.className;
      }
      return null;
    }

    /**
     * Halved because each class is counted once in the submenu and once in the popup: the
     * selected-class entry plus two classes, all enabled, give 5 and so 2.
     */
    int getEnabledCountControl() {
      return enabledCountControl / 2;
    }

    int getEnabledCountLabelAndControl() {
      return enabledCountLabelAndControl / 2;
    }

    void setOffset(int x, int y) {
      this.x = x;
      this.y = y;
    }

    void setOffset(java.awt.Point p) {
      setOffset(p.x,p.y);
    }

    /**
     * An entry stays enabled only if its class is allowed for the data type of every dragged
     * object, since each object can only disable entries.
     */
    void setList(XList list) {
      this.list = (XList) list.clone();
      checkItems(null); //enable all entries
      for (Iterator it = list.iterator(); it.hasNext(); ) { //only check the type - not the nodes
        final com.torberel.wcm.app.xfbuilder.client.data.GenericDataObject obj = (com.torberel.wcm.app.xfbuilder.client.data.GenericDataObject) it.next();
        checkItems(obj.getDataType());
      }
    }

    /**
     * For a data type, entries whose class is not allowed are disabled. The counters drop only
     * when an entry changes from enabled to disabled, so repeated types do not lower them twice.
     */
    private void checkItems( String dataType) {
      if (dataType == null) {
        //null resets all entries to enabled
        enabledCountControl = 0;
        enabledCountLabelAndControl = 0;
        for (java.util.Iterator it = menuItemsLabelAndControl.iterator(); it.hasNext();) { 
          AddItemMenuItem item = (AddItemMenuItem)it.next();
          item.setEnabled(true);
          enabledCountLabelAndControl++;
        }
        for (java.util.Iterator it = menuItemsControl.iterator(); it.hasNext();) {
          AddItemMenuItem item = (AddItemMenuItem) it.next();
          item.setEnabled(true);
          enabledCountControl++;
        }
      }
      else {
        for (java.util.Iterator it = menuItemsLabelAndControl.iterator(); it.hasNext();) { 
          AddItemMenuItem item = (AddItemMenuItem)it.next();
          String clName = item.className;
          if (clName == null) {
            // Entries without a class name are checked against the item bar's selected class,
            // shortened to its simple name.
            clName = theFormManager.getItemBar().getSelectedClass().getName();
            if(clName != null ) {
              int idx =  clName.lastIndexOf('.');
              if(idx > 0) clName = clName.substring(idx + 1);
            }
          }
          if (!theFormManager.isItemClassAllowed(dataType, clName)) {
              if (item.isEnabled()) {
                item.setEnabled(false);
                enabledCountLabelAndControl--;
              }
          }
        }
        for (java.util.Iterator it = menuItemsControl.iterator(); it.hasNext();) {
          AddItemMenuItem item = (AddItemMenuItem) it.next();
          String clName = item.className;
          if (clName == null) {
            clName = theFormManager.getItemBar().getSelectedClass().getName();
            if(clName != null ) {
              int idx =  clName.lastIndexOf('.');
              if(idx > 0) clName = clName.substring(idx + 1);
            }
          }          
          if (!theFormManager.isItemClassAllowed(dataType, clName)) {
            if (item.isEnabled()) {
              item.setEnabled(false);
              enabledCountControl--;
            }
          }
        }
      }
    }

    /**
     * 0 is the full menu, 1 the control popup and 2 the label-and-control popup, matching showMenu
     * in drop; any other index gives null.
     */
    javax.swing.JPopupMenu getMenu(int idx){
      switch (idx) {
        case 0: return this;
        case 1: return popupControl;
        case 2: return popupLabelAndControl;
        default: return null;
      }
    }

    /**
     * Runs the insertion chosen from the menu with the stored list and offset, into this panel's
     * item. Off the event thread, an interruption or an exception in the runnable is logged
     * instead of being thrown.
     */
    public void actionPerformed(ActionEvent e) {
      if (e.getSource() == miLabel) {
        Runnable ins = new InsertLabelThread(list, x, y, FormEditorPanel.this.getFormItem(), false);
        Cursor old = theFormManager.getEditorManager().getEditorView().getCursor();
        if (SwingUtilities.isEventDispatchThread()) {
          theFormManager.getEditorManager().getEditorView().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
          theFormManager.setDndCreating(true);
          try {
            ins.run();
          } finally {
            theFormManager.getEditorManager().getEditorView().setCursor(old);
            theFormManager.setDndCreating(false);
          }
        } else {
          try {
            theFormManager.getEditorManager().getEditorView().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            theFormManager.setDndCreating(true);
            javax.swing.SwingUtilities.invokeAndWait(ins);
          } catch (InterruptedException ex) {
            logCat.error("Interrupted on Event dispatching thread");
          } catch (InvocationTargetException ex) {
            logCat.error("Exception in Event dispatching thread");
            logCat.error(ex.getTargetException().getMessage());
          } finally {
            theFormManager.getEditorManager().getEditorView().setCursor(old);
            theFormManager.setDndCreating(false);
          }
        }
      }
      else if (e.getSource() == miLabelWithRef) {
        Runnable ins = new InsertLabelThread(list, x, y, FormEditorPanel.this.getFormItem(), true);
        Cursor old = theFormManager.getEditorManager().getEditorView().getCursor();
        if (SwingUtilities.isEventDispatchThread()) {
          theFormManager.getEditorManager().getEditorView().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
          theFormManager.setDndCreating(true);
          try {
            ins.run();
          } finally {
            theFormManager.getEditorManager().getEditorView().setCursor(old);
            theFormManager.setDndCreating(false);
          }
        } else {
          try {
            theFormManager.getEditorManager().getEditorView().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            theFormManager.setDndCreating(true);
            javax.swing.SwingUtilities.invokeAndWait(ins);
          } catch (InterruptedException ex) {
            logCat.error("Interrupted on Event dispatching thread");
          } catch (InvocationTargetException ex) {
            logCat.error("Exception in Event dispatching thread");
            logCat.error(ex.getTargetException().getMessage());
          } finally {
            theFormManager.getEditorManager().getEditorView().setCursor(old);
            theFormManager.setDndCreating(false);
          }
        }
      }
      else  if (e.getSource() instanceof AddItemMenuItem) {
        AddItemMenuItem mi = (AddItemMenuItem) e.getSource();
        // withLabel entries insert label and control pairs and the others insert controls only; a
        // null class name falls back to the item bar's selected class inside the runnable.
        if (mi.withLabel) {
          Runnable ins = new InsertLabelAndItemThread(list, x, y, FormEditorPanel.this.getFormItem(), mi.className);
          Cursor old = theFormManager.getEditorManager().getEditorView().getCursor();
          if (SwingUtilities.isEventDispatchThread()) {
            theFormManager.getEditorManager().getEditorView().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            theFormManager.setDndCreating(true);
            try {
              ins.run();
            } finally {
              theFormManager.getEditorManager().getEditorView().setCursor(old);
              theFormManager.setDndCreating(false);
            }
          } else {
            try {
              theFormManager.getEditorManager().getEditorView().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
              theFormManager.setDndCreating(true);
              javax.swing.SwingUtilities.invokeAndWait(ins);
            } catch (InterruptedException ex) {
              logCat.error("Interrupted on Event dispatching thread");
            } catch (InvocationTargetException ex) {
              logCat.error("Exception in Event dispatching thread");
              logCat.error(ex.getTargetException().getMessage());
            } finally {
              theFormManager.getEditorManager().getEditorView().setCursor(old);
              theFormManager.setDndCreating(false);
            }
          }
        }
        else {
          Runnable ins = new InsertItemThread(list, x, y, FormEditorPanel.this.getFormItem(), mi.className);
          Cursor old = theFormManager.getEditorManager().getEditorView().getCursor();
          if (SwingUtilities.isEventDispatchThread()) {
            theFormManager.getEditorManager().getEditorView().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            theFormManager.setDndCreating(true);
            try {
              ins.run();
            } finally {
              theFormManager.getEditorManager().getEditorView().setCursor(old);
              theFormManager.setDndCreating(false);
            }
          } else {
            try {
              theFormManager.getEditorManager().getEditorView().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
              theFormManager.setDndCreating(true);
              javax.swing.SwingUtilities.invokeAndWait(ins);
            } catch (InterruptedException ex) {
              logCat.error("Interrupted on Event dispatching thread");
            } catch (InvocationTargetException ex) {
              logCat.error("Exception in Event dispatching thread");
              logCat.error(ex.getTargetException().getMessage());
            } finally {
              theFormManager.getEditorManager().getEditorView().setCursor(old);
              theFormManager.setDndCreating(false);
            }
          }
        }
      }
    }

  }

   /**
    * Menu entry that records which class it inserts, with null meaning the item bar's selection,
    * and whether a label is added.
    */
   private static class AddItemMenuItem extends javax.swing.JMenuItem {
    private String className;
    private boolean withLabel;
    private AddItemMenuItem(String text, String className, boolean withLabel) {
      super(text);
      this.className = className;
      this.withLabel = withLabel;
    }
  }

  /**
   * Registers a further drop target with another listener on this panel; the created object is not
   * kept here.
   */
  public void registerDropTargetListener(DropTargetListener listener){
    new FormItemDropTarget(this,listener,this);
  }

  /**
   * The cached rectangle is passed to ViewUtils and replaced by what it returns.
   */
  public Rectangle getItemBounds(){
    bounds = ViewUtils.getItemBounds(this, bounds);
    return bounds;
  }

  public void moveItemBy(int dx, int dy){
    ViewUtils.moveItemBy( this, dx, dy);
  }

  public Dimension getMinItemSize() {
    return new Dimension(1,1);
  }

  public void resizeItemBy(int dw, int dh){
    ViewUtils.resizeItemBy( this, dw, dh);
  }

  public void resizeItemBy(int dx, int dy, int dw, int dh){
    ViewUtils.resizeItemBy( this, dx, dy, dw, dh);
  }

  public boolean isDropTarget(){
    return true;
  }

  /**
   * Docking is taken from the item, not from the panel.
   */
  public boolean isDocked(){
    return getFormItem().isDocked();
  }

  //use the finish edit method from ViewUtils
  public XFUndoableEdit finishTransaction() {
    return ViewUtils.finishTransaction(this);
  }

  /**
   * Created on first use and reused for every later drop on this panel.
   */
  private DndContextMenu getDndContextMenu() {
    if (dndContextMenu == null)
      dndContextMenu = new DndContextMenu();
    return dndContextMenu;
  }

  public boolean allowsChildMovement() {
    return true;
  }
}
