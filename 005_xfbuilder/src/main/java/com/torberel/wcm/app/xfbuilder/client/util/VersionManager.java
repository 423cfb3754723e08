package com.torberel.wcm.app.xfbuilder.client.util;

import com.torberel.wcm.app.xfbuilder.client.EditorManager;
import com.torberel.wcm.app.xfbuilder.client.form.item.FormItem;
import com.torberel.wcm.app.xfbuilder.client.form.item.property.Property;
import com.torberel.wcm.app.xfbuilder.client.form.item.property.PropertyFactory;
import com.torberel.wcm.app.xfbuilder.util.soap.Message;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * VersionManager handles the backward compatibility issues related to XFBuilder.
 * Version information is created and read in HashMapBuilder. The VersionManager must
 * be set to a specific version through the setVersion method before being used.
 * This makes it possible to communicate with different application versions
 * than XFBuilder is currently running in.
 * Attributes, properties, option values, and option names can be modified.
 * The list of changes is loaded through the editor manager.
 */
public class VersionManager {
  
  static com.torberel.wcm.app.xfbuilder.util.Category log =
    com.torberel.wcm.app.xfbuilder.util.Category.getInstance( VersionManager.class.getName() );
  
  /**
   * reference to a EditorManager instance
   */
  private EditorManager theEditorManager;
  
  /**
   * version string of the current version of XFBuilder
   */
  private String XFBuilderVersionString;
  
  /**
   * version string of the current version of the form item definitions
   */
  private String currentFormItemsVersion;
  
  /**
   * string of old version to convert from
   */
  private String oldVersion = null;
  
  /**
   * container of all changes read from the versioning information
   */
  private HashMap itemLists;
  
  /**
   * container of all global changes read from the versioning information
   */
  private List globalList;

  /**
   * it is not always necessary to do anything.
   * This variable is used to control if a mapping should happen
   * or not. 
   */
  private boolean mapBuilt = false;
  
  /**
   * reference to the root node of the versioning information
   */
  private Node versioningRoot;
  
  /**
   * reference to the item that is currently being updated
   */
  private FormItem theItem = null;
  
  /**
   * Constructs an version manager, which must be set using the
   * setVersion method before use
   * @param editorManager a reference to the XFBuilder application object
   */
  public VersionManager(EditorManager editorManager) {
    theEditorManager = editorManager;
  }
  
  /**
   * Initialize the VersionManager
   */
  public void init() {
    XFBuilderVersionString = com.torberel.wcm.app.xfbuilder.util.Global.getProperty("Version");
    currentFormItemsVersion = theEditorManager.getFormItemFactory().getVersion();
    versioningRoot = initVersioningRoot();
  }
  
  /**
   * If necessary the item will get updated with the versioning information
   * @param theItem a FormItem object. Used to manuipulate the specified item using the APIs.
   * @param formItemRoot the node to update
   */
  public void update(FormItem theItem, Node formItemRoot) {
    // Nothing to convert when there is no versioning information, setVersion was not called, or
    // the version is already current.
    if (itemLists == null) return;
    this.theItem = theItem;
    // The order matters. Properties are renamed before options are gathered, because
    // getOptionNodes only looks inside children whose names the current item definition knows as
    // properties.
    updateAttributes(formItemRoot);
    updateProperties(formItemRoot);
    updateOptions(formItemRoot);
  }
  
  /**
   * Changes attributes according to version info
   * @param node must be an Element
   */
  private void updateAttributes(Node node) {
    log.debug( "updating attributes" );
    Element e = (Element)node;
    String classname;
    try {
      classname = theEditorManager.getFormItemFactory().getJClassName(node);
    } catch (InvalidItemDescriptionException exc) {
      classname = null;
    }
    // An item whose class name cannot be resolved gets no item-specific list, so only global
    // entries apply to it.
    List itemList = (List)itemLists.get(classname);
    NamedNodeMap attrMap = e.getAttributes();
    Node[] attrs = new Node[attrMap.getLength()];
    for (int i = 0; i < attrs.length; i++) attrs[i] = attrMap.item(i);
    for (int i = 0; i < attrs.length; i++) {
      boolean found = false;
      Node attr = attrs[i];
      String name = attr.getNodeName();
      String value = attr.getNodeValue();
      if (itemList != null) {
        Entry [] entries = (Entry[])itemList.toArray(new Entry[0]);
        for (int j = 0; j < entries.length; j++) {
          // Type codes come from HashMapBuilder: 0 attribute, 1 property, 2 option. Only the first
          // matching entry is applied.
          if (entries[j].getType() == 0 && entries[j].getOldName().equals(name)) {
            e.removeAttribute(name);
            e.setAttribute(entries[j].getNewName(),value);
            log.info( "replaced attribute " + name + " with " + entries[j].getNewVal() + " from item specific list" );
            found = true;
            break;
          }
        }
      }
      // Item-specific entries take precedence: the global list is consulted only when no item
      // entry matched.
      if (found) continue;
      if (globalList != null) {
        Entry [] entries = (Entry[])globalList.toArray(new Entry[0]);
        for (int j = 0; j < entries.length; j++) {
          if (entries[j].getType() == 0 && entries[j].getOldName().equals(name)) {
            e.removeAttribute(name);
            e.setAttribute(entries[j].getNewName(),value);
            log.info( "replaced attribute " + name + " with " + entries[j].getNewVal() + " from global list" );
            break;
          }
        }
      }
    }
  }
  
  /**
   * Changes properties according to version info
   * @param node must be an Element
   */
  private void updateProperties(Node node) {
    log.debug( "updating properties" );
    String classname;
    try {
      classname = theEditorManager.getFormItemFactory().getJClassName(node);
    } catch (InvalidItemDescriptionException exc) {
      classname = null;
    }
    List itemList = (List)itemLists.get(classname);
    NodeList nl = node.getChildNodes();
    for (int i = 0; i < nl.getLength(); i++) {
      Node prop = nl.item(i);
      String name = prop.getNodeName();
      boolean found = false;
      if (itemList != null) {
        Entry [] entries = (Entry[])itemList.toArray(new Entry[0]);
        for (int j = 0; j < entries.length; j++) {
          if (entries[j].getType() == 1 && entries[j].getOldName().equals(name)) {
            prop = renameNode(prop, entries[j].getNewName());
            Property property = PropertyFactory.getInstance(theEditorManager).
              getProperty(theItem, prop);
            theItem.setProperty(entries[j].getNewName(), property.getValue(), true);
            log.info( "replaced property " + name + " with " + entries[j].getNewVal() + " from item specific list" );
            found = true;
            break;
          }
        }
      }
      if (found) continue;
      if (globalList != null) {
        Entry [] entries = (Entry[])globalList.toArray(new Entry[0]);
        for (int j = 0; j < entries.length; j++) {
          if (entries[j].getType() == 1 && entries[j].getOldName().equals(name)) {
            prop = renameNode(prop, entries[j].getNewName());
            Property property = PropertyFactory.getInstance(theEditorManager).
              getProperty(theItem, prop);
            theItem.setProperty(entries[j].getNewName(), property.getValue(), true);
            log.info( "replaced property " + name + " with " + entries[j].getNewVal() + " from global list" );
            found = true;
            break;
          }
        }
      }
    }
  }
  
  /**
   * Changes name of options according to version info
   * @param node must be an Element
   */
  private void updateOptions(Node node) {
    log.debug( "updating options" );
    Element e = (Element)node;
    String classname;
    try {
      classname = theEditorManager.getFormItemFactory().getJClassName(node);
    } catch (InvalidItemDescriptionException exc) {
      classname = null;
    }
    List itemList = (List)itemLists.get(classname);
    Iterator it = getOptionNodes(e).iterator();
    while (it.hasNext()) {
      Element op = (Element)it.next();
      String name = op.getAttribute("value");
      boolean found = false;
      if (itemList != null) {
        Entry [] entries = (Entry[])itemList.toArray(new Entry[0]);
        for (int j = 0; j < entries.length; j++) {
          if (entries[j].getType() == 2 && name.equals(entries[j].getOldVal())) {
            String parentName = entries[j].getParent();
            // A parent restricts the entry to options whose grandparent node name equals the
            // <parent> text. Without a parent, the entry matches wherever the value matches.
            if (parentName == null || 
                parentName.equals(op.getParentNode().getParentNode().getNodeName())) {
              if (!entries[j].getNewVal().equals(name)) {
                op.setAttribute("value", entries[j].getNewVal());
                log.info( "replaced option value " + entries[j].getOldVal() + " with " + entries[j].getNewVal() + " from item list" );
              }
              // The label is replaced only if the option's first child text still equals the old
              // name.
              if (!entries[j].getNewName().equals(entries[j].getOldName()) &&
                  op.hasChildNodes() &&
                  entries[j].getOldName().equals(op.getFirstChild().getNodeValue())) {
                renameNode(op.getFirstChild(), entries[j].getNewName());
                log.info( "replaced option name " + entries[j].getOldName() + " with " + entries[j].getNewName() + " from item list" );
              }
              found = true;
              break;
            }
          }
        }
      }
      if (found) continue;
      if (globalList != null) {
        Entry [] entries = (Entry[])globalList.toArray(new Entry[0]);
        for (int j = 0; j < entries.length; j++) {
          // The comparison is written from the option side, so an entry without an old value does
          // not match here.
          if (entries[j].getType() == 2 && name.equals(entries[j].getOldVal())) {
            String parentName = entries[j].getParent();
            if (parentName == null ||
                parentName.equals(op.getParentNode().getParentNode().getNodeName())) {
              if (!name.equals(entries[j].getNewVal())) {
                op.setAttribute("value", entries[j].getNewVal());
                log.info( "replaced option value " + entries[j].getOldVal() + " with " + entries[j].getNewVal() + " from global list" );
              }
              if (!entries[j].getNewName().equals(entries[j].getOldName())) {
                if (op.hasChildNodes() &&
                    entries[j].getOldName().equals(op.getFirstChild().getNodeValue())) {
                  renameNode(op.getFirstChild(), entries[j].getNewName());
                  log.info( "replaced option name " + entries[j].getOldName() + " with " + entries[j].getNewName() + " from global list" );
                  break;
                }
                else if (!op.hasChildNodes() &&
                         entries[j].getOldName() == null) {
                  Text text = op.getOwnerDocument().createTextNode(entries[j].getNewName());
                  op.appendChild(text);
                  log.info( "replaced option name " + entries[j].getOldName() + " with " + entries[j].getNewName() + " from global list" );
                }
              }
              break;
            }
          }
        }
      }
    }
  }
  
  /**
   * Gathers all the option nodes of the specified item element
   * @param e the item element
   * @return a vector containing the option nodes
   */
  private Vector getOptionNodes(Element e) {
    Vector ret = new Vector();
    String classname = null;
    try {
      classname = theEditorManager.getFormItemFactory().getJClassName(e);
    } catch (InvalidItemDescriptionException exc) {
      log.error("not a valid form item: " + classname);
      // An unresolvable item yields no options, so no option changes are applied.
      return ret;
    }
    //The next line is inefficient. It would be better with some static method
    FormItem refItem = theEditorManager.getFormItemFactory().createFormItem(theEditorManager, classname);
    NodeList children = e.getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      String name = children.item(i).getNodeName();
      if (refItem.hasProperty(name)) {
        NodeList ops = ((Element)children.item(i)).getElementsByTagName("option");
        for (int j = 0; j < ops.getLength(); j++) {
          ret.add(ops.item(j));
        }
      }
    }
    return ret;
  }
  
  /**
   * Sets the version to convert from
   * @param version a string representing the version to convert from
   */
  public void setVersion(String version) {
    // Without versioning information from init, every conversion is disabled.
    if (versioningRoot != null) {
      // The map is rebuilt only when the version changes or no map is built yet. Calling this
      // again with the same version reuses the existing lists. The version must not be null.
      if (!version.equals(oldVersion) || !mapBuilt) {
        // Converting from the current version needs no changes. A null itemLists turns update into
        // a no-op, and mapBuilt false forces a rebuild on the next differing call.
        if (!version.equals(getCurrentFormItemsVersion())) {
          // oldVersion must be set before createHashMaps, because the builder reads this field.
          oldVersion = version;
          itemLists = createHashMaps();
          // Holds the entries from the <global> element, or null if there is none. They apply to
          // every item class.
          globalList = (List)itemLists.get("global");
          mapBuilt = true;
        }
        else {
          itemLists = null;
          mapBuilt = false;
        }
      }
    }
    else {
      itemLists = null;
      mapBuilt = false;
    }
  }
  
  /**
   * @return a string representing the current version of the form item definitions
   */
  public String getCurrentFormItemsVersion() {
    return currentFormItemsVersion;
  }
  
  /**
   * @return a string representing the current version of XFBuilder
   */
  public String getCurrentXFBuilderVersion() {
    return XFBuilderVersionString;
  }
  
  /**
   * Loads the version information needed for converting from a previous version
   */
  private Node initVersioningRoot() {
    Node ret = null;
    // Returns null when the reply is missing, not SUCCESS, or has no VERSIONING parameter. The
    // node is the third element of that parameter.
    Message message = new Message("LOADVERSIONING", "empty", "empty");
    Message res = theEditorManager.send(message);
    if (res != null && res.getBodyFunction().equals("SUCCESS") &&
        res.getParam("VERSIONING") != null) {
      ret = (Node)res.getParam("VERSIONING")[2];
    }
    return ret;
  }

  /**
   * Creates all the lists. All change information is stored in here
   * for easy access
   */
  private HashMap createHashMaps() {
    if (versioningRoot != null) {
      HashMapBuilder builder = new HashMapBuilder(oldVersion, getCurrentFormItemsVersion());
      builder.traverse(versioningRoot);
      return builder.getMap();
    }
    return null;
  }
  
  /**
   * Renames the currently selected node
   * @param node the node that needs to be renamed
   * @param newName a string representing the new name of the node
   * @return the new node
   */
  private Node renameNode(Node node, String newName) {
    Node ret = null;
    switch(node.getNodeType()) {
      case Node.ELEMENT_NODE:
        Document doc = node.getOwnerDocument();
        Element newElt = doc.createElement(newName);
        NamedNodeMap attrs = node.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
          // Attributes are copied by name and value only.
          newElt.setAttribute(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
        }
        NodeList ch = node.getChildNodes();
        // appending moves the child out of the live list
        while (ch.getLength() > 0) {
          newElt.appendChild(ch.item(0));
        }
        Node parent = node.getParentNode();
        parent.replaceChild(newElt, node);
        ret = newElt;
        break;
      // For a text node, renaming means replacing it with a new text node that holds newName. This
      // is how option labels are renamed.
      case Node.TEXT_NODE:
        doc = node.getOwnerDocument();
        Text newText = doc.createTextNode(newName);
        parent = node.getParentNode();
        parent.replaceChild(newText, node);
        ret = newText;
        break;
    }
    return ret;
  }
  
  /**
   * Inner class for traversing the versioning document. Stores all data
   * read from the xml document
   */
  private class HashMapBuilder {
    /**
     * Maps each parser state to the tags allowed as children. States: 0 root, 1 inside <versions>,
     * 2 item, 3 global, 4 attribute, 5 property, 6 option, 7 value, 8 text, 9 parent, 10 version,
     * 11 noversion. "*" accepts any tag.
     */
    private HashMap allowedTags = new HashMap();
    private Stack state;
    private int currentState;
    private String thisVersion;
    private String oldVersion;
    private boolean foundOld;
    private boolean foundNew;
    private String currentClassName;
    private List list;
    private HashMap map;
    private int currentType;
    private boolean insideVersioning;
    private String oldVal;
    private String newVal;
    private String oldName;
    private String newName;
    private boolean isValue;
    private StringBuffer textVal = new StringBuffer();
    private String currentVersionStr;
    private String parent;
    
    /**
     * Constructor
     * @param oldV old version to convert from
     * @param currentV the current version
     */
    public HashMapBuilder(String oldV, String currentV) {
      allowedTags.put(new Integer(0),new String[]{"versions"});
      allowedTags.put(new Integer(1),new String[]{"*"});
      allowedTags.put(new Integer(2),new String[]{"attribute","property","option"});
      allowedTags.put(new Integer(3),new String[]{"attribute","property","option"});
      allowedTags.put(new Integer(4),new String[]{"noversion","version"});
      allowedTags.put(new Integer(5),new String[]{"noversion","version"});
      allowedTags.put(new Integer(6),new String[]{"value","text","parent"});
      allowedTags.put(new Integer(7),new String[]{"noversion","version"});
      allowedTags.put(new Integer(8),new String[]{"noversion","version"});
      //These should be null in order for text not to be registered as an error.
      allowedTags.put(new Integer(9),null);
      allowedTags.put(new Integer(10),null);
      allowedTags.put(new Integer(11),null);
      
      state = new Stack();
      currentState = 0;
      currentClassName = null;
      list = null;
      map = new HashMap();
      insideVersioning = false;
      isValue = false;
      oldVersion = oldV;
      thisVersion = currentV;
    }
    
    /**
     * @return the HashMap with all the information
     */
    public HashMap getMap() {
      return map;
    }
    
    /**
     * Traverses the given node and all its descendants
     */
    public void traverse(Node node) {
      // Only element and text nodes are handled. Comments and CDATA sections are skipped, so text
      // inside CDATA is not collected.
      switch(node.getNodeType()) {
        case Node.ELEMENT_NODE:
          NamedNodeMap attr = node.getAttributes();
          startElement(node.getNodeName(), attr);
          NodeList ch = node.getChildNodes();
          for (int i = 0; i < ch.getLength(); i++) {
            traverse(ch.item(i));
          }
          endElement(node.getNodeName());
          break;
        case Node.TEXT_NODE:
          characters(node.getNodeValue());
          break;
      }
    }
    
    /**
     * Outputs error messages
     * @param state
     * @param tag tha tag that caused the error
     */
    private void error(int state, String tag) {
      String message = "";
      if (state == -1) {
        message += "Ignoring <" + tag + "> at ERROR state.";
      }
      else {
        message += "tag <" + tag + "> not allowed ";
        switch(state) {
          case 0:
            message += "at root level.";
            break;
          case 1:
            message += "as child of <versions>.";
            break;
          case 2:
            message += "as child of an item tag.";
            break;
          case 3:
            message += "as child of <global>.";
            break;
          case 4:
            message += "as child of <attribute>.";
            break;
          case 5:
            message += "as child of <property>.";
            break;
          case 6:
            message += "as child of <option>.";
            break;
          case 7:
            message += "as child of <value>.";
            break;
          case 8:
            message += "as child of <text>.";
            break;
          case 9:
            message += "as child of <parent>.";
            break;
          case 10:
            message += "as child of <version>.";
            break;
          case 11:
            message += "as child of <noversion>.";
            break;
        }
        String[] allowed = (String [])allowedTags.get(new Integer(state));
        if (allowed == null) {
          message += " Only text is allowed here.";
        }
        else {
          // Lists the allowed tags. For state 6 this gives " Supposed <value>, <text>, or
          // <parent>."
          message += " Supposed";
          for (int i = 0; i < allowed.length; i++) {
            if (i != 0) message += ",";
            message += " ";
            if (i != 0 && i == allowed.length - 1 ) message += "or ";
            message += "<" + allowed[i] + ">";
          }
          message += ".";
        }
      }
      log.error(message);
    }
    
    public void startElement(String qName, NamedNodeMap atts) {
      // Once in the error state (-1), every descendant also gets -1 and is reported, so the whole
      // subtree is ignored until the pops restore the parent state.
      if (currentState == -1) {
        error(currentState, qName);
        state.push(new Integer(currentState));
        currentState = -1;
        return;
      }
      String[] allowed = (String [])allowedTags.get(new Integer(currentState));
      if (allowed == null) {
        error(currentState, qName);
        state.push(new Integer(currentState));
        currentState = -1;
        return;
      }
      boolean found = false;
      for (int i = 0; i < allowed.length; i++) {
        if (allowed[i].equals("*") || 
            allowed[i].equals(qName)) {
          found = true;
          break;
        }
      }
      if (!found) {
        error(currentState, qName);
        state.push(new Integer(currentState));
        currentState = -1;
        return;
      }
      // Every path through startElement pushes exactly once, including the error paths. This keeps
      // the stack balanced with the single pop in endElement.
      state.push(new Integer(currentState));
      if (qName.equals("versions")) {
        currentState = 1;
      }
      else if (currentClassName == null) {
        currentClassName = qName;
        list = new Vector();
        map.put(qName, list);
        if (qName.equals("global")) {
          currentState = 3;
        }
        else {
          currentState = 2;
        }
      }
      else if (!insideVersioning) {
        // Every change element resets the collected names, values, parent and found flags, so
        // nothing carries over from the previous change.
        if (qName.equals("attribute")) {
          currentState = 4;
          insideVersioning = true;
          isValue = false;
          currentType = 0;
          oldName = null;
          newName = null;
          oldVal = null;
          newVal = null;
          parent = null;
          foundOld = false;
          foundNew = false;
        }
        else if (qName.equals("property")) {
          currentState = 5;
          insideVersioning = true;
          isValue = false;
          currentType = 1;
          oldName = null;
          newName = null;
          oldVal = null;
          newVal = null;
          parent = null;
          foundOld = false;
          foundNew = false;
        }
        else if (qName.equals("option")) {
          currentState = 6;
          insideVersioning = true;
          isValue = false;
          currentType = 2;
          oldName = null;
          newName = null;
          oldVal = null;
          newVal = null;
          parent = null;
          foundOld = false;
          foundNew = false;
        }
      }
      else {
        // <value> sends version texts to the old and new value fields. <text>, and a version
        // directly under attribute or property, sends them to the old and new name fields.
        if (qName.equals("value")) {
          currentState = 7;
          isValue = true;
        }
        else if (qName.equals("text")) {
          currentState = 8;
          isValue = false;
        }
        else if (qName.equals("version")) {
          currentState = 10;
          // Every <version> must carry a v attribute.
          currentVersionStr = atts.getNamedItem("v").getNodeValue();
          // The buffer is reset for each version, noversion and parent element, so it gathers only
          // that element's text.
          textVal = new StringBuffer();
        }
        else if (qName.equals("noversion")) {
          currentState = 11;
          textVal = new StringBuffer();
        }
        else if (qName.equals("parent")) {
          currentState = 9;
          textVal = new StringBuffer();
        }
      }
    }
    
    public void endElement(String qName) {
      // Closing the item or global element lets the next child of <versions> start a new list.
      if (qName.equals(currentClassName)) {
        currentClassName = null;
      }
      else if (qName.equals("attribute") ||
               qName.equals("property") ||
               qName.equals("option")) {
        // An entry is stored only when both sides were found: the old version (or <noversion> for
        // a null or empty old version) and the current one. For example, converting from "1.0" to
        // "2.0" needs both <version v="1.0"> and <version v="2.0"> under the change. Otherwise the
        // change is dropped.
        if (foundOld && foundNew) {
          Entry entry = new Entry(currentType, oldName, newName,oldVal, newVal, parent);
          list.add(entry);
        }
        insideVersioning = false;
      }
      else if (qName.equals("noversion")) {
        // <noversion> stands for a null or empty version string, on either side.
        if (thisVersion == null || thisVersion.equals("")) {
          foundNew = true;
          if (isValue) newVal = textVal.toString();
          else newName = textVal.toString();
        }
        if (oldVersion == null || oldVersion.equals("")) {
          foundOld = true;
          if (isValue) oldVal = textVal.toString();
          else oldName = textVal.toString();
        }
      }
      else if (qName.equals("version")) {
        // One <version> element can satisfy both the old side and the new side.
        if (thisVersion != null && thisVersion.equals(currentVersionStr)) {
          foundNew = true;
          if (isValue) newVal = textVal.toString();
          else newName = textVal.toString();
        }
        if (oldVersion != null && oldVersion.equals(currentVersionStr)) {
          foundOld = true;
          if (isValue) oldVal = textVal.toString();
          else oldName = textVal.toString();
        }
      }
      else if (qName.equals("parent")) {
        parent = textVal.toString();
      }
      // Restores the state of the enclosing element, including after an error.
      currentState = ((Integer)state.pop()).intValue();
    }
    
    public void characters(String text) {
      char [] ch = text.toCharArray();
      for (int i = 0; i < ch.length; i++) {
        // Line breaks are dropped, but spaces and tabs are kept. For example, "Label\r\n" becomes
        // "Label".
        switch(ch[i]) {
          case '\n':
          case '\r':
            break;
          default:
            textVal.append(ch[i]);
            break;
        }
      }
    }
  }//end inner class HashMapBuilder
}
