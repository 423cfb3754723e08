/*
 * Builds a captioned drop-down of an HTML editor as XSL output nodes: a label wrapped in font, a
 * non-breaking space, and a select whose onChange calls doComplexAction with the field id, the
 * selection constant and the chosen value. The constructor stores the settings and runs
 * initProperties, which picks default option labels, option values and a caption for the given
 * selection constant. addSelection then writes the elements and uses the default caption when none
 * is set. appendOptions writes one option per label.
 */
package com.torberel.wcm.app.xfbuilder.server.generator.xsldocs;

import com.torberel.wcm.app.xfbuilder.server.generator.IXMLNode;
import com.torberel.wcm.app.xfbuilder.server.generator.XSLDocument;

import java.util.HashMap;

public class HTMLEditorSelectionXSL extends XSLDocument 
{
	// Selections
	public static final String SELECTION_STYLE = "cHX";

	public static final String SELECTION_FONT_SIZE = "cFONT_SIZE";

	public static final String SELECTION_FORE_COLOR = "cFORE_COLOR";

	public static final String SELECTION_BACK_COLOR = "cBACK_COLOR";

	// Caption
	public static final String CAPTION_STYLE = "urTxtStd";

	// Styles
	private static final String[] STYLES = { "Standard", "H1", "H2", "H3",
			"H4", "H5", "H6" };

	/**
	 * Paired with STYLES by index, so Standard maps to the escaped P tag and H1 to the escaped H1
	 * tag.
	 */
	private static final String[] STYLE_VALUES = { "&lt;P&gt;", "&lt;H1&gt;",
			"&lt;H2&gt;", "&lt;H3&gt;", "&lt;H4&gt;", "&lt;H5&gt;",
			"&lt;H6&gt;"

	};

	// Size
	private static final String[] FONT_SIZES = { "medium", "xx-small",
			"x-small", "small", "large", "x-large", "xx-large"

	};

	/**
	 * Paired with FONT_SIZES by index: medium gives 4, xx-small gives 1 and xx-large gives 7.
	 */
	private static final String[] FONT_SIZE_VALUES = { "4", "1", "2", "3", "5",
			"6", "7"

	};

	// Colors
	private static final String[] COLORS = { "Standard", "Blue", "Green",
			"Red", "White", "Yellow", "Magenta"

	};

	/**
	 * Paired with COLORS by index; Standard sends an empty value.
	 */
	private static final String[] COLOR_VALUES = { "", "Blue", "Green",
			"Red", "White", "Yellow", "Magenta"

	};

	public static final String[] COLORES = { };

	// Members
	private String m_id = null;

	private String m_action = null;

	private String m_field = null;

	private String m_caption = null;

	/**
	 * Holds two parallel arrays: index 0 has the option labels and index 1 has the option values.
	 */
	private Object[] m_options = null;

	// Defaults per selection type
	private HashMap m_defaultoptions = null;

	private HashMap m_defaultoptionvalues = null;

	private HashMap m_defaultcaptions = null;

	private int m_tabIndex;

	public HTMLEditorSelectionXSL(String id, String action, String field, int tabIndex) 
	{
		m_id = id;
		m_action = action;
		m_field = field;
		m_tabIndex = tabIndex;
		initProperties();
	}

	public String getID() 
	{
		return m_id;
	}

	public void setID(String value) 
	{
		m_id = value;
	}

	public String getAction() 
	{
		return m_action;
	}

	public void setAction(String value) 
	{
		m_action = value;
	}

	public String getField() 
	{
		return m_field;
	}

	public void setField(String value) 
	{
		m_field = value;
	}

	public String getCaption() 
	{
		return m_caption;
	}

	public void setCaption(String value) 
	{
		m_caption = value;
	}

	public Object[] getOptions()
	{
		return m_options;
	}
	
	public void setOptions(Object[] value)
	{
		m_options = value;
	}
	
	/**
	 * Writes nothing when parent or options are null. A blank caption is replaced by the default
	 * for the action and stored back, so for SELECTION_FONT_SIZE the label reads Textsize.
	 */
	public void addSelection(CreateXSLDocument doc, IXMLNode parent) 
	{
		if (parent == null) return;
		if (m_options == null) return;
		if (m_caption == null || m_caption.trim().length() == 0) 
			m_caption = (String) m_defaultcaptions.get(m_action);
		IXMLNode caption = parent.addChild(IXMLNode.ELEMENT,
				null, "font");
		caption.addAttribute("class", CAPTION_STYLE);
		caption = caption.addChild(IXMLNode.ELEMENT, null, "label");
		// The label's for attribute and the select's id both use m_id, which ties the caption to
		// the drop-down.
		caption.addAttribute("for", m_id);
		caption.addChild(IXMLNode.SIMPLETEXT, null, null, m_caption);
		parent.addChild(IXMLNode.SIMPLETEXT, null, null, "&nbsp;");
		IXMLNode node2 = parent.addChild(IXMLNode.ELEMENT, null,
				"select");
		node2.addAttribute("id", m_id);
		node2.addAttribute("class", "urDdlWhlSml");
		// this.value passes the value of the chosen option, for example 4 when medium is picked in
		// the size list.
		node2.addAttribute("onChange",
				"javascript:doComplexAction('" + m_field + "'," + m_action
						+ ", this.value);");
		doc.addTabIndex(node2, m_tabIndex, m_tabIndex);
		appendOptions(node2);
	}

	/**
	 * Both entries of m_options must be String arrays, and the values array must be at least as
	 * long as the labels, since each label's index picks its value.
	 */
	private void appendOptions(IXMLNode parent) 
	{
		String[] keys = (String[]) m_options[0];
		String[] values = (String[]) m_options[1];
		for (int i = 0; i < keys.length; i++) 
		{
			IXMLNode node = parent.addChild(IXMLNode.ELEMENT,
					null, "option");
			node.addAttribute("value", values[i]);
			node.addChild(IXMLNode.SIMPLETEXT, null, null, keys[i]);
		}
	}

	private void initProperties() 
	{
		m_defaultoptions = new HashMap();
		m_defaultoptions.put(SELECTION_STYLE, STYLES);
		m_defaultoptions.put(SELECTION_FONT_SIZE, FONT_SIZES);
		m_defaultoptions.put(SELECTION_FORE_COLOR, COLORS);
		m_defaultoptions.put(SELECTION_BACK_COLOR, COLORS);

		m_defaultoptionvalues = new HashMap();
		m_defaultoptionvalues.put(SELECTION_STYLE, STYLE_VALUES);
		m_defaultoptionvalues.put(SELECTION_FONT_SIZE, FONT_SIZE_VALUES);
		m_defaultoptionvalues.put(SELECTION_FORE_COLOR, COLOR_VALUES);
		m_defaultoptionvalues.put(SELECTION_BACK_COLOR, COLOR_VALUES);

		m_defaultcaptions = new HashMap();
		m_defaultcaptions.put(SELECTION_STYLE, "Styles");
		m_defaultcaptions.put(SELECTION_FONT_SIZE, "Textsize");
		m_defaultcaptions.put(SELECTION_FORE_COLOR, "<nobr>Font Color</nobr>");
		m_defaultcaptions.put(SELECTION_BACK_COLOR, "Backcolor");
		// For an action other than the four selection constants both entries are null, so the
		// options must then be set through setOptions before addSelection.
		m_options = new Object[] { m_defaultoptions.get(m_action),
				m_defaultoptionvalues.get(m_action) };
	}
}
