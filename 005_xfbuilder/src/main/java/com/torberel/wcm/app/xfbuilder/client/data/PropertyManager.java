/*
 * Holds the property catalogue returned by the server for a LOADPROPERTIES2 request: data type
 * names, namespace aliases with their URIs, property groups and property definitions, the last two
 * as GenericDataObject nodes. The constructor loads it once. Each later loadProperties2 call keeps
 * the previous maps, so getNewPropertyNodes and getDeletedPropertyNodes can report which property
 * keys appeared or vanished. setUserProperties adds a project's own properties as editable nodes,
 * and getNodeFromProperty turns a property node back into an "element" DOM node in the editor's
 * main document. Keys differ by origin: catalogue entries are keyed by group, label and id, user
 * entries by plain name.
 */
package com.torberel.wcm.app.xfbuilder.client.data;

import com.torberel.wcm.app.xfbuilder.client.XFormsBuilder;
import com.torberel.wcm.app.xfbuilder.client.util.dialog.XFDialog;
import com.torberel.wcm.app.xfbuilder.util.Category;
import com.torberel.wcm.app.xfbuilder.util.Global;
import com.torberel.wcm.app.xfbuilder.util.soap.Message;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PropertyManager {
    private DataManager dataManager;
    private Hashtable PropertyNS = null; // Hash of all available NAMESPACES (Alias->URI)
    private HashSet PropertyDataTypes = null; // HashSet of all available DATATYPES
    private Hashtable PropertyGroups = null; // Hash of all Groups (String->GenericDataObject)
    private Hashtable Properties = null; // Hash of all available properties (String->GenericDataObject)
    private Hashtable PropertiesGDO = null;
    private static Category cat = Global.getLog("Property Manager");
    private ResourceBundle res = null;
    private static int versionCounter = 0;

    // old maps to compare, if there are added or deleted properties
    private Hashtable PropertyGroups_old = null; // Hash of all Groups (String->GenericDataObject)
    private Hashtable Properties_old = null; // Hash of all available properties (String->GenericDataObject)
    private Hashtable PropertiesGDO_old = null;

    /**
     * Loads at once, so every map exists before any accessor is called.
     */
    public PropertyManager(DataManager datamanager){
        dataManager = datamanager;
        loadProperties2();
    }
    
     /**
     * loadProperties2 makeSoapRequest to server
     */
    public void loadProperties2(){
        // The old maps are only taken from the second load on. After a single load Properties_old
        // is an empty map, so getNewPropertyNodes and getDeletedPropertyNodes can compare to it.
        versionCounter++;
        // From the second load on, the old fields take the current map objects themselves.
        // Properties_old therefore still holds user entries added since the last load, and those
        // keys show up in getDeletedPropertyNodes unless the reload brings back the same key.
        if (Properties != null){
            PropertyGroups_old = PropertyGroups;
            Properties_old = Properties;
            PropertiesGDO_old = PropertiesGDO;
        }
        // The maps are replaced only on a successful response. A failed or null response keeps
        // the server's last catalogue. Entries added by setUserProperties belong to the project
        // being left and are dropped either way.
        if (Properties == null){
            PropertyNS = new Hashtable();
            PropertyDataTypes = new HashSet();
            PropertyGroups = new Hashtable();
            Properties = new Hashtable();
            Properties_old = new Hashtable();
        } else {
            // Copies first, so that removing editable entries does not touch the map now held in
            // Properties_old.
            Properties = new Hashtable(Properties);
            for (Iterator it = Properties.values().iterator(); it.hasNext();) {
                if (((GenericDataObject)it.next()).editable)
                    it.remove();
            }
        }
        // Both message arguments are "empty". A null reply takes the last else branch and leaves
        // the maps as prepared above.
        Message resM = dataManager.getEditorManager().send(new Message("LOADPROPERTIES2","empty","empty"));
        if (resM != null) {
            Element properties = null;
            NodeList tmpList = null;
            String group = "";
            String datatype = "";
            String readonly = "";
            String namespace = "";
            // Only a SUCCESS body with a Properties2 parameter replaces the maps. All four are
            // recreated before parsing, so a section missing from the reply leaves its map empty
            // rather than keeping earlier data.
            if ((resM.getBodyFunction().equals("SUCCESS")) && resM.getParam("Properties2") != null) {
                PropertyNS = new Hashtable();
                PropertyDataTypes = new HashSet();
                PropertyGroups = new Hashtable();
                Properties = new Hashtable();
                //here we receive the datatypes,namespaces,groups and the actual properties.
                properties = (Element)resM.getParam("Properties2")[2];
                // getElementsByTagName searches all descendants, but only the first datatypes
                // element is used and its type children are read. When the section is absent the
                // list stays empty and the loop below adds nothing. Namespaces, groups and
                // properties follow the same pattern.
                tmpList = properties.getElementsByTagName("datatypes");
                if (tmpList != null &&  tmpList.getLength() != 0){
                    tmpList = ((Element)tmpList.item(0)).getElementsByTagName("type");
                }
                // adding datatypes
                for (int i=0;i<tmpList.getLength();i++){
                    String name = ((Element)tmpList.item(i)).getAttribute("name");
                    if (cat.beDebug())
                        cat.debug("Add Datatype: " + name);
                    PropertyDataTypes.add(name);
                }
                tmpList = properties.getElementsByTagName("namespaces");
                if (tmpList != null &&  tmpList.getLength() != 0){
                    tmpList = ((Element)tmpList.item(0)).getElementsByTagName("namespace");
                }
                // add namespaces
                for (int i=0;i<tmpList.getLength();i++){
                    String name = ((Element)tmpList.item(i)).getAttribute("alias");
                    String uri = ((Element)tmpList.item(i)).getAttribute("uri");
                    cat.debug("Add Namespace: " + name + "URI: " + uri); 
                    // A repeated alias keeps the last URI.
                    PropertyNS.put(name,uri);
                }
                tmpList = properties.getElementsByTagName("groups");
                if (tmpList != null &&  tmpList.getLength() != 0){
                    tmpList = ((Element)tmpList.item(0)).getElementsByTagName("group");
                }
                //adding the groups
                for (int i=0;i<tmpList.getLength();i++){
                    // Groups are keyed by their id attribute. The label is null, not empty, when
                    // the attribute is missing.
                    String name = ((Element)tmpList.item(i)).getAttribute("id");
                    String label_tmp = (((Element)tmpList.item(i)).hasAttribute("label")? ((Element)tmpList.item(i)).getAttribute("label"):null);
                    boolean addProps = false;
                    // Only addProperties="true", in any case, makes the group writable; a missing
                    // or other value gives a read-only group.
                    if ((((Element)tmpList.item(i)).hasAttribute("addProperties")) && ((Element)tmpList.item(i)).getAttribute("addProperties").equalsIgnoreCase("true")){
                        addProps = true;
                    }
                    GenericDataObject gdo = new GenericDataObject(dataManager,name);
                    gdo.setNodeType(AbstractDataObject.PROPERTYGROUP);
                    gdo.setGroup(name);
                    gdo.setLabel(label_tmp);
                    if (addProps){
                        gdo.setReadOnly(false);
                    } else {
                        gdo.setReadOnly(true);
                    }
                    // Each group starts as not mandatory and is switched to mandatory below once
                    // one of its properties is parsed.
                    gdo.setMandatory(false);
                    if (cat.beDebug())
                        cat.debug("Add Group: " + name);
                    PropertyGroups.put(name,gdo);
                }
                // add properties
                tmpList = properties.getElementsByTagName("properties");
                if (tmpList != null &&  tmpList.getLength() != 0){
                    tmpList = ((Element)tmpList.item(0)).getElementsByTagName("property");
                }
                for (int i=0;i<tmpList.getLength();i++){
                    Element propEl = (Element)tmpList.item(i);
                    group = propEl.getAttribute("group");
                    String nodename = propEl.getAttribute("name");
                    // A property whose group was not declared in the groups section is logged and
                    // skipped.
                    if (PropertyGroups.get(group) != null){
                        // DOM getAttribute returns an empty string for a missing attribute, so
                        // absent flags below count as false.
                        readonly = propEl.getAttribute("readonly");
                        String mandatory = propEl.getAttribute("mandatory");
                        datatype = propEl.getAttribute("type");
                        namespace = propEl.getAttribute("ns");
                        String multivalue = propEl.getAttribute("multivalued");
                        String label_tmp = (propEl.hasAttribute("label")? propEl.getAttribute("label"):null);
                        String hasallowedvalues = propEl.getAttribute("hasallowedvalues");
                        try {
                            if (cat.beDebug())
                                cat.debug("Add Property: " + nodename + " group: " + group  + " ro: " + readonly + " mandatory: " + mandatory + " type: " + datatype + " ns:" + namespace + " hasallowedvalues:" + hasallowedvalues);
                            ((GenericDataObject)PropertyGroups.get(group)).setMandatory(true);
                            GenericDataObject gdo = new GenericDataObject(dataManager,nodename);
                            gdo.setNodeType(AbstractDataObject.PROPERTY);
                            gdo.setSubTree("propertytree");
                            gdo.setDataType(datatype);
                            gdo.setNamespacePrefix(namespace);
                            gdo.setGroup(group);
                            gdo.setLabel(label_tmp);
                            // false marks a server entry, which a later loadProperties2 keeps;
                            // user entries set it to true and are removed on reload.
                            gdo.editable = false;
                            if (readonly.equalsIgnoreCase("true")) {
                                gdo.setReadOnly(true);
                            } else {
                                gdo.setReadOnly(false);
                            }
                            if (mandatory.equalsIgnoreCase("true")){
                                gdo.setMandatory(true);
                            } else {
                                gdo.setMandatory(false);
                            }
                            if ("true".equalsIgnoreCase(multivalue))
                                gdo.setMultiValued(true);
                            else
                                gdo.setMultiValued(false);

                            // Unlike the other flags, hasallowedvalues must be exactly lower-case
                            // "true".
                            if ("true".equals(hasallowedvalues))
                                 gdo.setHasValueList(true);
                            else
                                 gdo.setHasValueList(false);
                            
                            String property_name = ((Element)tmpList.item(i)).getAttribute("id");
                            // key by group, label and id: for multiselectboxes we need to distinguish between different ids
                            Properties.put(group+"$"+(label_tmp != null? label_tmp.toLowerCase(Locale.ENGLISH):"")+property_name,gdo);
                        } catch (Exception e) {
                            cat.error("Could not add property: " + nodename + " group: " + group  + " ro: " + readonly + " mandatory: " + mandatory + " type: " + datatype + " ns:" + namespace);
                            cat.error("Exception",e);
                        }
                    } else {
                        cat.info("Ignoring attribute " + nodename +  " for unknown group " + group);
                    }
                }
            } else {
                // On a refusal the maps keep the previous catalogue, minus user entries, as
                // prepared above, and the server's text message is shown in an error dialog on the
                // editor frame.
                cat.warn("Could not load dataTypes");
                // get the error message from the server
                String errorMsg = resM.getTextMessage();
                XFDialog.showMessageDialog(XFormsBuilder.getInstance().editorFrame,getResourceString("xtit_error"),errorMsg,0);
            }
        } else {
            cat.warn("Could not load dataTypes");
        }
    }
        
    /**
     * Read in Custom Properties from the XFormsProperties
     */
   public void setUserProperties(Element e){
        NodeList tmpList = null;
        String nodename = "";
        String group = "";
        String datatype = "";
        String readonly = "";
        String mandatory = "";
        String namespace = "";
        String label = "";
        Node userNode = e.getFirstChild().getFirstChild().getFirstChild();
        tmpList = userNode.getChildNodes();
        // adding custom properties
        for (int i=0;i<tmpList.getLength();i++){
            Element propEl = (Element)tmpList.item(i);
            group = propEl.getAttribute("group");
            nodename = propEl.getAttribute("name");
            readonly = propEl.getAttribute("readonly");
            mandatory = propEl.getAttribute("mandatory");
            datatype = propEl.getAttribute("type");
            namespace = propEl.getAttribute("ns");
            label = (propEl.hasAttribute("label")? propEl.getAttribute("label"): null);
            GenericDataObject gdo = new GenericDataObject(dataManager,nodename);
            gdo.setNodeType(AbstractDataObject.PROPERTY);
            gdo.setSubTree("propertytree");
            gdo.setDataType(datatype);
            gdo.setNamespacePrefix(namespace);
            gdo.setLabel(label);
            // An empty ns attribute becomes the prefix "default".
            if (namespace == null || namespace.equals("")){
                 gdo.setNamespacePrefix("default");
            }
            gdo.setGroup(group);
            gdo.editable = true;
            if (readonly.equalsIgnoreCase("true")) {
                gdo.setReadOnly(true);
            } else {
                gdo.setReadOnly(false);
            }
            if (mandatory.equalsIgnoreCase("true")){
                gdo.setMandatory(true);
            } else {
                gdo.setMandatory(false);
            }
            Properties.put(nodename,gdo);
        }
   }


    /**
     * Like the accessors below, returns a new array built from its map and reloads first if no
     * namespace map exists yet.
     */
    public Object[] getDataTypes() {
        if (PropertyNS == null)
            loadProperties2();
        return PropertyDataTypes.toArray();
    }

    public Object[] getNameSpaces() {
        if (PropertyNS == null)
            loadProperties2();
        return PropertyNS.keySet().toArray();
    }

    public Object[] getGroups() {
        if (PropertyNS == null)
            loadProperties2();
        return PropertyGroups.values().toArray();
    }

    public Object[] getPropertyNodes() {
        if (PropertyNS == null)
            loadProperties2();
        return Properties.values().toArray();
    }

    /**
     * A TreeMap orders entries by their String keys. Catalogue nodes therefore come out by group,
     * then lower-cased label and id, in case-sensitive String order, with user entries placed
     * among them by their plain name.
     */
    public Object[] getSortedPropertyNodes() {
    	if (PropertyNS == null)
            loadProperties2();
        TreeMap sortedMap = new TreeMap();
        sortedMap.putAll(Properties);
        return sortedMap.values().toArray();
    }
    
    /**
     * Takes a map key, not a node name: the group$label+id form for catalogue entries, the plain
     * name for user entries. Returns null when the key is absent.
     */
    public GenericDataObject getPropertyNode(String nodeName) {
        return (GenericDataObject)Properties.get(nodeName);
    }

    /**
     * Returns keys, not nodes: those in the current map that are missing from the previous one.
     * After the first load the previous map is empty, so every key counts as new. Example: old
     * {A,B} and current {B,C} give [C].
     */
    public Object[] getNewPropertyNodes() {
        if (PropertyNS == null){
            cat.debug("Reload Properties");
            loadProperties2();
        }
        cat.debug("Add Properties ");
        cat.debug("Old size:" + Properties_old.keySet().size());
        cat.debug("New size:" + Properties.keySet().size());
        Set x = new HashSet(Properties.keySet());
        x.removeAll(Properties_old.keySet());
        cat.debug("#NewNodes: " + x.size());
        return x.toArray();
    }

    /**
     * The mirror of getNewPropertyNodes: keys in the previous map that the current one lacks.
     * Example: old {A,B} and current {B,C} give [A].
     */
    public Object[] getDeletedPropertyNodes() {
        if (PropertyNS == null){
            System.out.println("Reload!!!!!!!!");
            loadProperties2();
        }
        cat.debug("Del Properties");
        cat.debug("Old size:" + Properties_old.keySet().size());
        cat.debug("New size:" + Properties.keySet().size());
        Set x = new HashSet(Properties_old.keySet());
        x.removeAll(Properties.keySet());
        cat.debug("#DelNodes: " + x.size());
        return x.toArray();
    }



    /**
     * Builds an element in the editor's main document without inserting it; the caller places it.
     * maxOccurs is always 1, and minOccurs is 1 only for mandatory properties, else 0. A label
     * attribute is written only when the node has a label.
     */
    public Node getNodeFromProperty(GenericDataObject gdoProp) {
        /**
         * layout of created properties
         * <element name="author" readonly="false" minOccurs="1" maxOccurs="1" mandatory="true" group="DCProperties" ns="dc" type="string"/>
         */
        Element propNode = dataManager.getEditorManager().getEditorModel().MainDocument.createElement("element");
        // set readonly attribute
        if (gdoProp.isReadOnly()){
            propNode.setAttribute("readonly","true");
        } else {
            propNode.setAttribute("readonly","false");
        }
        // set mandatory attribute
        if (gdoProp.isMandatory()){
            propNode.setAttribute("mandatory","true");
            propNode.setAttribute("minOccurs","1");
            propNode.setAttribute("maxOccurs","1");
        } else {
            propNode.setAttribute("mandatory","false");
            propNode.setAttribute("minOccurs","0");
            propNode.setAttribute("maxOccurs","1");
        }
        if (gdoProp.getLabel() != null){
             propNode.setAttribute("label",gdoProp.getLabel());
        }

        // The node's user object is cast to String and used as the name.
        propNode.setAttribute("name",(String)gdoProp.getUserObject());
        propNode.setAttribute("group",gdoProp.getGroup());
        // set name space
        propNode.setAttribute("ns",gdoProp.getNamespacePrefix());
        // set data type
        propNode.setAttribute("type",gdoProp.getDataType());
        return (Node)propNode;
    }

    /**
     * Loads the bundle with the user's locale on first use and reuses it afterwards; here it
     * supplies only the error dialog title.
     */
    private String getResourceString(String resString) {
        if (res == null)
            res = ResourceBundle.getBundle("com.torberel.wcm.app.xfbuilder.client.Res",dataManager.getEditorManager().getUserLocale());
        return res.getString(resString);

    }

}
