/*
 * Holds data type templates as DOM nodes, keyed by type name. On construction it loads local
 * string and sequence templates, then sends a LOADDATATYPES message through the editor manager and
 * imports each returned type into the main document. Every stored node is first passed through
 * cleanDom, and lookups return clones rather than the stored templates.
 */
package com.torberel.wcm.app.xfbuilder.client.data;

import com.torberel.wcm.app.xfbuilder.client.EditorManager;
import com.torberel.wcm.app.xfbuilder.client.util.XFDomHelperClient;
import com.torberel.wcm.app.xfbuilder.util.Category;
import com.torberel.wcm.app.xfbuilder.util.Global;
import com.torberel.wcm.app.xfbuilder.util.XFResourceException;
import com.torberel.wcm.app.xfbuilder.util.XFormsException;
import com.torberel.wcm.app.xfbuilder.util.soap.Message;

import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DataObjectFactory extends AbstractDataObjectFactory {
	private DataManager dataManager;
	private Hashtable DataObjects = new Hashtable();
	private static Category cat;

	public void loadDataTypes() {
		Message msg = new Message("LOADDATATYPES", "empty", "empty");
		Message res = dataManager.getEditorManager().send(msg);
		// Needs a SUCCESS reply that carries a DataTypes parameter. Each child of that parameter's
		// node, taken from element 2 of the parameter array, names another parameter, and the
		// first child of that parameter's node is imported deeply as the type. A loaded type named
		// string or sequence replaces the local template.
		if ((res != null) && (res.getBodyFunction().equals("SUCCESS")) && (res.getParam("DataTypes") != null)) {

			String typeName;
			Node alltypes = (Node) res.getParam("DataTypes")[2];
			NodeList l1 = alltypes.getChildNodes();
			for (int i = 0; i < l1.getLength(); i++) {
				typeName = l1.item(i).getNodeName();
				putDataObject(
					typeName,
					dataManager
						.getEditorManager()
						.getEditorModel()
						.MainDocument
						.importNode(((Node) res.getParam(typeName)[2]).getFirstChild(), true));
			}

		} else
			cat.warn("Could not load dataTypes");
	}

	private void createSimpleTypes() {
		try {
			String xmlPath = Global.getProperty("XMLPath");
			Object typeObject = null;
			typeObject = dataManager.getEditorManager().localResourceHandler.getResource(xmlPath + "/" + "String.xml");
			// A missing resource is skipped, but an exception stops everything after it, including
			// loadDataTypes.
			if (typeObject != null)
				DataObjects.put("string",   
					XFDomHelperClient.getInstance().cleanDom(
					XFDomHelperClient.getInstance().Resource2Node((byte[]) typeObject,
						dataManager.getEditorManager().getEditorModel().MainDocument)));
			typeObject = dataManager.getEditorManager().localResourceHandler.getResource(xmlPath + "/" + "Sequence.xml");
			if (typeObject != null)
				DataObjects.put("sequence",  
					XFDomHelperClient.getInstance().cleanDom(
					XFDomHelperClient.getInstance().Resource2Node((byte[]) typeObject,
						dataManager.getEditorManager().getEditorModel().MainDocument)));
			loadDataTypes();
		} catch (XFResourceException e) {
			EditorManager.getEditorLog().warn(
				"Could not create SimpleDataTypes :"
					+ e.getLocalizedMessage(dataManager.getEditorManager().getUserLocale()));
		} catch (XFormsException e) {
			EditorManager.getEditorLog().warn("Could not create SimpleDataTypes :" + e.toString());
		}
	}

	public DataObjectFactory(DataManager m) {
		// The manager and the log are set before createSimpleTypes, which uses both of them.
		dataManager = m;
		cat = Global.getLog(this);
		createSimpleTypes();
	}

	public Node getDataObject(String dataType) {
		// Returns a clone, so callers never get the stored template; an unknown name gives null.
		if (((Node) DataObjects.get(dataType)) != null)
			return XFDomHelperClient.getInstance().cloneNode((Node) DataObjects.get(dataType));
		else
			return null;
	}

	public void putDataObject(String name, Node dataObject) {
		DataObjects.put(name, XFDomHelperClient.getInstance().cleanDom(dataObject));
	}

	public Enumeration getAllDataObjects() {
		return DataObjects.elements();
	}

	public Enumeration getAllDataObjectNames() {
		return DataObjects.keys();
	}
}
