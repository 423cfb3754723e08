/*
 * Builds the XSL nodes for one toolbar button of an HTML editor: a link element with an icon
 * image, appended under a given parent node. The constructor stores the action string, field id,
 * icon url, link index and tab index. It fills the static lookup maps the first time they are
 * needed, then picks the caption and the notification for the action. addAction, reached through
 * insertDom, chooses a builder from the action string's prefix or its exact value. Each builder
 * writes the href, id, onKeyDown and title attributes, and addIcon appends the img whose alt and
 * src come from the maps and from CreateXSLDocument resource links.
 */
package com.torberel.wcm.app.xfbuilder.server.generator.xsldocs;

import com.torberel.wcm.app.xfbuilder.server.generator.IXMLNode;
import com.torberel.wcm.app.xfbuilder.server.generator.XSLDocument;

import java.util.HashMap;

/**
 * Implements XslFragment, so callers can place the button by calling insertDom with the target
 * document and parent node.
 */
public class HTMLEditor2ActionXSL extends XSLDocument implements XslFragment {
	
	
	
	//actions
	public static final String ACTION_PREVIEW = "cPREVIEW";
	/**
	 * Values starting with "c" go to addSimpleAction, which writes them unquoted as the second
	 * argument of doSimpleAction in the generated JavaScript.
	 */
	public static final String ACTION_PRINT = "cPRINT";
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
	public static final String ACTION_INSERTRULE = "cINSERTRULE";
	/**
	 * Values starting with "do" go to addDoAction, which emits them as the name of the JavaScript
	 * function to call.
	 */
	public static final String ACTION_INSERTSPECCHAR = "doInsertSpecialCharAction";
	public static final String ACTION_DATETIME = "doInsertDateAndTime";
	public static final String ACTION_LINK = "doInsertWebLinkAction";
	/**
	 * These two values have no "c" or "do" prefix, so addAction matches them exactly against
	 * "insertLink" and "insertImage".
	 */
	public static final String ACTION_KMLINK = "insertLink";
	public static final String ACTION_KMIMAGE = "insertImage";
	public static final String ACTION_INSERTTABLE = "doInsertTableAction";
	public static final String ACTION_INSERTTABLEROW = "doInsertTableRowAction";
	public static final String ACTION_JOINTABLEROW = "doJoinTableRowAction";
	public static final String ACTION_DELETETABLEROW = "doDeleteTableRowAction";
	public static final String ACTION_INSERTTABLECOL = "doInsertTableColumnAction";
	public static final String ACTION_JOINTABLECOL = "doJoinTableCellAction";
	public static final String ACTION_DELETETABLECOL = "doDeleteTableColumnAction";
	public static final String ACTION_MODIFYTABLE = "doModifyTableAction";
	/**
	 * "nbsp" makes addAction write a text spacer instead of a link, with no tab index and no icon.
	 */
	public static final String ACTION_NBSP = "nbsp";
 
	//icons
	public static final String IMG_PRINT = "ico12_print.gif";
	/**
	 * Icon file names are appended after the $mimepath value in the img src; addIcon picks them
	 * through m_imgmap when no icon url was given.
	 */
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
	public static final String IMG_IMAGE = "ico12_image.gif";
	public static final String IMG_INSERTRULE = "ico12_insertrule.gif";
	public static final String IMG_INSERTSPECCHAR = "ico12_insertspecchar.gif";
	public static final String IMG_DATETIME = "ico12_datetime.gif";
	public static final String IMG_KMLINK = "ico12_kmlink.gif";
	public static final String IMG_INSERTTABLE = "ico12_inserttable.gif";
	public static final String IMG_INSERTTABLEROW = "ico12_inserttablerow.gif";
	public static final String IMG_JOINTABLEROW = "ico12_jointablerow.gif";
	public static final String IMG_DELETETABLEROW = "ico12_deletetablerow.gif";
	public static final String IMG_INSERTTABLECOL = "ico12_inserttablecol.gif";
	public static final String IMG_JOINTABLECOL = "ico12_jointablecell.gif";
	public static final String IMG_DELETETABLECOL = "ico12_deletetablecol.gif";
	public static final String IMG_MODIFYTABLE = "ico12_modifytable.gif";
	
	/**
	 * Maps an action string to its icon file name; it is filled by the first initProperties call
	 * that finds it null, and every instance reads it from then on.
	 */
	private static HashMap m_imgmap = null;
	/**
	 * Maps an action to plain caption text, used only when m_altKeys has no entry for the action.
	 */
	public static HashMap m_alts = null;
	/**
	 * Maps an action to a resource key such as "HE_ACTION_BOLD"; the constructor checks it first,
	 * and the result goes to addGlobalResourceLink for the title and alt.
	 */
	public static HashMap m_altKeys = null;
	/**
	 * Holds plain notification text for eight "do" actions only; whether an action resolves to a
	 * notification decides which href form addDoAction writes.
	 */
	public static HashMap m_nots = null;
	/**
	 * Resource keys for the same eight actions; the constructor prefers them over m_nots.
	 */
	public static HashMap m_notKeys = null;
		
	/**
	 * Set to "" by the four-argument constructor; addIcon replaces an empty value with the
	 * m_imgmap entry for the action.
	 */
	private String m_iconurl = null;
	
	private int m_iconwidth = 12;
	
	private int m_iconheight = 12;
	
	/**
	 * Decides which builder addAction calls and which map entries are looked up.
	 */
	private String m_action = null;
	
	/**
	 * Editor id embedded in the href, the link id and the onKeyDown handler.
	 */
	private String m_field = null;
	
	/**
	 * Null unless setImgClass is called; written as the img class attribute as is.
	 */
	private String m_iconclass = null;
	
	/**
	 * Caption key or text, fixed in the constructor; used for both the link title and the img alt.
	 */
	private String m_alt = null;
	
	/**
	 * Non-null only for actions found in m_notKeys or m_nots, which switches addDoAction to the
	 * XSL-built href.
	 */
	private String m_notification = null;

	/**
	 * Suffix of the link id, e.g. field "Par4" with index 3 gives id "Par4_actionlink_3".
	 */
	private int m_actionIndex;
	
	/**
	 * A value of zero or more is passed to doc.addTabIndex; a negative value writes tabindex="-1"
	 * on the link.
	 */
	private int m_tabIndex;
	


	/**
	 * Passes an empty icon url, so addIcon later takes the file name from m_imgmap.
	 */
	public HTMLEditor2ActionXSL(String action, String id, int actionIndex, int tabIndex) {
		this(action, id, "", actionIndex, tabIndex);
	}

	/**
	 * Example: ACTION_LINK resolves m_alt to "HE_ACTION_LINK" and m_notification to
	 * "HE_ACTIONHINT_LINK"; ACTION_BOLD gets "HE_ACTION_BOLD" and no notification, because bold is
	 * in neither notification map.
	 */
	public HTMLEditor2ActionXSL(String action, String id, String iconurl, int actionIndex, int tabIndex) {
		m_action = action;
		m_field = id;
		m_iconurl = iconurl;
		m_actionIndex = actionIndex;
		m_tabIndex = tabIndex;
		
		// Must run before the lookups below, because the static maps stay null until the first
		// instance builds them.
		initProperties();
		
		//set texts and notifications
		m_alt = (String)m_altKeys.get(m_action);
		// Resource key first, plain text second; an action in neither map, such as "nbsp", leaves
		// m_alt null.
		if (m_alt == null)
			m_alt = (String)m_alts.get(m_action);
		
		m_notification = (String)m_notKeys.get(m_action);
		// The same two-step lookup for the notification; for a "c" action both maps miss and
		// m_notification stays null.
		if (m_notification == null)
			m_notification = (String)m_nots.get(m_action);
	}

	public String getIconURL() {
		return m_iconurl;
	}

	/**
	 * A non-empty value set before addAction keeps addIcon from taking the icon from m_imgmap.
	 */
	public void setIconUrl(String value) {
		m_iconurl = value;
	}

	public int getIconHeight() {
		return m_iconheight;
	}

	public void setIconHeight(int value) {
		m_iconheight = value;
	}

	public int getIconWidth() {
		return m_iconwidth;
	}

	public void setIconWidth(int value) {
		m_iconwidth = value;
	}

	public String getAction() {
		return m_action;
	}

	/**
	 * Changing the action after construction does not redo the m_alt and m_notification lookups;
	 * those keep the constructor action's values, while the builder and the icon follow the new
	 * one.
	 */
	public void setAction(String value) {
		m_action = value;
	}

	public String getField() {
		return m_field;
	}
	
	public void setField(String value) {
		m_field = value;
	}
	
	public String getImgClass() {
		return m_iconclass;
	}

	/**
	 * Must be set before addAction, since addIcon copies the value into the class attribute when
	 * it builds the img.
	 */
	public void setImgClass(String value) {
		m_iconclass = value;
	}

	/**
	 * Overrides the constructor's choice; the new value is used for both the title and the alt, so
	 * set it before addAction.
	 */
	public void setImgAlt(String value) {
		m_alt = value;
	}
	
	
	/**
	 * The XslFragment entry point; all the work happens in addAction.
	 */
	public void insertDom(CreateXSLDocument doc, IXMLNode parent) {
		addAction(doc, parent);
	}

	/**
	 * The "c" prefix is tested before "do", and exact matches come last. An action that matches no
	 * branch leaves node null, so no link or icon is added; only the tab index call still runs.
	 * After a link is built, the tab index is applied and the icon is appended inside the link, so
	 * the img becomes a child of the <a>.
	 */
	public void addAction(CreateXSLDocument doc, IXMLNode parent) {
		if (parent == null) return;
		IXMLNode node = null;
		
		//check for action type by checking the action string for text
		if (m_action.startsWith("c"))
			node = addSimpleAction(doc, parent);
		else if (m_action.startsWith("do"))
			node = addDoAction(doc, parent);
		else if (m_action.equals("insertLink"))
			node = addInsertKMLink(doc, parent);
		else if (m_action.equals("insertImage"))
			node = addInsertKMImage(doc, parent);
		else if (m_action.equals("nbsp")) {
			// Returns early so the spacer gets neither a tab index nor an icon.
			addNobs(doc, parent);
			return;
		}
		
		//add tabindex
		if (m_tabIndex >= 0)
			doc.addTabIndex(node, m_tabIndex, m_tabIndex);
		else if (node != null)
			node.addAttribute("tabindex", "-1");
			
		//add icon
		if (node != null)
		addIcon(doc, node);
	}

	/**
	 * Appends a text child holding the entity text "&nbsp;"; addAction ignores the returned node.
	 */
	private IXMLNode addNobs(CreateXSLDocument doc, IXMLNode parent) {
		//&nbsp;
		return parent.addChild(IXMLNode.SIMPLETEXT, null, null, "&nbsp;");
	}

	/**
	 * Example: field "Par4", action "cCOPY", index 2 gives href
	 * "javascript:doSimpleAction('Par4',cCOPY);" and id "Par4_actionlink_2". The onKeyDown handler
	 * always names "Par4_actionlink_1" and "Par4-skipend", whatever the index.
	 */
	private IXMLNode addSimpleAction(CreateXSLDocument doc, IXMLNode parent) {
		//<a>
		IXMLNode node = parent.addChild(IXMLNode.ELEMENT, null, "a");
		
		//href="javascript:doSimpleAction('<id>', cCOPY);"
		node.addAttribute("href", "javascript:doSimpleAction('" + m_field + 
			"'," + m_action + ");");
		
		//id="Par4_actionlink_1"
		node.addAttribute("id", m_field + "_actionlink_" + m_actionIndex);
		
		//onKeyDown="editortoolbarswitch(this,'<id>_actionlink_1', '<id>-skipend')"
		node.addAttribute("onKeyDown", "editortoolbarswitch(this,'" + m_field + 
			"_actionlink_1', '" + m_field + "-skipend')");
		
		//title
		IXMLNode attr = buildXSLNode(node, XSL_ATTRIBUTE, "title");
		// The title is an xsl:attribute child rather than a literal attribute, so its content can
		// be filled by doc.addGlobalResourceLink from m_alt.
		doc.addGlobalResourceLink(attr, m_alt);
		
		// The caller, addAction, adds the tab index and the icon to this link.
		return node;
	}
	

	
	/**
	 * Emits the action as a function name, with the field id quoted as its first argument; a
	 * second argument is added only when a notification was resolved.
	 */
	private IXMLNode addDoAction(CreateXSLDocument doc, IXMLNode parent) {
		//<a>
		IXMLNode node = parent.addChild(IXMLNode.ELEMENT, null, "a");
		
		//check for notification
		if (m_notification != null) {
			//href="javascript:doInsertWebLinkAction('[id]', 
			//	'[notification]');"
			IXMLNode attr = buildXSLNode(node, XSL_ATTRIBUTE, "href");
			// The href is assembled from three children (text, resource link, text) because the
			// notification part is a node and cannot be placed in a literal attribute string.
			// Example for ACTION_LINK on "Par4": "javascript:doInsertWebLinkAction('Par4', " then
			// the resource for "HE_ACTIONHINT_LINK", then "');".
			attr.addChild(IXMLNode.SIMPLETEXT, 
				null, null, "javascript:" + m_action + 
				"('" + m_field + "', '");
			// Inserts the notification between the opening quote and the closing "');", so it
			// becomes the second string argument.
			doc.addGlobalResourceLink(attr, m_notification);
			attr.addChild(IXMLNode.SIMPLETEXT,
				null, null, "');");
			
		}
		
		else {
			//href="javascript:[link]('[id]');" 
			node.addAttribute("href", "javascript:" + m_action + 
				"('" + m_field + "');");
		}
		
		
		//onKeyDown="editortoolbarswitch(this,'<id>_actionlink_1', '<id>-skipend')"
		node.addAttribute("onKeyDown", "editortoolbarswitch(this,'" + m_field + 
			"_actionlink_1', '" + m_field + "-skipend')");
		
		//id="[id]_actionlink_1"
		node.addAttribute("id", m_field + 
			"_actionlink_" + m_actionIndex);
		
		//title
		IXMLNode attr = buildXSLNode(node, XSL_ATTRIBUTE, "title");
		// Same title construction as in addSimpleAction, filled from m_alt.
		doc.addGlobalResourceLink(attr, m_alt);
		
		return node;
	}

	private IXMLNode addInsertKMLink(CreateXSLDocument doc, IXMLNode parent) {
		//TODO: support insert link
		if (doc == null || parent == null)
			return null;
		
		return null;
	}

	private IXMLNode addInsertKMImage(CreateXSLDocument doc, IXMLNode parent) {
		//TODO: support insert image
		if (doc == null || parent == null)
			return null;

		return null;
	}

	/**
	 * The node parameter is reassigned to the new img, so every attribute below lands on the
	 * image, not on the link.
	 */
	private void addIcon(CreateXSLDocument doc, IXMLNode node) {
		if (node == null) return;
		
		//<img>
		node = node.addChild(IXMLNode.ELEMENT, null, "img");
		
		//icon
		if (XSLDocument.isEmpty(m_iconurl))
			m_iconurl = (String)m_imgmap.get(m_action);
		
		//border="0"
		node.addAttribute("border", "0");
		//class
		node.addAttribute("class", m_iconclass);

		//alt
		IXMLNode newnode = buildXSLNode(node, 
			XSL_ATTRIBUTE, "alt");
		// The alt uses the same m_alt as the link title, so both show the same caption.
		doc.addGlobalResourceLink(newnode, m_alt);
		
		//src="<mimepath>ico_edit.gif"
		newnode = buildXSLNode(node, 
			XSL_ATTRIBUTE, "src");
		// The src starts with the value of $mimepath, e.g. "<mimepath>ico12_bold.gif" for cBOLD.
		buildXSLNode(newnode, 
			XSL_VALUE_OF, "$mimepath");
		// An empty icon url is replaced with the m_imgmap entry and stored back into m_iconurl, so
		// the field keeps the looked-up name afterwards.
		newnode.addChild(IXMLNode.SIMPLETEXT, null, null, m_iconurl);

	}
	
	/**
	 * Sizes of zero or less are reset to 12. Each static map is built only while it is null, so
	 * the first instance fills them, later instances reuse them, and a map assigned to a public
	 * field beforehand is kept.
	 */
	private void initProperties() {
		if (m_iconwidth <= 0) {
			//set default icon width
			m_iconwidth = 12;
		}
		
		if (m_iconheight <= 0) {
			//set default icon height
			m_iconheight = 12;
		}
		
		
		// Has an entry for each ACTION_ constant except ACTION_NBSP, so any other action gets a
		// null icon name unless an icon url is set.
		if (m_imgmap == null) {
			m_imgmap = new HashMap();
			//Init the dictionary.
			m_imgmap.put(HTMLEditor2ActionXSL.ACTION_PRINT, IMG_PRINT);
			m_imgmap.put(HTMLEditor2ActionXSL.ACTION_PREVIEW, IMG_PREVIEW);
			m_imgmap.put(HTMLEditor2ActionXSL.ACTION_CUT, IMG_CUT);
			m_imgmap.put(HTMLEditor2ActionXSL.ACTION_COPY, IMG_COPY);
			m_imgmap.put(HTMLEditor2ActionXSL.ACTION_PASTE, IMG_PASTE);
			m_imgmap.put(HTMLEditor2ActionXSL.ACTION_BOLD, IMG_BOLD);
			m_imgmap.put(HTMLEditor2ActionXSL.ACTION_ITALIC, IMG_ITALIC);
			m_imgmap.put(HTMLEditor2ActionXSL.ACTION_UNDERLINE, IMG_UNDERLINE);
			m_imgmap.put(HTMLEditor2ActionXSL.ACTION_STRIKETHRU, IMG_STRIKETHRU);
			m_imgmap.put(HTMLEditor2ActionXSL.ACTION_SUBSCRIPT, IMG_SUBSCRIPT);
			m_imgmap.put(HTMLEditor2ActionXSL.ACTION_SUPERSCRIPT, IMG_SUPERSCRIPT);
			m_imgmap.put(HTMLEditor2ActionXSL.ACTION_PAPBUL, IMG_PAPBUL);
			m_imgmap.put(HTMLEditor2ActionXSL.ACTION_PARANUM, IMG_PARANUM);
			m_imgmap.put(HTMLEditor2ActionXSL.ACTION_INDENT, IMG_INDENT);
			m_imgmap.put(HTMLEditor2ActionXSL.ACTION_OUTDENT, IMG_OUTDENT);
			m_imgmap.put(HTMLEditor2ActionXSL.ACTION_LEFT, IMG_LEFT);
			m_imgmap.put(HTMLEditor2ActionXSL.ACTION_CENTER, IMG_CENTER);
			m_imgmap.put(HTMLEditor2ActionXSL.ACTION_RIGHT, IMG_RIGHT);
			m_imgmap.put(HTMLEditor2ActionXSL.ACTION_KMLINK, IMG_KMLINK);
			m_imgmap.put(HTMLEditor2ActionXSL.ACTION_KMIMAGE, IMG_IMAGE);
			m_imgmap.put(HTMLEditor2ActionXSL.ACTION_LINK, IMG_LINK);
			m_imgmap.put(HTMLEditor2ActionXSL.ACTION_INSERTSPECCHAR, IMG_INSERTSPECCHAR);
			m_imgmap.put(HTMLEditor2ActionXSL.ACTION_INSERTRULE, IMG_INSERTRULE);
			m_imgmap.put(HTMLEditor2ActionXSL.ACTION_DATETIME, IMG_DATETIME);
			m_imgmap.put(HTMLEditor2ActionXSL.ACTION_INSERTTABLE, IMG_INSERTTABLE);
			m_imgmap.put(HTMLEditor2ActionXSL.ACTION_INSERTTABLEROW, IMG_INSERTTABLEROW);
			m_imgmap.put(HTMLEditor2ActionXSL.ACTION_JOINTABLEROW, IMG_JOINTABLEROW);
			m_imgmap.put(HTMLEditor2ActionXSL.ACTION_DELETETABLEROW, IMG_DELETETABLEROW);
			m_imgmap.put(HTMLEditor2ActionXSL.ACTION_INSERTTABLECOL, IMG_INSERTTABLECOL);
			m_imgmap.put(HTMLEditor2ActionXSL.ACTION_JOINTABLECOL, IMG_JOINTABLECOL);
			m_imgmap.put(HTMLEditor2ActionXSL.ACTION_DELETETABLECOL, IMG_DELETETABLECOL);
			m_imgmap.put(HTMLEditor2ActionXSL.ACTION_MODIFYTABLE, IMG_MODIFYTABLE);
		}
		
		// Plain-text captions keyed by action; the constructor reads them only when m_altKeys has
		// no entry.
		if (m_alts == null) {
			//build action-caption map
			m_alts = new HashMap();
			m_alts.put(HTMLEditor2ActionXSL.ACTION_PRINT, "Print");
			m_alts.put(HTMLEditor2ActionXSL.ACTION_PREVIEW, "Preview");
			m_alts.put(HTMLEditor2ActionXSL.ACTION_CUT, "Cut");
			m_alts.put(HTMLEditor2ActionXSL.ACTION_COPY, "Copy");
			m_alts.put(HTMLEditor2ActionXSL.ACTION_PASTE, "Paste");
			m_alts.put(HTMLEditor2ActionXSL.ACTION_BOLD, "Bold");
			m_alts.put(HTMLEditor2ActionXSL.ACTION_ITALIC, "Italic");
			m_alts.put(HTMLEditor2ActionXSL.ACTION_UNDERLINE, "Underline");
			m_alts.put(HTMLEditor2ActionXSL.ACTION_STRIKETHRU, "Strickethroug");
			m_alts.put(HTMLEditor2ActionXSL.ACTION_SUBSCRIPT, "Subscript");
			m_alts.put(HTMLEditor2ActionXSL.ACTION_SUPERSCRIPT, "Superscript");
			m_alts.put(HTMLEditor2ActionXSL.ACTION_PAPBUL, "Bulleted List");
			m_alts.put(HTMLEditor2ActionXSL.ACTION_PARANUM, "Numbered List");
			m_alts.put(HTMLEditor2ActionXSL.ACTION_INDENT, "Indent");
			m_alts.put(HTMLEditor2ActionXSL.ACTION_OUTDENT, "Outdent");
			m_alts.put(HTMLEditor2ActionXSL.ACTION_LEFT, "Left-align");
			m_alts.put(HTMLEditor2ActionXSL.ACTION_CENTER, "Center-align");
			m_alts.put(HTMLEditor2ActionXSL.ACTION_RIGHT, "Right-align");
			m_alts.put(HTMLEditor2ActionXSL.ACTION_KMLINK, "Insert link from KM");
			m_alts.put(HTMLEditor2ActionXSL.ACTION_KMIMAGE, "Insert Image from KM");
			m_alts.put(HTMLEditor2ActionXSL.ACTION_LINK, "Insert web link for selection");
			m_alts.put(HTMLEditor2ActionXSL.ACTION_INSERTSPECCHAR, "Insert special character");
			m_alts.put(HTMLEditor2ActionXSL.ACTION_INSERTRULE, "Insert horizontal line");
			m_alts.put(HTMLEditor2ActionXSL.ACTION_DATETIME, "Insert date and time");
			m_alts.put(HTMLEditor2ActionXSL.ACTION_INSERTTABLE, "Insert table");
	        m_alts.put(HTMLEditor2ActionXSL.ACTION_INSERTTABLEROW, "Insert table row");
	        m_alts.put(HTMLEditor2ActionXSL.ACTION_JOINTABLEROW, "Join table row");
	        m_alts.put(HTMLEditor2ActionXSL.ACTION_DELETETABLEROW, "Delete table rows");
	        m_alts.put(HTMLEditor2ActionXSL.ACTION_INSERTTABLECOL, "Insert table column");
	        m_alts.put(HTMLEditor2ActionXSL.ACTION_JOINTABLECOL, "Join table cells");
	        m_alts.put(HTMLEditor2ActionXSL.ACTION_DELETETABLECOL, "Delete table column");
	        m_alts.put(HTMLEditor2ActionXSL.ACTION_MODIFYTABLE, "Modify table");
		}

		// Resource keys for the same actions as m_alts; the constructor checks them first.
		if (m_altKeys == null) {
			//build action-captionkey map
			m_altKeys = new HashMap();
			m_altKeys.put(HTMLEditor2ActionXSL.ACTION_PRINT, "HE_ACTION_PRINT");
			m_altKeys.put(HTMLEditor2ActionXSL.ACTION_PREVIEW, "HE_ACTION_PREVIEW");
			m_altKeys.put(HTMLEditor2ActionXSL.ACTION_CUT, "HE_ACTION_CUT");
			m_altKeys.put(HTMLEditor2ActionXSL.ACTION_COPY, "HE_ACTION_COPY");
			m_altKeys.put(HTMLEditor2ActionXSL.ACTION_PASTE, "HE_ACTION_PASTE");
			m_altKeys.put(HTMLEditor2ActionXSL.ACTION_BOLD, "HE_ACTION_BOLD");
			m_altKeys.put(HTMLEditor2ActionXSL.ACTION_ITALIC, "HE_ACTION_ITALIC");
			m_altKeys.put(HTMLEditor2ActionXSL.ACTION_UNDERLINE, "HE_ACTION_UNDERLINE");
			m_altKeys.put(HTMLEditor2ActionXSL.ACTION_STRIKETHRU, "HE_ACTION_STRIKETHRU");
			m_altKeys.put(HTMLEditor2ActionXSL.ACTION_SUBSCRIPT, "HE_ACTION_SUBSCRIPT");
			m_altKeys.put(HTMLEditor2ActionXSL.ACTION_SUPERSCRIPT, "HE_ACTION_SUPERSCRIPT");
			m_altKeys.put(HTMLEditor2ActionXSL.ACTION_PAPBUL, "HE_ACTION_PARBUL");
			m_altKeys.put(HTMLEditor2ActionXSL.ACTION_PARANUM, "HE_ACTION_PARANUM");
			m_altKeys.put(HTMLEditor2ActionXSL.ACTION_INDENT, "HE_ACTION_INDENT");
			m_altKeys.put(HTMLEditor2ActionXSL.ACTION_OUTDENT, "HE_ACTION_OUTDENT");
			m_altKeys.put(HTMLEditor2ActionXSL.ACTION_LEFT, "HE_ACTION_LEFT");
			m_altKeys.put(HTMLEditor2ActionXSL.ACTION_CENTER, "HE_ACTION_CENTER");
			m_altKeys.put(HTMLEditor2ActionXSL.ACTION_RIGHT, "HE_ACTION_RIGHT");
			m_altKeys.put(HTMLEditor2ActionXSL.ACTION_KMLINK, "HE_ACTION_KMLINK");
			m_altKeys.put(HTMLEditor2ActionXSL.ACTION_KMIMAGE, "HE_ACTION_KMIMAGE");
			m_altKeys.put(HTMLEditor2ActionXSL.ACTION_LINK, "HE_ACTION_LINK");
			m_altKeys.put(HTMLEditor2ActionXSL.ACTION_INSERTSPECCHAR, "HE_ACTION_INSERTSPECCHAR");
			m_altKeys.put(HTMLEditor2ActionXSL.ACTION_INSERTRULE, "HE_ACTION_INSERTRULE");
			m_altKeys.put(HTMLEditor2ActionXSL.ACTION_DATETIME, "HE_ACTION_DATETIME");
			m_altKeys.put(HTMLEditor2ActionXSL.ACTION_INSERTTABLE, "HE_ACTION_INSERTTABLE");
			m_altKeys.put(HTMLEditor2ActionXSL.ACTION_INSERTTABLEROW, "HE_ACTION_INSERTTABLEROW");
			m_altKeys.put(HTMLEditor2ActionXSL.ACTION_JOINTABLEROW, "HE_ACTION_JOINTABLEROW");
			m_altKeys.put(HTMLEditor2ActionXSL.ACTION_DELETETABLEROW, "HE_ACTION_DELETETABLEROW");
			m_altKeys.put(HTMLEditor2ActionXSL.ACTION_INSERTTABLECOL, "HE_ACTION_INSERTTABLECOL");
			m_altKeys.put(HTMLEditor2ActionXSL.ACTION_JOINTABLECOL, "HE_ACTION_JOINTABLECOL");
			m_altKeys.put(HTMLEditor2ActionXSL.ACTION_DELETETABLECOL, "HE_ACTION_DELETETABLECOL");
			m_altKeys.put(HTMLEditor2ActionXSL.ACTION_MODIFYTABLE, "HE_ACTION_MODIFYTABLE");
		}
		
		// Only actions that need a selection in the editor get a notification, and all of them
		// start with "do".
		if (m_nots == null) {
			//build action-notification map
			m_nots = new HashMap();
			m_nots.put(HTMLEditor2ActionXSL.ACTION_LINK, "Please select a text for inserting a link.");
			m_nots.put(HTMLEditor2ActionXSL.ACTION_INSERTTABLEROW, "Please select a table column.");
			m_nots.put(HTMLEditor2ActionXSL.ACTION_JOINTABLEROW, "Please select two or more table rows to join.");
			m_nots.put(HTMLEditor2ActionXSL.ACTION_DELETETABLEROW, "Please select a table column.");
			m_nots.put(HTMLEditor2ActionXSL.ACTION_INSERTTABLECOL, "Please select a table column.");
			m_nots.put(HTMLEditor2ActionXSL.ACTION_JOINTABLECOL, "Please select two or more table cells to join.");
			m_nots.put(HTMLEditor2ActionXSL.ACTION_DELETETABLECOL, "Please select a table column.");
			m_nots.put(HTMLEditor2ActionXSL.ACTION_MODIFYTABLE, "Please select a table to modify.");
		}

		// Keys for the same eight actions as m_nots; the constructor tries them first when picking
		// the notification.
		if (m_notKeys == null) {
			//build action-notificationkey map
			m_notKeys = new HashMap();
			m_notKeys.put(HTMLEditor2ActionXSL.ACTION_LINK, "HE_ACTIONHINT_LINK");
			m_notKeys.put(HTMLEditor2ActionXSL.ACTION_INSERTTABLEROW, "HE_ACTIONHINT_INSERTTABLEROW");
			m_notKeys.put(HTMLEditor2ActionXSL.ACTION_JOINTABLEROW, "HE_ACTIONHINT_JOINTABLEROW");
			m_notKeys.put(HTMLEditor2ActionXSL.ACTION_DELETETABLEROW, "HE_ACTIONHINT_DELETETABLEROW");
			m_notKeys.put(HTMLEditor2ActionXSL.ACTION_INSERTTABLECOL, "HE_ACTIONHINT_INSERTTABLECOL");
			m_notKeys.put(HTMLEditor2ActionXSL.ACTION_JOINTABLECOL, "HE_ACTIONHINT_JOINTABLECOL");
			m_notKeys.put(HTMLEditor2ActionXSL.ACTION_DELETETABLECOL, "HE_ACTIONHINT_DELETETABLECOL");
			m_notKeys.put(HTMLEditor2ActionXSL.ACTION_MODIFYTABLE, "HE_ACTIONHINT_MODIFYTABLE");
		}

		
	}

}
