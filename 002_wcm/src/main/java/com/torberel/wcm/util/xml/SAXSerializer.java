/*
 * Serializes SAX events back into XML text on a Writer. A start tag is left open after its
 * attributes until the next event decides whether it ends with ">" or, if endElement follows
 * directly, with "/>". The level counter and the wasText flag drive optional indentation: newlines
 * and indents are written only between markup, never directly after character data, so text
 * content keeps its whitespace. A chain of NamespaceMap objects, one pushed per startElement and
 * popped per endElement, tracks which prefixes are bound, and xmlns declarations are added for
 * element and attribute namespaces not already in scope. Escaping writes ASCII as is and every
 * other character as a decimal character reference.
 */
package com.torberel.wcm.util.xml;

import com.sap.tc.logging.Location;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public final class SAXSerializer implements ContentHandler {
	private static final Location log = Location.getLocation(SAXSerializer.class);
	
	public static final String NS_XML = "http://www.w3.org/XML/1998/namespace";
	public static final String NS_XMLNS = "http://www.w3.org/2000/xmlns/";

	/**
	 * Creates a serializer that writes its output to a given Writer.
	 */
	public static SAXSerializer getInstance(Writer writer, boolean indent) {
		return new SAXSerializer(writer, indent ? "  " : null);
	}

	/**
	 * Creates a serializer that writes its output to a given OutputStream.
	 */
	public static SAXSerializer getInstance(OutputStream out,
			String encoding, boolean indent)
			throws UnsupportedEncodingException
	{
		// Output is buffered, so it reaches the stream only when the serializer flushes in
		// endDocument or the caller flushes the writer.
		final Writer writer = new BufferedWriter (
			new OutputStreamWriter(out, encoding)
			);
		return getInstance(writer, indent);
	}
	
	// prefix -> namespace mappings of one element, falling back to the parent element's mappings
	private static class NamespaceMap extends HashMap {
		/**
		 * The root of every chain binds the empty prefix to no namespace and the xml and xmlns
		 * prefixes to their fixed URIs.
		 */
		public final static NamespaceMap DEFAULT = new NamespaceMap(null);
		static {
			DEFAULT.put("", "");
			DEFAULT.put("xml", NS_XML);
			DEFAULT.put("xmlns", NS_XMLNS);
		}
		
		private final NamespaceMap parent;
		/**
		 * Holds this level's own entries rather than the inherited HashMap storage. It starts as
		 * the shared empty map and is replaced by a new HashMap on the first put, so levels that
		 * declare nothing allocate nothing.
		 */
		private Map map;
		
		public NamespaceMap(NamespaceMap parent) {
			this.parent = parent;
			map = Collections.EMPTY_MAP;
		}
		
		public NamespaceMap getParent() {
			return parent; 
		}
		
		public String get(String prefix) {
			String result = (String)map.get(prefix);
			if (result != null)
				return result;
			if (parent == null)
				return null;
			return parent.get(prefix);
		}
		
		/**
		 * A binding at the nearest level decides the answer. If this level maps the prefix to
		 * another namespace, the result is false even when a parent holds the mapping asked for.
		 */
		public boolean containsMapping(String prefix, String namespace) {
			String existing = (String)map.get(prefix);
			if (existing != null)
				return existing.equals(namespace);
			if (parent != null)
				return parent.containsMapping(prefix, namespace);
			return false;
		}
		
		public String put(String prefix, String namespace) {
			if (map.isEmpty())
				map = new HashMap();
			return (String)map.put(prefix, namespace);
		}
	}
	
	// wraps a Writer and turns IOExceptions into SAXExceptions
	private static class SAXWriter {
		public static SAXWriter getInstance(Writer writer) {
			return new SAXWriter(writer);
		}
		
		private final Writer writer;
		
		private SAXWriter(Writer writer) {
			this.writer = writer;
		}
		
		public void write(String s) throws SAXException {
			try {
				writer.write(s);
			}
			catch (IOException ex) {
				throw new SAXException(ex);
			}
		}
		
		public void write(char c) throws SAXException {
			try {
				writer.write(c);
			}
			catch (IOException ex) {
				throw new SAXException(ex);
			}
		}
		
		public void write(int i) throws SAXException {
			try {
				writer.write(i);
			}
			catch (IOException ex) {
				throw new SAXException(ex);
			}
		}
		
		public void flush() throws SAXException {
			try {
				writer.flush();
			}
			catch (IOException ex) {
				throw new SAXException(ex);
			}
		}
		
	}
	
	private final boolean nsProcessing = true; 
	private final SAXWriter writer;
	private final String indent;

	private NamespaceMap map;
	/**
	 * Starts at -1 so the root element gets depth 0: no indent and, by the level check in
	 * startElement, no leading newline.
	 */
	private int level;
	/**
	 * elementOpen means a start tag has been written without its closing ">". wasText means the
	 * last thing written in the current element was character data.
	 */
	private boolean elementOpen, wasText;
	
	private SAXSerializer() {
		this.writer = null;
		this.indent = null;
	}
	
	private SAXSerializer(Writer writer, String indent) {
		this(writer, indent, NamespaceMap.DEFAULT);
	}
	
	private SAXSerializer(Writer writer, String indent, NamespaceMap map) {
		this.writer = SAXWriter.getInstance(writer);
		this.indent = indent;
		this.map = map;
		this.level = -1;
		this.elementOpen = false;
	}
	
	public void startPrefixMapping(String prefix, String namespace) throws SAXException {
		if (log.beDebug())
			log.debugT("startPrefixMapping(235)", "start prefix mapping " + prefix + " -> " + namespace);
	}
	
	public void endPrefixMapping(String prefix) throws SAXException {
		if (log.beDebug())
			log.debugT("endPrefixMapping(242)", "end prefix mapping " + prefix);
	}

	public void startDocument() throws SAXException {
		// nothing to do
	}
	
	public void endDocument() throws SAXException {
		writer.flush();
	}
	
	public void startElement(String namespace, String localname,
			String qname, Attributes attributes) throws SAXException
	{
		if (elementOpen) {
			// A pending parent start tag is closed with ">" because it now has content.
			closeElement(false);
			newline();
		} else if ((level >= 0) && !wasText) {
			newline();
		}
		// Pushed here and popped in endElement, so bindings declared on this element apply only to
		// it and its descendants.
		map = new NamespaceMap(map);
		HashMap localDecls = null;
		if (nsProcessing) {
			// The first pass registers the declarations the element carries itself, so the checks
			// below see them and add no duplicate declaration.
			for (int i = 0, n = attributes.getLength(); i < n; i++) {
				String prefix = getPrefixFromNsDecl(attributes, i);
				if (prefix != null) {
					String nsUri = attributes.getValue(i);
					if (!map.containsMapping(prefix, nsUri)) {
						// registered only, the declaration attribute itself is written as is
						map.put(prefix, nsUri);
					}
				}
			}

			if (namespace == null)
				namespace = "";
			String pr = getPrefix(qname);
			// For example, qname "a:item" in namespace "urn:x" with "a" unbound looks up null. So
			// xmlns:a="urn:x" is added to the output and registered for descendants.
			if (!strequals(namespace, map.get(pr))) {
				if (localDecls == null)
					localDecls = new HashMap();
				localDecls.put(pr, namespace);
				map.put(pr, namespace);
			}
			for (int i = 0, n = attributes.getLength(); i < n; i++) {
				String ans = attributes.getURI(i);
				if (ans == null)
					ans = "";
				String apr = getPrefix(attributes.getQName(i));
				String inherited = map.get(apr);
				// Attributes in no namespace, and declaration attributes in the xmlns namespace,
				// need no added declaration.
				if (!("".equals(ans))
						&& !strequals(ans, inherited)
						&& !strequals(ans, NS_XMLNS)) {
					if (localDecls == null)
						localDecls = new HashMap();
					localDecls.put(apr, ans);
					map.put(apr, ans);
				}
			}
		}
		String displayname = getQName(localname, qname);
			

		// Depth is raised before indenting so the tag is indented by its own level.
		level ++;
		indent();
		writer.write("<");
		writer.write(displayname);		
		serAttributes(attributes, localDecls);
		elementOpen = true;
	}
	
	public void endElement(String namespace, String localname, String qname) 
		throws SAXException
	{
		if (elementOpen) {
			// No content arrived, so the element is written in the empty-element form.
			closeElement(true);
		} else {
			// After text, the end tag follows directly so the text is not padded with whitespace.
			if (!wasText) {
				newline();
				indent();
			}
			String displayname = getQName(localname, qname);
			writer.write("</");
			writer.write(displayname);
			writer.write(">");
		}
		wasText = false;
		level --;
		// Restores the parent's bindings.
		map = map.getParent();
	}

	public void characters(char[] chars, int offset, int length)
	throws SAXException
	{
		if (elementOpen)
			closeElement(false);
		wasText = true;
		// Quotes are escaped only in attribute values, not in text.
		writeChars(chars, offset, length, false);
	}
	
	public void ignorableWhitespace(char[] chars, int start, int length)
			throws SAXException
	{
		// ignorable whitespace is dropped
	}
	
	public void processingInstruction(String target, String data) 
		throws SAXException
	{
		if (elementOpen)
			closeElement(false);
		// Target and data are written without escaping, and the instruction ends on its own line.
		indent();
		writer.write("<?");
		writer.write(target);
		writer.write(" ");
		writer.write(data);
		writer.write("?>");
		wasText = false;
		newline();
	}
	

	public void setDocumentLocator(Locator locator) {
		// nothing special to do about locator
	}

	public void skippedEntity(String name) throws SAXException {
	}

	private void indent() throws SAXException {
		if (indent != null) {
			// With indent "  " and level 2, four spaces are written.
			for (int i = 0; i < level; i++)
				writer.write(indent);
		}
	}

	private void newline() throws SAXException {
		if (indent != null) {
			writer.write("\n");
		}
	}
	
	/**
	 * @param attributes A list of attributes
	 * @param index Index in list of attributes
	 * @return null if it is no namespace decl attribute, otherwise return the
	 * prefix that has to refer to the namespace indicated by the attribute
	 * value. The caller can use it to register the mapping.
	 */
	private String getPrefixFromNsDecl(Attributes attributes, int index) {
		// A declaration attribute may carry the xmlns namespace or none; any other namespace rules
		// it out.
		String ns = attributes.getURI(index);
		if (ns == null)
			return null;
		if ((!NS_XMLNS.equals(ns)) && (!"".equals(ns)))
			return null;
		String qname = attributes.getQName(index);
		// "xmlns:p" yields "p", and a bare "xmlns" yields "" for the default namespace.
		if (qname.startsWith("xmlns:"))
			return qname.substring("xmlns:".length());
		else if (qname.equals("xmlns"))
			return "";
		return null;
	}

	/**
	 * Returns true if <code>a</code> and <code>b</code> are both <code>null</code>
	 * or the equals method returns <code>true</code>.
	 */
	private boolean strequals(String a, String b) {
		if (a == null)
			return a == b;
		return a.equals(b);
	}
	
	private void serAttributes(Attributes attrs, HashMap localDecls) throws SAXException {
		// Attributes, including any xmlns attributes passed in, are written as given, before the
		// added declarations.
		for (int i = 0, n = attrs.getLength(); i < n; i ++) {
			String qname = attrs.getQName(i);
			writer.write(" ");
			writer.write(qname);
			writer.write("=\"");
			writer.write(escape(attrs.getValue(i), true));
			writer.write("\"");
		}
		if (localDecls != null) {
			// Declarations come out in HashMap iteration order, so their order is not fixed.
			for (Iterator it = localDecls.keySet().iterator(); it.hasNext(); ) {
				String prefix = (String)it.next();
				String value = (String)localDecls.get(prefix);
				if (value == null)
					value = "";
				// A null or empty prefix is written as a default namespace declaration.
				if ((prefix == null) || prefix.equals("")) {
					writer.write(" xmlns=\"");
					writer.write(escape(value, true));
					writer.write("\"");
				}
				else {
					writer.write(" xmlns:");
					writer.write(prefix);
					writer.write("=\"");
					writer.write(escape(value, true));
					writer.write("\"");
				}
			}
		}
	}
	
	private void closeElement(boolean empty) throws SAXException {
		if (empty)
			writer.write("/>");
		else
			writer.write(">");
		elementOpen = false;
	}
	
	private String getQName(String localname, String qname) {
		// The qualified name is preferred; the local name is used only when no qname is given.
		return (qname != null) ? qname : localname;
	}
	
	private String getPrefix(String qname) {
		if (qname != null) {
			// "a:b" gives "a"; null or a name without a colon gives "".
			int index = qname.indexOf(':');
			if (index >= 0)
				return qname.substring(0, index);
		}
		return "";
	}
	
	// assumes the range is valid, we don't check that here
	private void writeChars(char[] buffer, int offset, int length, boolean escapeQuoteChar)
	throws SAXException {
		// ASCII is written as is and other characters as decimal references, for example 0xE9 as
		// &#233;, so the output doesn't depend on the Writer's encoding. Control characters other
		// than tab, LF and CR are rejected.
		if ((buffer == null) || (length <= 0))
			return;
		int max = offset + length;
		// The loop runs from offset up to offset + length; a surrogate pair consumes two
		// positions.
		for (int i = offset; i < max; i++) {
			char c = buffer[i];
			boolean skipOne = false;
			if (c == '&')
				writer.write("&amp;");
			else if (c == '<')
				writer.write("&lt;");
			else if (c == '>')
				writer.write("&gt;");
			else if ((c == '\"') && escapeQuoteChar)
				writer.write("&quot;");
			else if ((c < 0x20) && (c != 0x9) && (c != 0xA) && (c != 0xD))
				throw new SAXException("invalid XML character");
			else if ((c >= 0xD800) && (c <= 0xDBFF)) {
				// A high surrogate must be followed by a low one. The pair D83D DE00 gives (0x3D *
				// 0x400) + 0x200 + 0x10000 = 128512, written as &#128512;.
				if ((i + 1 < max)) {
					char c2 = buffer[i + 1];
					skipOne = true;
					if ((c2 < 0xDC00) || (c2 > 0xDFFF))
						throw new SAXException("invalid Unicode character sequence");
					// combine the surrogate pair into one code point
					int uc = ((((int)c) - 0xD800) * 0x400) + (((int)c2) - 0xDC00) + 0x10000;
					writer.write("&#");
					writer.write(Integer.toString(uc));
					writer.write(";");
				}
				else
					throw new SAXException("invalid Unicode character sequence");
			}
			else if ((c >= 0x0000) && (c <= 0x007F))
				writer.write(c);
			else
				writer.write("&#"  + Integer.toString(c) + ";");
			// Steps past the low surrogate that was already consumed.
			if (skipOne)
				i += 1;
		}
	}

	/**
	 * @throws SAXException if the given string is not valid XML
	 */		
	public static String escape(String s, boolean escapeQuoteChar) throws SAXException {
		// null becomes "".
		if (s == null)
			return "";
		int len = s.length();
		// The buffer is created only at the first character that needs replacing, so unchanged
		// strings are returned as the same object.
		StringBuffer result = null;
		for (int i = 0; i < len; i++) {
			boolean skipOne = false;
			char c = s.charAt(i);
			String replaceBy = null;
			if (c == '&')
				replaceBy = "&amp;";
			else if (c == '<')
				replaceBy = "&lt;";
			else if (c == '>')
				replaceBy = "&gt;";
			else if ((c == '\"') && escapeQuoteChar)
				replaceBy = "&quot;";
			else if ((c < 0x20) && (c != 0x9) && (c != 0xA) && (c != 0xD))
				throw new SAXException("invalid XML character");
			else if ((c >= 0xD800) && (c <= 0xDBFF)) {
				if ((i + 1 < len)) {
					char c2 = s.charAt(i + 1);
					skipOne = true;
					if ((c2 < 0xDC00) || (c2 > 0xDFFF))
						throw new SAXException("invalid Unicode character sequence");
					// combine the surrogate pair into one code point
					int uc = ((((int)c) - 0xD800) * 0x400) + (((int)c2) - 0xDC00) + 0x10000;
					replaceBy = "&#" + uc + ";";
				}
				else
					throw new SAXException("invalid Unicode character sequence");
			}
			else if ((c >= 0x0000) && (c <= 0x007F)) {
			}
			else
				replaceBy = "&#"  + ((int)c) + ";";
			if (replaceBy != null) {
				if (result == null) {
					result = new StringBuffer(len * 2);
					// Copies the untouched prefix. For "a<b" at i 1, "a" is copied, then "&lt;"
					// and "b" are appended.
					if (i != 0)
						result.append(s.substring(0, i));
				}
			}
			if (result != null) {
				if (replaceBy != null)
					result.append(replaceBy);
				else
					result.append(c);
			}
			if (skipOne)
				i += 1;
		}
		return (result == null) ? s : result.toString();
	}
	

}
