/*
 * Generates one HTML select element inside an XSL document for an editor toolbar action, with its
 * options chosen by the action code. The constructor stores the action, field and indices, then
 * calls initProperties to fill five maps keyed by action code with parallel label, resource-key
 * and value arrays and caption data. addSelection creates the select, wires its onChange and
 * onKeyDown handlers and tab index, then calls appendOptions. appendOptions writes a "NOP" caption
 * option followed by one option per array entry.
 */
package com.torberel.wcm.app.xfbuilder.server.generator.xsldocs;

import com.torberel.wcm.app.xfbuilder.server.generator.IXMLNode;
import com.torberel.wcm.app.xfbuilder.server.generator.XSLDocument;

import java.util.HashMap;

public class HTMLEditor2SelectionXSL extends XSLDocument {
/**
 * The four codes starting with "c" take the else branch in addSelection, which routes the choice
 * through doComplexAction.
 */
public static final String SELECTION_STYLE = "cHX";
public static final String SELECTION_FONT_SIZE = "cFONT_SIZE";
public static final String SELECTION_FORE_COLOR = "cFORE_COLOR";
public static final String SELECTION_BACK_COLOR = "cBACK_COLOR";

/**
 * These codes start with "do", so addSelection gives each its own JavaScript handler named by the
 * code itself.
 */
public static final String SELECTION_TABLE_COLOR = "doModifyTableColorAction";
public static final String SELECTION_RESIZE_EDITOR = "doResizeEditor";

private final static String RESKEY_SELECTION_TABLE_COLOR_CAPTION = "HE_ACTIONHINT_TABLECOLOR";

private final static String CSS_CLASS_SELECTION = "urDdlWhlSml";

/**
 * Each group of three arrays is parallel: appendOptions reads the label, resource key and value at
 * the same index, and it loops over the label array's length, so the key and value arrays must be
 * at least that long.
 */
private final static String[] RESKEYS_STYLES = {
    "HE_OPTION_FONTSTYLE_STD", "HE_OPTION_FONTSTYLE_H1", "HE_OPTION_FONTSTYLE_H2",
    "HE_OPTION_FONTSTYLE_H3", "HE_OPTION_FONTSTYLE_H4", "HE_OPTION_FONTSTYLE_H5",
    "HE_OPTION_FONTSTYLE_H6"};
private final static String[] STYLES = {
    "Standard", "H1", "H2", "H3", "H4", "H5", "H6", };
/**
 * These are entity references, so "&lt;H1&gt;" stands for the tag <H1> once the XML is parsed.
 */
private final static String[] STYLE_VALUES = {
    "&lt;P&gt;", "&lt;H1&gt;", "&lt;H2&gt;", "&lt;H3&gt;", "&lt;H4&gt;", "&lt;H5&gt;", "&lt;H6&gt;", };

private final static String[] RESKEYS_FONT_SIZES = {
    "HE_OPTION_FONTSIZE_MED", "HE_OPTION_FONTSIZE_SXX", "HE_OPTION_FONTSIZE_SX",
    "HE_OPTION_FONTSIZE_S", "HE_OPTION_FONTSIZE_L", "HE_OPTION_FONTSIZE_LX",
    "HE_OPTION_FONTSIZE_LXX"};
private final static String[] FONT_SIZES = {
    "medium", "xx-small", "x-small",
    "small", "large", "x-large",
    "xx-large"};
/**
 * Paired by index with FONT_SIZES, so the "medium" option at index 0 submits the value "4".
 */
private final static String[] FONT_SIZE_VALUES = {
    "4", "1", "2",
    "3", "5", "6",
    "7"};

private final static String[] RESKEYS_COLORS = {
    "HE_OPTION_COLOR_STD", "HE_OPTION_COLOR_BLACK", "HE_OPTION_COLOR_WHITE",
    "HE_OPTION_COLOR_RED", "HE_OPTION_COLOR_GREEN", "HE_OPTION_COLOR_BLUE",
    "HE_OPTION_COLOR_CYAN", "HE_OPTION_COLOR_MAGENTA", "HE_OPTION_COLOR_YELLOW"};
private final static String[] COLORS = {
    "Standard", "Black", "White", 
    "Red", "Green", "Bule",
    "Cyan", "Magenta", "Yellow"};
/**
 * The first value is empty, so choosing the standard color submits an empty string.
 */
private final static String[] COLOR_VALUES = {
    "", "Black", "White", 
    "Red", "Green", "Blue",
    "Cyan", "Magenta", "Yellow"};

private final static String[] RESKEYS_SCREEN_SIZE = {
    "HE_OPTION_SSIZE_400300", "HE_OPTION_SSIZE_640480", "HE_OPTION_SSIZE_800600", "HE_OPTION_SSIZE_1024768"};
private final static String[] SCREEN_SIZE ={
    "400x300", "640x480", "800x600", "1024x768"};
private final static String[] SCREEN_SIZE_VALUES ={
    "1", "2", "3", "4"};

public final static String[] COLORES = new String[]{};

private String m_action = null;
private String m_field = null;

/**
 * Keyed by action code; initProperties fills these maps, and appendOptions reads them.
 */
private HashMap m_defaultoptions = null;
private HashMap m_defaultoptionKeys = null;
private HashMap m_defaultoptionvalues = null;
private HashMap m_defaultcaptions = null;
private HashMap m_defaultcaptionKeys = null;

/**
 * A negative tab index makes addSelection emit tabindex -1 instead of calling doc.addTabIndex.
 */
private int m_tabIndex, m_actionIndex;

/**
 * initProperties runs here, so the maps are filled before addSelection can be called.
 */
public HTMLEditor2SelectionXSL(String action, String field, int actionIndex, int tabIndex) {
	super();
	m_action = action;
	m_field = field;
  m_actionIndex = actionIndex;
  m_tabIndex = tabIndex;
  initProperties();
}

public String getAction() {
	return m_action;
}

public void setAction(String value) {
	this.m_action = value;
}

public String getField() {
	return m_field;
}

public void setField(String value) {
	this.m_field = value;
}

public void addSelection(CreateXSLDocument doc, IXMLNode parent) {
	if (parent == null) return;
	
	IXMLNode node = parent.addChild(IXMLNode.ELEMENT, null, "select");
	// The id joins the field and action index, e.g. field "body" with index 3 gives
	// "body_actionlink_3".
	node.addAttribute("id", m_field + "_actionlink_" + m_actionIndex);
	node.addAttribute("class", CSS_CLASS_SELECTION);
	
	// The action must be non-null here. A "do" code other than the two handled below gets no
	// onChange attribute.
	if (m_action.startsWith("do")) {
		if (m_action.equalsIgnoreCase(SELECTION_TABLE_COLOR)) {
			// The handler is built as an xsl:attribute so a localized caption can sit between two
			// text pieces, giving javascript:doModifyTableColorAction('field', this.value,
			// '<caption>');
			IXMLNode attr = buildXSLNode(node, XSL_ATTRIBUTE, "onChange");
      attr.addChild(IXMLNode.SIMPLETEXT, null, null, "javascript:"+SELECTION_TABLE_COLOR+"('" + m_field + "', this.value, '");
      
      doc.addGlobalResourceLink(attr, RESKEY_SELECTION_TABLE_COLOR_CAPTION);
      
      attr.addChild(IXMLNode.SIMPLETEXT, null, null, "');");
		} else if (m_action.equalsIgnoreCase(SELECTION_RESIZE_EDITOR)) {
			node.addAttribute("onChange", "javascript:"+SELECTION_RESIZE_EDITOR+"('" + m_field + "', this.value);");
		}
	} else {
		// The action code is inserted unquoted, so the script sees it as a JavaScript expression
		// rather than a string literal.
		node.addAttribute("onChange", "javascript:doComplexAction('" + m_field + "'," + m_action + ", this.value);");
	}
	// This handler always names the "_actionlink_1" id, whatever m_actionIndex is.
	node.addAttribute("onKeyDown", "editortoolbarswitch(this,'" + m_field + "_actionlink_1', '" + m_field + "-skipend')");
  // The same value is passed as both tab index arguments.
  if (m_tabIndex >= 0)
    doc.addTabIndex(node, m_tabIndex, m_tabIndex);
  else node.addAttribute("tabindex", "-1");
	appendOptions(doc, node);
}


/**
 * m_action must be one of the six codes registered in initProperties; otherwise the map lookups
 * return null.
 */
private void appendOptions(CreateXSLDocument doc, IXMLNode parent) {
	String[] names = (String[])m_defaultoptions.get(m_action);
	String[] keys = (String[])m_defaultoptionKeys.get(m_action);
	String[] values = (String[])m_defaultoptionvalues.get(m_action);
	
	// first entry is a caption without an action
	IXMLNode node = parent.addChild(IXMLNode.ELEMENT, null, "option");
	// "NOP" marks the leading caption entry as one that carries no action.
	node.addAttribute("value", "NOP");
	String key = (String)m_defaultcaptionKeys.get(m_action);
	// All six codes have a caption key, so the literal caption text is used only if the key lookup
	// returns an empty value.
	if (isEmpty(key)) {
		node.addChild(IXMLNode.SIMPLETEXT, null, null, (String)m_defaultcaptions.get(m_action));
	} else {
		doc.addGlobalResourceLink(node, key);
	}
	for (int i = 0; i < names.length; i++) {
		node = parent.addChild(IXMLNode.ELEMENT, null, "option");
		node.addAttribute("value", values[i]);
		
		// Every resource-key array holds only non-null entries, so the plain label is written only
		// when a key is null.
		if (keys[i] != null)
			doc.addGlobalResourceLink(node, keys[i]);
		else
			node.addChild(IXMLNode.SIMPLETEXT, null, null, names[i]);

	}
}


/**
 * Each map is built only while it is null, so calling this again keeps the maps that already
 * exist.
 */
private void initProperties() {
	if (m_defaultoptions == null) {
		m_defaultoptions = new HashMap();
		m_defaultoptions.put(SELECTION_STYLE, STYLES);
		m_defaultoptions.put(SELECTION_FONT_SIZE, FONT_SIZES);
		m_defaultoptions.put(SELECTION_FORE_COLOR, COLORS);
		m_defaultoptions.put(SELECTION_BACK_COLOR, COLORS);
		m_defaultoptions.put(SELECTION_TABLE_COLOR, COLORS);
		m_defaultoptions.put(SELECTION_RESIZE_EDITOR, SCREEN_SIZE);
	}

	if (m_defaultoptionKeys == null) {
		m_defaultoptionKeys = new HashMap();
		m_defaultoptionKeys.put(SELECTION_STYLE, RESKEYS_STYLES);
		m_defaultoptionKeys.put(SELECTION_FONT_SIZE, RESKEYS_FONT_SIZES);
		m_defaultoptionKeys.put(SELECTION_FORE_COLOR, RESKEYS_COLORS);
		m_defaultoptionKeys.put(SELECTION_BACK_COLOR, RESKEYS_COLORS);
		m_defaultoptionKeys.put(SELECTION_TABLE_COLOR, RESKEYS_COLORS);
		m_defaultoptionKeys.put(SELECTION_RESIZE_EDITOR, RESKEYS_SCREEN_SIZE);
  }
  
  if (m_defaultoptionvalues == null) {
  	m_defaultoptionvalues = new HashMap();
  	m_defaultoptionvalues.put(SELECTION_STYLE, STYLE_VALUES);
  	m_defaultoptionvalues.put(SELECTION_FONT_SIZE, FONT_SIZE_VALUES);
  	m_defaultoptionvalues.put(SELECTION_FORE_COLOR, COLOR_VALUES);
  	m_defaultoptionvalues.put(SELECTION_BACK_COLOR, COLOR_VALUES);
  	m_defaultoptionvalues.put(SELECTION_TABLE_COLOR, COLOR_VALUES);
  	m_defaultoptionvalues.put(SELECTION_RESIZE_EDITOR, SCREEN_SIZE_VALUES);
  }
  
	if (m_defaultcaptions == null) {
		m_defaultcaptions = new HashMap();
		m_defaultcaptions.put(SELECTION_STYLE, "Style");
		m_defaultcaptions.put(SELECTION_FONT_SIZE, "Text Size");
		m_defaultcaptions.put(SELECTION_FORE_COLOR, "Foreground");
		m_defaultcaptions.put(SELECTION_BACK_COLOR, "Background");
		m_defaultcaptions.put(SELECTION_TABLE_COLOR, "Table Color");
    m_defaultcaptions.put(SELECTION_RESIZE_EDITOR, "Sceen Size");
	}

	if (m_defaultcaptionKeys == null) {
		m_defaultcaptionKeys = new HashMap();
		m_defaultcaptionKeys.put(SELECTION_STYLE, "HE_SELECTION_STYLE");
		m_defaultcaptionKeys.put(SELECTION_FONT_SIZE, "HE_SELECTION_FONT_SIZE");
		m_defaultcaptionKeys.put(SELECTION_FORE_COLOR, "HE_SELECTION_FORE_COLOR");
		m_defaultcaptionKeys.put(SELECTION_BACK_COLOR, "HE_SELECTION_BACK_COLOR");
		m_defaultcaptionKeys.put(SELECTION_TABLE_COLOR, "HE_SELECTION_TABLE_COLOR");
    m_defaultcaptionKeys.put(SELECTION_RESIZE_EDITOR, "HE_SELECTION_RESIZE_EDITOR");
	}
}


}
