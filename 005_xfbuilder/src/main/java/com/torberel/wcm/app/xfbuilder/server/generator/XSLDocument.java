package com.torberel.wcm.app.xfbuilder.server.generator;

import java.util.Enumeration;
import java.util.Properties;

public class XSLDocument extends XMLDocument
{
	public final static String DEFAULT_XSLVERSION = "1.0";
      
	/**
	 * Starts with a newline so the declaration begins on its own line after the XML header.
	 */
	public final static String DOCTYPE_STRING =
	    "\n" +
	    "  <!DOCTYPE xsl:stylesheet [\n" +
	    "  <!ENTITY nbsp \"&#160;\">\n" +
	    "  ]>\n";
	
    /**
     * Only parses inside a document that carries DOCTYPE_STRING, which maps nbsp to the character
     * reference 160.
     */
    public final static String NBSP = "&nbsp;";
     
	public final static String DEFAULT_NAMESPACE_ALIAS = "xsl";
	public final static String DEFAULT_NAMESPACE_URL = "http://www.w3.org/1999/XSL/Transform";

    /**
     * Type codes for buildXSLNode. They must stay distinct because the switch there dispatches on
     * them.
     */
    public final static int XSL_PARAM = 0;
    public final static int XSL_TEMPLATE = 1;
    public final static int XSL_STYLESHEET = 2;
    public final static int XSL_VARIABLE = 3;
    public final static int XSL_PROCESSING_INST = 4;
    public final static int XSL_IF = 5;
    public final static int XSL_APPLY_TEMPLATES = 6;
    public final static int XSL_ATTRIBUTE = 7;
    public final static int XSL_CALL_TEMPLATE = 8;
    public final static int XSL_VALUE_OF = 9;
    public final static int XSL_FOR_EACH = 10;
    public final static int XSL_SORT = 11;
    public final static int XSL_CHOOSE = 12;
    public final static int XSL_WHEN = 13;
    public final static int XSL_OTHERWISE = 14;
    public final static int XSL_WITH_PARAM = 15;
    public final static int XSL_INCLUDE = 16;
    public final static int XSL_JSCOMMENT = 17;
    
    public final static String XSL_JSCOMMENT_STR = "comment";     // Name of comment tag for js script
	
	public final static String TEMP_FORMSPARAMETER = "xf:param";
	public final static String TEMP_FORMSPARAMETERS = "xf:formsparameters";
 	public final static String TEMP_BUTTONS = "xf:buttons";
    public final static String TEMP_ITEM = "item";

    public final static String ERR_DEFAULT_TEXT = "<B>!</B>";

    /**
     * Prefix including the trailing dot. Callers append the property name directly, with no
     * separator of their own.
     */
    public final static String WCM_PROPERTY_NS =	"wcmprop.";     // Namespace for WCM Properties
    
    public final static String SORTING_FIELD_SEP = ",";
	private String m_XSLVersion = "";
	private Properties m_GlobalParameters = null;
	
// General XPath definitions to get data from xml documents
    
    public final static String DATA_RES_NAME = "RESOURCE/NAME";                 // element name of resources
    public final static String DATA_RES_DISPLAYNAME = "PROPERTIES/DISPLAYNAME"; // element display name of resources
    
// General (global) attributes for Form Control

    public final static String FCATTR_CAPTION = "caption"; 		// Caption of form field (HTML internal)
    public final static String FCATTR_NAME = "name"; 			// name of form field
    public final static String FCATTR_PROPREF = "propertyRef";  // name of related property (WCM internal)
    public final static String FCATTR_PROPREF_BACKUP = "propertyRef_backup";  // for saving purpose
    public final static String FCATTR_REF = "schemaRef";		// name of related schema (WCM internal)
    public final static String FCATTR_REF_BACKUP = "schemaRef_backup";		// for saving purpose
    public final static String FCATTR_ACTION = "action";		// action to be targeted to click on form field
    public final static String FCATTR_ID = "id";				// ID of form field
    public final static String FCATTR_PROPID = "propid";	    // ID of property
    public final static String FCATTR_LANG = "lang";			// language of of form field
    public final static String FCATTR_CLASS = "class";		    // class of of form field
    public final static String FCATTR_LINK = "href";			// link of of form field
    public final static String FCATTR_URL = "url";				// url of of form fragment/picture when browsed
    public final static String FCATTR_STYLE = "style";		    // Style of of form field
    public final static String FCATTR_ERRORSTYLE = "errorstyle";		    // Style of of form field in case of an error
    public final static String FCATTR_WIDTH = "width";		    // Width of of form field
    public final static String FCATTR_HEIGHT = "height";		// Height of of form field
    public final static String FCATTR_DISPLAY = "display";		// Display value of form field
    public final static String FCATTR_BORDER = "border";		// Border value of form field
    public final static String FCATTR_CAPTION_STYLE = "caption-style";		// Style value of caption for form field
    public final static String FCATTR_HINT = "hint"; 			// Hint of form field
    public final static String FCATTR_ONEVENT = "onevent"; 		// JavaScript Event handler of form field
    public final static String FCATTR_DEFAULT = "default";		// Default value of form field
    public final static String FCATTR_VALUE = "value";	    	// Current value of form field
    public final static String FCATTR_COLSPAN = "colspan";		// Colspan of form field
    public final static String FCATTR_ROWSPAN = "rowspan";      // Rowspan of form field
    public final static String FCATTR_COLS = "cols";		    // Cols of form field
    public final static String FCATTR_ROWS = "rows";		    // Rows of form field
    public final static String FCATTR_WRAP = "wrap";		    // Wrap attribute of form field
    public final static String FCATTR_PIXWIDTH = "pixwidth";	// Pixelwidth of form field
    public final static String FCATTR_PIXHEIGHT = "pixheight";	// PixelHeight of form field
    public final static String FCATTR_XPOS = "x";			    // x-Position of form field when browsed
    public final static String FCATTR_YPOS = "y";			    // y-Position of form field when browsed
    public final static String FCATTR_TABLESTYLE = "tablestyle";// Style of form tabel 
    public final static String FCATTR_ROWSTYLE = "rowstyle";    //Style of form rows
    public final static String FCATTR_COLSTYLE = "colstyle";    //Style of form cols
    
    public final static String FCATTR_SIZE = "size";
    public final static String FCATTR_SORTING = "sorting";
    public final static String FCATTR_MAXLENGTH = "maxlength";
    public final static String FCATTR_DECORATION = "decoration";
    public final static String FCATTR_FONT = "font";
    public final static String FCATTR_COLOR = "color";
    public final static String FCATTR_ALTERNATE = "alternate";
    public final static String FCATTR_ALIGN = "align";
    public final static String FCATTR_VALIGN = "valign";
 
    public final static String FCATTR_POSITIONING = "positioning"; 			 // Positioning of form field (HTML internal, optional)
    
    public final static String FCATTR_BREAK = "breaks"; 		 // Texts with breaks
    
    public final static String FCATTR_OUTPUTLINK = "link"; 		 // OUTPUT_TEXT with link
    public final static String FCATTR_CONTROLLINK = "linkedControl"; 		 // The Control to wich the text with link leads to
    
    public final static String FCATTR_EMPTY = "empty"; 		 // Empty fields will be shown

    public final static String FCATTR_FRAME = "frame";

    public final static String FCATTR_HEADER = "header";
    
    public final static String FCATTR_MANDATORY = "mandatory";
    public final static String FCATTR_ERRORMESSAGE = "errormessage";
    
    public final static String FCATTR_HTMLFRAGMENT = "htmlfragment";
    
    public final static String FCATTR_AUTOBUTTONS = "autobuttons";     
    public final static String FCATTR_FORMTAG = "formtag";     
        
    public final static String FCATTR_CONDITION = "condition";     
    public final static String FCATTR_CONDITION_LINK = "conditionlink";     
    public final static String FCATTR_BUTTONSTYLE = "buttonstyle";     
    
    public final static String FCATTR_BUTTONIMAGE= "buttonimage";     
    
    public final static String FCATTR_BACKGROUND_IMAGE = "background-image";
    
    public final static String FCATTR_BACKGROUND_REPEAT = "background-repeat";

    public final static String FCATTR_COMBOBOX_MODE = "mode";
    public final static String FCATTR_COMBOBOX_ADD_DEFAULT_VALUE = "add_default_value";
    public final static String FCATTR_COMBOBOX_ADD_DEFAULT_DISPLAY = "add_default_disp";

    public final static String FCATTR_CAPTION_DATE = "caption_date";    
    public final static String FCATTR_CAPTION_TIME = "caption_time";    
    
    public final static String FCATTR_BUTTONTEXT_DATE = "buttontext_date";    
    public final static String FCATTR_BUTTONTEXT_TIME = "buttontext_time";

    public final static String FCATTR_BUTTONIMAGE_DATE = "buttonimage_date";    
    public final static String FCATTR_BUTTONIMAGE_TIME = "buttonimage_time";
    
    public final static String FCATTR_SIZE_DATE = "size_date";    
    public final static String FCATTR_SIZE_TIME = "size_time";
    
    public final static String FCATTR_MAXLENGTH_DATE = "maxlength_date";    
    public final static String FCATTR_MAXLENGTH_TIME = "maxlength_time";
    
    public final static String FCATTR_UNCHECKED_VALUE = "uncheckedvalue";
    
    public final static String FCATTR_USE_DISPLAY_VALUE = "useDisplayValue";

    public final static String FCATTR_STARTIN = "startin";
    
    public final static String FCATTR_ABSOLUTETABLESIZE = "absolute_tabelsize";
    
    public final static String FCATTR_CELLSPACING = "cellspacing";
    public final static String FCATTR_CELLPADDING = "cellpadding";
    public final static String FCATTR_TITLE = "title";
    public final static String FCATTR_TITLE_DATE = "title_date";
    public final static String FCATTR_TITLE_TIME = "title_time";
    
    public final static String FCATTR_LINKDESC = "linkdesc";
    public final static String FCATTR_LINKDESC_DATE = "linkdesc_date";
    
    public final static String FCATTR_FIELDSIZE = "fieldsize";
    
    public final static String FCATTR_BACKGROUND_COLOR = "bgcolor";
    
    public final static String FCATTR_TOOLBAR = "toolbar";
    public final static String FCATTR_STATUSBAR = "statusbar";
    public final static String FCATTR_MENUBAR = "menubar";

    // Additional attributes for resizeable HTML edit box
    public final static String FCATTR_RESIZABLE = "resizable";
    public final static String FCATTR_SCROLLBARS = "scrollbars";
    
    public final static String FCATTR_ABSWIDTH = "absWidth";
    public final static String FCATTR_ABSHEIGHT = "absHeight";

    // Attributes for automatic HTML table
    public final static String FCATTR_TABLE_DIMENSION = "tableDim";
    public final static String FCATTR_DISPLAYNAME = "displayName";
    public final static String FCATTR_ORIENTATION = "orientation";
    public final static String FCATTR_HALIGN_IN_CELL = "halignincell";
    public final static String FCATTR_VALIGN_IN_CELL = "valignincell";
    public final static String FCATTR_LINESTYLE = "linestyle";    
    public final static String FCATTR_MULTIVALUED = "multiValued";
    public final static String FCATTR_CELL_SIZING = "cellSizing";
    public final static String FCATTR_VALIDATION_ERROR_TEXT = "valerrortext";

    // Orientation global or per field
    public final static String FCATTR_FORM_ORIENTATION = "orientation";
    public final static String FCATTR_LOCALE_DEPENDENT_ORIENTATION = "locDepOrientation";
    
    // Additional properties for HTML Edit Box control
    public final static String FCATTR_HTMLEDIT_TOOLBAR = "toolbar";
    
    // Additional properties for a SelectList control
    public final static String FCATTR_CHECK = "checkField";
    
    // Skip empty colums in HTML tables
    public final static String FCATTR_SKIP_EMPTY = "skipEmptyCols";

    // Attributes for HTML editor view/edit interface
    public final static String FCATTR_EDITOR_STYLE = "editorstyle";
    public final static String FCATTR_TOOLBAR_STYLE = "toolbarstyle";

// General (global) attributes for HTML-Tags

    public final static String HTMLATTR_CLASS = "class";
    public final static String HTMLATTR_HEIGHT = "height";
    public final static String HTMLATTR_BORDER = "border";
    public final static String HTMLATTR_CAPTION = "caption";
    public final static String HTMLATTR_WIDTH = "width";
    public final static String HTMLATTR_SIZE = "size";
    public final static String HTMLATTR_TYPE = "type";
    public final static String HTMLATTR_NAME = "name";
    public final static String HTMLATTR_SRC = "src";
    public final static String HTMLATTR_VALUE = "value";
    public final static String HTMLATTR_COLSPAN = "colspan";
    public final static String HTMLATTR_ROWSPAN = "rowspan";
    public final static String HTMLATTR_COLS = "cols";
    public final static String HTMLATTR_ROWS = "rows";
    public final static String HTMLATTR_WRAP = "wrap";
    public final static String HTMLATTR_STYLE = "style";
    public final static String HTMLATTR_ALIGN = "align";	  // Not valid for input <B>align</B>
    public final static String HTMLATTR_VALIGN = "valign";	  // Not valid for input
    public final static String HTMLATTR_HALIGN = "halign";	  // Not valid for input
    public final static String HTMLATTR_HREF = "href";
    public final static String HTMLATTR_TARGET = "target";
    public final static String HTMLATTR_MAXLENGTH = "maxlength";
    public final static String HTMLATTR_FACE = "face";
    public final static String HTMLATTR_COLOR = "color";
    public final static String HTMLATTR_ALT = "alt";
    public final static String HTMLATTR_FRAME = "frame";
    public final static String HTMLATTR_ONCLICK = "onclick";  // Event is part of event attributes introduced at <B>HTML4</B> 
    public final static String HTMLATTR_ID = "id";
    public final static String HTMLATTR_BACKGROUND = "background";
    public final static String HTMLATTR_BGCOLOR = "bgcolor";
    public final static String HTMLATTR_ONLOAD = "onload";    // Event is part of event attributes introduced at <B>HTML4</B>
    public final static String HTMLATTR_CELLSPACING = "cellspacing";
    public final static String HTMLATTR_CELLPADDING = "cellpadding";
    public final static String HTMLATTR_TITLE = "title";
    public final static String HTMLATTR_TABINDEX = "tabindex";
    public final static String HTMLATTR_DIRECTION = "dir";    

public XSLDocument()
{
    // All three shorter constructors end in the four-argument one, so the root, namespace and
    // version setup always runs.
    this(null, null, DEFAULT_XSLVERSION);
}

public XSLDocument(String XMLVersion)
{
    this(XMLVersion, null, DEFAULT_XSLVERSION);
    return;
}

public XSLDocument(String XMLVersion, String Encoding)
{
    this(XMLVersion, Encoding, DEFAULT_XSLVERSION);
    return;
}
/**
 * @param XMLVersion
 * @param Encoding
 * @param XSLVersion
 *
 */
public XSLDocument(String XMLVersion, String Encoding, String XSLVersion)
{
    super(XMLVersion, Encoding);
    // Root element, alias and namespace URL together make the root xsl:stylesheet. The URL must
    // match the XSLT namespace exactly, or processors treat the xsl: elements as literal output.
    super.setRootElement("stylesheet");
    super.setNameSpaceAlias(DEFAULT_NAMESPACE_ALIAS);
    super.setNameSpaceURL(DEFAULT_NAMESPACE_URL);
    // A null XSL version falls back to DEFAULT_XSLVERSION; setXSLVersion does not apply this
    // fallback.
    m_XSLVersion = (XSLVersion == null)?DEFAULT_XSLVERSION:XSLVersion;
    return;
}
/**
 * @return XSL version
 *
 */
public String getXSLVersion()
{
    return m_XSLVersion;
}
/**
 * @param XSLVersion
 *
 */
public void setXSLVersion(String XSLVersion)
{
    m_XSLVersion = XSLVersion;
    return;
}
/**
 * @return IXMLNode Root node of xsl document
 *
 */
@Override
public IXMLNode buildDocument()
{
    IXMLNode xslRoot=null;
    // The doctype must be set before super.buildDocument so that the nbsp entity is declared in
    // the output; without it any "&nbsp;" text (see NBSP) is an undefined entity and an XML parser
    // rejects the stylesheet.
    super.setDocumentTypeString(DOCTYPE_STRING);
    xslRoot = super.buildDocument();
    // The version attribute is written from the configured XSL version (see getXSLVersion).
    xslRoot.addAttribute("version", m_XSLVersion);

	// If global parameters exist insert them

	if (m_GlobalParameters != null)
	{
	    // The "PARAMETER SECTION" child goes in ahead of the generated params.
	    xslRoot.addChild(IXMLNode.COMMENT, null, null, "PARAMETER SECTION");
		// Properties enumerates in hash order, so the params do not keep the order in which
		// addParameter was called.
		Enumeration en = m_GlobalParameters.propertyNames();
		for(String name; en.hasMoreElements(); )
		{
		    name = (String)en.nextElement();
		    // addParameter never stores an empty value, so every param built here carries a
		    // select.
		    String select = (String)m_GlobalParameters.get(name);
		    if (name != null)
		    {
			    buildXSLNode(xslRoot, XSL_PARAM, name, select);
		    }   
		}
	}  
    
    return xslRoot;
}
/**
 * @param name
 * @param value
 *
 */
public void addParameter(String name, String value)
{
	// A null or empty name or value is ignored silently. A repeated name overwrites the earlier
	// value, so the last call wins.
	if (isEmpty(name) || isEmpty(value))
		return ;
	// Created lazily; while it stays null, buildDocument writes no parameter section at all.
	if (m_GlobalParameters == null)
	{
		m_GlobalParameters = new Properties();
	}
	m_GlobalParameters.setProperty(name, value);
    return;
}
/**
 * @param parent
 * @param Type
 * @return IXMLNode
 *
 */
public IXMLNode addXSLNode(IXMLNode parent, int Type)
{
    // Same as buildXSLNode(parent, Type): no attributes, appended rather than prepended.
    return buildXSLNode(parent, Type, null, null, false); 
}
/**
 * @param parent
 * @param Type
 * @return IXMLNode
 *
 */
public IXMLNode buildXSLNode(IXMLNode parent, int Type)
{
    return buildXSLNode(parent, Type, null, null, false); 
}
/**
 * @param parent
 * @param Type
 * @param Attr01
 * @return IXMLNode
 *
 */
public IXMLNode buildXSLNode(IXMLNode parent, int Type, String Attr01)
{
    return buildXSLNode(parent, Type, Attr01, null, false); 
}
/**
 * @param parent
 * @param Type
 * @param Attr01
 * @param Attr02
 * @return IXMLNode
 *
 */
public IXMLNode buildXSLNode(IXMLNode parent, int Type, String Attr01, String Attr02)
{
    return buildXSLNode(parent, Type, Attr01, Attr02, false); 
}
/**
 * @param parent
 * @param Type
 * @param prepend
 *
 */
public IXMLNode buildXSLNode(IXMLNode parent, int Type, boolean prepend)
{
    return buildXSLNode(parent, Type, null, null, prepend);
}
public IXMLNode buildXSLNode(IXMLNode parent, int Type, String Attr01, boolean prepend)
{
    return buildXSLNode(parent, Type, Attr01, null, prepend);
}
/**
 * @param parent
 * @param Type
 * @param Attr01
 * @param Attr02
 * @param prepend
 *
 */
public IXMLNode buildXSLNode(IXMLNode parent, int Type, String Attr01, String Attr02,  boolean prepend)
{

    IXMLNode child = null;
    // The alias is read on every call, so nodes built after setNameSpaceAlias use the new prefix.
    String ns = super.getNameSpaceAlias();
    // An unknown Type, including XSL_STYLESHEET which has no case here, adds nothing and returns
    // null, so callers that chain on the result must expect null. Adding a new XSL_ code needs a
    // matching case here.
    switch (Type)
    {
    	case XSLDocument.XSL_PROCESSING_INST : 
    	        if (prepend)
	    		    child = parent.insertChild(IXMLNode.ELEMENT, ns, "processing-instruction", 0);
    		    else
	    		    child = parent.addChild(IXMLNode.ELEMENT, ns, "processing-instruction");
    		    // For processing-instruction, if and attribute, Attr02 becomes the element's text
    		    // content, not an attribute.
    		    if (Attr01 != null)
    		        child.addAttribute("name", Attr01);
    		    if (Attr02 != null)
    		        child.setTextValue(Attr02);
	    	    break;
    	case XSLDocument.XSL_PARAM :
    	        if (prepend)
	    		    child = parent.insertChild(IXMLNode.ELEMENT, ns, "param", 0);
    		    else
	    		    child = parent.addChild(IXMLNode.ELEMENT, ns, "param");
    		    if (Attr01 != null)
    		        child.addAttribute("name", Attr01);
    		    // An empty select would be an invalid XPath, so it is left out and the param falls
    		    // back to the XSLT default of an empty string.
    		    if (Attr02 != null && Attr02.length() > 0)
    		        child.addAttribute("select", Attr02);
	    	    break;
    	case XSLDocument.XSL_TEMPLATE :
    	        if (prepend)
	    		    child = parent.insertChild(IXMLNode.ELEMENT, ns, "template", 0);
    		    else
    		        child = parent.addChild(IXMLNode.ELEMENT, ns, "template");
    		    // For template, Attr01 is the match pattern, not a template name.
    		    if (Attr01 != null)
    		        child.addAttribute("match", Attr01);
	    	    break;
    	case XSLDocument.XSL_VARIABLE:
			if (prepend)
				child = parent.insertChild(IXMLNode.ELEMENT, ns, "variable", 0);
			else
				child = parent.addChild(IXMLNode.ELEMENT, ns, "variable");
			if (Attr01 != null)
				child.addAttribute("name", Attr01);
			// Same rule as for param: a null or empty select is omitted.
			if ((Attr02 != null) && (Attr02.length() > 0))
				child.addAttribute("select", Attr02);
			break;
    	case XSLDocument.XSL_ATTRIBUTE:
			if (prepend)
				child = parent.insertChild(IXMLNode.ELEMENT, ns, "attribute", 0);
			else
				child = parent.addChild(IXMLNode.ELEMENT, ns, "attribute");
			if (Attr01 != null)
				child.addAttribute("name", Attr01);
			if (Attr02 != null)
				child.setTextValue(Attr02);
			break;
    	case XSLDocument.XSL_IF:
			if (prepend)
				child = parent.insertChild(IXMLNode.ELEMENT, ns, "if", 0);
			else
				child = parent.addChild(IXMLNode.ELEMENT, ns, "if");
			if (Attr01 != null)
				child.addAttribute("test", Attr01);
			if (Attr02 != null)
				child.setTextValue(Attr02);
			break;
    	case XSLDocument.XSL_INCLUDE:
			if (prepend)
				child = parent.insertChild(IXMLNode.ELEMENT, ns, "include", 0);
			else
				child = parent.addChild(IXMLNode.ELEMENT, ns, "include");
			// isEmpty also skips an empty href, not just null.
			if (! XMLDocument.isEmpty(Attr01))
				child.addAttribute("href", Attr01);
			break;
    	case XSLDocument.XSL_APPLY_TEMPLATES:
	    	    if (prepend)
				child = parent.insertChild(IXMLNode.ELEMENT, ns, "apply-templates", 0);
	    	    else
				child = parent.addChild(IXMLNode.ELEMENT, ns, "apply-templates");
			// With no select, apply-templates processes all child nodes of the current node.
			if (! XMLDocument.isEmpty(Attr01))
				child.addAttribute("select", Attr01);
			break;
		case XSLDocument.XSL_WITH_PARAM:
			if (prepend)
				child = parent.insertChild(IXMLNode.ELEMENT, ns, "with-param", 0);
			else
				child = parent.addChild(IXMLNode.ELEMENT, ns, "with-param");
			if (! isEmpty(Attr01))
				child.addAttribute("name", Attr01 );
			if (! isEmpty(Attr02))
				child.addAttribute("select", Attr02);
			break;
    	case XSLDocument.XSL_CALL_TEMPLATE :
	    	    if (prepend)
	    		    child = parent.insertChild(IXMLNode.ELEMENT, ns, "call-template", 0);
	    		else
	    		    child = parent.addChild(IXMLNode.ELEMENT, ns, "call-template");
	    		if (Attr01 != null)
	    		    child.addAttribute("name", Attr01);
	    	    break;
    	case XSLDocument.XSL_VALUE_OF :
	    	    if (prepend)
	    		    child = parent.insertChild(IXMLNode.ELEMENT, ns, "value-of", 0);
	    		else
	    		    child = parent.addChild(IXMLNode.ELEMENT, ns, "value-of");
	    		if (Attr01 != null)
	    		    child.addAttribute("select", Attr01);
	// disable output escaping on the value-of tag; not within an xsl:attribute, which has no
	// output escaping to disable and where XSLT processors refuse it
	    		if (Attr02 != null && "yes".equalsIgnoreCase(Attr02) && !isInAttribute(parent, ns))
	    		    child.addAttribute("disable-output-escaping", Attr02);    		    
	    	    break;
    	case XSLDocument.XSL_FOR_EACH :
	    	    if (prepend)
	    		    child = parent.insertChild(IXMLNode.ELEMENT, ns, "for-each", 0);
	    		else
	    		    child = parent.addChild(IXMLNode.ELEMENT, ns, "for-each");
	    		if (Attr01 != null)
	    		    child.addAttribute("select", Attr01);
	    	    break;    	
    	case XSLDocument.XSL_SORT:
			if (prepend)
				child = parent.insertChild(IXMLNode.ELEMENT, ns, "sort", 0);
			else
				child = parent.addChild(IXMLNode.ELEMENT, ns, "sort");
			if (! isEmpty(Attr01)) {
				// The order attribute is written only together with select. An order given with an
				// empty select is dropped.
				child.addAttribute("select", Attr01);
				if (! isEmpty(Attr02))
					child.addAttribute("order", Attr02);
			}
			break;
    	case XSLDocument.XSL_CHOOSE:
			if (prepend)
				child = parent.insertChild(IXMLNode.ELEMENT, ns, "choose", 0);
			else
				child = parent.addChild(IXMLNode.ELEMENT, ns, "choose");
			break;
    	case XSLDocument.XSL_WHEN:
			if (prepend)
				child = parent.insertChild(IXMLNode.ELEMENT, ns, "when", 0);
			else
				child = parent.addChild(IXMLNode.ELEMENT, ns, "when");
			if (Attr01 != null)
				child.addAttribute("test", Attr01);
			break;
    	case XSLDocument.XSL_OTHERWISE:
			if (prepend)
				child = parent.insertChild(IXMLNode.ELEMENT, ns, "otherwise", 0);
			else
				child = parent.addChild(IXMLNode.ELEMENT, ns, "otherwise");
			break;
    	// The element is created in the stylesheet namespace, so the result is xsl:comment. Its
    	// name matches XSL_JSCOMMENT_STR and both must change together.
    	case XSLDocument.XSL_JSCOMMENT:
            if (prepend)
                child = parent.insertChild(IXMLNode.ELEMENT, ns, "comment", 0);
            else
                child = parent.addChild(IXMLNode.ELEMENT, ns, "comment");
            break;
	}
    return child;
}

/**
 * True if node is an xsl:attribute or lies inside one through XSL instructions only.
 */
private static boolean isInAttribute(IXMLNode node, String ns)
{
    for (; node != null && ns != null && ns.equals(node.getNamespace()); node = node.getParent())
    {
        if ("attribute".equals(node.getTagname()))
            return true;
    }
    return false;
}
}
