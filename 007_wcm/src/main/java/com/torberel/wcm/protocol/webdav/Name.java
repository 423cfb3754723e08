package com.torberel.wcm.protocol.webdav;

import org.w3c.dom.Node;

/**
 * Representation of a qualified element name as defined by the W3C XML
 * namespace specification.
 */
public class Name extends com.torberel.wcm.util.name.Name implements Comparable {

  /**
   * Creates a Name object from a namespace and a local XML element name.
   */
  public Name(String namespace, String name) {
    super(namespace, name);
  }

  /**
   * Creates a Name object from the concatenation of the namespace and local
   * XML element name in the form <b>{</b>namespace<b>}</b>name.
   */
  public Name(String expandedName) throws java.lang.Exception {
    super(expandedName);
  }

  /**
   * Creates a Name object from the namespace and local XML element name of the
   * specified node.
   */
  public Name(Node node) {
    super(node.getNamespaceURI(), node.getLocalName());
  }

  /**
   * Names compare by their string form. Any other object gives 0 only when equal, and -1
   * otherwise.
   */
  public int compareTo(Object o1) {
    if (o1 instanceof Name)
      return (this.compareTo((Name) o1));
    else
      return (this.equals(o1)) ? 0 : -1;

  }

  public int compareTo(Name o1) {

    return super.toString().compareTo(o1.toString());

  }

  /**
   * Gets the namespace URI that qualifies the XML element name.
   */
  public final String getNamespaceUri() {
    return super.getNamespace();
  }

  /**
   * Local name of the XML element.
   */
  public final String getLocalName() {
    return super.getName();
  }

  /**
   * The prefix nsx is declared on this tag only, so it must be closed with getEndTag of the same
   * Name. Without a namespace, xmlns='' undeclares any inherited default namespace.
   */
  public final String getStartTag() {
    if (super.getNamespaceOrNull() != null)
      return "<nsx:" + super.getName() + " xmlns:nsx='" + super.getNamespace() + "'>";
    else
      return "<" + super.getName() + " xmlns=''>";
  }

  /**
   * Returns an empty XML element for this Name.
   */
  public final String getEmptyTag() {
    // Unlike getStartTag, this always writes the namespace as the default namespace.
    return "<" + super.getName() + " xmlns='" + super.getNamespace() + "'/>";
  }

  /**
   * Returns an end tag for this Name.
   */
  public final String getEndTag() {
    if (super.getNamespaceOrNull() != null)
      return "</nsx:" + super.getName() + ">";
    else
      return "</" + super.getName() + ">";
  }

  /**
   * Compares this name to the specified DOM node.
   */
  public final boolean equalsNode(Node node) {
    if (node == null)
      return false;
    var ns1 = super.getNamespace();
    var ns2 = node.getNamespaceURI();
    if (ns2 == null)
      ns2 = "";
    if (ns1.equals(ns2))
      return (super.getName().equals(node.getLocalName()));
    else
      return false;
  }
}
