package com.torberel.wcm.util.xml;

import com.sap.tc.logging.Location;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Attr;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

/**
 * This is a simple DOM serializer whose only purpose is to
 * translate DOM nodes into their string representation.
 * No good support for special XML features like character references is 
 * provided, other than escaping the reserved characters '<', '>', '&amp;', and '"'.
 * If the input values are invalid (most notably, <code>null</code> values
 * in places where no null values are allowed), funny outputs that don't represent
 * a valid XML document might be generated.
 */

public final class SimpleSerializer

{

	private static final Location log = Location.getLocation(SimpleSerializer.class);
	public static final String NS_XML = "http://www.w3.org/XML/1998/namespace";
	public static final String NS_XMLNS = "http://www.w3.org/2000/xmlns/";
	
	private String indent;
	private final int nesting;
	private final Writer writer;
	private final NamespaceMap map;
	private boolean nsProcessing = true;
	private boolean optimizeNSDeclarations;
	private Element openElement;
	
	/**
	 * Serializes a DOM document and returns the result as a String.
	 * @param doc the document to be serialized.
	 * @param indent if true, the output will be indented (non-mixed content areas only).
	 * @return the serialized document.
	*/
	
	public static String toString(Document doc, boolean indent){
		return toString(doc, indent, true);
	}
	
	/**
	 * Serializes a DOM document and returns the result as a String.
	 * @param doc the document to be serialized.
	 * @param indent if true, the output will be indented (non-mixed content areas only).
	 * @param doNsProcessing if true, namespace declarations will be extended to all namespace prefixes used in the document.
	 * This means that at least one namespace declaration will be written for any element (and every of its children) which
	 * has a namespace, even if no namespace declaration was initially present (for example, if element was inserted dynamically).
	 * @return the serialized document.
	*/
	
	public static String toString(Document doc, boolean indent, boolean doNsProcessing){
		try {
			StringWriter sw = new StringWriter();
			write(sw, doc, indent, doNsProcessing);
			return sw.getBuffer().toString();
		}
		catch (IOException ex){
			// StringWriter does not fail on I/O, so this catches the invalid-character errors from
			// escape.
			log.errorT("toString(80)", ex.toString());
			return "";
		}
	}

	/**
	 * Serializes a DOM node and returns the result as a String (namespace processing is enabled).
	 * For serialization of an attribute, use {@link Element#setAttributeNode}.
	 * @param n the node to be serialized.
	 * @param indent if true, the output will be indented (non-mixed content areas only).
	 * @return the serialized element.
	 * @throws IllegalArgumentException if <code>n</code> is a DOM attribute node.
	*/
	
	public static String toString(Node n, boolean indent) throws IllegalArgumentException {
		// An attribute node would otherwise fall into the unsupported-type branch and produce no
		// output.
		if (Node.ATTRIBUTE_NODE == n.getNodeType())
			throw new IllegalArgumentException("node is an attribute node");
		try {
			StringWriter sw = new StringWriter();
			write(sw, n, indent, true);
			return sw.getBuffer().toString();
		}
		catch (IOException ex){
			log.errorT("toString(104)", ex.toString());
			return "";
		}
	}
	
	/**
	 * Serializes a DOM node into the given Writer.
	 * @param writer the Writer to write the serialized XML to.
	 * @param node the node to be serialized.
	 * @param indent if true, the output will be indented (non-mixed content areas only).
	 * @param doNsProcessing if true, namespace declarations will be extended to all namespace prefixes used in the document.
	 * This means that at least one namespace declaration will be written for any element (and every of its children) which
	 * has a namespace, even if no namespace declaration was initially present (for example, if element was inserted dynamically).
	*/
	private static void write(Writer writer, Node node, boolean indent, boolean doNsProcessing) throws IOException {
		// Two spaces per nesting level.
		SimpleSerializer ser = new SimpleSerializer(writer, indent ? "  " : null);
		ser.setNsAware(doNsProcessing);
		ser.serialize(node);
	}
	
	public void setNsAware(boolean nsAware) {
		this.nsProcessing = nsAware;
	}
	
	public void setOptimizeNSDeclarations(boolean doOptimize) {
		this.optimizeNSDeclarations = doOptimize;
		
	}
	
	/**
	 * Creates a simple XML Serializer.
	 * @param writer the Writer to write the serialized XML to.
	 * @param indent the indentation string to be used, or <code>null</code> if no indentation is desired.
	 */
	
	public SimpleSerializer(Writer writer, String indent){
		// The root scope binds no default namespace and fixes the reserved xml and xmlns prefixes,
		// so these are never declared.
		map = new NamespaceMap(this, null);
		map.put("", "");
		map.put("xml", NS_XML);
		map.put("xmlns", NS_XMLNS);
		this.indent = indent;
		this.writer = writer;
		nesting = 0;
	}

	private SimpleSerializer(Writer writer, String indent, int nesting, NamespaceMap map){
		this.indent = indent;
		this.writer = writer;
		this.map = map;
		this.nesting = nesting;
	}
	
	/**
	 * Starts an XML element that might contain content DOM nodes.
	 * This method is intended for usage as an alternative to the 
	 * {@link #serialize(Node)} method, allowing the serialization of XML fragments 
	 * by successive calls to {@link #openElement(Element)} / {@link #serialize(Node)} / {@link #closeElement()},
	 * or if nesting is required, by further calls of {@link #openElement(Element)} /  etc.
	 * The namespace resolution in the serializer is performed after the same rules as DOM namespaces
	 * (so no <code>xmlns</code> declarations need to present in the <code>element</code> DOM node for serialization).
	 * @param element the DOM element to be serialized as the start tag
	 * @see	#setNsAware(boolean)
	 * @return	an intialized <code>SimpleSerializer</code> for the <code>element</code>'s content
	 * which should be used afterwards for calling {@link #serialize(Node)} , etc.
	 * @throws	java.io.IOException	if the I/O operation fails
	 */
	
	public SimpleSerializer openElement(Element element) throws IOException {
		// The element is kept on this instance, so closeElement must be called here and not on the
		// returned content serializer.
		openElement = element;
		NamespaceMap map = startElement(element, nesting, false, this.map);
		SimpleSerializer s = new SimpleSerializer(writer, indent, nesting + 1, map);
		s.setNsAware(nsProcessing);
		s.setOptimizeNSDeclarations(this.optimizeNSDeclarations);
		return s;
	}
	
	/**
	 * Ends the XML element opened with {@link #openElement(Element)}.
	 */
	
	public void closeElement() throws IOException {
		endElement(openElement, nesting);
		openElement = null;
	}
	
	
	/**
	 * Writes indentation whitespace.
	 */
	private void indent(int level) throws IOException {
		if (indent == null)
			return;
		for (int i = 0; i < level; i++)
			writer.write(indent);
	}
	
	/**
	 * Writes a newline.
	 */
	private void newline() throws IOException {
		if (indent != null)
			writer.write("\n");
	}
	
	/**
	 * Serializes a node.
	 */
	private void ser(Node n, int level, NamespaceMap map) throws IOException {
		switch (n.getNodeType()){
			case Node.ELEMENT_NODE:
				serElement((Element)n, level + 1, map);
				break;
			case Node.PROCESSING_INSTRUCTION_NODE:
				serPI((ProcessingInstruction)n, level + 1);
				break;
			case Node.COMMENT_NODE:
				serComment((Comment)n, level + 1);
				break;
			case Node.TEXT_NODE:
			case Node.CDATA_SECTION_NODE:
				serText((Text)n, level + 1, false);
				break;
			case Node.DOCUMENT_NODE:
				// Level -1 becomes 0 inside ser, so top-level nodes of a document are not
				// indented.
				for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
					ser(c, -1, map);
				break;
			case Node.DOCUMENT_TYPE_NODE:
				serDocumentType((DocumentType)n);
				break;
			default:
				log.debugT("ser(284)", "unsupported node type " + n.getNodeType());
				break;
		}
	}

	private String getPrefixFromNsDecl(Attr a){
		String ns = a.getNamespaceURI();
		if (ns == null)
			ns = "";
		// Declarations are recognized both in the xmlns namespace and with no namespace, so DOMs
		// built without namespace awareness are covered too.
		if (!ns.equals(NS_XMLNS) && !ns.equals(""))
			return null;
		String name = a.getName();
		if (name.startsWith("xmlns:"))
			return name.substring("xmlns:".length());
		else if (name.equals("xmlns"))
			return "";
		else
			return null;
	}
	
	private boolean strequals(String a, String b){
		if (a == null)
			return (a == b);
		return a.equals(b);
	}
	
	private NamespaceMap startElement(Element n, int level, boolean recurse, NamespaceMap parentMap) throws IOException {
		NamespaceMap map = parentMap; // namespace map valid for this element, with possible extensions for ns declarations
		Map localDecls = null; // map: prefix -> ns URI, to be declared for this element 
		Set knownNSAttributes = null; // set of inherited zombie attributes
		NamedNodeMap attrs = n.getAttributes();
		if (nsProcessing) {
			// pass 1: update map to reflect new ns declarations
			int i;
			for (i = 0; i < attrs.getLength(); ++i){
				Attr a = (Attr) attrs.item(i);
				String prefix = getPrefixFromNsDecl(a);
				if (prefix != null) {
					String nsUri = a.getNodeValue();
					if (!nsUri.equals(map.get(prefix))) {
						// Copy on write: the first change for this element creates a child map
						// chained to the parent, so the parent's scope stays unchanged for
						// siblings.
						if (map == parentMap)
							map = new NamespaceMap(this, parentMap);
						map.put(prefix, nsUri);
					}
					else if (optimizeNSDeclarations) {
						if (knownNSAttributes == null)
							knownNSAttributes = new HashSet();
						knownNSAttributes.add(a);
					}
				}
			}
			// pass 2: check ns of this element and declare if necessary
			String ns = n.getNamespaceURI();
			if (ns == null)
				ns = "";
			String pr = n.getPrefix();
			if (pr == null)
				pr = "";
			// map.get returns null for an unbound prefix, so this check stays null-safe. The root
			// binding of "" to "" means an unqualified element needs no declaration unless a
			// default namespace is in scope.
			if (!strequals(ns, map.get(pr))) {
				if (localDecls == null)
					localDecls = new HashMap();
				localDecls.put(pr, ns);
				if (map == parentMap)
					map = new NamespaceMap(this, parentMap);
				map.put(pr, ns);
			}
			// pass 3: check ns of attributes and declare
			for (i = 0; i < attrs.getLength(); ++i){
				Attr a = (Attr) attrs.item(i);
				String ans = a.getNamespaceURI();
				if (ans == null)
					ans = "";
				String apr = a.getPrefix();
				String inherited = map.get(apr);
				// Unqualified attributes and namespace declarations themselves never cause a new
				// declaration.
				if (!ans.equals("") && apr != null && !apr.equals("") && !strequals(ans, inherited) && !strequals(ans, NS_XMLNS)) {
					if (localDecls == null)
						localDecls = new HashMap();
					localDecls.put(apr, ans);
					if (map == parentMap)
						map = new NamespaceMap(this, parentMap);
					map.put(apr, ans);
				}
			}
		}
		Node firstChild = recurse ? n.getFirstChild() : null;
		String displayname = n.getNodeName();
		indent(level);
		// Layout: no children gives "<x/>". A single text child stays inline. A single empty
		// element child stays inline. Anything else puts each child on its own line one level
		// deeper.
		if (recurse && firstChild == null){
			writer.write("<"+displayname);
			serAttributes(attrs, localDecls, knownNSAttributes);
			writer.write("/>");
		}
		else if (recurse && firstChild.getNodeType() == Node.TEXT_NODE && firstChild.getNextSibling() == null) { // simple content
			writer.write("<"+displayname);
			serAttributes(attrs, localDecls, knownNSAttributes);
			writer.write(">");
			serText((Text)firstChild, level, true);
			writer.write("</"+displayname+">");
		}
		else if (recurse && firstChild.getNodeType() == Node.ELEMENT_NODE && firstChild.getNextSibling() == null && !firstChild.hasChildNodes()) { // empty child
			writer.write("<"+displayname);
			serAttributes(attrs, localDecls, knownNSAttributes);
			writer.write(">");
			String oldindent = indent;
			// Clearing the field suppresses both indentation and newline for the inline child. It
			// is restored right after.
			indent = null; // supress indentation
			serElement((Element)firstChild, level, map);
			indent = oldindent;
			writer.write("</"+displayname+">");			
		}
		else if (recurse) {
			writer.write("<"+displayname);
			serAttributes(attrs, localDecls, knownNSAttributes);
			writer.write(">");
			newline();
			for (Node c = n.getFirstChild(); recurse && c != null; c = c.getNextSibling())
				ser(c, level, map);
			indent(level);
			writer.write("</"+displayname+">");
		}
		else { // start tag only, content and end tag are written separately
			writer.write("<"+displayname);
			serAttributes(attrs, localDecls, knownNSAttributes);
			writer.write(">");
		}
		newline();
		return map;
	}
	
	/**
	 * Writes an end-tag for an element.
	 */

	private void endElement(Element n, int level) throws IOException {
		String displayname = n.getNodeName();
		indent(level);
		writer.write("</"+displayname+">");
		newline();
	}
	
	/**
	 * Writes an element.
	 */

	private void serElement(Element n, int level, NamespaceMap parentMap) throws IOException {
		startElement(n, level, true, parentMap);
	}
	
	/**
	 * Writes a document type reference.
	 */

	private void serDocumentType(DocumentType dt) throws IOException {
		Element docElement = dt.getOwnerDocument().getDocumentElement();
		// Without a system id no DOCTYPE is written. The name comes from the document element's
		// qualified name.
		if (dt.getPublicId() != null && dt.getSystemId() != null)
			writer.write("<!DOCTYPE "+docElement.getNodeName()+" PUBLIC \""+dt.getPublicId()+"\" \""+dt.getSystemId()+"\">");
		else if (dt.getSystemId() != null)
			writer.write("<!DOCTYPE "+docElement.getNodeName()+" SYSTEM \""+dt.getSystemId()+"\">");
		else
			newline();
	}
	
	/**
	 * Writes a processing instruction.
	 */

	private void serPI(ProcessingInstruction p, int level) throws IOException {
		indent(level);
		writer.write("<?"+p.getTarget()+" "+p.getNodeValue()+"?>");
		newline();
	}

	/**
	 * Writes a comment (must not contain "--" sequences).
	 */

	private void serComment(Comment c, int level) throws IOException {
		indent(level);
		// Comment data is written unescaped.
		writer.write("<!-- "+c.getData()+"-->");
		newline();
	}
	
	/**
	 * Writes a text node.
	 */
	
	private void serText(Text t, int level, boolean noIndent) throws IOException {
		if (!noIndent) indent(level);
		// Quotes stay unescaped in text. CDATA sections are written as escaped text, not as CDATA.
		writer.write(escape(t.getNodeValue(), false));
		if (!noIndent) newline();
	}
	
	/**
	 * Returns an escaped representation of the input string.
	 * Escapes the following chracters as follows (using the corresponding reserved XML entities):
	 * '&lt;' (-&gt; "&amp;lt;"), '&gt;' (-&gt; "&amp;gt;"), '&' (-&gt; "&amp;amp;"), and optionally '"' (-&gt; "&amp;quot;").
	 * @param s the input string. If <code>null</code>, an empty string is returned.
	 * @param escapeQuoteChar if true, the quote character ('"') will be escaped as "&amp;quot;".
	 * Should always be set to true for its use as a general escaping method, with the exception of escaping of text node values.
	 * @return the escaped representation of the input string.
	 */

	public static String escape(String s, boolean escapeQuoteChar) throws IOException {
		if (s == null)
			return "";
		int len = s.length();
		StringBuffer result = null; // remains unset if there is nothing to escape
		for (int i = 0; i < len; ++i){
			boolean skipOne = false;
			char c = s.charAt(i);
			String replaceBy = null;
			if (c =='&')
				replaceBy = "&amp;";
			else if (c =='<')
				replaceBy = "&lt;";
			else if (c =='>')
				replaceBy = "&gt;";
			else if (c =='"' && escapeQuoteChar)
				replaceBy = "&quot;";
			else {	
				// Characters below 32 other than newline, tab and carriage return make the whole
				// call fail; through the static toString methods this ends in an empty string.
				boolean isNonControl = (c >= 32 || c == '\n' || c == '\t' || c=='\r');
				if (!isNonControl) 	// see section 4.1 of XML spec
					throw new IOException("invalid XML character");
		         if (c >= '\uD800' && c <= '\uDBFF') // check to see if its a high surrogate
		         {
		             // get the next character 
		             if ((i+1) < len)
		             {
		                char c2 = s.charAt((i+1));
		                if (c2 >= '\uDC00' && c2 <= '\uDFFF')
		                {
		                   // this is the trail surrogate; the pair is written as a single character reference
		                   skipOne = true;
		                   int uc = 0x010000 + ((c-'\uD800') * 0x0400) + ((int)(c2-'\uDC00'));
								 replaceBy = "&#" + uc + ";";
		             	}
	             	}
		            // A high surrogate at the end of the string, or one not followed by a trail
		            // surrogate, is rejected.
		            if (replaceBy == null)	
		         		throw new IOException("invalid Unicode character sequence");
		         }
		         else {
					// Every other non-ASCII character becomes a decimal reference, for example 'é'
					// (233) becomes "&#233;", so the output stays pure ASCII.
					boolean isAscii = (c <= 127);
					if (!isAscii) 	// write character reference for ASCII extended codepage limitations
						replaceBy = "&#" + (int)c + ";";
		         }
			}
			// The buffer is created only at the first character that needs replacing, and the
			// unchanged prefix is copied in then. If nothing needs escaping, the input string
			// itself is returned.
			if (replaceBy != null && result == null){
				result = new StringBuffer(len * 2);
				if (i != 0) 
					result.append(s.substring(0, i)); // append all the other chars that were already read through the loop
			}
			if (result != null) {
				if (replaceBy != null)
					result.append(replaceBy);
				else
					result.append(c);
			}
			// Steps past the trail surrogate already folded into the reference above, so it is not
			// handled again as a character of its own.
			if (skipOne) // need to increment here for correct skipping.
				i++;
		}
		return result == null ? s : result.toString();
	}
	
	
	/**
	 * Writes attributes and namespace declarations of an element.
	 * @param attrs the attributes of the DOM element.
	 * @param localDecls the namespace declarations (prefix -> ns URI) to be written, or <code>null</code>.
	 * @param knownNSAttributes the attributes to be omitted, or <code>null</code>.
	 */
	
	private void serAttributes(NamedNodeMap attrs, Map localDecls, Set knownNSAttributes) throws IOException {
		// write regular attributes
		for (int i = 0; i < attrs.getLength(); ++i){
			Attr a = (Attr) attrs.item(i);
			if (knownNSAttributes != null && knownNSAttributes.contains(a))
				continue;
			String displayname = a.getNodeName();
			writer.write(" "+displayname+"=\""+escape(a.getNodeValue(), true)+"\"");
		}
		// add new ns declarations
		if (localDecls != null){
			// Declarations come out in HashMap iteration order, which is unspecified.
			Iterator it = localDecls.keySet().iterator();
			while (it.hasNext()){
				String prefix = (String)it.next();
				String value = (String)localDecls.get(prefix);
				if (value == null)
					value = "";
				// An empty or null prefix is written as a default namespace declaration.
				if (prefix == null || prefix.equals(""))
					writer.write(" xmlns=\""+escape(value, true)+"\"");
				else
					writer.write(" xmlns:"+prefix+"=\""+escape(value, true)+"\"");
			}
		}
	}

	/**
	 * Serializes a Node into its string representation and write it into the Writer instance that was passed to the constructor and cannot be queried afterwards. There are constraints to the input, namely no attribute nodes can be serialized with this method, for serialization of attributes, use {@link Element#setAttributeNode}.
	 * @param	n	node to be serialized (must not be an attribute node)
	 * @throws	java.io.IOException	if some I/O operation failed
	 */
	
	public void serialize(Node n) throws IOException {
		// ser adds one level, so a root serializer writes at level 0 and one from openElement
		// writes one level deeper than the start tag.
		ser(n, nesting - 1, map);
		writer.flush();
	}

	
	static private class NamespaceMap extends HashMap {

		private NamespaceMap parent;
		private final SimpleSerializer serializer;
		
		public NamespaceMap(SimpleSerializer serializer, NamespaceMap parent) {
			this.serializer = serializer;
			this.parent = parent;
		}
		
		/**
		 * This overloads HashMap.get(Object), so lookup through the parents applies only to calls
		 * with a String on a NamespaceMap reference. The nearest scope wins, and an empty-string
		 * binding shadows the parent's.
		 */
		public String get(String prefix) {
			String result = (String)super.get(prefix);
			if (result != null)
				return result;
			if (parent == null)
				return null;
			return parent.get(prefix);
		}
		
	}

}
