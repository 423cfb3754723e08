package com.torberel.wcm.app.xfbuilder.util.xml;

import com.torberel.wcm.app.xfbuilder.util.XFormsException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The DOM helper of client and server: parses resources into documents, serializes nodes,
 * creates, cleans and copies nodes. Client and server subclasses send error and warning
 * messages to their own logs.
 */
public abstract class XFDomHelperAbstract {

  private static final String XML_DECLARATION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

  private DocumentBuilderFactory factory;

  protected abstract void error(String str);

  protected abstract void error(String str, Throwable t);

  protected abstract void warning(String str);

  protected abstract void warning(String str, Throwable t);

  private synchronized DocumentBuilder getBuilder() throws ParserConfigurationException {
    if (factory == null) {
      factory = DocumentBuilderFactory.newInstance();
    }
    return factory.newDocumentBuilder();
  }

  /**
   * Parses the stream into a document; the parser's exceptions are passed on.
   */
  public Document parse(InputStream in) throws IOException, SAXException, ParserConfigurationException {
    return getBuilder().parse(in);
  }

  /**
   * Parses the stream into a document.
   */
  public Document Resource2Document(InputStream in) throws XFormsException {
    try {
      return parse(in);
    } catch (Exception e) {
      error("Cannot parse resource", e);
      throw new XFormsException("Cannot parse resource: " + e.getMessage(), e);
    }
  }

  /**
   * Parses the bytes (XML with its own encoding declaration, UTF-8 by default) into a document.
   */
  public Document Resource2Document(byte[] data) throws XFormsException {
    if (data == null) {
      throw new XFormsException("No resource data");
    }
    return Resource2Document(new ByteArrayInputStream(data));
  }

  /**
   * Parses a string holding XML into a document.
   */
  public Document UnicodeResource2Document(String data) throws XFormsException {
    if (data == null) {
      throw new XFormsException("No resource data");
    }
    try {
      return getBuilder().parse(new InputSource(new StringReader(data)));
    } catch (Exception e) {
      error("Cannot parse resource", e);
      throw new XFormsException("Cannot parse resource: " + e.getMessage(), e);
    }
  }

  /**
   * Parses the bytes and returns a copy of their root element owned by the given document.
   */
  public Node Resource2Node(byte[] data, Document owner) throws XFormsException {
    Document doc = Resource2Document(data);
    return owner.importNode(doc.getDocumentElement(), true);
  }

  /**
   * Serializes the node (with an XML declaration) to UTF-8 bytes.
   */
  public ByteArrayOutputStream SerializeToOutputStreamX(Node node) throws XFormsException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      out.write(serialize(node, true).getBytes("UTF-8"));
    } catch (IOException e) {
      error("Cannot serialize node", e);
      throw new XFormsException("Cannot serialize node: " + e.getMessage(), e);
    }
    return out;
  }

  /**
   * Serializes the node (with an XML declaration naming UTF-8) to the writer; the writer must
   * write UTF-8.
   */
  public void SerializeToWriter(Node node, Writer out) throws XFormsException {
    try {
      out.write(serialize(node, true));
    } catch (IOException e) {
      error("Cannot serialize node", e);
      throw new XFormsException("Cannot serialize node: " + e.getMessage(), e);
    }
  }

  /**
   * Serializes the node to a string without an XML declaration.
   */
  public String SerializeDocumentToString(Node node) throws XFormsException {
    return serialize(node, false);
  }

  private String serialize(Node node, boolean declaration) throws XFormsException {
    if (node == null) {
      throw new XFormsException("No node to serialize");
    }
    Document doc = node.getNodeType() == Node.DOCUMENT_NODE ? (Document) node : node.getOwnerDocument();
    try {
      DOMImplementationLS ls = (DOMImplementationLS) doc.getImplementation().getFeature("LS", "3.0");
      LSSerializer ser = ls.createLSSerializer();
      ser.getDomConfig().setParameter("xml-declaration", Boolean.FALSE);
      StringWriter w = new StringWriter();
      if (declaration) {
        w.write(XML_DECLARATION);
      }
      w.write(ser.writeToString(node));
      return w.toString();
    } catch (RuntimeException e) {
      error("Cannot serialize node", e);
      throw new XFormsException("Cannot serialize node: " + e.getMessage(), e);
    }
  }

  /**
   * Removes, below the node, every text node that holds only white space (the line breaks and
   * indentation of a file), and returns the node.
   */
  public Node cleanDom(Node node) {
    if (node == null) {
      return null;
    }
    Node child = node.getFirstChild();
    while (child != null) {
      Node next = child.getNextSibling();
      if (child.getNodeType() == Node.TEXT_NODE) {
        if (child.getNodeValue().trim().length() == 0) {
          node.removeChild(child);
        }
      } else if (child.getNodeType() == Node.ELEMENT_NODE) {
        cleanDom(child);
      }
      child = next;
    }
    return node;
  }

  /**
   * Returns a deep copy of the node, owned by the same document.
   */
  public Node cloneNode(Node node) {
    return node.cloneNode(true);
  }

  /**
   * Returns a deep copy of the node, owned by the given document.
   */
  public Node cloneNode(Node node, Document owner) {
    return owner.importNode(node, true);
  }

  /**
   * Returns a new empty document.
   */
  public Document getNewDocument() {
    try {
      return getBuilder().newDocument();
    } catch (ParserConfigurationException e) {
      error("Cannot create document", e);
      throw new IllegalStateException(e.getMessage());
    }
  }

  /**
   * Returns a new document whose root element has the given name and namespace.
   */
  public Document getNewDocument(String rootName, String namespace) {
    return getNewDocument(namespace, rootName, null);
  }

  /**
   * Returns a new document as DOMImplementation.createDocument does: root element with the
   * given namespace and qualified name, and the given document type (may be null).
   */
  public Document getNewDocument(String namespace, String qualifiedName, org.w3c.dom.DocumentType doctype) {
    try {
      return getBuilder().getDOMImplementation().createDocument(namespace, qualifiedName, doctype);
    } catch (ParserConfigurationException e) {
      error("Cannot create document", e);
      throw new IllegalStateException(e.getMessage());
    }
  }

  /**
   * Escapes the XML markup characters of the string, see XMLStringNormalizer.
   */
  public String normalize(String s) {
    return new XMLStringNormalizer().normalize(s);
  }

  /**
   * Tells whether the name may stand as an XML element name.
   */
  public boolean checkNodeName(String name) {
    if (name == null || name.length() == 0) {
      return false;
    }
    try {
      getNewDocument().createElement(name);
      return true;
    } catch (org.w3c.dom.DOMException e) {
      return false;
    }
  }
}
