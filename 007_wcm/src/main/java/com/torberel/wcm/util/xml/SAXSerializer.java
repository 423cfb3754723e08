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

/**
  * This class provides the SAX serialization capability. It implements the
  * SAX org.xml.sax.ContentHandler interface and can be used to serialize a XML document to the
  * output represented by a <code>java.io.Writer</code>. This writer uses
  * optional indentation of the generated markup. The resulting XML is always <em>emptier</em>, which
  * means elements without contents are represented by a in an emtpty tag (e.g. <code>&lt;elem/&gt;</code>).
  *
  */
public final class SAXSerializer implements ContentHandler
{
	private static final Location log = Location.getLocation(SAXSerializer.class);

  public static final String NS_XML = "http://www.w3.org/XML/1998/namespace";
  public static final String NS_XMLNS = "http://www.w3.org/2000/xmlns/";

  private final SAXWriter writer;
  private final String indent;
  private final boolean nsProcessing = true;

  private NamespaceMap map;

  // current depth (0 = root) - used for indentation
  private int level;

  // a '<' is written, but no corresponding '>'
  private boolean elementOpen;
  private boolean wasText;

  /**
   * Make a serializer that writes to a <code>Writer</code>, optionally indenting the output.
   *
   * @param writer the writer to use.
   * @param indent if true the output is indented; no indentation otherwise.
   *
   * @return a <code>SAXSerializer</code> object.
   */
  public static SAXSerializer getInstance(Writer writer, boolean indent)
  {
    // A null indent string turns off both indentation and line breaks, so the output is then a
    // single line.
    return new SAXSerializer(writer, indent ? "  " : null);
  }

  /**
   * Make a serializer that writes to a <code>OutputStream</code>, optionally indenting the output.
   *
   * @param out the output stream to use.
   * @param encoding the output encoding to use for <code>out</code>.
   * @param indent if true the output is indented; no indentation otherwise.
   *
   * @return a SAXSerializer object.
   */
  public static SAXSerializer getInstance(OutputStream out, String encoding, boolean indent) throws UnsupportedEncodingException
  {
    Writer writer = new BufferedWriter(new OutputStreamWriter(out, encoding));
    return getInstance(writer, indent);
  }

  private SAXSerializer()
  {
    //-- Unused constructor.
    this.writer = null;
    this.indent = null;
  }

  private SAXSerializer(Writer writer, String indent)
  {
    // Starts from the shared DEFAULT scope. startElement always pushes a child scope before any
    // put, so DEFAULT itself stays unchanged while start and end calls are balanced.
    this(writer, indent, NamespaceMap.DEFAULT);
  }

  private SAXSerializer(Writer writer, String indent, NamespaceMap map)
  {
    this.writer = SAXWriter.getInstance(writer);
    this.indent = indent;
    this.map = map;

    // Starts at -1 so the first startElement raises it to 0 and the root element gets no
    // indentation.
    this.level = -1;
    this.elementOpen = false;
  }

  public void startPrefixMapping(String prefix, String namespace) throws SAXException
  {
    if (log.beDebug())
    {
      log.debugT("startPrefixMapping(235)", "start prefix mapping " + prefix + " -> " + namespace);
    }
  }

  public void endPrefixMapping(String prefix) throws SAXException
  {
    if (log.beDebug())
    {
      log.debugT("endPrefixMapping(242)", "end prefix mapping " + prefix);
    }
  }

  public void startDocument() throws SAXException
  {
  }

  public void endDocument() throws SAXException
  {
    // Flushes but does not close. Output buffered by the OutputStream factory reaches the stream
    // only through this call.
    writer.flush();
  }

  public void startElement(String namespace, String localname, String qname, Attributes attributes) throws SAXException
  {
    // A child element follows, so the parent's start tag is closed with ">" and a line break.
    if (elementOpen)
    {
      // we suppose that the container element contained sub-elements => close with line end
      closeElement(false);
      newline();
    }

    // name space handling: the prefix map is initialized for new scope
    map = new NamespaceMap(map);

    // the ns declarations (attributes) for the newly opened element are extracted from the attributes List
    HashMap localNsDecls = null;

    // this store the declarations for the namespaces as defined by attributes
    int n = attributes.getLength();
    for (int i = 0; i < n; i++) // FOR every attribute
    {
      String prefix = getPrefixFromNsDecl(attributes, i);
      if (prefix == null) // NOT an ns declaration
        continue; // CONTINUE loop

      String ns = attributes.getValue(i);
      // Only records the declared mapping in scope. The xmlns attribute itself is still written by
      // serAttributes as an ordinary attribute.
      if (!map.containsMapping(prefix, ns))
        map.put(prefix, ns);
    } // END FOR

    //  Default / no ns --> empty string
    if (namespace == null)
      namespace = "";
    // writing the qualified name
    String pr = getPrefix(qname);


    // if element name has ns mapping using current scope ns declarations:
    // write it to qualified name, write ns mapping to declaration
    if (!strequals(namespace, map.get(pr)))
    {
      if (localNsDecls == null)
        localNsDecls = new HashMap();

      localNsDecls.put(pr, namespace);
      map.put(pr, namespace);
    }

    int n1 = attributes.getLength();
    for (int i = 0; i < n1; i++) // FOR all normal (non ns declaration) attributes
    {

      String ans = attributes.getURI(i);
      if (ans == null)
        ans = "";
      String apr = getPrefix(attributes.getQName(i));
      String inherited = map.get(apr);
      // Attributes without a namespace, already-resolvable prefixes and xmlns declarations
      // themselves need no extra declaration.
      if (ans.equals(""))
        continue;
      if (strequals(ans, inherited))
        continue;
      if (strequals(ans, NS_XMLNS))
        continue;

      if (localNsDecls == null)
        localNsDecls = new HashMap();

      localNsDecls.put(apr, ans);
      map.put(apr, ans);

    } // END FOR

    String displayname = getQName(namespace, localname, qname);


    level++;
    indent();

    writer.write("<");
    writer.write(displayname);

    serAttributes(attributes, localNsDecls);
    elementOpen = true;
  }


  public void endElement(String namespace, String localname, String qname) throws SAXException
  {

    // No content arrived since the start tag, so the element is written in the empty form and gets
    // no end tag.
    if (elementOpen)
      closeElement(true);
    else // an element with content
    {
      // After text the end tag stays on the same line. After child elements it goes on its own
      // indented line.
      if (!wasText) // means that no text child was found => put end tag on own line
      {
        newline();
        indent();
      }

      String displayname = getQName(namespace, localname, qname);

      writer.write("</");
      writer.write(displayname);
      writer.write(">");
    }

    // Reset so that the parent's end tag, which follows this child, is put on a new line.
    wasText = false;
    level--;
    // Pops the scope pushed in startElement. Mappings added for this element must not leak to its
    // siblings.
    map = map.getParent();
  }

  public void characters(char ac[], int offset, int length) throws SAXException
  {
    // Text keeps the start tag's ">" and the content on one line.
    if (elementOpen) // suppose that the container element has no child elements => no line end
      closeElement(false);

    wasText = true;
    writeChars(ac, offset, length, false);
  }

  public void ignorableWhitespace(char ac[], int offset, int length) throws SAXException
  {
  }

  public void processingInstruction(String target, String data) throws SAXException
  {
    if (elementOpen)
    {
      // suppose that the container element contained sub-elements => close the start tag
      closeElement(false);
    }

    indent();

    writer.write("<?");
    writer.write(target);
    writer.write(" ");
    writer.write(data);
    writer.write("?>");

    wasText = false;

    newline();
  }

  public void setDocumentLocator(Locator locator)
  {
  }

  public void skippedEntity(String s) throws SAXException
  {

  }


  //-- internals

  private void indent() throws SAXException
  {
    if (indent == null) // NO indenting required
      return;

    for (int i = 0; i < level; i++)
      writer.write(indent);
  }

  private void newline() throws SAXException
  {
    if (indent == null) // NO indenting required
      return;
    writer.write("\n");
  }

  private String getPrefixFromNsDecl(Attributes attributes, int index)
  {
    String ns = attributes.getURI(index);
    if (ns == null)
      return null;
    // Both the xmlns namespace URI and an empty URI are accepted as declarations. The result is ""
    // for a default declaration, the prefix for "xmlns:p", and null otherwise.
    if (!NS_XMLNS.equals(ns) && !"".equals(ns))
      return null;

    String qname = attributes.getQName(index);
    if (qname.startsWith("xmlns:"))
      return qname.substring("xmlns:".length());
    if (qname.equals("xmlns"))
      return "";
    return null;
  }

  private boolean strequals(String a, String b)
  {
    // Two nulls are equal; null never equals a non-null string.
    if (a == null)
      return a == b;
    return a.equals(b);
  }

  private void serAttributes(Attributes attrs, HashMap localNsDecls) throws SAXException
  {
    int n = attrs.getLength();
    for (int i = 0; i < n; i++)
    {
      String qname = attrs.getQName(i);
      writer.write(" ");
      writer.write(qname);
      writer.write("=\"");
      // Values are delimited by double quotes, so quotes are escaped as well.
      writer.write(escape(attrs.getValue(i), true));
      writer.write("\"");
    }

    if (localNsDecls != null)
    {
      // HashMap order is unspecified, so the order of emitted declarations may vary.
      Iterator it = localNsDecls.keySet().iterator();
      while (it.hasNext())
      {
        String prefix = (String) it.next();
        String value = (String) localNsDecls.get(prefix);
        if (value == null)
          value = "";

        // is a default ns URI:
        if (prefix == null || prefix.equals(""))
        {
          writer.write(" xmlns=\"");
          writer.write(escape(value, true));
          writer.write("\"");
        }
        else
        // genuine defined prefix
        {
          writer.write(" xmlns:");
          writer.write(prefix);
          writer.write("=\"");
          writer.write(escape(value, true));
          writer.write("\"");
        }
      }

    }
  }

  private void closeElement(boolean empty) throws SAXException
  {
    if (empty)
      writer.write("/>");
    else
      writer.write(">");
    elementOpen = false;
  }

  private String getQName(String namespace, String localname, String qname)
  {
    // The qualified name is preferred. The local name is used only when the qname is null.
    return qname != null ? qname : localname;
  }

  private String getPrefix(String qname)
  {
    if (qname != null)
    {
      int index = qname.indexOf(':');
      if (index >= 0)
        return qname.substring(0, index);
    }
    return "";
  }

  private void writeChars(char ac[], int offset, int length, boolean escapeQuoteChar) throws SAXException
  {
    // A null array or a non-positive length writes nothing.
    if (ac == null || length <= 0)
      return;


    int max = offset + length;
    for (int i = offset; i < max; i++)
    {
      boolean skipOne = false;
      char c = ac[i];
      if (c == '&')
        writer.write("&amp;");
      else if (c == '<')
        writer.write("&lt;");
      else if (c == '>')
        writer.write("&gt;");
      else if (c == '"' && escapeQuoteChar)
        writer.write("&quot;");
      else
      {
        // Control characters below 0x20 other than tab, LF and CR are rejected, because XML 1.0
        // cannot represent them.
        if (c < 0x0020 && c != 0x0009 && c != 0x000A && c != 0x000D)
          throw new SAXException("invalid XML character");
        else if (c >= 0xD800 && c <= 0xDBFF) // high surrogate
        {
          // when using surrogates we write out the numeric representation for character of
          // *all* allowed character ranges; this is much less prone to clashes with
          // encoding problems than using the native notation
          boolean valid = false;
          // A high surrogate must be followed by a low surrogate in the same range. A trailing or
          // mismatched high surrogate throws.
          if (i + 1 < max)
          {
            char c2 = ac[i + 1];
            skipOne = true;
            if (c2 >= 0xDC00 && c2 <= 0xDFFF) // low surrogate
            {
              // Combines the pair into one code point: 0xD83D, 0xDE00 gives 0x3D * 0x400 + 0x200 +
              // 0x10000 = 0x1F600 (128512).
              int uc = (c - 0xD800) * 0x400 + (c2 - 0xDC00) + 0x10000;

              writer.write("&#");
              writer.write(String.valueOf(uc));
              writer.write(';');

              valid = true;
            }
          }
          if (!valid)
            throw new SAXException("invalid Unicode character sequence");
        }
        else if (c > 127)
        {
          // non US-ASCII charachters are targeted to the encodeable Unicode range
          writer.write("&#");
          writer.write(String.valueOf((int) c));
          writer.write(';');
        }
        else
          writer.write(c);
      }

      // Skips the low surrogate that was consumed together with the high one.
      if (skipOne)
        i++;
    }
  }

  public static String escape(String s, boolean escapeQuoteChar) throws SAXException
  {
    // A null value serializes as an empty string.
    if (s == null)
      return "";

    final int len = s.length();
    StringBuffer result = null;

    for (int i = 0; i < len; i++)
    {
      boolean skipOne = false;
      char c = s.charAt(i);

      String replaceBy = null;
      if (c == '&')
        replaceBy = "&amp;";
      else if (c == '<')
        replaceBy = "&lt;";
      else if (c == '>')
        replaceBy = "&gt;";
      else if (c == '"' && escapeQuoteChar)
        replaceBy = "&quot;";
      else
      {
        if (c < 0x0020 && c != 0x0009 && c != 0x000A && c != 0x000D)
          throw new SAXException("invalid XML character");
        else if (c >= 0xD800 && c <= 0xDBFF) // high surrogate
        {
          // when using surrogates we write out the numeric representation for character of
          // *all* allowed character ranges; this is much less prone to clashes with
          // encoding problems than using the native notation
          if (i + 1 < len)
          {
            char c2 = s.charAt(i + 1);
            skipOne = true;


            if (c2 >= 0xDC00 && c2 <= 0xDFFF) // low surrogate
            {
              // Same combination as in writeChars. The result is written as a decimal reference,
              // for example "&#128512;".
              int uc = (c - 0xD800) * 0x400 + (c2 - 0xDC00) + 0x10000;
              replaceBy = "&#" + uc + ";";
            }
          }

          if (replaceBy == null)
            throw new SAXException("invalid Unicode character sequence");
        }
        else if (c > 127)
        {
          // non US-ASCII charachters are targeted to the encodeable Unicode range
          replaceBy = "&#" + (int) c + ";";
        }
      }

      // lazy evaluate
      if (replaceBy != null && result == null)
      {
        // The buffer is created only at the first replacement. The untouched prefix is copied
        // once, and len * 2 leaves room for the expansion.
        result = new StringBuffer(len * 2);
        if (i != 0)
          result.append(s.substring(0, i));
      }

      if (result != null)
      {
        if (replaceBy != null)
          result.append(replaceBy);
        else
          result.append(c);
      }

      if (skipOne)
        i++;
    }


    // Returns the same instance when no character needed replacement.
    return result == null ? s : result.toString();
  }


  //-------------------------------------------------
  // inner classes
  //-------------------------------------------------

  private static class SAXWriter
  {
    public static SAXWriter getInstance(Writer writer)
    {
      return new SAXWriter(writer);
    }

    private final Writer writer;

    private SAXWriter(Writer writer)
    {
      this.writer = writer;
    }

    public void write(String s) throws SAXException
    {
      try
      {
        writer.write(s);
      }
      catch (IOException ex)
      {
        // I/O failures are rethrown as SAXException so that every ContentHandler method keeps its
        // declared signature.
        throw new SAXException(ex);
      }
    }

    public void write(char c) throws SAXException
    {
      try
      {
        writer.write(c);
      }
      catch (IOException ex)
      {
        throw new SAXException(ex);
      }
    }

    public void write(int i) throws SAXException
    {
      try
      {
        writer.write(i);
      }
      catch (IOException ex)
      {
        throw new SAXException(ex);
      }
    }

    public void flush() throws SAXException
    {
      try
      {
        writer.flush();
      }
      catch (IOException ex)
      {
        throw new SAXException(ex);
      }
    }

  }
  private static class NamespaceMap extends HashMap
  {
    public static final NamespaceMap DEFAULT;

    static
    {
      DEFAULT = new NamespaceMap(null);
      // The root scope binds the empty prefix to the empty namespace, plus the fixed "xml" and
      // "xmlns" bindings.
      DEFAULT.put("", "");
      DEFAULT.put("xml", NS_XML);
      DEFAULT.put("xmlns", NS_XMLNS);
    }

    private final NamespaceMap parent;

    private Map map;

    public NamespaceMap(NamespaceMap parent)
    {
      this.parent = parent;
      // The shared immutable empty map is replaced by put on the first insertion; until then the
      // scope holds no storage of its own.
      this.map = Collections.EMPTY_MAP; // save memory before content is added
    }

    public NamespaceMap getParent()
    {
      return parent;
    }

    public String get(String prefix)
    {
      String result = (String) map.get(prefix);
      if (result != null)
        return result;

      // Walks outward through enclosing scopes. Null means no scope defines the prefix.
      return parent == null ? null : parent.get(prefix);
    }

    public boolean containsMapping(String prefix, String namespace)
    {
      String existing = (String) map.get(prefix);
      // The innermost definition wins, even when an outer scope has the requested mapping.
      if (existing != null) // defined in this NS scope
        return existing.equals(namespace);
      if (parent != null) // use definition from parent level
        return parent.containsMapping(prefix, namespace);
      else
        return false;
    }

    public String put(String prefix, String namespace)
    {
      // Must run before the first insertion, since the immutable EMPTY_MAP would reject put.
      if (map.isEmpty()) // works only for an empty default container: saves memory
        map = new HashMap();
      return (String) map.put(prefix, namespace);
    }
  }
}
