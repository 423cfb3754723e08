/*
 * Loads the schema, default element and default properties resources into the editor's main
 * document, then holds the data side of the editor: the data model node, the property manager, the
 * data object factory and the data view. init must run before most other methods, because it
 * creates the property manager, factory and view they use. Node2Gdo turns schema element nodes
 * into data objects. The two path lookups walk the view's schema and property trees by node
 * labels. Property nodes handed in have already known properties removed before the property
 * manager and view receive them.
 */
package com.torberel.wcm.app.xfbuilder.client.data;

import com.torberel.wcm.app.xfbuilder.client.EditorManager;
import com.torberel.wcm.app.xfbuilder.client.XFormsBuilder;
import com.torberel.wcm.app.xfbuilder.client.util.ChangeSnapShot;
import com.torberel.wcm.app.xfbuilder.client.util.XFDomHelperClient;
import com.torberel.wcm.app.xfbuilder.util.Category;
import com.torberel.wcm.app.xfbuilder.util.Global;
import com.torberel.wcm.app.xfbuilder.util.XFResourceException;
import com.torberel.wcm.app.xfbuilder.util.XFormsException;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.event.UndoableEditEvent;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class it the Data-centric Pane...Data-Model in different
 * Views and Modes etc...
 * 
 */
public class DataManager {
    
    private EditorManager theEditorManager;
    private PropertyManager propertyManager;
    private DataView theDataView;    
    
    /**
     * Static, so every DataManager instance shares the same data model node; init loads it, and
     * setDataModel(null) replaces it with a deep clone of SchemaNode.
     */
    static Node DataModel;
    
    private static Category cat;
    
    /**
     * Loaded from the same Schema.xml as DataModel but kept as a separate node, so it stays the
     * template that new data models are cloned from.
     */
    public Node SchemaNode;
    
    private Node defaultElementNode;
    private Node defaultproperties;
    
    
    public DataManager(EditorManager m) {
        theEditorManager = m;
    }
    
    /**
     * The log is obtained first so that later failures can be reported; the property manager,
     * factory and view are created only after the resources are loaded.
     */
    public void init() {
        try {
            cat = Global.getLog(this);
            
            DataModel = XFDomHelperClient.getInstance().Resource2Node(
            theEditorManager
            .getLocalResourceHandler().getResource(
            Global.getProperty("XMLPath") + "/" + "Schema.xml"),
            theEditorManager.getEditorModel().MainDocument);
            
        } catch (XFormsException e1) {
            // A failure here is only logged and leaves DataModel unchanged, whereas failures while
            // loading the element template or SchemaNode below end the process.
            cat.error("Error reading schema-node",e1);
        }
        
        try {
            GenericDataObject.defaultElementNode = XFDomHelperClient.getInstance().Resource2Node(
            theEditorManager
            .localResourceHandler.getResource(
            Global.getProperty("XMLPath") + "/" + "element.xml"),
            theEditorManager.getEditorModel().MainDocument);
            
            SchemaNode = XFDomHelperClient.getInstance().Resource2Node(
            theEditorManager
            .localResourceHandler.getResource(
            Global.getProperty("XMLPath") + "/" + "Schema.xml"),
            theEditorManager.getEditorModel().MainDocument);
            
            
            
        } catch (XFResourceException e) {
            cat.fatal("Could not initialize Nodes: " + e.getLocalizedMessage(XFormsBuilder.getInstance().getEditorManager().getUserLocale()));
            // Exits with status -1, since createDefaultDataObject and setDataModel(null) both
            // clone these two nodes.
            System.exit(-1);
        }
        catch (XFormsException e2) {
            cat.fatal("Could not initalize Nodes: " + e2.toString());
            System.exit(-1);
        }
        propertyManager = new PropertyManager(this);
        try {
            // A failure here is only logged, and defaultproperties then stays null, which
            // getDefaultProperties passes on.
            defaultproperties = XFDomHelperClient.getInstance().Resource2Node(
            theEditorManager
            .getLocalResourceHandler().getResource(
            Global.getProperty("XMLPath") + "/" + "defaultproperties.xml"),
            theEditorManager.getEditorModel().MainDocument);
            
        } catch (XFResourceException e1) {
            cat.error("Reading default-properties failed: "+e1.getLocalizedMessage(XFormsBuilder.getInstance().getEditorManager().getUserLocale()));
        }
        catch(XFormsException xf){
            cat.error("Reading default-properties failed. Exception: ",xf);
        }
        
        // Builds its own factory directly, not through AbstractDataObjectFactory's shared
        // instance, so this field and that shared instance can be different objects.
        dof = new DataObjectFactory(this);
        
        theDataView = new DataView(this);
        

    }
    
    public Node DataTypesDescriptor = null;
    
    public AbstractDataObjectFactory dof = null;
    /**
     * Set when the DataManager is constructed, from the one shared view factory, so it does not
     * depend on init.
     */
    public AbstractDataObjectViewFactory dovf = AbstractDataObjectViewFactory.getDefaultImplementation();
    
    /**
     * Requires init to have set GenericDataObject.defaultElementNode; the new object starts with
     * type NOTYPE and gets a clone of that template, not the shared node itself.
     */
    public AbstractDataObject createDefaultDataObject(){
        GenericDataObject gdo = new GenericDataObject(this);
        gdo.ElementNode = null;
        gdo.setDataType(gdo.NOTYPE);
        gdo.ElementNode = XFDomHelperClient.getInstance().cloneNode(GenericDataObject.defaultElementNode);
        return gdo;
    }
    
    /**
     * Lets the view update the model before returning it; before init there is no view, and the
     * static node is returned as it is.
     */
    public Node getDataModel() {
        if (getDataView() != null)
            getDataView().updateDataModel();
        return DataModel;
    }
    
    public Node getProperties() {
        return getDataView().getProperties();
    }
    
    public boolean changed() {
        return theEditorManager.lastChangeSnapShot.changed(ChangeSnapShot.SCHEMA_CHANGED);
    }
    
    public void setChanged() {
        ChangeSnapShot.setAllChanged(theEditorManager,2);
    }
    
    /**
     * Set the Schema/Datamodel to null...user has to create first Element of
     * Datamodel...
     */
    public void newDataModel() {
        setDataModel(null);
    }
    
    public void resetDataModel(){
        resetDataModel(true);
    }
    
    /**
     * With load false the properties are not reloaded, but the properties view is still cleared
     * and a new model is cloned from SchemaNode; that last step goes through the editor model's
     * DataManager, not through this instance.
     */
    public void resetDataModel(boolean load) {
        if (load)
            propertyManager.loadProperties2();
        
        getDataView().buildProperties(null);
        theEditorManager.getEditorModel().getDataManager().setDataModel(null);
    }
    
    
    
    /**
     * set a DataModel in the DataManager for the data-Pane...on
     * creation of a new data-model or loading properties ...
     *
     * @param schema Node with Root-Node DataModel
     */
    
    public void setDataModel(Node schema) {
        Element rootNode;
        
        
        // There are three cases: a node named schema, in any letter case, is shown in the view;
        // any other node replaces the content of the data model root; and null starts a new model.
        if (schema != null) {
            
            if (schema.getNodeName().equalsIgnoreCase("schema")){
                getDataView().visualizeSchema(schema);
                
                //make Schema readOnly
                if (getDataView().getSchemaNode().getChildCount() > 0){
                    GenericDataObject obj = (GenericDataObject) getDataView().getSchemaNode().getChildAt(0);
                    
                    obj.setReadOnly(true);
                }
                
            }
            else{
                // DataModel must be an Element here. Only its first child is removed before the
                // new node is appended, so if it has several children the rest remain.
                rootNode = (Element) DataModel; //Root-Node
                
                if (rootNode.hasChildNodes())
                    rootNode.removeChild(rootNode.getFirstChild());
                rootNode.appendChild(schema);
            }
        } else   { // new DataModel
            try{
                // A deep clone, so edits to the new model do not change the SchemaNode template.
                DataModel = SchemaNode.cloneNode(true);
                
            }
            catch (Exception e){
                cat.error("Could not create new DataModel. Exception:"+e.toString());
            }
            
            getDataView().createDefaultTreeModel();
        }
    }
    
    /**
     *
     * @param node
     * @return whether already known properties were filtered out
     */
    public boolean setProperties(Node node) {
        // Filtering runs first and removes entries whose namespace and name already match a node
        // in the property tree, so the property manager and view only receive the remaining ones.
        boolean changed =filterProperties(node);
        propertyManager.setUserProperties((Element) node);
        getDataView().visualizeProperties(node);
        return changed;
        
    }
    
    /**
     * convert Node to GenericDataObject with all necessary inside content in one step
     *@param node node to by put inside data-object
     *@return GenericDataObject Object-representation of node
     */
    public GenericDataObject Node2Gdo(Node node) {
        
        Node data = null;
        Node element = null;
        String datatype = null;
        String name = null;
        String ns = null;
        boolean readonly = false;
        int nodetype = AbstractDataObject.UNKNOWN;
        Node append = null;
        // The cast needs an Element, so any other node type throws ClassCastException. An element
        // whose name is not "element" gives an object with null name, namespace and type and node
        // type UNKNOWN.
        if (((Element) node).getNodeName().equalsIgnoreCase("element")){
            
            element = node;
            
            name = ((Element) node).getAttribute("name");
            // A missing or empty ns attribute maps to the namespace default, the same rule
            // filterProperties uses when it builds property ids.
            if(((Element) node).hasAttribute("ns")&&!((Element) node).getAttribute("ns").equalsIgnoreCase("")){
                ns = ((Element) node).getAttribute("ns");
            }else{
                ns = "default";
            }
            if (((Element) node).getAttribute("readonly").equals("true"))
                readonly = true;
            
            // Example: an element with name age and type xs:int gives datatype xs:int and node
            // type SIMPLE, with no data node and no append node.
            if (!((Element) node).getAttribute("type").equals("")){
                datatype = ((Element) node).getAttribute("type"); //other type
                nodetype = AbstractDataObject.SIMPLE;
            }
            else{ //inline simpleType/complexType
                // An element with neither a type attribute nor children keeps datatype null and
                // node type UNKNOWN.
                if (node.getFirstChild() != null){
                    if (((Element) node).getFirstChild().getNodeName().equalsIgnoreCase("simpleType")){
                        data = node.getFirstChild();
                        // The base type is read from the simpleType's first child, which must be
                        // an Element; for example, a restriction with base xs:string gives
                        // xs:string and SIMPLE_DERIVED.
                        datatype = ((Element)data.getFirstChild()).getAttribute("base");
                        nodetype = AbstractDataObject.SIMPLE_DERIVED;
                    }
                    else{
                        if (((Element) node).getFirstChild().getNodeName().equalsIgnoreCase("complexType")){
                            data = node.getFirstChild();
                            // For a complexType the datatype is the name of its first child, such
                            // as sequence, and that child is kept as the append node.
                            datatype = ((Element)data).getFirstChild().getNodeName();
                            append = data.getFirstChild();
                            nodetype = AbstractDataObject.COMPLEX;
                        }
                        else
                            return null; //not clear what to do in this case
                    }
                }
                
            }
        }
        // node is passed as the raw node and, when it is an element, also as the element node.
        return new GenericDataObject(this,name,ns,node,element,data,append,datatype,nodetype,readonly);
    }
    
    /**
     * Get DataView associated with this DataManager
     *
     * @return DataView associated with this DataManager
     */
    public DataView getDataView() {
        return theDataView;
    }
    
    
    public Node getDefaultProperties() {
        return defaultproperties;
    }
    
    
    /**
     * Walks the view's schema tree by node labels. Example: with a root labelled Root, /Root/a/b
     * loses its leading slash, has Root/ checked and removed, then moves to the child labelled a
     * and from there to its child labelled b. A missing segment gives null, a path equal to the
     * root label with no trailing slash gives null, and Root/ alone returns the root.
     */
    public AbstractDataObject getSchemaNode(String schema) {
        if (schema.startsWith("/"))
            schema = schema.substring(1);
        
        XNode root = theDataView.getSchemaNode();
        String rootName = root.toString()+"/";
        
        if (!schema.startsWith(rootName)) return null;
        schema = schema.substring(rootName.length());
        
        XNode node = root;
        while (true) {
            // Stops once a segment was not found or the whole path has been used.
            if ((node == null) || (schema.equals(""))) break;
            
            String  part;
            int idx = schema.indexOf('/');
            if (idx >= 0) {
                part = schema.substring(0,idx);
                schema = schema.substring(idx+1);
            }
            else {
                part = schema;
                schema = "";
            }
            
            boolean found = false;
            Enumeration children = node.children();
            if (children != null) {
                while ((children.hasMoreElements()) && (!found)) {
                    XNode nextCh = (XNode)children.nextElement();
                    String str = nextCh.toString();
                    if (str.equals(part)) {
                        node = nextCh;
                        found = true;
                    }
                }
            }
            // If no child matches, the walk ends and null is returned.
            if (!found) node = null;
        }
        
        return (AbstractDataObject)node;
    }
    
    /**
     * After the root prefix is checked, only the last path segment is used, and any segments in
     * between are ignored. Example: with a root labelled Properties, Properties/default:color
     * gives namespace default and name color, and each group under the root is then searched for a
     * child labelled color with that namespace prefix.
     */
    public AbstractDataObject getPropertyNode(String property) {
        
        if (property.startsWith("/"))
            property = property.substring(1);
        
        XNode root = theDataView.getPropertyNode();
        if (!property.startsWith(root.toString()+"/")) return null;
        int idx = property.lastIndexOf('/');
        if (idx < 0) return null;
        String name = property.substring(idx+1);
        
        String ns = null;
        // Without a colon, ns stays null, and the first child with that name matches whatever its
        // namespace.
        idx = name.indexOf(':');
        
        if (idx >= 0) {
            ns = name.substring(0,idx);
            name = name.substring(idx+1);
        }
        
        Enumeration groups = root.children();
        while (groups.hasMoreElements()) {
            XNode group = (XNode)groups.nextElement();
            Enumeration ch = group.children();
            while (ch.hasMoreElements()) {
                // Every child of a group must be a GenericDataObject; any other child throws
                // ClassCastException.
                GenericDataObject node = (GenericDataObject)ch.nextElement();
                if (name.equals(node.toString())) {
                    if ((ns == null) || (ns.equals(node.getNamespacePrefix())))
                        return node;
                }
            }
        }
        return null;
    }
    
    
    /**
     * fire undoableEdit to registered Listeners
     *
     * @param e - that contains created undoable edit as well as source of
     * that edit ...
     */
    protected void fireUndoableEditEvent(UndoableEditEvent e) {
        // Edits go straight to the editor's undo manager; this class keeps no listeners of its
        // own.
        theEditorManager.getUndoManager().undoableEditHappened(e);
    }
    
    /**
     * @return the editorManager
     */
    public EditorManager getEditorManager() {
        return theEditorManager;
    }

    public PropertyManager getPropertyManager() {
        return propertyManager;
    }

    public void setConsistencyChecksEnabled(boolean b) {
        theEditorManager.setConsistencyChecksEnabled(b);
    }

    public boolean isConsistencyChecking() {
        return theEditorManager.isConsistencyChecking();
    }

    /**
     * Returns true only when at least one entry was removed. Example: an element with no ns and
     * the name color gives the id /Properties/default:color; it is removed when getPropertyNode
     * finds that id, which needs the property tree root to be labelled Properties.
     */
    private boolean filterProperties(Node n) {
        boolean changed = false;
        if (n.getNodeType() == Node.ELEMENT_NODE) {
            Element e = (Element)n;
            NodeList elements = e.getElementsByTagName("element");
            Vector toRemove = new Vector();
            // Nodes are removed only after this loop, because getElementsByTagName returns a live
            // list, and removing nodes during the loop would shift its entries.
            for (int i = 0; i < elements.getLength(); i++) {
                Element elt = (Element)elements.item(i);
                String ns;
                if (elt.hasAttribute("ns") && 
                 (elt.getAttribute("ns") != null) && !"".equals(elt.getAttribute("ns")))
                    ns = elt.getAttribute("ns");
                else
                    ns = "default";
                String name = elt.getAttribute("name");
                String id = "/Properties/"+ns+":"+name;

                if (this.getPropertyNode(id) != null) {
                    Node parent = elt.getParentNode();
                    // Each parent and element are added as a pair, and the loop below reads them
                    // back two at a time, so this alternating order must be kept.
                    toRemove.add(parent);
                    toRemove.add(elt);
                }
            }
            Node parent;
            Node node;
            for (Iterator it = toRemove.iterator(); it.hasNext();) {
                changed = true;
                parent = (Node)it.next();
                node = (Node)it.next();
                parent.removeChild(node);
            }
        }
        return changed;
    }
}
