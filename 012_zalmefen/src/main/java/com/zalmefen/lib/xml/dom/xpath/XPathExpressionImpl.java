/*
 * Holds a compiled XPath expression in xpe and evaluates it against a context node, returning this
 * package's result wrapper.
 */
package com.zalmefen.lib.xml.dom.xpath;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;

public class XPathExpressionImpl{
	public com.sap.engine.lib.xml.dom.xpath.XPathExpressionImpl xpe=null;

	/**
	 * Leaves xpe null; the evaluator sets it straight after construction.
	 */
	public XPathExpressionImpl(){
	}
	
	/*package*/ XPathExpressionImpl(String expression,XPathNSResolverImpl resolver){
		xpe=(resolver==null?new com.sap.engine.lib.xml.dom.xpath.XPathExpressionImpl(expression,null):new com.sap.engine.lib.xml.dom.xpath.XPathExpressionImpl(expression,resolver.xpnsi)); 
	}

	public XPathResultImpl evaluate(Node contextNode,short type,XPathResultImpl result) throws XPathException,DOMException{
		// The returned wrapper is always new, and a passed result only lends its inner object to
		// the inner call.
		com.sap.engine.lib.xml.dom.xpath.XPathResultImpl sapResult=(result==null?xpe.evaluate(contextNode,type,null):xpe.evaluate(contextNode,type,result.xpri));
		XPathResultImpl resultImpl=new XPathResultImpl();
		resultImpl.xpri=sapResult;
		return resultImpl;
	}
}
