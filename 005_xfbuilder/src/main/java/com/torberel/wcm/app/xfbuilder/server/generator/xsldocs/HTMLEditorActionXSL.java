/*
 * Builds one toolbar button of an HTML editor as XSL output nodes: a link whose href calls
 * doSimpleAction with the field id and the action constant, and inside it an image whose src is
 * put together when the stylesheet runs. The constructor stores the settings and runs
 * initProperties, which fills the shared action-to-icon map. When no icon URL was given, addAction
 * looks the icon up in that map. Setters may change any setting between construction and
 * addAction, and addAction reads the fields as they stand at the time of the call.
 */
package com.torberel.wcm.app.xfbuilder.server.generator.xsldocs;

import com.torberel.wcm.app.xfbuilder.server.generator.IXMLNode;
import com.torberel.wcm.app.xfbuilder.server.generator.XSLDocument;

import java.util.HashMap;

public class HTMLEditorActionXSL extends XSLDocument 
{
	// Actions
	public static final String ACTION_PRINT = "cPRINT";

	public static final String ACTION_PREVIEW = "cPREVIEW";

	public static final String ACTION_CUT = "cCUT";

	public static final String ACTION_COPY = "cCOPY";

	public static final String ACTION_PASTE = "cPASTE";

	public static final String ACTION_BOLD = "cBOLD";

	public static final String ACTION_ITALIC = "cITALIC";

	public static final String ACTION_UNDERLINE = "cUNDERLINE";

	public static final String ACTION_STRIKETHRU = "cSTRIKETHRU";

	public static final String ACTION_SUBSCRIPT = "cSUBSCRIPT";

	public static final String ACTION_SUPERSCRIPT = "cSUPERSCRIPT";

	public static final String ACTION_PAPBUL = "cPARABUL";

	public static final String ACTION_PARANUM = "cPARANUM";

	public static final String ACTION_INDENT = "cINDENT";

	public static final String ACTION_OUTDENT = "cOUTDENT";

	public static final String ACTION_LEFT = "cLEFT";

	public static final String ACTION_CENTER = "cCENTER";

	public static final String ACTION_RIGHT = "cRIGHT";

	public static final String ACTION_LINK = "cLINK";

	public static final String ACTION_IMAGE = "cIMAGE";

	// Icons
	public static final String IMG_IMAGE = "ico12_image.gif";

	/**
	 * Icon file names are appended after the /htmledit/ folder in the generated image src.
	 */
	public static final String IMG_PRINT = "ico12_print.gif";

	public static final String IMG_PREVIEW = "ico12_preview.gif";

	public static final String IMG_CUT = "ico12_cut.gif";

	public static final String IMG_COPY = "ico12_copy.gif";

	public static final String IMG_PASTE = "ico12_paste.gif";

	public static final String IMG_BOLD = "ico12_bold.gif";

	public static final String IMG_ITALIC = "ico12_italics.gif";

	public static final String IMG_UNDERLINE = "ico12_underline.gif";

	public static final String IMG_STRIKETHRU = "ico12_strikethru.gif";

	public static final String IMG_SUBSCRIPT = "ico12_subscript.gif";

	public static final String IMG_SUPERSCRIPT = "ico12_superscript.gif";

	public static final String IMG_PAPBUL = "ico12_bul_list.gif";

	public static final String IMG_PARANUM = "ico12_num_list.gif";

	public static final String IMG_INDENT = "ico12_indent.gif";

	public static final String IMG_OUTDENT = "ico12_outdent.gif";

	public static final String IMG_LEFT = "ico12_align_left.gif";

	public static final String IMG_CENTER = "ico12_center.gif";

	public static final String IMG_RIGHT = "ico12_align_right.gif";

	public static final String IMG_LINK = "ico12_link.gif";

	// Static
	private static HashMap m_imgmap = null;

	// Members
	private String m_iconurl = null;

	private int m_iconwidth = 15;

	private int m_iconheight = 16;

	private String m_action = null;

	private String m_field = null;

	private String m_iconclass = null;

	private String m_alt = null;

	private int m_tabIndex;

	/**
	 * Passes an empty icon URL, so addAction falls back to the icon mapped for the action.
	 */
	public HTMLEditorActionXSL(String action, String id, String alt, int tabIndex) 
	{
		this(action, id, "", alt, tabIndex);
	}

	public HTMLEditorActionXSL(String action, String id, String iconurl, String alt, int tabIndex) 
	{
		m_action = action;
		m_field = id;
		m_iconurl = iconurl;
		m_alt = alt;
		m_tabIndex = tabIndex;
		// Runs after the fields are set, and it rebuilds the static icon map, which all instances
		// share, on every construction.
		initProperties();
	}

	public String getIconURL() 
	{
		return m_iconurl;
	}

	public void setIconUrl(String value) 
	{
		m_iconurl = value;
	}

	public int getIconHeight() 
	{
		return m_iconheight;
	}

	public void setIconHeight(int value) 
	{
		m_iconheight = value;
	}

	public int getIconWidth() 
	{
		return m_iconwidth;
	}

	public void setIconWidth(int value) 
	{
		m_iconwidth = value;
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

	public String getImgClass() 
	{
		return m_iconclass;
	}

	public void setImgClass(String value) 
	{
		m_iconclass = value;
	}

	public String getImgAlt() 
	{
		return m_alt;
	}

	public void setImgAlt(String value) 
	{
		m_alt = value;
	}

	/**
	 * Appends the button under parent and does nothing when parent is null. For field body and
	 * ACTION_BOLD, the link gets href javascript:doSimpleAction('body',cBOLD); and the image src
	 * becomes the $xmlformsroot value followed by /htmledit/ico12_bold.gif.
	 */
	public void addAction(CreateXSLDocument doc, IXMLNode parent) 
	{
		if (parent == null) return;
		IXMLNode node = parent.addChild(IXMLNode.ELEMENT, null,
				"a");
		node.addAttribute("href", "javascript:doSimpleAction('" + m_field
				+ "'," + m_action + ");");
		doc.addTabIndex(node, m_tabIndex, m_tabIndex);

		node = node.addChild(IXMLNode.ELEMENT, null, "img");
		// A blank URL is replaced by the mapped icon and stored back in m_iconurl, so later calls
		// keep that file; an action missing from the map gives null here.
		if (XSLDocument.isEmpty(m_iconurl)) 
		{
			m_iconurl = (String) m_imgmap.get(m_action);
		}
		node.addAttribute("border", "0");
		node.addAttribute("class", m_iconclass);
		node.addAttribute("alt", m_alt);
		// The src is built as an XSL attribute node rather than a plain attribute, so the root
		// path comes from the $xmlformsroot variable when the stylesheet runs; the returned node
		// is the parent of the three value parts below.
		node = super.buildXSLNode(node, XSL_ATTRIBUTE, "src");
		super.buildXSLNode(node, XSL_VALUE_OF,
				"$xmlformsroot");
		node.addChild(IXMLNode.SIMPLETEXT, null, null, "/htmledit/");
		node.addChild(IXMLNode.SIMPLETEXT, null, null, m_iconurl);

	}

	/**
	 * Fills in fallbacks for size and image class only where a value is unset or not positive. It
	 * then replaces the shared map with a new one that maps action constants to icon files.
	 */
	private void initProperties() 
	{
		if (m_iconwidth <= 0) m_iconwidth = 16;
		if (m_iconheight <= 0) m_iconheight = 16;
		if (m_iconclass == null) m_iconclass = "XXXsapBRcDiv";

		m_imgmap = new HashMap();
		m_imgmap.put(ACTION_PRINT, IMG_PRINT);
		m_imgmap.put(ACTION_PREVIEW, IMG_PREVIEW);
		m_imgmap.put(ACTION_CUT, IMG_CUT);
		m_imgmap.put(ACTION_COPY, IMG_COPY);
		m_imgmap.put(ACTION_PASTE, IMG_PASTE);
		m_imgmap.put(ACTION_LINK, IMG_LINK);
		m_imgmap.put(ACTION_BOLD, IMG_BOLD);
		m_imgmap.put(ACTION_ITALIC, IMG_ITALIC);
		m_imgmap.put(ACTION_UNDERLINE, IMG_UNDERLINE);
		m_imgmap.put(ACTION_STRIKETHRU, IMG_STRIKETHRU);
		m_imgmap.put(ACTION_SUBSCRIPT, IMG_SUBSCRIPT);
		m_imgmap.put(ACTION_SUPERSCRIPT, IMG_SUPERSCRIPT);
		m_imgmap.put(ACTION_PAPBUL, IMG_PAPBUL);
		m_imgmap.put(ACTION_PARANUM, IMG_PARANUM);
		m_imgmap.put(ACTION_INDENT, IMG_INDENT);
		m_imgmap.put(ACTION_OUTDENT, IMG_OUTDENT);
		m_imgmap.put(ACTION_LEFT, IMG_LEFT);
		m_imgmap.put(ACTION_CENTER, IMG_CENTER);
		m_imgmap.put(ACTION_RIGHT, IMG_RIGHT);
	}
}
