/*
 * A form item without a view that shows its displayName in parentheses. When migrating an older
 * DOM node, it fills an empty displayName from the node's first "key" child. It can also write
 * itself out as an XML string with one child element per property.
 */
package com.torberel.wcm.app.xfbuilder.client.form.item;

import com.torberel.wcm.app.xfbuilder.client.EditorManager;
import com.torberel.wcm.app.xfbuilder.client.form.item.property.Property;
import com.torberel.wcm.app.xfbuilder.client.util.FormItemFactory;
import com.torberel.wcm.app.xfbuilder.client.util.XFDomHelperClient;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class represents the XFItem form item
 */
public class XFItem extends FormItem {
  public XFItem(EditorManager man, FormItemFactory parent) {
    super(man, parent);
    hasView = false;
    init();
  }

  /**
   * Returns ":(name)", for example ":(City)" for displayName "City", or "" when the item has no
   * displayName property.
   */
  public String getDisplayProperty() {
    Property cprop = getProperty("displayName");
    if (cprop != null) {
      return ":(" + cprop.getStringValue() + ")";
    }
    else {
      return "";
    }
  }

  public void migrateProps(Node node) {
    super.migrateProps(node);
    Element e = (Element) node;
    NodeList nl = e.getChildNodes();

    // Migration happens only while displayName is empty. The first child named "key" gives its
    // first child's node value, and the loop then returns, so any later "key" elements are ignored
    // even when the first one is empty.
    if ("".equals(this.getProperty("displayName").getStringValue())) {
      for (int i = 0; i < nl.getLength(); i++) {
	if ("key".equals(nl.item(i).getNodeName())) {
	  String key = "";
	  Node keyElt = nl.item(i);
	  if (keyElt.hasChildNodes()) {
	    key = keyElt.getFirstChild().getNodeValue();
	    this.setProperty("displayName", key, true);
	  }
	  return;
	}
      }
    }

  }

  /**
   * Gets the DOM representation of the item.
   * Each property is written as a child element, followed by the
   * normalized node value.
   * 
   *@return The xmlRep value
   */
  public String getDOMRepAsAttribString() {
    // For a property "a" with value "x", the output looks like "<name><a>x</a>\n</name>\n", with
    // each value passed through normalize.
    StringBuffer ret = new StringBuffer("<" + domrep.getNodeName() + ">");
    Property[] props = (Property[]) getProperties().toArray(new Property[]{});
    for (int i = 0; i < props.length; i++) {
      ret.append("<" + props[i].getKey() + ">" + XFDomHelperClient.getInstance().normalize(props[i].getValueAsString()) +
          "</" + props[i].getKey() + ">");
    }
    // DOM Element nodes report a null node value, so this text is appended only when domrep is
    // another kind of node.
    if (domrep.getNodeValue() != null) {
      ret.append(XFDomHelperClient.getInstance().normalize(domrep.getNodeValue()));
    }
    ret.append("\n</" + domrep.getNodeName() + ">\n");
    return ret.toString();
  }

}
