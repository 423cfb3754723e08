package com.torberel.wcm.app.xfbuilder.server.generator.xsldocs;

import com.torberel.wcm.app.xfbuilder.server.generator.IXMLNode;

/**
 * A piece of XSL that inserts itself into a parent node. It can use the document for shared
 * concerns like tab order.
 */
public interface XslFragment {

	/**
	 * Add all necessary xsl parts to make this element be rendered and woring
	 * The first obvious thing is to insert it into the parent node passed as
	 * parameter. In case other parts n the document need to know about this
	 * element, a reference to the document passed down can be used to handle
	 * that. A typical case is the tab order
	 * 
	 * @param doc
	 * @param parent
	 *            the node where this element has to be iserted.
	 */
	public void insertDom(CreateXSLDocument doc, IXMLNode parent);

}
