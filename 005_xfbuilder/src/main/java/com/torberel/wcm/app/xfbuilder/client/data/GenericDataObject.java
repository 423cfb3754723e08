/*
 * Models one node of the data tree (a schema element, a property or a namespace) as a Swing tree
 * node that carries its backing DOM nodes, data type, flags and namespace binding. It keeps the
 * node linked to other objects through connection events. Links are two-way: adding a new listener
 * fires connected to every listener, and the receiver registers this object back, while each
 * object's firing flag stops the echo. Several setters broadcast changed events, and nodes bound
 * to a namespace object follow its prefix and fall back to the default namespace object when it is
 * deleted. The nested undoable edits perform their change when constructed and replay it through a
 * view or tree on undo and redo.
 */
package com.torberel.wcm.app.xfbuilder.client.data;

import com.torberel.wcm.app.xfbuilder.client.event.IXFObjectConnectionListener;
import com.torberel.wcm.app.xfbuilder.client.event.IXFObjectConnectionNotifier;
import com.torberel.wcm.app.xfbuilder.client.event.XFObjectConnectionEvent;
import com.torberel.wcm.app.xfbuilder.client.form.FormManager;
import com.torberel.wcm.app.xfbuilder.client.form.item.FormItem;
import com.torberel.wcm.app.xfbuilder.client.undo.XFUndoableEdit;
import com.torberel.wcm.app.xfbuilder.client.util.XFDomHelperClient;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.undo.UndoableEdit;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A DataObject represents a Schema, Property or Namespace Node in the DataTree.
 * It holds a rawNode, an ElementNode, a DataNode, an AppendNode and a DataType,
 * and exchanges connection events with other objects connected to it.
 */

public class GenericDataObject extends XNode implements AbstractDataObject, IXFObjectConnectionListener, IXFObjectConnectionNotifier {

  /**
   * Codes taken by the nested undo actions to choose both the resource label for the node kind
   * and, in AddNodeAction, which receiver method creates the node.
   */
  public static final int TYPE_SCHEMA = 0;
  public static final int TYPE_PROPERTY = 1;
  public static final int TYPE_NAMESPACE = 2;

  /**
   * Shared by all instances and by the static nested edits; every constructor reloads it for its
   * data manager's user locale, so it stays null until the first GenericDataObject is built.
   */
  static ResourceBundle res;

  /**
   * Copy-on-write list: add and remove swap in a modified clone, so a fire loop keeps iterating
   * the snapshot it started with even if a callback changes the registrations.
   */
  private Vector xfObjectConnectionListeners = new Vector();
  /**
   * True only while one of the fire methods is looping; connected, disconnected, notifySelected
   * and notifyDeleted ignore calls that arrive meanwhile, which ends the back-and-forth between
   * two linked objects.
   */
  private boolean firing = false;

  /**
   * Template that the new-node constructors clone; it is never assigned in this class.
   */
  protected static Node defaultElementNode = null;

  /**
   * Must be a DOM Element whenever a namespace object is bound, because setNamespaceObject casts
   * it to write the "ns" attribute.
   */
  protected Node ElementNode = null;
  protected Node DataNode = null;
  protected Node appendNode = null;
  /**
   * The new-node constructors point this at the same object as ElementNode rather than at a
   * separate copy.
   */
  protected Node rawNode = null;

  /**
   * Starts as "--"; setDataType fires a "dataType" change only when the new value differs from
   * this one.
   */
  private String dataType = "--";

  private String subTree = "--";

  private String group = "--";

  private boolean isReadOnly;
  private boolean isMandatory;

  private boolean multivalued = false;

  /**
   * The namespace constructor sets NAMESPACE; NAMESPACE and PROPERTY are the types that keep their
   * own prefix and URI.
   */
  private int nodeType = AbstractDataObject.UNKNOWN;

  private String nsURI = null;
  private String nsPREFIX = null;

  /**
   * Namespace node that every type other than NAMESPACE and PROPERTY delegates its prefix and URI
   * to; it is also registered as a connection listener so its changes and deletion reach this
   * node.
   */
  private GenericDataObject nsObject;

  public boolean editable = true;

  private boolean hasValueList = false;

  /**
   * Optional display text; getDisplayName falls back to toString() while it is null.
   */
  private String label = null;

  /**
   * Stores the given DOM nodes and types as they are; readOnly and mandatory stay false.
   */
  public GenericDataObject(DataManager dm, Node rn, Node en, Node dn, Node an, String dt, int nt) {
    super(dm);
    res = ResourceBundle.getBundle("com.torberel.wcm.app.xfbuilder.client.Res", dm.getEditorManager().getUserLocale());
    rawNode = rn;
    ElementNode = en;
    DataNode = dn;
    appendNode = an;
    dataType = dt;
    nodeType = nt;
  }

  public GenericDataObject(DataManager dm, String userObject, Node rn, Node en, Node dn, Node an, String dt, int nt) {
    super(dm, userObject);
    res = ResourceBundle.getBundle("com.torberel.wcm.app.xfbuilder.client.Res", dm.getEditorManager().getUserLocale());
    rawNode = rn;
    ElementNode = en;
    DataNode = dn;
    appendNode = an;
    dataType = dt;
    nodeType = nt;
  }

  public GenericDataObject(DataManager dm, String userObject, String ns, Node rn, Node en, Node dn, Node an, String dt, int nt, boolean readonly) {
    super(dm, userObject);
    res = ResourceBundle.getBundle("com.torberel.wcm.app.xfbuilder.client.Res", dm.getEditorManager().getUserLocale());
    rawNode = rn;
    ElementNode = en;
    DataNode = dn;
    appendNode = an;
    dataType = dt;
    nodeType = nt;
    isReadOnly = readonly;
    // Must run after nodeType and ElementNode are assigned: setNamespacePrefix branches on
    // nodeType, and for other types it may bind a namespace object, which writes an attribute into
    // ElementNode.
    setNamespacePrefix(ns);
  }

  public GenericDataObject(DataManager dm, String userObject, Node rn, Node en, Node dn, Node an, String dt, int nt, String subtree) {
    super(dm, userObject);
    res = ResourceBundle.getBundle("com.torberel.wcm.app.xfbuilder.client.Res", dm.getEditorManager().getUserLocale());
    rawNode = rn;
    ElementNode = en;
    DataNode = dn;
    appendNode = an;
    dataType = dt;
    nodeType = nt;
    subTree = subtree;
  }

  /**
   * Constructor for a new Node
   */
  public GenericDataObject(DataManager dm, String userObject, String subtree, boolean readonly) {
    super(dm, userObject);
    res = ResourceBundle.getBundle("com.torberel.wcm.app.xfbuilder.client.Res", dm.getEditorManager().getUserLocale());
    dataType = "notype";
    isReadOnly = readonly;
    // Each new node gets its own clone of the shared template, so editing it leaves
    // defaultElementNode untouched.
    ElementNode = XFDomHelperClient.getInstance().cloneNode(defaultElementNode);
    rawNode = ElementNode;
    subTree = subtree;
  }

  /**
   * Constructor for a new Node
   */
  public GenericDataObject(DataManager dm, String userObject) {
    super(dm, userObject);
    res = ResourceBundle.getBundle("com.torberel.wcm.app.xfbuilder.client.Res", dm.getEditorManager().getUserLocale());
    // Leaves isReadOnly false and nodeType at its UNKNOWN initial value.
    dataType = "notype";
    ElementNode = XFDomHelperClient.getInstance().cloneNode(defaultElementNode);
    rawNode = ElementNode;
  }

  /**
   * Constructor for a new Node
   */
  public GenericDataObject(DataManager dm, String userObject, boolean readOnly) {
    super(dm, userObject);
    res = ResourceBundle.getBundle("com.torberel.wcm.app.xfbuilder.client.Res", dm.getEditorManager().getUserLocale());
    dataType = "notype";
    nodeType = AbstractDataObject.UNKNOWN;
    ElementNode = XFDomHelperClient.getInstance().cloneNode(defaultElementNode);
    rawNode = ElementNode;
    isReadOnly = readOnly;
  }

  /** 
   * 
   * Constructor for a new Namespace Object
   */
  public GenericDataObject(DataManager dm, String prefix, String url) {
    // The prefix doubles as the tree label; no DOM nodes are set, so ElementNode stays null for
    // namespace objects built here.
    super(dm, prefix);
    res = ResourceBundle.getBundle("com.torberel.wcm.app.xfbuilder.client.Res", dm.getEditorManager().getUserLocale());
    //namespace
    nodeType = AbstractDataObject.NAMESPACE;
    subTree = "namespacetree";
    nsPREFIX = prefix;
    nsURI = url;
  }

  /**
   * Sets only the resource bundle; every node and type field keeps its initial value.
   */
  public GenericDataObject(DataManager dm) {
    super(dm);
    res = ResourceBundle.getBundle("com.torberel.wcm.app.xfbuilder.client.Res", dm.getEditorManager().getUserLocale());
  }

  public void setDataType(String dt) {
    // dt must be non-null, since equals is called on it and a null would throw a
    // NullPointerException before anything is stored.
    boolean fire = !dt.equals(dataType);
    dataType = dt;
    if (fire) {
      fireChanged(new XFObjectConnectionEvent(this, "dataType"));
    }
  }

  public void setNodeType(int nodeType) {
    this.nodeType = nodeType;
  }

  public Node getDataNode() {
    return DataNode;
  }

  public Node getElementNode() {
    return ElementNode;
  }

  public Node getAppendNode() {
    return appendNode;
  }

  public String getDataType() {
    return dataType;
  }

  public int getNodeType() {
    return nodeType;
  }

  public void setNamespacePrefix(String prefix) {
    boolean fire = false;
    // node types NAMESPACE and PROPERTY keep their own prefix, all others refer to a namespace object
    if (nodeType == AbstractDataObject.NAMESPACE || nodeType == AbstractDataObject.PROPERTY) {
      nsPREFIX = prefix;
      fire = true;
    } else if (dataManager != null && dataManager.getDataView() != null) {
      setNamespaceObject(dataManager.getDataView().getNameNamespaceObject(prefix));
      fire = true;
    }
    // Listeners bound to this node as their namespace object react to the "namespacePrefix" event
    // in changed() and re-resolve their own binding.
    if (fire) {
      fireChanged(new XFObjectConnectionEvent(this, "namespacePrefix"));
    }
  }

  /**
   * For delegating types the result is null until a namespace object is bound.
   */
  public String getNamespacePrefix() {
    if (nodeType == AbstractDataObject.NAMESPACE || nodeType == AbstractDataObject.PROPERTY) {
      return nsPREFIX;
    } else {
      if (nsObject == null) {
        // no default namespace yet
        return null;
      }
      return nsObject.getNamespacePrefix();
    }
  }

  public String getNamespaceURI() {
    if (nodeType == AbstractDataObject.NAMESPACE || nodeType == AbstractDataObject.PROPERTY) {
      return nsURI;
    } else {
      if (nsObject == null) {
        // no default namespace yet
        return null;
      }
      return nsObject.getNamespaceURI();
    }
  }

  /**
   * For delegating types this is a silent no-op, and unlike setNamespacePrefix it fires no event.
   */
  public void setNamespaceURI(String nsuri) {
    if (nodeType == AbstractDataObject.NAMESPACE || nodeType == AbstractDataObject.PROPERTY) {
      nsURI = nsuri;
    }
  }

  public void setNamespaceObject(GenericDataObject namespaceObject) {
    // Unregistering the old namespace object triggers its disconnected callback, which removes
    // this node from its list too, so the link is undone on both sides.
    if (nsObject != null) {
      removeXFObjectConnectionListener(nsObject);
    }
    nsObject = namespaceObject;
    // Registering makes the namespace object register this node back through connected(), and the
    // object's current prefix is copied into the "ns" attribute of ElementNode.
    if (nsObject != null) {
      addXFObjectConnectionListener(nsObject);
      ((Element) ElementNode).setAttribute("ns", nsObject.getNamespacePrefix());
    }
  }

  public DataManager getDataManager() {
    return dataManager;
  }

  public String getTreePath() {

    TreeNode[] nodes = getPath();
    String stringpath = new String("");
    // Starts at index 1 to skip the root; each user object is cast to String, so a non-String user
    // object on the path throws a ClassCastException. For example, root/a/b yields "/a/b".
    for (int i = 1; i < nodes.length; i++) {
      stringpath = stringpath + "/" + (String) ((DefaultMutableTreeNode) nodes[i]).getUserObject();
    }
    // Paths under /Properties are flattened to "/Properties/" + nsPREFIX + ":" + toString(),
    // whatever the depth. For example, root/Properties/grp/title becomes
    // "/Properties/<prefix>:title". The prefix comes from getNamespacePrefix(), so nodes that
    // refer to a namespace object use that object's prefix.
    if (stringpath.startsWith("/Properties")) {
      // A null prefix is concatenated as the text "null".
      stringpath = "/Properties/" + getNamespacePrefix() + ":" + this.toString();
    }
    return stringpath;
  }

  public String getSubTree() {
    return subTree;
  }

  public void setSubTree(String psubtree) {
    subTree = psubtree;
  }

  public Node getRawNode() {
    return rawNode;
  }

  public boolean isReadOnly() {
    return isReadOnly;
  }

  public boolean isMandatory() {
    return isMandatory;
  }

  /**
   * Fires "readonly" on every call, even when the value is unchanged, unlike setDataType.
   */
  public void setReadOnly(boolean readonly) {
    isReadOnly = readonly;
    fireChanged(new XFObjectConnectionEvent(this, "readonly"));
  }

  public void setMandatory(boolean mandatory) {
    isMandatory = mandatory;
    fireChanged(new XFObjectConnectionEvent(this, "mandatory"));
  }

  public String getGroup() {
    return group;
  }
  
  /**
   * Group, label, value-list and multivalued setters only store the value and notify no listeners.
   */
  public void setGroup(String newGroup) {
    this.group = newGroup;
  }
  
  public boolean hasValueList() {
    return hasValueList;
  }

  public void setHasValueList(boolean b) {
    hasValueList = b;
  }
  
  public void setLabel(String label) {
    this.label = label;
  }
  
  public String getLabel() {
    return label;
  }
  
  public String getDisplayName() {
    return label != null ? label : toString();
  }

  public boolean isMultiValued() {
    return multivalued;
  }

  public void setMultiValued(boolean multiValued) {
    multivalued = multiValued;
  }
  
  public void setUserObject(Object o) {
    super.setUserObject(o);
    // notify other listeners about the name change
    for (Enumeration en = breadthFirstEnumeration(); en.hasMoreElements();) {
      // The breadth-first walk starts with this node, then visits every descendant, so each node's
      // listeners hear "name", because descendant tree paths contain this node's name; o is reused
      // as the loop variable.
      o = en.nextElement();
      if (o instanceof GenericDataObject) {
        ((GenericDataObject)o).fireChanged(new XFObjectConnectionEvent(o, "name"));
      } 
    }
  }
  /**
   * IXFObjectConnectionNotifier
   */
  public synchronized void addXFObjectConnectionListener(IXFObjectConnectionListener listener) {
    // The contains check keeps duplicates out and also ends the mutual registration: when the peer
    // registers back and this object is already in its list, nothing further fires.
    Vector v = (xfObjectConnectionListeners == null) ? new Vector(2) : (Vector) xfObjectConnectionListeners.clone();
    if (!v.contains(listener)) {
      v.add(listener);
      // The new list is installed before firing, so the newly added listener also receives the
      // connected event and can register this node in return.
      xfObjectConnectionListeners = v;
      fireConnected(new XFObjectConnectionEvent(this));
    }
  }

  /**
   * IXFObjectConnectionNotifier
   */
  public synchronized void removeXFObjectConnectionListener(IXFObjectConnectionListener listener) {
    if (xfObjectConnectionListeners != null && xfObjectConnectionListeners.contains(listener)) {
      Vector v = (Vector) xfObjectConnectionListeners.clone();
      v.remove(listener);
      // The listener is removed before it is told; when it calls back to remove this node from its
      // own list and then notifies this object, the contains check here fails and the exchange
      // stops.
      xfObjectConnectionListeners = v;
      listener.disconnected(new XFObjectConnectionEvent(this));
    }
  }

  /**
   * Dropped while a fire loop runs, so a selection echoed back from a listener does not start a
   * second round.
   */
  public void notifySelected(boolean selected) {
    if (!firing) {
      if (selected) {
        fireSelected(new XFObjectConnectionEvent(this));
      } else {
        fireDeSelected(new XFObjectConnectionEvent(this));
      }
    }
  }

  public void notifyDeleted() {
    if (!firing) {
      fireDeleted(new XFObjectConnectionEvent(this));
    }
  }

  //// IXFObjectConnectionNotifier:
  /**
   * notify all listeners this Node is connected
   */
  protected void fireConnected(XFObjectConnectionEvent e) {
    // Every fire method follows the same pattern: iterate the current snapshot by index, with
    // firing set to true for the duration.
    if (xfObjectConnectionListeners != null) {
      firing = true;
      Vector listeners = xfObjectConnectionListeners;
      int count = listeners.size();
      for (int i = 0; i < count; i++) {
        ((IXFObjectConnectionListener) listeners.get(i)).connected(e);
      }
      firing = false;
    }
  }

  /**
   * notify all listeners this Node is disconnected
   */
  protected void fireDisConnected(XFObjectConnectionEvent e) {
    if (xfObjectConnectionListeners != null) {
      firing = true;
      Vector listeners = xfObjectConnectionListeners;
      int count = listeners.size();
      for (int i = 0; i < count; i++) {
        ((IXFObjectConnectionListener) listeners.get(i)).disconnected(e);
      }
      firing = false;
    }
  }

  /**
   * notify all Listeners that this Node is selected
   */
  protected void fireSelected(XFObjectConnectionEvent e) {
    if (xfObjectConnectionListeners != null) {
      firing = true;
      Vector listeners = xfObjectConnectionListeners;
      int count = listeners.size();
      for (int i = 0; i < count; i++) {
        ((IXFObjectConnectionListener) listeners.get(i)).selected(e);
      }
      firing = false;
    }
  }

  /**
   * notify all Listeners that this Node is deselected
   */
  protected void fireDeSelected(XFObjectConnectionEvent e) {
    if (xfObjectConnectionListeners != null) {
      firing = true;
      Vector listeners = xfObjectConnectionListeners;
      int count = listeners.size();
      for (int i = 0; i < count; i++) {
        ((IXFObjectConnectionListener) listeners.get(i)).deSelected(e);
      }
      firing = false;
    }
  }

  /**
   * notify all listeners, that the corresponding Node has been deleted
   */
  protected void fireDeleted(XFObjectConnectionEvent e) {
    if (xfObjectConnectionListeners != null) {
      firing = true;
      Vector listeners = xfObjectConnectionListeners;
      int count = listeners.size();
      for (int i = 0; i < count; i++) {
        ((IXFObjectConnectionListener) listeners.get(i)).deleted(e);
      }
      firing = false;
    }
  }

  // fire an update event about a property change
  protected void fireChanged(XFObjectConnectionEvent e) {
    if (xfObjectConnectionListeners != null) {
      firing = true;
      Vector listeners = xfObjectConnectionListeners;
      int count = listeners.size();
      for (int i = 0; i < count; i++) {
        ((IXFObjectConnectionListener) listeners.get(i)).changed(e);
      }
      firing = false;
    }
  }


  //// IXFObjectConnectionListener:
  /**
   * when another object is connected to this Node
   */
  public void connected(XFObjectConnectionEvent e) {
    // For example, when node A adds node B, B receives connected from A here and adds A back; A is
    // still firing, so its own connected() ignores the echo from B.
    if (!firing) {
      if (e.getSource() instanceof FormItem) {
        setMarked(true);
      }
      if (e.getSource() instanceof IXFObjectConnectionListener) {
        addXFObjectConnectionListener((IXFObjectConnectionListener) e.getSource());
      }
    }
  }

  /**
   * when another object is disconnected from this Node
   */
  public void disconnected(XFObjectConnectionEvent e) {
    // A FormItem source also loses its tree selection mark before the link is removed.
    if (!firing) {
      if (e.getSource() instanceof FormItem) {
        setMarked(false);
      }
      if (e.getSource() instanceof IXFObjectConnectionListener) {
        removeXFObjectConnectionListener((IXFObjectConnectionListener) e.getSource());
      }
    }
  }

  /**
   * when the corresponding EventSource is selected
   */
  public void selected(XFObjectConnectionEvent e) {
    // Skipped while the data view reports treeChanging; treePropagate is cleared around the
    // marking and then set to true again, whatever its earlier value.
    if (!dataManager.getDataView().treeChanging) {
      dataManager.getDataView().treePropagate = false;
      setMarked(true);
      dataManager.getDataView().treePropagate = true;
    }
  }

  private void setMarked(boolean marked) {
    // Acts only while the form manager is propagating updates; marking adds this node's path to
    // the tree selection and repaints, and unmarking removes the path without a repaint.
    if (dataManager.getEditorManager().getEditorModel().getFormManager().isPropagatingUpdates()) {
      XTree tree = dataManager.getEditorManager().getEditorModel().getDataManager().getDataView().getTree();

      TreePath cpath = new TreePath(getPath());
      if (marked) {
        tree.addSelectionPath(cpath);
        tree.repaint();
      } else {
        tree.removeSelectionPath(cpath);
      }
    }
  }

  /**
   * when the corresponding EventSource is deselected
   */
  public void deSelected(XFObjectConnectionEvent e) {
    if (!dataManager.getDataView().treeChanging) {
      dataManager.getDataView().treePropagate = false;
      setMarked(false);
      dataManager.getDataView().treePropagate = true;
    }
  }

  /**
   * when the event source has changed properties
   * (being changed namespaceobjects are handled special)
   */
  public void changed(XFObjectConnectionEvent e) {
    // Only a prefix change on the bound namespace object matters; setNamespacePrefix then resolves
    // the new prefix through the data view and rewrites the "ns" attribute.
    if (e.getSource() == nsObject && "namespacePrefix".equals(e.getPropertyName())) {
      setNamespacePrefix(nsObject.getNamespacePrefix());
    } 
  }

  /**
   * when the corresponding EventSource has been deleted
   */
  public void deleted(XFObjectConnectionEvent e) {
    // if my namespace object was deleted, fall back to the default namespace
    if (e.getSource() == nsObject) {
      // Rebinding unregisters the deleted object first, so the following disconnected call finds
      // it already gone and does nothing more for it.
      setNamespaceObject(DataModel.getDefaultNamespaceObject());
    }
    // For any other deleted source this removes the link and, for a FormItem, clears the tree
    // mark.
    disconnected(e);
  }

  /**
   *  
   * Undo Actions
   *  
   */
  public static class AddNodeAction extends XFUndoableEdit {

    private int type;
    private String nodeType;
    private DataView receiver;
    private XNode parent;
    private String name;
    private String label;
    private String prefix;
    private String nsuri;
    private String group;
    /**
     * The shorter constructors pass -1; the receiver decides what that index means.
     */
    private int idx;
    /**
     * Null until the first start() builds the node; later starts reinsert this same object instead
     * of creating a new one.
     */
    private GenericDataObject gdo;
    
    /**
     * Constructor
     */
    public AddNodeAction(DataView receiver, int type, XNode parent, String name) {
      this(receiver, type, parent, -1, name);
    }

    /**
     * Constructor
     */
    public AddNodeAction(DataView receiver, int type, XNode parent, int idx, String name) {
      // The edit performs its change as soon as it is constructed by calling start() at the end.
      this.type = type;
      initNodeType(type);
      this.gdo = null;
      this.parent = parent;
      this.receiver = receiver;
      this.idx = idx;
      this.name = name;
      this.label = null;
      start();
    }

    /**
     * Constructor for adding a property
     */
    public AddNodeAction(DataView receiver, int type, XNode parent, String localName, String label, String group) {
      this(receiver, type, parent, -1, localName, label, group);
    }

    /**
     * Constructor for adding a property
     */
    public AddNodeAction(DataView receiver, int type, XNode parent, int idx, String localName, String label, String group) {
      this.type = type;
      initNodeType(type);
      this.gdo = null;
      this.parent = parent;
      this.group = group;
      this.receiver = receiver;
      this.idx = idx;
      this.name = localName;
      this.label = label;
      start();
    }

    /**
     * Constructor for adding a namespace
     */
    public AddNodeAction(DataView receiver, int type, XNode parent, String prefix, String uri, int d) {
      this(receiver, type, parent, -1, prefix, uri, d);
    }

    /**
     * Constructor for adding a namespace
     */
    public AddNodeAction(DataView receiver, int type, XNode parent, int idx, String prefix, String uri, int d) {
      this.type = type;
      initNodeType(type);
      this.gdo = null;
      this.parent = parent;
      this.receiver = receiver;
      this.prefix = prefix;
      this.nsuri = uri;
      this.idx = idx;
      this.label = null;
      start();
    }

    /**
     * For a type code other than the three constants, nodeType stays unset.
     */
    public void initNodeType(int type) {
      switch(type) {
        case TYPE_SCHEMA: 
          nodeType = res.getString("xtol_type_schema");
          break;
        case TYPE_PROPERTY:
          nodeType = res.getString("xtol_type_property");
          break;
        case TYPE_NAMESPACE: 
          nodeType = res.getString("xtol_type_namespace");
          break;
      }
    }
    public String getPresentationName() {
      return MessageFormat.format(res.getString("xtol_add_node_action"), new Object[] {nodeType});
    }

    /**
     * super.redo() runs before start(), so the base edit's own redo step has completed before the
     * node is reinserted.
     */
    public void redo() {
      super.redo();
      start();
    }
    
    public void start() {
      // The first call creates the node through the receiver method matching type; the namespace
      // case uses prefix and nsuri, while the schema and property cases use name.
      if (gdo == null) {
        switch(type) {
          case TYPE_SCHEMA: 
            // new schema 
            gdo = receiver.doAddSchemaNode(name, parent, idx);
            break;
          case TYPE_PROPERTY:
            // new property
            gdo = receiver.doAddPropertyNode(name, label, parent, "propertytree", group, idx);
            break;
          case TYPE_NAMESPACE: 
            // new namespace
            gdo = receiver.doAddNamespaceNode(prefix, nsuri, parent, idx);
            break;
        }
      } else {
        // existing node (insert again)
        receiver.doAddNode(gdo, parent, idx);
      }
    }

    /**
     * Removes the node but keeps gdo, which is what lets a later redo reinsert the identical
     * object.
     */
    public void undo() {
      super.undo();
      receiver.doRemoveNode(gdo);
    }

    /**
     * Drops every reference so a discarded edit no longer holds the view, the parent or the node.
     */
    public void die() {
      super.die();
      receiver = null;
      parent = null;
      name = null;
      label = null;
      prefix = null;
      nsuri = null;
      group = null;
      nodeType = null;
      gdo = null;
    }
  }
  
  public static class RemoveNodeAction extends XFUndoableEdit {
    
    private DataView receiver;
    private GenericDataObject node;
    private XNode parent;
    private int idx;
    private String nodeType;
    
    /**
     * Constructor
     */
    public RemoveNodeAction(DataView receiver, GenericDataObject node, int type) {
      // The type code only selects the resource label; the node itself is removed in start().
      this.receiver = receiver;
      this.node = node;
      
      switch(type) {
        case TYPE_SCHEMA: nodeType = res.getString("xtol_type_schema"); break;
        case TYPE_PROPERTY: nodeType = res.getString("xtol_type_property"); break;
        case TYPE_NAMESPACE: nodeType = res.getString("xtol_type_namespace"); break;
      }
      start();
    }

    public String getPresentationName() {
      return MessageFormat.format(res.getString("xtol_remove_node_action"), new Object[] {nodeType});
    }
    
    public void redo() {
      super.redo();
      start();
    }
    
    /**
     * The parent and position are captured at removal time, every time, so undo reinserts the node
     * where it was; the node must currently have a parent.
     */
    public void start() {
      parent = (XNode) node.getParent();
      idx = parent.getIndex(node);
      receiver.doRemoveNode(node);
    }

    /**
     * Reinserts the same object, so the node's listeners and DOM nodes survive the round trip.
     */
    public void undo() {
      super.undo();
      receiver.doAddNode(node, parent, idx);
    }

    public void die() {
      super.die();
      receiver = null;
      node = null;
      parent = null;
      nodeType = null;
    }
  }
  
  public static class MoveNodeAction extends XFUndoableEdit {
    
    private XTree receiver;
    private GenericDataObject node;
    private XNode parent;
    private XNode oldParent;
    private int idx;
    private int oldIdx;
    
    /**
     * Constructor
     */
    public MoveNodeAction(XTree receiver, GenericDataObject node, XNode parent, int idx) {
      this.receiver = receiver;
      this.node = node;
      this.parent = parent;
      this.idx = idx;
      start();
    }
    
    public String getPresentationName() {
      return res.getString("xtol_move_schema_node_action");
    }

    public void redo() {
      super.redo();
      start();
    }
    
    /**
     * The old parent and index are read before the move and refreshed on each redo, so undo always
     * returns the node to where that particular move took it from.
     */
    public void start() {
      oldParent = (XNode) node.getParent();
      oldIdx = oldParent.getIndex(node);
      receiver.doMoveNode(node, parent, idx);
    }

    /**
     * Undo uses doMoveNode with the recorded position rather than a separate removal and
     * insertion.
     */
    public void undo() {
      super.undo();
      receiver.doMoveNode(node, oldParent, oldIdx);
    }

    public void die() {
      super.die();
      receiver = null;
      node = null;
      parent = null;
      oldParent = null;
    }
  }
  
  public static class RenameNodeAction extends XFUndoableEdit {
    
    private DataView receiver;
    private GenericDataObject node;
    private String name;
    private String oldName;
    private String label;
    private String oldLabel;
    private String nodeType;
    
    /**
     * Constructor
     */
    public RenameNodeAction(DataView receiver, int type, GenericDataObject node, String newName, String newLabel) {
      this.receiver = receiver;
      this.node = node;
      this.name = newName;
      this.label = newLabel;
      
      switch(type) {
        case TYPE_SCHEMA: nodeType = res.getString("xtol_type_schema"); break;
        case TYPE_PROPERTY: nodeType = res.getString("xtol_type_property"); break;
        case TYPE_NAMESPACE: nodeType = res.getString("xtol_type_namespace"); break;
      }
      start();
    }

    public String getPresentationName() {
      return MessageFormat.format(res.getString("xtol_rename_node_action"), new Object[] {nodeType});
    }
    
    public void redo() {
      super.redo();
      start();
    }
      
    /**
     * The previous name and label are taken just before renaming, and again on every redo.
     */
    public void start() {
      oldName = node.getUserObject().toString();
      oldLabel = node.getLabel();
      receiver.doRenameNode(node, name, label);
    }
    
    /**
     * Restores both the name and the label; a null old label is passed back as null.
     */
    public void undo() {
      super.undo();
      receiver.doRenameNode(node, oldName, oldLabel);
    }

    public void die() {
      super.die();
      receiver = null;
      node = null;
      name = null;
      oldName = null;
      nodeType = null;
    }
  }
  
  
  public static class ChangeNodeTypeAction extends XFUndoableEdit {

    private DataView receiver;
    private String type;
    private GenericDataObject node;
    private String oldType;
    
    /**
     * Constructor
     */
    public ChangeNodeTypeAction(DataView receiver, GenericDataObject node, String type) {
      this.receiver = receiver;
      this.node = node;
      this.type = type;
      start();
    }

    public String getPresentationName() {
      return res.getString("xtol_change_data_type_action");
    }
    
    /**
     * Redo and undo replay through doChangeDataTypeByUndo, while only the first application in
     * start() goes through doChangeDataType; redo does not capture the old type again.
     */
    public void redo() {
      super.redo();
      receiver.doChangeDataTypeByUndo(node, type);
    }
    
    /**
     * The old type is saved before the change so undo can restore it.
     */
    public void start() {
      oldType = node.getDataType();
      receiver.doChangeDataType(node, type);
    }
    
    public void undo() {
      super.undo();
      receiver.doChangeDataTypeByUndo(node, oldType);
    }

    public void die() {
      super.die();
      receiver = null;
      type = null;
      node = null;
      oldType = null;
    }
  }
  
  public static class ChangeNamespaceDetailAction extends XFUndoableEdit {
    
    private NamespaceView receiver;
    private GenericDataObject gdo;
    private String prefix;
    private String url;
    private String oldPrefix;
    private String oldUrl;
    
    public ChangeNamespaceDetailAction(NamespaceView receiver, GenericDataObject gdo, String prefix, String url) {
      this.receiver = receiver;
      this.gdo = gdo;
      this.prefix = prefix;
      this.url = url;
      // The old prefix and URL are captured here, once, before start() applies the change; redo
      // reuses them without reading them again.
      oldPrefix = gdo.getNamespacePrefix();
      oldUrl = gdo.getNamespaceURI();
      start();
    }

    /**
     * Applies the change only; it is also called by the constructor, while undo and redo call
     * doChangeNamespace directly.
     */
    public void start() {
      receiver.doChangeNamespace(gdo, prefix, url);
    }

    public void undo() {
      super.undo();
      receiver.doChangeNamespace(gdo, oldPrefix, oldUrl);
    }

    public void redo() {
      super.redo();
      receiver.doChangeNamespace(gdo, prefix, url);
    }
      
    public String getPresentationName() {
      return res.getString("xtol_change_namespace_details_action");
    }
    
    public void die() {
      receiver = null;
      gdo = null;
      prefix = null;
      url = null;
      oldPrefix = null;
      oldUrl = null;
    }
  }
  
  public static class ChangePropertyDetailAction extends XFUndoableEdit {

    private PropertyView receiver;
    private GenericDataObject node;
    private Object[] params;
    private Object[] oldParams;
    
    /**
     * Constructor
     */
    public ChangePropertyDetailAction(PropertyView receiver, GenericDataObject node, Object[] newDetails, Object[] oldDetails) {
      this.receiver = receiver;
      this.node = node;
      // Both arrays are kept as passed, without copying, so the caller's arrays are the ones this
      // edit reads on undo and redo.
      this.params = newDetails;
      this.oldParams = oldDetails;
      doit();
    }
    
    /**
     * Returning true tells the undo manager that the incoming edit has been taken over; here it
     * becomes a child edit, so one undo step covers the detail change and the changes it set off.
     */
    public boolean replaceEdit(UndoableEdit anEdit) {
      // automatically activated property changes are absorbed into this edit
      // instead of being recorded as separate edits
      if (anEdit instanceof FormManager.UDSetProperties) {
        FormManager.UDSetProperties propCh = (FormManager.UDSetProperties)anEdit;
        if (propCh.isAutomaticallyActivated()) {
          addImpl(propCh);
          return true;
        }
      }
      return false;
    }
    
    /**
     * The details are applied first and the absorbed child edits are redone after them, with
     * consistency checks off and switched back on in the finally block even if a step throws.
     */
    public void redo() {
      super.redo();
      node.getDataManager().setConsistencyChecksEnabled(false);
      try {
        receiver.doChangeDetailsByUndo(node, params);
        redoChildren();
      }
      finally {
        node.getDataManager().setConsistencyChecksEnabled(true);
      }
    }
    
    public void doit() {
      receiver.doChangeDetails(node, params);
    }
    
    /**
     * The reverse order of redo: the absorbed child edits are undone first, then the old details
     * are restored, with checks off until the finally block.
     */
    public void undo() {
      super.undo();
      try {
        node.getDataManager().setConsistencyChecksEnabled(false);
        undoChildren();
        receiver.doChangeDetailsByUndo(node, oldParams);
      } finally {
        node.getDataManager().setConsistencyChecksEnabled(true);
      }
    }

    public String getPresentationName() {
      return res.getString("xtol_change_property_details_action");
    }
    
    public void die() {
      super.die();
      receiver = null;
      node = null;
      // Nulls the entries inside the stored arrays, and because they were not copied this also
      // clears the caller's arrays.
      for (int i=0; i < params.length; i++) {
        params[i] = null;
      }
      params = null;
      for (int i=0; i < oldParams.length; i++) {
        oldParams[i] = null;
      }
      oldParams = null;
    }
  }
}
