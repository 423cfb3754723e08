/*
 * Declares an HTML reader that also holds a replaceable parent reader, so readers can be chained.
 */
package com.torberel.wcm.util.html;

public interface IHTMLFilter extends IHTMLReader {


	public IHTMLReader getParent();

	public void setParent(IHTMLReader newparent);
	
}
