/*
 * Reuses the version 4 template call, sending editorVersion 5, and makes the reset script a no-op
 * that carries the field id.
 */
package com.torberel.wcm.app.xfbuilder.server.generator.xsldocs;

public class HTMLEditor5XSL extends HTMLEditor4XSL implements IHTMLEditor
{
	@Override
	public String getVersionAsString()
	{
		return "5";
	}

	@Override
	public String getHTMLEditorResetJS()
	{
		return "javascript: /* new editor do not need call to setHtmlEditorToDefault function, m_fieldID:" + m_fieldID + "*/;";
	}
}
