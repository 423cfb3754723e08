/*
 * Converts repository properties to and from WebDAV XML property elements. On the writing side,
 * appendProperty and appendPropertyValue pick an XSD type from the property type and from an
 * internal type marker kept in the property's attributes. They then emit a single value as text,
 * href children or imported XML, or emit several values as typed children under a SOAP array type,
 * and finally copy the property's attributes back onto the element. On the reading side,
 * getProperty inspects the element's xsi type and SOAP arrayType to choose the property type and
 * whether it is multi-valued, then parses the content. It strips type and flag attributes from the
 * element in place, stores the remaining attributes, and records the internal marker so that
 * writing the property back reproduces the same type.
 */
package com.torberel.wcm.protocol.webdav.repository;

import com.sap.tc.logging.Location;
import com.torberel.wcm.protocol.webdav.Consts;
import com.torberel.wcm.protocol.webdav.DomBuilder;
import com.torberel.wcm.protocol.webdav.DomElement;
import com.torberel.wcm.protocol.webdav.DomSerializer;
import com.torberel.wcm.protocol.webdav.QualifiedName;
import com.torberel.wcm.protocol.webdav.XsdDataTypes;
import com.torberel.wcm.repository.IMutableProperty;
import com.torberel.wcm.repository.IProperty;
import com.torberel.wcm.repository.IPropertyName;
import com.torberel.wcm.repository.MutableProperty;
import com.torberel.wcm.repository.PropertyDef;
import com.torberel.wcm.repository.ResourceException;
import com.torberel.wcm.repository.XMLMarkup;
import com.torberel.wcm.repository.enums.PropertyType;
import com.torberel.wcm.util.http.DateFormat;
import com.torberel.wcm.util.logging.LoggingFormatter;
import com.torberel.wcm.util.uri.IHierarchicalUri;
import com.torberel.wcm.util.uri.IUriReference;
import com.torberel.wcm.util.uri.RID;
import com.torberel.wcm.util.uri.URICodec;
import com.torberel.wcm.util.uri.UriFactory;

import java.net.MalformedURLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class WDProperties
{
  /**
   * Shared logger; the costly attribute dump in getElementAttributes is built only when debug
   * output is enabled.
   */
  private static final Location log = Location.getLocation(WDProperties.class);

  /**
   * Stores every attribute of elem in the property's attribute map under keys that
   * setElementAttributes can turn back into attributes. Example: attribute p:lang in namespace U
   * becomes the key QualifiedName(U, "lang").toString() plus an extra entry "xmlns:p" = U, so the
   * prefix p can be reused when writing.
   */
  public static void getElementAttributes(Element elem, IMutableProperty property) throws ResourceException
  {
    NamedNodeMap nnm = elem.getAttributes();
    for(int i=0; i<nnm.getLength(); ++i) {
      Node attr = nnm.item(i);
      // only handle attribute nodes
      if(attr.getNodeType() == Node.ATTRIBUTE_NODE) {
        // getNamespaceUri also classifies xmlns names as declarations when the DOM carries no
        // namespace URI for them.
        String ns = getNamespaceUri((Attr)attr);
        String val = attr.getNodeValue();

        // fill attribute name in Name syntax to preserver character case
        if(ns == null || ns.equals("")) {
          // attributes without namespace use attribute name
          property.setAttribute(attr.getNodeName(), val);
        }
        else if(ns.equals("http://www.w3.org/XML/1998/namespace")){
          // map "xml" namespace to "xml:"
          property.setAttribute("xml:" + attr.getLocalName(), val);
        }
        else if(ns.equals("http://www.w3.org/2000/xmlns/")) {
          // we cannot convert namespace declarations to a proper namespace (we cannot create them) so we keep them with the node name)
          if (attr.getNodeName().equals("xmlns") == false) // do not set the default namespace
            property.setAttribute(attr.getNodeName(), val);
        }
        else {
          // check namespace prefix for better readability of attribut name
          property.setAttribute(new QualifiedName(ns, attr.getLocalName()).toString(), val);

          // add namespace as well
          String prefix = attr.getPrefix();
          // A namespaced attribute without a prefix gets no declaration entry, so
          // setElementAttributes will invent an nsN prefix for it.
          if(prefix != null && !prefix.equals("")) {
            property.setAttribute("xmlns:" + prefix, ns);
          }
        }
      }
    }
    if (log.beDebug())
    {
      // Properties.toString is only evaluated inside the debug guard.
      Properties aprops = property.getAttributes();
      log.debugT("props are: " + (aprops != null ? aprops.toString() : "null"));
    }
  }

  /*
   * Attach collected attributes as xml attribute instances to the given
   * element object.
   */
  public static void setElementAttributes(Element elem, IProperty property) throws ResourceException
  {
    // Runs in two passes over the attribute keys. The first builds a namespace-URI-to-prefix map
    // from "xmlns:" keys. The second writes each attribute, reusing or creating prefixes from that
    // map.
    java.util.Properties props = property.getAttributes();
    if(props != null) {
      Enumeration col = props.keys();
      Map namespaces = new HashMap();

      // collect existing namespace abbreviations
      while(col.hasMoreElements()) {
        String key = (String)col.nextElement();

        if(key.startsWith("xmlns:")) {
          // If two "xmlns:" keys bind the same URI, the one enumerated last wins, because
          // HashMap.put replaces the earlier prefix.
          namespaces.put(props.getProperty(key), key.substring(6));
        }
      }

      // A fresh enumeration is needed because the first pass exhausted the previous one.
      col = props.keys();

      // set attributes
      while(col.hasMoreElements()) {
        String key = (String)col.nextElement();
        String value = props.getProperty(key);

        try {
          // attribute is name in Name syntax
          QualifiedName qname = QualifiedName.getInstance(key);
          String ns = qname.getNamespaceUri();

          if(ns != null && !ns.equals("")) {
            // map all attributes that are scoped to "XML" namespace to an "xml:" id attribute
            if("http://www.w3.org/XML/1998/namespace".equals(ns)) {
              // note: we drop the namespace for now and assume that everything is inside the one 'right' namespace...
              elem.setAttribute("xml:" + qname.getLocalName(), DomElement.makeSafeXml(value));
            }
            else if("http://www.w3.org/2000/xmlns/".equals(ns) || XsdDataTypes.XN_TYPE.equals(key)) {
              // we cannot set a namespace declaration (we cannot create them cleanly...)
              // drop data type attribute (it interferes with our own data types)
              continue;
            }
            else {
              // find prefix
              String prefix = (String)namespaces.get(ns);
              if(prefix != null) {
                // prefix found, reuse
                elem.setAttributeNS(qname.getNamespaceUri(), prefix + ":" + qname.getLocalName(), DomElement.makeSafeXml(value));
              }
              else {
                // no prefix found, get a new one
                String newprefix = getPrefixFor(namespaces, ns);
                elem.setAttributeNS(qname.getNamespaceUri(), newprefix + ":" + qname.getLocalName(), DomElement.makeSafeXml(value));
              }
            }
          }
          else {
            // if we simply drop attributes without namespace, we have trouble with default namespace
            // so we just skip this namespace declaration
            if(! key.equals("xmlns") || elem.getAttributeNode("xmlns") == null)
              elem.setAttribute(key, DomElement.makeSafeXml(value));
          }
        }
        catch(DOMException ex) {
          log.debugT("can't create attribute for " + key);
          elem.appendChild(elem.getOwnerDocument().createComment("unprocessed attribute: " + key + ":" + DomElement.makeSafeXml(value)));
        }
        catch(ParseException ex) {
          log.debugT("can't parse attribute value " + key + " - " + LoggingFormatter.extractCallstack(ex));
        }
      }
    }
  }

  /**
   * Returns the smallest "ns" + i that is not already a prefix value in namespaces, and registers
   * it for ns. Example: with existing prefixes ns0, ns1 and d, the loop stops at i = 2 and returns
   * "ns2".
   */
  private static String getPrefixFor(Map namespaces, String ns) {
    // find lowest inexisting prefix
    int i = 0;
    while(namespaces.containsValue("ns" + i)) {
      i++;
    }

    String pref = ("ns" + i);
    namespaces.put(ns, pref);
    return pref;
  }

  /**
   * Builds the property element in the parent's document and fills it completely before attaching
   * it, always including the hidden flag.
   */
  public static void appendProperty(Element parent, IPropertyName pname, IProperty prop, DateFormat df, IHierarchicalUri baseUri) throws ResourceException
  {
    Document doc = parent.getOwnerDocument();
    Element propElement = DomElement.makeNew(doc, pname);

    appendPropertyValue(propElement, prop, df, baseUri, true);

    parent.appendChild(propElement);
  }

  /**
   * Without a base URI, absolute RIDs are written as plain RID text instead of mapped href paths.
   */
  public static void appendPropertyValue(Element parent, IProperty prop, DateFormat df, boolean includeHiddenFlag) throws ResourceException
  {
    appendPropertyValue(parent, prop, df, null, includeHiddenFlag);
  }

  /**
   * The XSD type starts from the property type. The internal marker in the attributes overrides
   * it: an expanded name selects the expanded-name type, and a RID selects the RID type without a
   * base URI or the mapped RID list type with one. The chosen qname serves as the array item type
   * and as the single-value type.
   */
  public static void appendPropertyValue(Element parent, IProperty prop, DateFormat df, IHierarchicalUri baseUri, boolean includeHiddenFlag) throws ResourceException
  {
    Document doc = parent.getOwnerDocument();

    PropertyType propType = prop.getType();
    QualifiedName qname = XsdDataTypes.mapSapToXsdType(propType);

    java.util.Properties attrs = prop.getAttributes();
    // attrs may be null when the property carries no attributes, in which case no override
    // applies.
    String internalType = attrs == null ? null : (String)attrs.get(XsdDataTypes.XN_TYPE);

    if(XsdDataTypes.XN_EXPANDED_NAME.equals(internalType)) {
      qname = XsdDataTypes.SAP_EXPANDED_NAME;
    }
    else if(XsdDataTypes.XN_RID.equals(internalType)) {
      qname = baseUri == null? XsdDataTypes.SAP_RID : XsdDataTypes.SAP_MAPPED_RID_LIST;
    }

    // Multi-valued output is a SOAP array of the chosen item type sized to the value count; for
    // example, three booleans true, false, true give three children with the texts "true",
    // "false", "true".
    if (prop.isMultivalued()) {
      // Multi-value
      List values = prop.getValues();
      DomElement.attachSoapArrayType(parent, qname, values.size());
      for (int i=0; i<values.size(); i++) {
        // Values are cast by property type, so a BOOLEAN list must hold Boolean and a DATE list
        // must hold Date.
        if (propType.equals(PropertyType.BOOLEAN)) {
          Boolean val = (Boolean)values.get(i);
          parent.appendChild(DomElement.makeNew(doc, qname, (val.equals(Boolean.TRUE)? "true" : "false")));
        }
        else if (propType.equals(PropertyType.DATE)) {
          Date val = (Date)values.get(i);
          parent.appendChild(DomElement.makeNew(doc, qname, df.formatISO8601(val)));
        }
        else if (propType.equals(PropertyType.XML)) {
          // Each XML value is parsed and only the children of its root element are copied into a
          // container named by qname; if parsing fails, the error is logged and that item is not
          // written.
          try {
            Document doc2 = DomBuilder.parse(values.get(i).toString());
            Element container = DomElement.makeNew(doc, qname);
            for (Node n=doc2.getDocumentElement().getFirstChild(); n != null; n=n.getNextSibling()) {
              container.appendChild(DomElement.importNode(doc, n, true));
            }
            parent.appendChild(container);
          }
          catch (Exception ex) {
            log.errorT("Property parse error - " + LoggingFormatter.extractCallstack(ex));
          }
        }
        else if (PropertyType.STRING.equals(propType) && XsdDataTypes.XN_RID.equals(internalType)) {
          RID ref = RID.getRID(values.get(i).toString());
          if(ref.isAbsolute()) {
            if(baseUri != null)
              parent.appendChild(DomElement.makeNew(doc, Consts.N_href, baseUri.mapToAbsolutePath(ref)));
            else
              parent.appendChild(DomElement.makeNew(doc, XsdDataTypes.SAP_RID, ref.toString()));
          }
          else {
            parent.appendChild(DomElement.makeNew(doc, Consts.N_href, ref.toExternalForm()));
          }
        }
        else if (PropertyType.STRING.equals(propType) && XsdDataTypes.XN_EXPANDED_NAME.equals(internalType)) {
          String xn = values.get(i).toString();
          parent.appendChild(DomElement.makeNew(doc, XsdDataTypes.SAP_EXPANDED_NAME, xn));
        }
        else
          parent.appendChild(DomElement.makeNew(doc, qname, DomElement.makeSafeXml(values.get(i).toString())));
      }
    }
    else {
      // Single-value
      if (!propType.equals(PropertyType.STRING) && !propType.equals(PropertyType.XML)) {
        if(qname != null)
          DomElement.attachXsdDataType(parent, qname);
      }

      if (PropertyType.DATE.equals(propType)) {
        // Dates are written in ISO 8601 through df, the format getDate tries first for text
        // starting with a digit.
        parent.appendChild(doc.createTextNode(df.formatISO8601(prop.getDateValue())));
      }
      else if (PropertyType.XML.equals(propType)) {
        // The single XML value is parsed and its root's children are imported directly under
        // parent, so the wrapping root element is not written; a parse failure is logged and
        // leaves the element empty.
        try {
          Document doc2 = DomBuilder.parse(prop.getValueAsString());
          for (Node n=doc2.getDocumentElement().getFirstChild(); n != null; n=n.getNextSibling())
            parent.appendChild(DomElement.importNode(doc, n, true));
        }
        catch (Exception ex) {
          log.errorT("error building DOM from XML property: " + prop.getPropertyName() + " - " + LoggingFormatter.extractCallstack(ex));
        }
      }
      else if(XsdDataTypes.XN_EXPANDED_NAME.equals(internalType)) {
        DomElement.attachXsdDataType(parent, XsdDataTypes.SAP_EXPANDED_NAME);
        DomElement.setUnsafeText(parent, prop.getValueAsString());
      }
      else if(XsdDataTypes.XN_RID.equals(internalType)) {
        // Mirrors the multi-valued RID cases but types the parent element: mapped RID when an href
        // child is written, RID when absolute text is written. On reading, a mapped RID element
        // must contain exactly one href child.
        RID ref = RID.getRID(prop.getValueAsString());
        if(ref.isAbsolute() && baseUri != null) {
          parent.appendChild(DomElement.makeNew(parent.getOwnerDocument(), Consts.N_href, baseUri.mapToAbsolutePath(ref)));
          DomElement.attachXsdDataType(parent, XsdDataTypes.SAP_MAPPED_RID);
        }
        else if (ref.isAbsolute()) {
          DomElement.setUnsafeText(parent, ref.toExternalForm());
          DomElement.attachXsdDataType(parent, XsdDataTypes.SAP_RID);
        }
        else {
          parent.appendChild(DomElement.makeNew(parent.getOwnerDocument(), Consts.N_href, ref.toExternalForm()));
          DomElement.attachXsdDataType(parent, XsdDataTypes.SAP_MAPPED_RID);
        }
      }
      else {
        DomElement.setUnsafeText(parent, prop.getValueAsString());
      }
    }

    // Attributes are copied after the content and type are in place.
    setElementAttributes(parent, prop);

    // The hidden flag comes from the property's definition, not from its attributes.
    if(includeHiddenFlag) {
      DomElement.attachPropertyFlag(parent, "hidden", prop.getPropertyDef().isHidden());
    }
  }

  /**
   * Chooses the property type before parsing. An xsi type whose prefix cannot be resolved throws
   * ParseException, unless tolerateTypeError is set, in which case the element is treated as
   * untyped. A SOAP array with arrayType becomes multi-valued when its item type maps, and XML
   * otherwise. Other types map directly, and the mapped RID list type is also multi-valued. An
   * untyped element with text only is STRING, otherwise XML.
   */
  public static IMutableProperty getProperty(IPropertyName pname, Element e, DateFormat df, IHierarchicalUri baseUri, boolean tolerateTypeError) throws ParseException, ResourceException
  {
    PropertyType pt = null;
    boolean multiValued = false;

    // normalize merges adjacent text nodes before the text is read; this changes the caller's
    // element.
    e.normalize();

    QualifiedName xsdType = XsdDataTypes.getXsdTypeInfo(e);
    QualifiedName internalType = null;

    if(xsdType != null && xsdType.getNamespaceOrNull() == null) {
      if(! tolerateTypeError) {
        log.debugT("cannot resolve datatype prefix prefix '" + xsdType.getPrefix() + "'");
        throw new ParseException("cannot resolve datatype prefix prefix '" + xsdType.getPrefix() + "'", 0);
      }
      else {
        xsdType = null;
      }
    }

    if (xsdType != null) {
      Attr soapArrayType = null;
      // Both the array type and its arrayType attribute must be present; an array without
      // arrayType falls to the direct mapping below.
      if(XsdDataTypes.SOAP_ARRAY.equals(xsdType)  && (soapArrayType = e.getAttributeNodeNS("http://schemas.xmlsoap.org/soap/encoding/", "arrayType")) != null) {
        String dt = soapArrayType.getNodeValue();
        // The size suffix is cut off, so "xsd:int[3]" becomes "xsd:int" before its prefix is
        // resolved against e.
        int pos = dt.indexOf("[");
        if (pos != -1)
          dt = dt.substring(0, pos);
        QualifiedName dataType = XsdDataTypes.getXsdTypeInfoFromValue(e, dt);
        // An unresolvable item-type prefix always throws; tolerateTypeError is not applied here.
        if (dataType.getNamespaceOrNull() == null) {
          log.debugT("cannot resolve datatype prefix prefix '" + dataType.getPrefix() + "'");
          throw new ParseException("cannot resolve datatype prefix prefix '" + dataType.getPrefix() + "'", 0);
        }
        pt = XsdDataTypes.mapXsdToSapTypeOrNull(dataType);
        if (pt != null) {
          multiValued = true;
          internalType = dataType;
        }
        else {
          pt = PropertyType.XML;
        }
      }
      else {
        internalType = xsdType;
        pt = XsdDataTypes.mapXsdToSapType(xsdType);
        if(XsdDataTypes.SAP_MAPPED_RID_LIST.equals(internalType)) {
          multiValued = true;
        }
      }
    }
    else {
      // Untyped elements: text-only content becomes STRING, and anything containing child elements
      // is kept as XML markup.
      if(DomElement.hasOnlyTextContent(e) || XsdDataTypes.SAP_MAPPED_RID.equals(internalType)) {
        pt = PropertyType.STRING;
      }
      else {
        pt = PropertyType.XML;
      }
    }

    if(multiValued) {
      return internalGetPropertyMultiValued(pname, pt, e, df, baseUri, internalType);
    }
    else {
      return internalGetProperty(pname, pt, e, df, baseUri, internalType);
    }
  }

  /**
   * The caller fixes the property type; no xsi type is read, no base URI is used and no internal
   * marker is recorded.
   */
  public static IMutableProperty getProperty(IPropertyName pname, PropertyType pt, Element e, DateFormat df) throws ParseException, ResourceException
  {
    return internalGetProperty(pname, pt, e, df, null, null);
  }

  /**
   * Builds a single-valued property from e. The hidden and protected flags come first from
   * attributes in the WebDAV flag namespace, then from WDPropertyDef.mapInverse for known names,
   * and default to false. Scalar types return null on empty text. The element's type and flag
   * attributes are removed and its other attributes are copied into the property.
   */
  private static IMutableProperty internalGetProperty(IPropertyName pname, PropertyType pt, Element e, DateFormat df, IHierarchicalUri baseUri, QualifiedName internalType) throws ParseException, ResourceException
  {
    String text = null;
    IMutableProperty prop = null;

    // try to get property flags
    // first check webdav namespace
    Boolean isHidden = null;
    Boolean isProtected = null;

    Attr a = e.getAttributeNodeNS("http://torberel.com/xmlns/cm/webdav", "hidden");
    if(a != null) {
      isHidden = XsdDataTypes.parseBoolean(a.getValue()) ? Boolean.TRUE : Boolean.FALSE;
    }

    a = e.getAttributeNodeNS("http://torberel.com/xmlns/cm/webdav", "protected");
    if(a != null) {
      isProtected = XsdDataTypes.parseBoolean(a.getValue()) ? Boolean.TRUE : Boolean.FALSE;
    }

    // now check CM WebDAV predefined properties of we cannot get both values already
    if(isProtected == null || isHidden == null) {
      WDPropertyDef wpdf = WDPropertyDef.mapInverse(pname);

      if(wpdf != null) {
        if(isHidden == null)
          isHidden = wpdf.isHidden() ? Boolean.TRUE : Boolean.FALSE;

        if(isProtected == null)
          isProtected = wpdf.isProtected() ? Boolean.TRUE : Boolean.FALSE;
      }
    }

    // use data from xml if possible

    PropertyDef pd = PropertyDef.valueOf(pt,
                                   false,
                                   isProtected != null && isProtected.booleanValue(),
                                   isHidden != null && isHidden.booleanValue());

    if (PropertyType.BOOLEAN.equals(pt)) {
      text = DomElement.getText(e);
      // Text is not trimmed here, so whitespace-only text such as "  " passes this check;
      // getInteger then trims it to "" and throws ParseException.
      if (text.length() == 0) {
        return null;
      }
      prop = new MutableProperty(pname, pd, getBoolean(text));
    }
    else if (PropertyType.DATE.equals(pt)) {
      text = DomElement.getText(e);
      if (text.length() == 0) {
        return null;
      }
      prop = new MutableProperty(pname, pd, getDate(text, df));
    }
    else if (PropertyType.INTEGER.equals(pt)) {
      text = DomElement.getText(e);
      if (text.length() == 0) {
        return null;
      }
      prop = new MutableProperty(pname, pd, getInteger(text));
    }
    else if (PropertyType.LONG.equals(pt)) {
      text = DomElement.getText(e);
      if (text.length() == 0) {
        return null;
      }
      prop = new MutableProperty(pname, pd, getLong(text));
    }
    else if (PropertyType.STRING.equals(pt)) {
      // A mapped RID element must hold at most one href child, whose text is turned into a RID via
      // baseUri; with no href child, prop stays null and null is returned.
      if(XsdDataTypes.SAP_MAPPED_RID.equals(internalType)) {
        for(Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
          if(Consts.N_href.equalsNode(n)) {
            if(prop != null)
              throw new ParseException("invalid mapped_rid content", 0);
            text = DomElement.getText(n);
            prop = new MutableProperty(pname, pd, uriReferenceToRID(baseUri, text).toString());
          }
        }
      }
      else {
        // Unlike the scalar types, an empty string still yields a property with an empty value.
        text = DomElement.getText(e);
        prop = new MutableProperty(pname, pd, text);
      }
    }
    else if (PropertyType.XML.equals(pt)) {
      prop = new MutableProperty(pname, pd, getXMLMarkup(e));
    }
    else {
      // An unhandled type is logged and null is returned, because prop stays null.
      log.fatalT("unknown property type: " + pt);
    }

    if (prop != null) {
      // Type and flag attributes are removed from e first so they are not copied into the
      // property's attributes; e is changed in place.
      removeDataTypeAttributes(e, false);
      removePropertyFlagAttributes(e);
      getElementAttributes(e, prop);

      // Recording the marker lets appendPropertyValue pick the same type on output; both RID types
      // map to the single RID marker.
      if(XsdDataTypes.SAP_EXPANDED_NAME.equals(internalType)) {
        prop.setAttribute(XsdDataTypes.XN_TYPE, XsdDataTypes.XN_EXPANDED_NAME);
      }
      else if(XsdDataTypes.SAP_MAPPED_RID.equals(internalType)) {
        prop.setAttribute(XsdDataTypes.XN_TYPE, XsdDataTypes.XN_RID);
      }
      else if(XsdDataTypes.SAP_RID.equals(internalType)) {
        prop.setAttribute(XsdDataTypes.XN_TYPE, XsdDataTypes.XN_RID);
      }
    }
    return prop;
  }

  /**
   * Trims before parsing, so surrounding whitespace in the element text is accepted.
   */
  private static Boolean getBoolean(String s) throws ParseException {
    return XsdDataTypes.parseBoolean(s.trim()) ? Boolean.TRUE : Boolean.FALSE;
  }

  /**
   * Parses the trimmed text; a NumberFormatException, for example from "12a", becomes a
   * ParseException carrying the untrimmed text at offset 0.
   */
  private static Integer getInteger(String s) throws ParseException {
    try {
      return new Integer(s.trim());
    }
    catch (NumberFormatException ex) {
      throw new ParseException(s, 0);
    }
  }

  /**
   * Same conversion as getInteger, for long values.
   */
  private static Long getLong(String s) throws ParseException {
    try {
      return new Long(s.trim());
    }
    catch (NumberFormatException ex) {
      throw new ParseException(s, 0);
    }
  }

  /**
   * Text starting with a digit is tried as ISO 8601 first, with a warning and a fall back to HTTP
   * date format. Other text, such as text starting with a weekday name, is tried as an HTTP date
   * first and then as ISO 8601. A failure of the second parser propagates, and empty or
   * whitespace-only text returns null.
   */
  private static Date getDate(String s, DateFormat df) throws ParseException {
    String text = s.trim();

    if (text.length() > 0) {
      if (Character.isDigit(text.charAt(0))) {
        try {
          return df.parseISO8601(text);
        }
        catch (ParseException ex) {
          log.warningT("not in ISO format - " + LoggingFormatter.extractCallstack(ex));
          return df.parseHTTP(text);
        }
      }
      else {
        try {
          return df.parseHTTP(text);
        }
        catch (ParseException ex) {
          return df.parseISO8601(text);
        }
      }
    }

    return null;
  }

  /**
   * Serializes the whole element e into the markup value.
   */
  private static XMLMarkup getXMLMarkup(Element e) throws ParseException {
    return new XMLMarkup(DomSerializer.toString(e, false));
  }

  /**
   * Builds a multi-valued property: the flags are resolved as in internalGetProperty, and each
   * child element of parent becomes one value, while text and other nodes are skipped. Empty items
   * are not filtered out, so an empty DATE item adds null and an empty INTEGER item throws. A
   * property is always returned, even with an empty list.
   */
  private static IMutableProperty internalGetPropertyMultiValued(IPropertyName pname, PropertyType pt, Element parent, DateFormat df, IHierarchicalUri baseUri, QualifiedName internalType) throws ParseException, ResourceException
  {
    IMutableProperty prop = null;
    String text = null;
    List values = new ArrayList();

    // try to get property flags
    // first check webdav namespace
    Boolean isHidden = null;
    Boolean isProtected = null;

    Attr a = parent.getAttributeNodeNS("http://torberel.com/xmlns/cm/webdav", "hidden");
    if(a != null) {
      isHidden = (XsdDataTypes.parseBoolean(a.getValue()))? Boolean.TRUE : Boolean.FALSE;
    }

    a = parent.getAttributeNodeNS("http://torberel.com/xmlns/cm/webdav", "protected");
    if(a != null) {
      isProtected = (XsdDataTypes.parseBoolean(a.getValue()))? Boolean.TRUE : Boolean.FALSE;
    }

    // now check CM WebDAV predefined properties of we cannot get both values already
    if(isProtected == null || isHidden == null) {
      WDPropertyDef wpdf = WDPropertyDef.mapInverse(pname);

      if(wpdf != null) {
        if(isHidden == null)
          isHidden = wpdf.isHidden() ? Boolean.TRUE : Boolean.FALSE;

        if(isProtected == null)
          isProtected = wpdf.isProtected() ? Boolean.TRUE : Boolean.FALSE;
      }
    }

    // use data from xml if possible

    PropertyDef pd = PropertyDef.valueOf(pt,
                                   true,
                                   isProtected != null && isProtected.booleanValue(),
                                   isHidden != null && isHidden.booleanValue());

    for (Node e=parent.getFirstChild(); e != null; e=e.getNextSibling()) {
      if (e.getNodeType() == Node.ELEMENT_NODE) {
        if (PropertyType.BOOLEAN.equals(pt)) {
          text = DomElement.getText(e);
          values.add(getBoolean(text));
        }
        else if (PropertyType.DATE.equals(pt)) {
          text = DomElement.getText(e);
          values.add(getDate(text, df));
        }
        else if (PropertyType.INTEGER.equals(pt)) {
          text = DomElement.getText(e);
          values.add(getInteger(text));
        }
        else if (PropertyType.LONG.equals(pt)) {
          text = DomElement.getText(e);
          values.add(getLong(text));
        }
        else if (PropertyType.STRING.equals(pt)) {
          text = DomElement.getText(e);
          // For mapped RID lists, the writer emits one href child per RID, so each child's text is
          // an href converted back to a RID string through baseUri.
          if(XsdDataTypes.SAP_MAPPED_RID_LIST.equals(internalType)) {
            values.add(uriReferenceToRID(baseUri, text).toString());
          }
          else {
            values.add(text);
          }
        }
        else if (PropertyType.XML.equals(pt)) {
          values.add(getXMLMarkup((Element)e));
        }
        else {
          // An unhandled type only logs, so that child adds no value.
          log.fatalT("unknown property type: " + pt);
        }
      }
    }

    prop = new MutableProperty(pname, pd, values);
    // Passing true also removes the SOAP arrayType attribute and its namespace declaration before
    // the remaining attributes are copied.
    removeDataTypeAttributes(parent, true);
    removePropertyFlagAttributes(parent);
    getElementAttributes(parent, prop);

    if(XsdDataTypes.SAP_EXPANDED_NAME.equals(internalType)) {
      prop.setAttribute(XsdDataTypes.XN_TYPE, XsdDataTypes.XN_EXPANDED_NAME);
    }
    else if(XsdDataTypes.SAP_MAPPED_RID_LIST.equals(internalType)) {
      prop.setAttribute(XsdDataTypes.XN_TYPE, XsdDataTypes.XN_RID);
    }
    else if(XsdDataTypes.SAP_RID.equals(internalType)) {
      prop.setAttribute(XsdDataTypes.XN_TYPE, XsdDataTypes.XN_RID);
    }

    return prop;
  }

  /**
   * Attributes from a DOM without namespace information have no namespace URI, so "xmlns" and
   * "xmlns:" names are mapped to the xmlns namespace here; all other names keep whatever the DOM
   * reported, null included.
   */
  private static String getNamespaceUri(Attr a) {
    String ns = a.getNamespaceURI();

    if(ns == null || ns.equals("")) {
      String nodeName = a.getNodeName();

      if("xmlns".equals(nodeName) || nodeName.startsWith("xmlns:")) {
        ns = "http://www.w3.org/2000/xmlns/";
      }
    }

    return ns;
  }

  /**
   * Removes xsi:type and any declarations binding the XML Schema or XML Schema instance
   * namespaces, and in the multi-valued case also the SOAP encoding ones. The loops run backwards
   * because removing from the live NamedNodeMap shifts later indices.
   */
  private static void removeDataTypeAttributes(Element e, boolean multiValued) {
    e.removeAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "type");

    // also remove any namespace declarations for XSD
    NamedNodeMap attrs = e.getAttributes();
    for(int j = attrs.getLength() - 1; j >= 0; j--) {
      Attr a = (Attr)attrs.item(j);

      String ns = getNamespaceUri(a);
      if("http://www.w3.org/2000/xmlns/".equals(ns)
          && (a.getNodeValue().equals("http://www.w3.org/2001/XMLSchema") || a.getNodeValue().equals("http://www.w3.org/2001/XMLSchema-instance"))) {
        e.removeAttributeNode(a);
      }
    }

    if(multiValued) {
      // also remove namespace SOAP declarations here
      e.removeAttributeNS("http://schemas.xmlsoap.org/soap/encoding/", "arrayType");
          // The map is fetched again after the removals above.
          attrs = e.getAttributes();
      for(int j = attrs.getLength() - 1; j >= 0; j--) {
        Attr a = (Attr)attrs.item(j);

        String ns = getNamespaceUri(a);
        if("http://www.w3.org/2000/xmlns/".equals(ns) && a.getNodeValue().equals("http://schemas.xmlsoap.org/soap/encoding/")) {
          e.removeAttributeNode(a);
        }
      }
    }
  }

  /**
   * Removes the hidden and protected flag attributes and any declaration of their namespace, again
   * iterating backwards over the live attribute map.
   */
  private static void removePropertyFlagAttributes(Element e) {
    e.removeAttributeNS("http://torberel.com/xmlns/cm/webdav", "hidden");
    e.removeAttributeNS("http://torberel.com/xmlns/cm/webdav", "protected");

    // also remove the namespace declaration we drop
    NamedNodeMap attrs = e.getAttributes();
    for(int j = attrs.getLength() - 1; j >= 0; j--) {
      Attr a = (Attr)attrs.item(j);

      String ns = getNamespaceUri(a);
      if("http://www.w3.org/2000/xmlns/".equals(ns) && a.getNodeValue().equals("http://torberel.com/xmlns/cm/webdav")) {
        e.removeAttributeNode(a);
      }
    }
  }


  /**
   * An absolute reference is mapped through baseUri.mapToResourceID. A relative one becomes a RID
   * from its URICodec-decoded path, using "" when absent, and its decoded query, if any. A null
   * result throws ParseException, and a MalformedURLException is logged and rethrown as
   * ParseException.
   */
  private static RID uriReferenceToRID(IHierarchicalUri baseUri, String uriref) throws ParseException {
    try {
      IUriReference ref = UriFactory.parseUriReference(uriref);
      String path = ref.getPath();
      String query = ref.getQuery();
      RID mapped = ref.isAbsolute() ? baseUri.mapToResourceID(ref) : RID.getRID(path == null ? "" : URICodec.Decode(ref.getPath()), query == null ? null : URICodec.Decode(ref.getQuery()));
      if(mapped == null) {
        throw new ParseException("can't map relative URI", 0);
      }
      return mapped;
    }
    catch(MalformedURLException ex) {
      log.fatalT(LoggingFormatter.extractCallstack(ex));
      throw new ParseException(ex.getMessage(), 0);
    }
  }

}
