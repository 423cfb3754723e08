/*
 * Generates the XSL markup for a rich-text editor form control. addHTMLEditor works out the field
 * id, name and source value from the schema and property, then rebuilds the toolbar item list. It
 * then emits hidden inputs, a table holding the toolbar row, and an editable div whose starting
 * content XSL picks at render time. The toolbar list and the field id are instance state that each
 * addHTMLEditor call overwrites, so getHTMLEditorResetJS and getHTMLEditorInitJS reflect the
 * latest call and belong after it.
 */
package com.torberel.wcm.app.xfbuilder.server.generator.xsldocs;

import com.torberel.wcm.app.xfbuilder.server.generator.IFormControl;
import com.torberel.wcm.app.xfbuilder.server.generator.IXMLNode;
import com.torberel.wcm.app.xfbuilder.server.generator.XSLDocument;

import java.util.Iterator;
import java.util.LinkedList;

public class HTMLEditor3XSL extends XSLDocument implements IHTMLEditor
{

	private static final int TOOLBAR_NONE = 0;
	private static final int TOOLBAR_LIMITED = 1;
	private static final int TOOLBAR_FULL = 2;

	private static final String CLASS_TOOLBAR = "urTbarWhl";

	private static final String DEFAULT_HEIGHT = "100";
	private static final String DEFAULT_WIDTH = "100%";
	private static final String DEFAULT_BORDER = "0";

	/**
	 * Shared fragment that writes a table cell containing only a non-breaking space entity.
	 */
	private static XslFragment emptyCol = new XslFragment() {
		public void insertDom(CreateXSLDocument doc, IXMLNode parent) {
			IXMLNode td = parent.addChild(IXMLNode.ELEMENT, null, "td");
			td.addChild(IXMLNode.SIMPLETEXT, null, null, "&nbsp;");
		}
	};

	private String m_width;
	private String m_height;
	private String m_border;
	private String m_defaultText;
	/**
	 * Field id from the latest addHTMLEditor call; the JavaScript getters build element ids from
	 * it, and it is null before the first call.
	 */
	private String m_fieldID;
	/**
	 * XslFragment items that addToolbar renders one per cell; initToolbar replaces this list on
	 * every addHTMLEditor call, and it stays empty for the none style.
	 */
	private LinkedList toolbar;

	public HTMLEditor3XSL()
	{
		this(DEFAULT_HEIGHT, DEFAULT_WIDTH, DEFAULT_BORDER);
	}

	/**
	 * The border has no setter, so it stays at the value the public constructor passes in.
	 */
	private HTMLEditor3XSL(String height, String width, String border)
	{
		m_height = height;
		m_width = width;
		m_border = border;
	}

	public void setHeight(String value)
	{
		m_height = value;
	}

	public void setDefaultText(String text)
	{
		m_defaultText = text;
	}

	public String getHTMLEditorResetJS()
	{
		// Builds ids that match addHTMLEditor's output: the editable div's id is the field id plus
		// htmlbeditor, and the hidden default input's id is the field id plus default.
		return "javascript:setHtmlEditorToDefault('" + m_fieldID + "htmlbeditor" + "', '" + m_fieldID + "default');";
	}

	public String getHTMLEditorInitJS()
	{
		return "javascript:save('" + m_fieldID + "');";
	}

	public IXMLNode addHTMLEditor(CreateXSLDocument doc, IXMLNode parent, IFormControl fc, String projectname, String schema, String property, boolean fullWidth, int tabIndex)
	{
		String fieldId, fieldName, value;
		boolean linked = true;

		if (parent == null)
		{
			log.warningT("doing nothing addHTMLEditor called with parent node null!");
			return null;
		}

		// The editor is linked to stored data only when a project name is given and a schema or a
		// property is set; an unlinked editor gets no hidden inputs and an empty div.
		if (XSLDocument.isEmpty(projectname))
		{
			linked = false;
		}
		else if (XSLDocument.isEmpty(schema) && XSLDocument.isEmpty(property))
		{
			linked = false;
		}

		// Example: an empty schema with property title gives id and name wcmprop.title and value
		// title; schema s with property p gives name s/wcmprop.p but id and value s; with neither
		// set, all three are the control id.
		if (isEmpty(schema))
		{
			if (isEmpty(property))
			{
				fieldId = fc.getID();
				fieldName = fieldId;
				value = fieldId;
			}
			else
			{
				fieldId = "wcmprop." + property;
				fieldName = fieldId;
				value = property;
			}
		}
		else
		{
			if (isEmpty(property))
			{
				fieldId = schema;
				fieldName = fieldId;
				value = fieldId;
			}
			else
			{
				fieldName = schema + "/" + "wcmprop." + property;
				fieldId = schema;
				value = schema;
			}
		}

		String strToolbarStyle = fc.getAttribute("toolbar");
		int toolbarStyle;

		// "none" hides the toolbar, any other or missing value gets the full one
		if ("none".equalsIgnoreCase(strToolbarStyle))
			toolbarStyle = TOOLBAR_NONE;
		else if ("limited".equalsIgnoreCase(strToolbarStyle))
			toolbarStyle = TOOLBAR_LIMITED;
		else
			toolbarStyle = TOOLBAR_FULL;

		// initToolbar must run before addToolbar, which reads the list built here.
		initToolbar(fieldId, tabIndex, toolbarStyle);

		m_fieldID = fieldId;

		boolean isProperty = false;
		// Only a property without a schema reads its value through the resource-property XPath;
		// every other case uses value directly as an XPath expression.
		if (isEmpty(schema) && !isEmpty(property))
		{
			isProperty = true;
		}

		if (linked)
		{
			addField(fieldId, fieldName, value, isProperty, parent);
			// The second input has an id ending in default and no name, and it carries the same
			// starting value; the reset script passes this id to setHtmlEditorToDefault.
			addField(fieldId + "default", null, value, isProperty, parent);
		}

		// main table

		IXMLNode table = addMainTable(parent, fullWidth);

		// add toolbar
		addToolbar(doc, table);

		// add text area
		IXMLNode div = addDivTag(doc, table, fc, fieldId, tabIndex);
		// Fills the div with the same starting value as the hidden inputs; nothing is added when
		// the editor is unlinked.
		addInsertValue(value, isProperty, linked, div);

		return div;
	}


	/**
	 * Adds a hidden input whose value attribute is produced by XSL at render time; an id or name
	 * of null is left out.
	 */
	private void addField(String fieldId, String fieldName, String value, boolean isProperty, IXMLNode parent)
	{

		IXMLNode field = parent.addChild(null, "input");

		field.addAttribute("type", "hidden");
		if (fieldId != null)
			field.addAttribute("id", fieldId);
		if (fieldName != null)
			field.addAttribute("name", fieldName);

		// the "value" attribute is filled in by the stylesheet
		field = super.buildXSLNode(field, XSL_ATTRIBUTE, "value");

		// With default text set, the default can replace the stored value; without it, the stored
		// value is output as is.
		if (m_defaultText != null)
		{
			if (isProperty)
			{
				IXMLNode choose = buildXSLNode(field, XSL_CHOOSE);
				IXMLNode when = buildXSLNode(choose, XSL_WHEN, "(not(./xf:resourceproperties/xf:property[@id='" + value + "']/xf:values/xf:valuedef/xf:value))" + " or (./xf:resourceproperties/xf:property[@id='" + value + "']/xf:values/xf:valuedef/xf:value='')" + " and ($" + "editmode" + "='create')");
				super.buildXSLNode(when, XSL_VALUE_OF, m_defaultText, "yes");

				IXMLNode other = buildXSLNode(choose, XSL_OTHERWISE);
				super.buildXSLNode(other, XSL_VALUE_OF, "./xf:resourceproperties/xf:property[@id='" + value + "']/xf:values/xf:valuedef/xf:value", "yes");
			}
			else
			{
				// These two tests are exact complements, so only one value-of fires at render
				// time: the default text for an empty value in create edit mode, and the field
				// value otherwise.
				IXMLNode ifNode = super.buildXSLNode(field, XSL_IF, value + "='' and ($" + "editmode" + "='create')");

				super.buildXSLNode(ifNode, XSL_VALUE_OF, m_defaultText, "yes");



				ifNode = super.buildXSLNode(field, XSL_IF, value + "!='' or ($" + "editmode" + "!='create')");

				super.buildXSLNode(ifNode, XSL_VALUE_OF, value, "yes");
			}
		}
		else
		{
			if (isProperty)
			{
				super.buildXSLNode(
					field,
					XSL_VALUE_OF,
					"./xf:resourceproperties/xf:property[@id='" + value + "']/xf:values/xf:valuedef/xf:value",
					"yes");
			}
			else
			{
				super.buildXSLNode(field, XSL_VALUE_OF, value, "yes");
			}
		}
	}

	/**
	 * Full width stretches the table to 100 percent in both directions; otherwise it is a fixed
	 * 600 by 400.
	 */
	private IXMLNode addMainTable(IXMLNode parent, boolean fullWidth)
	{

		IXMLNode table = parent.addChild(IXMLNode.ELEMENT, null, "table");

		table.addAttribute("unselectable", "on");
		table.addAttribute("cellpadding", "0");
		table.addAttribute("cellspacing", "0");
		if (fullWidth)
		{
			table.addAttribute("width", "100%");
			table.addAttribute("height", "100%");
		}
		else
		{
			table.addAttribute("width", "600");
			table.addAttribute("height", "400");
		}
		table.addAttribute("border", m_border);

		return table;
	}

	private void addToolbar(CreateXSLDocument doc, IXMLNode table)
	{
		// Skipped for the none style, which leaves the list empty, so the table then holds only
		// the editor row.
		if (toolbar != null && !toolbar.isEmpty())
		{
			// Nesting: a row 20 high, a cell, a toolbar-styled table, and then an inner table
			// whose single row gets one cell per toolbar item, in list order.
			IXMLNode tablerow = table.addChild(IXMLNode.ELEMENT, null, "tr");
			tablerow.addAttribute("height", "20");
			tablerow = tablerow.addChild(IXMLNode.ELEMENT, null, "td");
			tablerow.addAttribute("valign", "top");
			tablerow = tablerow.addChild(IXMLNode.ELEMENT, null, "table");
			tablerow.addAttribute("cellpadding", "0");
			tablerow.addAttribute("cellspacing", "0");
			tablerow.addAttribute("border", "0");
			tablerow.addAttribute("width", "100%");
			tablerow.addAttribute("height", "100%");
			tablerow.addAttribute("class", CLASS_TOOLBAR);
			tablerow = tablerow.addChild(IXMLNode.ELEMENT, null, "tr");
			tablerow = tablerow.addChild(IXMLNode.ELEMENT, null, "td");
			tablerow = tablerow.addChild(IXMLNode.ELEMENT, null, "table");
			tablerow = tablerow.addChild(IXMLNode.ELEMENT, null, "tr");

			Iterator li = toolbar.iterator();
			while (li.hasNext())
			{
				IXMLNode node = tablerow.addChild(IXMLNode.ELEMENT, null, "td");

				XslFragment fragment = (XslFragment) li.next();

				fragment.insertDom(doc, node);
			}
		}
	}

	private IXMLNode addDivTag(CreateXSLDocument doc, IXMLNode table, IFormControl fc, String fieldId, int tabIndex)
	{

		IXMLNode tr = table.addChild(IXMLNode.ELEMENT, null, "tr");
		tr.addAttribute("class", CLASS_TOOLBAR);
		IXMLNode td = tr.addChild(IXMLNode.ELEMENT, null, "td");
		IXMLNode div = td.addChild(IXMLNode.ELEMENT, null, "div");

		// AddTabIndex
		doc.addTabIndex(div, tabIndex, tabIndex++);

		div.addAttribute("class", "urScrl urFontStd urTxtStd");
		// Height comes from setHeight or defaults to 100; the width always fills the cell.
		div.addAttribute("style", "position:relative;overflow:auto;height:" + m_height + ";" + "width:100%;" + "border:none");

		//mandatory attributes
		div.addAttribute("id", fieldId + "htmlbeditor");
		div.addAttribute("contenteditable", "true");

		// Saving on deactivation passes the same field id that getHTMLEditorInitJS uses.
		div.addAttribute("onbeforedeactivate", "save('" + fieldId + "');");

		div.addAttribute("onclick", "return htmlb_hed_hidePopupMenu(this);");
		div.addAttribute("oncontextmenu", "return htmlb_hed_launchContextMenu('" + fieldId + "', this);");
		div.addAttribute("onbeforeactivate", "htmlb_hed_startupHandler('" + fieldId + "');");

		doc.addTitleAttr(div, fc, "title", "T_");

		return div;
	}

	/***************************************************************************
	 * Builds the list of toolbar items for the given toolbar style.
	 */

	private void initToolbar(String fieldname, int tabIndex, int style)
	{
		// A fresh list on each call, so items built for an earlier control never carry over.
		toolbar = new LinkedList();

		if (style != TOOLBAR_NONE)
		{
			// actionIndex counts only real actions, and separators get -1. The limited style
			// numbers them 1 to 10, ending with the web-link action; the full style adds alignment
			// and table actions for 1 to 16.
			int actionIndex = 1;
 
			// enable tab index only for the first button.
			HTMLEditor2ActionXSL first = new HTMLEditor2ActionXSL("cCUT", fieldname, actionIndex++, tabIndex);
			// Only the cut button carries the caller's tab index; every other item gets -1.
			toolbar.add(first);

			toolbar.add(new HTMLEditor2ActionXSL("cCOPY", fieldname, actionIndex++, -1));
			toolbar.add(new HTMLEditor2ActionXSL("cPASTE", fieldname, actionIndex++, -1));
			// no tab index
			toolbar.add(new HTMLEditor2ActionXSL("nbsp", fieldname, -1, -1));
			toolbar.add(new HTMLEditor2ActionXSL("cBOLD", fieldname, actionIndex++, -1));
			toolbar.add(new HTMLEditor2ActionXSL("cITALIC", fieldname, actionIndex++, -1));
			// no tab index
			toolbar.add(new HTMLEditor2ActionXSL("nbsp", fieldname, -1, -1));
			// Popup triggers 0 to 3 appear in both the limited and full styles; trigger 4 is added
			// only for full.
			toolbar.add(HTMLEditor3PopupTrigger.newPopupTrigger(fieldname, 0));
			toolbar.add(HTMLEditor3PopupTrigger.newPopupTrigger(fieldname, 1));
			toolbar.add(HTMLEditor3PopupTrigger.newPopupTrigger(fieldname, 2));
			toolbar.add(HTMLEditor3PopupTrigger.newPopupTrigger(fieldname, 3));

			toolbar.add(new HTMLEditor2ActionXSL("nbsp", fieldname, -1, -1));

			toolbar.add(new HTMLEditor2ActionXSL("cPARABUL", fieldname, actionIndex++, -1));
			toolbar.add(new HTMLEditor2ActionXSL("cPARANUM", fieldname, actionIndex++, -1));
			toolbar.add(new HTMLEditor2ActionXSL("cINDENT", fieldname, actionIndex++, -1));
			toolbar.add(new HTMLEditor2ActionXSL("cOUTDENT", fieldname, actionIndex++, -1));

			if (style == TOOLBAR_FULL)
			{
				toolbar.add(new HTMLEditor2ActionXSL("cLEFT", fieldname, actionIndex++, -1));
				toolbar.add(new HTMLEditor2ActionXSL("cCENTER", fieldname, actionIndex++, -1));
				toolbar.add(new HTMLEditor2ActionXSL("cRIGHT", fieldname, actionIndex++, -1));
			}

			// no tab index
			toolbar.add(new HTMLEditor2ActionXSL("nbsp", fieldname, -1, -1));
			toolbar.add(new HTMLEditor2ActionXSL("doInsertWebLinkAction", fieldname, actionIndex++, -1));

			if (style == TOOLBAR_FULL)
			{
				toolbar.add(HTMLEditor3PopupTrigger.newPopupTrigger(fieldname, 4));
				toolbar.add(new HTMLEditor2ActionXSL("cINSERTRULE", fieldname, actionIndex++, -1));
				toolbar.add(new HTMLEditor2ActionXSL("doInsertTableAction", fieldname, actionIndex++, -1));
				toolbar.add(new HTMLEditor2ActionXSL("doModifyTableAction", fieldname, actionIndex++, -1));
			}
		}
	}


	/**
	 * Mirrors addField's value logic but writes into the editable div, so the visible content
	 * starts equal to the hidden inputs.
	 */
	private void addInsertValue(String fieldname, boolean isProperty, boolean linked, IXMLNode div)
	{
		if (linked)
		{
			if (m_defaultText != null)
			{
				if (isProperty)
				{
					IXMLNode choose = buildXSLNode(div, XSL_CHOOSE);
					IXMLNode when = buildXSLNode(choose, XSL_WHEN, "(not(./xf:resourceproperties/xf:property[@id='" + fieldname + "']/xf:values/xf:valuedef/xf:value))" + " or (./xf:resourceproperties/xf:property[@id='" + fieldname + "']/xf:values/xf:valuedef/xf:value='')" + " and ($" + "editmode" + "='create')");
					super.buildXSLNode(when, XSL_VALUE_OF, m_defaultText, "yes");

					IXMLNode other = buildXSLNode(choose, XSL_OTHERWISE);
					super.buildXSLNode(other, XSL_VALUE_OF, "./xf:resourceproperties/xf:property[@id='" + fieldname + "']/xf:values/xf:valuedef/xf:value", "yes");
				}
				else
				{
					IXMLNode ifNode = super.buildXSLNode(div, XSL_IF, fieldname + "='' and ($" + "editmode" + "='create')");

					super.buildXSLNode(ifNode, XSL_VALUE_OF, m_defaultText, "yes");


					ifNode = super.buildXSLNode(div, XSL_IF, fieldname + "!='' or ($" + "editmode" + "!='create')");

					super.buildXSLNode(ifNode, XSL_VALUE_OF, fieldname, "yes");
				}
			}
			else
			{
				if (isProperty)
				{
					super.buildXSLNode(
						div,
						XSL_VALUE_OF,
						"./xf:resourceproperties/xf:property[@id='" + fieldname + "']/xf:values/xf:valuedef/xf:value",
						"yes");
				}
				else
				{
					super.buildXSLNode(div, XSL_VALUE_OF, fieldname, "yes");
				}
			}
		}
	}
}
