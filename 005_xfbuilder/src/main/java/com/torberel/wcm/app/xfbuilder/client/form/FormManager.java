package com.torberel.wcm.app.xfbuilder.client.form;

import com.torberel.wcm.app.xfbuilder.client.EditorManager;
import com.torberel.wcm.app.xfbuilder.client.LogAndProjectCheckView;
import com.torberel.wcm.app.xfbuilder.client.StateView;
import com.torberel.wcm.app.xfbuilder.client.XFormsBuilder;
import com.torberel.wcm.app.xfbuilder.client.data.GenericDataObject;
import com.torberel.wcm.app.xfbuilder.client.data.XNode;
import com.torberel.wcm.app.xfbuilder.client.event.FormItemSelectionEvent;
import com.torberel.wcm.app.xfbuilder.client.event.FormItemSelectionListener;
import com.torberel.wcm.app.xfbuilder.client.event.PropertyChangeEvent;
import com.torberel.wcm.app.xfbuilder.client.event.PropertyChangeListener;
import com.torberel.wcm.app.xfbuilder.client.focus.TraversableTabber;
import com.torberel.wcm.app.xfbuilder.client.focus.TraversableToolbar;
import com.torberel.wcm.app.xfbuilder.client.focus.XFFocusTraversable;
import com.torberel.wcm.app.xfbuilder.client.form.item.FormItem;
import com.torberel.wcm.app.xfbuilder.client.form.item.XFForm;
import com.torberel.wcm.app.xfbuilder.client.form.item.XFGroup;
import com.torberel.wcm.app.xfbuilder.client.form.item.XFGrouping;
import com.torberel.wcm.app.xfbuilder.client.form.item.XFImage;
import com.torberel.wcm.app.xfbuilder.client.form.item.property.Property;
import com.torberel.wcm.app.xfbuilder.client.form.item.property.SetPropertyTransaction;
import com.torberel.wcm.app.xfbuilder.client.form.item.view.FormItemDropTarget;
import com.torberel.wcm.app.xfbuilder.client.form.item.view.FormItemView;
import com.torberel.wcm.app.xfbuilder.client.undo.XFUndoableEdit;
import com.torberel.wcm.app.xfbuilder.client.util.ChangeSnapShot;
import com.torberel.wcm.app.xfbuilder.client.util.CheckName;
import com.torberel.wcm.app.xfbuilder.client.util.CloseablePane;
import com.torberel.wcm.app.xfbuilder.client.util.XFDomHelperClient;
import com.torberel.wcm.app.xfbuilder.client.util.XList;
import com.torberel.wcm.app.xfbuilder.client.util.consistency.ConsistencyCheckReport;
import com.torberel.wcm.app.xfbuilder.client.util.dialog.XFDialog;
import com.torberel.wcm.app.xfbuilder.client.util.split.ExpandableSplitPane;
import com.torberel.wcm.app.xfbuilder.util.Category;
import com.torberel.wcm.app.xfbuilder.util.Global;
import com.torberel.wcm.app.xfbuilder.util.XFResourceException;
import com.torberel.wcm.app.xfbuilder.util.XFormsException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.tree.TreePath;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This FormManager is the main GUI element that covers all the windows.
 * Contains the tree, property view, tab view and menu actions.
 */
public class FormManager implements ChangeListener, DragSourceListener, DropTargetListener, DragGestureListener, MouseListener {

  /** The log. */
  private static Category logCat = Global.getLog("xfbuilder.client.form.FormManager");
  /** The items v. */
  private Vector itemVector = new Vector();
  /** The resource bundle. */
  static ResourceBundle res;
  /** The state view. */
  private StateView stateView;
  /** The the editor manager. */
  private EditorManager theEditorManager;
  /** The desktop and state view. */
  private JPanel desktopAndStateView;
  /** The desktop and info pane split. */
  private ExpandableSplitPane desktopAndInfoPaneSplit;
  /** The info pane. */
  private LogAndProjectCheckView infoPane;
  /** On exit. */
  public boolean onExit = false;
  /**
   * Default Property for Link to another Item.
   */
  static final String PROPERTY_LINK = "link";
  /**
   * Default Property for Link to another Item.
   */
  static final String PROPERTY_LINKEDCONTROL = "linkedControl";

  /**
   * Constant for left align.
   */
  public final static short ALIGNLEFT = 0;
  /**
   * Constant for right align.
   */
  public final static short ALIGNRIGHT = 1;
  /**
   * Constant for center align.
   */
  public final static short ALIGNCENTER = 2;
  /**
   * Constant for x distribution.
   */
  public final static short XDIST = 3;
  /**
   * Constant for y distribution.
   */
  public final static short YDIST = 4;
  /**
   * Constant for top align.
   */
  public final static short ALIGNTOP = 5;
  /**
   * Constant for bottom align.
   */
  public final static short ALIGNBOTTOM = 6;
  /**
   * SetPropertyTransaction for Multiple Object manupulation ( group move )
   */
  SetPropertyTransaction propTransaction = null;
  /**
   * Vector containing the temporary align values for the aligned items.
   */
  public Vector alignVector = new Vector();
  /**
   * Map that holds all top-down data (guio -> data) links.
   */
  public HashMap linkMap = new HashMap();
  /**
   * Map that holds all bottom-up data (data -> guio) links.
   */
  public HashMap revLinkMap = new HashMap();
  /**
   * Map that holds all top-down controlling links (item -> data).
   */
  public HashMap linkControlMap = new HashMap();
  /**
   * Map that holds all bottom-up controlling links (data -> item).
   */
  public HashMap revLinkControlMap = new HashMap();

  /**
   * Map that maps ids to the corresponding items.
   */
  private Map itemById = new HashMap();

  /**
   * List that holds all selected items currently.
   * Allows multiple selection.
   */
  private List selectedItems = new Vector();

  /**
   * Indicates, if we are switched into selection mode ( several items )
   * or if we are selecting singleitems and allow editing inline.
   */
  private boolean selectionMode = false;

  /**
   * Since updates from model view should not influence models, if
   * they are invoked by the model, this boolean is used to toggle this
   * behaviour while proagating selections to the model tree.
   */
  public boolean propagatingToTree = false;

  /**
   * Loading mode.
   */
  private boolean loading = false;

  /**
   * Disables propagation of values and selections.
   * This is needed intensively during loading, because much code can be avoided
   * by switching the code during the loading process to propagates = false;
   */
  private boolean propagateUpdates = true;

  /**
   * Flag if create or link mode is active.
   */
  private boolean linkMode = false;

  /**
   * Add for linking controlling item mode is active.
   */
  private boolean linkControlMode = false;

  /**
   * Temporary container for the itemlinks.
   */
  private FormItem linkDestination = null;

  /**
   * Show the Links as laserbeams.
   */
  private final boolean showLinks = true;

  /**
   * Holds all drag & drop actions configured in config/dragdrop.xml.
   */
  private Map dragDropMap;
  
  /**
   * Holds Sets that define which control types are not allowed for which datatypes
   */
  private Map restrictedClasses;

  /**
   * Flag whether the new form name has to be checked
   */
  private boolean checkFormName = true;

  /**
   * Debug Model inspector enabled
   */
  public boolean dbgenabled = false;

  /**
   * Vector that holds all Models.
   * There is exactly one model per open form.
   */
  private Vector FormModels = new Vector();

  /**
   * Default stepsize for one grid ( empty space between grid )
   */
  private int defaultgridstep = 8;
  /**
   * Actual stepsize for one grid ( empty space between grid )
   */
  private int gridstep = defaultgridstep;
  /**
   * Dot step of the grid.
   */
  private int dotstep = 3;
  /**
   * Flag for the state of gridvisibility ( painted blue dots ).
   */
  private boolean gridsVisible = true;
  
  /**
   * One instance serves all item views and the selection box, so they share one transaction state.
   */
  private KeyMoveListener keyMoveListener = new KeyMoveListener();
  /**
   * The tab listener.
   */
  private KeyListener tabListener = new KeyFocusListener();
  
  /**
   * Resize mode flag.
   */
  private boolean resizeMode = false;
  /**
   * Size of draggers during resize.
   */
  public final static short draggerSize = 7;
  /**
   * Flag that is set while an item is being dragged.
   */
  private boolean draggingItem = false;
  /**
   * Show Helper Table ( for debugging ).
   */
  public boolean showHelperTable = false;
  /**
   * Should Elements be synced to grid? ( or keep freehand position )
   */
  private boolean attachToGrid = true;
  /**
   * Used to avoid Grid undo when resizing grid.
   */
  private boolean undoGrid = false;
  
  /**
   * Set while DnD-creating a component.
   */
  private boolean dndCreating = false;

  // Actions
  private Action copyAction;
  private Action cutAction;
  private Action pasteAction;
  private Action deleteAction;
  private Action contextMenuAction;
  private Action selectAllAction;
  private ToggleInfoPaneAction toggleInfoPaneAction;
  private TreeToggleAction treeToggleAction;
  private Action propertyViewToggleAction;
  
  // For firing selection events
  private List selectionListeners;
  private FormItemSelectionEvent selectionChangedEvent;

  // Other listeners
  private ItemListener togglePropertyHelpTextsListener;


  /**
   * Nesting depth for setPropagateUpdates. It is static, so every FormManager shares one level.
   * load() sets propagateUpdates directly and bypasses this counter.
   */
  private static int propagateSwitchLevel = 0;

  /**
   * Holds the context menu of the tab panel.
   */
  public JPopupMenu tabContextMenu = new JPopupMenu();
  /**
   * Holds the context menu of the tab panel
   * with the delete and copy form items disabled.
   */
  public JPopupMenu tabReducedContextMenu = new JPopupMenu();

  private ResetFormAction resetFormAction;

  // Holds the active selection box and associated listeners
  private FormItemViewSelection selection = new FormItemViewSelection(this);

  /**
   * Listener that highlights linked datanodes on focus and
   * unhighlights restores the old colors when losing the focus.
   */
  private FocusListener unHighlightListener = new FocusAdapter() {

    public void focusGained(FocusEvent e) {
      // The event source must be a FormItemView.
      FormItemView fv = (FormItemView) e.getSource();
      FormItem item = fv.getFormItem();
      if (item != null) {
        item.highlightLinked();
        item.highlightLinkedControl();
      }
    }
    public void focusLost(FocusEvent e) {
      FormItemView fv = (FormItemView) e.getSource();
      FormItem item = fv.getFormItem();
      if (item != null) {
        item.unhighlightLinked();
        item.unhighlightLinkedControl();
      }
    }

  };

  /**
   * Sets, if, when a model is loaded, it's form should be activated.
   */
  boolean autoExpandForm = true;

  /**
   * Initializes the context menu shown when pressing right mouse
   * on the tab view.
   *
   */
  private void initTabContextMenu() {

    JMenuItem mi1 = new JMenuItem(res.getString("xmit_add_form"));
    JMenuItem mi2 = new JMenuItem(res.getString("xmit_close_form"));    
    JMenuItem mi3 = new JMenuItem(res.getString("xmit_delete_form"));
    JMenuItem mi4 = new JMenuItem(res.getString("xmit_copy_form"));
    
    tabContextMenu.add(mi1);
    tabContextMenu.add(mi2);
    tabContextMenu.addSeparator();
    tabContextMenu.add(mi3);
    tabContextMenu.addSeparator();
    tabContextMenu.add(mi4);
    tabContextMenu.setAutoscrolls(false);

    tabReducedContextMenu.add(mi1);
    tabReducedContextMenu.setAutoscrolls(false);

    ActionListener al = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (e.getSource() == mi1) {
          theEditorManager.getEditorView().getProjectBrowser().createForm();
        }
        else if (e.getSource() == mi2) {
          closeForm((FormView) tabber.getSelectedComponent());
        }
        else if (e.getSource() == mi3) {
          theEditorManager.getEditorView().getProjectBrowser().deleteForm((FormView) tabber.getSelectedComponent());
        }
        else if (e.getSource() == mi4) {
        	theEditorManager.getEditorView().getProjectBrowser().copyForm(((FormView) tabber.getSelectedComponent()).getFormModel());
        }
       }
    };

    mi1.addActionListener(al);
    mi2.addActionListener(al);
    mi3.addActionListener(al);
    mi4.addActionListener(al);
    mi1.setName("item_add_form");
    mi2.setName("item_close_form");
    mi3.setName("item_delete_form");
    mi4.setName("item_copy_form");
  }

  /**
   * This is a listener for the Multi-selection popup menu.
   */
  protected MultiSelectContextMenuActionListener msContextMenuListener = new MultiSelectContextMenuActionListener();
  JMenuItem msmi1;
  JMenuItem msmi2;
  JMenuItem msmi7;
  JMenuItem msmi8;
  JMenuItem msmi3;
  JMenuItem msmi4;
  JMenuItem msmi5;
  JMenuItem msmi6;
  JMenuItem msmi9;
  JMenuItem msmi12;
  JMenuItem msmi10;
  public JMenuItem groupItem = null;

  /**
   * Create the multi-selection popup menu.
   */
  private void initMSContextMenu() {

    msmi1 = new JMenuItem(res.getString("xmit_align_left"));
    msmi2 = new JMenuItem(res.getString("xmit_align_right"));
    msmi7 = new JMenuItem(res.getString("xmit_align_top"));
    msmi8 = new JMenuItem(res.getString("xmit_align_bottom"));
    msmi3 = new JMenuItem(res.getString("xmit_center"));
    msmi4 = new JMenuItem(res.getString("xmit_x_distr"));
    msmi5 = new JMenuItem(res.getString("xmit_y_distr"));
    msmi6 = new JMenuItem(deleteAction); 
    msmi9 = new JMenuItem(res.getString("xmit_group"));
    msmi12 = new JMenuItem(res.getString("xmit_cut"));
    msmi10 = new JMenuItem(res.getString("xmit_copy"));
    groupItem = msmi9;
    multiSelectContextMenu.add(msmi1);
    multiSelectContextMenu.add(msmi2);
    multiSelectContextMenu.add(msmi7);
    multiSelectContextMenu.add(msmi8);
    multiSelectContextMenu.add(msmi3);
    multiSelectContextMenu.addSeparator();
    multiSelectContextMenu.add(msmi4);
    multiSelectContextMenu.add(msmi5);
    multiSelectContextMenu.addSeparator();
    multiSelectContextMenu.add(msmi9);
    multiSelectContextMenu.addSeparator();
    multiSelectContextMenu.add(msmi12);
    multiSelectContextMenu.add(msmi10);
    multiSelectContextMenu.addSeparator();
    multiSelectContextMenu.add(msmi6);
    multiSelectContextMenu.setAutoscrolls(false);

    msmi1.addActionListener(msContextMenuListener);
    msmi2.addActionListener(msContextMenuListener);
    msmi3.addActionListener(msContextMenuListener);
    msmi4.addActionListener(msContextMenuListener);
    msmi5.addActionListener(msContextMenuListener);
    msmi7.addActionListener(msContextMenuListener);
    msmi8.addActionListener(msContextMenuListener);
    msmi9.addActionListener(msContextMenuListener);
    msmi10.addActionListener(msContextMenuListener);
    msmi12.addActionListener(msContextMenuListener);
  }

  

  /**
   * Context menu for multiple selections.
   */
  JPopupMenu multiSelectContextMenu = new JPopupMenu();

  /**
   * Handles the actions of the multi-selection popup menu.
   */
  class MultiSelectContextMenuActionListener implements java.awt.event.ActionListener {

    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
      
      if (e.getSource() == msmi1) {
        align(ALIGNLEFT);
      }
      else if (e.getSource() == msmi2) {
        align(ALIGNRIGHT);
      }
      else if (e.getSource() == msmi3) {
        align(ALIGNCENTER);
      }
      else if (e.getSource() == msmi7) {
        align(ALIGNTOP);
      }
      else if (e.getSource() == msmi8) {
        align(ALIGNBOTTOM);
      }
      else if (e.getSource() == msmi4) {
        align(XDIST);
      }
      else if (e.getSource() == msmi5) {
        align(YDIST);
      }
      else if (e.getSource() == msmi6) {
        remove(getFormModel(), getSelectedItems(), false, true, true);
      }
      else if (e.getSource() == msmi9) {
        List selected = new Vector(getSelectedItems());        
        FormItem parent = (getSelectedItem() == null) ? null : (FormItem) getSelectedItem().getParent();
        XFUndoableEdit edit = XFGrouping.createNewGroup(parent, selected);
        if (edit != null) {
          fireUndoableEditHappened(new UndoableEditEvent(this, edit));
        }
      }
      else if (e.getSource() == msmi10 && getSelectedItems().size() > 0) {
        copySelectedToClipboard();
      }      
      else if (e.getSource() == msmi12 && getSelectedItems().size() > 0) {
        
        cutSelectedToClipboard();
      
      }
    }
  }

  /**
   * Background thread that keeps the selected item scrolled into view
   * while an item is being dragged.
   */
  private class ScrollSizer extends Thread {
    
    /** Indicates, if this thread should finish. */
    private boolean finish = false;

    /**
     * Constructor; sets the sizer in daemon mode.
     */
    private ScrollSizer() {
      // Daemon thread, so it does not keep the VM running.
      setDaemon(true);
    }
    
    /**
     * Sets the flag <code>finish</code> to <code>true</code>.
     */
    public void finish() {
      
      finish = true;
    
    }
    
    /**
     * Polls every 500 ms until finished.
     */
    
    public void run() {
      
      setPriority(Thread.MIN_PRIORITY);
      
      // The finish flag is checked only between 500 ms sleeps, so destroy() takes effect within
      // about one period.
      while (!finish) {
      
        FormEditorPanel xp = null;
        
        try {
          
          if (draggingItem && getFormModel() != null) {
            
            scrollSelectedItemsToVisible();
          }
          
          yield();
          
          try {
            
            sleep(500);
          
          }
          
          catch (InterruptedException ex) {
            
            logCat.info("ScrollSizer thread has been interrupted while sleeping.");
          
          }
        }
        
        catch (Exception ex) {
          
          // Any failure is logged and the loop continues, so one bad pass never stops the thread.
          logCat.debug("ScrollSizer Thread failed to calculate current sizes");
        
        }
      }
    }
  }
  
  private ScrollSizer scrollSizer = new ScrollSizer();

  /**
   * This listerner releases and items when it has been dragged
   * ( and possibly moved; if no moving / hardclick done only ).
   */
  final public MouseListener itemClickListener = new MouseAdapter() {
                                                   
    public void mouseReleased(MouseEvent e) {
    
      if (isDraggingItem()) {
      
        // Indicate, that we no longer move an item via DragMove.
        setDraggingItem(false);
        // Positions have changed, so the level-order traversal used by Tab navigation is rebuilt.
        getFormModel().updateLevelOrderTraversal();
        
        // Closes the transaction started by the first drag event. The focus goes back to the
        // selection box if it is still attached.
        XFUndoableEdit edit = selection.finishTransaction();
        if (selection.getParent() != null) {
          selection.requestFocus();
        }
        if (edit != null) {
          fireUndoableEditHappened(new UndoableEditEvent(FormManager.this, edit));
        }
      }
    }
  };

  /**
   * This Listener is attached to the item views. It provides manual
   * drag and drop behaviour that is more flexible than the java api
   * support.
   */
  final public MouseMotionListener itemDragListener = new MouseMotionAdapter() {
                                                        
    public void mouseDragged(MouseEvent e) {
      JComponent c = (JComponent) e.getSource();
      if (!(c instanceof FormItemView)) {
        return;
      }
      FormItemView view = (FormItemView) c;
      FormItem it = view.getFormItem();
      Point p = e.getPoint();
      // The offset is taken from the item under the mouse, before any switch to its grouping
      // parent. The whole group then moves by the same distance as the clicked child.
      int dx = p.x - it.xoffset;
      int dy = p.y - it.yoffset;
      
      // A child of an XFGrouping cannot be dragged alone. The grouping becomes the selected and
      // dragged item.
      if (it.getParent() instanceof XFGrouping) {
        it = (FormItem) it.getParent();
        setSelectedItem(it);
        c = it.getJCView();
        view = it.getView();
      }
      
      // The first drag event opens the move transaction. itemClickListener's mouseReleased closes
      // it and records it as one undoable edit.
      if (!isDraggingItem()) {
        // start transaction for moving with beginning coordinates and notify undo manager
        selection.startTransaction();
        // Indicate, that we are now in a move (DragDrop).
        setDraggingItem(true);
      }
      // Look, if we are moving above another item
      FormItem rootItem = it.getRoot();
      JComponent rootView = rootItem.getJCView();
      FormItemView dt = getDropTarget(rootView, (FormItem[])getSelectedItems().toArray(new FormItem[getSelectedItems().size()]), c, e.getPoint());
      if (dt == null) {
        dt = rootItem.getView();
      }
      if (dt != null) {
        FormItem dtitem = dt.getFormItem();
        // The pointer is over a different container. The selection box is moved there and its
        // offset is corrected by the translation between the two containers, relative to the form
        // root.
        if (dtitem != it.getParent()) {
          FormItem oldParent = (FormItem) it.getParent();
          Point rootToOld = oldParent.getTranslationFrom(rootItem);
          Point rootToNew = dtitem.getTranslationFrom(rootItem);
          rootToNew.translate(rootToOld.x, rootToOld.y);
          selection.setVisible(false);
          Rectangle repaintRect = selection.getBounds();
          JComponent selParent = (JComponent) selection.getParent();
          selection.getParent().remove(selection);
          selection.moveItemByF(-rootToNew.x, -rootToNew.y);
          selection.setFormItemParent(dtitem);
          ((Container)dt).add(selection);
          selection.setVisible(true);
          selParent.repaint(repaintRect);
          updateTree();
        }
      }
      moveSelection(dx, dy);
    }

  };

  /**
   * Moves the selection by a certain distance.
   * 
   * @param dx the distance to move the selection in x direction
   * @param dy the distance to move the selection in y direction
   */
  private void moveSelection(int dx, int dy) {
    selection.moveItemBy(dx, dy);
  }

  /**
   * This is similar to moveSelection, but works between form items.
   * 
   * If the selection's parent is not equal to the <code>parent</code> parameter, it
   * is removed from it's current parent and added to the new one at index 0.
   * Afterwards the selection is moved to the absolute position.
   * 
   * @param parent The new parent component of the selection
   * @param x The absolute x coordinate to move the selection to
   * @param y The absolute y coordinate to move the selection to
   */
  public void moveSelectionTo(FormEditorPanel parent, int x, int y)
  {
    if (parent != selection.getParent() && selection.getParent() != null) {
      // new parent item
      FormItem oldParentItem = ((FormItemView) selection.getParent()).getFormItem();
      FormItem root = oldParentItem.getRoot();
      Point rootToOld = oldParentItem.getTranslationFrom(root);
      Point rootToNew = ((FormItemView) parent).getFormItem().getTranslationFrom(root);
      rootToNew.translate(-rootToOld.x, -rootToOld.y);     
      selection.setVisible(false);
      selection.getParent().remove(selection);
      selection.moveItemByF(-rootToNew.x, -rootToNew.y);
      parent.add(selection, 0);
      selection.setVisible(true);
    }
    if (selection.getParent() != null) {
      selection.moveItemToAbs(x, y);
    }
  }

  
  /**
   * Scrolls to the current selection, if scrolling is supported
   * by the selection's parent.
   */
  public void scrollSelectedItemsToVisible() {
    
    FormItem item = getSelectedItem();
    if (item == null || item.getJCView() == null || item.getParent() == null) {
      return;
    }
    
    item.getJCView().scrollRectToVisible(item.getJCView().getBounds());    
  }

  public void scrollToSelectionVisible() {
    JComponent c = (JComponent) selection.getParent();
    if (c != null) {
      // Lays out the root panel first so the selection's bounds are current before scrolling.
      getFormModel().getRootPanel().doLayout();
      c.scrollRectToVisible(selection.getBounds());
    }
  }

  /**
   * if the object is being Dragged ( mouse pressed ) this flag is set.
   * 
   * @param b
   */
  private void setDraggingItem(boolean b) {
    draggingItem = b;
  }

  /**
   * Holds the toolbar for inserting new form items.
   */
  private FormItemToolBar itembar = null;

  /** The tree model view scroller. */
  private JScrollPane theModelTreeScroller;
  
  /** The closeable pane holding the model tree. */
  private CloseablePane closeableModelTreePane;
  
  /** The the model tree. */
  private FormModelTree theModelTree;

  /**
   * The panel containing all of the gui gui elements.
   */
  private JPanel contentPane = new JPanel();

  /**
   * Splitter used for the Designer / Property split.
   */
  private JSplitPane editPropertySplitter = null;
  /**
   * Splitter used for the Tree / Property split.
   */
  private ExpandableSplitPane treePropertySplitter = null;
  /**
   * Top Toolbar for Preview and Item selection.
   */
  private XFEditorToolBar tb = null;

  /**
   * Holds the Property Panel.
   */
  private FormItemPropertyPanel thePropertyPanel = null;
  /**
   * Holds the current displayed Form.
   */
  private FormModel theFormModel;

  /**
   * The tabber. used for showing al theFormModel Tabs
   */
  private TraversableTabber tabber = new FormTabber();

  /** The change listeners. */
  private transient Vector changeListeners;

  /** The undoable edit listeners. */
  private transient Vector undoableEditListeners;
  
  /**
   * Returns the contentPane.
   * 
   * @return JPanel the contentPane
   */
  public JPanel getFormPanel() {
    return contentPane;
  }

  /**
   * Updates the modeltree by propagating the current selections.
   */
  public void updateTree() {
    
    // propagatingToTree tells the tree's selection handler that this change comes from here and
    // must not be pushed back. theModelTree.firing skips the update while the tree itself is
    // firing.
    if (propagateUpdates && !theModelTree.firing) {
    
      propagatingToTree = true;
      theModelTree.setSelectionPath(null);
      FormItem cit = null;
      
      if (theFormModel != null) {
      
        for (int i = 0; i < selectedItems.size(); i++) {
        
          cit = (FormItem) selectedItems.get(i);
          TreePath tp = new TreePath(theFormModel.getPathToRoot(cit));
          theModelTree.addSelectionPath(tp);
          if (i == 0) {
            theModelTree.scrollPathToVisible(tp);
          }
        
        }
        theModelTree.updateUI();
      }
      propagatingToTree = false;
    }
  }

  /**
   * Returns the ModelTree.
   * 
   * @return FormModelTree the ModelTree
   */
  public FormModelTree getModelTree() {
    return theModelTree;
  }

  /**
   * Gets the toolbar.
   * 
   * @return the toolbar
   */
  public TraversableToolbar getToolBar() {
    return tb;
  }

  public boolean getResizeMode() {
    return resizeMode;
  }
  
  /**
   * UndoableEdit for the action "insert form item(s)".
   */
  public class UDInsertItem extends XFUndoableEdit {

    /** The model. */
    private FormModel model;
    
    /** The items. */
    private List items;
    
    /** The parent. */
    private FormItem parent;

    /**
     * Creates a new UDInsertItem.
     * 
     * @param model the model which contains the forms
     * @param parent the form item which items will be inserted on
     * @param items the items to insert
     */
    public UDInsertItem(FormModel model, FormItem parent, List items) {
      this.model = model;
      this.parent = parent;
      this.items = new Vector();
      this.items.addAll(items);
    }

    /* (non-Javadoc)
     * @see javax.swing.undo.UndoableEdit#getPresentationName()
     */
    public String getPresentationName() {
      return res.getString("xtol_insert_control");
    }
    
    /* (non-Javadoc)
     * @see com.torberel.wcm.app.xfbuilder.client.undo.XFUndoableEdit#addEdit(javax.swing.undo.UndoableEdit)
     */
    public boolean addEdit(UndoableEdit edit) {
      // Only ruler changes are merged into an insert edit.
      if (edit instanceof XFForm.SetRulerAction) {
        addImpl(edit);
        return true;
      }
      else {
        return false;
      }
    }
    
    /**
     * Adds the child edit.
     * 
     * @param edit the edit
     */
    public void addChildEdit(XFUndoableEdit edit) {
      addImpl(edit);
    }
    
    /* (non-Javadoc)
     * @see javax.swing.undo.AbstractUndoableEdit#redo()
     */
    public void redo() throws CannotRedoException {
      super.redo();
      // Child edits are redone before re-inserting and undone after removing, so undo runs in
      // reverse order.
      redoChildren();
      if (!items.isEmpty()) {
        clearSelectedItems();
        doInsertItems(model, parent, items, false);
        setActiveForm(model.getFormView());
        setSelectedItems(items);
        parent.getJCView().repaint();
      }
    }

    /* (non-Javadoc)
     * @see javax.swing.undo.AbstractUndoableEdit#undo()
     */
    public void undo() throws CannotUndoException {
      super.undo();
      if (!items.isEmpty()) {
        clearSelectedItems();
        // Without a stored parent, the first item's current parent is used.
        if (parent == null) {
          parent = (FormItem) ((FormItem) items.get(0)).getParent();
        }
        doRemove(model, parent, items, false);
        setActiveForm(model.getFormView());
        setSelectedItem(parent);
        parent.getJCView().repaint();
      }
      undoChildren();      
    }

    /* (non-Javadoc)
     * @see com.torberel.wcm.app.xfbuilder.client.undo.XFUndoableEdit#die()
     */
    public void die() {
      super.die();
      if (items != null) {
        items.clear();
        items = null;
      }
      model = null;
      parent = null;
    }
  }

  /**
   * UndoableEdit for the action "remove form item(s)".
   */
  public class UDRemoveItem extends XFUndoableEdit {

    /** The model. */
    private FormModel model;
    
    /** The removed items. */
    private List removedItems;
    
    /** The parent. */
    private FormItem parent;
    
    /** The automatically activated. */
    private boolean automaticallyActivated;
    
    /** The link vis. */
    private Vector linkVis;
    
    /** The link ctrl. */
    private Vector linkCtrl;
    
    /** The idx. */
    private Vector idx;

    /**
     * Creates a new UDRemoveItem.
     * 
     * @param model the model
     * @param parent the parent item
     * @param items the items to remove
     * @param automaticallyActivated can the edit be activated automatically by ChangeFormClassAction?
     */
    public UDRemoveItem(FormModel model, FormItem parent, List items, boolean automaticallyActivated) {
      this.model = model;
      this.parent = parent;
      removedItems = new Vector();
      idx = new Vector();
      removedItems.addAll(items);
      this.automaticallyActivated = automaticallyActivated;

      // linkVis, linkCtrl and idx are parallel to removedItems and hold one entry per item. A null
      // entry means no linking item was found, so the index positions stay aligned for undo.
      linkVis = new Vector(items.size());
      linkCtrl = new Vector(items.size());
      for (int i = 0; i < items.size(); i++) {
        FormItem item = (FormItem) items.get(i);
        boolean linkedByFound = false;
        boolean linkedByCtrlFound = false;
        // Child index and reverse links are read here, before doRemove runs. doRemove detaches the
        // item and empties the referring items' link properties, so this data could not be
        // recovered afterwards.
        idx.add(new Integer(parent.getIndex(item)));
        if (item.hasProperty("id")) {
          String id = item.getProperty("id").getStringValue();
          String linkedById = (String) revLinkMap.get(id);
          if (linkedById != null) {
            FormItem linkedBy = getItemById(linkedById);
            if (linkedBy != null) {
              linkVis.add(linkedBy);
              linkedByFound = true;
            }
          }
          linkedById = (String) revLinkControlMap.get(id);
          if (linkedById != null) {
            FormItem linkedBy = getItemById(linkedById);
            if (linkedBy != null) {
              linkCtrl.add(linkedBy);
              linkedByCtrlFound = true;
            }
          }
        }
        if (!linkedByFound) {
          linkVis.add(null);
        }
        if (!linkedByCtrlFound) {
          linkCtrl.add(null);
        }
      }
    }

    /* (non-Javadoc)
     * @see javax.swing.undo.AbstractUndoableEdit#redo()
     */
    public void redo() throws CannotRedoException {
      super.redo();
      clearSelectedItems();
      doRemove(model, parent, removedItems, true);
      setActiveForm(model.getFormView());
      setSelectedItem(parent);
      parent.getJCView().repaint();
    }

    /* (non-Javadoc)
     * @see javax.swing.undo.AbstractUndoableEdit#undo()
     */
    public void undo() throws CannotUndoException {
      super.undo();
      clearSelectedItems();
      setActiveForm(model.getFormView());
      // Re-inserts at the recorded child indexes. It then writes the removed item's id back into
      // the link and linkedControl properties of the items that referred to it.
      doInsertItems(model, parent, removedItems, false, idx);
      Iterator linkedByIt = linkVis.iterator();
      Iterator linkedByCtrlIt = linkCtrl.iterator();
      for (Iterator it = removedItems.iterator(); it.hasNext();) {
        FormItem item = (FormItem) it.next();
        FormItem linkedBy = (FormItem) linkedByIt.next();
        FormItem linkedByCtrl = (FormItem) linkedByCtrlIt.next();
        if (item.hasProperty("id")) {
          String id = item.getProperty("id").getStringValue();
          if (linkedBy != null && linkedBy.hasProperty("link")) {
            linkedBy.setProperty("link", id, true);
          }
          if (linkedByCtrl != null && linkedByCtrl.hasProperty("linkedControl")) {
            linkedByCtrl.setProperty("linkedControl", id, true);
          }
        }
      }
      parent.getJCView().repaint();
    }

    /* (non-Javadoc)
     * @see com.torberel.wcm.app.xfbuilder.client.undo.XFUndoableEdit#addEdit(javax.swing.undo.UndoableEdit)
     */
    public boolean addEdit(UndoableEdit edit) {
      // Absorbs at most the first edit, and only when this edit was activated automatically.
      if ((children == null || children.size() == 0) && edit instanceof XFUndoableEdit) {
        XFUndoableEdit ch = (XFUndoableEdit) edit;
        if (isAutomaticallyActivated()) {
          addImpl(ch);
          return true;
        }
      }
      return false;
    }

    /* (non-Javadoc)
     * @see com.torberel.wcm.app.xfbuilder.client.undo.XFUndoableEdit#isAutomaticallyActivated()
     */
    public boolean isAutomaticallyActivated() {
      return automaticallyActivated;
    }

    /* (non-Javadoc)
     * @see javax.swing.undo.UndoableEdit#getPresentationName()
     */
    public String getPresentationName() {
      return res.getString("xtol_remove_control");      
    }

    /* (non-Javadoc)
     * @see com.torberel.wcm.app.xfbuilder.client.undo.XFUndoableEdit#die()
     */
    public void die() {
      super.die();
      removedItems.clear();
      removedItems = null;
      linkCtrl.clear();
      linkCtrl = null;
      linkVis.clear();
      linkVis = null;
      idx.clear();
      idx = null;
      parent = null;
      model = null;
    }
  }

  /**
   * UndoableEdit for the action "set property value" of a form item.
   */
  public static class UDSetProperties extends XFUndoableEdit {
    
    /**
     * Set property transaction.
     */
    SetPropertyTransaction myTrans = null;
    
    /** The fm. */
    private FormManager fm;
    
    /** The automatically activated. */
    private boolean automaticallyActivated;

    /**
     * Creates a new UDSetProperties.
     * 
     * @param fm the form manager
     * @param _setPropertyTransaction the transaction to undo/redo
     */
    public UDSetProperties(FormManager fm, SetPropertyTransaction _setPropertyTransaction) {
      this(fm, _setPropertyTransaction, false);
    }

    /**
     * Creates a new UDSetProperties.
     * 
     * @param fm the form manager
     * @param _setPropertyTransaction the transaction to undo/redo
     * @param automaticallyActivated can the edit be activated automatically by ChangeFormClassAction?
     */
    public UDSetProperties(
      FormManager fm,
      SetPropertyTransaction _setPropertyTransaction,
      boolean automaticallyActivated) {
      myTrans = _setPropertyTransaction;
      this.fm = fm;
      this.automaticallyActivated = automaticallyActivated;
    }

    /* (non-Javadoc)
     * @see com.torberel.wcm.app.xfbuilder.client.undo.XFUndoableEdit#isAutomaticallyActivated()
     */
    public boolean isAutomaticallyActivated() {
      return automaticallyActivated;
    }
    
    /* (non-Javadoc)
     * @see javax.swing.undo.UndoableEdit#getPresentationName()
     */
    public String getPresentationName()
    {
      return res.getString("xtol_change_control_properties");      
    }

    /* (non-Javadoc)
     * @see com.torberel.wcm.app.xfbuilder.client.undo.XFUndoableEdit#addEdit(javax.swing.undo.UndoableEdit)
     */
    public boolean addEdit(UndoableEdit edit) {
      // Only automatically activated property edits are merged into this one.
      if (edit instanceof UDSetProperties) {
        XFUndoableEdit ch = (XFUndoableEdit) edit;
        if (ch.isAutomaticallyActivated()) {
          addImpl(ch);
          return true;
        }
      }
      return false;
    }

    /* (non-Javadoc)
     * @see com.torberel.wcm.app.xfbuilder.client.undo.XFUndoableEdit#die()
     */
    public void die() {
      super.die();
      myTrans = null;
      fm = null;
    }

    /* (non-Javadoc)
     * @see javax.swing.undo.AbstractUndoableEdit#redo()
     */
    public void redo() {
      super.redo();
      // Consistency checks are off while replaying, then on again. The transaction is applied
      // before its children on redo and after them on undo.
      fm.setConsistencyChecksEnabled(false);
      fm.setSelectionMode(false);
      myTrans.commit();
      redoChildren();
      fm.setConsistencyChecksEnabled(true);
    }

    /* (non-Javadoc)
     * @see javax.swing.undo.AbstractUndoableEdit#undo()
     */
    public void undo() {
      super.undo();
      fm.setConsistencyChecksEnabled(false);
      undoChildren();
      fm.setSelectionMode(false);
      myTrans.rollback();
      fm.setConsistencyChecksEnabled(true);
    }
    
  }

  /**
   * Handles redo/undo operations for the action "close form in tabber".
   */
  public class UDCloseFormAction extends XFUndoableEdit {
    
    /** The fm. */
    private FormManager fm;
    
    /** The fv. */
    private FormView fv;
    
    /**
     * Creates an UDCloseFormAction for a certain form on a FormManager.
     * 
     * @param fm the form manager
     * @param fv the form view
     */
    public UDCloseFormAction(FormManager fm, FormView fv) {
      this.fm = fm;
      this.fv = fv;
      // Creating the edit already closes the form.
      doit();
    }
    
    /* (non-Javadoc)
     * @see com.torberel.wcm.app.xfbuilder.client.undo.XFUndoableEdit#die()
     */
    public void die() {
      super.die();
      fm = null;
    }
    
    /**
     * Closes the form again (may be required to redo after
     * executing undo).
     */
    public void doit() {
      fm.doCloseForm(fv);
    }

    /* (non-Javadoc)
     * @see javax.swing.undo.AbstractUndoableEdit#undo()
     */
    public void undo() {
      super.undo();
      fm.doReopenForm(fv);
    }

    /* (non-Javadoc)
     * @see javax.swing.undo.AbstractUndoableEdit#redo()
     */
    public void redo() {
      super.redo();
      doit();
    }

    /* (non-Javadoc)
     * @see javax.swing.undo.UndoableEdit#getPresentationName()
     */
    public String getPresentationName() {
      return res.getString("xtol_close_form");
    }
  }
  
  /**
   * Handles redo/undo operations for the action "open form in tabber".
   */
  public class UDOpenFormAction extends XFUndoableEdit {
    private FormManager fm;
    private FormView fv;
    
    /**
     * Creates an UDOpenFormAction for a certain form on a FormManager.
     * 
     * @param fm the form manager
     * @param fv the form view
     */
    public UDOpenFormAction(FormManager fm, FormView fv) {
      this.fm = fm;
      this.fv = fv;
      // Creating the edit already reopens the form.
      doit();
    }
    
    /* (non-Javadoc)
     * @see com.torberel.wcm.app.xfbuilder.client.undo.XFUndoableEdit#die()
     */
    public void die() {
      super.die();
      fm = null;
    }
    
    /**
     * Opens the form again (may be required to redo after
     * executing undo).
     */
    public void doit() {
      fm.doReopenForm(fv);
    }

    /* (non-Javadoc)
     * @see javax.swing.undo.AbstractUndoableEdit#undo()
     */
    public void undo() {
      super.undo();
      fm.doCloseForm(fv);
    }

    /* (non-Javadoc)
     * @see javax.swing.undo.AbstractUndoableEdit#redo()
     */
    public void redo() {
      super.redo();
      doit();
    }

    /* (non-Javadoc)
     * @see javax.swing.undo.UndoableEdit#getPresentationName()
     */
    public String getPresentationName() {
      return res.getString("xtol_open_form");
    }
  }

  /**
   * Toggles ModelTree in then Sidesplit.
   */
  public class TreeToggleAction extends JButton implements Action {

    /**
     * Properties for action.
     */
    private Properties properties = new Properties();

    /**
     * Creates and initializes the tree toggle button.
     */
    public TreeToggleAction() {
      
      super();
      ImageIcon icon = null;
      String s = Global.getProperty("IconPath") + "/TreeToggle" + ".gif";
      try {
        Object o = theEditorManager.getLocalResourceHandler().getResource(s);
        icon = new ImageIcon((byte[]) o);
      }
      catch (Exception ex) {
        logCat.error("unable to load icon " + s + ": " + ex.getMessage());
      }
      setMargin(new Insets(0, 0, 0, 0));
      setIcon(icon);
      addActionListener(this);
      setToolTipText(res.getString("MSG_TOGGLE_GUIMODEL"));
    }

    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
      
      treePropertySplitter.setTopComponentExpanded(!treePropertySplitter.isTopComponentExpanded());
      theEditorManager.getEditorView().
        setShowModelTreeChecked(treePropertySplitter.isTopComponentExpanded());
      
      // When both the tree and the property pane are shown, they share the height evenly.
      if (treePropertySplitter.isTopComponentExpanded() && treePropertySplitter.isBottomComponentExpanded()) {
        
        treePropertySplitter.setDividerLocation(.5d);
        treePropertySplitter.setResizeWeight(.5d);
      
      }
    }

    /* (non-Javadoc)
     * @see javax.swing.Action#putValue(java.lang.String, java.lang.Object)
     */
    public void putValue(String key, Object value) {
      properties.put(key, value);
    }

    /* (non-Javadoc)
     * @see javax.swing.Action#getValue(java.lang.String)
     */
    public Object getValue(String key) {
      return properties.get(key);
    }
  }

  /**
   * The Class PropertyViewToggleAction.
   */
  public class PropertyViewToggleAction extends AbstractAction {
    
    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e) { 
    
      if (treePropertySplitter.isBottomComponentExpanded()) {
        setPropertyPaneVisible(false);
      }
      else {   
        setPropertyPaneVisible(true);
      }
    }
  }
  
  /**
   * This ToolBar holds the toggle button for the ModelTree and
   * the HTML preview button.
   *
   */
  private class XFEditorToolBar extends TraversableToolbar {
    
    /**
     * Button that shows an HTML preview of the current form in a new window.
     */
    class DumpAction extends JButton implements ActionListener {
      
      /**
       * Creates a new DumpAction.
       */
      public DumpAction() {
        
        super();
        ImageIcon icon = null;
        String s = Global.getProperty("IconPath") + "/Dump.gif";
        
        try {
          
          Object o = theEditorManager.getLocalResourceHandler().getResource(s);
          icon = new ImageIcon((byte[]) o);
        }
        
        catch (Exception ex) {
          logCat.error("unable to load icon " + s + ": " + ex.getMessage());
        }
        
        setMargin(new Insets(0, 0, 0, 0));
        setIcon(icon);
        addActionListener(this);
        setToolTipText(res.getString("LBL_DUMP_GUIMODEL"));
        setName("button_html_preview");
      }
      
      /**
       * Writes the HTML of the current form into a new browser window.
       */
      public void actionPerformed(ActionEvent e) {
        
        try {
          String html = getFormModel().getRootPanel().getFormModelwithLayout(true, false, "", "\\");
          theEditorManager.getXFormsBuilder().callJavaScript(
            "var win = window.open('about:blank', 'xfpreview', " +
            "'menubar=no,resizable=yes,hotkeys=no,scrollbars=yes,toolbar=no'); win.document.open(); " +
            "win.document.write('"+html+"'); " +
            "win.document.close(); " +
            "win.focus();");
        }
        catch (Exception ex) {
          logCat.error("unable to show HTML preview: " + ex.getMessage());
        }
      }
    }

    /**
     * Constructs a toolbar with the necessary controls.
     */
    XFEditorToolBar() {
      
      super();
      setFloatable(false);
      setMargin(new Insets(0, 0, 0, 0));
      setBorder(null);
      JButton[] actions = { getTreeToggleAction(),
                              new DumpAction()
                        };
            
      for (int i = 0; i < actions.length; i++) {
        add(actions[i]);
      }  
    }
    
    /* (non-Javadoc)
     * @see com.torberel.wcm.app.xfbuilder.client.focus.TraversableToolbar#requestXFFocus()
     */
    public boolean requestXFFocus() {
      
      if (getComponentCount() > 0) {
        getComponent(0).requestFocus();
        return true;
      }
      
      return false;
    }
  }

  /**
   * Creates the FormManager for the given editor manager.
   * 
   * @param m the editor manager
   */
  public FormManager(EditorManager m) {
    theEditorManager = m;
    // res is static. The locale of the last constructed manager applies to all of them.
    res = ResourceBundle.getBundle("com.torberel.wcm.app.xfbuilder.client.Res", m.getUserLocale());
    copyAction = new CopyAction();
    cutAction = new CutAction();
    pasteAction = new PasteAction();
    deleteAction = new DeleteAction();
    contextMenuAction = new ContextMenuAction();
    toggleInfoPaneAction = new ToggleInfoPaneAction();
    selectAllAction = new SelectAllAction();
    selectionListeners = new Vector();
    togglePropertyHelpTextsListener = new TogglePropertyHelpTexts();
    // create Multi-Select Menubar
    initMSContextMenu();
    initTabContextMenu();
    
    resetFormAction = new ResetFormAction();
    resetFormAction.setName("button_reset_form");
    
    // The selection box gets the key-move listener too, so arrow keys work while it has the focus.
    registerKeyMoveListener(selection);
    
    // Get UndoEditListener to handle UndoableEdits
    addUndoableEditListener(m.getUndoManager());
  }
  
  /**
   * Initializes the FormManager.
   * This method is called after the constructor and after the EditorView
   * was completely initialized. It sets up some things that need the other
   * components.
   */
  public void init() {
    theModelTree = new FormModelTree(this);
    theModelTreeScroller = new JScrollPane(theModelTree);
    closeableModelTreePane = new CloseablePane(theModelTreeScroller);
    closeableModelTreePane.addCloseButtonListener(getTreeToggleAction());

    createDragDropMaps();
    
    itembar = new FormItemToolBar(this);
    tb = new XFEditorToolBar();
    tb.add(itembar.getToolBar());
    tb.addSeparator();
    thePropertyPanel = new FormItemPropertyPanel(this);
    thePropertyPanel.addCloseButtonListener(getPropertyViewToggleAction());
    // buildUI needs the model tree, property panel and toolbars created above.
    buildUI();

    tabber.setFont(tabber.getFont().deriveFont(11f));

    tabber.addChangeListener(this);
    tabber.addMouseListener(this);
    newProject();
    // The thread can be started only once, so init must not run a second time.
    scrollSizer.start();
    desktopAndInfoPaneSplit.setDividerLocation(.65d);
    desktopAndInfoPaneSplit.setResizeWeight(.65d);
  }
  
  /**
   * Adds the form item selection listener.
   * 
   * @param l the l
   */
  public void addFormItemSelectionListener(FormItemSelectionListener l) {
    selectionListeners.add(l);
  }
  
  /**
   * Removes the form item selection listener.
   * 
   * @param l the l
   */
  public void removeFormItemSelectionListener(FormItemSelectionListener l) {
    selectionListeners.remove(l);
  }
  
  /**
   * Shuts down the scroll sizer thread.
   */
  public void destroy() {
    
    scrollSizer.finish();
  
  }
  
  /**
   * Creates and returns a complete model as a DOM element named
   * "internalmodel" with the root elements of all forms as children.
   * 
   * @return Element the internal model
   */
  public Element getInternalFormModel() {
    Element ret = null;
    // Returns null while no form is active.
    if (theFormModel != null) {
      ret = FormModel.getDocument().createElement("internalmodel");
      for (int i = 0; i < FormModels.size(); i++) {
      FormModel cgm = (FormModel) FormModels.get(i);
      ret.appendChild(cgm.getRootAsElement());
      }
    }
    return ret;
  }
  
  /**
   * Gets the GridsVisible.
   * 
   * @return boolean get, whether grids are visible
   */
  public boolean getGridsVisible() {
    return gridsVisible;
  }
  
  /**
   * Gets the gridstep.
   * 
   * @return int
   */
  public int getGridStep() {
    return gridstep;
  }
  
  /**
   * Gets the attachToGrid.
   * 
   * @return boolean
   */
  public boolean getAttachToGrid() {
    return attachToGrid;
  }
  
  /**
   * Gets the dotstep.
   * 
   * @return int
   */
  public int getDotStep()  {
    return dotstep;
  }
  
  /**
   * Toggles show and hide of grids.
   */
  public void toggleGridsVisible() {
    setGridsVisible(!gridsVisible);
  }
  
  /**
   * Prepares a new view and inserts it into the repository vector.
   * Attention: Since this does not inserte this view into the tabber, it
   * should not be used, when loading models from a completly loaded FormList.
   * 
   * @param name the name
   * 
   * @return FormView the displayed form
   */
  public FormView prepareView(String name) {
    // avoid check caption on new form
    boolean oldCheckFormName = checkFormName;
    // The check is turned off so the new form's caption causes no validation dialog. The previous
    // value is restored afterwards, not simply true, so callers that turned it off keep their
    // setting.
    checkFormName(false);
    FormModel tmodel = new FormModel(this);
    tmodel.getRootGroup().setProperty("width", "100%", true);//,default size
    tmodel.getRootGroup().setProperty("height", "", true);
    tmodel.setName(name);
    FormView tview = tmodel.getFormView();
    tmodel.getRootPanel().addKeyListener(getTabListener());
    FormModels.add(tmodel);
    getEditorManager().getEditorView().addF6Traversable(tview);
    checkFormName(oldCheckFormName);
    return tview;
  }
  
  /**
   * Adds a new view and activates it (automatically).
   * 
   * @param name the name
   * 
   * @return FormView the displayed form
   */
  public FormView addView(String name) {
    FormView tview = prepareView(name);
    setActiveForm(tview);
    return tview;
  }
  
  /**
   * Adds a new view named after the group's caption and activates it.
   * 
   * @param g the group
   * @return the form view
   */
  public FormView addView(XFGroup g) {
    return addView(g.getProperty("caption").getStringValue());
  } 
  
  /**
   * Same like adding a view, except of no creation.
   * Intended to reopen closed forms.
   * 
   * @param fv the fv
   */
  public void readdForm(FormView fv) {
    if (fv != null) {
      tabber.add(fv,fv.getFormModel().getName());
      FormModels.add(fv.getFormModel());
      setActiveForm(fv);
    }
  }
  
  /**
   * Closes and removes the current view from the tabber.
   * 
   * @param fv the fv
   */
  public void doCloseForm(FormView fv) {
    if (fv != null) {
      tabber.remove(fv);
    }
  }
  
  /**
   * Closes a form in the FormManager tabber.
   * 
   * @param fv the form view to close
   */
  public void closeForm(FormView fv) {
    UndoableEdit edit = new UDCloseFormAction(this, fv);
    fireUndoableEditHappened(new UndoableEditEvent(this, edit));
  }
  
  /**
   * Removes the form specified by the given formview object.
   * 
   * @param fv the fv
   */
  public void removeForm(FormView fv) {
    if (fv != null) {
      FormModels.remove(fv.getFormModel());
      tabber.remove(fv);
    }
  }
  
  /**
   * Activates all forms.
   */
  public void activateAllForms() {
    if (!FormModels.isEmpty()) {
      for (int i = 0; i < FormModels.size(); i++) {
        setActiveForm(((FormModel) FormModels.get(i)).getFormView());
      }
      // Each form is activated once, then the first form is made active again.
      setActiveForm(((FormModel) FormModels.get(0)).getFormView());
    } 
  }
  
  /**
   * Reopens a form that was previously closed.
   * 
   * @param form the form
   */
  public void doReopenForm(FormView form){
    if (!tabber.isAncestorOf(form)) {
      tabber.add(form,form.getFormModel().getName());
      setActiveForm(form);
    }
  }
  
  /**
   * Reopens a form in the FormManager.
   * 
   * @param fv the fv
   */
  public void reopenForm(FormView fv) {
    // Forms that are already shown record no edit.
    if (!(tabber.isAncestorOf(fv))) {
      UndoableEdit edit = new UDOpenFormAction(this, fv);
      fireUndoableEditHappened(new UndoableEditEvent(this, edit));
    }
  }
  
  /**
   * This method activates a specified form in the FormManager.
   * 
   * @param name the name of the form which is to be activated
   */
  public void setActiveForm(String name){
    
    FormModel fm = null;
    
    // The first form with a matching name wins. An unknown name does nothing.
    for (Iterator it = getFormModelVector().iterator(); it.hasNext();) {
      
      FormModel f = (FormModel) it.next();
    
      if (f.getName().equals(name)) {
        
        fm = f;
        break;
      }
    }
    
    if (fm != null) {
      
      reopenForm(fm.getFormView());
      setActiveForm(fm.getFormView());
    }
  }
  
  /**
   * Sets the active form.
   * 
   * @param frame the frame
   */
  public void setActiveForm(FormView frame) {
    theFormModel = frame.getFormModel();
    theModelTree.setModel(theFormModel);
    
    theModelTree.updateUI();
    FormView theFormView = theFormModel.getFormView();
    
    try {
      if (tabber.getSelectedComponent() != frame) {
        tabber.setSelectedComponent(frame);
        theEditorManager.getEditorView().getProjectBrowser().select(((FormView) tabber.getSelectedComponent()).getFormModel());
      }
    } catch (IllegalArgumentException ex) {
      // setSelectedComponent throws IllegalArgumentException when the frame is not a tab of the
      // tabber. The form is added as a tab and then selected.
      tabber.add(frame, frame.getFormModel().getName());
      tabber.setSelectedComponent(frame);
    } catch (ArrayIndexOutOfBoundsException ex) {
      logCat.debug(ex.getMessage() + "\nTried to activate deleted form.");
    }
    theFormView.setComponentOrientation(this.theFormModel.getRootGroup().getJCView().getComponentOrientation());
    this.selection.setComponentOrientation(this.theFormModel.getRootGroup().getJCView().getComponentOrientation());
    
    // Every activation ends with the root group selected and the focus on the tabber.
    setSelectedItem(theFormModel.getRootGroup(), true);
    tabber.requestFocus();
    tabber.clearAllInnerFocus();
  }
  
  /**
   * This method has to be called if multiple selected items might change
   * state. E.g. it has to be called before a new tab is activated.
   */
  public void clearSelectedItems() {
    
    if (theEditorManager.getEditorModel() != null && theEditorManager.getEditorModel().getDataManager() != null && 
        theEditorManager.getEditorModel().getDataManager().getDataView() != null) {
      
      theEditorManager.getEditorModel().getDataManager().getDataView().clearTreeSelection();
    }
    while (selectedItems.size() > 0) {
      
      removeSelectedItem((FormItem) selectedItems.get(0));
    }
    
    selection.clear();
    fireSelectionChanged();
    copyAction.setEnabled(false);
    cutAction.setEnabled(false);
    deleteAction.setEnabled(false);
  }
  
  /**
   * Sets the selected item (without repainting) and does the following things:
   * <li>Sets the <code>selectedItem</code> property accordingly.
   * <li>Updates the tree
   * <li>Shows the item's properties.
   * 
   * @param item the item that is to be set selected
   */
  public void setSelectedItem(FormItem item) {
    setSelectedItem(item, true);
  }
  
  /**
   * Extends selection to a new item.
   * 
   * @param it the it
   */
  public void addSelectedItem(FormItem it) {
    if (propagateUpdates) {
      if (it != null && !selectedItems.contains(it)) {
        setResizeMode(false);
        // New items go to the front. The last element stays the current item reported by
        // getSelectedItem.
        selectedItems.add(0, it);
        if (it.getJCView() != null && !it.isRoot()) {
          selection.addItemView(it.getJCView());
        }
        it.notifySelected(true);
        fireSelectionChanged();
        // Cut and delete are enabled according to the current (last) item, not the one just added.
        it = getSelectedItem();
        updateTree();
        thePropertyPanel.showProperties((FormItem[]) getSelectedItems().toArray(new FormItem[0]));
        copyAction.setEnabled(true);
        cutAction.setEnabled(!it.isRoot());
        if (!it.isRoot()) {
          deleteAction.setEnabled(true);
        }
      }
    }

  }

  /**
   * Reduces selection. If no other item is left, all actions are disabled
   * (cut/copy etc).
   * 
   * @param it the it
   */
  public void removeSelectedItem(FormItem it) {

    if (propagateUpdates) {
      if (it != null && selectedItems.contains(it)) {
        setResizeMode(false);
        selectedItems.remove(it);
        if (it.getJCView() != null) {
          selection.removeItemView(it.getJCView());
        }
        it.notifySelected(false);
        fireSelectionChanged();
        thePropertyPanel.showProperties((FormItem[]) getSelectedItems().toArray(new FormItem[0]));
        // Copy and cut are disabled once nothing is selected. Delete is not changed here.
        if (selectedItems.isEmpty()) {
          copyAction.setEnabled(false);
          cutAction.setEnabled(false);
        }
      }
    }
  }

  /**
   * Sets the selected item.
   * 
   * @param it the new selected item
   * @param propagate the propagate
   */
  public void setSelectedItem(FormItem it, boolean propagate) {
    setSelectedItem(it,propagate,true);
    
  }
  
  /**
   * Sets the selected item (without repainting) and does the following things:
   * <li>Sets the <code>selectedItem</code> property accordingly.
   * <li>Updates the tree if <code>propagate</code> is <code>true</code>.
   * <li>Shows the item's properties iff <code>propagate</code> is <code>true</code>.
   * 
   * @param it the item that is to be set selected
   * @param propagate if <code>true</code>, patches selection to the tree (expanded also) and
   * attaches the properties of the new selected item to the view. If <code>false</code>,
   * selection is just marked.
   * @param requestFocus whether the item's view should request the focus
   */
  public void setSelectedItem(FormItem it, boolean propagate, boolean requestFocus) {

    if (propagateUpdates) {
      // The previous item's link highlights are removed before the selection is cleared.
      if (isShowLinksEnabled()) {
        FormItem sel = getSelectedItem();
        if (sel != null) {
          sel.unhighlightLinked();
          sel.unhighlightLinkedControl();
        }
      }
      setSelectionMode(false);
      setResizeMode(false);
      clearSelectedItems();
      selection.clear();
      if (it != null) {
        selectedItems.add(selectedItems.size(), it);
        if (it.getJCView() != null && !it.isRoot()) {
          selection.addItemView(it.getJCView());
        }
        fireSelectionChanged();
        if (!it.isDocked()) {
          it.notifySelected(true);
        }
        // Resize handles are shown only for items that are not root, not docked and not inside a
        // grouping.
        if (!it.isRoot() && !it.isDocked() && !(it.getParent() instanceof XFGrouping)) {
          setResizeMode(true);
        }
        if (it.getJCView() != null && requestFocus) {
          it.getJCView().requestFocus();
        }
        if (isShowLinksEnabled()) {
          it.highlightLinked();
          it.highlightLinkedControl();
        }
        copyAction.setEnabled(true);
        cutAction.setEnabled(!it.isRoot());
        deleteAction.setEnabled(!it.isRoot());
      } else {
        selection.clear();
        cutAction.setEnabled(false);
        copyAction.setEnabled(false);
        deleteAction.setEnabled(false);
      }
      if (propagate) {
      updateTree();
      thePropertyPanel.showProperties((FormItem[]) getSelectedItems().toArray(new FormItem[0]));
      }
    }
  }
  
  /**
   * Shows the properties of the given array of objects.
   * 
   * @param it the array of objects
   */
  public void showProperties(FormItem[] it) {
    // Skips the update when the array equals the current selection, element by element and in
    // order.
    if (!loading && propagateUpdates && !Arrays.equals(it, getSelectedItems().toArray())) {
      thePropertyPanel.showProperties(it);
    } 
  }
  
  /**
   * Updates the property panel.
   */
  public void updatePropertyPanel() {
    if (!loading && propagateUpdates && thePropertyPanel != null) {
      thePropertyPanel.update();
    }
  }

  /**
   * Returns the previous snapped grid position of the given integer.
   * 
   * @param x the x
   * 
   * @return int the previous snapped grid position
   */
  private int getPreviousGridCoord(int x) {
    // Rounds x down to a multiple of the grid step. Example, step 8: 21 gives 16 and 24 stays 24.
    // Java's % keeps the sign of x, so a negative value rounds toward zero: -5 gives 0. A grid
    // step of 0 throws an ArithmeticException.
    return x - (x % gridstep);
  }

  /**
   * Returns the nearest snapped grid position or the given integer.
   * 
   * @param x the x
   * 
   * @return int the nearest snapped grid position
   */
  private int getNearestGridCoord(int x) {
    // Rounds to the nearest multiple, and an exact half rounds down. Example, step 8: 13 has
    // remainder 5, which is more than 4, so the remainder becomes -3 and the result is 16. 12 has
    // remainder 4, which is not more than 4, so the result is 8.
    int diffx = x % gridstep;
    if (diffx != 0 && diffx > gridstep / 2)
      diffx -= gridstep;
    return x - diffx;
  }

  /* (non-Javadoc)
   * @see javax.swing.event.ChangeListener#stateChanged(javax.swing.event.ChangeEvent)
   */
  public void stateChanged(ChangeEvent e) {
    // Tab changes activate the form shown on the selected tab.
    if (tabber.getSelectedComponent() != null)
      setActiveForm((FormView) tabber.getSelectedComponent());
  }

  /**
   * Set visibility of grids.
   * 
   * @param b <code>true</code> to show grids, <code>false</code> to hide
   */
  public void setGridsVisible(boolean b) {
    // Acts only when the value actually changes. The active form is marked changed in every case,
    // so an active form must exist.
    if (b == !gridsVisible) {
      setResizeMode(false);
      gridsVisible = b;

      for (int i = 0; i < FormModels.size(); i++) {
        ((FormModel) FormModels.get(i)).getRootPanel().setGridVisible(b);
      }
      firePropertyStateChanged(new PropertyChangeEvent(this, "gridsVisible", b ? "true" : "false"));
      theEditorManager.getEditorView().setShowGridChecked(b);
    }
    theFormModel.setChanged();
  }

  /**
   * Sets the gridstep.
   * 
   * @param step the new gridstep
   */
  public void setGridStep(int step) {
    
    if (gridstep != step) {
      
      int oldStep = gridstep;
      gridstep = step;
      
      // undoGrid is set while a GridChangeAction undoes or redoes. The grid step then changes
      // without repainting, rescaling or recording a new edit, because that action restores item
      // positions itself.
      if (!undoGrid) {
        
        for (int i = 0; i < FormModels.size(); i++) {
          
          ((FormModel) FormModels.get(i)).getRootPanel().setGridStep(gridstep);
          if (gridsVisible) {
            ((FormModel) FormModels.get(i)).getRootPanel().repaint();
          }
        }
        
        if (attachToGrid) {
          
          // Start positions are captured before scaling and snapping, and end positions after.
          // Undo and redo can then put back the exact rectangles instead of recomputing them.
          GridChangeAction a = new GridChangeAction(itemVector);
          a.getStartPositions();
          a.setAttachBefore(attachToGrid);
          a.setGridBefore(oldStep);
          // During loading, positions are already stored in the loaded step, so they are only
          // snapped and not scaled.
          if (!loading) {
            gridResized(oldStep, gridstep);
          }
          updateGridSnap();
          a.getEndPositions();
          a.setAttachAfter(attachToGrid);
          a.setGridAfter(gridstep);
          fireUndoableEditHappened(new UndoableEditEvent(this, a));
        } 
        else {
          // Update step of all form editor panels
          for (int i = 0; i < itemVector.size(); i++) {
            if (((FormItem)itemVector.get(i)).getJCView() instanceof FormEditorPanel) {
              ((FormEditorPanel) ((FormItem) itemVector.get(i)).getJCView()).setGridStep(gridstep);
            }
            ((FormItem) itemVector.get(i)).getJCView().repaint();
          }
        }
      }
      firePropertyStateChanged(new PropertyChangeEvent(this, "gridstep", String.valueOf(step)));
    }
    theFormModel.setChanged();
  }
  
  /**
   * Sets the attachToGrid.
   * 
   * @param b the new attachToGrid
   */
  public void setAttachToGrid(boolean b) {
    if (attachToGrid == !b) {
      attachToGrid = b;
      // Only switching the grid attachment on is recorded, as a change from unattached to
      // attached. Switching it off records nothing.
      if (attachToGrid && !undoGrid) {
        GridChangeAction a = new GridChangeAction(itemVector);
        a.getStartPositions();
        a.setAttachBefore(false);
        a.setGridBefore(gridstep);
        updateGridSnap();
        a.getEndPositions();
        a.setAttachAfter(true);
        a.setGridAfter(gridstep);
        
        fireUndoableEditHappened(new UndoableEditEvent(this, a));
      }
      firePropertyStateChanged(new PropertyChangeEvent(this, "attachToGrid", b ? "true" : "false"));
    }
  }
  
  /**
   * Sets the state of the FormManager to resizeMode. In resize mode,
   * The resize nodes of an FormItem are activated.
   * 
   * @param b
   *          true to activate resize nodes, false to deactivate resize nodes
   */
  public void setResizeMode(boolean b) {
    selection.setResizeMode(b);
  }
     
  /**
   * Builds a new form and the model with it's form item tree.
   * 
   * @param node the node
   * 
   * @return FormView the form view, or <code>null</code> if the node is no form
   */
  public FormView loadSingleForm(Node node) {
    
    FormView ret = null;
    
    if (node.getNodeName().equalsIgnoreCase("groupbox") ||
        node.getNodeName().equalsIgnoreCase("guimodel")) {
      
      // The form name is the text of the first caption element. A groupbox or guimodel node
      // without one fails here.
      String tname = ((Element) node).getElementsByTagName("caption").item(0).getFirstChild().getNodeValue();
      ret = prepareView(tname);
      ret.getFormModel().load(node);      
      stateView.setNext("Form \"" + ret.getFormModel().getName() + "\" loaded");
    }
    
    return ret;
  }
  

  /**
   * Loads all forms contained in the given node, creating a new view
   * and model for each.
   * 
   * @param node a xform node with one or more xForms inside
   */
  public void load(Node node){
    
    desktopAndInfoPaneSplit.setVisible(false);
    
    try {
      String strPv = theEditorManager.getEditorModel().getProjectFormItemVersion();
      String strCurv = theEditorManager.getVersionManager().getCurrentFormItemsVersion();
      // A project without a stored version is loaded with an empty version string.
      if (strPv != null) {
        theEditorManager.getVersionManager().setVersion(strPv);
      }
      else {
        theEditorManager.getVersionManager().setVersion("");
      }
      FormModelImporter.Version pv = FormModelImporter.getVersion(strPv);
      FormModelImporter.Version cv = FormModelImporter.getVersion(strCurv);
      FormModelImporter importer = new FormModelImporter(pv, cv);
      // Set version if loaded version is different from current builder version
      if (!pv.equals(cv)) {
        theEditorManager.getEditorModel().setProjectFormItemVersion(strCurv);
        ChangeSnapShot.setAllChanged(theEditorManager, 0);
      }
      
      // init the model
      tabber.setVisible(false);
      thePropertyPanel.setLocked(true);
      loading = true;
      propagateUpdates = false;
      try {
        clearAll();
        
        NodeList nl = node.getChildNodes();
        Node cnode = null;
        //avoid form name checks
        checkFormName(false);
        for (int i = 0; i < nl.getLength(); i++) {
          cnode = nl.item(i);
          FormView view = loadSingleForm(cnode);
          if (view != null) {
            importer.importForm(view.getFormModel().getRootGroup());
            // Ruler sizes are taken only when both absWidth and absHeight exist on the root group.
            if (view.getFormModel().getRootGroup().hasProperty("absWidth") &&
              view.getFormModel().getRootGroup().hasProperty("absHeight")) {
              int w = view.getFormModel().getRootGroup().getProperty("absWidth").getIntValue();
              int h = view.getFormModel().getRootGroup().getProperty("absHeight").getIntValue();
              view.setRulerSizeX(w);
              view.setRulerSizeY(h);
            }
          }
        }
        activateAllForms();
      }
      finally {
        // Restores the UI and flags even if a form fails to load. The outer finally also shows the
        // split pane again.
        tabber.setVisible(true);
        thePropertyPanel.setLocked(false);
        propagateUpdates = true;
        checkFormName(true);
        loading = false;
      }
    } finally {
      desktopAndInfoPaneSplit.setVisible(true);
    }
  }
  
  /**
	 * Updates an xForm-item and shows the properties. Shows the properties of
	 * the item on PropertyChange !
	 * 
	 * @param it
	 *            the xForm-item
	 * @param key
	 *            the property's identifier
	 * @param o
	 *            the new property's value
	 * @param propagate
	 *            propagate through the elements item tree
	 */
  public void updateAndShowProperty(FormItem it, String key, Object o, boolean propagate) {

    if (propagateUpdates && !loading && it != null) {
      
      // The item is selected first so the property panel shows the item being changed. Ignored
      // during loading.
      if (it != getSelectedItem()) {        
        setSelectedItem(it);
        
      }
      
      it.setProperty(key, o, propagate);        
      getFormModel().setChanged();
    }
  }
  
  
  /**
   * Finds an XFPanel where c is located in the Component hierarchy.
   * 
   * @param c the c
   * @param start the form item from the start point
   * 
   * @return FormEditorPanel the form editor panel
   */
  public FormEditorPanel findXFPanel(Component c, FormItem start) {
    FormEditorPanel ret = null;
    
    while (c != null) {
      // Panels of currently selected items are skipped, so a dragged item never finds its own
      // panel as the new parent.
      if (c instanceof FormEditorPanel && !(getSelectedItem() != null && getSelectedItems().contains(((FormItemView) c).getFormItem()))) {
        break;
      }
      c = c.getParent();
    }
    ret = (FormEditorPanel) c;
    // If the found panel lies inside start, the search continues from that panel's parent. The
    // result is therefore never a descendant of start.
    if (ret!=null && start!=null && start.isAncestorOf(ret.getXFGroup())) {
      ret = findXFPanel(ret.getParent(), start);
    }
      
    return ret;
  }
  
  public FormView findRootForm(FormItem item) {
    while (item.getParent() != null) {
      item = (FormItem) item.getParent();
    }
    FormModel[] models = (FormModel[]) getFormModelVector().toArray(new FormModel[0]);
    for (int i = 0; i < models.length; i++) {
      if (models[i].getRootGroup() == item) {
        return models[i].getFormView();
      }
    }
    // Returns null when the item's root is not the root group of any loaded model.
    return null;
  }
  
  /**
   * Get the current selected item.
   * It's defined as the last item, in the sequence of selected items.
   * 
   * @return the selected item or <code>null</code>
   */
  public FormItem getSelectedItem() {
    //we want the last one
    FormItem ret = null;
    if (!selectedItems.isEmpty()) {
      // The current item is the last one in the list. addSelectedItem inserts at index 0 so that
      // it does not change this.
      ret = (FormItem) selectedItems.get(selectedItems.size() - 1);
    }
    return ret;
  }
  
  /**
   * Gets the list of selected items.
   * 
   * @return the selected items
   */
  public List getSelectedItems() {
    return selectedItems;
  }
  
  /**
   * @param it
   */
  public void addToSelection(FormItem it) {
    
    Vector v = new Vector(getSelectedItems());
    v.add(it);
    setSelectedItems(v);
  }

  /**
   * @param it
   */
  public void removeFromSelection(FormItem it) {
    
    Vector v = new Vector(getSelectedItems());
    v.remove(it);
    setSelectedItems(v);
  }

  /**
   * This method ment to be used for multiple selection stuff.
   * It clears the selection and adds the items from v.
   * 
   * @param v
   */
  public void setSelectedItems(List v) {
    
    // Does nothing when the new list holds the same items. Order is ignored, so a reordered list
    // is treated as unchanged.
    if (propagateUpdates && (selectedItems.size() != v.size() || !selectedItems.containsAll(v))) {
      
      clearSelectedItems();
      if (v.size() > 1) {
        setResizeMode(false);
        setSelectionMode(true);
        // Stores a copy so later changes to the caller's list do not change the selection. Cut and
        // delete are enabled according to the first item only.
        selectedItems = new Vector(v);
        for (int i = 0; i < selectedItems.size(); i++) {
          ((FormItem) selectedItems.get(i)).notifySelected(true);
        }
        fireSelectionChanged();
        updateTree();
        thePropertyPanel.showProperties((FormItem[]) v.toArray(new FormItem[0]));
        copyAction.setEnabled(true);
        cutAction.setEnabled(!((FormItem) v.get(0)).isRoot());
        deleteAction.setEnabled(!((FormItem) v.get(0)).isRoot());
        JComponent c = ((FormItem) selectedItems.get(0)).getJCView();
        if (c != null) {
          c.requestFocus();
        }
        Vector views = new Vector();
        Iterator it = v.iterator();
        while (it.hasNext()) {
          FormItem item = (FormItem) it.next();
          JComponent view = item.getJCView();
          if (view != null && !item.isRoot()) {
            views.add(view);
          }
        }
        selection.addItemViews(views);
      } 
      else {
        setSelectionMode(false);
        // A single item goes through setSelectedItem, and the last entry of the list wins. An
        // empty list leaves the selection cleared.
        if (!v.isEmpty()) {
          FormItem it = (FormItem) v.get(v.size()-1);
          setSelectedItem(it);
        }
      }
    }
  }
  
  /**
   * Sets the selection mode.
   * 
   * @param b
   */
  public void setSelectionMode(boolean b) {
    
    if (selectionMode && !b) {
    }
    
    selectionMode = b;
  }

  /**
   * Gets the selection mode.
   * 
   * @return the selection mode
   */
  public boolean getSelectionMode() {
    
    return selectionMode;
  
  }
  
  /**
   * Enables linking mode.
   * 
   * @param b the new link mode enabled
   */
  public void setLinkModeEnabled(boolean b) {
    linkMode = b;
    // Requires an active form, because the cursor is set on its root panel.
    Component comp = getFormModel().getRootPanel(); 
    if (b) {
      comp.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }
    else {
      comp.setCursor(null);
    }
  }
  
  /**
   * Sets the Updatepropagation.
   * Disables propagation of changes from the views to the models and
   * also vice versa as long as this method is set false.
   * 
   * @param b the new propagate updates
   */
  public void setPropagateUpdates(boolean b) {
    // Calls nest through a counter. Each false raises the level and turns propagation off. Each
    // true lowers it, and propagation comes back only when the level reaches zero. Example: false,
    // false, true leaves the level at 1 and propagation off; a second true returns it to 0 and
    // turns it on. Calls must therefore come in false/true pairs. While loading, every call only
    // forces false and leaves the counter untouched.
    if (loading) { propagateUpdates = false; }
    else if (b) {
      propagateSwitchLevel--;
      if (propagateSwitchLevel == 0) {
        propagateUpdates = true;
      }
    }
    else {
      propagateSwitchLevel++;
      propagateUpdates = false;
    }
  }
  
  /**
   * Sets a property within a transaction and inserts it's undoableEdit into the undoManager.
   * 
   * @param it the it
   * @param key the key
   * @param value the value
   */
  public void setPropertyWithTransaction(FormItem it, String key, Object value) {

    setPropertyWithTransaction(it, key, value, false);

  }
  
  /**
   * Sets property with transaction.
   * 
   * @param it the it
   * @param key the key
   * @param value the value
   * @param automatically the automatically
   */  
  public void setPropertyWithTransaction(FormItem it, String key, Object value, boolean automatically) {

    if (it.getProperty(key) == null) {
      return;
    }
    SetPropertyTransaction tpropTrans = new SetPropertyTransaction(this);
    tpropTrans.addOldPropertyState(it, key, it.getProperty(key).getValue());
    tpropTrans.addPropertyChange(it, key, value);
    tpropTrans.commit();
    fireUndoableEditHappened(new UndoableEditEvent(this, new UDSetProperties(this, tpropTrans, automatically)));
  }

  /**
   * Checks if is propagating updates.
   * Returns <code>true</code> as long as no back - propagation from the model
   * to the view and vice versa is required.
   * 
   * @return true, if is propagating updates
   */
  public boolean isPropagatingUpdates() {
    return propagateUpdates;
  }
  
  /**
   * Checks if is link mode enabled.
   * 
   * @return get, whether we are in link mode
   */
  public boolean isLinkModeEnabled() {
    return linkMode;
  }
  
  /**
   * Enables add controlling item mode.
   * 
   * @param b the new link control mode enabled
   */
  public void setLinkControlModeEnabled(boolean b) {
    linkControlMode = b;
    Component comp = getFormModel().getRootPanel(); 
    if (b) {
      comp.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }
    else {
      comp.setCursor(null);
    }
  }
  
  /**
   * Checks if is link control mode enabled.
   * 
   * @return get, whether we need to link to another item
   */
  public boolean isLinkControlModeEnabled() {
    return linkControlMode;
  }
    
  /**
   * Sets the link destination.
   * 
   * @param it
   */
  public void setLinkDestination(FormItem it) {
    linkDestination = it;
  }
  
  /**
   * Gets the link destination.
   * 
   * @return get, to which item we form a link
   */
  public FormItem getLinkDestination() {
    return linkDestination;
  }
  
  /**
   * This method returns the managed <code>FormModel</code> object
   * in the FormManager.
   * 
   * @return FormModel the <code>FormModel</code>
   */
  public FormModel getFormModel() {
    return this.theFormModel;
  }
    
  /**
   * Handling the reference to the vector of
   * <code>theFormModel</code>.
   * 
   * @return Vector
   */
  public Vector getFormModelVector() {
    return FormModels;
  }
  
  /**
   * This method handling FormView of
   * <code>theFormModel</code>.
   * 
   * @return FormView
   */
  public FormView getFormView() {
    return theFormModel.getFormView();
  }

  /**
   * This method is aligning selected items
   * accordingly with the given constant
   * 
   * @param i
   */
  public void align(short i) {
    
    if (getSelectedItems().size() == 0) { 
      return; 
    }
    FormItem first = getSelectedItem();
    FormItem parent = (FormItem) first.getParent();
    boolean ltr = true;
    // In right-to-left parents, left and right alignment swap. Center, top, bottom and
    // distribution are not affected.
    if (parent.getJCView() != null && !parent.getJCView().getComponentOrientation().isLeftToRight()) {
      ltr = false;
    }
    AlignAction action;
    switch (i) {
    case ALIGNRIGHT:
      if (ltr) {
        action = AlignAction.createAlignRightAction(this, getSelectedItems());
      } else {
        action = AlignAction.createAlignLeftAction(this, getSelectedItems());
      }
      break;
    case ALIGNLEFT:
      if (ltr) {
        action = AlignAction.createAlignLeftAction(this, getSelectedItems());
      } else {
        action = AlignAction.createAlignRightAction(this, getSelectedItems());
      }
      break;
    case ALIGNCENTER:
      action = AlignAction.createAlignXCenterAction(this, getSelectedItems());
      break;
    case XDIST:
      action = AlignAction.createXDistributor(this, getSelectedItems());
      break;
    case YDIST:
      action = AlignAction.createYDistributor(this, getSelectedItems());
      break;
    case ALIGNTOP:
      action = AlignAction.createAlignTopAction(this, getSelectedItems());
      break;
    case ALIGNBOTTOM:
      action = AlignAction.createAlignBottomAction(this, getSelectedItems());
      break;
    default:
      action = null;
    }
    
    if (action != null) {
      action.doAlign();
      
      fireUndoableEditHappened(new UndoableEditEvent(this, action));
    }
  }

  /**
   * Convenience method for erasing items, sending undoableEdits etc.
   * 
   * @param model the code model
   * @param v the items to remove
   * @param erase whether to erase the nodes
   * @param query if a confirmation dialog must be displayed for each item
   * @param record whether to record this to undoableEdit queue
   */
  public void remove(FormModel model, List v, boolean erase, boolean query, boolean record) {
    remove(model, v, erase, query, record, false);
  }
  
  /**
   * Does the remove operation, but does not record its action as an undoable
   * edit.
   * 
   * @param model the code model
   * @param parent the parent of the items to remove
   * @param v the items to remove
   * @param clearLinks whether to clear links regarding to the removed items
   */
  public void doRemove(FormModel model, FormItem parent, List v, boolean clearLinks) {
    selection.clear();
    for (Iterator it = v.iterator(); it.hasNext();) {
      FormItem item = (FormItem) it.next();
      parent.remove(item);
      // Any item that links to the removed one through link or linkedControl gets that property
      // reset to an empty string. The reverse maps are keyed by the removed item's id.
      if (clearLinks && item.getProperty("id") != null) {
        String linkedById = (String) revLinkMap.get(item.getProperty("id").getStringValue());
        FormItem linkedBy = getItemById(linkedById);
        if (linkedBy != null && linkedBy.hasProperty("link")) {
          linkedBy.setProperty("link", "", true);
        }
        linkedById = (String) revLinkControlMap.get(item.getProperty("id").getStringValue());
        linkedBy = getItemById(linkedById);
        if (linkedBy != null && linkedBy.hasProperty("linkedControl")) {
          linkedBy.setProperty("linkedControl", "", true);
        }
      }
      itemVector.remove(item);
      unregisterMouseListeners(item);
    }
    updateTree();
    if (parent != null) {
      setSelectedItem(parent);
    }
    else {
      selectedItems.clear();
      fireSelectionChanged();
      cutAction.setEnabled(false);
      copyAction.setEnabled(false);
      deleteAction.setEnabled(false);
    }
    model.setChanged();
    model.updateLevelOrderTraversal();
  }
  
  /**
   * Convenience method for erasing items, sending undoableEdits etc.
   * 
   * @param model the code model
   * @param v the items to remove
   * @param erase whether to erase the nodes
   * @param query if a confirmation dialog must be displayed for each item
   * @param record whether to record this to undoableEdit queue
   * @param automatically can the edit be activated automatically by ChangeFormClassAction?
   */
  public void remove(FormModel model, List v, boolean erase, boolean query, boolean record, boolean automatically) {
    if (v.isEmpty()) return;
    boolean doRemove = true;
    if (query) {
      // Asks each item in turn and stops at the first refusal. In that case nothing at all is
      // removed.
      for (Iterator it = v.iterator(); it.hasNext() && doRemove;) {
        FormItem item = (FormItem) it.next();
        doRemove = item.queryRemove();
      }
    }
    if (doRemove) {
      selection.clear();
      FormItem oldParent = (FormItem) ((FormItem) v.get(0)).getParent();
      UDRemoveItem udr = null;
      // The undo edit is built before doRemove because its constructor reads child indexes and
      // reverse links that the removal destroys. All items are treated as children of the first
      // item's parent.
      if (record) {
        udr = new UDRemoveItem(model, oldParent, v, automatically);
      }

      doRemove(model, oldParent, v, true);

      if (udr != null) {
        fireUndoableEditHappened(new UndoableEditEvent(this, udr));
      }
    }
  }
  
  /**
   * Registers the mouse listeners to the form item.
   * 
   * @param it the form item
   */
  public void registerMouseListeners(FormItem it) {
    // The item's lock and registered flag keep the listeners from being added twice.
    synchronized (it.getRegisterLock()) {
      if (!it.isRegistered() && it.getJCView() != null) {
        it.setRegistered(true);
        it.getJCView().addFocusListener(unHighlightListener);
        it.getJCView().addMouseMotionListener(itemDragListener);
        it.getJCView().addMouseListener(itemClickListener);
        // Children of an XFGrouping get no key-move listener, because the grouping moves as a
        // whole.
        if (!(it.getParent() instanceof XFGrouping)) {
          registerKeyMoveListener(it.getJCView());
        }
        it.getJCView().addKeyListener(tabListener);
      }
    }
  }
  
  /**
   * Unregisters the mouse listeners from the form item.
   * 
   * @param it the form item
   */
  public void unregisterMouseListeners(FormItem it) {
    synchronized (it.getRegisterLock()) {
      if (it.isRegistered() && it.getJCView() != null) {
        it.getJCView().removeFocusListener(unHighlightListener);
        it.getJCView().removeMouseMotionListener(itemDragListener);
        it.getJCView().removeMouseListener(itemClickListener);
        unregisterKeyMoveListener(it.getJCView());
        it.getJCView().removeKeyListener(tabListener);
        it.setRegistered(false);
      }
    }
  }
  
  /**
   * Do insert items.
   * 
   * @param model the model
   * @param parent the parent
   * @param items the items
   * @param resize the resize
   * 
   * @return the XF undoable edit
   */
  private XFUndoableEdit doInsertItems(FormModel model, FormItem parent, List items, boolean resize) {
    return doInsertItems(model, parent, items, resize, null);
  }

  /**
   * Does the insert of items in a new parent element. Since this is optionally
   * used in undo and redo events, the code is factored out of the insertItems
   * function.
   * 
   * @param model the code model
   * @param parent the parent item
   * @param items the item
   * @param resize whether to resize the parent if needed
   * @param idx the idx
   * 
   * @return the XF undoable edit
   */
  private XFUndoableEdit doInsertItems(FormModel model, FormItem parent, List items, boolean resize, List idx) {
    XFUndoableEdit ret = null;
    // Items are processed from last to first. When idx is given, it holds one child index per item
    // in the same order as items, and the items are processed by ascending child index instead.
    Integer[] order = new Integer[items.size()];
    for (int k = 0; k < order.length; k++) {
      order[k] = new Integer(k);
    }
    if (idx != null) {
      final List fidx = idx;
      Arrays.sort(order, new Comparator() {
        public int compare(Object o1, Object o2) {
          return ((Integer) fidx.get(((Integer) o2).intValue())).intValue()
            - ((Integer) fidx.get(((Integer) o1).intValue())).intValue();
        }
      });
    }
    for (int n = items.size() - 1; n >= 0; n--) {
      int i = order[n].intValue();
      FormItem item = (FormItem) items.get(i);
      if (idx == null) {
        parent.add(item);
      }
      else {
        int index = ((Integer) idx.get(i)).intValue();
        // An index beyond the current child count is clamped to the end, so a stale index appends
        // instead of failing.
        if (index > parent.getChildCount()) {
          index = parent.getChildCount();
        }
        parent.insert(item, index);
      }      
      // Redo inserts the same item objects again. The contains check keeps itemVector free of
      // duplicates.
      if (!itemVector.contains(item)) {
        itemVector.add(item);
      }
      registerMouseListeners(item);
    }
    updateTree();
    setSelectedItems(items);
    cutAction.setEnabled(true);
    copyAction.setEnabled(true);
    deleteAction.setEnabled(true);
    model.setChanged();
    model.updateLevelOrderTraversal();
    if (resize) {
      for (Iterator it = items.iterator(); it.hasNext();) {
        FormItem item = (FormItem) it.next();
        ret = item.autoResizeParent();
      }
    }
    return ret;
  }

  /**
   * Insert the new items into a parent and sends an undoableEdit to the undomanager if <code>record</code> 
   * is <code>true</code>. The parent is resized if needed.
   * 
   * @param model the model
   * @param parent the parent
   * @param items the items
   * @param record the record
   * 
   * @return the insertion undoable edit
   */
  public UDInsertItem insertItems(FormModel model, FormItem parent, List items, boolean record) {
    return insertItems(model, parent, items, record, true);
  }
  
  /**
   * Insert the new items into a parent and sends an undoableEdit to the undoManager if <code>record</code> 
   * is <code>true</code>.
   * 
   * @param model the model
   * @param parent the parent item
   * @param items the items
   * @param record the record
   * @param resize the resize
   * 
   * @return XFUndoableEdit.udInsertItem the insertion undoableEdit
   */
  public UDInsertItem insertItems(FormModel model, FormItem parent, List items, boolean record, boolean resize) {
    if (items.isEmpty()) return null;
    selection.clear();
    UDInsertItem udr = null;
    // The edit is created before inserting. A parent resize caused by the insert is nested into
    // it, so both are undone together.
    if (record) {
      udr = new UDInsertItem(model, parent, items);
    }

    XFUndoableEdit autoResize = doInsertItems(model, parent, items, resize);

    if (udr != null) {
      if (autoResize != null) {
        udr.addChildEdit(autoResize);
      }
      fireUndoableEditHappened(new UndoableEditEvent(this, udr));
    }
    return udr;
  }

  /**
   * Adds the form item to the set of items and registers mouse listeners.
   * 
   * @param it the form item to register
   */
  public void registerItem(FormItem it) {
    if (it != null && !itemVector.contains(it)) {
      itemVector.add(it);
      registerMouseListeners(it);
    }
    theFormModel.setChanged();
  }

  /**
   * Destroys the item and updates the tree.
   * 
   * @param it the form item to unregister
   */
  public void unregisterItem(FormItem it) {
    if (it != null) {
      it.destroy();
      updateTree();
    }
    theFormModel.setChanged();
  }
  
  /**
   * Clears the model for the current visible ( active )form.
   */
  public void clearCurrentModel() {

    // The form is cleared only when the dialog returns 3. The selection is dropped first so no
    // item of the cleared model stays selected.
    if (XFDialog.showConfirmDialog(
      XFormsBuilder.getInstance().editorFrame,
      res.getString("xtit_reset_form"),
      res.getString("MSG_RESET_FORM"),
      XFDialog.YES_NO_OPTION) == XFDialog.YES) {
      
      // Deselect the old root item.
      setSelectedItem(null);
      
      theFormModel.clearModel();
      theModelTree.updateUI();
      theFormModel.setChanged();
    }
  }
  
  /**
   * Clears all forms and the Project specific information like
   * data manager contents. Also clears the form models.
   */
  public void clearAll() {
    checkFormName(false);
    setSelectedItem(null);

    selectedItems.clear();
    selection.clear();
    fireSelectionChanged();
    linkDestination = null;
    FormModel cgm = null;
    FormView cgv = null;
    linkMap.clear();
    revLinkMap.clear();
    linkControlMap.clear();
    revLinkControlMap.clear();

    itemById.clear();
    // The toolbar's own ids are mapped again right after clearing, so they stay resolvable through
    // getItemById.
    itembar.addIdsToMap(itemById);
    
    while (FormModels.size() > 0) {
      cgm = (FormModel) FormModels.lastElement();

      cgv = cgm.getFormView();
      getEditorManager().getEditorView().removeF6Traversable(cgv);
      tabber.remove(cgv);
      cgm.destroy();
      FormModels.remove(cgm);
    }
    
    cgm = null;
    cgv = null;
    FormModels.clear();
    for (int i = 0; i < itemVector.size(); i++) {
      unregisterItem((FormItem) itemVector.get(i));
    }
    itemVector.clear();
    tabber.updateUI();
    // Assigned directly instead of through setGridStep, so no items are rescaled and no undo edit
    // is recorded.
    gridstep = defaultgridstep;
    
    if (theEditorManager.getEditorView() != null) {
      theEditorManager.getEditorView().getProjectBrowser().updateTree();
    }
    // The model tree gets a fresh, empty model so it never shows a destroyed form.
    theModelTree.setModel(new FormModel(this));
    updateTree();
    checkFormName(true);
  }

  public void newProject() {

    clearAll();
    FormView first = null;
    Element node = null;
    Object xmldoc = null;
    try {
      try {
        xmldoc = theEditorManager.getLocalResourceHandler().
          getResource(Global.getProperty("XMLPath") + "/" + Global.getProperty("FormItemSpec"));
      }
      catch (XFResourceException ex) {
        logCat.error("Error loading Form Item Specification: " + ex.getMessage());
      }
      
        node = 
          (Element)
            XFDomHelperClient.getInstance()
              .Resource2Node((byte[])xmldoc, FormModel.getDocument());
      
      // Every form element in initforms needs name, class, htmlfragment and autobuttons
      // attributes. dragdrop is optional.
      NodeList forms = ((Element) node.getElementsByTagName("initforms").item(0)).getElementsByTagName("form");
      FormView tview = null;

      for (int i = 0; i < forms.getLength(); i++) {
          tview = addView(forms.item(i).getAttributes().getNamedItem("name").getNodeValue());
          tview.getFormModel().getRootGroup().setProperty("class", forms.item(i).getAttributes().getNamedItem("class").getNodeValue(), true);
          tview.getFormModel().getRootGroup().setProperty("htmlfragment", forms.item(i).getAttributes().getNamedItem("htmlfragment").getNodeValue(), true);
          tview.getFormModel().getRootGroup().setProperty("autobuttons", forms.item(i).getAttributes().getNamedItem("autobuttons").getNodeValue(), true);
          if (forms.item(i).getAttributes().getNamedItem("dragdrop") != null) {
            tview.getFormModel().getRootGroup().setProperty("dragdrop", forms.item(i).getAttributes().getNamedItem(
              "dragdrop").getNodeValue(), true);
          }
          if (first == null) {
            first = tview;
          }
      }    

      theEditorManager.getEditorView().getProjectBrowser().updateTree();

    }
    catch (XFormsException ex) {
      
      logCat.warn("Malformed forms initialization description in guiitems.xml.");
      logCat.warn("Initializing with defaults.");
      if (ex.getInnerException() != null) {
        logCat.error(ex.getInnerException().getClass().getName() + " - " + ex.getInnerException().getMessage());
      }
      clearAll();
      // Fallback when the specification cannot be parsed: five default forms, where the last two
      // get class list. The first of them becomes active.
      first = addView(res.getString("LBL_EDIT"));
      addView(res.getString("LBL_SHOW"));
      addView(res.getString("LBL_RESPOND"));
      addView(res.getString("LBL_LISTEDIT")).getFormModel().getRootGroup().setProperty("class", "list", true);
      addView(res.getString("LBL_LISTSHOW")).getFormModel().getRootGroup().setProperty("class", "list", true);
    }
    
    if (first != null) {
      setActiveForm(first);
    }
  }
    
  /**
   * Creates a new Icon for the button.
   * 
   * @param path the path
   * 
   * @return the icon
   */
  private Icon createIcon(String path) {
    try {
      return new ImageIcon(getEditorManager().getLocalResourceHandler().getResource(path));
    }
    catch (XFormsException e) {
      logCat.error("could not load icon from " + path + ": " + e.getMessage());
      return null;
    }
  }
  
  /**
   * Sets the maximum preferred size of the array of components.
   * 
   * @param c the components
   */
  private void setMaxPreferredSize(JComponent[] c) {
    if (c.length == 0)
      return;
    // All buttons get the largest width and height. Example: 20x16 and 24x18 both become 24x18.
    Dimension d = new Dimension(0, 0);
    for (int i = 0; i < c.length; i++) {
      if (c[i].getPreferredSize().width > d.width)
        d.width = c[i].getPreferredSize().width;
      if (c[i].getPreferredSize().height > d.height)
        d.height = c[i].getPreferredSize().height;
    }
    for (int i = 0; i < c.length; i++) {
      c[i].setPreferredSize(d);
    }
  }
  
  /**
   * This method places all the UI elements of the EditorView.
   */
  public void buildUI() {
    
    tabber.setName("tab_forms"); //$NON-NLS-1$
    contentPane.setLayout(new BorderLayout());
    tb.add(itembar);
    theModelTree.setMinimumSize(new Dimension(70, 40));
    thePropertyPanel.setMinimumSize(new Dimension(115, 40));
    treePropertySplitter = new ExpandableSplitPane(ExpandableSplitPane.VERTICAL_SPLIT, true, closeableModelTreePane, thePropertyPanel);
    treePropertySplitter.setDividerLocation(300);
    infoPane = new LogAndProjectCheckView(getEditorManager());
    infoPane.setName("tab_info_area");
    CloseablePane cp = new CloseablePane(infoPane);
    cp.addCloseButtonListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        hideInfoPane();
      }
    });
    
    JPanel toolbar = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));
    JButton[] buttons = new JButton[4];
    buttons[0] = infoPane.getUpdateAction().getButton();
    buttons[0].setIcon(createIcon("icons/refresh.gif"));
    buttons[0].setName("button_info_update");
    buttons[0].setToolTipText(res.getString("xtol_refresh"));
    toolbar.add(buttons[0]);
    JButton sButton = infoPane.getSelectAllAction().getButton();
    sButton.setText("Select All");
    sButton.setName("button_info_select_all");
    sButton.setToolTipText(res.getString("xtol_select_all"));
    toolbar.add(sButton);
    buttons[1] = infoPane.getCopyToClipboardAction().getButton();
    buttons[1].setIcon(createIcon("icons/copy.gif"));
    buttons[1].setName("button_info_copy");
    buttons[1].setToolTipText(res.getString("xtol_copy"));
    toolbar.add(buttons[1]);
    buttons[2] = infoPane.getPrevAction().getButton();
    buttons[2].setIcon(createIcon("icons/msgup.gif"));
    buttons[2].setName("button_info_prev");
    buttons[2].setToolTipText(res.getString("xtol_previous_entry"));
    toolbar.add(buttons[2]);
    buttons[3] = infoPane.getNextAction().getButton();
    buttons[3].setIcon(createIcon("icons/msgdown.gif"));
    buttons[3].setName("button_info_next");
    buttons[3].setToolTipText(res.getString("xtol_next_entry"));
    toolbar.add(buttons[3]);
    setMaxPreferredSize(buttons);
    cp.setTitleComponent(toolbar);
    
    desktopAndInfoPaneSplit = new ExpandableSplitPane(ExpandableSplitPane.VERTICAL_SPLIT, tabber, cp);
    
    desktopAndStateView = new JPanel();
    desktopAndStateView.setLayout(new BorderLayout());
    desktopAndStateView.add(desktopAndInfoPaneSplit, BorderLayout.CENTER);
    
    stateView = new StateView();
    desktopAndStateView.add(stateView, BorderLayout.SOUTH);
    
    editPropertySplitter = new ExpandableSplitPane(
        ExpandableSplitPane.HORIZONTAL_SPLIT,
        true,
        desktopAndStateView,
        treePropertySplitter);
    
    editPropertySplitter.setResizeWeight(.8d);
    editPropertySplitter.setDividerLocation(570);
    
    contentPane.add(editPropertySplitter, BorderLayout.CENTER);
  }
  
  /**
   * Updates the content of the project check view.
   * This is the second tab in the "log and project check" window.
   * 
   * @param report the report
   */
  public void updateProjectCheck(ConsistencyCheckReport report) {
    infoPane.setCheckReport(report);
  }
  
  /**
   * Update508check.
   * 
   * @param report the report
   */
  public void update508Check( ConsistencyCheckReport report ) {
	  infoPane.set508CheckReport(report);
  }
  
  /**
   * Opens and shows the log view.
   */
  public void showLogView() {
    showInfoPane();
    infoPane.updateClientLog();
    infoPane.updateServerLog();
    infoPane.showClientLog();
  }
  
  /**
   * Opens and shows the project check view.
   */
  public void showProjectCheck() {
    showInfoPane();
    infoPane.showProjectCheck();
  }
  
  public void show508Check() {
    showInfoPane();
    infoPane.showSection508Check();
  }

  
  /**
   * Shows the info pane.
   */
  public void showInfoPane() {
    synchronized (desktopAndInfoPaneSplit) {
      if (!desktopAndInfoPaneSplit.isBottomComponentExpanded()) {
        desktopAndInfoPaneSplit.setBottomComponentExpanded(true);
        getEditorManager().getEditorView().setShowInfoPaneChecked(true);
        infoPane.setVisible(true);
        desktopAndStateView.repaint();
      }
    }
  }
  
  /**
   * Hides the info pane.
   */
  public void hideInfoPane() {
    synchronized (desktopAndInfoPaneSplit) {
      if (desktopAndInfoPaneSplit.isBottomComponentExpanded()) {
        desktopAndInfoPaneSplit.setBottomComponentExpanded(false);
        infoPane.deselectAll();
        getEditorManager().getEditorView().setShowInfoPaneChecked(false);
        infoPane.setVisible(false);
        desktopAndInfoPaneSplit.repaint();
      }
    }
  }
  
  /**
   * Initialize the info pane.
   */
  public void initInfoPane() {
    synchronized (desktopAndInfoPaneSplit) {
      desktopAndInfoPaneSplit.setTopComponentExpanded(true);
      desktopAndInfoPaneSplit.setBottomComponentExpanded(true);
      desktopAndInfoPaneSplit.setDividerLocation(.65d);
      desktopAndInfoPaneSplit.setResizeWeight(.65d);
      hideInfoPane();
    }
  }
  
  /**
   * Saves the info pane state.
   * 
   * @return the expandable split pane. state
   */
  public ExpandableSplitPane.State saveInfoPaneState() {
    return desktopAndInfoPaneSplit.saveState();
  }
  
  /**
   * Resets the info pane state.
   * 
   * @param state the state
   */
  public void resetInfoPaneState(ExpandableSplitPane.State state) {
    synchronized (desktopAndInfoPaneSplit) {
      showInfoPane();
      desktopAndInfoPaneSplit.setDividerLocation(state.getDividerLocation());
      desktopAndInfoPaneSplit.setResizeWeight(state.getResizeWeight());
      if (!state.isBottomComponentExpanded()) {
        hideInfoPane();
      }
    }
  }
  
  /**
   * Checks if is info pane visible.
   * 
   * @return true, if is info pane visible
   */
  public boolean isInfoPaneVisible() {
    return desktopAndInfoPaneSplit.isBottomComponentExpanded();
  }
  
  /**
   * Returns the info pane.
   * 
   * @return LogAndProjectCheckView the info pane
   */
  public LogAndProjectCheckView getInfoPane() {
    return infoPane;
  }

  /**
   * Checks if an item is currently being dragged.
   * 
   * @return true, if an item is being dragged
   */
  public boolean isDraggingItem() {
    return draggingItem;
  }

  /**
   * Returns the nearest FormItemView containing the component.
   * 
   * @param c the component
   * 
   * @return the form item view or <code>null</code>
   */
  private FormItemView getParentView(Component c) {
    while (c != null && !(c instanceof FormItemView)) {
      c = c.getParent();
    }
    return (FormItemView) c;
  }

  /* (non-Javadoc)
   * @see java.awt.dnd.DropTargetListener#drop(java.awt.dnd.DropTargetDropEvent)
   */
  public void drop(DropTargetDropEvent de) {
    Transferable transferable = de.getTransferable();
    // The drop is accepted and marked complete before the data is inspected, so the drag source
    // always sees success.
    de.acceptDrop(DnDConstants.ACTION_MOVE);
    de.dropComplete(true);
    FormItem it = null;
    GenericDataObject dataObj = null;
    String s = null;
    FormItemView source = getParentView(((DropTarget) de.getSource()).getComponent());
    it = source.getFormItem();
    if (it != null) {
      if (transferable.isDataFlavorSupported(XNode.XFlavor)) {
        // a data node was dropped: bind the item to it
        try {
          dataObj = (GenericDataObject) ((Object[]) transferable.getTransferData(XNode.XFlavor))[0];
        }
        catch (Exception ex1) {
          logCat.error(ex1.getMessage());
        }
        if (dataObj != null) {
          s = dataObj.getTreePath();
          if (s != null && s.length() > 0) {
            // Paths starting with /DataSchema are bound through schemaRef. All other paths are
            // bound through propertyRef.
            if (s.startsWith("/DataSchema")) {
              if (it.hasProperty("schemaRef")) {
                setPropertyWithTransaction(it, "schemaRef", s);
                if (it instanceof XFImage) {
                  String ref = it.getProperty("url").getStringValue();
                  // An image without a url gets the name of the binding property as its url.
                  if ("".equals(ref)) {
                    setPropertyWithTransaction(it, "url", "schemaRef");
                  }
                }
              }
            }
            else if (it.hasProperty("propertyRef")) {
              setPropertyWithTransaction(it, "propertyRef", s);
              if (it instanceof XFImage) {
                String ref = it.getProperty("url").getStringValue();
                if ("".equals(ref)) {
                  setPropertyWithTransaction(it, "url", "propertyRef");
                }
              }
            }
          }
        }
      }
      else if (transferable.isDataFlavorSupported(FormItem.formItemFlavor)) {
        // Snaps the dragged selection, reselects it and lets the parent grow to fit. Only the
        // resize is recorded as an edit.
        Vector v = new Vector(getSelectedItems());
        snapToGrid(v, false);
        setSelectedItems(v);
        getFormModel().updateLevelOrderTraversal();
        XFUndoableEdit edit1 = it.autoResizeParent();
        if (edit1 != null) {
          fireUndoableEditHappened(new UndoableEditEvent(this, edit1));
        }
      }
    }
  }

  /* (non-Javadoc)
   * @see java.awt.dnd.DragGestureListener#dragGestureRecognized(java.awt.dnd.DragGestureEvent)
   */
  public void dragGestureRecognized(DragGestureEvent de) {
    if (de.getComponent() instanceof FormItemView) {
      JComponent jc = (JComponent) de.getComponent();
      FormItem it = ((FormItemView) jc).getFormItem();
      boolean ok = true;
      // In multi-selection mode, dragging an item outside the selection does not leave resize
      // mode.
      if (selectionMode && !selectedItems.contains(it)) {
        ok = false;
      }
      if (it != null && ok) {
        setResizeMode(false);
      }
    }
  }

  public void dragDropEnd(DragSourceDropEvent dsde) {}

  public void dragEnter(DragSourceDragEvent dsde) {}

  public void dragExit(DragSourceEvent dse) {}

  public void dragOver(DragSourceDragEvent dsde) {}

  public void dropActionChanged(DragSourceDragEvent dsde) {}

  public void dragEnter(DropTargetDragEvent dtde) {}

  public void dragExit(DropTargetEvent dte) {}

  /**
   * Moves the dragged selected item and reparents it when it is
   * dragged over another possible parent.
   */
  public void dragOver(DropTargetDragEvent de) {
    scrollSelectedItemsToVisible();
    if (de.getSource() instanceof FormItemDropTarget && de.isDataFlavorSupported(FormItem.formItemFlavor)) {
      FormItemDropTarget dt = (FormItemDropTarget) de.getSource();
      Point p = de.getLocation();
      FormItem it = dt.getView().getFormItem();
      // Only the currently selected item is moved by drag-over events.
      if (it == getSelectedItem()) {
        int dx = p.x - it.xoffset;
        int dy = p.y - it.yoffset;
        FormItem rootItem = it.getRoot();
        JComponent rootView = rootItem.getJCView();
        FormItemView dtv = getDropTarget(rootView, new FormItem[] { it }, it.getJCView(), p);
        if (dtv != null) {
          FormItem dtitem = dtv.getFormItem();
          if (dtitem != it.getParent()) {
            FormItem oldParent = (FormItem) it.getParent();
            Point rootToOld = oldParent.getTranslationFrom(rootItem);
            Point rootToNew = dtitem.getTranslationFrom(rootItem);
            rootToNew.translate(rootToOld.x, rootToOld.y);
            selection.setVisible(false);
            Rectangle repaintRect = selection.getBounds();
            JComponent selParent = (JComponent) selection.getParent();
            selection.getParent().remove(selection);
            selection.moveItemByF(-rootToNew.x, -rootToNew.y);
            selection.setFormItemParent(dtitem);
            ((Container) dtv).add(selection);
            selection.setVisible(true);
            selParent.repaint(repaintRect);
            updateTree();
          }
        }
        moveSelection(dx, dy);
      }
    }
  }

  public void dropActionChanged(DropTargetDragEvent dtde) {}

  /**
   * Checks if grids are visible.
   * 
   * @return true, if grids are visible
   */
  public boolean isGridsVisible() {
    return gridsVisible;
  }

  /**
   * Removes the property change listener.
   * 
   * @param l the l
   */
  public synchronized void removePropertyChangeListener(PropertyChangeListener l) {
    if (changeListeners != null) {
      changeListeners.removeElement(l);
    }
  }

  /**
   * Adds the property change listener.
   * 
   * @param l the l
   */
  public synchronized void addPropertyChangeListener(PropertyChangeListener l) {
    if (changeListeners == null) {
      changeListeners = new Vector();
    }
    changeListeners.add(l);
  }

  /**
   * Removes the undoable edit listener.
   * 
   * @param l the l
   */
  public synchronized void removeUndoableEditListener(UndoableEditListener l) {
    if (undoableEditListeners != null && undoableEditListeners.contains(l)) {
      // Listener vectors are replaced by copies instead of being changed in place. A firing loop
      // keeps iterating its old vector even if listeners change meanwhile.
      Vector v = (Vector) undoableEditListeners.clone();
      v.removeElement(l);
      undoableEditListeners = v;
    }
  }

  /**
   * Adds the undoable edit listener.
   * 
   * @param l the l
   */
  public synchronized void addUndoableEditListener(UndoableEditListener l) {
    Vector v = undoableEditListeners == null ? new Vector(2) : (Vector) undoableEditListeners.clone();
    if (!v.contains(l)) {
      v.addElement(l);
      undoableEditListeners = v;
    }
  }

  /**
   * Moves (arrow keys) or resizes (Ctrl + arrow keys) the selection via the
   * keyboard; Delete removes the selected items.
   */
  private class KeyMoveListener implements KeyListener {

    /** Whether a move or resize transaction is running. */
    private boolean running;

    /** The step in pixels. */
    private int step;

    /** The timer for increasing the step. */
    private Timer incStepTimer;

    /**
     * Starts a move or resize transaction.
     */
    private void startAction() {
      running = true;
      step = getAttachToGrid() ? gridstep : 1;
      TimerTask incStepTask;
      if (getAttachToGrid()) {
        step = gridstep;
        incStepTask = null;
      }
      else {
        step = 1;
        incStepTask = null;
      }
      selection.startTransaction();
      if (incStepTask != null) {
        incStepTimer = new Timer(true);
        incStepTimer.schedule(incStepTask, 1000);
      }
    }

    /**
     * Finishes the running transaction and records it as undoable edit.
     * 
     * @param avoidSnap the avoid snap
     */
    private void finishAction(boolean avoidSnap) {
      // Only one transaction can be open at a time. running is reset so the next press starts a
      // new one, and an edit is fired only if the transaction produced one.
      if (running) {
        XFUndoableEdit edit = selection.finishTransaction(avoidSnap);
        if (edit != null) {
          fireUndoableEditHappened(new UndoableEditEvent(FormManager.this, edit));
        }
        if (incStepTimer != null) {
          incStepTimer.cancel();
        }
        running = false;
      }
    }

    /* (non-Javadoc)
     * @see java.awt.event.KeyListener#keyPressed(java.awt.event.KeyEvent)
     */
    public void keyPressed(KeyEvent e) {
      int code = e.getKeyCode();
      boolean up = code == KeyEvent.VK_UP || code == KeyEvent.VK_KP_UP;
      boolean down = code == KeyEvent.VK_DOWN || code == KeyEvent.VK_KP_DOWN;
      boolean left = code == KeyEvent.VK_LEFT || code == KeyEvent.VK_KP_LEFT;
      boolean right = code == KeyEvent.VK_RIGHT || code == KeyEvent.VK_KP_RIGHT;
      if (e.isControlDown()) {
        if (up) {
          // A transaction starts on the first key press and ends on key release. Auto-repeated
          // presses while the key is held therefore add up to one undoable edit.
          if (!running) {
            startAction();
          }
          Dimension max = selection.getMaxResizeAmount();
          int dy = -step;
          // getMaxResizeAmount bounds shrinking. A step more negative than the bound is reduced to
          // it. Example, step 8 and max.height -3: dy becomes -3. Growing down or right has no
          // bound here.
          if (dy < max.height) {
            dy = max.height;
          }
          selection.resizeItemBy(0, dy);
          scrollToSelectionVisible();
        }
        else if (down) {
          if (!running) {
            startAction();
          }
          selection.resizeItemBy(0, step);
          scrollToSelectionVisible();
        }
        else if (left) {
          if (!running) {
            startAction();
          }
          Dimension max = selection.getMaxResizeAmount();
          int dx = -step;
          if (dx < max.width) {
            dx = max.width;
          }
          selection.resizeItemBy(dx, 0);
          scrollToSelectionVisible();
        }
        else if (right) {
          if (!running) {
            startAction();
          }
          selection.resizeItemBy(step, 0);
          scrollToSelectionVisible();
        }
      }
      else if (up) {
        if (!running) {
          startAction();
        }
        selection.moveItemBy(0, -step);
        scrollToSelectionVisible();
        selection.requestFocus();
        e.consume();
      }
      else if (down) {
        if (!running) {
          startAction();
        }
        selection.moveItemBy(0, step);
        scrollToSelectionVisible();
        selection.requestFocus();
        e.consume();
      }
      else if (left) {
        if (!running) {
          startAction();
        }
        selection.moveItemBy(-step, 0);
        scrollToSelectionVisible();
        selection.requestFocus();
        e.consume();
      }
      else if (right) {
        if (!running) {
          startAction();
        }
        selection.moveItemBy(step, 0);
        scrollToSelectionVisible();
        selection.requestFocus();
        e.consume();
      }
      else if (code == KeyEvent.VK_DELETE) {
        remove(getFormModel(), getSelectedItems(), false, true, true);
      }
    }

    /* (non-Javadoc)
     * @see java.awt.event.KeyListener#keyReleased(java.awt.event.KeyEvent)
     */
    public void keyReleased(KeyEvent e) {
      switch (e.getKeyCode()) {
      case KeyEvent.VK_ESCAPE:
        tabber.requestFocus();
        tabber.clearAllInnerFocus();
        break;
      case KeyEvent.VK_LEFT:
      case KeyEvent.VK_UP:
      case KeyEvent.VK_RIGHT:
      case KeyEvent.VK_DOWN:
      case KeyEvent.VK_KP_UP:
      case KeyEvent.VK_KP_DOWN:
      case KeyEvent.VK_KP_LEFT:
      case KeyEvent.VK_KP_RIGHT:
        // Releasing any arrow key closes the running transaction, with avoidSnap set to true.
        finishAction(true);
        selection.requestFocus();
        e.consume();
        break;
      default:
        break;
      }
    }

    /* (non-Javadoc)
     * @see java.awt.event.KeyListener#keyTyped(java.awt.event.KeyEvent)
     */
    public void keyTyped(KeyEvent e) {}
  }

  /**
   * Notifies the property change listeners.
   * 
   * @param e the event
   */
  protected void firePropertyStateChanged(PropertyChangeEvent e) {
    if (changeListeners != null) {
      Vector listeners = changeListeners;
      int count = listeners.size();
      for (int i = 0; i < count; i++) {
        ((PropertyChangeListener) listeners.elementAt(i)).propertyChanged(e);
      }
    }
  }

  /**
   * Notifies the undoable edit listeners.
   * 
   * @param e the event
   */
  public void fireUndoableEditHappened(UndoableEditEvent e) {
    if (undoableEditListeners != null) {
      // The vector reference is read once, so listeners added during this call are not notified.
      Vector listeners = undoableEditListeners;
      int count = listeners.size();
      for (int i = 0; i < count; i++) {
        ((UndoableEditListener) listeners.elementAt(i)).undoableEditHappened(e);
      }
    }
  }

  /**
   * Checks whether links are highlighted.
   * 
   * @return always <code>true</code>
   */
  public final boolean isShowLinksEnabled() {
    return true;
  }
  
  /* (non-Javadoc)
   * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
   */
  public void mousePressed(MouseEvent me) {}

  /**
   * On a right mouse release on the tabber, shows the tab context menu
   * if the click lies within the selected tab's horizontal bounds,
   * otherwise the reduced tab context menu.
   */
  public void mouseReleased(MouseEvent me) {
    if (SwingUtilities.isRightMouseButton(me)) {
      int selIndex = tabber.getSelectedIndex();
      Rectangle rectangle = selIndex < 0 ? null : tabber.getBoundsAt(selIndex);
      // Both bounds are strict, so a click exactly on a tab edge shows the reduced menu. The
      // reduced menu offers only the add-form item. Without a selected tab it is shown too.
      if (rectangle != null && me.getX() > rectangle.x && me.getX() < rectangle.x + rectangle.width) {
        tabContextMenu.show((Component) me.getSource(), me.getX(), me.getY());
      } else {
        tabReducedContextMenu.show((Component) me.getSource(), me.getX(), me.getY());
      }
    }
  }

  /* (non-Javadoc)
   * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
   */
  public void mouseClicked(MouseEvent me) {   
  }

  /* (non-Javadoc)
   * @see java.awt.event.MouseListener#mouseEntered(java.awt.event.MouseEvent)
   */
  public void mouseEntered(MouseEvent me) {
  }

  /* (non-Javadoc)
   * @see java.awt.event.MouseListener#mouseExited(java.awt.event.MouseEvent)
   */
  public void mouseExited(MouseEvent me) {
  }
  
  /**
   * Gets the state view.
   * 
   * @return the state view
   */
  public StateView getStateView()
  {
    return this.stateView;
  }
  
  /**
   * Getting the reference to the EditorManager.
   * 
   * @return EditorManager
   */
  public EditorManager getEditorManager()
  {
    return theEditorManager;
  }
  
  /**
   * Getting the reference to the ItemBar.
   * 
   * @see FormItemToolBar
   * 
   * @return FormItemToolBar
   */
  public FormItemToolBar getItemBar()
  {
    return itembar;
  }
  
  /**
   * Maps an item's id to itself.
   * 
   * @param id the item's ID
   * @param it the item id
   */
  public void mapItem(String id, FormItem it) {
    itemById.put(id, it); 
  }
  
  /**
   * Get item by ID.
   * 
   * @param id the item's id
   * 
   * @return the form item
   */
  public FormItem getItemById(String id) {
    return (FormItem) itemById.get(id);
  }
  
  /**
   * Unmaps an item's id to itself.
   * 
   * @param id the item's ID
   */
  public void unmapItem(String id) {
    if (itemById != null)
      itemById.remove(id);
  }
  
  /**
   * Unmapping an item form the reference map.
   * 
   * @param it the item which have to unmap
   */
  public void unmapItem(FormItem it) {
    if (itemById != null)
      itemById.remove(it.getProperty("id").getStringValue());
  }

  /**
   * Returns the popup menu for multiselections. 
   * 
   * @return the multi select context menu
   */
  public JPopupMenu getMultiSelectContextMenu() {
    return multiSelectContextMenu;
  }

  /**
   * Sets the consistency checks enabled.
   * 
   * @param b the new consistency checks enabled
   */
  public void setConsistencyChecksEnabled(boolean b) {
    theEditorManager.setConsistencyChecksEnabled(b);
  }
  
  /**
   * Checks if is consistency checking.
   * 
   * @return true, if is consistency checking
   */
  public boolean isConsistencyChecking() {
    return theEditorManager.isConsistencyChecking();
  }
  
  /**
   * Checks whether a form with a given name exists in the current project.
   * 
   * @param form the form item to ignore
   * @param name the name of the new form
   * 
   * @return <code>true</code> if there exists already a form with the same name
   */
  public boolean existsFormWithName(FormItem form, String name) {
    Vector fms = getFormModelVector();
    if (fms != null) {
      Iterator it = fms.iterator();
      while (it.hasNext()) {
        FormModel fm = (FormModel) it.next();
        // The form being renamed is skipped, so keeping its own caption is not a clash. The
        // comparison is case-sensitive.
        if (form != fm.getRootGroup()) {
          String fname = fm.getRootGroup().getProperty("caption").getStringValue();
          if (fname.equals(name)) {
            return true;
          }
        }
      }
    }
    return false;
  }
  
  /**
   * Checks if the supplied form name is unique and a valid ID
   * 
   * @param form the form item which changes its form name
   * @param name the name of the form to check for uniqueness
   * 
   * @return <code>true</code> the form name is  valid an
   */
  
  public boolean checkFormModelName(FormItem form, String name) {
    // While name checks are off, every name is accepted.
    if (!checkFormName) {
      return true;
    }
    boolean valid = CheckName.checkFormName(name);
    if (!valid) {
      // show error dialog and return false
      String msg = res.getString("xmsg_invalid_form_id");
      msg = MessageFormat.format(msg, name);
      XFDialog.showMessageDialog(
        getEditorManager().getXFormsBuilder().editorFrame,
        res.getString("xtit_error"),
        msg, 0);
    }
    else {
      // check if form name already exists
      boolean exists = existsFormWithName(form, name);
      if (exists) {
        valid = false;
        String msg = res.getString("xmsg_form_name_exists");
        XFDialog.showMessageDialog(
          getEditorManager().getXFormsBuilder().editorFrame,
          res.getString("xtit_error"),
          msg, 0);
      }
    }
    return valid;
    
  }
  
  /**
   * Check form name.
   * 
   * @param b the b
   */
  public void checkFormName(boolean b) {
    checkFormName = b;
  }

  /**
   * Cut selected items to clipboard.
   */
  public void cutSelectedToClipboard() {
    Vector origs = new Vector(getSelectedItems());
    FormItem parent = null;
    Vector copies = new Vector();
    for (int i = 0; i < origs.size(); i++) {
      FormItem orig = (FormItem) origs.get(i);
      // A selection containing a root aborts before anything is copied or removed.
      if (orig.isRoot()) {
        return;
      }
      parent = (FormItem) orig.getParent();
      FormItem clone = orig.copy();
      copies.add(clone);
    }
    remove(getFormModel(), origs, false, false, true);
    pasteAction.setEnabled(true);
    // The grid step is stored with the copies, or 0 when the grid is not attached. Paste uses it
    // to rescale.
    theEditorManager.getClipBoard().setContents(copies, getAttachToGrid() ? getGridStep() : 0);
    setSelectedItem(parent);
  }

  /**
   * Copy selected items to clipboard.
   */
  public void copySelectedToClipboard() {
    Vector copies = new Vector();
    Vector origs = new Vector(getSelectedItems());
    for (int i = 0; i < origs.size(); i++) {
      FormItem orig = (FormItem) origs.get(i);
      FormItem clone = orig.copy();
      copies.add(clone);
    }
    pasteAction.setEnabled(true);
    theEditorManager.getClipBoard().setContents(copies, getAttachToGrid() ? getGridStep() : 0);
  }

  /**
   * Paste clipboard items to selected item. Returns false if no item in clipboard
   * or current item allow no paste items.
   * 
   * @return true, if successful
   */
  public boolean pasteClipboardToSelected() {
    FormItem dst = getSelectedItem();
    // Climbs to the nearest ancestor that accepts pasting. Returns false if none does.
    while (dst != null && !dst.allowsPaste()) {
      dst = (FormItem) dst.getParent();
    }
    if (dst == null) {
      return false;
    }
    // Prepare paste actions
    Vector toPaste = getEditorManager().getClipBoard().getContents();
    Vector pasted = new Vector();
    for (int i = 0; i < toPaste.size(); i++) {
      FormItem it = (FormItem) toPaste.get(i);
      if (it != null) {
        pasted.add(dst.paste((FormItem) toPaste.get(i)));
      }
    }
    
    // Insert it below selected token
    // 1) preset the position according to the original form
    for (int i = 0; i < toPaste.size(); i++) {
      FormItem org = (FormItem) toPaste.get(i);
      FormItem cp = (FormItem) pasted.get(i);
      if (org.hasProperty("x") && cp.hasProperty("x")) {
        cp.setProperty("x", new Integer(org.getProperty("x").getIntValue()), false);
      }
      if (org.hasProperty("y") && cp.hasProperty("y")) {
        cp.setProperty("y", new Integer(org.getProperty("y").getIntValue()), false);
      }
      if (org.hasProperty("width") && cp.hasProperty("width")) {
        cp.setProperty("width", new Integer(org.getProperty("width").getIntValue()), false);
      }
      if (org.hasProperty("height") && cp.hasProperty("height")) {
        cp.setProperty("height", new Integer(org.getProperty("height").getIntValue()), false);
      }
    }
    // 2) Resized grid ?
    if (getAttachToGrid() &&
        getEditorManager().getClipBoard().getGridStep() > 0 &&
        getEditorManager().getClipBoard().getGridStep() != getGridStep()) {
      // Positions were copied in the clipboard's grid step and are scaled to the current one. A
      // clipboard step of 0 means no grid was attached, and nothing is scaled.
      gridResized(pasted, getEditorManager().getClipBoard().getGridStep(), getGridStep());
    }
    // 3) Regarding the number of inserts, move the tokens
    int step = getAttachToGrid() ? getGridStep() : 8;
    for (Iterator iter = pasted.iterator(); iter.hasNext();) {
      FormItem item = (FormItem) iter.next();
      if (item.hasProperty("x")) {
        item.setProperty("x", new Integer(item.getProperty("x").getIntValue() + step * getEditorManager().getClipBoard().getInsertCounter()), false);
      }
      if (item.hasProperty("y")) {
        item.setProperty("y", new Integer(item.getProperty("y").getIntValue() + step * getEditorManager().getClipBoard().getInsertCounter()), false);
      }
    }
    // The form-class change from checkInsert is nested into the insert edit, so one undo reverses
    // both.
    FormItem.ChangeFormClassAction action = dst.checkInsert((FormItem[]) pasted.toArray(new FormItem[0]));
    setSelectedItems(pasted);
    UDInsertItem udi = new UDInsertItem(getFormModel(), dst, pasted);
    if (action != null) {
      udi.addImpl(action);
    }
    fireUndoableEditHappened(new UndoableEditEvent(this, udi));
    return true;
  }

  /**
   * Gets the reset form action.
   * 
   * @return the reset form action
   */
  public ResetFormAction getResetFormAction() {
    return resetFormAction;
  }

  /**
   * The Class ResetFormAction.
   */
  private class ResetFormAction extends JButton implements Action {

    /** The properties. */
    private Properties properties = new Properties();

    /**
     * Creates a new ResetFormAction.
     */
    ResetFormAction() {
      String tstring = Global.getProperty("IconPath") + "/toolbar/" + "togglegrid" + ".gif";
      Object gifBuffer = null;
      try {
        gifBuffer = getEditorManager().getLocalResourceHandler().getResource(tstring);
      }
      catch (Exception ex) {
        logCat.error("unable to load " + tstring + ": " + ex.getMessage());
        gifBuffer = null;
      }
      if (gifBuffer != null) {
        setIcon(new ImageIcon((byte[]) gifBuffer));
      }
      setToolTipText(res.getString("LBL_RESET"));
      setMargin(new Insets(0, 0, 0, 0));
      putValue(Action.NAME, res.getString("xmit_reset_form"));
    }
    
    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
      clearCurrentModel();
    }

    /* (non-Javadoc)
     * @see javax.swing.Action#getValue(java.lang.String)
     */
    public Object getValue(String key) {
      return properties.get(key);
    }

    /* (non-Javadoc)
     * @see javax.swing.Action#putValue(java.lang.String, java.lang.Object)
     */
    public void putValue(String key, Object value) {
      properties.put(key, value);
    }
  }

  /**
   * The Class ToggleInfoPaneAction.
   */
  private class ToggleInfoPaneAction extends AbstractAction {

    /**
     * Instantiates a new toggle info pane action.
     */
    ToggleInfoPaneAction() {
      putValue(Action.SHORT_DESCRIPTION, "Project Check");
    }

    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
      if (FormManager.this.desktopAndInfoPaneSplit.isBottomComponentExpanded()) {
        hideInfoPane();
      }
      else {
        showInfoPane();
      }
    }
  }

  /**
   * The Class CopyAction.
   */
  private class CopyAction extends AbstractAction {

    /**
     * Instantiates a new copy action.
     */
    CopyAction() {
      setEnabled(false);
    }

    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
      copySelectedToClipboard();
    }
  }

  /**
   * The Class CutAction.
   */
  private class CutAction extends AbstractAction {

    /**
     * Instantiates a new cut action.
     */
    CutAction() {
      setEnabled(false);
    }

    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
      cutSelectedToClipboard();
    }
  }

  /**
   * Gets the copy action.
   * 
   * @return the copy action
   */
  public Action getCopyAction() {
    return copyAction;
  }

  /**
   * Gets the cut action.
   * 
   * @return the cut action
   */
  public Action getCutAction() {
    return cutAction;
  }

  /**
   * Gets the paste action.
   * 
   * @return the paste action
   */
  public Action getPasteAction() {
    return pasteAction;
  }

  /**
   * Gets the delete action.
   * 
   * @return the delete action
   */
  public Action getDeleteAction() {
    return deleteAction;
  }

  /**
   * Gets the select all action.
   * 
   * @return the select all action
   */
  public Action getSelectAllAction() {
    return selectAllAction;
  }

  /**
   * Gets the context menu action.
   * 
   * @return the context menu action
   */
  public Action getContextMenuAction() {
    return contextMenuAction;
  }

  /**
   * Gets the toggle property help texts listener.
   * 
   * @return the toggle property help texts listener
   */
  public ItemListener getTogglePropertyHelpTextsListener() {
    return togglePropertyHelpTextsListener;
  }

  /**
   * Gets the tab listener.
   * 
   * @return the tab listener
   */
  public KeyListener getTabListener() {
    return tabListener;
  }

  /**
   * The Class PasteAction.
   */
  private class PasteAction extends AbstractAction {
    
    /**
     * Instantiates a new paste action.
     */
    PasteAction() {
      setEnabled(false);
    }

    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
      if (getSelectedItem() != null) {
        pasteClipboardToSelected();
      }
      else {
        setSelectedItem(getFormModel().getRootGroup());
        pasteClipboardToSelected();
      }
    }
  }

  /**
   * The Class DeleteAction.
   */
  private class DeleteAction extends AbstractAction {

    /**
     * Instantiates a new delete action.
     */
    DeleteAction() {
      setEnabled(false);
      putValue(Action.NAME, res.getString("xmit_delete"));
    }

    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
      remove(getFormModel(), getSelectedItems(), false, true, true);
    }
  }

  /**
   * The Class ContextMenuAction.
   */
  private class ContextMenuAction extends AbstractAction {
    
    /**
     * Instantiates a new context menu action.
     */
    ContextMenuAction() {
    }

    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
      FormItem item = getSelectedItem();
      if (item == null) {
        item = getFormModel().getRootGroup();
      }
      if (item != null) {
        Component comp = item.getJCView();
        // An item without its own view anchors the menu on the nearest ancestor that has one.
        if (comp == null) {
          FormItem p = item;
          while (comp == null && p.getParent() != null) {
            p = (FormItem) p.getParent();
            comp = p.getJCView();
          }
        }
        if (comp != null) {
          JPopupMenu menu = item.getContextMenu();
          if (menu != null) {
            item.setContextMenuLocation(0, 0);
            menu.show(comp, 5, 5);
            // Java versions before 1.4 need an explicit focus request
            String ver = System.getProperty("java.version");
            // Parses the major and minor numbers from java.version. Example: "1.3.1" gives major 1
            // and minor 3, so the focus is requested. "1.4.2" gives minor 4, so it is not.
            // "11.0.2" gives major 11, so the minor part is never read; "18-ea" gives major 18.
            int idx = ver.indexOf('.');
            if (idx < 0) {
              idx = 0;
              while (idx < ver.length() && Character.isDigit(ver.charAt(idx))) {
                idx++;
              }
            }
            int major = Integer.parseInt(ver.substring(0, idx));
            if (major < 2) {
              ver=ver.substring(idx + 1);
              idx = ver.indexOf('.');
              if (idx < 0) {
                idx = ver.length();
              }
              int minor = Integer.parseInt(ver.substring(0, idx));
              if (minor < 4) {
                menu.requestFocus();
              }
            }
          }
        }
      }
    }
  }

  /**
   * Switches the help texts of the property panel on checkbox change.
   */
  private class TogglePropertyHelpTexts implements ItemListener {
    
    /**
     * Instantiates a new toggle property help texts.
     */
    TogglePropertyHelpTexts() {
    }
    
    /* (non-Javadoc)
     * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
     */
    public void itemStateChanged(ItemEvent e) {
      boolean b = e.getStateChange() == ItemEvent.SELECTED;
      thePropertyPanel.setHelpTextEnabled(b);
    }
  }
  
  /**
   * Tab / Shift+Tab selects the next / previous item in level order,
   * Escape moves the focus to the tabber.
   *
   */
  private class KeyFocusListener extends KeyAdapter {
    
    /* (non-Javadoc)
     * @see java.awt.event.KeyListener#keyPressed(java.awt.event.KeyEvent)
     */
    public void keyPressed(KeyEvent e) {
      switch (e.getKeyCode()) {
      case KeyEvent.VK_TAB:
          FormItem it = getSelectedItem();
          if (it != null) {
            if (e.isShiftDown()) {
              setSelectedItem(getFormModel().getPreviousInLevelOrder(it), true, true);
            }
            else {
              setSelectedItem(getFormModel().getNextInLevelOrder(it), true, true);
            }
            // The event is consumed so Swing's focus traversal does not also act on Tab.
            e.consume();
          }
          break;
       case KeyEvent.VK_ESCAPE:
          tabber.requestFocus();
          tabber.clearAllInnerFocus();
      }
    }
  }
  
  /** The browser items. */
  private FormItem[] browserItems = null;
  
  /** The browser prop key. */
  private String browserPropKey = null;
  
  /**
   * Shows the global HTMLBrowser Dialog.
   * Allows to build URLs for controls.
   * <p>
   * Warning. This is kind of a hack.
   * For caching, we save a reference to the Property
   * and the Items and update the Items properties with
   * the hardcoded url key.
   * 
   * @param property the property
   * 
   * @see FormItemPropertyPanel
   */
  public void openURLBrowser(Property property) {
    browserItems = thePropertyPanel.getCurrentItems();
    browserPropKey = property.getKey();
    getEditorManager().getXFormsBuilder().openUrlBrowser();
  }
  
  /**
   * Updates a property string for the given key identified by the 
   * url dialog for the current item's.
   * 
   * @param val the val
   */
  public void updateBrowserProperty(String val) {
    // Applies the value to the items captured when the browser was opened. Does nothing if it was
    // never opened.
    if (browserItems != null && browserPropKey != null) {
      for (int i = 0; i < browserItems.length; i++) {
        browserItems[i].setProperty(browserPropKey, val, true);
        updatePropertyPanel();
      }
    }
  }
  
  /**
   * Returns the property panel.
   * 
   * @return FormItemPropertyPanel the property panel
   */
  public FormItemPropertyPanel getPropertyPanel() {
    return thePropertyPanel;
  }

  /**
   * Gets the auto expand form.
   * 
   * @return the auto expand form
   */
  public boolean getAutoExpandForm() {
    return autoExpandForm;
  }

  /**
   * Is the project currently loading ?.
   * 
   * @return boolean loading mode
   */
  public boolean isLoading()
  {
    return loading;
  }
  /**
   * Handling the referenz of the tabber.
   * 
   * @return TraversableTabber tabber
   */
  public TraversableTabber getFormItemTabs() {
    return tabber;
  }
  
  /**
   * Registers a KeyMoveListener to a FormItemView.
   * 
   * @param c the c
   */
  public void registerKeyMoveListener(JComponent c) {
    c.addKeyListener(keyMoveListener);
  }
  
  /**
   * Unregisters a KeyMoveListener from a FormItemView.
   * 
   * @param c the c
   */
  public void unregisterKeyMoveListener(JComponent c) {
    c.removeKeyListener(keyMoveListener);
  }
  
  /**
   * Checks if a Component has a KeyMoveListener applied.
   * 
   * @param c the c
   * 
   * @return <code>true</code> if the component has a KeyMoveListener applied
   */
  public boolean hasKeyMoveListener(JComponent c) {
    Object[] lis = c.getListeners(KeyListener.class);
    for (int i = 0; i < lis.length; i++) {
      // Compares by identity with this manager's own listener instance.
      if (lis[i] == keyMoveListener) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Gets the tree toggle action.
   * 
   * @return the tree toggle action
   */
  public TreeToggleAction getTreeToggleAction() {
    if (treeToggleAction == null) {
      treeToggleAction = new TreeToggleAction();      
    }
    treeToggleAction.setName("button_toggle_model_tree");
    return treeToggleAction;
  }
  
  /**
   * Gets the Property pane toggle action.
   * 
   * @return the property view toggle action
   */
  public Action getPropertyViewToggleAction() {
    if (propertyViewToggleAction == null) {
      propertyViewToggleAction = new PropertyViewToggleAction();
    }
    return propertyViewToggleAction;
  }

  /**
   * Gets the toggle info pane action.
   * 
   * @return the toggle info pane action
   */
  public Action getToggleInfoPaneAction() {
    return toggleInfoPaneAction;
  }

  /**
   * Action creation for existing use of the action
   * in the menu and toolbar for adding form items.
   * 
   * Reads the item list from the file specified by
   * <code>Global.getProperty("XMLPath") + "/itemcontextmenu.xml"</code>
   *
   * @param parent the parent
   * 
   * @return Action[] the action array
   */
  public Action[] getAddItemActions(FormItem parent) {
    Vector ret = new Vector();
    String config = Global.getProperty("XMLPath") + "/itemcontextmenu.xml";
    byte[] xmldoc = null;
    try {
      xmldoc = getEditorManager().getLocalResourceHandler().getResource(config);
    } catch (XFormsException e) {
      logCat.error("could not load contextmenu config file: " + config + ": " + e.getMessage());
    }
    if (xmldoc != null) {
      try {
        Document doc = XFDomHelperClient.getInstance().Resource2Document(xmldoc);
        Element root = doc.getDocumentElement();
        String resBundle = root.getAttribute("resourceBundle");
        ResourceBundle bundle = resBundle == null ? null : 
          ResourceBundle.getBundle(resBundle, getEditorManager().getUserLocale());
        NodeList nl = root.getElementsByTagName("item");
        for (int i = 0; i < nl.getLength(); i++) {
          Element item = (Element) nl.item(i);
          String className = item.getAttribute("class");
          String text = item.getAttribute("text");
          if (bundle != null && text != null) {
            text = bundle.getString(text);
          }
          if (className != null && parent.isChildClassAllowed(className)) {
            Action action = new CreateChildItemAction(parent, className);
            action.putValue(Action.NAME, text);
            // Gives every generated action a component name of the form "item_add_" followed by
            // the class name.
            action.putValue(CreateChildItemAction.COMP_NAME, "item_add_" + className);
            ret.add(action);
          }
        }
      }
      catch (XFormsException ex) {
        logCat.error("Error in context menu specification: " + ex.getMessage());
        if (ex.getInnerException() != null) {
          logCat.error(ex.getInnerException().getClass().getName() + " - " +
            ex.getInnerException().getMessage());
        }
      }
    }
    return (Action[]) ret.toArray(new Action[0]);
  }

  /**
   * Creates and returns a vector with the button label and its class name for
   * the supplied parent form item: 'label' / 'classname'.
   * 
   * @param parent the parent
   * 
   * @return List the labels and class names
   */
  public List getAddItemList(FormItem parent) {
    Vector ret = new Vector();
    String config = Global.getProperty("XMLPath") + "/itemcontextmenu.xml";
    byte[] xmldoc = null;
    try {
      xmldoc = getEditorManager().getLocalResourceHandler().getResource(config);
    } catch (XFormsException e) {
      logCat.error("could not load contextmenu config file: " + config + ": " + e.getMessage());
    }
    if (xmldoc != null) {
      try {
        Document doc = XFDomHelperClient.getInstance().Resource2Document(xmldoc);
        Element root = doc.getDocumentElement();
        String resBundle = root.getAttribute("resourceBundle");
        ResourceBundle bundle = resBundle == null ? null : 
          ResourceBundle.getBundle(resBundle, getEditorManager().getUserLocale());
        NodeList nl = root.getElementsByTagName("item");
        for (int i = 0; i < nl.getLength(); i++) {
          Element item = (Element) nl.item(i);
          String className = item.getAttribute("class");
          String text = item.getAttribute("text");
          if (bundle != null && text != null) {
            text = bundle.getString(text);
          }
          if (className != null && parent.isChildClassAllowed(className)) {
            // The result alternates label and class name: [label1, class1, label2, class2]. Its
            // size is twice the number of allowed entries.
            ret.add(text);
            ret.add(className);
          }
        }
      }
      catch (XFormsException ex) {
        logCat.error("Error in context menu specification.");
        if (ex.getInnerException() != null) {
          logCat.error(ex.getInnerException().getClass().getName() + " - " +
            ex.getInnerException().getMessage());
        }
      }
    }
    return ret;
  }
  
  /**
   * Action and helper class used when user wants to create child controls
   * on existing parents by clicking on the appropriate button.
   *
   */
  public class CreateChildItemAction extends AbstractAction {
    
    /** The Constant COMP_NAME. */
    public final static String COMP_NAME = "xfComponentName";
    
    /** The parent. */
    private FormItem parent;
    
    /** The cl name. */
    private String clName;
    
    /**
     * Construct the action with the parent on which to create child (on the button's position)
     * and the name of the class of child to create.
     * 
     * @param parent the parent
     * @param clName the cl name
     */
    private CreateChildItemAction(FormItem parent, String clName) {
      this.parent = parent;
      this.clName = clName;
    }
    
    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
      FormItem child = getEditorManager().getFormItemFactory().
        createFormItem(getEditorManager(), clName);
      child.createDefaultChildren();
      if (child.hasProperty("x")) {
        Integer x = new Integer(parent.getContextMenuLocation().x);
        child.setProperty("x", x, false);
      }
      if (child.hasProperty("y")) {
        Integer y = new Integer(parent.getContextMenuLocation().y);
        child.setProperty("y", y, false);
      }
      // The selection is dropped before inserting, so the new child's insert starts from an empty
      // selection. The child is selected at the end.
      FormManager.this.setSelectedItem(null);
      child.xoffset = 0;
      child.yoffset = 0;
      child.insertxoffset = 0;
      child.insertyoffset = 0;
      Vector v = new Vector();
      v.add(child);
      FormManager.this.snapToGrid(v, false);
      XFUndoableEdit udi = FormManager.this.insertItems(getFormModel(), parent, v, true);
      // A form-class change is nested in the insert edit when there is one, otherwise it is
      // recorded alone.
      FormItem.ChangeFormClassAction udfc = parent.checkInsert((FormItem[]) v.toArray(new FormItem[0]));
      if (udfc != null) {
        if (udi != null) {
         udi.addImpl(udfc);
        }
        else {
          fireUndoableEditHappened(new UndoableEditEvent(this, udfc));  
        }
      }
      FormManager.this.setSelectedItem(child, true);
    }

  }
  
  /**
   * The Class SelectAllAction.
   */
  private class SelectAllAction extends AbstractAction {

    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
      FormItem it = getSelectedItem();
      if (it == null) {
        it = getFormModel().getRootGroup();
      }
      // An item that cannot hold children selects all its siblings instead.
      if (!it.allowsChildren()) {
        it = (FormItem) it.getParent();
      }
      if (it.getChildCount() > 0) {
        Vector v = new Vector(it.getChildCount());
        for (Iterator ch = it.childIterator(0);
            ch.hasNext();) {
          v.add(ch.next());
        }
        setSelectedItems(v);
      }
    }
    
  }

  /**
   * The Class FormTabber.
   */
  public class FormTabber extends TraversableTabber {

    /**
     * Instantiates a new form tabber.
     */
    public FormTabber() {
      // Ctrl+Up and Ctrl+KeypadUp are bound to the action key "null" in all three input maps. The
      // tabbed pane's own binding for these strokes then does not fire, and they stay free for
      // resizing the selection.
      KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.CTRL_MASK);
      getInputMap(JComponent.WHEN_FOCUSED).put(ks, "null");
      getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ks, "null");
      getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ks, "null");
      ks = KeyStroke.getKeyStroke(KeyEvent.VK_KP_UP, InputEvent.CTRL_MASK);
      getInputMap(JComponent.WHEN_FOCUSED).put(ks, "null");
      getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ks, "null");
      getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ks, "null");
    }
    
    /* (non-Javadoc)
     * @see com.torberel.wcm.app.xfbuilder.client.focus.TraversableTabber#nextFocusTraversable()
     */
    public XFFocusTraversable nextFocusTraversable() {
      return getFormView();
    }

    /* (non-Javadoc)
     * @see com.torberel.wcm.app.xfbuilder.client.focus.TraversableTabber#previousFocusTraversable()
     */
    public XFFocusTraversable previousFocusTraversable() {
      return getEditorManager().getEditorView().getLeftTabber();
    }

    /* (non-Javadoc)
     * @see com.torberel.wcm.app.xfbuilder.client.focus.TraversableTabber#requestXFFocus()
     */
    public boolean requestXFFocus() {
      if (getComponentCount() > 0) {
        requestFocus();
        return true;
      }
      return false;
    }    
  }

  /**
   * Gets the tree property splitter.
   * 
   * @return the tree property splitter
   */
  public ExpandableSplitPane getTreePropertySplitter() {
    return treePropertySplitter;
  }

  /**
   * Gets the model tree view.
   * 
   * @return the model tree view
   */
  public JComponent getModelTreePane() {
    return closeableModelTreePane;
  }
  
  /**
   * Returns the FormItemView that is the drop target for an FormItem at the specified location.
   * 
   * @param root the root displayed component
   * @param items the items
   * @param c the component
   * @param p the p
   * 
   * @return the drop target
   */
  public FormItemView getDropTarget(Container root, FormItem[] items, Component c, Point p) {
    p = SwingUtilities.convertPoint(c, p, root);
    // The dragged component and the selection box are hidden during the hit test, so
    // getDeepestComponentAt finds what lies beneath them. Both are always made visible again
    // before returning.
    c.setVisible(false);
    selection.setVisible(false);
    Component ret = SwingUtilities.getDeepestComponentAt(root, p.x, p.y);
    JComponent comp;
    for (comp = (JComponent) ret; comp != null && !(comp instanceof FormItemView); 
      comp = (JComponent) comp.getParent());
    FormItemView fv = null;
    if (comp != null) {
      // Climbs from the innermost FormItemView to the first drop target that accepts every dragged
      // item as a child. Returns null when no such ancestor exists.
      for (fv = (FormItemView) comp; fv != null; fv = getParentView(((Component) fv).getParent())) {
        if (fv.isDropTarget()) {
          boolean allowed = true;
          for (int i = 0; i < items.length; i++) {
            if (!fv.getFormItem().isChildAllowed(items[i])) {
              allowed = false;
              break;
            }
          }
          if (allowed) break;
        }
      }
    }
    selection.setVisible(true);
    c.setVisible(true);        
    return fv;
  }

  /**
   * Snaps the selection to grid.
   */
  public void snapSelectionToGrid() {
    snapSelectionToGrid(false);
  }
  
  /**
   * Snaps the selection to grid.
   * 
   * @param avoidSnap the avoid snap
   */
  public void snapSelectionToGrid(boolean avoidSnap) {
    if (!avoidSnap && getAttachToGrid()) {
      List items = new Vector();
      items.addAll(getSelectedItems());
      // The selection is cleared while snapping and then restored with the same items.
      clearSelectedItems();
      for (Iterator it = items.iterator(); it.hasNext(); ) {
        FormItem item = (FormItem) it.next();
        doSnapToGrid(item);
      }
      setSelectedItems(items);
    }
  }

  /**
   * Snaps the given item to the grid.
   * 
   * @param item the item
   */
  private void doSnapToGrid(FormItem item) {
    if (item.hasProperty("x") && item.hasProperty("y") && 
        item.hasProperty("width") && item.hasProperty("height")) {
      int x = item.getProperty("x").getIntValue();
      int y = item.getProperty("y").getIntValue();
      int w = item.getProperty("width").getIntValue();
      int h = item.getProperty("height").getIntValue();
      // Position is floored to the grid and size is rounded to the nearest multiple. A control
      // therefore never moves right or down while snapping.
      x = getPreviousGridCoord(x);
      y = getPreviousGridCoord(y);
      w = getNearestGridCoord(w);
      h = getNearestGridCoord(h);
      // Rounding can give a size of 0, for example width 3 with step 8. The clamp keeps every
      // snapped item at least 1 pixel wide and high.
      if (w <= 0) {
        w = 1;
      }
      if (h <= 0) {
        h = 1;
      }
      item.setProperty("x", new Integer(x), false);
      item.setProperty("y", new Integer(y), false);
      item.setProperty("width", new Integer(w), false);
      item.setProperty("height", new Integer(h), false);
    }
  }

  /**
   * Snaps the specified items to grid, if snapping is enabled.
   * 
   * @param items the items
   * @param record the record
   * 
   * @return the XF undoable edit
   */
  public XFUndoableEdit snapToGrid(List items, boolean record) {
    // The selection is cleared even when the grid is not attached.
    clearSelectedItems();
    if (getAttachToGrid()) {
      SetPropertyTransaction pta = null;
      if (record) {
        pta = new SetPropertyTransaction(this);
      }
      for (Iterator it = items.iterator(); it.hasNext(); ) {
        FormItem item = (FormItem) it.next();
        // Old values are recorded before snapping and new ones after it, per item.
        if (record) {
          pta.addOldPropertyState(item, "x", item.getProperty("x").getValue());
          pta.addOldPropertyState(item, "y", item.getProperty("y").getValue());
          pta.addOldPropertyState(item, "width", item.getProperty("width").getValue());
          pta.addOldPropertyState(item, "height", item.getProperty("height").getValue());
        }
        doSnapToGrid(item);
        if (record) {
          pta.addPropertyChange(item, "x", item.getProperty("x").getValue());
          pta.addPropertyChange(item, "y", item.getProperty("y").getValue());
          pta.addPropertyChange(item, "width", item.getProperty("width").getValue());
          pta.addPropertyChange(item, "height", item.getProperty("height").getValue());
        }
      }
      if (pta != null) {
        // The edit is returned, not fired. Callers have to record it themselves.
        return new UDSetProperties(this, pta, true);
      }
      else {
        for (Iterator modelIt = getFormModelVector().iterator(); modelIt.hasNext();) {
          FormModel fm = (FormModel) modelIt.next();
          fm.getRootPanel().doLayout();
          fm.getRootPanel().repaint();
        }
        selection.doLayout();
        selection.repaint();
      }
    }
    return null;
  }
  
  /**
   * Scales positions and sizes of all registered items from the
   * old to the new grid step.
   * 
   * @param oldstep the oldstep
   * @param newstep the newstep
   */
  public void gridResized(int oldstep, int newstep) {
    gridResized(itemVector, oldstep, newstep);
  }
  
  /**
   * Grid resized.
   * 
   * @param l the l
   * @param oldStep the old step
   * @param newStep the new step
   */
  public void gridResized(List l, int oldStep, int newStep) {
    for (Iterator it = l.iterator(); it.hasNext(); ) {
      FormItem item = (FormItem) it.next();
      if (!item.isRoot() && item.hasProperty("x") && item.hasProperty("y") &&
          item.hasProperty("width") && item.hasProperty("height")) {
        int x = item.getProperty("x").getIntValue();
        int y = item.getProperty("y").getIntValue();
        int w = item.getProperty("width").getIntValue();
        int h = item.getProperty("height").getIntValue();
        // Multiplies before dividing so the integer division loses at most one pixel. Example, old
        // step 8 and new step 10: x=20 gives 200/8 = 25. Dividing first would give 20/8*10 = 20.
        // Results are truncated toward zero, and oldStep must not be 0, otherwise the division
        // throws an ArithmeticException.
        x *= newStep;
        x /= oldStep;
        y *= newStep;
        y /= oldStep;
        w *= newStep;
        w /= oldStep;
        h *= newStep;
        h /= oldStep;
        item.setProperty("x", new Integer(x), false);
        item.setProperty("y", new Integer(y), false);
        item.setProperty("width", new Integer(w), false);
        item.setProperty("height", new Integer(h), false);
      }
    }
  }
  /**
   * Snaps all registered items to the grid and repaints the forms.
   */
  public void updateGridSnap() {
    snapToGrid(itemVector, false);
    for (Iterator modelIt = getFormModelVector().iterator(); modelIt.hasNext();) {
      FormModel fm = (FormModel) modelIt.next();
      fm.getRootPanel().doLayout();
      fm.getRootPanel().repaintGrid();
      fm.getRootPanel().repaint();
    }
  }
    
  /**
   * Reads the file config/dragdrop.xml and stores all drag & drop actions
   * in the dropDropMap.
   * The file has a structure similar to this:
   * <pre><dragdrop>
   *   <dropaction itemclass="checkbox" datatype="picture">
   *      <propertychange key="x" type="int" value="-60" />
   *      <propertychange key="width" type="int" value="200" />
   *    </dropaction>
   * </dragdrop></pre>
   */
  private void createDragDropMaps() {
    dragDropMap = new HashMap();
    restrictedClasses = new HashMap();
    byte[] b;
    try {
      b = getEditorManager().localResourceHandler.getResource("config/dragdrop.xml");
    } catch (XFResourceException e) {
      logCat.warn("cannot load Drag & Drop definitions: " + e.getLocalizedMessage(getEditorManager().getUserLocale()));
      b = null;
    }
    if (b != null) {
      Document doc;
      try {
        doc = XFDomHelperClient.getInstance().Resource2Document(b);
      } catch (XFormsException e) {
        logCat.error("The file containing the Drag & Drop definitions is not a valid XML file");
        if (e.getInnerException() != null) {
          logCat.error(e.getInnerException().getClass().getName() + " - " + e.getInnerException().getMessage());
        }
        doc = null;
      }
      if (doc != null) {
        Element root = doc.getDocumentElement();
        NodeList actions = root.getElementsByTagName("dropaction");
        for (int i = 0; i < actions.getLength(); i++) {
          Element action = (Element) actions.item(i);
          String jclass = action.getAttribute("itemclass");
          String dataType = action.getAttribute("datatype");
          DragDropAction a = new DragDropAction(jclass, dataType);
          PropertyChanges ch = new PropertyChanges();
          NodeList changes = action.getElementsByTagName("propertychange");
          for (int j = 0; j < changes.getLength(); j++) {
            Element change = (Element) changes.item(j);
            String key = change.getAttribute("key");
            String valStr = change.getAttribute("value");
            String type = change.getAttribute("type");
            Object value;
            if ("int".equals(type)) {
              try {
                value = new Integer(Integer.parseInt(valStr));
              } 
              catch (NumberFormatException e) {
                // A value that does not parse as int becomes 0. Example: value="abc" with
                // type="int" stores 0.
                value = new Integer(0);
              }
            }
            else {
              value = valStr;
            }
            ch.addChange(key, value);
          }
          // A later dropaction with the same itemclass and datatype replaces the earlier one.
          dragDropMap.put(a, ch);            
        }
        NodeList nl = root.getElementsByTagName("restrictedClasses");
        if (nl != null && nl.getLength() > 0) {
          Element restrElt = (Element) nl.item(0);
          NodeList restrList = restrElt.getElementsByTagName("dataType");
          if (restrList != null) {
            for (int i = 0; i < restrList.getLength(); i++) {
              Element restr = (Element) restrList.item(i);
              String name = restr.getAttribute("name");
              Set restrictions = new HashSet();
              // The classes attribute is split at commas only. Spaces are kept, so "a, b" yields
              // "a" and " b".
              StringTokenizer classes = new StringTokenizer(restr.getAttribute("classes"), ",");
              while (classes.hasMoreTokens()) {
                String clName = classes.nextToken();
                restrictions.add(clName);
              }
              restrictedClasses.put(name, restrictions);
              
            }
          }
          
        }
      }
    }
  }

  /**
   * Applies specific drag & drop property changes to the supplied item
   * determined by the data type that was dropped onto it.
   * 
   * @param item the item
   * @param dataType the data type
   */
  public void applyDnDPropertyChanges(FormItem item, String dataType) {
    String cl = item.getClass().getName();
    // The lookup uses the simple class name, so "a.b.XFImage" becomes "XFImage". The itemclass
    // attribute in dragdrop.xml has to match it exactly.
    int idx = cl.lastIndexOf('.');
    if (idx >= 0) {
      cl = cl.substring(idx + 1);
    }
    DragDropAction action = new DragDropAction(cl, dataType);
    PropertyChanges ch = (PropertyChanges) dragDropMap.get(action);
    if (ch != null) {
      ch.apply(item);
    }
  }
  /**
   * A grid change action. If this action is executed or redone, the grid properties
   * and item layouts are reset to the corresponding state before or after the change.
   */
  private class GridChangeAction extends XFUndoableEdit {
    
    /** The items. */
    private List items;
    
    /** The pos before. */
    private List posBefore;
    
    /** The pos after. */
    private List posAfter;
    
    /** The grid before. */
    private int gridBefore;
    
    /** The grid after. */
    private int gridAfter;
    
    /** The attach before and after. */
    private boolean attachBefore, attachAfter;
    
    /**
     * Creates a new GridChangeAction.
     * 
     * @param items the items
     */
    private GridChangeAction(List items) {
      this.items = new Vector(items);
      this.posBefore = new Vector();
      this.posAfter = new Vector();
    }
    
    /**
     * Gets the start positions.
     */
    private void getStartPositions() {
      getPositions(posBefore);
    }
    
    /**
     * Gets the end positions.
     */
    private void getEndPositions() {
      getPositions(posAfter);
    }
    
    /**
     * Gets the positions.
     * 
     * @param l the l
     */
    private void getPositions(List l) {
      l.clear();
      for (Iterator it = items.iterator(); it.hasNext(); ) {
        FormItem item = (FormItem) it.next();
        if (!item.isRoot() && item.hasProperty("x") && item.hasProperty("y") &&
          item.hasProperty("width") && item.hasProperty("height")) {
          int x = item.getProperty("x").getIntValue();
          int y = item.getProperty("y").getIntValue();
          int w = item.getProperty("width").getIntValue();
          int h = item.getProperty("height").getIntValue();
          Rectangle r = new Rectangle(x, y, w, h);
          l.add(r);
        }
        else {
          // A null placeholder keeps this list parallel to items. setPositions walks both lists in
          // lockstep and skips root items and items without a full geometry.
          l.add(null);
        }
      }
    }
    
    /**
     * Sets the positions.
     * 
     * @param l the l
     */
    private void setPositions(List l) {
      Iterator posIt = l.iterator();
      for (Iterator it = items.iterator(); it.hasNext(); ) {
        FormItem item = (FormItem) it.next();
        Rectangle r = (Rectangle) posIt.next();
        if (r == null) {
          continue;
        }
        item.setProperty("x", new Integer(r.x), false);
        item.setProperty("y", new Integer(r.y), false);
        item.setProperty("width", new Integer(r.width), false);
        item.setProperty("height", new Integer(r.height), false);
      }
    }

    /* (non-Javadoc)
     * @see javax.swing.undo.AbstractUndoableEdit#undo()
     */
    public void undo() throws CannotUndoException {
      super.undo();
      // Restores positions before the grid step and attach flag. With undoGrid set, setGridStep
      // and setAttachToGrid neither rescale nor record, so they cannot overwrite the restored
      // rectangles. The finally block clears the flag even when restoring fails.
      undoGrid = true;
      try {
        setSelectedItem(null);
        setPositions(posBefore);
        setGridStep(gridBefore);
        setAttachToGrid(attachBefore);
      }
      finally {
        undoGrid = false;
        if (getFormModelVector() != null) {
          for (Iterator it = getFormModelVector().iterator(); it.hasNext(); ) {
            FormModel fm = (FormModel) it.next();
            fm.getRootPanel().doLayout();
            fm.getRootPanel().repaintGrid();
            fm.getRootPanel().repaint();
          }
          setSelectedItem(getFormModel().getRootGroup());
        }
      }
    }
    
    /* (non-Javadoc)
     * @see javax.swing.undo.AbstractUndoableEdit#redo()
     */
    public void redo() throws CannotRedoException {
      super.redo();
      undoGrid = true;
      try {
        setSelectedItem(null);
        setPositions(posAfter);
        setGridStep(gridAfter);
        setAttachToGrid(attachAfter);
      }
      finally {
        undoGrid = false;
        if (getFormModelVector() != null) {
          for (Iterator it = getFormModelVector().iterator(); it.hasNext(); ) {
            FormModel fm = (FormModel) it.next();
            fm.getRootPanel().doLayout();
            fm.getRootPanel().repaintGrid();
            fm.getRootPanel().repaint();
          }
          setSelectedItem(getFormModel().getRootGroup());
        }
      }
    }
    
    /* (non-Javadoc)
     * @see com.torberel.wcm.app.xfbuilder.client.undo.XFUndoableEdit#die()
     */
    public void die() {
      super.die();
      if (items != null) {
        items.clear();
        items = null;
      }
      if (posBefore != null) {
        posBefore.clear();
        posBefore = null;
      }
      if (posAfter != null) {
        posAfter.clear();
        posAfter = null;
      }
    }
    
    /**
     * Sets the attach after.
     * 
     * @param b the new attach after
     */
    public void setAttachAfter(boolean b) {
      attachAfter = b;
    }
    
    /**
     * Sets the attach before.
     * 
     * @param b the new attach before
     */
    public void setAttachBefore(boolean b) {
      attachBefore = b;
    }
    
    /**
     * Sets the grid after.
     * 
     * @param i the new grid after
     */
    public void setGridAfter(int i) {
      gridAfter = i;
    }
    
    /**
     * Sets the grid before.
     * 
     * @param i the new grid before
     */
    public void setGridBefore(int i) {
      gridBefore = i;
    }
  }
  
  /**
   * Key for the drag drop map.
   */
  private static class DragDropAction {
    
    /** The jclass. */
    private String jclass;
    
    /** The data type. */
    private String dataType;
    
    /**
     * Instantiates a new drag drop action.
     * 
     * @param jclass the jclass
     * @param dataType the data type
     */
    private DragDropAction(String jclass, String dataType) {
      this.jclass = jclass;
      this.dataType = dataType;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
      // dataType is lower-cased with a fixed locale so the hash agrees with equalsIgnoreCase.
      // jclass is compared case-sensitively. Both fields must be non-null.
      return jclass.hashCode() ^ dataType.toLowerCase(Locale.ENGLISH).hashCode();
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj) {
      if (!(obj instanceof DragDropAction)) {
        // Any object of another type is compared by identity.
        return super.equals(obj);
      }
      DragDropAction a = (DragDropAction) obj;
      return jclass.equals(a.jclass) && dataType.equalsIgnoreCase(a.dataType);
    }
  }
  
  /**
   * Property changes applied to an item on a drop.
   */
  private static class PropertyChanges {
    
    /** The changes. */
    private Map changes;
    
    /**
     * Instantiates a new property changes.
     */
    private PropertyChanges() {
      changes = new HashMap();
    }
    
    /**
     * Adds the change.
     * 
     * @param key the key
     * @param value the value
     */
    private void addChange(String key, Object value) {
      changes.put(key, value);
    }

    /**
     * Apply.
     * 
     * @param item the item
     */
    private void apply(FormItem item) {
      for (Iterator it = changes.entrySet().iterator(); it.hasNext(); ) {
        Map.Entry entry = (Map.Entry) it.next();
        // Only keys the item actually has are set, without propagation. The order of the changes
        // is not defined.
        if (item.hasProperty((String) entry.getKey())) {
          item.setProperty((String) entry.getKey(), entry.getValue(), false);
        }
      }
    }
  }

  /**
   * Sets the property pane visible.
   * 
   * @param b the new property pane visible
   */
  public void setPropertyPaneVisible(boolean b) {
    treePropertySplitter.setBottomComponentExpanded(b);
    theEditorManager.getEditorView().setShowPropertyPaneChecked(b);
    
    if (treePropertySplitter.isTopComponentExpanded() && 
      treePropertySplitter.isBottomComponentExpanded()) {
        
        treePropertySplitter.setDividerLocation(0.5d);
        treePropertySplitter.setResizeWeight(0.5d);
      
      }
  }

  /**
   * Sets the dnd creating.
   * 
   * @param b the new dnd creating
   */
  void setDndCreating(boolean b) {
    dndCreating = b;
  }
  
  /**
   * Checks if is dnd creating.
   * 
   * @return true, if is dnd creating
   */
  public boolean isDndCreating() {
    return dndCreating;
  }

  /**
   * Fires a selection changed event to the selection listeners.
   */
  protected void fireSelectionChanged() {
    if (!selectionListeners.isEmpty()) {
      // One event object is created on first use and reused for every notification.
      if (selectionChangedEvent == null) {
        selectionChangedEvent = new FormItemSelectionEvent(this);
      }
      for (Iterator it = selectionListeners.iterator(); it.hasNext(); ) {
        FormItemSelectionListener l = (FormItemSelectionListener) it.next();
        l.selectionChanged(selectionChangedEvent);
      }
    }
  }
  
  
  /**
   * Checks, if the specified list of data objects may be inserted into an item of the given
   * class.
   *  
   * @param list the list of data objects
   * @param itemClass the name of the item class
   * @return <code>true</code> if the data objects may be inserted into the item class
   */
  public boolean isItemClassAllowed(XList list, String itemClass) {
    // Every object in the list must be allowed. An empty list is allowed.
    for (Iterator it = list.iterator(); it.hasNext(); ) {
      GenericDataObject obj = (GenericDataObject) it.next();
      if (!isItemClassAllowed(obj.getDataType(), itemClass)) {
        return false;
      }
    }
    return true;
  }
  
  /**
   * Checks, if data objects of the specified data type may be inserted into an item of the given
   * class.
   *  
   * @param dataType the data type
   * @param itemClass the name of the item class
   * @return <code>true</code> if the specified data type can be inserted into the item class
   */
  public boolean isItemClassAllowed(String dataType, String itemClass) {
    // The "*" entry applies to every data type and is checked first. A "*" inside a set bans every
    // item class. Example: {"*": {"image"}} forbids image for all data types.
    Set s = (Set) restrictedClasses.get("*");
    if (s != null) {
      if (s.contains(itemClass) || s.contains("*")) {
        return false;
      }
    }
    s = (Set) restrictedClasses.get(dataType);
    if (s != null) {
      return !s.contains(itemClass) && !s.contains("*");
    }
    return true;
  }

}
