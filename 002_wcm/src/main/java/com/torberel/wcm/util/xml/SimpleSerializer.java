/*
 * Writes a W3C DOM tree as XML text to a Writer. The static toString methods build a serializer
 * over a StringWriter with two-space or no indentation, and turn name and character errors into
 * IllegalArgumentException. ser dispatches on node type, and startElement writes each element. It
 * keeps prefix bindings in a chain of NamespaceMap scopes, so a declaration is written only where
 * an element's or attribute's prefix is not already bound to its URI, then picks a layout and
 * recurses into the children. openElement and closeElement stream output by hand: openElement
 * writes just a start tag and returns a serializer one level deeper that shares the writer and the
 * new scope, and closeElement on the same opener writes the end tag once the child content is
 * done.
 */
package com.torberel.wcm.util.xml;

import com.sap.tc.logging.Location;
import com.torberel.wcm.WcmException;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.w3c.dom.Attr;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

public final class SimpleSerializer {
    
    private static final Location log = Location.getLocation(SimpleSerializer.class);

    /**
     * Bound in every root scope, so the xml and xmlns prefixes never get declarations; NS_XMLNS
     * also marks namespace declaration attributes.
     */
    public final static String NS_XML   = "http://www.w3.org/XML/1998/namespace";
    public final static String NS_XMLNS = "http://www.w3.org/2000/xmlns/";
    /**
     * Namespace processing is on, so element local names are checked with colons rejected, and
     * missing declarations are added.
     */
    public static String toString(Document doc, boolean indent) {
        return toString(doc, indent, true);
    }

    /**
     * With doNsProcessing false, no declarations are added and the whole node name is checked,
     * colons allowed. The IOException caught here comes from escape rejecting a character, and it
     * surfaces as IllegalArgumentException with the same message as a bad name does.
     */
    public static String toString(Document doc, boolean indent, boolean doNsProcessing) {
        try {
            StringWriter sw = new StringWriter();
            write(sw, doc, indent, doNsProcessing);
            return sw.getBuffer().toString();
        }
        catch (IllegalXmlNameException ex) {
            throw new IllegalArgumentException(ex.getMessage());
        }
        catch (IOException ex) {
            log.errorT("toString(80)", ex.toString());
            throw new IllegalArgumentException(ex.getMessage());
        }
    }

    /**
     * Works like the document form with namespace processing on. Node types that ser does not
     * handle produce an empty string.
     */
    public static String toString(Node n, boolean indent) throws IllegalArgumentException {
        if (n.ATTRIBUTE_NODE == n.getNodeType()) {
            throw new IllegalArgumentException("node is an attribute node");
        }
        try {
            StringWriter sw = new StringWriter();
            write(sw, n, indent, true);
            return sw.getBuffer().toString();
        }
        catch (IllegalXmlNameException ex) {
            throw new IllegalArgumentException(ex.getMessage());
        }
        catch (IOException ex) {
            log.errorT("toString(104)", ex.toString());
            throw new IllegalArgumentException(ex.getMessage());
        }
    }

    /**
     * Passing two spaces gives that much indentation per level plus newlines; null writes
     * everything on one line.
     */
    private static void write(Writer writer, Node node, boolean indent, boolean doNsProcessing) 
    throws IOException, IllegalXmlNameException {
        SimpleSerializer ser = new SimpleSerializer(writer, indent ? "  " : null);
        ser.setNsAware(doNsProcessing);
        ser._serialize(node);
    }

    /**
     * A prefix-to-URI scope whose get looks here first and then up the parent chain, returning
     * null only when no scope binds the prefix. A child scope is created only when an element
     * changes a binding, so elements that change nothing share their parent's map.
     */
    private class NamespaceMap extends HashMap {
        private NamespaceMap parent;
        public NamespaceMap(NamespaceMap parent) {
            this.parent = parent;
        }
        public String get(String prefix) {
            String result = (String)super.get(prefix);
            if (result != null) return result;
            if (parent == null) return null;
            return parent.get(prefix);
        }
    }

    private boolean nsProcessing = true;
    /**
     * When set, a declaration attribute that repeats a binding already in scope is left out.
     */
    private boolean optimizeNSDeclarations = false;
    /**
     * When set, new declarations are written ordered by URI and other attributes by qualified
     * name; declaration attributes that change a binding are then written from localDecls rather
     * than in place.
     */
    private boolean sortAttributes = false;
    /**
     * The element whose start tag openElement last wrote; closeElement needs it to write the
     * matching end tag.
     */
    private Element openElement = null;

    public void setNsAware(boolean nsAware) {
        this.nsProcessing = nsAware;
    }

    public void setOptimizeNSDeclarations(boolean doOptimize) {
        this.optimizeNSDeclarations = doOptimize;
    }
    
    public void setSortAttributes(boolean sortAttributes) {
        this.sortAttributes = sortAttributes;
    }
    
    /**
     * startElement sets this to null for the length of mixed or single-child content, which also
     * suppresses newlines.
     */
    private String indent = null;
    private final Writer writer;
    /**
     * openElement returns a serializer with nesting + 1, so the elements it writes indent one
     * level further.
     */
    private final int nesting;
    private final NamespaceMap map;

    /**
     Constructs a serializer
     @param writer output
     @param indent indentation string per level;
     null indent means: no indentation and no newlines
     */
    public SimpleSerializer(Writer writer, String indent) {
        this.indent = indent;
        this.writer = writer;
        this.nesting = 0;
        this.map = new NamespaceMap(null);
        // The empty prefix maps to the empty URI so unqualified top elements need no xmlns="", and
        // xml and xmlns are prebound so they are never declared.
        map.put("", "");
        map.put("xml", NS_XML);
        map.put("xmlns", NS_XMLNS);
    }

    /**
     * Used by openElement; the child shares the writer and the scope map returned by startElement.
     */
    private SimpleSerializer(Writer writer, String indent, int nesting, NamespaceMap map) {
        this.indent = indent;
        this.writer = writer;
        this.map = map;
        this.nesting = nesting;
    }

    /**
     * Passing recurse false makes startElement write only the start tag and a newline, ignoring
     * children. The returned serializer writes the content and must finish before closeElement is
     * called on this one; a second openElement here before closeElement replaces the element that
     * will be closed.
     */
    public SimpleSerializer openElement(Element element) throws IOException {
        try {
            openElement = element;
            NamespaceMap map = startElement(element, nesting, false, this.map);
            SimpleSerializer s = new SimpleSerializer(writer, indent, nesting + 1, map);
            s.setNsAware(nsProcessing);
            s.setOptimizeNSDeclarations(optimizeNSDeclarations);
            s.setSortAttributes(sortAttributes);
            return s;
        }
        catch (IllegalXmlNameException ex) {
            throw new IllegalArgumentException(ex.getMessage());
        }
    }

    /**
     * Writes the end tag at this serializer's nesting, matching the indentation of the start tag.
     */
    public void closeElement() throws IOException {
        endElement(openElement, nesting);
        openElement = null;
    }

    /**
     * A negative level writes nothing, since the loop does not run.
     */
    private void indent(int level) throws IOException {
        if (indent != null) {
            for(int i = 0; i < level; i++) {
                writer.write(indent);
            }
        }
    }

    private void newline() throws IOException {
        if (indent != null) writer.write("\n");
    }

    /**
     * Each node is written one level deeper than the level passed in. Document children all get
     * -1, so top-level nodes sit at level 0 whatever the caller's level. Other node types, such as
     * entity references, are only logged at debug level and produce no output.
     */
    private void ser(Node n, int level, NamespaceMap map) throws IOException, IllegalXmlNameException {
        switch(n.getNodeType()) {
            case Node.PROCESSING_INSTRUCTION_NODE:
                serPI((ProcessingInstruction)n, level + 1);
                break;
            case Node.COMMENT_NODE:
                serComment((Comment)n, level + 1);
                break;
            // CDATA sections are written as escaped plain text, not as CDATA blocks.
            case Node.TEXT_NODE:
            case Node.CDATA_SECTION_NODE:
                serText((Text)n, level + 1, false);
                break;
            case Node.ELEMENT_NODE:
                serElement((Element)n, level + 1, map);
                break;
            case Node.DOCUMENT_NODE:
                for(Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
                    ser(c, -1, map);
                }
                break;
            case Node.DOCUMENT_TYPE_NODE:
                serDocumentType((DocumentType)n);
                break;
            default:
                log.debugT("ser(284)", "unsupported node type " + n.getNodeType());
        }
    }

    /**
     * Returns the prefix a namespace declaration attribute binds, "" for a default xmlns
     * declaration, or null for an ordinary attribute; the attribute must be in the xmlns namespace
     * or in none.
     */
    private String getPrefixFromNsDecl(Attr a) {
        String ns = a.getNamespaceURI();
        if (ns == null) ns = "";
        if (!(ns.equals(NS_XMLNS) || ns.equals(""))) return null;
        String name = a.getName();
        if (name.startsWith("xmlns:")) return name.substring("xmlns:".length());
        if (name.equals("xmlns")) return "";
        return null;
    }

    private boolean strequals(String a, String b) {
        if (a == null) return a == b;
        return a.equals(b);
    }

    /**
     * Returns the scope in effect inside the element, which is parentMap itself unless a binding
     * changed. localDecls collects declarations to write that no attribute carries (plus, when
     * sorting, the changed declaration attributes), and knownNSAttributes holds declaration
     * attributes that serAttributes must not write in place. Both start as shared empty
     * collections and are swapped for real ones on first insert, because the empty ones cannot be
     * added to.
     */
    private NamespaceMap startElement(Element n, int level, boolean recurse, NamespaceMap parentMap) 
    throws IOException, IllegalXmlNameException {
        NamespaceMap map = parentMap;
        Map localDecls = Collections.EMPTY_MAP;
        Set knownNSAttributes = Collections.EMPTY_SET;
        NamedNodeMap attrs = n.getAttributes();
        // With namespaces the local name is checked, not the prefix; DOM nodes made with the
        // non-namespace createElement have a null local name and are rejected here. Without
        // namespaces the node name is checked.
        checkLegalName(nsProcessing ? n.getLocalName() : n.getNodeName(), nsProcessing);
        if (nsProcessing) {
            // First pass: each declaration attribute whose URI differs from the binding in scope
            // updates this element's scope.
            for(int i = 0; i < attrs.getLength(); i++) {
                Attr a = (Attr)attrs.item(i);
                String prefix = getPrefixFromNsDecl(a);
                if (prefix != null) {
                    String nsUri = a.getNodeValue();
                    if (!nsUri.equals(map.get(prefix))) {
                        // Copy on write: the first changed binding opens a new child scope, so the
                        // parent's map is never modified.
                        if (map == parentMap) {
                            map = new NamespaceMap(parentMap);
                        }
                        map.put(prefix, nsUri);                    
                        if (sortAttributes) {
                            if (localDecls.isEmpty()) {
                                localDecls = new HashMap();
                            }
                            localDecls.put(prefix, nsUri);
                            if (knownNSAttributes.isEmpty()) {
                                knownNSAttributes = new HashSet();
                            }
                            knownNSAttributes.add(a);
                        }
                    }
                    else {
                        // A declaration that repeats the in-scope binding, for example xmlns:p="u"
                        // inside an element that already sees p bound to u, is suppressed when
                        // optimizing.
                        if (optimizeNSDeclarations) {
                            if (knownNSAttributes.isEmpty()) { 
                                knownNSAttributes = new HashSet();
                            }
                            knownNSAttributes.add(a);
                        }
                    }
                }
            }
            
            // Second pass: the element's own prefix. If its URI differs from the scope, a
            // declaration is added; an element with no namespace under a scope binding the default
            // prefix to "urn:a" gets xmlns="".
            String ns = nullAsEmptyString(n.getNamespaceURI());
            String pr = nullAsEmptyString(n.getPrefix());
            if(!ns.equals(map.get(pr))) {
                if (localDecls.isEmpty()) {
                    localDecls = new HashMap();
                }
                localDecls.put(pr, ns);                    
                if (map == parentMap) {
                    map = new NamespaceMap(parentMap);
                }
                map.put(pr, ns);                    
            }
            // Third pass: a namespaced attribute with a prefix that is not bound to its URI in
            // scope gets a declaration. Attributes with no namespace, no prefix, or in the xmlns
            // namespace, never do.
            for(int i = 0; i < attrs.getLength(); i++) {
                Attr a = (Attr)attrs.item(i);
                String ans = nullAsEmptyString(a.getNamespaceURI());
                String apr = nullAsEmptyString(a.getPrefix());
                String inherited = map.get(apr);
                if (ans.equals("") || apr.equals("") || strequals(ans, inherited) || strequals(ans, NS_XMLNS)) {
                    continue;
                }
                if (localDecls.isEmpty()) {
                    localDecls = new HashMap();
                }
                localDecls.put(apr, ans);
                if (map == parentMap) {
                    map = new NamespaceMap(parentMap);
                }
                map.put(apr, ans);
            }
        }
        // Layout cases are tried in order. firstChild is null when not recursing, so only the last
        // case applies to openElement.
        Node firstChild = recurse ? n.getFirstChild() : null;
        String displayname = n.getNodeName();
        indent(level);
        // An element with no children is written as an empty tag such as <a/>.
        if (recurse && firstChild == null) {
            writer.write("<" + displayname);
            serAttributes(attrs, localDecls, knownNSAttributes);
            writer.write("/>");
        }
        else if (recurse && hasOnlyTextChildren(n)) {
            // Text-only content is written inline without indentation, so no whitespace is added
            // around the text. Only TEXT_NODE children count, so a CDATA child sends the element
            // to a later case.
            writer.write("<" + displayname);
            serAttributes(attrs, localDecls, knownNSAttributes);
            writer.write(">");
            for(Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
                serText((Text)c, level, true);
            }
            writer.write("</" + displayname + ">");
        }
        else if (recurse && hasMixedContent(n)) {
            // Mixed text and elements: indentation and newlines are off for the whole subtree,
            // since added whitespace would change the text content; the field is restored
            // afterwards.
            writer.write("<" + displayname);
            serAttributes(attrs, localDecls, knownNSAttributes);
            writer.write(">");
            String oldindent = indent;
            indent = null;
            for(Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
                ser(c, level, map);
            }
            indent = oldindent;
            writer.write("</" + displayname + ">");
        }
        else if (recurse && firstChild.getNodeType() == Node.ELEMENT_NODE && firstChild.getNextSibling() == null && ! firstChild.hasChildNodes()) {
            // A single child element with no children of its own stays on the same line, as in
            // <a><b/></a>; firstChild is non-null here because the first case caught empty
            // elements.
            writer.write("<" + displayname);
            serAttributes(attrs, localDecls, knownNSAttributes);
            writer.write(">");  // no newline
            String oldindent = indent;
            indent = null;
            serElement((Element)firstChild, level, map);
            indent = oldindent;
            writer.write("</" + displayname + ">");
        }
        else if (recurse) {
            // Each child starts on its own line one level deeper (ser adds one), and the end tag
            // is indented back to this element's level.
            writer.write("<" + displayname);
            serAttributes(attrs, localDecls, knownNSAttributes);
            writer.write(">");
            newline();
            for(Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
                ser(c, level, map);
            }
            indent(level);
            writer.write("</" + displayname + ">");
        }
        else {
            // Start tag only, for openElement; the content and the end tag come from the returned
            // serializer and closeElement.
            writer.write("<" + displayname);
            serAttributes(attrs, localDecls, knownNSAttributes);
            writer.write(">");
        }
        // The trailing newline follows the inline cases too, so when indenting, each element ends
        // its own line.
        newline();
        
        // The scope is returned so openElement can hand it to the nested serializer.
        return map;
    }

    /**
     * Writes the same qualified name the start tag used, without consulting any scope.
     */
    private void endElement(Element n, int level) throws IOException {
        String displayname = n.getNodeName();
        indent(level);
        writer.write("</" + displayname + ">");
        newline();
    }

    /**
     * Writes the whole subtree; the returned scope is not needed, since the children receive it
     * during the recursion.
     */
    private void serElement(Element n, int level, NamespaceMap parentMap) throws IOException, IllegalXmlNameException {
        startElement(n, level, true, parentMap);
    }

    private void serDocumentType(final DocumentType dt) throws IOException {
        final Element docElement = dt.getOwnerDocument().getDocumentElement();
        // The DOCTYPE name comes from the document element's node name. A public id without a
        // system id, or no ids at all, writes only a newline.
        if (dt.getPublicId() != null && dt.getSystemId() != null) {
            writer.write("<!DOCTYPE " + docElement.getNodeName() + " PUBLIC \"" + dt.getPublicId() + "\" \"" + dt.getSystemId() + "\">");
        } else if (dt.getSystemId() != null) {
            writer.write("<!DOCTYPE " + docElement.getNodeName() + " SYSTEM \"" + dt.getSystemId() + "\">");
        } else {
            newline();
        }
    }

    /**
     * Target and data are written as they are, separated by one space, without escaping.
     */
    private void serPI(ProcessingInstruction p, int level) throws IOException {
        indent(level);
        writer.write("<?" + p.getTarget() + " " + p.getNodeValue() + "?>");
        newline();
    }

    /**
     * Comment data is written unescaped, with a space only after the opening marker.
     */
    private void serComment(Comment c, int level) throws IOException {
        indent(level);
        writer.write("<!-- " + c.getData() + "-->");
        newline();
    }

    /**
     * With noIndent true, as for text inside a text-only element, neither indentation nor a
     * newline is written. Quotes are not escaped in text.
     */
    private void serText(Text t, int level, boolean noIndent) throws IOException {
        if (!noIndent) indent(level);
        writer.write(escape(t.getNodeValue(), false));
        if (!noIndent) newline();
    }

    /**
     * Returns s itself when nothing needs replacing. The buffer is created at the first replaced
     * character, with everything before it copied in: for "a<b", i=1 creates it with "a", appends
     * "&lt;", then "b", giving "a&lt;b". Null gives "". With escapeQuoteChar, as for attribute
     * values, double quotes become &quot;.
     */
    public static String escape(String s, boolean escapeQuoteChar) throws IOException {
        if (s == null) return "";
        int len = s.length();
        StringBuffer result = null;
        
        for (int i = 0; i < len; i++) {
            boolean skipOne = false;
            // Tab, newline and carriage return pass through. Any other character below 32 makes
            // the whole call throw IOException, which toString turns into an IllegalArgumentException.
            char c = s.charAt(i);
            String replaceBy = null;
            if (c == '&') replaceBy = "&amp;";
            else if (c == '<') replaceBy = "&lt;";
            else if (c == '>') replaceBy = "&gt;";
            else if (c == '\"' && escapeQuoteChar) replaceBy = "&quot;";
            else if (c < 32 && (c != '\t') && (c != '\n') && (c != '\r')) throw new IOException("invalid XML character");
            
            // a surrogate pair is written as one numeric character reference
            else if (c >= 0xD800 && c <= 0xDBFF) {
                // A high surrogate at the end of the string, or followed by anything other than a
                // low surrogate, leaves replaceBy null and throws below.
                if (i + 1 < len) {
                    char c2 = s.charAt(i + 1);
                    // The next char is consumed with this one, so the loop steps over it at the
                    // end.
                    skipOne = true;
                    if (c2 >= 0xDC00 && c2 <= 0xDFFF) {
                        // Joins a high and low surrogate into one code point: 0xD83D followed by
                        // 0xDE00 gives 0x3D * 0x400 + 0x200 + 0x10000 = 128512, written as
                        // "&#128512;".
                        int uc = (c - 0xD800) * 0x400 + (c2 - 0xDC00) + 0x10000;
                        replaceBy = "&#" + uc + ";";
                    }
                }
                if (replaceBy == null) throw new IOException("invalid Unicode character sequence");
            }
            else if (c < 0 || c > 127) {
                // Every other character above 127 becomes a decimal reference, so escaped text is
                // plain ASCII; 'é' (233) becomes "&#233;".
                replaceBy = "&#" + (int)c + ";";
            }
            if (replaceBy != null && result == null) {
                result = new StringBuffer(len * 2);
                if (i != 0) result.append(s.substring(0, i));
            }
            if (result != null) {
                if (replaceBy != null) {
                    result.append(replaceBy);
                }
                else {
                    result.append(c);
                }
            }
            if (skipOne) i++;
        }
        return result == null ? s : result.toString();
    }

    /**
     * Writes namespace declarations first, then the element's attributes except those in suppress.
     * Unsorted declarations come out in HashMap order. When sorting, declarations are ordered by
     * URI and then by prefix, so {a→urn:z, b→urn:a} writes xmlns:b before xmlns:a.
     */
    private void serAttributes(NamedNodeMap attrs, Map localDecls, Set suppress) throws IOException {
        
        Map decls = localDecls;
        if (sortAttributes && !decls.isEmpty()) {
            final Map t = localDecls;
            TreeMap tm = new TreeMap(new Comparator() {
                public int compare(Object o1, Object o2) {
                    int x = ((String)t.get(o1)).compareTo((String)t.get(o2));
                    return x != 0 ? x : ((String)o1).compareTo((String)o2);
                }
            });
            tm.putAll(decls);
            decls = tm;
        }
        for(Iterator it = decls.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry)it.next();
            String prefix = nullAsEmptyString((String)entry.getKey());
            String value = nullAsEmptyString((String)entry.getValue());
            // The empty prefix is the default namespace, written as a bare xmlns.
            if ("".equals(prefix)) { 
                writer.write(" xmlns=\"" + escape(value, true) + "\"");
            } else {
                writer.write(" xmlns:" + prefix + "=\"" + escape(value, true) + "\""); 
            }
        }
        int length = attrs.getLength();
        // suppress holds only attributes of this element, so equal sizes mean every attribute is
        // suppressed and the loop is skipped.
        if (length != suppress.size()) {
            Node[] ind = null;
            if (sortAttributes && length != 0) {
                ind = new Node[length];
                for(int i = 0; i < length; i++) {
                    ind[i] = attrs.item(i);
                }
                // Sorting is by the full qualified node name, so prefixed and xmlns: attributes
                // sort by their whole text.
                Arrays.sort(ind, new Comparator() {
                    public int compare(Object o1, Object o2) {
                        Node n1 = (Node)o1;
                        Node n2 = (Node)o2;
                        return n1.getNodeName().compareTo(n2.getNodeName());
                    }
                });
            }
            for(int i = 0; i < length; i++) {
                Attr a = (Attr)(ind == null ? attrs.item(i) : ind[i]);
                if (!suppress.contains(a)) {
                    String displayname = a.getNodeName();
                    writer.write(" " + displayname + "=\"" + escape(a.getNodeValue(), true) + "\"");
                }
            }
        }
    }

    /**
     * Entry point for a caller-built serializer. It flushes the writer after writing and turns a
     * bad element name into IllegalArgumentException, while IOException, including escape's
     * character errors, propagates.
     */
    public void serialize(Node n) throws IOException {
        try {
            _serialize(n);
            writer.flush();
        }
        catch (IllegalXmlNameException ex) {
            throw new IllegalArgumentException(ex.getMessage());
        }
    }

    /**
     * Starting at nesting - 1 lands the node itself at level nesting once ser adds one, so a root
     * serializer writes a top element at level 0.
     */
    private void _serialize(Node n) throws IOException, IllegalXmlNameException {
        ser(n, nesting - 1, map);
    }

    /**
     * Also true for an element with no children, which is why startElement tests the empty case
     * first. CDATA and every other node type count as non-text.
     */
    private boolean hasOnlyTextChildren(Node n) {
        for(Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c.getNodeType() != Node.TEXT_NODE) return false;
        }
        return true;
    }

    /**
     * Needs both a TEXT_NODE and an ELEMENT_NODE child; comments, processing instructions and
     * CDATA do not count as either.
     */
    private boolean hasMixedContent(Node n) {
        boolean hasElements = false;
        boolean hasText = false;
        for(Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c.getNodeType() == Node.TEXT_NODE) hasText = true;
            if (c.getNodeType() == Node.ELEMENT_NODE) hasElements = true;
        }
        return hasElements && hasText;
    }

    private String nullAsEmptyString(String s) {
        return (s == null) ? "" : s;
    }

    /**
     * Thrown for element names that fail checkLegalName; the serializer's public entry points turn
     * it into IllegalArgumentException.
     */
    public static class IllegalXmlNameException extends WcmException {
        public IllegalXmlNameException(String message) {
            super(message, false);
        }
    }
    
    /**
     * Checks a name in namespace mode, where a colon is rejected.
     */
    public static void checkLegalNCName(String name) throws IllegalXmlNameException {
        checkLegalName(name, true);
    }
    
    /**
     * The first character must be '_' or a letter by Character.isLetter, so a digit, '-' or '.'
     * cannot start a name. After that, the only characters rejected are controls below 32, space,
     * and a colon in namespace mode.
     */
    private static void checkLegalName(String name, boolean nsaware) throws IllegalXmlNameException {
        if (name == null || name.length() == 0) { 
            throw new IllegalXmlNameException("name null or empty");
        }
        char c = name.charAt(0);
        if (c != '_' && !Character.isLetter(c)) {
            throw new IllegalXmlNameException("name must start with '_' or letter");
        }
        for(int i = 0; i < name.length(); i++) {
            c = name.charAt(i);
            if (c >= 0 && c < 32) {
                throw new IllegalXmlNameException("control characters not " +
                        "allowed in names");
            }
            if (c == ' ') {
                throw new IllegalXmlNameException("space character not " +
                        "allowed in names");
            }
            if (nsaware && c == ':') {
                throw new IllegalXmlNameException("colon character not " +
                        "allowed in ncnames");
            }
        }
    } 
}
