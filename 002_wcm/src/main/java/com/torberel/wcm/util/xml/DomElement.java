package com.torberel.wcm.util.xml;

import com.sap.tc.logging.Location;
import com.torberel.wcm.util.name.IName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Some helper functions to aid DOM handling. */
public class DomElement {

	private static final Location log = Location.getLocation(DomElement.class); 

	private static final String NS_WEBDAV = "DAV:";
	private static final String NS_XSD = "http://www.w3.org/2001/XMLSchema";
	private static final String NS_SOAP_ENC = "http://schemas.xmlsoap.org/soap/encoding/";
	private static final String NS_XML = "http://www.w3.org/XML/1998/namespace";
	private static final String NS_XMLNS = "http://www.w3.org/2000/xmlns/";

	private final Document owner;

	public DomElement(Document owner){
		this.owner = owner;
	}

	/** Create an XML-safe comment.
	 * Remove multiple consecutive dashes, and all characters below 0x20 or 0x80 or higher.
	 */
	public static Comment makeSafeComment(Document doc, String text){
		// Runs of dashes collapse to one: "a--b\n" becomes "a-b". A trailing dash is dropped,
		// and non-ASCII characters such as "é" are dropped.
		StringBuffer sb = new StringBuffer(text.length());
		char last = 0; // for comparison of subsequent dashes
		for (int i=0;i<text.length();i++){
			char c = text.charAt(i);
			if (c=='-'){
				if (last != '-'){ // don't append 2 or more
					last = c;
					sb.append(c);
				}
			}else if (c>=0x20&&c<0x80){ // don't append <0x20 and >=0x80
				last = c;
				sb.append(c);
			}
		}
		if (sb.length()>0 && sb.charAt(sb.length()-1)=='-') sb.setLength(sb.length()-1);
		return doc.createComment(sb.toString());
	}

	public Element makeNew(IName name, Object content){
		return DomElement.makeNew(owner, name, content);
	}

	public Element makeNew(IName name){
		return DomElement.makeNew(owner, name, null);
	}

	public static Element makeNew(Document doc, String namespace, String prefix, String name, Object content){
        Element e = null;
        // Known namespaces get a fixed prefix. For sap and soap-enc the declaration is added to
        // the document element and to e. The "D:" prefix gets no declaration here.
        if ("http://torberel.com/xmlns/cm".equals(namespace)){
            e = doc.createElementNS(namespace, "sap:"+name);
            setNsDeclOnContainer(e,"xmlns:sap","http://torberel.com/xmlns/cm");
        }
        else if (NS_SOAP_ENC.equals(namespace)){
            e = doc.createElementNS(namespace, "soap-enc:"+name);
            setNsDeclOnContainer(e,"xmlns:soap-enc","http://schemas.xmlsoap.org/soap/encoding/");
        }
        else if (NS_WEBDAV.equals(namespace)){
            e = doc.createElementNS(namespace, "D:"+name);
        }
        else if ("xs".equals(prefix)&&"http://www.w3.org/2001/XMLSchema".equals(namespace)){
            e = doc.createElementNS(namespace, prefix+":"+name);
            setNsDeclOnContainer(e,"xmlns:xs","http://www.w3.org/2001/XMLSchema");
        }
        else{
           // An empty namespace string is treated as no namespace. The name is used unchanged.
           e = doc.createElementNS(""
                .equalsIgnoreCase(namespace)?null:namespace, name);
        }
		if (content!=null){
			// Node content is deep-imported, so the caller's node stays in its own document. Other
			// objects become text through toString.
			if (content instanceof Node) e.appendChild(importNode(doc,(Node)content, true));
			else e.appendChild(doc.createTextNode(content.toString()));
		}
		return e;
	}

	/** Create a new element in a certain namespace. */
	public static Element makeNew(Document doc, String namespace, String name) {
		return DomElement.makeNew(doc, namespace, null, name, null);
	}

	public static Element makeNew(Document doc, String namespace, String name, Object content){
        return DomElement.makeNew(doc, namespace, null, name, content);
    }

	public static Element makeNew(Document doc, IName name){
		return DomElement.makeNew(doc, name.getNamespace(), null, name.getName(), null);
	}

	public static Element makeNew(Document doc, IName name, Object content){
		return DomElement.makeNew(doc, name.getNamespace(), null, name.getName(), content);
	}

	/** Return true if a node (Text or Element) matches the given namespace and name. */
	public static boolean match(Node n, String namespace, String name){
		if (n==null) return false;
		String ns = n.getNamespaceURI();
		// A node without a namespace matches only a null namespace, not "".
		if (ns==null){
			if (ns==namespace) return n.getLocalName()!=null && n.getLocalName().equals(name);
			else return false;
		}else{
			return ns.equals(namespace) && n.getLocalName().equals(name);
		}
	}

	/** Return true if a node (Text or Element) matches the namespace and name of the given name. */
	public static boolean match(Node n, IName name){
		return match(n, name.getNamespace(), name.getName());
	}

	/** Get the concatenated text of all direct Text and CDATA child nodes. */
	public static String getText(Node e){
		StringBuffer res = new StringBuffer();
		// normalize merges adjacent text nodes across the whole subtree, so this read modifies the
		// DOM.
		e.normalize(); // NOP for leaves
		for (Node n=e.getFirstChild(); n!=null; n=n.getNextSibling()){
			int type = n.getNodeType();
			if (type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE){
				res.append(n.getNodeValue());
			}
		}
		return res.toString();
	}

	/** Test if node consists only of text content. */
	public static boolean hasOnlyTextContent(Node e){
		// A node with no children counts as text-only.
		for (Node n=e.getFirstChild(); n!=null; n=n.getNextSibling()){
			int type = n.getNodeType();
			if (type != Node.TEXT_NODE && type != Node.CDATA_SECTION_NODE) return false;
		}
		return true;
	}

	/** Find all sub-elements with a certain name (keeping in mind all uses of default namespaces). */
	public static NodeList getElements(Element parent, IName name){
		// Searches all descendants, not only direct children as getChildren does.
		return parent.getElementsByTagNameNS(name.getNamespace(), name.getName());
	}
	
	/** Find all child elements with a certain name (keeping in mind all uses of default namespaces). */
	public static List getChildren(Node parent, String namespaceUri, String name){
		List result = null;
		for (Node c = parent.getFirstChild(); c!= null; c = c.getNextSibling()){
			if (match(c, namespaceUri, name)){
				if (result==null) result = new ArrayList();
				result.add(c);
			}
		}
		// When nothing matches, the result is an immutable shared list, so callers must not add to
		// it.
		return (result==null ? Collections.EMPTY_LIST : result); // sparse use of memory
	}
	
	/** Find all child elements with a certain name (keeping in mind all uses of default namespaces). */
	public static List getChildren(Node parent, IName name){
		return getChildren(parent, name.getNamespace(), name.getName());
	}

	/** Test whether a child node with the given name exists. */
	public static boolean hasChild(Node parent, IName name){
		for (Node c = parent.getFirstChild(); c!= null; c = c.getNextSibling()){
			if (match(c, name)){
				return true;
			}
		}
		return false;
	}

	/** Find Processing Instruction with given name and return its value.
	 * Returns null if PI was not found.
	 * Note: the search is restricted to the top-level PIs, because else we need to traverse the whole DOM!
	 */
	public static String getProcessingInstruction(Document doc, String target){
		for (Node n = doc.getFirstChild(); n!=null; n=n.getNextSibling()){
			// Only direct children of the document are checked, that is the prolog and anything
			// after the root.
			if (n.getNodeType()==Node.PROCESSING_INSTRUCTION_NODE&&n.getNodeName().equals(target))
				return n.getNodeValue();
		}
		return null;
	}

	/** Set the text content of an element from a String that might contain XML-unsafe content.
	 * Throws an exception if the string's character content does not conform to XML spec!
	 */
	public static void setUnsafeText(Element e, String val)throws DOMException{
		setText(e, makeSafeXml(val));
	}


	/** Check a string for XML-safe content and return it unchanged.
	 * Throws an exception if the string's character content does not conform to XML spec!
	 */
	public static String makeSafeXml(String val){
		if (val!=null){
			for (int i=0, len=val.length(); i<len; i++){
				int c = val.charAt(i);
				c = c&0xFFFF; // remove possible sign extension
				// Tab, LF and CR are the only control characters allowed.
				if (c<0x20&&c!=9&&c!=10&&c!=13) throw new DOMException(DOMException.INVALID_CHARACTER_ERR,
						"invalid XML content (illegal control characters) in: "+dump(val) );
				if (c==0xFFFE||c==0xFFFF) throw new DOMException(DOMException.INVALID_CHARACTER_ERR,
						"invalid XML content (illegal characters) in: "+dump(val) );
				if (c>=0xDC00 && c<=0xDFFF) throw new DOMException(DOMException.INVALID_CHARACTER_ERR,
						"invalid XML content (invalid surrogate pair) in: "+dump(val));
				// A high surrogate consumes the next char, which must be a low surrogate. A high
				// surrogate at the end of the string throws.
				if (c>=0xD800 && c<=0xDBFF){ // a high surrogate must be followed by a low surrogate
					if (i+1 >= len) throw new DOMException(DOMException.INVALID_CHARACTER_ERR,
							"invalid XML content (truncated surrogate pair) in: "+dump(val));
					i++;
					int c2 = val.charAt(i);
					c2 = c2&0xFFFF; // remove possible sign extension
					if (c2<0xDC00||c2>0xDFFF) throw new DOMException(DOMException.INVALID_CHARACTER_ERR,
							"invalid XML content (invalid surrogate pair) in: "+dump(val));
				}
			}
		}
		// null is returned unchanged, so setUnsafeText with null just empties the element.
		return val;
	}


	public static void setText(Element e, String val) {
		if (e.hasChildNodes()) {
			NodeList nl = e.getChildNodes();
			// The NodeList is live. Removing from the end keeps the remaining indexes valid.
			for (int i = nl.getLength() - 1; i >= 0; i--) {
				e.removeChild(nl.item(i));
			}
		}
		// With a null value the element is left with no children.
		if (val != null) e.appendChild(e.getOwnerDocument().createTextNode(val));
	}

	public static void setText(Element e, long val) {
		setText(e, Long.toString(val));
	}

	/** Copy xml:lang and xml:base from ancestor elements unless already set on the element. */
	public static void inheritXmlAttributes(Element elem) {
		NamedNodeMap attrs = elem.getAttributes();
		// Ancestors are walked nearest first and the walk stops at the Document. Once a value is
		// copied, the live map finds it and farther ancestors are skipped, so the closest value
		// wins.
		for (Node parent = elem.getParentNode(); parent != null && parent.getNodeType() == Node.ELEMENT_NODE; parent = parent.getParentNode()) {
			NamedNodeMap pattrs = parent.getAttributes();
			for (int i = 0; i < pattrs.getLength(); i++) {
				Attr a = (Attr) pattrs.item(i);
				String ns = a.getNamespaceURI();
				String name = a.getLocalName();
				if (NS_XML.equals(ns) && ("lang".equals(name)||"base".equals(name)) && null == attrs.getNamedItemNS(ns, name)) {
					// special xml attributes are to be inherited by mixing IN
					Attr n = elem.getOwnerDocument().createAttributeNS(ns, a.getNodeName());
					n.setNodeValue(a.getNodeValue());
					attrs.setNamedItemNS(n);
				}
			}
		}
	}
	

	/** Import a node into the given document; a failing import is logged and the exception rethrown. */
	public static Node importNode(Document owner, Node imp, boolean deep){
		try{
			return owner.importNode(imp, deep);
		}catch (org.w3c.dom.DOMException ex){
			log.fatalT("It seems that the currently loaded DOM implementation has a bug in importNode. This is a known problem for instance in older version of Xerces-1. Version 1.4.3 seems to work fine.");
			throw ex;
		}
	}

	private static String dump(String s){
		String res = "";
		for (int i = 0; i<s.length(); i++) {
			int x = s.charAt(i);
			x = x&0xFFFF;
			if (x=='\\') res += "\\\\";
			else if (x<=127&&x>=32) res += s.charAt(i);
			else res += "\\u"+Integer.toHexString(x);
		}
		return res;
	}
    
    private static void setNsDeclOnContainer(Element e, String name, String value)
    {
        // With no document element yet, only e receives the declaration.
        Element container = e.getOwnerDocument().getDocumentElement();
        if (container !=null)
            container.setAttributeNS(NS_XMLNS, name, value);
        // A non-root e also carries the declaration itself, so it stays declared if e is
        // serialized or moved alone.
        if (container != e)
            e.setAttributeNS(NS_XMLNS, name, value);
    }
}
