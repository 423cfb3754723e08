/*
 * Maps between XML Schema and non-XSD datatype names used on the WebDAV wire and repository
 * PropertyType values, and resolves xsi:type attributes of DOM elements to qualified names. A
 * static block fills one table from type names to PropertyType and another from expanded
 * "{namespace}local" strings to the rid and expanded-name types, and builds two immutable
 * attribute sets that carry such a string under the type key. Reading goes from an element through
 * getXsdTypeInfo to mapXsdToSapType; writing uses mapSapToXsdType, or mapInternalTypeToXsdType
 * when a property carries its own type attribute.
 */
package com.torberel.wcm.protocol.webdav;

import com.sap.tc.logging.Location;
import com.torberel.wcm.repository.IProperty;
import com.torberel.wcm.repository.ResourceException;
import com.torberel.wcm.repository.enums.PropertyType;
import com.torberel.wcm.util.logging.LoggingFormatter;
import com.torberel.wcm.util.name.IName;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XsdDataTypes {
	
    public final static QualifiedName XSI_TYPE = new QualifiedName("http://www.w3.org/2001/XMLSchema-instance", "xs:type");
    
    public final static QualifiedName XSD_BOOLEAN = new QualifiedName("http://www.w3.org/2001/XMLSchema", "xs:boolean");
    public final static QualifiedName XSD_DATETIME = new QualifiedName("http://www.w3.org/2001/XMLSchema", "xs:dateTime");
    public final static QualifiedName XSD_INT = new QualifiedName("http://www.w3.org/2001/XMLSchema", "xs:int");
    public final static QualifiedName XSD_LONG = new QualifiedName("http://www.w3.org/2001/XMLSchema", "xs:long");
    public final static QualifiedName XSD_STRING = new QualifiedName("http://www.w3.org/2001/XMLSchema", "xs:string");

    public final static QualifiedName SOAP_ARRAY = new QualifiedName("http://schemas.xmlsoap.org/soap/encoding/", "soap-enc:Array");

    public final static QualifiedName SAP_EXPANDED_NAME = new QualifiedName("http://torberel.com/xmlns/cm/datatypes", "torberel-datatypes:expanded-name");
    public final static QualifiedName SAP_MAPPED_RID = new QualifiedName("http://torberel.com/xmlns/cm/datatypes", "torberel-datatypes:mapped-rid");
    public final static QualifiedName SAP_MAPPED_RID_LIST = new QualifiedName("http://torberel.com/xmlns/cm/datatypes", "torberel-datatypes:mapped-rid-list");
    public final static QualifiedName SAP_RID = new QualifiedName("http://torberel.com/xmlns/cm/datatypes", "torberel-datatypes:rid");
    public final static QualifiedName SAP_XMLMARKUP = new QualifiedName("http://torberel.com/xmlns/cm/datatypes", "torberel-datatypes:markup");
	
    /**
     * Expanded names in "{namespace}local" form; the expanded-name string takes its namespace from
     * SAP_RID, which is the same URI as SAP_EXPANDED_NAME's.
     */
    public final static String XN_TYPE = "{" + XSI_TYPE.getNamespace() + "}" + XSI_TYPE.getLocalName();
    public final static String XN_EXPANDED_NAME = "{" + SAP_RID.getNamespace() + "}" + SAP_EXPANDED_NAME.getLocalName();
    public final static String XN_RID = "{" + SAP_RID.getNamespace() + "}" + SAP_RID.getLocalName();
    
    public final static Properties ATTRS_TYPE_EXPANDED_NAME, ATTRS_TYPE_RID;
    
    private final static Location log = Location.getLocation(XsdDataTypes.xsdDataTypesClass == null ? (XsdDataTypes.xsdDataTypesClass = loadClass("com.torberel.wcm.protocol.webdav.XsdDataTypes")) : XsdDataTypes.xsdDataTypesClass);
     
    /**
     * Several non-XSD types, including mapped rid lists and expanded names, are stored as plain
     * STRING properties; only the markup type maps to XML.
     */
    private final static Map xsdToSap = new HashMap(7);
    
    private final static Map xnToXsd;

    static {
    	
        xsdToSap.put(XSD_BOOLEAN, PropertyType.BOOLEAN);
        xsdToSap.put(XSD_DATETIME, PropertyType.DATE);
        xsdToSap.put(XSD_INT, PropertyType.INTEGER);
        xsdToSap.put(XSD_LONG, PropertyType.LONG);
        xsdToSap.put(XSD_STRING, PropertyType.STRING);
        xsdToSap.put(SAP_EXPANDED_NAME, PropertyType.STRING);
        xsdToSap.put(SAP_RID, PropertyType.STRING);
        xsdToSap.put(SAP_MAPPED_RID, PropertyType.STRING);
        xsdToSap.put(SAP_MAPPED_RID_LIST, PropertyType.STRING);
        xsdToSap.put(SAP_XMLMARKUP, PropertyType.XML);
    	
    	
    	xnToXsd = new HashMap();
    	xnToXsd.put(XN_RID, SAP_RID);
    	xnToXsd.put(XN_EXPANDED_NAME, SAP_EXPANDED_NAME);
    	
		Properties tmp = new Properties();
		// Each set holds a single entry: the type key mapped to one expanded type string, for
		// example XN_TYPE to XN_RID.
		tmp.setProperty(XN_TYPE, XN_EXPANDED_NAME);
		ATTRS_TYPE_EXPANDED_NAME = ImmutableProperties.getInstance(tmp);
		
		tmp = new Properties();
		tmp.setProperty(XN_TYPE, XN_RID);
		ATTRS_TYPE_RID = ImmutableProperties.getInstance(tmp);
    }
    

    /**
     * Known expanded strings return their prebuilt QualifiedName; anything else is parsed as a
     * Name, and null input or a string for which the Name constructor throws yields null.
     */
    public static IName getXsdTypeInfo(String expandedName) {
    	
    	IName name = (IName) xnToXsd.get(expandedName);
    	if (name == null && expandedName != null) try {
    		name = new Name(expandedName);
    	}
    	catch (Exception ignore) {}
		return name;
    }
    
    public static QualifiedName getXsdTypeInfo(Element e) {
    	
    	// Looks up the type attribute by namespace URI, so any prefix bound to the schema-instance
    	// namespace is found; a missing attribute gives null.
    	Attr attr = e.getAttributeNodeNS("http://www.w3.org/2001/XMLSchema-instance", "type");
    	return attr == null ? null : getXsdTypeInfoFromValue(e, attr.getNodeValue());
    }
    
    /**
     * The value's prefix is resolved by looking for an xmlns:prefix attribute on baseElem and then
     * on each ancestor element, so "xs:int" searches for xmlns:xs and takes the nearest
     * declaration. A value without a prefix, or with a prefix never declared, yields a
     * QualifiedName with a null namespace; the default namespace is not consulted.
     */
    public static QualifiedName getXsdTypeInfoFromValue(Element baseElem, String qname) {
    	
    	String ln = QualifiedName.getLocalName(qname);
    	String pr = QualifiedName.getPrefix(qname);
    	String ns = null;
    	
    	if (pr != null) {
    		
    		// find namespace prefix declaration in element hierarchy
    		String attrName = "xmlns:" + pr;
    		for (Node search = baseElem; 
    					search != null && search.getNodeType() == Node.ELEMENT_NODE; 
    					search = search.getParentNode()) 
    		{
    			Attr a = ((Element) search).getAttributeNode(attrName);
    			if (a != null) { ns = a.getNodeValue(); break; }
    		}
    		
    		// Also checks the document element, which the walk above does not reach when baseElem
    		// is not attached under it.
    		if (ns == null) {
    			Element de = baseElem.getOwnerDocument().getDocumentElement();
    			if (de != null) {
	    			Attr a = de.getAttributeNode(attrName);
	    			if (a != null) ns = a.getNodeValue();
    			}
    		}
    	}
    	
    	return new QualifiedName(ns, ln, pr);
    }
    
    public static boolean parseBoolean(String val) throws ParseException
    {
        // Only the exact forms 0, 1, false and true are accepted; "TRUE" or null throws
        // ParseException with offset 0.
        if ("0".equals(val) || "false".equals(val)) return false;
        else if ("1".equals(val) || "true".equals(val)) return true;
        else throw new ParseException(val, 0);
    }

    /**
     * Types without an XSD counterpart here fall back to XSD_STRING; a null type throws
     * NullPointerException from pt.equals.
     */
    public static QualifiedName mapSapToXsdType(PropertyType pt) {

        if (pt.equals(PropertyType.BOOLEAN)) return XSD_BOOLEAN;
        if (pt.equals(PropertyType.DATE)) return XSD_DATETIME;
        if (pt.equals(PropertyType.INTEGER)) return XSD_INT;
        if (pt.equals(PropertyType.LONG)) return XSD_LONG;
        if (pt.equals(PropertyType.XML)) return SAP_XMLMARKUP;
        return XSD_STRING;
    }

    /**
     * Reads the property's own type attribute; a rid value is written as the mapped-rid type, not
     * SAP_RID. Any other or missing value returns null, as does a ResourceException, which is
     * logged as a warning with its call stack.
     */
    public static QualifiedName mapInternalTypeToXsdType(IProperty prop) {

    	try {
    		String val = prop.getAttribute(XN_TYPE);
    		if (XN_EXPANDED_NAME.equals(val)) return SAP_EXPANDED_NAME;
    		if (XN_RID.equals(val)) return SAP_MAPPED_RID;
    	}
    	catch (ResourceException ex) {
    		log.warningT("getting Property Attributes: " + LoggingFormatter.extractCallstack(ex));
    	}
    	return null;
    }
    
    /**
     * Unknown types, and null, default to STRING; mapXsdToSapTypeOrNull keeps the null so callers
     * can tell an unknown type apart.
     */
    public static PropertyType mapXsdToSapType(IName xsdType) {
        PropertyType pt = (PropertyType) xsdToSap.get(xsdType);
        return pt != null ? pt : PropertyType.STRING;
    }
    
    public static PropertyType mapXsdToSapTypeOrNull(IName xsdType) {
        return (PropertyType) xsdToSap.get(xsdType);
    }

	static Class xsdDataTypesClass;
    /**
     * Wraps ClassNotFoundException in NoClassDefFoundError, so a failed lookup during static
     * initialization surfaces as an Error.
     */
    static Class loadClass(String className)
    {
      try
      {
        return Class.forName(className);
      }
      catch (ClassNotFoundException e)
      {
        throw new NoClassDefFoundError(e.getMessage());
      }
    }

}
