/*
 * Generates the XSL and HTML markup for a rich-text editor field in a generated form.
 * addHTMLEditor is the entry point. It derives the field name, id and XSL value from the schema
 * and property arguments, and refills the toolbar action and selection lists through initActions.
 * When the field is bound, it writes two hidden inputs. It then builds a table with a toolbar row,
 * a selection row, a contenteditable div that holds the initial content, and a skip span. Call
 * setDefaultText before addHTMLEditor for it to take effect. Call getHTMLEditorResetJS,
 * getHTMLEditorInitJS and the field getters after addHTMLEditor, because addHTMLEditor is what
 * sets m_fieldID and m_fieldName.
 */
package com.torberel.wcm.app.xfbuilder.server.generator.xsldocs;

import com.sap.tc.logging.Location;
import com.torberel.wcm.app.xfbuilder.server.generator.IFormControl;
import com.torberel.wcm.app.xfbuilder.server.generator.IXMLNode;
import com.torberel.wcm.app.xfbuilder.server.generator.XSLDocument;

import java.util.Iterator;
import java.util.LinkedList;

public class HTMLEditor2XSL extends XSLDocument implements IHTMLEditor {

	/**
	 * Resource key for the title of the skip span that addSkipedSpan adds at the end of the editor
	 * table.
	 */
	private static final String RESKEY_TEXT_SKIPEND = "HE_TEXT_SKIPEND";
	
	/**
	 * Resource key set as image alt text on the first toolbar action only.
	 */
	private static final String RESKEY_TEXT_TOOLBAR = "HE_TEXT_TOOLBAR";

	private static Location log = Location.getLocation(HTMLEditorXSL.class.getName());
	
	
	/**
	 * Defaults for the no-argument constructor; m_height ends up in the CSS height of the editor
	 * div, and m_border in the border attribute of the outer table.
	 */
	private static final String DEVAULT_HEIGHT = "100";

	private static final String DEVAULT_WIDTH = "100%";

	private static final String DEVAULT_BORDER = "1";

	/**
	 * Static, so it is shared by all instances; it grows by one on every initActions call.
	 */
	private static int notConnectedCount = 0;

	public HTMLEditor2XSL() {
		this(DEVAULT_HEIGHT, DEVAULT_WIDTH, DEVAULT_BORDER);
	}

	public HTMLEditor2XSL(String height, String width, String border) {
		m_height = height;
		m_width = width;
		m_border = border;
	}

	/**
	 * Holds HTMLEditor2ActionXSL entries, because addToolbar casts each element to that type;
	 * addHTMLEditor replaces this list through initActions.
	 */
	private LinkedList m_actions = null;

	/**
	 * Holds HTMLEditor2SelectionXSL entries, which addSelections casts; it is also replaced in
	 * initActions.
	 */
	private LinkedList m_selections = null;

	private String m_height = null;

	private String m_width = null;

	private String m_border = null;

	/**
	 * When non-null, the generated XSL shows this text instead of the bound value in create mode
	 * while that value is empty.
	 */
	private String m_defaultText = null;

	/**
	 * Both stay null until addHTMLEditor runs.
	 */
	private String m_fieldName;

	private String m_fieldID;

	/**
	 * @return Returns the height.
	 */
	public String getHeight() {
		return m_height;
	}

	/**
	 * @param value The height to set.
	 */
	public void setHeight(String value) {
		m_height = value;
	}

	/**
	 * @return Returns the width.
	 */
	public String getWidth() {
		return m_width;
	}

	/**
	 * @param value The width to set.
	 */
	public void setWidth(String value) {
		m_width = value;
	}

	/**
	 * @return Returns the border.
	 */
	public String getBorder() {
		return m_border;
	}

	/**
	 * @param value The border to set.
	 */
	public void setBorder(String value) {
		m_border = value;
	}

	/**
	 * @return Returns the actions.
	 */
	public LinkedList getActions() {
		return m_actions;
	}

	/**
	 * @param value The actions to set.
	 */
	public void setActions(LinkedList value) {
		m_actions = value;
	}

	/**
	 * @return Returns the selctions.
	 */
	public LinkedList getSelctions() {
		return m_selections;
	}

	/**
	 * @param value The selctions to set.
	 */
	public void setSelections(LinkedList value) {
		m_selections = value;
	}

	/**
	 * Page-wide script defining setHtmlEditorToDefault, which copies the value of the hidden
	 * default input into the editor div; the two ids come from getHTMLEditorResetJS.
	 */
	public static String getGlobalHTMLEditorResetJS() {
		StringBuffer sb = new StringBuffer();
		sb.append("function setHtmlEditorToDefault(htmlId, defaultId) {");
		sb.append("var x = document.getElementById(htmlId);");
		sb.append("var def = document.getElementById(defaultId);");
		sb.append("if(x!=null &amp;&amp; def!=null) {");
		sb.append("x.innerHTML = def.value;");
		sb.append("}");
		sb.append("}");
		return sb.toString();
	}

	public String getHTMLEditorResetJS() {
		// For field id "wcmprop.title" this yields
		// javascript:setHtmlEditorToDefault('wcmprop.titlehtmlbeditor', 'wcmprop.titledefault');
		// these match the ids given to the editor div and the second hidden input.
		return "javascript:setHtmlEditorToDefault('" + m_fieldID + "htmlbeditor', '" + m_fieldID + "default');";
	}

	public String getHTMLEditorInitJS() {
		return "javascript:save('" + m_fieldID + "');";
	}

	/**
	 * Returns the editable div so the caller can extend it, or null when parent is null; in that
	 * case nothing is built and the field state is left unchanged.
	 */
	public IXMLNode addHTMLEditor(CreateXSLDocument doc, IXMLNode parent, IFormControl fc, String projectname, String schema, String property, boolean fullWidth, int tabIndex) {
		boolean linked = true;
		

		if(parent==null) {
			log.warningT("doing nothing addHTMLEditor called with parent node null!");
			return null;
		}
		
		// Unbound when there is no project, or when both schema and property are empty; an unbound
		// editor gets no hidden inputs and no initial content.
		if (isEmpty(projectname) || (isEmpty(schema) && isEmpty(property))) {
			linked = false;
		}
		
		String fieldId,fieldName,value;

		// Examples: property "title" alone gives name = id = "wcmprop.title" and value "title";
		// schema "s" with property "p" gives name "s/wcmprop.p" and id = value "s"; neither falls
		// back to the control id for all three.
		if (isEmpty(schema)) {
			if (isEmpty(property)) {
				fieldName = fieldId = value = fc.getID();
			} else {
				fieldName = fieldId = "wcmprop." + property;
				value = property;
			}
		} else {
			if (isEmpty(property)) {
				fieldName = fieldId = value = schema;
			} else {
				fieldName = schema + "/" + "wcmprop." + property;
				fieldId = value = schema;
			}
		}

		m_fieldName = fieldName;
		m_fieldID = fieldId;

		// initActions gets the unincremented index. With tabIndex 10, the first action gets 10,
		// the first selection 11, the editor div 12 and the skip span 13, which is why 2 is added
		// here.
		initActions(fieldId, tabIndex);
		tabIndex = tabIndex + 2;
		boolean isProperty = false;
		// Only a property without a schema is read from the xf:resourceproperties path keyed by
		// the property id.
		if (isEmpty(schema) && !isEmpty(property)) {
			isProperty = true;
		}

		if (linked) {
			addField(fieldId, fieldName, value, isProperty, parent);
			// The default copy has no name attribute, so a browser does not submit it; it only
			// keeps the initial value for the reset script.
			addField(fieldId + "default", null, value, isProperty, parent);
		}

		IXMLNode table = addMainTable(parent, fullWidth);

		// The order of these calls fixes the row order in the table: toolbar, then selections,
		// then the editor area.
		addToolbar(doc, table);

		addSelections(doc, table);

		IXMLNode div = table.addChild(IXMLNode.ELEMENT, null, "tr");
		div = div.addChild(IXMLNode.ELEMENT, null, "td");
		div = div.addChild(IXMLNode.ELEMENT, null, "div");
		doc.addTabIndex(div, tabIndex, tabIndex++);
		div.addAttribute("class", "urScrl urTedWhl");
		div.addAttribute("style",
				new StringBuilder().append("position:relative;overflow:auto;height:").append(m_height).append(";")
					.append("background-color:#FFFFFF;")
					.append("margin:0px 0px 3px 3px;")
					.append("border:none")
					.toString()
				);
		div.addAttribute("id", fieldId + "htmlbeditor");
		// onbeforedeactivate calls save with the field id whenever the div is about to lose focus,
		// the same call that getHTMLEditorInitJS returns.
		div.addAttribute("contenteditable", "true");
			div.addAttribute("onbeforedeactivate", new StringBuilder().append("save('").append(fieldId).append("');").toString());
		doc.addTitleAttr(div, fc, "title", "T_");
		
		// Writes the initial content into the div only for a bound editor.
		addInsertValue(value, isProperty, linked, div);
		
		// add skip link
		addSkipedSpan(doc, table, fieldId, tabIndex++);
	

		return div;
	}

	/**
	 * Adds a hidden input whose value attribute is computed by XSL in one of four ways, depending
	 * on whether default text is set and whether the value is a resource property.
	 */
	private void addField(String fieldId, String fieldName, String value, boolean isProperty, IXMLNode parent) {
		IXMLNode field = parent.addChild(null, "input");
		field.addAttribute("type", "hidden");
		// The default copy passes a null name, so the name attribute is omitted for it.
		if (fieldId != null) {
			field.addAttribute("id", fieldId);
		}
		if (fieldName != null) {
			field.addAttribute("name", fieldName);
		}
		field = super.buildXSLNode(field, XSL_ATTRIBUTE, "value");

		IXMLNode ifNode;
		if (m_defaultText != null) {
			if (isProperty) {
				IXMLNode choose = buildXSLNode(field, XSL_CHOOSE);

				// In XPath, "and" binds tighter than "or", so this is true when the property has
				// no value node at all, or when its value is empty and $editmode is 'create'.
				String cond = "(not(./xf:resourceproperties/xf:property[@id='" + value
						+ "']/xf:values/xf:valuedef/xf:value))"
						+ " or (./xf:resourceproperties/xf:property[@id='" + value
						+ "']/xf:values/xf:valuedef/xf:value='')" + " and ($" + "editmode"
						+ "='create')";

				IXMLNode when = buildXSLNode(choose, XSL_WHEN, cond);
				super.buildXSLNode(when, XSL_VALUE_OF, m_defaultText, "yes");

				IXMLNode other = buildXSLNode(choose, XSL_OTHERWISE);
				super.buildXSLNode(other, XSL_VALUE_OF, "./xf:resourceproperties/xf:property[@id='" + value
								+ "']/xf:values/xf:valuedef/xf:value", "yes");
			} else {
				// The non-property test uses the field name when one is given, else the value; the
				// default copy therefore tests value.
				ifNode = super.buildXSLNode(field, XSL_IF, (fieldName != null ? fieldName : value)
						+ "='' and ($" + "editmode" + "='create')");
				super.buildXSLNode(ifNode, XSL_VALUE_OF, m_defaultText, "yes");

				// The fallback is a second xsl:if with the inverted comparisons rather than an
				// xsl:choose.
				ifNode = super.buildXSLNode(field, XSL_IF, (fieldName != null ? fieldName : value)
						+ "!='' or ($" + "editmode" + "!='create')");
				super.buildXSLNode(ifNode, XSL_VALUE_OF, value, "yes");
			}
		} else {
			if (isProperty) {
				super.buildXSLNode(field, XSL_VALUE_OF, "./xf:resourceproperties/xf:property[@id='" + value
						+ "']/xf:values/xf:valuedef/xf:value", "yes");
			} else {
				super.buildXSLNode(field, XSL_VALUE_OF, value, "yes");
			}
		}
	}

	/**
	 * Writes the initial content as text inside the editor div, with the same four cases as
	 * addField; an unbound editor gets nothing.
	 */
	private void addInsertValue(String value, boolean isProperty, boolean linked, IXMLNode div) {
		if (linked) {
			if (m_defaultText != null) {
				if (isProperty) {
					IXMLNode choose = buildXSLNode(div, XSL_CHOOSE);
					String cond = "(not(./xf:resourceproperties/xf:property[@id='" + value
							+ "']/xf:values/xf:valuedef/xf:value))"
							+ " or (./xf:resourceproperties/xf:property[@id='" + value
							+ "']/xf:values/xf:valuedef/xf:value='')" + " and ($"
							+ "editmode" + "='create')";

					IXMLNode when = buildXSLNode(choose, XSL_WHEN, cond);
					super.buildXSLNode(when, XSL_VALUE_OF, m_defaultText, "yes");

					IXMLNode other = buildXSLNode(choose, XSL_OTHERWISE);
					super.buildXSLNode(other, XSL_VALUE_OF, "./xf:resourceproperties/xf:property[@id='"
							+ value + "']/xf:values/xf:valuedef/xf:value", "yes");
				} else {
					// Unlike addField, this test always uses value, not the field name.
					IXMLNode ifNode = super.buildXSLNode(div, XSL_IF, value + "='' and (" + "$"
							+ "editmode" + "='create')");
					super.buildXSLNode(ifNode, XSL_VALUE_OF, m_defaultText, "yes");

					ifNode = super.buildXSLNode(div, XSL_IF, value + "!='' or (" + "$"
							+ "editmode" + "!='create')");
					super.buildXSLNode(ifNode, XSL_VALUE_OF, value, "yes");
				}
			} else {
				if (isProperty) {
					super.buildXSLNode(
									div,
									XSL_VALUE_OF,
									"./xf:resourceproperties/xf:property[@id='" + value
											+ "']/xf:values/xf:valuedef/xf:value", "yes"
							);
				} else {
					super.buildXSLNode(div, XSL_VALUE_OF, value, "yes");
				}
			}
		}
	}

	public String getFieldName() {
		return m_fieldName;
	}

	public String getFieldID() {
		return m_fieldID;
	}

	/**
	 * fullWidth stretches the table to 100% in both directions; the border always comes from
	 * m_border.
	 */
	private IXMLNode addMainTable(IXMLNode parent, boolean fullWidth) {
		IXMLNode table = parent.addChild(IXMLNode.ELEMENT, null, "table");
		table.addAttribute("unselectable", "on");
		table.addAttribute("cellpadding", "0");
		table.addAttribute("cellspacing", "0");
		if (fullWidth) {
			table.addAttribute("width", "100%");
			table.addAttribute("height", "100%");
		}
		table.addAttribute("border", m_border);
		return table;
	}

	/**
	 * Puts each selection in its own cell, with a spacer cell holding &nbsp; between neighbours
	 * but not after the last; an empty or null list adds no row.
	 */
	private void addSelections(CreateXSLDocument doc, IXMLNode table) {
		if (m_selections != null && !m_selections.isEmpty()) {
			IXMLNode toolbar = table.addChild(IXMLNode.ELEMENT, null, "tr");

			toolbar = toolbar.addChild(IXMLNode.ELEMENT, null, "td");
			//	normale html-table verwenden
			toolbar = toolbar.addChild(IXMLNode.ELEMENT, null, "table");
			toolbar.addAttribute("cellpadding", "0");
			toolbar.addAttribute("cellspacing", "0");
			toolbar = toolbar.addChild(IXMLNode.ELEMENT, null, "tr");

			Iterator li = m_selections.iterator();
			
			while (li.hasNext()) {
				IXMLNode node = toolbar.addChild(IXMLNode.ELEMENT, null, "td");
				node.addAttribute("halign", "top");

				HTMLEditor2SelectionXSL selection = (HTMLEditor2SelectionXSL) li.next();
								
				selection.addSelection(doc, node);

				if (li.hasNext()) {
					toolbar.addChild(IXMLNode.ELEMENT, null, "td").addChild(IXMLNode.SIMPLETEXT, null, null, "&nbsp;");
				}
			}

		}
	}

	/**
	 * Same layout as addSelections, for the toolbar actions.
	 */
	private void addToolbar(CreateXSLDocument doc, IXMLNode table) {
		if (m_actions != null && !m_actions.isEmpty()) {
			IXMLNode toolbar = table.addChild(IXMLNode.ELEMENT, null, "tr");

			toolbar = toolbar.addChild(IXMLNode.ELEMENT, null, "td");
			//	normale html-table verwenden
			toolbar = toolbar.addChild(IXMLNode.ELEMENT, null, "table");
			toolbar.addAttribute("cellpadding", "0");
			toolbar.addAttribute("cellspacing", "0");
			toolbar = toolbar.addChild(IXMLNode.ELEMENT, null, "tr");

			Iterator li = m_actions.iterator();
			while (li.hasNext()) {
				IXMLNode node = toolbar.addChild(IXMLNode.ELEMENT, null, "td");
				
				HTMLEditor2ActionXSL action = (HTMLEditor2ActionXSL) li.next();
				action.addAction(doc, node);

				if (li.hasNext()) {
					toolbar.addChild(IXMLNode.ELEMENT, null, "td").addChild(IXMLNode.SIMPLETEXT, null, null, "&nbsp;");
				}
			}

		}
	}

	/**
	 * Adds a focusable span with id fieldid + "-skipend"; its key handler passes the
	 * "_actionlink_1" id and its own id to sapUrMapi_skip.
	 */
	private void addSkipedSpan(CreateXSLDocument doc, IXMLNode table ,String fieldid, int	tabIndex) {
		IXMLNode span = table.addChild(IXMLNode.ELEMENT, null, "span");
		doc.addTabIndex(span, tabIndex, tabIndex);
		span.addAttribute("id", fieldid + "-skipend");
		span.addAttribute("onKeyDown", "sapUrMapi_skip('"+ fieldid + "_actionlink_1', '"+fieldid + "-skipend',event);");
		span.addAttribute("ti","1");
		
		IXMLNode attr = buildXSLNode(span, XSL_ATTRIBUTE, "title");
		doc.addGlobalResourceLink(attr, RESKEY_TEXT_SKIPEND);

	}
	
	/**
	 * Replaces both lists. actionIndex numbers the real actions 1 to 29 (PREVIEW 1 through
	 * doModifyTableAction 29), and the "nbsp" separators get -1. The selections continue at 30 to
	 * 34. Only the first entry of each list gets a real tab index; the rest get -1.
	 */
	private void initActions(String fieldname, int tabIndex) {
		m_actions = new LinkedList();

		int actionIndex = 1;
		HTMLEditor2ActionXSL first = new HTMLEditor2ActionXSL("cPREVIEW", fieldname, actionIndex++, tabIndex);
		first.setImgAlt(RESKEY_TEXT_TOOLBAR);
		m_actions.add(first);
		m_actions.add(new HTMLEditor2ActionXSL("cCUT", fieldname, actionIndex++, -1));
		m_actions.add(new HTMLEditor2ActionXSL("cCOPY", fieldname, actionIndex++, -1));
		m_actions.add(new HTMLEditor2ActionXSL("cPASTE", fieldname, actionIndex++, -1));
		m_actions.add(new HTMLEditor2ActionXSL("nbsp", fieldname, -1, -1));

		m_actions.add(new HTMLEditor2ActionXSL("cBOLD", fieldname, actionIndex++, -1));
		m_actions.add(new HTMLEditor2ActionXSL("cITALIC", fieldname, actionIndex++, -1));
		m_actions.add(new HTMLEditor2ActionXSL("cUNDERLINE", fieldname, actionIndex++, -1));
		m_actions.add(new HTMLEditor2ActionXSL("cSTRIKETHRU", fieldname, actionIndex++, -1));
		m_actions.add(new HTMLEditor2ActionXSL("cSUBSCRIPT", fieldname, actionIndex++, -1));
		m_actions.add(new HTMLEditor2ActionXSL("cSUPERSCRIPT", fieldname, actionIndex++, -1));

		m_actions.add(new HTMLEditor2ActionXSL("cPARABUL", fieldname, actionIndex++, -1));
		m_actions.add(new HTMLEditor2ActionXSL("cPARANUM", fieldname, actionIndex++, -1));
		m_actions.add(new HTMLEditor2ActionXSL("cINDENT", fieldname, actionIndex++, -1));
		m_actions.add(new HTMLEditor2ActionXSL("cOUTDENT", fieldname, actionIndex++, -1));

		m_actions.add(new HTMLEditor2ActionXSL("cLEFT", fieldname, actionIndex++, -1));
		m_actions.add(new HTMLEditor2ActionXSL("cCENTER", fieldname, actionIndex++, -1));
		m_actions.add(new HTMLEditor2ActionXSL("cRIGHT", fieldname, actionIndex++, -1));
		m_actions.add(new HTMLEditor2ActionXSL("nbsp", fieldname, -1, -1));

		m_actions.add(new HTMLEditor2ActionXSL("doInsertSpecialCharAction", fieldname, actionIndex++, -1));
		m_actions.add(new HTMLEditor2ActionXSL("cINSERTRULE", fieldname, actionIndex++, -1));
		m_actions.add(new HTMLEditor2ActionXSL("doInsertDateAndTime", fieldname, actionIndex++, -1));
		m_actions.add(new HTMLEditor2ActionXSL("doInsertWebLinkAction", fieldname, actionIndex++, -1));
		m_actions.add(new HTMLEditor2ActionXSL("nbsp", fieldname, -1, -1));

		m_actions.add(new HTMLEditor2ActionXSL("doInsertTableAction", fieldname, actionIndex++, -1));
		m_actions.add(new HTMLEditor2ActionXSL("doInsertTableRowAction", fieldname, actionIndex++, -1));
		m_actions.add(new HTMLEditor2ActionXSL("doJoinTableRowAction", fieldname, actionIndex++, -1));
		m_actions.add(new HTMLEditor2ActionXSL("doDeleteTableRowAction", fieldname, actionIndex++, -1));

		m_actions.add(new HTMLEditor2ActionXSL("doInsertTableColumnAction", fieldname, actionIndex++, -1));
		m_actions.add(new HTMLEditor2ActionXSL("doJoinTableCellAction", fieldname, actionIndex++, -1));
		m_actions.add(new HTMLEditor2ActionXSL("doDeleteTableColumnAction", fieldname, actionIndex++, -1));
		m_actions.add(new HTMLEditor2ActionXSL("doModifyTableAction", fieldname, actionIndex++, -1));

		m_selections = new LinkedList();
		
		notConnectedCount++;
		// This only changes the local copy of tabIndex; the caller moves its own index forward
		// separately.
		tabIndex = ++tabIndex;
		m_selections.add(new HTMLEditor2SelectionXSL("cHX", fieldname, actionIndex++, tabIndex));
		m_selections.add(new HTMLEditor2SelectionXSL("cFONT_SIZE", fieldname, actionIndex++, -1));
		m_selections.add(new HTMLEditor2SelectionXSL("cFORE_COLOR", fieldname, actionIndex++, -1));
		m_selections.add(new HTMLEditor2SelectionXSL("cBACK_COLOR", fieldname, actionIndex++, -1));

		m_selections.add(new HTMLEditor2SelectionXSL("doModifyTableColorAction", fieldname, actionIndex++, -1));

	}

	/**
	 * Takes effect only for markup built by later addHTMLEditor calls.
	 */
	public void setDefaultText(String text) {
		m_defaultText = text;
	}
}
