package com.torberel.wcm.app.xfbuilder.util.soap;

import com.torberel.wcm.app.xfbuilder.util.Global;
import com.torberel.wcm.app.xfbuilder.util.XFormsException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;

/**
 * A message between the XML Forms Builder client and server:
 * 
 * <pre>
 * &lt;Envelope&gt;
 *   &lt;Header&gt;&lt;Version&gt;6.4.1&lt;/Version&gt;&lt;/Header&gt;
 *   &lt;Body&gt;&lt;FUNCTION&gt;text or params&lt;/FUNCTION&gt;&lt;/Body&gt;
 * &lt;/Envelope&gt;
 * </pre>
 * 
 * The body holds one element named after the function (a command such as LOADPROJECT, or the
 * status SUCCESS, WARNING, ERROR of a reply). It contains either a text or parameters; each
 * parameter is an element named after the parameter, with attribute type ("String" or "XML"),
 * holding the text or the XML element of its value. The header carries the sender's version
 * (Global property "Version").
 */
public class Message {

  private static final String ENVELOPE = "Envelope";
  private static final String HEADER = "Header";
  private static final String BODY = "Body";
  private static final String VERSION = "Version";
  private static final String TYPE = "type";

  private static DocumentBuilderFactory factory;

  private Document doc;
  private Element envelope;

  /**
   * Creates a message from a received envelope element.
   */
  public Message(Node envelope) {
    if (envelope.getNodeType() == Node.DOCUMENT_NODE) {
      envelope = ((Document) envelope).getDocumentElement();
    }
    this.envelope = (Element) envelope;
    this.doc = envelope.getOwnerDocument();
  }

  /**
   * Creates a message whose function holds a text.
   * 
   * @param function the command or reply status
   * @param type the type of the body; callers pass "empty", "XML" or null, and the envelope
   *          keeps no trace of it
   * @param text the text, e.g. the error text of a reply; null gives an empty function element
   */
  public Message(String function, String type, String text) {
    Element f = createEnvelope(function);
    if (text != null) {
      f.appendChild(doc.createTextNode(text));
    }
  }

  /**
   * Creates a message whose function holds parameters.
   * 
   * @param function the command or reply status
   * @param type the type of the body, as in the text constructor
   * @param params rows {name, type, value}: type "String" takes any value as text, type "XML"
   *          an element or document, which is copied; a null value gives an empty parameter
   */
  public Message(String function, String type, Object[][] params) {
    Element f = createEnvelope(function);
    if (params == null) {
      return;
    }
    for (int i = 0; i < params.length; i++) {
      String name = (String) params[i][0];
      String ptype = (String) params[i][1];
      Object value = params[i][2];
      Element p = doc.createElement(name);
      if (ptype != null) {
        p.setAttribute(TYPE, ptype);
      }
      if (value instanceof Document) {
        value = ((Document) value).getDocumentElement();
      }
      if (value instanceof Node) {
        p.appendChild(doc.importNode((Node) value, true));
      } else if (value != null) {
        p.appendChild(doc.createTextNode(value.toString()));
      }
      f.appendChild(p);
    }
  }

  /**
   * Returns a new empty document in which callers build the XML values of parameters.
   */
  public static Document getDocument() {
    try {
      return getFactory().newDocumentBuilder().newDocument();
    } catch (ParserConfigurationException e) {
      throw new IllegalStateException(e.getMessage());
    }
  }

  private static synchronized DocumentBuilderFactory getFactory() {
    if (factory == null) {
      factory = DocumentBuilderFactory.newInstance();
    }
    return factory;
  }

  private Element createEnvelope(String function) {
    doc = getDocument();
    envelope = doc.createElement(ENVELOPE);
    doc.appendChild(envelope);
    Element header = doc.createElement(HEADER);
    envelope.appendChild(header);
    String version = Global.getProperty(VERSION);
    if (version != null) {
      Element v = doc.createElement(VERSION);
      v.appendChild(doc.createTextNode(version));
      header.appendChild(v);
    }
    Element body = doc.createElement(BODY);
    envelope.appendChild(body);
    Element f = doc.createElement(function);
    body.appendChild(f);
    return f;
  }

  private static Element firstChildElement(Node parent, String name) {
    if (parent == null) {
      return null;
    }
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeType() == Node.ELEMENT_NODE && (name == null || name.equals(n.getNodeName()))) {
        return (Element) n;
      }
    }
    return null;
  }

  private Element getFunctionElement() {
    return firstChildElement(firstChildElement(envelope, BODY), null);
  }

  /**
   * Returns the function of the body: the command of a request or the status (SUCCESS, WARNING,
   * ERROR) of a reply; null if the body is empty.
   */
  public String getBodyFunction() {
    Element f = getFunctionElement();
    return f == null ? null : f.getNodeName();
  }

  /**
   * Returns the parameter of the given name as {name, type, value}, or null if there is none.
   * The value is the node the parameter holds: the text node of a "String" parameter, the
   * element of an "XML" parameter; null if the parameter is empty.
   */
  public Object[] getParam(String name) {
    Element p = firstChildElement(getFunctionElement(), name);
    if (p == null) {
      return null;
    }
    Node value = null;
    if ("XML".equals(p.getAttribute(TYPE))) {
      value = firstChildElement(p, null);
    }
    if (value == null) {
      value = p.getFirstChild();
    }
    return new Object[] { name, p.getAttribute(TYPE), value };
  }

  /**
   * Returns the text of the body function, or null if it holds parameters or nothing.
   */
  public String getTextMessage() {
    Element f = getFunctionElement();
    if (f == null || firstChildElement(f, null) != null || !f.hasChildNodes()) {
      return null;
    }
    StringBuffer sb = new StringBuffer();
    for (Node n = f.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
        sb.append(n.getNodeValue());
      }
    }
    return sb.toString();
  }

  /**
   * Returns the text of the header element of the given name, e.g. "Version"; null if absent.
   */
  public String getHeaderElement(String name) {
    Element e = firstChildElement(firstChildElement(envelope, HEADER), name);
    if (e == null) {
      return null;
    }
    NodeList nl = e.getChildNodes();
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < nl.getLength(); i++) {
      if (nl.item(i).getNodeValue() != null) {
        sb.append(nl.item(i).getNodeValue());
      }
    }
    return sb.toString();
  }

  /**
   * Returns the envelope element of this message.
   */
  public Node getXMLMessage() {
    return envelope;
  }

  /**
   * Returns the envelope as UTF-8 encoded XML.
   */
  public byte[] getXMLBytes() throws XFormsException {
    try {
      DOMImplementationLS ls = (DOMImplementationLS) doc.getImplementation().getFeature("LS", "3.0");
      LSSerializer ser = ls.createLSSerializer();
      ser.getDomConfig().setParameter("xml-declaration", Boolean.FALSE);
      return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + ser.writeToString(envelope)).getBytes("UTF-8");
    } catch (java.io.UnsupportedEncodingException e) {
      throw new XFormsException("Cannot serialize message: " + e.getMessage(), e);
    } catch (RuntimeException e) {
      throw new XFormsException("Cannot serialize message: " + e.getMessage(), e);
    }
  }
}
