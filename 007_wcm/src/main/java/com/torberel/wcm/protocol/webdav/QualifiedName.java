/*
 * Extends Name with an optional namespace prefix. Instances are built from parts, from a prefixed
 * qname, from a DOM node, or by parsing a string in one of several notations. getPrefix and
 * getLocalName split a qname at its first colon, and getInstance maps the reserved xml and xmlns
 * prefixes to their fixed namespace URIs.
 */
package com.torberel.wcm.protocol.webdav;

import com.sap.tc.logging.Location;

import java.text.ParseException;

import org.w3c.dom.Node;

/**
 * Representation of a qualified element name as defined by the W3C XML
 * namespace specification.
 */
public class QualifiedName extends Name {

  /**
   * Splits at the first colon: "D:href" gives "D"; with no colon the result is null.
   */
  public static String getPrefix(String qname) {
    var pos = qname.indexOf(":");
    if (pos >= 0) {
      return qname.substring(0, pos);
    } else {
      return null;
    }
  }

  public static String getLocalName(String qname) {
    var pos = qname.indexOf(":");
    if (pos >= 0) {
      return qname.substring(pos + 1);
    }
    return qname;
  }

  /**
   * @param name either {<namespaceUri>}<localName>, "xml:<localName>", "xmlns:<localName>" or "<localName>" (for default namespace)
   * @return corresponding qualified name.
   * @throws ParseException if the qualified name was in an invalid format.
   */
  public static QualifiedName getInstance(String name) throws ParseException {
    String l_name = name, l_ns = null, l_prefix = null;
    int pos = 0;
    if (name.startsWith("{")) {
      pos = name.indexOf("}");
      // Because the name starts with "{", pos is only non-positive when there is no closing brace.
      // Example: "{DAV:}getetag" yields namespace "DAV:" and local name "getetag".
      if (pos <= 0) {
        log.errorT("QualiedName( + " + name + "): illegal format");
        throw new java.text.ParseException(name, 0);
      } else {
        l_ns = name.substring(1, pos);
        l_name = name.substring(pos + 1);
      }
    } else if (name.startsWith("xml:")) {
      // The stored prefix keeps its trailing colon, unlike the one returned by getPrefix(String).
      l_prefix = "xml:";
      l_ns = "http://www.w3.org/XML/1998/namespace";
      l_name = name.substring(4);
    } else if (name.startsWith("xmlns:")) {
      l_prefix = "xmlns:";
      l_ns = "http://www.w3.org/2000/xmlns/";
      l_name = name.substring(6);
    } else if ((pos = name.indexOf(':')) >= 0) {
      log.errorT("QualiedName( + " + name + "): illegal format");
      throw new java.text.ParseException(name, pos);
    }
    // A plain name without a colon gets a null namespace and a null prefix.
    return new QualifiedName(l_ns, l_name, l_prefix);
  }

  public QualifiedName(String namespaceUri, String localName, String prefix) {
    super(namespaceUri, localName);
    m_prefix = prefix;
  }

  public QualifiedName(String namespaceUri, String qname) {
    this(namespaceUri, getLocalName(qname), getPrefix(qname));
  }

  public QualifiedName(Node node) {
    this(node.getNamespaceURI(), node.getLocalName(), node.getPrefix());
  }

  public String getPrefix() {
    return m_prefix;
  }

  private final String m_prefix;

  //
  // trace & log
  //
  private static Location log = Location.getLocation(com.torberel.wcm.protocol.webdav.QualifiedName.class);
}
