package com.torberel.wcm.app.xfbuilder.server.generator.xsldocs;

import com.torberel.wcm.app.xfbuilder.server.generator.IFormControl;
import com.torberel.wcm.app.xfbuilder.server.generator.IXMLNode;

/**
 * Builds an HTML editor into an XSL document and exposes the script calls that save and reset it.
 */
public interface IHTMLEditor {

	/**
	 * Returns the java script call resetting the editor to its default
	 * 
	 * @return the call to the method
	 */
	public String getHTMLEditorResetJS();

	/**
	 * Returns the script call that saves this editor's content.
	 */
	public String getHTMLEditorInitJS();

	/**
	 * Adds the editor under parent and returns the editor node.
	 */
	public IXMLNode addHTMLEditor(CreateXSLDocument doc, IXMLNode parent, IFormControl fc, String projectname, String schema, String property,
			boolean fullWidth, int tabIndex);

	/**
	 * Sets the Height of the editor
	 * 
	 * @param value
	 */
	public void setHeight(String value);

	/**
	 * Sets the default text of the editor
	 * 
	 * @param text
	 */
	public void setDefaultText(String text);

}
