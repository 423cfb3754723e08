/*
 * Exposes an XPath result by forwarding each accessor to the inner result in xpri. Node-set access
 * returns new iterator or snapshot wrappers around the inner ones, and reuse loads a fresh value
 * into the same inner object.
 */
package com.zalmefen.lib.xml.dom.xpath;

import com.zalmefen.lib.xsl.xpath.xobjects.XObject;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class XPathResultImpl {
	public com.sap.engine.lib.xml.dom.xpath.XPathResultImpl xpri=null ;

    /**
     * Type codes 0 to 5, of the same short type that evaluate takes and getResultType returns.
     */
    public static final short ANY_TYPE = 0;
    public static final short NUMBER_TYPE = 1;
    public static final short STRING_TYPE = 2;
    public static final short BOOLEAN_TYPE = 3;
    public static final short NODE_SET_TYPE = 4;
    public static final short SINGLE_NODE_TYPE=5;

	protected XPathResultImpl(XObject xo){
		 xpri=new com.sap.engine.lib.xml.dom.xpath.XPathResultImpl(xo);
	}
	/**
	 * Builds its own inner result, which XPathExpressionImpl.evaluate replaces straight after
	 * construction.
	 */
	public XPathResultImpl(){
		xpri= new com.sap.engine.lib.xml.dom.xpath.XPathResultImpl();
	}

	/**
	 * Package-private, so package code can give the existing inner result a new value without
	 * building a new wrapper.
	 */
	void reuse(XObject xo){
		xpri.reuse(xo);
	}
	public void setOwnerDocument(Document owner){
		xpri.setOwnerDocument(owner);
	}
	public Node getOwnerDocument(){
		return xpri.getOwnerDocument();
	}
	public short getResultType(){
		return xpri.getResultType();
	}
	public double getNumberValue() throws XPathException{
		return xpri.getNumberValue();
	}
	public String getStringValue() throws XPathException {
		return xpri.getStringValue();
	}
	public boolean getBooleanValue() throws XPathException{
		return xpri.getBooleanValue();
	}
	public Node getSingleNodeValue() throws XPathException{
		return xpri.getSingleNodeValue();
	}
	public XPathSetIteratorImpl getSetIterator(boolean ordered) throws XPathException,DOMException{
		// Each call builds a new wrapper and passes ordered through unchanged.
		com.sap.engine.lib.xml.dom.xpath.XPathSetIteratorImpl sapIterator=xpri.getSetIterator(ordered);
		XPathSetIteratorImpl iterator=new XPathSetIteratorImpl();
		iterator.xpsi=sapIterator;
		return iterator;
	}
	public XPathSetSnapshotImpl getSetSnapshot(boolean ordered) throws XPathException, DOMException{
		// Follows the same pattern as getSetIterator: a no-argument wrapper, then xpsi is set.
		com.sap.engine.lib.xml.dom.xpath.XPathSetSnapshotImpl sapSnapshot=xpri.getSetSnapshot(ordered);
		XPathSetSnapshotImpl snapshot=new XPathSetSnapshotImpl();
		snapshot.xpsi=sapSnapshot;
		return snapshot;
	}
	public String toString(){
		return xpri.toString();
	}
}
