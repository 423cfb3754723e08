/*
 * Creates, reads and edits DOM elements for WebDAV XML bodies. All makeNew overloads go through
 * one method that picks a fixed prefix for a few known namespaces and declares it through
 * setNsDeclOnContainer, on the document element and on the new element. That method then fills the
 * element with an imported node, language-tagged text or plain text, and the attach methods add
 * typed attributes with the same declaration step. Reader methods pull text, hrefs, typed values
 * and languages back out of parsed elements, while setText and makeSafeXml guard text that is
 * written. An instance only carries the owner document used by its two instance makeNew methods.
 */
package com.torberel.wcm.protocol.webdav;

import com.sap.tc.logging.Location;
import com.torberel.wcm.util.http.DateFormat;
import com.torberel.wcm.util.name.IName;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Attr;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DomElement
{	
	/**
	 * The logging location comes from a Class object cached in domElementClass, which classForName
	 * fills on first use.
	 */
	private static final Location log = Location.getLocation(DomElement.domElementClass == null ? (DomElement.domElementClass = classForName("com.torberel.wcm.protocol.webdav.DomElement")) : DomElement.domElementClass);

	/**
	 * This is the owner document for elements made by the instance makeNew methods; each element
	 * they create belongs to it.
	 */
	private final Document owner;

	public DomElement(Document doc)
	{
		owner = doc;
	}

	// Creates a comment keeping only printable ASCII and collapsing runs of '-'
	public static Comment makeSafeComment(Document doc, String text)
	{
		// Any char outside 0x20..0x7F is dropped, and a dash is kept only if the last kept char
		// was not a dash, so no "--" can appear inside the comment. For example, "a-\t-b" gives
		// "a-b": the tab is dropped and the second dash follows a kept dash.
		StringBuffer sb = new StringBuffer(text.length());
		char last = 0;
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (c == '-')
			{				
				if (last != '-')
				{
					last = c;
					sb.append(c);
				}		
			}
			else if ((c >= 0x20) && (c < 0x80))
			{
				last = c;
				sb.append(c);
			}
		}
		// A trailing dash would end the comment as "--->", which is not well-formed.
		if ((sb.length() > 0) && (sb.charAt(sb.length() - 1) == '-'))
			sb.setLength(sb.length() - 1);
		return doc.createComment(sb.toString());
	}

	public Element makeNew(IName name, Object text)
	{
		return makeNew(owner, name, text);
	}

	public Element makeNew(IName name)
	{
		return makeNew(owner, name, null);
	}

	public static Element makeNew(Document doc, String namespace, String prefix, String name, Object text)
	{
		Element e = null;
		// Only four namespaces get a fixed prefix, and XML Schema gets xs only when the caller
		// also passed prefix xs. The DAV: branch adds no xmlns:D declaration here, and any other
		// namespace yields an unprefixed element.
		if ("http://torberel.com/xmlns/cm".equals(namespace))
		{
			e = doc.createElementNS(namespace, "sap:" + name);
			setNsDeclOnContainer(e, "xmlns:sap", "http://torberel.com/xmlns/cm");
		}
		else if ("http://schemas.xmlsoap.org/soap/encoding/".equals(namespace))
		{
			e = doc.createElementNS(namespace, "soap-enc:" + name);
			setNsDeclOnContainer(e, "xmlns:soap-enc", "http://schemas.xmlsoap.org/soap/encoding/");
		}
		else if ("DAV:".equals(namespace))
		{
			e = doc.createElementNS(namespace, "D:" + name);
		}
		else if ("xs".equals(prefix) && "http://www.w3.org/2001/XMLSchema".equals(namespace))
		{
			e = doc.createElementNS(namespace, prefix + ":" + name);
			setNsDeclOnContainer(e, "xmlns:xs", "http://www.w3.org/2001/XMLSchema");
		}
		else
		{
			// An empty namespace string becomes null, so createElementNS builds an element with no
			// namespace. A null namespace also reaches this branch and stays null.
			e = doc.createElementNS("".equalsIgnoreCase(namespace) ? null : namespace, name);
		}
		if (text != null)
		{
			// A Node is imported into doc first, because a node owned by another document cannot
			// be appended directly. An IInternationalString also sets xml:lang when its tag is
			// non-empty, and any other object is stored as its toString text.
			if (text instanceof Node)
				e.appendChild(importNode(doc, (Node)text, true));
			else if (text instanceof IInternationalString)
			{
				IInternationalString is = (IInternationalString)text;
				e.appendChild(doc.createTextNode(is.getText()));
				if (is.getLanguageTag() != null && is.getLanguageTag().length() > 0)
					e.setAttributeNS("http://www.w3.org/XML/1998/namespace", "xml:lang", is.getLanguageTag());
			}
			else
				e.appendChild(doc.createTextNode(text.toString()));
		}
		return e;
	}

	public static Element makeNew(Document doc, String namespace, String name)
	{
		return makeNew(doc, namespace, null, name, null);
	}

	public static Element makeNew(Document doc, String namespace, String name, Object text)
	{
		return makeNew(doc, namespace, null, name, text);
	}

	public static Element makeNew(Document doc, IName name)
	{
		return makeNew(doc, name.getNamespace(), null, name.getName(), null);
	}

	public static Element makeNew(Document doc, QualifiedName name)
	{
		// The QualifiedName is cast to Name to read its URI and local name, so any other
		// QualifiedName implementation causes a ClassCastException.
		return makeNew(doc, ((Name)name).getNamespaceUri(), name.getPrefix(), ((Name)name).getLocalName(), null);
	}

	public static Element makeNew(Document doc, IName name, Object text)
	{
		return makeNew(doc, name.getNamespace(), null, name.getName(), text);
	}

	public static Element makeNew(Document doc, QualifiedName name, Object text)
	{
		return makeNew(doc, ((Name)name).getNamespaceUri(), name.getPrefix(), ((Name)name).getLocalName(), text);
	}

	public static boolean match(Node n, String namespace, String name)
	{
		if (n == null)
			return false;
		else
		{
			// A node without a namespace matches only a null namespace argument. Its local name is
			// checked for null first, because DOM gives a null local name to nodes created without
			// namespace support.
			String ns = n.getNamespaceURI();
			if (ns == null)
				return (ns == namespace && n.getLocalName() != null && n.getLocalName().equals(name));
			else
				return (ns.equals(namespace) && n.getLocalName().equals(name));
		}
	}

	public static boolean match(Node n, IName name)
	{
		return match(n, name.getNamespace(), name.getName());
	}

	/**
	 * Attaches the specified XMLDATA DataType in the following way:
	 * <PRE>
	 *
	 *   &lt;propElem dt:dt="..."&gt;
	 *
	 * And declares a dt:... namespace.
	 * </PRE>
	 */
	public static void attachXmlDataDataType(Element e, String dt)
	{
		// This sets dt:dt and declares xmlns:dt so that the prefix resolves. Calling it again
		// overwrites the same two attributes.
		e.setAttributeNS("urn:uuid:c2f41010-65b3-11d1-a29f-00aa00c14882/", "dt:dt", dt);
		setNsDeclOnContainer(e, "xmlns:dt", "urn:uuid:c2f41010-65b3-11d1-a29f-00aa00c14882/");
	}

	/**
	 * Attaches a SAP propertyflag in the following way:
	 * <PRE>
	 *
	 *   &lt;propElem pf:&lt;propertyflag&gt;="true|false"&gt;
	 *
	 * And declares a pf:... namespace.
	 * </PRE>
	 */
	public static void attachPropertyFlag(Element e, String flag, boolean value)
	{
		// The flag becomes the attribute's local name; for example, flag hidden with value true
		// yields pf:hidden="true". setAttributeNS rejects a flag that is not a valid XML name.
		e.setAttributeNS("http://torberel.com/xmlns/cm/webdav", "pf:" + flag, (value ? "true" : "false"));
		setNsDeclOnContainer(e, "xmlns:pf", "http://torberel.com/xmlns/cm/webdav");
	}

	/**
	 * Attaches the specified XSD data type in the following way:
	 * <PRE>
	 *
	 *   &lt;propElem xsi:type="..."&gt;
	 *
	 * And declares a xsi:... namespace.
	 * </PRE>
	 */
	public static void attachXsdDataType(Element e, QualifiedName dt)
	{
		// The xsi:type value is written as prefix:localName, so its prefix must be declared. The
		// XML Schema namespace always gets xmlns:xs, and any other namespace gets xmlns: followed
		// by the type's own prefix.
		String ns = ((com.torberel.wcm.util.name.Name)dt).getNamespaceOrNull();
		e.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "xsi:type", dt.getPrefix() + ":" + ((Name)dt).getLocalName());
		setNsDeclOnContainer(e, "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
		if ("http://www.w3.org/2001/XMLSchema".equals(ns))
		{
			setNsDeclOnContainer(e, "xmlns:xs", "http://www.w3.org/2001/XMLSchema");
		}
		else
		{
			setNsDeclOnContainer(e, "xmlns:" + dt.getPrefix(), ((com.torberel.wcm.util.name.Name)dt).getNamespace());
		}
	}

	public static void attachSoapArrayType(Element e, QualifiedName dt, int size)
	{
		// Mapped RID types, single or list, are written as the RID list type and carry no
		// arrayType or size. Every other type gets soap-enc:arrayType; for example, prefix xs,
		// local name string and size 3 yield xs:string[3].
		attachXsdDataType(e, XsdDataTypes.SOAP_ARRAY);
		if (XsdDataTypes.SAP_MAPPED_RID.equals(dt) || XsdDataTypes.SAP_MAPPED_RID_LIST.equals(dt))
		{
			attachXsdDataType(e, XsdDataTypes.SAP_MAPPED_RID_LIST);
		}
		else
		{
			String ns = ((com.torberel.wcm.util.name.Name)dt).getNamespaceOrNull();
			e.setAttributeNS("http://schemas.xmlsoap.org/soap/encoding/", "soap-enc:arrayType", dt.getPrefix() + ":" + ((Name)dt).getLocalName() + "[" + size + "]");
			setNsDeclOnContainer(e, "xmlns:soap-enc", "http://schemas.xmlsoap.org/soap/encoding/");
			if ("http://www.w3.org/2001/XMLSchema".equals(ns))
			{
				setNsDeclOnContainer(e, "xmlns:xs", "http://www.w3.org/2001/XMLSchema");
			}
			else
			{
				setNsDeclOnContainer(e, "xmlns:" + dt.getPrefix(), ((com.torberel.wcm.util.name.Name)dt).getNamespace());
			}
		}
	}

	/** Checks whether the specified element has at least one child element in "DAV:" namespace. */
	public static boolean hasElementChildrenInDavNs(Element elem)
	{                                   
		// Only direct children are scanned, and non-element nodes in between are skipped.
		for (Node n = elem.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE)
			{
				Element e = (Element)n;
				if ("DAV:".equals(e.getNamespaceURI()))
					return true;
			}
		return false;
   }

	public static void addDavStatus(Element prop, String status)
	{
		// The status text becomes the content of a new Consts.N_status element, appended as the
		// last child of prop.
		Element e = makeNew(prop.getOwnerDocument(), Consts.N_status, status);
		prop.appendChild(e);
	}

	public static Object getTypedValue(Element e, DateFormat df)
	{
		// The xsi type of e picks the conversion. Unknown types, and content that fails to parse
		// (for example "12x" typed as int), come back as the raw String, so callers must accept a
		// String for any type. Boolean.valueOf never fails and returns false for anything other
		// than "true" in any case, so "yes" gives false.
		String content = getText(e);
		Name type = XsdDataTypes.getXsdTypeInfo(e);
		try
		{
			if (XsdDataTypes.XSD_DATETIME.equals(type))
			{
				return df.parseISO8601(content);
			}
			else if (XsdDataTypes.XSD_INT.equals(type))
			{
				return new Integer(content);
			}
			else if (XsdDataTypes.XSD_LONG.equals(type))
			{
				return new Long(content);
			}
			else if (XsdDataTypes.XSD_BOOLEAN.equals(type))
			{
				return Boolean.valueOf(content);
			}
			else
			{
				return content;
			}
		}
		catch (ParseException ex)
		{
			return content;
		}
		catch (NumberFormatException ex)
		{
			return content;
		}
	}

	public static String getText(Node e)
	{
		StringBuffer res = new StringBuffer();
		// normalize merges adjacent text nodes and changes the tree under e. Only direct text and
		// CDATA children are joined, so <a>x<b>y</b>z</a> gives "xz".
		e.normalize();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
		{
			int type = n.getNodeType();
			if (type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE)
				res.append(n.getNodeValue());
		}
		return res.toString();
	}

	public static Set getHrefs(Node e)
	{
		// Only direct children are checked, duplicate href texts collapse into one entry, and the
		// Set keeps no order.
		Set result = new HashSet();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (Consts.N_href.equalsNode(n))
				result.add(getText(n));
		}
		return result;
	}

	/** Returns contents of the "href"-subelement */
	public static String getSingleHref(Node e)
		throws IllegalArgumentException
	{
		// The result is null when there is no href child. A second href child throws even if its
		// text is identical.
		String href = null;

		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (Consts.N_href.equalsNode(n))
			{
				if (href != null)
					throw new IllegalArgumentException("only single DAV:href child element expected");

				href = getText(n);
			}
		}
		return href;
	}

	public static IInternationalString getInternationalText(Node e)
	{                          
		String text = getText(e);

		// A node that is not an element has no attributes, so its language is null.
		if (e.getNodeType() != Node.ELEMENT_NODE)
			return new InternationalString((String)null, text);

		String language = null;
		Element el = (Element)e;
		// search for xml:lang attribute; if not defined in the containing element look in
		// ancestors
		for (Element search = el; language == null && search != null; search = (search.getParentNode() instanceof Element) ? (Element)search.getParentNode() : null)
		{
			// The nearest ancestor-or-self wins, because the loop stops once language is set. The
			// walk ends when the parent is the Document or there is no parent.
			if (search.hasAttributeNS("http://www.w3.org/XML/1998/namespace", "lang"))
				language = search.getAttributeNS("http://www.w3.org/XML/1998/namespace", "lang");
		}
		return new InternationalString(language, text);
	}

	public static boolean hasOnlyTextContent(Node e)
	{
		// This is true for a node with no children at all. Comments and processing instructions
		// make it false, just as child elements do.
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
		{
			int type = n.getNodeType();
			if (type != Node.TEXT_NODE && type != Node.CDATA_SECTION_NODE)
				return false;
		}
		return true;
	}

	public static NodeList getElements(Element parent, IName name)
	{
		// Unlike getChildren, this searches all descendants and returns a live NodeList.
		return parent.getElementsByTagNameNS(name.getNamespace(), name.getName());
	}

	public static List getChildren(Node parent, String namespaceUri, String name)
	{
		// The list is created only on the first match, so a call with no match returns the shared
		// immutable Collections.EMPTY_LIST. Callers must not add to the returned list.
		List result = null;
		for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling())
			if (match(c, namespaceUri, name))
			{
				if (result == null)
					result = new ArrayList();
				result.add(c);
			}
		return result == null ? Collections.EMPTY_LIST : result;
	}

	public static List getChildren(Node parent, IName name)
	{
		return getChildren(parent, name.getNamespace(), name.getName());
	}

	public static boolean hasChild(Node parent, IName name)
	{
		for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling())
			if (match(c, name))
				return true;
		return false;
	}

	public static String getProcessingInstruction(Document doc, String target)
	{
		// Only top-level nodes of the document are checked. The first processing instruction whose
		// target equals the argument wins and its data is returned; if none matches, the result is
		// null.
		for (Node n = doc.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE && n.getNodeName().equals(target))
				return n.getNodeValue();
		}
		return null;
	}

	/**
		Sets the text content after checking it for characters that are
		not allowed in XML; throws a DOMException in case the String contains them.
	 */
	public static void setUnsafeText(Element e, String val) throws DOMException
	{
		// makeSafeXml either throws or returns val unchanged, so nothing is escaped or removed. A
		// null val only clears the element.
		setText(e, makeSafeXml(val));
	}

	/**
      Checks a content String for illegal control characters and broken
      surrogate pairs, throwing a DOMException if any are found; otherwise
      the String is returned unchanged.
	 */
	public static String makeSafeXml(String val)
	{
		if (val != null)
		{
            int len = val.length();
			for (int i = 0; i < len; i++)
			{
				// Each UTF-16 char is checked. A control below 0x20 other than tab, LF or CR,
				// U+FFFE, U+FFFF, or a lone low surrogate throws INVALID_CHARACTER_ERR, and the
				// message holds an escaped copy of the whole string.
				int c = ((int)val.charAt(i)) & 0xffff;
				if ((c < 0x20) && (c != 0x09) && (c != 0x0A) && (c != 0x0D))
				{
					throw new DOMException(DOMException.INVALID_CHARACTER_ERR, "invalid XML content (illegal control characters) in: " + dump(val));
				}
				else if ((c == 0xFFFE) || (c == 0xFFFF))
				{
					throw new DOMException(DOMException.INVALID_CHARACTER_ERR, "invalid XML content (illegal characters) in: " + dump(val));
				}
				else if ((c >= 0xDC00) && (c <= 0xDFFF)) // a low surrogate without its high surrogate
				{
					throw new DOMException(DOMException.INVALID_CHARACTER_ERR, "invalid XML content (invalid surrogate pair) in: " + dump(val));
				}
				else if ((c >= 0xD800) && (c <= 0xDBFF)) // character starts a surrogate pair
				{
					if (i + 1 >= len)
						throw new DOMException(DOMException.INVALID_CHARACTER_ERR, "invalid XML content (truncated surrogate pair) in: " + dump(val));

					// c2 is the second part of the surrogate pair
					i++;
					int c2 = ((int)val.charAt(i)) & 0xffff;
					if ((c2 < 0xDC00) || (c2 > 0xDFFF))
						throw new DOMException(DOMException.INVALID_CHARACTER_ERR, "invalid XML content (invalid surrogate pair) in: " + dump(val));

				} // else -- "acceptable"
			}
		}
		return val;
	}

	public static void setText(Element e, String val)
	{
		// All existing children, elements included, are removed before the new text is added, so
		// this replaces the whole content.
		if (e.hasChildNodes())
		{
			NodeList nl = e.getChildNodes();
			// the list is live, so remove from the end
			for (int i = nl.getLength() - 1; i >= 0; i--)
			{
				e.removeChild(nl.item(i));
			}
		}
		if (val != null)
			e.appendChild(e.getOwnerDocument().createTextNode(val));
	}

	public static void setText(Element e, long val)
	{
		setText(e, Long.toString(val));
	}

	/** Goes up the parent chain, copying XML-attributes (xml:space, xml:lang, ...) where
	 * missing. Never overrides an existing attribute. Stops when the document element is
	 * reached.
	 */
	public static void inheritXmlAttributes(Element elem)
	{
		// attrs is elem's own live map, so an attribute copied from a nearer ancestor is already
		// present when farther ones are checked. For example, parent xml:lang=de and grandparent
		// xml:lang=en leave elem with de. The document element is still read; only the Document
		// node ends the loop.
		NamedNodeMap attrs = elem.getAttributes();
		for (Node parent = elem.getParentNode(); parent != null && parent.getNodeType() == Node.ELEMENT_NODE; parent = parent.getParentNode())
		{
			NamedNodeMap pattrs = parent.getAttributes();
			for (int i = 0; i < pattrs.getLength(); i++)
			{
				Attr a = (Attr)pattrs.item(i);
				String ns = a.getNamespaceURI();
				if ("http://www.w3.org/XML/1998/namespace".equals(ns))
				{
					if (null == attrs.getNamedItemNS(ns, a.getLocalName()))
					{
						// A new attribute owned by elem's document is created instead of reusing
						// a, because an Attr can belong to only one element.
						Attr n = elem.getOwnerDocument().createAttributeNS(ns, a.getNodeName());
						n.setNodeValue(a.getNodeValue());
						attrs.setNamedItemNS(n);
					}
				}
			}
		}
	}

	public static Node importNode(Document owner, Node imp, boolean deep)
	{                                   
		try
		{
			// A DOMException from importNode is logged as fatal and rethrown unchanged, so callers
			// still see the failure.
			return owner.importNode(imp, deep);
		}
		catch (DOMException ex)
		{
			log.fatalT("It seems that the currently loaded DOM implementation has a bug in " +
					"importNode. This is a known problem for instance in older version of " +
					"Xerces-1. Version 1.4.3 seems to work fine.");
			throw ex;
		}			
	}
	
   private static String dump(String s)
   {
      String res = "";
      for (int i = 0; i < s.length(); i++)
      {
         int x = ((int)s.charAt(i)) & 0xffff;
         if (x == '\\')
            res = res + "\\\\";
         else if ((x <= 127) && (x >= 32))
            res = res + s.charAt(i);
         else
            res = res + "\\u" + Integer.toHexString(x);
      }
      return res;
   }

	private static void setNsDeclOnContainer(Element e, String name, String value)
	{
		// The declaration goes on the document element so the prefix is in scope for the whole
		// document. e also gets its own copy unless it is that root, so the prefix stays declared
		// on e wherever it is placed later. With no root yet, only e gets it.
		Element container = e.getOwnerDocument().getDocumentElement();
		if (container != null)
			container.setAttributeNS("http://www.w3.org/2000/xmlns/", name, value);

		if (container != e)
			e.setAttributeNS("http://www.w3.org/2000/xmlns/", name, value);
	}

	/**
	 * A missing class is turned into NoClassDefFoundError, an unchecked error, so this can be
	 * called from a static field initializer.
	 */
	static Class classForName(String className)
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
	
	static Class domElementClass;


}
