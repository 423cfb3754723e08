/*
 * Shows a project's data model as a Swing tree with fixed subtrees for schema elements, property
 * groups and namespaces, with a card panel below for the selected node's editor. User actions from
 * the popup menu, keys and the type box are checked here against name validity, read-only and
 * editable flags and which nodes take children. They are then fired as undoable edits to the data
 * manager, and the matching do* methods change the tree, select the result and mark the data
 * manager changed. visualizeSchema and buildProperties fill the tree from a schema DOM and the
 * property manager; updateDataModel and getProperties write it back as DOM nodes.
 */
package com.torberel.wcm.app.xfbuilder.client.data;

import com.torberel.wcm.app.xfbuilder.client.XFormsBuilder;
import com.torberel.wcm.app.xfbuilder.client.util.XFDomHelperClient;
import com.torberel.wcm.app.xfbuilder.client.util.dialog.XFDialog;
import com.torberel.wcm.app.xfbuilder.util.Category;
import com.torberel.wcm.app.xfbuilder.util.Global;
import com.torberel.wcm.app.xfbuilder.util.XFormsException;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.undo.UndoableEdit;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The data model pane: a tree with the three subtrees "DataSchema" (the elements of the
 * project's schema), "Properties" (property groups and their properties) and "Namespaces" (the
 * namespaces the schema elements use), and below it the details of the selected node. Changes go
 * through the undoable actions of GenericDataObject, which call the do* methods here.
 */
public class DataView extends JPanel implements TreeSelectionListener {

  /**
   * Logs types without a view and schema elements that cannot be converted.
   */
  private static Category cat = Global.getLog(DataView.class.getName());

  /** names of the three subtrees; schema and property references start with them */
  public static final String SCHEMA_NODE = "DataSchema";
  public static final String PROPERTY_NODE = "Properties";
  public static final String NAMESPACE_NODE = "Namespaces";
  /** prefix of the namespace every element starts in */
  public static final String DEFAULT_NAMESPACE = "default";

  /**
   * Static, so it is shared by all instances and holds the locale of whichever DataView was built
   * last.
   */
  static ResourceBundle res;

  private DataManager dataManager;

  public XTree tree;
  public ElementView DataElementView;
  /** set while this view changes the tree, so connected objects do not echo selections back */
  public boolean treeChanging = false;
  /** cleared while a form selection is mirrored into the tree, so it is not sent back */
  public boolean treePropagate = true;

  private DefaultTreeModel treeModel;
  private XNode rootNode;
  private GenericDataObject schemaNode;
  private GenericDataObject propertyNode;
  private GenericDataObject namespaceNode;

  private PropertyView propertyView;
  private NamespaceView namespaceView;
  private JPanel detailPanel;
  private CardLayout detailLayout;
  private JComboBox typeBox;
  private JPanel typeViewPanel;
  /**
   * Type name to its view, filled lazily by getTypeView; views are reused across elements and only
   * rebound with setDataObject.
   */
  private Hashtable typeViews = new Hashtable();
  /**
   * The schema element whose details and type box are shown; null while another card is shown,
   * which makes the type box listener ignore changes.
   */
  private GenericDataObject shownElement;
  /** set while the type box is filled, so that does not count as a type change */
  private boolean typeBoxUpdating = false;

  private JPopupMenu popup;
  private JMenuItem addChildItem;
  private JMenuItem addElementItem;
  private JMenuItem addPropertyItem;
  private JMenuItem addNamespaceItem;
  private JMenuItem renameItem;
  private JMenuItem removeItem;

  public DataView(DataManager manager) {
    dataManager = manager;
    // Set before buildUI, which reads all labels and menu texts from it.
    res = ResourceBundle.getBundle("com.torberel.wcm.app.xfbuilder.client.Res", manager.getEditorManager().getUserLocale());

    // The three subtree nodes stay the root's only children for the life of the view.
    rootNode = new XNode(manager, "root");
    schemaNode = new GenericDataObject(manager, SCHEMA_NODE, AbstractDataObject.SCHEMATREE, true);
    schemaNode.setNodeType(AbstractDataObject.SUBTREE);
    propertyNode = new GenericDataObject(manager, PROPERTY_NODE, AbstractDataObject.PROPERTYTREE, true);
    propertyNode.setNodeType(AbstractDataObject.SUBTREE);
    namespaceNode = new GenericDataObject(manager, NAMESPACE_NODE, AbstractDataObject.NAMESPACETREE, true);
    namespaceNode.setNodeType(AbstractDataObject.SUBTREE);
    rootNode.add(schemaNode);
    rootNode.add(propertyNode);
    rootNode.add(namespaceNode);
    treeModel = new DefaultTreeModel(rootNode);

    tree = new XTree(manager);
    tree.setModel(treeModel);
    tree.setName("tree_data_model");
    tree.setShowsRootHandles(true);
    // the rename listener reads these on every change event of the model
    tree.renameListener.rootNode = rootNode;
    tree.renameListener.editedNode = rootNode;
    tree.renameListener.oldVal = rootNode.toString();
    // Registered before the tree is filled, so selections made while filling already drive the
    // detail panel.
    tree.addTreeSelectionListener(this);

    // buildUI must come first: buildProperties and createDefaultTreeModel end in showDetails,
    // which needs the card panel and the type box.
    buildUI();
    buildProperties(null);
    createDefaultTreeModel();
  }

  private void buildUI() {
    DataElementView = new ElementView(dataManager);
    propertyView = new PropertyView(dataManager);
    namespaceView = new NamespaceView(dataManager);

    typeBox = new JComboBox();
    typeBox.setName("element_datatype");
    // Only SELECTED events count, so the deselection of the previous item is ignored; the flag and
    // the shown element keep programmatic fills and other cards from starting a type change.
    typeBox.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        if (e.getStateChange() == ItemEvent.SELECTED && !typeBoxUpdating && shownElement != null) {
          changeDataType(shownElement, (String) e.getItem());
        }
      }
    });
    JLabel typeLabel = new JLabel(res.getString("xfld_datatype"));
    typeLabel.setLabelFor(typeBox);
    JPanel typeRow = new JPanel(new FlowLayout(FlowLayout.LEFT));
    typeRow.add(typeLabel);
    typeRow.add(typeBox);
    typeViewPanel = new JPanel(new BorderLayout());

    JPanel elementPanel = new JPanel(new BorderLayout());
    elementPanel.add(DataElementView, BorderLayout.NORTH);
    JPanel typePanel = new JPanel(new BorderLayout());
    typePanel.add(typeRow, BorderLayout.NORTH);
    typePanel.add(typeViewPanel, BorderLayout.CENTER);
    elementPanel.add(typePanel, BorderLayout.CENTER);

    JPanel propertyPanel = new JPanel(new BorderLayout());
    propertyPanel.add(propertyView, BorderLayout.NORTH);
    JPanel namespacePanel = new JPanel(new BorderLayout());
    namespacePanel.add(namespaceView, BorderLayout.NORTH);

    // Cards by name: "empty", "element", "property" and "namespace"; showDetails picks one.
    detailLayout = new CardLayout();
    detailPanel = new JPanel(detailLayout);
    detailPanel.add(new JPanel(), "empty");
    detailPanel.add(new JScrollPane(elementPanel), "element");
    detailPanel.add(new JScrollPane(propertyPanel), "property");
    detailPanel.add(new JScrollPane(namespacePanel), "namespace");

    // the tree takes the room the details of the selected node leave
    setLayout(new BorderLayout());
    add(new JScrollPane(tree), BorderLayout.CENTER);
    add(detailPanel, BorderLayout.SOUTH);

    popup = new JPopupMenu();
    // The label comes from the bundle key, the component name from the second argument; all items
    // share menuAction.
    addChildItem = popupItem("xmit_add_child_element", "menu_add_child_element");
    addElementItem = popupItem("xmit_add_element", "menu_add_element");
    addPropertyItem = popupItem("xmit_add_property", "menu_add_property");
    addNamespaceItem = popupItem("xmit_add_namespace", "menu_add_namespace");
    popup.addSeparator();
    renameItem = popupItem("xmit_rename_node", "menu_rename_node");
    removeItem = popupItem("xmit_remove_node", "menu_remove_node");

    // Popup triggers come on press on some platforms and on release on others, so both are
    // checked.
    tree.addMouseListener(new MouseAdapter() {
      public void mousePressed(MouseEvent e) {
        maybeShowPopup(e);
      }
      public void mouseReleased(MouseEvent e) {
        maybeShowPopup(e);
      }
    });
    tree.addKeyListener(new KeyAdapter() {
      public void keyPressed(KeyEvent e) {
        // Keys act only on a selected data object; no selection, or the root selected, does
        // nothing.
        GenericDataObject node = getSelectedObject();
        if (node == null) return;
        if (e.getKeyCode() == KeyEvent.VK_DELETE && canRemove(node)) {
          removeNode(node);
        } else if (e.getKeyCode() == KeyEvent.VK_F2 && canRename(node)) {
          askRename(node);
        } else if (e.getKeyCode() == KeyEvent.VK_INSERT) {
          // Insert adds whatever askAdd finds applicable: a namespace, a property in the node's
          // group or a child element.
          askAdd(node, true);
        } else if (e.getKeyCode() == KeyEvent.VK_CONTEXT_MENU) {
          // getPathBounds gives null when the row has no bounds; the menu then stays hidden.
          java.awt.Rectangle r = tree.getPathBounds(tree.getSelectionPath());
          if (r != null) showPopup(node, r.x, r.y + r.height);
        }
      }
    });
  }

  private JMenuItem popupItem(String key, String name) {
    JMenuItem item = new JMenuItem(res.getString(key));
    item.setName(name);
    item.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // The source tells which item was chosen; the node is always taken from the current
        // selection.
        menuAction(e.getSource());
      }
    });
    popup.add(item);
    return item;
  }

  private void maybeShowPopup(MouseEvent e) {
    if (!e.isPopupTrigger()) return;
    TreePath path = tree.getPathForLocation(e.getX(), e.getY());
    if (path == null) return;
    // Selects the row under the pointer first, since menuAction acts on the selection, not on the
    // clicked path; a selection that already holds it is kept.
    if (!tree.isPathSelected(path)) tree.setSelectionPath(path);
    if (path.getLastPathComponent() instanceof GenericDataObject) {
      showPopup((GenericDataObject) path.getLastPathComponent(), e.getX(), e.getY());
    }
  }

  private void showPopup(GenericDataObject node, int x, int y) {
    addChildItem.setEnabled(canAddChild(node));
    // Adding a sibling needs a schema element whose parent takes children.
    addElementItem.setEnabled(isSchemaElement(node) && canAddChild((XNode) node.getParent()));
    addPropertyItem.setEnabled(getPropertyGroup(node) != null);
    // Namespaces can be added from the subtree node or from any namespace in it.
    addNamespaceItem.setEnabled(node == namespaceNode || node.getParent() == namespaceNode);
    renameItem.setEnabled(canRename(node));
    removeItem.setEnabled(canRemove(node));
    popup.show(tree, x, y);
  }

  private void menuAction(Object source) {
    // With several rows selected, the first selection path decides.
    GenericDataObject node = getSelectedObject();
    if (node == null) return;
    if (source == addChildItem) {
      askAdd(node, true);
    } else if (source == addElementItem) {
      askAdd(node, false);
    } else if (source == addPropertyItem) {
      askAdd(node, true);
    } else if (source == addNamespaceItem) {
      addNamespaceNode();
    } else if (source == renameItem) {
      askRename(node);
    } else if (source == removeItem) {
      removeNode(node);
    }
  }

  private GenericDataObject getSelectedObject() {
    TreePath path = tree.getSelectionPath();
    if (path != null && path.getLastPathComponent() instanceof GenericDataObject) {
      return (GenericDataObject) path.getLastPathComponent();
    }
    return null;
  }

  /**
   * Asks for a name and adds an element, property or namespace for the selected node: a child
   * (schema elements), a property in the node's group, or a namespace.
   */
  private void askAdd(GenericDataObject node, boolean child) {
    // Namespaces come first and need no name dialog, since addNamespaceNode generates the prefix.
    if (node == namespaceNode || node.getParent() == namespaceNode) {
      addNamespaceNode();
      return;
    }
    XNode parent;
    // A property or a writable property group always adds to its group, whatever child says.
    if (getPropertyGroup(node) != null) {
      parent = getPropertyGroup(node);
    } else if (child && canAddChild(node)) {
      parent = node;
    } else if (!child && isSchemaElement(node) && canAddChild((XNode) node.getParent())) {
      // Sibling insert: into the node's parent, which must take children.
      parent = (XNode) node.getParent();
    } else {
      // Anything else, such as a simple element asked for a child or a read-only group, adds
      // nothing and shows no dialog.
      return;
    }
    String name = XFDialog.showInputDialog(XFormsBuilder.getInstance().editorFrame,
        res.getString("xtit_add_node"), res.getString("xfld_node_name"), "");
    // null means the dialog was cancelled.
    if (name == null) return;
    // A parent directly below the property subtree is a property group.
    if (parent.getParent() == propertyNode) {
      addPropertyNode(parent, name);
    } else {
      // A sibling goes right after the node, so a node at index 2 gives index 3; a child goes to
      // the end (-1).
      int idx = (!child && parent != node) ? parent.getIndex(node) + 1 : -1;
      addSchemaNode(parent, idx, name);
    }
  }

  private void askRename(GenericDataObject node) {
    String name = XFDialog.showInputDialog(XFormsBuilder.getInstance().editorFrame,
        res.getString("xtit_rename_node"), res.getString("xfld_node_name"), node.toString());
    // Renaming to the same name is turned down in renameNode.
    if (name != null) {
      renameNode(node, name);
    }
  }

  /**
   * Shows an error dialog and returns false if the name is no valid element name or the parent
   * already has a child of that name (other than node).
   */
  private boolean checkName(XNode parent, String name, GenericDataObject node) {
    // The name rule itself is XFDomHelperClient's; either error shows a dialog and stops the
    // action.
    if (!XFDomHelperClient.getInstance().checkNodeName(name)) {
      XFDialog.showMessageDialog(XFormsBuilder.getInstance().editorFrame, res.getString("xtit_error"), res.getString("xmsg_invalid_node"), 0);
      return false;
    }
    if (parent.childExists(name, node)) {
      XFDialog.showMessageDialog(XFormsBuilder.getInstance().editorFrame, res.getString("xtit_warning"), res.getString("xmsg_node_exists"), 0);
      return false;
    }
    return true;
  }

  // -------------------------------------------------------------- checks on nodes

  private boolean isSchemaElement(XNode node) {
    // The schema subtree node itself does not count as an element.
    return node instanceof GenericDataObject && node != schemaNode && schemaNode.isNodeDescendant(node);
  }

  /** the schema node, or an element of a complex type (sequence, choice), takes children */
  private boolean canAddChild(XNode node) {
    if (node == schemaNode) return true;
    if (!isSchemaElement(node)) return false;
    GenericDataObject gdo = (GenericDataObject) node;
    // Type names are compared ignoring case, so "Sequence" also takes children.
    return gdo.getNodeType() == AbstractDataObject.COMPLEX
        || "sequence".equalsIgnoreCase(gdo.getDataType()) || "choice".equalsIgnoreCase(gdo.getDataType());
  }

  /** the group new properties go to for this node, null if properties cannot be added there */
  private XNode getPropertyGroup(GenericDataObject node) {
    GenericDataObject group = null;
    // Only a property group or a property resolves to a group; any other node gives null.
    if (node.getNodeType() == AbstractDataObject.PROPERTYGROUP) {
      group = node;
    } else if (node.getNodeType() == AbstractDataObject.PROPERTY && node.getParent() instanceof GenericDataObject) {
      group = (GenericDataObject) node.getParent();
    }
    // The group must sit directly below the property subtree and be writable; a read-only group
    // gives null, which disables Add property.
    if (group != null && group.getParent() == propertyNode && !group.isReadOnly()) {
      return group;
    }
    return null;
  }

  private boolean canRename(GenericDataObject node) {
    // Schema elements can be renamed unless read-only, properties only when editable; groups,
    // namespaces and subtree nodes never.
    if (isSchemaElement(node)) return !node.isReadOnly();
    return node.getNodeType() == AbstractDataObject.PROPERTY && node.editable;
  }

  private boolean canRemove(GenericDataObject node) {
    // Namespaces go by their editable flag, which is false for the default namespace; all other
    // nodes as for rename.
    if (node.getParent() == namespaceNode) return node.editable;
    return canRename(node);
  }

  private int typeOf(GenericDataObject node) {
    // Anything that is neither property nor namespace is handled as a schema node by the actions.
    if (node.getNodeType() == AbstractDataObject.PROPERTY) return GenericDataObject.TYPE_PROPERTY;
    if (node.getNodeType() == AbstractDataObject.NAMESPACE) return GenericDataObject.TYPE_NAMESPACE;
    return GenericDataObject.TYPE_SCHEMA;
  }

  // -------------------------------------------------------------- user actions (undoable)

  private void fire(UndoableEdit edit) {
    // The edit is only announced here, wrapped in an event whose source is this view.
    dataManager.fireUndoableEditEvent(new UndoableEditEvent(this, edit));
  }

  /**
   * Adds a schema element under parent (the schema node or a complex element) at idx, -1 for
   * the end. Returns the new element, null if the name was refused.
   */
  public GenericDataObject addSchemaNode(XNode parent, int idx, String name) {
    // A refused name shows a dialog in checkName and nothing is fired.
    if (!canAddChild(parent) || !checkName(parent, name, null)) return null;
    fire(new GenericDataObject.AddNodeAction(this, GenericDataObject.TYPE_SCHEMA, parent, idx, name));
    // Looked up by name after fire, so the node is returned only if the edit was applied while
    // being fired; otherwise null.
    return findChild(parent, name);
  }

  /**
   * Adds a property to the given group. Returns the new property, null if refused.
   */
  public GenericDataObject addPropertyNode(XNode group, String name) {
    if (!checkName(group, name, null)) return null;
    // The new property takes the group id of its group node, not the group's name.
    String groupId = ((GenericDataObject) group).getGroup();
    fire(new GenericDataObject.AddNodeAction(this, GenericDataObject.TYPE_PROPERTY, group, name, null, groupId));
    return findChild(group, name);
  }

  /**
   * Adds a namespace with a new prefix ("ns1", "ns2", ...) and an empty URI, both edited in the
   * namespace details.
   */
  public GenericDataObject addNamespaceNode() {
    String prefix;
    do {
      // nsCounter is shared through DataModel and only grows; used prefixes are skipped, so with
      // ns1 and ns2 present and the counter at 1 the new prefix is ns3.
      prefix = "ns" + DataModel.nsCounter++;
    } while (getNameNamespaceObject(prefix) != null);
    fire(new GenericDataObject.AddNodeAction(this, GenericDataObject.TYPE_NAMESPACE, namespaceNode, prefix, "", 0));
    // Same lookup after fire as in addSchemaNode.
    return getNameNamespaceObject(prefix);
  }

  public boolean renameNode(GenericDataObject node, String name) {
    // The current name is no change and fires nothing.
    if (!canRename(node) || name.equals(node.toString())) return false;
    if (!checkName((XNode) node.getParent(), name, node)) return false;
    // The current label is passed on, so only the name changes.
    fire(new GenericDataObject.RenameNodeAction(this, typeOf(node), node, name, node.getLabel()));
    return true;
  }

  public boolean removeNode(GenericDataObject node) {
    if (!canRemove(node)) return false;
    fire(new GenericDataObject.RemoveNodeAction(this, node, typeOf(node)));
    return true;
  }

  /**
   * Gives a schema element another data type (one of getDataTypeNames). An element with
   * children keeps its complex type.
   */
  public boolean changeDataType(GenericDataObject node, String type) {
    // Only writable schema elements with an actual change of type go on.
    if (!isSchemaElement(node) || node.isReadOnly() || type == null || type.equals(node.getDataType())) return false;
    // An element with children keeps its type, and an unknown type has no view; the details are
    // shown again so the type box goes back to the current type instead of the refused choice.
    if (node.getChildCount() > 0 || getTypeView(type) == null) {
      showDetails(node);
      return false;
    }
    fire(new GenericDataObject.ChangeNodeTypeAction(this, node, type));
    return true;
  }

  private GenericDataObject findChild(XNode parent, String name) {
    for (Enumeration en = parent.children(); en.hasMoreElements();) {
      Object o = en.nextElement();
      // Children match on the user object, which holds the node name.
      if (o instanceof GenericDataObject && name.equals(((GenericDataObject) o).getUserObject())) {
        return (GenericDataObject) o;
      }
    }
    return null;
  }

  // -------------------------------------------------------------- do* methods of the undo actions

  public GenericDataObject doAddSchemaNode(String name, XNode parent, int idx) {
    // New schema elements start as UNKNOWN in the default namespace; the name attribute keeps the
    // DOM element in step with the tree label.
    GenericDataObject gdo = new GenericDataObject(dataManager, name, AbstractDataObject.SCHEMATREE, false);
    gdo.setNodeType(AbstractDataObject.UNKNOWN);
    gdo.setNamespacePrefix(DEFAULT_NAMESPACE);
    ((Element) gdo.getElementNode()).setAttribute("name", name);
    // a new element starts with the type its template names, else as a string
    String type = ((Element) gdo.getElementNode()).getAttribute("type");
    // An empty type or one without a view falls back to string, so a template without a type
    // attribute gives string.
    if (type == null || type.length() == 0 || getTypeView(type) == null) type = "string";
    GenericDataObjectView view = getTypeView(type);
    // As in doChangeDataType, binding the type's view to the node is how the type is applied.
    if (view != null) view.setDataObject(gdo);
    doAddNode(gdo, parent, idx);
    return gdo;
  }

  public GenericDataObject doAddPropertyNode(String name, String label, XNode parent, String subtree, String group, int idx) {
    // User properties are writable, optional, of type String and editable; getProperties writes
    // out only editable ones.
    GenericDataObject gdo = new GenericDataObject(dataManager, name);
    gdo.setNodeType(AbstractDataObject.PROPERTY);
    gdo.setSubTree(subtree);
    gdo.setGroup(group);
    gdo.setLabel(label);
    gdo.setDataType("String");
    gdo.setNamespacePrefix(DEFAULT_NAMESPACE);
    gdo.setReadOnly(false);
    gdo.setMandatory(false);
    gdo.editable = true;
    doAddNode(gdo, parent, idx);
    return gdo;
  }

  public GenericDataObject doAddNamespaceNode(String prefix, String uri, XNode parent, int idx) {
    GenericDataObject gdo = new GenericDataObject(dataManager, prefix, uri);
    doAddNode(gdo, parent, idx);
    return gdo;
  }

  /**
   * Inserts the node at idx of parent (-1 or out of range: at the end) and selects it.
   */
  public void doAddNode(GenericDataObject gdo, XNode parent, int idx) {
    // Clamps the index: -1 or past the end appends, so idx 7 with 3 children gives 3.
    if (idx < 0 || idx > parent.getChildCount()) idx = parent.getChildCount();
    // insertNodeInto notifies the model's listeners, so the tree shows the node without a reload.
    treeModel.insertNodeInto(gdo, parent, idx);
    // the objects linked to a property keep their link when it comes back by undo
    dataManager.setChanged();
    TreePath path = new TreePath(gdo.getPath());
    tree.scrollPathToVisible(path);
    // Selecting the node calls valueChanged, which shows its details.
    tree.setSelectionPath(path);
  }

  /**
   * Takes the node out of the tree and tells the objects connected to it (form controls,
   * elements of a namespace) that it is gone.
   */
  public void doRemoveNode(GenericDataObject gdo) {
    // A node without a parent is already removed, so a repeated call does nothing.
    if (gdo.getParent() == null) return;
    XNode parent = (XNode) gdo.getParent();
    // Cleared first so no selection event refers to the nodes being removed.
    tree.clearSelection();
    // Each object the depth-first enumeration yields is told, so objects bound to descendants are
    // released too.
    for (Enumeration en = gdo.depthFirstEnumeration(); en.hasMoreElements();) {
      Object o = en.nextElement();
      if (o instanceof GenericDataObject) {
        ((GenericDataObject) o).notifyDeleted();
      }
    }
    treeModel.removeNodeFromParent(gdo);
    dataManager.setChanged();
    // The parent becomes selected, so the details show a node still in the tree.
    tree.setSelectionPath(new TreePath(parent.getPath()));
  }

  public void doRenameNode(GenericDataObject gdo, String name, String label) {
    // The rename listener reads these fields during nodeChanged, so they hold the old name, the
    // parent and the node before that call and are reset to the root after it.
    tree.renameListener.oldVal = gdo.toString();
    tree.renameListener.rootNode = (XNode) gdo.getParent();
    tree.renameListener.editedNode = gdo;
    gdo.setLabel(label);
    gdo.setUserObject(name);
    // Properties leave their element's name attribute alone; other nodes have it follow the new
    // name.
    if (gdo.getElementNode() != null && gdo.getNodeType() != AbstractDataObject.PROPERTY) {
      ((Element) gdo.getElementNode()).setAttribute("name", name);
    }
    treeModel.nodeChanged(gdo);
    tree.renameListener.editedNode = rootNode;
    tree.renameListener.rootNode = rootNode;
    tree.renameListener.oldVal = rootNode.toString();
    dataManager.setChanged();
    tree.setSelectionPath(new TreePath(gdo.getPath()));
    showDetails(gdo);
  }

  public void doChangeDataType(GenericDataObject gdo, String type) {
    // An unknown type is ignored and the data model is not marked changed.
    GenericDataObjectView view = getTypeView(type);
    if (view == null) return;
    view.setDataObject(gdo);
    dataManager.setChanged();
    tree.repaint();
    // Details are refreshed only when this node is selected.
    if (tree.getSelectionPath() != null && tree.getSelectionPath().getLastPathComponent() == gdo) {
      showDetails(gdo);
    }
  }

  public void doChangeDataTypeByUndo(GenericDataObject gdo, String type) {
    // Undo may change a node that is not selected; selecting it first shows the restored type.
    tree.setSelectionPath(new TreePath(gdo.getPath()));
    doChangeDataType(gdo, type);
  }

  // -------------------------------------------------------------- data types

  /** the names of all data types a schema element can have, sorted */
  public String[] getDataTypeNames() {
    List names = new ArrayList();
    // Without a data object factory the result is empty.
    if (dataManager.dof != null) {
      for (Enumeration en = dataManager.dof.getAllDataObjectNames(); en.hasMoreElements();) {
        names.add(en.nextElement());
      }
    }
    // Natural String order, so upper-case names sort before lower-case ones.
    Collections.sort(names);
    return (String[]) names.toArray(new String[names.size()]);
  }

  /** the facet view of a data type, made once per type; null for an unknown type */
  private GenericDataObjectView getTypeView(String type) {
    // A cached view is returned even when the factory is gone by now.
    GenericDataObjectView view = (GenericDataObjectView) typeViews.get(type);
    if (view == null && dataManager.dof != null) {
      Node template = dataManager.dof.getDataObject(type);
      // No template means an unknown type; nothing is cached for it.
      if (template == null) return null;
      try {
        view = (GenericDataObjectView) dataManager.dovf.getDataObjectView(type, template);
        typeViews.put(type, view);
      } catch (XFormsException e) {
        // A failed view is logged and not cached, so the next call tries again.
        cat.error("No view for data type " + type, e);
        return null;
      }
    }
    return view;
  }

  // -------------------------------------------------------------- selection and details

  public void valueChanged(TreeSelectionEvent e) {
    TreePath lead = e.getNewLeadSelectionPath();
    // The lead path counts only while still selected; deselecting it shows the empty card.
    if (lead != null && tree.isPathSelected(lead) && lead.getLastPathComponent() instanceof GenericDataObject) {
      showDetails((GenericDataObject) lead.getLastPathComponent());
    } else {
      showDetails(null);
    }
    // While a form selection is mirrored in, details follow but nothing is sent back.
    if (!treePropagate) return;
    // tell the connected form controls about the (de)selection
    treeChanging = true;
    try {
      TreePath[] paths = e.getPaths();
      for (int i = 0; i < paths.length; i++) {
        Object o = paths[i].getLastPathComponent();
        // Added and removed paths are both reported with the matching flag; nodes without a parent
        // have left the tree and are skipped.
        if (o instanceof GenericDataObject && ((GenericDataObject) o).getParent() != null) {
          ((GenericDataObject) o).notifySelected(e.isAddedPath(paths[i]));
        }
      }
    } finally {
      // Reset in finally so an exception from a listener does not leave the flag set.
      treeChanging = false;
    }
  }

  private void showDetails(GenericDataObject node) {
    // Cleared first so the type box listener stays quiet while cards change.
    shownElement = null;
    // Subtree nodes (children of the root) and detached nodes have no details.
    if (node == null || node.getParent() == rootNode || node.getParent() == null) {
      detailLayout.show(detailPanel, "empty");
    } else if (node.getNodeType() == AbstractDataObject.NAMESPACE) {
      namespaceView.setDataObject(node);
      detailLayout.show(detailPanel, "namespace");
    } else if (node.getNodeType() == AbstractDataObject.PROPERTY) {
      propertyView.setDataObject(node);
      detailLayout.show(detailPanel, "property");
    } else if (isSchemaElement(node)) {
      DataElementView.setDataObject(node);
      boolean enabled = !node.isReadOnly();
      DataElementView.setEnabled(enabled);
      typeBoxUpdating = true;
      typeBox.removeAllItems();
      String[] types = getDataTypeNames();
      for (int i = 0; i < types.length; i++) typeBox.addItem(types[i]);
      // A type the factory does not list is added so the box can still show it selected.
      if (!Arrays.asList(types).contains(node.getDataType())) typeBox.addItem(node.getDataType());
      typeBox.setSelectedItem(node.getDataType());
      // Elements with children cannot change type, so the box is disabled for them.
      typeBox.setEnabled(enabled && node.getChildCount() == 0);
      typeBoxUpdating = false;
      // The previous element's type view is removed before the new one goes in.
      typeViewPanel.removeAll();
      GenericDataObjectView view = getTypeView(node.getDataType());
      if (view != null) {
        view.setDataObject(node);
        view.setEnabled(enabled);
        typeViewPanel.add(view, BorderLayout.NORTH);
      }
      typeViewPanel.revalidate();
      typeViewPanel.repaint();
      // Set only after the box is filled, so the fill cannot be taken as a change.
      shownElement = node;
      detailLayout.show(detailPanel, "element");
    } else {
      detailLayout.show(detailPanel, "empty");
    }
  }

  public XTree getTree() {
    return tree;
  }

  public XNode getSchemaNode() {
    return schemaNode;
  }

  public XNode getPropertyNode() {
    return propertyNode;
  }

  public XNode getNamespaceNode() {
    return namespaceNode;
  }

  public void expandSchemaNode() {
    tree.expandPath(new TreePath(schemaNode.getPath()));
    if (schemaNode.getChildCount() > 0) {
      // The first element is expanded too, so the top of the schema is visible.
      tree.expandPath(new TreePath(((XNode) schemaNode.getChildAt(0)).getPath()));
    }
  }

  /** clears the tree selection without telling the form controls (they are deselected already) */
  public void clearTreeSelection() {
    treePropagate = false;
    try {
      tree.clearSelection();
    } finally {
      treePropagate = true;
    }
  }

  // -------------------------------------------------------------- namespaces

  /** the namespace object with this prefix, null if there is none */
  public GenericDataObject getNameNamespaceObject(String prefix) {
    if (prefix == null || namespaceNode == null) return null;
    // The first namespace with the prefix wins; null prefix gives null.
    for (Enumeration en = namespaceNode.children(); en.hasMoreElements();) {
      GenericDataObject ns = (GenericDataObject) en.nextElement();
      if (prefix.equals(ns.getNamespacePrefix())) return ns;
    }
    return null;
  }

  /** [0]: the prefixes, [1]: the URIs of all namespaces, in tree order */
  public String[][] getNamepaces() {
    int n = namespaceNode.getChildCount();
    // Two parallel arrays of equal length: default plus ns1 gives [["default","ns1"],[uri of
    // default, uri of ns1]].
    String[][] ret = new String[2][n];
    for (int i = 0; i < n; i++) {
      GenericDataObject ns = (GenericDataObject) namespaceNode.getChildAt(i);
      ret[0][i] = ns.getNamespacePrefix();
      ret[1][i] = ns.getNamespaceURI();
    }
    return ret;
  }

  // -------------------------------------------------------------- schema <-> tree

  /**
   * Empties the schema and namespace subtrees (the default namespace stays) and shows the data
   * model the data manager holds, which is empty for a new project.
   */
  public void createDefaultTreeModel() {
    visualizeSchema(DataManager.DataModel);
  }

  /**
   * Shows a schema: its namespace declarations (namespace children with prefix and uri) in the
   * namespace subtree, its element children in the schema subtree.
   */
  public void visualizeSchema(Node schema) {
    // Bulk change: connected objects must not react to the selection changes made here.
    treeChanging = true;
    try {
      tree.clearSelection();
      schemaNode.removeAllChildren();
      namespaceNode.removeAllChildren();
      // The default namespace object is kept across loads only for this data manager; otherwise a
      // new one, not editable and with an empty URI, replaces it.
      GenericDataObject defNs = DataModel.getDefaultNamespaceObject();
      if (defNs == null || defNs.getDataManager() != dataManager) {
        defNs = new GenericDataObject(dataManager, DEFAULT_NAMESPACE, "");
        defNs.editable = false;
        DataModel.setDefaultNamespaceObject(defNs);
      }
      namespaceNode.add(defNs);
      if (schema != null) {
        for (Node n = schema.getFirstChild(); n != null; n = n.getNextSibling()) {
          // Namespaces are read before the elements; a prefix already present, such as the default
          // one, is skipped.
          if (n.getNodeType() == Node.ELEMENT_NODE && "namespace".equals(n.getNodeName())) {
            String prefix = ((Element) n).getAttribute("prefix");
            if (getNameNamespaceObject(prefix) == null) {
              namespaceNode.add(new GenericDataObject(dataManager, prefix, ((Element) n).getAttribute("uri")));
            }
          }
        }
        for (Node n = schema.getFirstChild(); n != null; n = n.getNextSibling()) {
          // Element names are matched ignoring case, namespace names exactly.
          if (n.getNodeType() == Node.ELEMENT_NODE && "element".equalsIgnoreCase(n.getNodeName())) {
            addSchemaTree(n, schemaNode);
          }
        }
      }
      // The children were changed directly, not through the model, so both subtrees are reloaded.
      treeModel.nodeStructureChanged(schemaNode);
      treeModel.nodeStructureChanged(namespaceNode);
    } finally {
      treeChanging = false;
    }
    // No node is selected after the reload, so the details are cleared.
    showDetails(null);
  }

  private void addSchemaTree(Node element, XNode parent) {
    // Node2Gdo gives null for an element it cannot represent; that element and everything below it
    // are left out with a warning.
    GenericDataObject gdo = dataManager.Node2Gdo(element);
    if (gdo == null) {
      cat.warn("Element of unknown structure left out: " + ((Element) element).getAttribute("name"));
      return;
    }
    gdo.setSubTree(AbstractDataObject.SCHEMATREE);
    parent.add(gdo);
    // Child elements sit below the node's append node; without one the element is a leaf.
    Node append = gdo.getAppendNode();
    if (append != null) {
      for (Node n = append.getFirstChild(); n != null; n = n.getNextSibling()) {
        if (n.getNodeType() == Node.ELEMENT_NODE && "element".equalsIgnoreCase(n.getNodeName())) {
          addSchemaTree(n, gdo);
        }
      }
    }
  }

  /**
   * Writes the schema subtree and the namespaces back into the data manager's data model.
   */
  public void updateDataModel() {
    Node root = DataManager.DataModel;
    // Nothing is written while the data manager holds no model.
    if (root == null) return;
    // All children go first, so the model ends up holding exactly the tree's namespaces followed
    // by its elements.
    while (root.getFirstChild() != null) {
      root.removeChild(root.getFirstChild());
    }
    for (Enumeration en = namespaceNode.children(); en.hasMoreElements();) {
      GenericDataObject ns = (GenericDataObject) en.nextElement();
      // The default namespace is not written; visualizeSchema adds it again on load.
      if (ns == DataModel.getDefaultNamespaceObject()) continue;
      Element nsEl = root.getOwnerDocument().createElement("namespace");
      nsEl.setAttribute("prefix", ns.getNamespacePrefix());
      // A missing URI is written as an empty attribute.
      nsEl.setAttribute("uri", ns.getNamespaceURI() != null ? ns.getNamespaceURI() : "");
      root.appendChild(nsEl);
    }
    for (Enumeration en = schemaNode.children(); en.hasMoreElements();) {
      root.appendChild(buildElement((GenericDataObject) en.nextElement(), root.getOwnerDocument()));
    }
  }

  private Node buildElement(GenericDataObject gdo, org.w3c.dom.Document doc) {
    Element el = (Element) gdo.getElementNode();
    // An element from another document is imported and the object's references move to the copy,
    // so later edits change the node that is in the model.
    if (el.getOwnerDocument() != doc) {
      Node oldEl = el;
      el = (Element) doc.importNode(el, true);
      gdo.ElementNode = el;
      gdo.rawNode = el;
      if (gdo.getDataNode() == oldEl) gdo.DataNode = el;
    }
    // Detached from its old parent before it is rebuilt and appended again.
    if (el.getParentNode() != null) el.getParentNode().removeChild(el);
    el.setAttribute("name", gdo.toString());
    Node data = gdo.getDataNode();
    Node append = gdo.getAppendNode();
    // Contents are rebuilt from scratch: the data node (the type content) first, then the children
    // from the tree.
    while (el.getFirstChild() != null) {
      el.removeChild(el.getFirstChild());
    }
    if (data != null && data != el) {
      if (data.getOwnerDocument() != doc) {
        data = doc.importNode(data, true);
        gdo.DataNode = data;
        // After import the append node is taken as the first child of the copied data node.
        append = data.getFirstChild();
        gdo.appendNode = append;
      }
      el.appendChild(data);
    }
    // Child elements go into the append node if there is one, else straight into the element.
    Node target = (append != null) ? append : el;
    if (target != el) {
      // the children are written anew from the tree
      while (target.getFirstChild() != null) {
        target.removeChild(target.getFirstChild());
      }
    }
    // Recursion follows the tree order, so the written schema keeps the tree's element order.
    for (Enumeration en = gdo.children(); en.hasMoreElements();) {
      target.appendChild(buildElement((GenericDataObject) en.nextElement(), doc));
    }
    return el;
  }

  // -------------------------------------------------------------- properties

  /**
   * Rebuilds the property subtree from the property manager: its groups, and each property in
   * its group. User properties (node) of a group the server does not know get a group of their
   * own, so they are not lost.
   */
  public void buildProperties(Node node) {
    // Bulk rebuild with selection echoes suppressed, as in visualizeSchema.
    treeChanging = true;
    try {
      tree.clearSelection();
      propertyNode.removeAllChildren();
      PropertyManager pm = dataManager.getPropertyManager();
      Object[] groups = pm.getGroups();
      // Groups are sorted by display name, ignoring case.
      Arrays.sort(groups, new Comparator() {
        public int compare(Object o1, Object o2) {
          return String.CASE_INSENSITIVE_ORDER.compare(((GenericDataObject) o1).getDisplayName(), ((GenericDataObject) o2).getDisplayName());
        }
      });
      for (int i = 0; i < groups.length; i++) {
        GenericDataObject group = (GenericDataObject) groups[i];
        group.setSubTree(AbstractDataObject.PROPERTYTREE);
        // Group nodes come from the property manager and are reused, so their old children are
        // dropped before the properties go back in.
        group.removeAllChildren();
        propertyNode.add(group);
      }
      Object[] props = pm.getSortedPropertyNodes();
      for (int i = 0; i < props.length; i++) {
        GenericDataObject prop = (GenericDataObject) props[i];
        XNode group = findGroup(prop.getGroup());
        // A property whose group id matches no group gets a new writable group named after the id.
        if (group == null) {
          GenericDataObject g = new GenericDataObject(dataManager, prop.getGroup());
          g.setNodeType(AbstractDataObject.PROPERTYGROUP);
          g.setGroup(prop.getGroup());
          g.setSubTree(AbstractDataObject.PROPERTYTREE);
          g.setReadOnly(false);
          propertyNode.add(g);
          group = g;
        }
        // Properties are added in the order getSortedPropertyNodes returns.
        group.add(prop);
      }
      treeModel.nodeStructureChanged(propertyNode);
    } finally {
      treeChanging = false;
    }
    showDetails(null);
  }

  private XNode findGroup(String groupId) {
    for (Enumeration en = propertyNode.children(); en.hasMoreElements();) {
      GenericDataObject g = (GenericDataObject) en.nextElement();
      // A null group id matches no group.
      if (groupId != null && groupId.equals(g.getGroup())) return g;
    }
    return null;
  }

  /**
   * Shows the user properties of a loaded project, which the data manager has handed to the
   * property manager already.
   */
  public void visualizeProperties(Node node) {
    // The same rebuild as buildProperties.
    buildProperties(node);
  }

  /**
   * The project's own properties (those the user added, not the server's) as the properties
   * document: schema / element "Properties" / complexType / sequence / one element each.
   */
  public Node getProperties() {
    // Nodes are created in the editor's main document, so they can be inserted there without
    // import.
    org.w3c.dom.Document doc = dataManager.getEditorManager().getEditorModel().MainDocument;
    Element root = doc.createElement("schema");
    Element props = doc.createElement("element");
    props.setAttribute("name", PROPERTY_NODE);
    Element complex = doc.createElement("complexType");
    Element seq = doc.createElement("sequence");
    root.appendChild(props);
    props.appendChild(complex);
    complex.appendChild(seq);
    for (Enumeration en = propertyNode.depthFirstEnumeration(); en.hasMoreElements();) {
      Object o = en.nextElement();
      if (o instanceof GenericDataObject) {
        GenericDataObject gdo = (GenericDataObject) o;
        // Only properties the user can edit are written; the server's are left out.
        if (gdo.getNodeType() == AbstractDataObject.PROPERTY && gdo.editable) {
          seq.appendChild(dataManager.getPropertyManager().getNodeFromProperty(gdo));
        }
      }
    }
    return root;
  }
}
