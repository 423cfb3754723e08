/*
 * Emits a call to the stylesheet template addHtmlEditor instead of building editor markup itself.
 * It passes the field id, name, version, link state, starting value, default text, toolbar type,
 * height, styles, title, tab index and light-editor flag as template parameters. Field resolution
 * and linking follow the same rules as the version 3 generator. addHTMLEditor always returns null,
 * and the JavaScript getters use the field id saved by its last call.
 */
package com.torberel.wcm.app.xfbuilder.server.generator.xsldocs;

import com.torberel.wcm.app.xfbuilder.server.generator.IFormControl;
import com.torberel.wcm.app.xfbuilder.server.generator.IXMLNode;
import com.torberel.wcm.app.xfbuilder.server.generator.XSLDocument;

public class HTMLEditor4XSL extends XSLDocument implements IHTMLEditor
{
	protected static final String DEFAULT_HEIGHT = "100";

	protected String m_height = DEFAULT_HEIGHT;
	protected String m_defaultText;
	protected String m_fieldID;

	public void setHeight(String value)
	{
		m_height = value;
	}

	public void setDefaultText(String text)
	{
		m_defaultText = text;
	}

	public String getVersionAsString()
	{
		return "4";
	}

	/**
	 * Quotes text as an XPath string literal: in single quotes if it has none, else in double
	 * quotes, else as a concat. Example: a'b"c becomes concat('a', "'", 'b"c').
	 */
	private static String toXPathLiteral(String text)
	{
		if (text.indexOf('\'') < 0)
			return "'" + text + "'";
		if (text.indexOf('"') < 0)
			return "\"" + text + "\"";
		return "concat('" + text.replace("'", "', \"'\", '") + "')";
	}

	public String getHTMLEditorResetJS()
	{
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

		if (XSLDocument.isEmpty(projectname))
		{
			linked = false;
		}
		else if (XSLDocument.isEmpty(schema) && XSLDocument.isEmpty(property))
		{
			linked = false;
		}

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

		m_fieldID = fieldId;

		boolean isProperty = false;
		if (isEmpty(schema) && !isEmpty(property))
		{
			isProperty = true;
		}

		String strToolbarType = fc.getAttribute("toolbar");
		// A missing toolbar attribute defaults to full; toolbarstyle and editorstyle are passed
		// only when they are present.
		if (isEmpty(strToolbarType))
			strToolbarType = "full";

		String toolbarStyle = fc.getAttribute("toolbarstyle");

		String divStyle = fc.getAttribute("editorstyle");

		// call the "addHtmlEditor" template with the editor parameters
		IXMLNode call = buildXSLNode(parent, XSL_CALL_TEMPLATE, "addHtmlEditor");
		// String parameters are wrapped in single quotes to form XPath literals.
		buildXSLNode(call, XSL_WITH_PARAM, "fieldId", "'" + fieldId + "'");
		buildXSLNode(call, XSL_WITH_PARAM, "fieldName", "'" + fieldName + "'");
		buildXSLNode(call, XSL_WITH_PARAM, "editorVersion", "'" + getVersionAsString() + "'");
		buildXSLNode(call, XSL_WITH_PARAM, "linked", (linked ? "'true'" : "'false'"));
		if (linked)
		{
			// The value is passed unquoted, so the template evaluates it as a path: the
			// resource-property XPath for a property without a schema, otherwise the plain value
			// expression.
			if (isProperty)
				buildXSLNode(call, XSL_WITH_PARAM, "value", "./xf:resourceproperties/xf:property[@id='" + value + "']/xf:values/xf:valuedef/xf:value");
			else
				buildXSLNode(call, XSL_WITH_PARAM, "value", value);
		}

		if (m_defaultText != null)
			buildXSLNode(call, XSL_WITH_PARAM, "defaultValue", toXPathLiteral(m_defaultText));

		buildXSLNode(call, XSL_WITH_PARAM, "toolbar", "'" + strToolbarType + "'");
		buildXSLNode(call, XSL_WITH_PARAM, "height", "'" + m_height + "'");

		if (toolbarStyle != null)
			buildXSLNode(call, XSL_WITH_PARAM, "toolbarStyle", "'" + toolbarStyle + "'");

		if (divStyle != null)
			buildXSLNode(call, XSL_WITH_PARAM, "divStyle", "'" + divStyle + "'");

		// doc.addTitle fills this parameter node from the control's title attribute.
		IXMLNode title = buildXSLNode(call, XSL_WITH_PARAM, "divTitle");
		doc.addTitle(title, fc, "title", "T_");

		buildXSLNode(call, XSL_WITH_PARAM, "tabIndex", "'" + tabIndex + "'");

		// Passes the stylesheet variable uselighteditor through instead of a literal.
		buildXSLNode(call, XSL_WITH_PARAM, "use_light_editor", "$uselighteditor");
		return null;
	}
}
