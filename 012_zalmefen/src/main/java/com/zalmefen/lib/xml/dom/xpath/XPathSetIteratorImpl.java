/*
 * Walks the nodes of an XPath node-set result by forwarding to the inner iterator in xpsi. hasNext
 * and nextNode form the loop pair.
 */
package com.zalmefen.lib.xml.dom.xpath;

import com.zalmefen.lib.xsl.xpath.xobjects.XNodeSet;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class XPathSetIteratorImpl  {
	public com.sap.engine.lib.xml.dom.xpath.XPathSetIteratorImpl xpsi=null;
	
	/**
	 * Leaves xpsi null until getSetIterator sets it; any method called before that throws
	 * NullPointerException.
	 */
	public XPathSetIteratorImpl(){
	}
	
	XPathSetIteratorImpl(XNodeSet xo){
		xpsi=new com.sap.engine.lib.xml.dom.xpath.XPathSetIteratorImpl(xo);
	}
	public void setOwnerDocument(Document owner){
		xpsi.setOwnerDocument(owner);
	}
	public Node getOwnerDocument(){
		return xpsi.getOwnerDocument();
	}
	public Node nextNode() throws DOMException{
		return xpsi.nextNode();
	}
	public boolean hasNext(){
		return xpsi.hasNext();
	}
}
