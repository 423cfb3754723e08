/*
 * Builds an in-memory tree of XML nodes and turns it into indented markup text. Each node holds a
 * kind (element, comment, processing instruction, raw text or fragment), a name and namespace
 * prefix, text, attributes, namespace definitions and an ordered child list. addChild and
 * insertChild link a child to its parent and give it the parent's indent plus two spaces. toString
 * calls serialize, which writes the open tag, the normalized text, the children through
 * serializeChildren and the close tag; getOpenTag and getCloseTag choose the markup for each kind.
 * Indentation is stored per node when it is attached, so a subtree moved under a new parent needs
 * indentChildren to realign it.
 */
package com.torberel.wcm.app.xfbuilder.server.generator;

import com.torberel.wcm.app.xfbuilder.util.xml.XMLStringNormalizer;

import java.util.Enumeration;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Properties;

public class XMLNode implements IXMLNode
{
	/**
	 * Highest type value the full constructor accepts; a value below zero or above this becomes an
	 * element.
	 */
	private static final int MAXTYPES = 4;
    // The node kinds under the names IXMLNode declares them: a header is a processing
    // instruction, simple text goes out verbatim, a node list only is a fragment.
    private static final int TYPE_ELEMENT = ELEMENT, TYPE_COMMENT = COMMENT, TYPE_PI = HEADER,
        TYPE_CDATA = SIMPLETEXT, TYPE_FRAGMENT = NODELISTONLY;
    private static final int DEFAULT_TYPE = TYPE_ELEMENT;
    private static final String INDENT = "  ";
    /**
     * One normalizer shared by every node, applied to element text and attribute values but not to
     * raw text, comments or namespace URLs.
     */
    private static XMLStringNormalizer xmlsn = new XMLStringNormalizer();

    private IXMLNode m_Parent = null;
    private int m_Type = DEFAULT_TYPE;
    private String m_Name = null;
    private String m_Namespace = null;
    private String m_TextValue = null;
    private Properties m_Attributes = null;
    /**
     * Holds XMLNode instances in output order; stays null until the first child is added.
     */
    private LinkedList m_Children = null;
    private Properties m_NameSpaceDef = null;
    /**
     * When true, the parent's serializeChildren puts a line break and indentation around this
     * node.
     */
    private boolean m_Decoration = true;
	/**
	 * Leading whitespace for this node's lines, two spaces per level; set by addChild, insertChild
	 * and indentChildren from the parent's indent at that moment.
	 */
	protected String indent = "";
    
    public XMLNode()
    {
    	this(DEFAULT_TYPE, null, null, null);
    }

    public XMLNode(int Type)
    {
    	this(Type, null, null, null);
    }

    public XMLNode(String Name)
    {
    	this(DEFAULT_TYPE, null, Name, null);
    }

    public XMLNode(String NameSpace, String Name)
    {
    	this(DEFAULT_TYPE, NameSpace, Name, null);
    }

    public XMLNode(int Type, String Name)
    {
    	this(Type, null, Name, null);
    }

    public XMLNode(int Type, String NameSpace, String Name)
    {
    	this(Type, NameSpace, Name, null);
    }
    
    public XMLNode(int Type, String NameSpace, String Name, String TextValue) 
    {
    	if(Type < 0 || Type > MAXTYPES) Type = DEFAULT_TYPE;
    	m_Type = Type;
    	// Raw text sits inline, so the parent writes no line break or indent next to it.
    	if(m_Type == TYPE_CDATA) m_Decoration = false;
    	m_Namespace = NameSpace;
    	m_Name = Name;
    	m_TextValue = TextValue;
    }

    public IXMLNode getParent()
    {
        return m_Parent;
    }

    public void setParent(IXMLNode parent)
    {
        m_Parent = parent;
    }

    public int getType()
    {
        return m_Type;
    }

    /**
     * Stores the value without the constructor's range check and leaves the decoration flag
     * unchanged.
     */
    public void setType(int Type)
    {
        m_Type = Type;
    }

    public String getTagname()
    {
        return m_Name;
    }

    public void setTagname(String TagName)
    {
        m_Name = TagName;
    }

    public String getNamespace()
    {
        return m_Namespace;
    }

    public void setNamespace(String NameSpace)
    {
        m_Namespace = NameSpace;
    }

    public void addAttribute(String Key, String Value)
    {
        // A null value is ignored, so an existing value for the key stays in place rather than
        // being removed.
        if(Value == null)
        {
            return;
        }
        if(m_Attributes == null)
        {
            m_Attributes = new Properties();
        }
        m_Attributes.setProperty(Key, Value);
    }


    public void removeAttribute(String key) {
        if (m_Attributes != null) {
            m_Attributes.remove(key);
        }
    } 

    public String getAttribute(String key) {
    	String ret = null;
        if (m_Attributes != null) {
            ret = m_Attributes.getProperty(key);
        }
        return ret;
    } 

    /**
     * Returns null, not an empty enumeration, when no attribute was ever added; only keys are
     * returned.
     */
    public Enumeration getAttributes() {
        if (m_Attributes == null) {
            return null;
        }
        return m_Attributes.keys();
    }

    public void addNameSpaceDef(String Alias, String NameSpaceURL)
    {
        if(m_NameSpaceDef == null)
        {

            m_NameSpaceDef = new Properties();
        }
        // Properties rejects a null alias or URL with a NullPointerException, unlike
        // addAttribute's null skip.
        m_NameSpaceDef.setProperty(Alias, NameSpaceURL);
    }

    public boolean getDecoration()
    {
    	return m_Decoration;
    }
    
    public void setDecoration(boolean Decoration)
    {
    	m_Decoration = Decoration;
    }

    /**
     * Returns the node's own list, not a copy, and may return null.
     */
    public LinkedList getChildren()
    {
    	return m_Children;
    }

    public void setChildren(LinkedList Children)
    {
        m_Children = Children;
    }

    public String getTextValue()
    {
        return m_TextValue;
    }

    public void setTextValue(String TextValue)
    {
        m_TextValue = TextValue;
    }

    public String getOpenTag()
    {
        String str = null;
        switch(m_Type)
        {
        // Elements and any unlisted type take this branch; attributes come out in Hashtable key
        // order, followed by the namespace definitions.
        default:
            str = null;
            if(isEmpty(m_Namespace))
            {
                str = "<" + m_Name + getAttributesString() + getNameSpacesString();

            } else
            {
                str = "<" + m_Namespace + ":" + m_Name + getAttributesString() + getNameSpacesString();

            }
            // An xsl:comment element ignores attributes and namespace definitions and is
            // self-closed only when it has no text and no children; otherwise its body starts on
            // a new indented line.
            if(m_Type == TYPE_ELEMENT && m_Name.equals("comment") && "xsl".equals(m_Namespace))
            	return "<" + m_Namespace + ":" + m_Name + (TagIsEmpty() ? "/>" : ">" + "\n" + indent);
            // Example: name "br" with no text or children gives "<br/>"; with text "x" it gives
            // "<br>", and serialize then adds the text and "</br>".
            if(TagIsEmpty())
            {
                str = str + "/>";
            } else
            {
                str = str + ">";
            }
            break;

        // The text must be non-null here. Each line gets the indent plus five spaces, e.g. text
        // "a\nb" at indent "" gives "<!--\n     a\n     b\n-->".
        case TYPE_COMMENT:
            String comment = "<!--" + "\n";
            str = m_TextValue;
            while(str.indexOf("\n") >= 0) 
            {
            	comment += (indent + "     " + str.substring(0, str.indexOf("\n")) + "\n");
            	str = str.substring(str.indexOf("\n") + 1);
            }
            if(str != null && str.length() > 0) comment += (indent + "     " +str);
            str = comment + "\n" + indent + "-->";
            break;

        case TYPE_CDATA:
            // Written exactly as stored, without normalization, because serialize only appends
            // getOpenTag for this kind.
            str = m_TextValue;
            break;

        case TYPE_PI:
            // Namespace and namespace definitions are not written for processing instructions.
            // The XML declaration must name its version first; the Hashtable order of the
            // attributes would put encoding before it.
            String version = getAttribute("version");
            removeAttribute("version");
            str = "<?" + m_Name + (version == null ? "" : " version=\"" + version + "\"") + getAttributesString() + "?>";
            // Putting version back leaves the node as it was, so repeated calls give the same
            // result, e.g. name "xml" with version "1.0" and encoding "UTF-8" gives <?xml
            // version="1.0" encoding="UTF-8"?>.
            if (version != null) addAttribute("version", version);
            break;

        case TYPE_FRAGMENT:
            // A fragment has no wrapper, and its close tag is also empty, so only its text and
            // children appear.
            str = "";
            break;
        }
        return str;
    }

    public String getCloseTag()
    {
        if(isEmpty(m_Namespace))
        {

            // Every type other than element yields an empty close tag.
            return m_Type != TYPE_ELEMENT ? "" : "</" + m_Name + ">";
        }
        
        if(m_Type == TYPE_ELEMENT && m_Name.equals("comment") && "xsl".equals(m_Namespace))
        	return "\n" + indent + "//</" + m_Namespace + ":" + m_Name + ">";
        
        return m_Type != TYPE_ELEMENT ? "" : "</" + m_Namespace + ":" + m_Name + ">";
    }

    public String toString()
    {   
    	StringBuffer strb = new StringBuffer();
    	serialize(strb);
    	return strb.toString();
    }

    protected void serialize(StringBuffer strb) {
        if(m_Type == TYPE_ELEMENT || m_Type == TYPE_FRAGMENT)
        {
            if(TagIsEmpty())
            {
            	strb.append(getOpenTag());

            } else
            {
            	strb.append(getOpenTag());
                // Text is written before any children.
                if(m_TextValue != null) strb.append(xmlsn.normalize(m_TextValue));
                if(m_Children != null && !m_Children.isEmpty()) serializeChildren(strb);
                strb.append(getCloseTag());
            }
        } else
        {
        	strb.append(getOpenTag());
        }
    }

    public IXMLNode addChild(String NameSpace, String Name)
    {
        return addChild(TYPE_ELEMENT, NameSpace, Name, null);
    }

    public IXMLNode addChild(String NameSpace, String Name, String TextValue)
    {
        return addChild(TYPE_ELEMENT, NameSpace, Name, TextValue);
    }

    public IXMLNode addChild(int Type, String NameSpace, String Name)
    {
    	return addChild(Type, NameSpace, Name, null);
    }

    public IXMLNode addChild(int Type, String NameSpace, String Name, String TextValue)
    {
        XMLNode child = new XMLNode(Type, NameSpace, Name, TextValue);
        return addChild(child);
    }
    
    public IXMLNode addChild(IXMLNode Child)
    {
    	// Only XMLNode instances are accepted; another IXMLNode implementation fails the cast,
    	// while null returns null.
    	XMLNode child = (XMLNode) Child;
        if(child == null)
        {
            return null;
        }
        child.setParent(this);
        // The indent is captured now; if this node's own indent changes later, the child keeps the
        // old value until indentChildren runs.
        child.indent = indent + INDENT;
        if(m_Children == null)
        {
            m_Children = new LinkedList();
        }
        m_Children.add(child);
        return child;
    }
    
    public IXMLNode insertChild(String NameSpace, String Name, int i)
    {
        return insertChild(TYPE_ELEMENT, NameSpace, Name, null, i);
    }

    public IXMLNode insertChild(String NameSpace, String Name, String TextValue, int i)
    {
        return insertChild(TYPE_ELEMENT, NameSpace, Name, TextValue, i);
    }

    public IXMLNode insertChild(int Type, String NameSpace, String Name, int i)
    {
    	return insertChild(Type, NameSpace, Name, null, i);
    }

    public IXMLNode insertChild(int Type, String NameSpace, String Name, String TextValue, int i)
    {
        XMLNode child = new XMLNode(Type, NameSpace, Name, TextValue);
        return insertChild(child, i);
    }
    
    public IXMLNode insertChild(IXMLNode Child, int i)
    {
    	XMLNode child = (XMLNode) Child;
        if(child == null)
        {
            return null;
        }
        child.setParent(this);
        child.indent = indent + INDENT;
        if(m_Children == null)
        {
            m_Children = new LinkedList();
        }
        // Valid positions run from 0 to the current size, where size appends; any other index
        // throws IndexOutOfBoundsException.
        m_Children.add(i, child);
        return child;
    }

    private boolean TagIsEmpty()
    {
        return isEmpty(m_TextValue) && (m_Children == null || m_Children.isEmpty());
    }

    private String getAttributesString()
    {
        if(m_Attributes != null && !m_Attributes.isEmpty())
        {
            String str = "";
            String key = null;
            for(Enumeration en = m_Attributes.keys(); en.hasMoreElements();)
            {
                key = (String)en.nextElement();
                str = str + " " + key + "=" + "\"" + xmlsn.normalize((String)m_Attributes.get(key)) + "\"";
            }

            return str;
        } else
        {
            return "";
        }
    }

    private String getNameSpacesString()
    {
        if(m_NameSpaceDef != null && !m_NameSpaceDef.isEmpty())
        {
            String str = "";
            String key = null;
            for(Enumeration en = m_NameSpaceDef.keys(); en.hasMoreElements();)
            {
                key = (String)en.nextElement();
                str = str + " xmlns:" + key + "=" + "\"" + m_NameSpaceDef.get(key) + "\"";
            }

            return str;
        } else
        {
            return "";
        }
    }

    /**
     * Example with parent indent "" and element children a and b: writes "\n  <a/>\n  <b/>\n", so
     * the parent's close tag lines up with its open tag.
     */
    private void serializeChildren(StringBuffer strb)
    {
        if(m_Children.isEmpty())
        {
            return;
        }
        XMLNode currentchild = null;
        XMLNode lastchild = null;
        // Each pass writes the previous child, so the separator can depend on both neighbours.
        for(ListIterator li = m_Children.listIterator(); li.hasNext(); lastchild = currentchild)
        {
            currentchild = (XMLNode)li.next();
            if(lastchild != null)
            {
            	lastchild.serialize(strb);
                // A line break goes between two children only when both are decorated, so raw text
                // stays joined to its neighbours.
                if(currentchild.getDecoration() && lastchild.getDecoration()) strb.append("\n" + indent + INDENT);
            } else
            if(currentchild.getDecoration()) strb.append("\n" + indent + INDENT);
        }
		// lastchild is non-null here because the empty list returned early.
		lastchild.serialize(strb);
        // Uses the parent's indent, not the child's, so the close tag that follows sits at the
        // parent's level.
        if(lastchild.getDecoration()) strb.append("\n" + indent);
    }

    private boolean isEmpty(String str)
    {
        if(str == null || str.length() <= 0)
        	return true;
        return false;
    }
    
    public boolean removeChild(IXMLNode node) {
    	// LinkedList matches with equals, which XMLNode does not override, so the given object
    	// itself must be in the list; the parent is cleared only when it was found.
    	boolean ret = m_Children.remove(node);
    	if(ret) node.setParent(null);
    	return ret;
    }
    
    private void destroyAllChildren() {
        if(m_Children != null) {
        	ListIterator it = m_Children.listIterator();
        	while(it.hasNext()) {
        		((IXMLNode)it.next()).destroy();
        	}
        	m_Children.clear();
        	m_Children = null;
        }
    }

    /**
     * Deep copy of type, names, text, attributes, namespace definitions, decoration and children;
     * the copy has no parent.
     */
    public IXMLNode cloneWithChildren() {
        XMLNode ret = new XMLNode();
        ret.m_Type = m_Type;
        if (m_Name != null) {
            ret.m_Name = new String(m_Name);
        }
        if (m_Namespace != null) {
            ret.m_Namespace = new String(m_Namespace);
        }
        if (m_TextValue != null) {
            ret.m_TextValue = new String(m_TextValue);
        }
        if (m_Attributes != null) {
            Enumeration en = m_Attributes.propertyNames();
            while(en.hasMoreElements()) {
            	String key = (String) en.nextElement();
            	ret.addAttribute(key, m_Attributes.getProperty(key));
            }
        }
        if (m_Children != null) {
        	ListIterator it = m_Children.listIterator();
        	while(it.hasNext()) {
        		// Children are attached while the copy's indent is still "", and it is only copied
        		// afterwards, so indentChildren on the copy recomputes the nested indents from its
        		// own.
        		ret.addChild(((IXMLNode)it.next()).cloneWithChildren());
        	}
        }
        if (m_NameSpaceDef != null) {
            Enumeration en = m_NameSpaceDef.propertyNames();
            while(en.hasMoreElements()) {
            	String key = (String) en.nextElement();
            	ret.addNameSpaceDef(key, m_NameSpaceDef.getProperty(key));
            }
        }
        ret.m_Decoration = m_Decoration;
        if (indent != null) {
            ret.indent = indent;
        }
        return ret;
    }
    
    /**
     * Recursively resets every descendant's indent from this node's indent, two more spaces per
     * level.
     */
    public void indentChildren() {
        if (m_Children != null) {
        	ListIterator it = m_Children.listIterator();
        	while(it.hasNext()) {
        		Object next = it.next();
        		if(next instanceof XMLNode) {
        			XMLNode ch = (XMLNode) next;
        			ch.indent = indent + INDENT;
        			ch.indentChildren();
        		}
        	}
        }
    }
    
    /**
     * Recursively empties this node and its subtree but does not take it out of its parent's child
     * list.
     */
    public void destroy() {
        indent = null;
        m_Name = null;
        m_Namespace = null;
        m_TextValue = null;
        if(m_Attributes != null) {
        	m_Attributes.clear();
        	m_Attributes = null;
        }
        if(m_NameSpaceDef != null) {
        	m_NameSpaceDef.clear();
        	m_NameSpaceDef = null;
        }
        destroyAllChildren();
        m_Parent = null;
        
    }

}
