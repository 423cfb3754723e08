package com.torberel.wcm.app.xfbuilder.server.generator.xsldocs;

import com.sap.tc.logging.Location;
import com.torberel.wcm.app.xfbuilder.server.generator.IFormControl;
import com.torberel.wcm.app.xfbuilder.server.generator.IXMLNode;
import com.torberel.wcm.app.xfbuilder.server.generator.XSLDocument;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Generates the XSL for a rich-text editor: a table with toolbar rows and a contenteditable div,
 * plus hidden inputs holding the value and its default. Each addHTMLEditor call overwrites
 * m_fieldId and the action and selection lists.
 */
public class HTMLEditorXSL extends XSLDocument implements IHTMLEditor {

	private static Location log = Location.getLocation(HTMLEditorXSL.class.getName());

	private static final String DEVAULT_HEIGHT = "100";

	private static final String DEVAULT_WIDTH = "100%";

	private static final String DEVAULT_BORDER = "1";

	/**
	 * This counter is shared by all instances. initActions increments it on every call, even when
	 * the prefix it builds is not used.
	 */
	private static int notConnectedCount = 0;

	/**
	 * Creates an HTML editor with default height, width and border. The default
	 * values are only used if setters are not called
	 * 
	 */
	public HTMLEditorXSL() {
		this(DEVAULT_HEIGHT, DEVAULT_WIDTH, DEVAULT_BORDER);
	}

	public HTMLEditorXSL(String height, String width, String border) {
		m_height = height;
		m_width = width;
		m_border = border;
	}

	private LinkedList m_actions = null;

	private LinkedList m_selections = null;

	// default values
	private String m_height = null;

	private String m_width = null;

	private String m_border = null;

	private String m_defaultText = null;

	private String m_fieldId = null;

	private int tabIndexOfs;

	/**
	 * Gets the Height of the editor
	 * 
	 * @return
	 */
	public String getHeight() {
		return m_height;
	}

	/**
	 * Sets the height of the editor
	 * 
	 * @param value
	 */
	public void setHeight(String value) {
		m_height = value;
	}

	/**
	 * Gets the Width of the editor
	 * 
	 * @return
	 */
	public String getWidth() {
		return m_width;
	}

	/**
	 * Sets the Width of the editor
	 * 
	 * @param value
	 */
	public void setWidth(String value) {
		m_width = value;
	}

	/**
	 * gets the border
	 * 
	 * @return
	 */
	public String getBorder() {
		return m_border;
	}

	/**
	 * Sets the border
	 * 
	 * @param value
	 */
	public void setBorder(String value) {
		m_border = value;
	}

	/**
	 * returns the list of actions
	 * 
	 * @return
	 */
	public LinkedList getActions() {
		return m_actions;
	}

	/**
	 * Sets the list of actions
	 * 
	 * @param value
	 */
	public void setActions(LinkedList value) {
		m_actions = value;
	}

	/**
	 * returns the list of selctions
	 * 
	 * @return
	 */
	public LinkedList getSelctions() {
		return m_selections;
	}

	/**
	 * Sets the list of selections
	 * 
	 * @param value
	 */
	public void setSelections(LinkedList value) {
		m_selections = value;
	}

	/**
	 * creates java script necessary for the html editor
	 * 
	 * @return
	 */
	public static String getGlobalHTMLEditorResetJS() {

		StringBuffer sb = new StringBuffer();

		sb.append("function setHtmlEditorToDefault(htmlId, defaultId) {");
		sb.append("var x = document.getElementById(htmlId);");
		sb.append("var def = document.getElementById(defaultId);");
		// The ampersands are escaped because this script text is placed in an XML document. They
		// become && once the document is parsed.
		sb.append("if(x!=null &amp;&amp; def!=null) {");
		sb.append("x.innerHTML = def.value;");
		sb.append("}");
		sb.append("}");

		return sb.toString();
	}

	/**
	 * Java script method to reset this editor
	 * 
	 * @return the call to the method
	 */
	public String getHTMLEditorResetJS() {

		// The ids here must match the editor div id and the hidden default input name built in
		// addHTMLEditor. Before addHTMLEditor has run, m_fieldId is null and the string contains
		// "null".
		return "javascript:setHtmlEditorToDefault('" + m_fieldId + "htmlbeditor', '" + m_fieldId + "default');";
	}

	/**
	 * Java script method to save the content of this editor
	 * 
	 * @return the call to the method
	 */
	public String getHTMLEditorInitJS() {

		// This is the same save call the editor div runs on onbeforedeactivate.
		return "javascript:save('" + m_fieldId + "');";
	}

	/**
	 * adds an HTML editor with eventual actions and selections
	 */
	public IXMLNode addHTMLEditor(CreateXSLDocument doc, IXMLNode parent, IFormControl fc, String projectname, String schema, String property,
			boolean fullWidth, int tabIndex) {

		if (parent == null) {
			log.warningT("doing nothing addHTMLEditor called with parent node null!");
			// abort and ignore
			return null;
		}
		boolean linked = true;
		// && binds tighter than ||. The field is unlinked when projectname is empty, or when
		// schema and property are both empty.
		if (isEmpty(projectname) || isEmpty(schema) && isEmpty(property)) {
			// dont connect field
			linked = false;
		}
		String fieldname = null;
		String fieldId = null;
		// Example: schema "s", property "p" gives fieldId "s" and fieldname "s/wcmprop.p".
		// Property alone gives "wcmprop.p" for both. Neither gives fc.getID() for both.
		if (isEmpty(schema)) {
			if (isEmpty(property)) {
				fieldId = fieldname = fc.getID();
			} else {
				fieldId = fieldname = "wcmprop." + property;
			}
		} else {
			if (isEmpty(property)) {
				fieldId = fieldname = schema;
			} else {
				fieldId = schema;
				fieldname = schema + "/" + "wcmprop." + property;
			}
		}

		m_fieldId = fieldId;
		// reserve as many tab indices as we have actions and selections
		int divTabIndex = tabIndex++;
		// This replaces any lists passed earlier to setActions or setSelections.
		tabIndex = initActions(doc, fieldId, tabIndex);

		// create an input field to put the value into
		// this value is updated with the current editor content before the
		// form is submitted

		boolean isProperty = false;
		// A bare property is read from the resourceproperties path. Otherwise fieldname itself is
		// used as the XPath.
		if (isEmpty(schema) && !isEmpty(property)) {
			isProperty = true;
		}

		// When unlinked, no hidden inputs are emitted and the editor div gets no initial content.
		if (linked) {
			IXMLNode field = parent.addChild(null, "input");
			field.addAttribute("type", "hidden");
			field.addAttribute("name", fieldId);
			field = super.buildXSLNode(field, XSL_ATTRIBUTE, "value");
			// default or value in datstructure as given
			if (m_defaultText != null) {
				if (isProperty) {
					IXMLNode choose = buildXSLNode(field, XSL_CHOOSE);
					// In XPath "and" binds tighter than "or". The default is used whenever the
					// value is absent, but when it is empty only in create mode.
					IXMLNode when = buildXSLNode(choose, XSL_WHEN, "(not(./xf:resourceproperties/xf:property[@id='" + fieldname
							+ "']/xf:values/xf:valuedef/xf:value))" + " or (./xf:resourceproperties/xf:property[@id='" + fieldname + "']/xf:values/xf:valuedef/xf:value='')"
					+ " and ($editmode='create')");
					super.buildXSLNode(when, XSL_VALUE_OF, m_defaultText, "yes");
					IXMLNode other = buildXSLNode(choose, XSL_OTHERWISE);
					super.buildXSLNode(other, XSL_VALUE_OF, "./xf:resourceproperties/xf:property[@id='" + fieldname + "']/xf:values/xf:valuedef/xf:value", "yes");
				} else {
					// The two conditions are complements, so exactly one of the two branches emits
					// a value.
					IXMLNode ifNode = super.buildXSLNode(field, XSL_IF, "(not(" + fieldname + ") or " + fieldname + "='') and ($editmode='create')");
					super.buildXSLNode(ifNode, XSL_VALUE_OF, m_defaultText, "yes");
					ifNode = super.buildXSLNode(field, XSL_IF, fieldname + "!='' or ($editmode!='create')");
					super.buildXSLNode(ifNode, XSL_VALUE_OF, fieldname, "yes");
				}
			} else {
				if (isProperty) {
					super.buildXSLNode(field, XSL_VALUE_OF, "./xf:resourceproperties/xf:property[@id='" + fieldname + "']/xf:values/xf:valuedef/xf:value", "yes");
				} else {
					super.buildXSLNode(field, XSL_VALUE_OF, fieldname, "yes");
				}
			}
			// create extra hidden field holding the default value
			IXMLNode def = parent.addChild(null, "input");
			def.addAttribute("type", "hidden");
			def.addAttribute("name", fieldId + "default");
			def = super.buildXSLNode(def, XSL_ATTRIBUTE, "value");
			// default or value in datstructure as given
			if (m_defaultText != null) {
				if (isProperty) {
					IXMLNode choose = buildXSLNode(def, XSL_CHOOSE);
					IXMLNode when = buildXSLNode(choose, XSL_WHEN, "(not(./xf:resourceproperties/xf:property[@id='" + fieldname
							+ "']/xf:values/xf:valuedef/xf:value))" + " or (./xf:resourceproperties/xf:property[@id='" + fieldname + "']/xf:values/xf:valuedef/xf:value='')"
					+ " and ($editmode='create')");
					super.buildXSLNode(when, XSL_VALUE_OF, m_defaultText, "yes");
					IXMLNode other = buildXSLNode(choose, XSL_OTHERWISE);
					super.buildXSLNode(other, XSL_VALUE_OF, "./xf:resourceproperties/xf:property[@id='" + fieldname + "']/xf:values/xf:valuedef/xf:value", "yes");
				} else {
					IXMLNode ifNode = super.buildXSLNode(def, XSL_IF, "(not(" + fieldname + ") or " + fieldname + "='') and ($editmode='create')");
					super.buildXSLNode(ifNode, XSL_VALUE_OF, m_defaultText, "yes");
					ifNode = super.buildXSLNode(def, XSL_IF, fieldname + "!='' or ($editmode!='create')");
					super.buildXSLNode(ifNode, XSL_VALUE_OF, fieldname, "yes");
				}

			} else {
				if (isProperty) {
					super.buildXSLNode(def, XSL_VALUE_OF, "./xf:resourceproperties/xf:property[@id='" + fieldname + "']/xf:values/xf:valuedef/xf:value", "yes");
				} else {
					super.buildXSLNode(def, XSL_VALUE_OF, fieldname, "yes");
				}
			}
		}

		// insert script
		IXMLNode script = parent.addChild(IXMLNode.ELEMENT, null, "script");
		script.addAttribute("language", "JavaScript");
		script = super.buildXSLNode(script, XSL_ATTRIBUTE, "src");
		super.buildXSLNode(script, XSL_VALUE_OF, "$xmlformsroot");
		script.addChild(IXMLNode.SIMPLETEXT, null, null, "/htmledit/htmledit.js");

		IXMLNode table = parent.addChild(IXMLNode.ELEMENT, null, "table");
		table.addAttribute("unselectable", "on");
		if (fullWidth) {
			table.addAttribute("width", "100%");
			table.addAttribute("height", "100%");
		}

		table.addAttribute("border", m_border);

		// Here m_actions is never null, because initActions has just rebuilt it.
		if (m_actions != null && !m_actions.isEmpty()) {
			IXMLNode toolbar = table.addChild(IXMLNode.ELEMENT, null, "tr");
			toolbar = toolbar.addChild(IXMLNode.ELEMENT, null, "td");
			// nested table for action/selection bar
			toolbar = toolbar.addChild(IXMLNode.ELEMENT, null, "table");
			toolbar = toolbar.addChild(IXMLNode.ELEMENT, null, "tr");
			Iterator li = m_actions.iterator();
			while (li.hasNext()) {
				IXMLNode node = toolbar.addChild(IXMLNode.ELEMENT, null, "td");
				HTMLEditorActionXSL action = (HTMLEditorActionXSL) li.next();
				action.addAction(doc, node);
				// Spacer cells go only between items, never after the last one.
				if (li.hasNext()) {
					// some spacing
					toolbar.addChild(IXMLNode.ELEMENT, null, "td").addChild(IXMLNode.SIMPLETEXT, null, null, "&nbsp;");
				}
			}
		}

		if (m_selections != null && !m_selections.isEmpty()) {
			IXMLNode toolbar = table.addChild(IXMLNode.ELEMENT, null, "tr");
			toolbar = toolbar.addChild(IXMLNode.ELEMENT, null, "td");
			// nested table for action/selection bar
			toolbar = toolbar.addChild(IXMLNode.ELEMENT, null, "table");
			toolbar = toolbar.addChild(IXMLNode.ELEMENT, null, "tr");
			Iterator li = m_selections.iterator();
			while (li.hasNext()) {
				IXMLNode node = toolbar.addChild(IXMLNode.ELEMENT, null, "td");
				node.addAttribute("halign", "top");
				HTMLEditorSelectionXSL selection = (HTMLEditorSelectionXSL) li.next();
				selection.addSelection(doc, node);
				if (li.hasNext()) {
					// some spacing
					toolbar.addChild(IXMLNode.ELEMENT, null, "td").addChild(IXMLNode.SIMPLETEXT, null, null, "&nbsp;");
				}
			}
		}

		// new row to contain the editor div
		IXMLNode div = table.addChild(IXMLNode.ELEMENT, null, "tr");
		// add cell with size specification
		div = div.addChild(IXMLNode.ELEMENT, null, "td");
		div.addAttribute("bgcolor", "white");
		div = div.addChild(IXMLNode.ELEMENT, null, "div");
		// The editor div uses the index reserved before the toolbar items.
		doc.addTabIndex(div, divTabIndex, divTabIndex);
		div.addAttribute("style", "position:relative;overflow:auto;height:" + m_height + ";width:" + m_width + ";");
		// This id must match the one getHTMLEditorResetJS passes to the reset script.
		div.addAttribute("id", fieldId + "htmlbeditor");
		div.addAttribute("contenteditable", "true");
		// store the editor content when the editor loses focus
		div.addAttribute("onbeforedeactivate", "save('" + fieldId + "');");

		doc.addTitleAttr(div, fc, "title", "T_");
		// inserting data if provided and correct
		// default or value in datstructure as given
		if (linked) {
			if (m_defaultText != null) {
				if (isProperty) {
					IXMLNode choose = buildXSLNode(div, XSL_CHOOSE);
					IXMLNode when = buildXSLNode(choose, XSL_WHEN, "(not(./xf:resourceproperties/xf:property[@id='" + fieldname
							+ "']/xf:values/xf:valuedef/xf:value))" + " or (./xf:resourceproperties/xf:property[@id='" + fieldname + "']/xf:values/xf:valuedef/xf:value='')"
					+ " and ($editmode='create')");
					super.buildXSLNode(when, XSL_VALUE_OF, m_defaultText, "yes");
					IXMLNode other = buildXSLNode(choose, XSL_OTHERWISE);
					super.buildXSLNode(other, XSL_VALUE_OF, "./xf:resourceproperties/xf:property[@id='" + fieldname + "']/xf:values/xf:valuedef/xf:value", "yes");
				} else {
					IXMLNode ifNode = super.buildXSLNode(div, XSL_IF, "(not(" + fieldname + ") or " + fieldname + "='') and ($editmode='create')");
					super.buildXSLNode(ifNode, XSL_VALUE_OF, m_defaultText, "yes");
					ifNode = super.buildXSLNode(div, XSL_IF, fieldname + "!='' or ($editmode!='create')");
					super.buildXSLNode(ifNode, XSL_VALUE_OF, fieldname, "yes");
				}
			} else {
				if (isProperty) {
					super.buildXSLNode(div, XSL_VALUE_OF, "./xf:resourceproperties/xf:property[@id='" + fieldname + "']/xf:values/xf:valuedef/xf:value", "yes");
				} else {
					super.buildXSLNode(div, XSL_VALUE_OF, fieldname, "yes");
				}
			}
		}
		// Returns the editor div. Returns null only when parent was null.
		return div;
	}

	/**
	 * how many tabindices we used up
	 * 
	 * @return
	 */
	public int getTabIndexIncrement() {
		// Throws NullPointerException while either list is null. After addHTMLEditor it returns
		// 20.
		return m_actions.size() + m_selections.size();
	}

	/**
	 * inits actions and selections using tab index option
	 * 
	 * @param doc
	 *            the document
	 * @param fieldname
	 *            the id of the editor field
	 * @param tabIndex
	 *            the first tab index to use
	 * @return the next free tab index
	 */
	private int initActions(CreateXSLDocument doc, String fieldname, int tabIndex) {
		// Fresh lists are built on every call. Each item takes the next tab index in the order
		// listed.
		m_actions = new LinkedList();
		m_actions.add(new HTMLEditorActionXSL("cCUT", fieldname, "cut", tabIndex++));
		m_actions.add(new HTMLEditorActionXSL("cCOPY", fieldname, "copy", tabIndex++));
		m_actions.add(new HTMLEditorActionXSL("cPASTE", fieldname, "paste", tabIndex++));
		m_actions.add(new HTMLEditorActionXSL("cLINK", fieldname, "insert link", tabIndex++));
		m_actions.add(new HTMLEditorActionXSL("cBOLD", fieldname, "bold", tabIndex++));
		m_actions.add(new HTMLEditorActionXSL("cITALIC", fieldname, "italic", tabIndex++));
		m_actions.add(new HTMLEditorActionXSL("cUNDERLINE", fieldname, "underline", tabIndex++));
		m_actions.add(new HTMLEditorActionXSL("cSTRIKETHRU", fieldname, "strikethroug", tabIndex++));
		m_actions.add(new HTMLEditorActionXSL("cSUBSCRIPT", fieldname, "subscript", tabIndex++));
		m_actions.add(new HTMLEditorActionXSL("cSUPERSCRIPT", fieldname, "superscript", tabIndex++));
		m_actions.add(new HTMLEditorActionXSL("cPARABUL", fieldname, "bullet list", tabIndex++));
		m_actions.add(new HTMLEditorActionXSL("cPARANUM", fieldname, "numbered list", tabIndex++));
		m_actions.add(new HTMLEditorActionXSL("cINDENT", fieldname, "indent", tabIndex++));
		m_actions.add(new HTMLEditorActionXSL("cOUTDENT", fieldname, "outdent", tabIndex++));
		m_actions.add(new HTMLEditorActionXSL("cLEFT", fieldname, "align left", tabIndex++));
		m_actions.add(new HTMLEditorActionXSL("cCENTER", fieldname, "center", tabIndex++));
		m_actions.add(new HTMLEditorActionXSL("cRIGHT", fieldname, "align right", tabIndex++));

		m_selections = new LinkedList();
		// A null fieldname falls back to "h" plus the shared counter, giving ids like "h0style" or
		// "h1fontsize".
		String prefix = fieldname != null ? fieldname : "h" + String.valueOf(notConnectedCount);
		// for each editor instance, the id's of elements that are not
		// connected need to be unique
		notConnectedCount++;
		m_selections.add(new HTMLEditorSelectionXSL((prefix + "style"), "cHX", fieldname, tabIndex++));
		m_selections.add(new HTMLEditorSelectionXSL((prefix + "fontsize"), "cFONT_SIZE", fieldname, tabIndex++));
		m_selections.add(new HTMLEditorSelectionXSL((prefix + "forecolor"), "cFORE_COLOR", fieldname, tabIndex++));
		return tabIndex;
	}

	/**
	 * This takes effect only if set before addHTMLEditor. Null means no default branch is emitted.
	 */
	public void setDefaultText(String text) {
		m_defaultText = text;
	}

}
