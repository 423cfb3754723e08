/*
 * Compiles and evaluates XPath expressions by forwarding to the inner evaluator held in xpei. It
 * wraps whatever that evaluator returns in this package's types.
 */
package com.zalmefen.lib.xml.dom.xpath;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;

public class XPathEvaluatorImpl {
	com.sap.engine.lib.xml.dom.xpath.XPathEvaluatorImpl xpei=null;
	public XPathEvaluatorImpl(){
		xpei = new com.sap.engine.lib.xml.dom.xpath.XPathEvaluatorImpl();
	}

	public XPathExpressionImpl createExpression(String expression,XPathNSResolverImpl resolver) throws XPathException,DOMException{
		// A null resolver stays null. Otherwise only the resolver's inner object reaches the inner
		// evaluator.
		com.sap.engine.lib.xml.dom.xpath.XPathExpressionImpl sapExpr=(resolver==null?xpei.createExpression(expression,null):xpei.createExpression(expression,resolver.xpnsi));
		XPathExpressionImpl expr=new XPathExpressionImpl();
		expr.xpe=sapExpr;
		return expr;
	}

	public XPathResultImpl createResult(){
		return new XPathResultImpl();
	}

	public XPathNSResolverImpl createNSResolver(Node nodeResolver){
		return new XPathNSResolverImpl(nodeResolver);
	}

	public XPathResultImpl evaluate(String expression,Node contextNode,XPathNSResolverImpl resolver,short type,XPathResultImpl result) throws XPathException,DOMException{
		// Compiles afresh on every call, so a query that runs often is cheaper through a reused
		// createExpression result.
		XPathExpressionImpl expr=createExpression(expression,resolver);
		return expr.evaluate(contextNode,type,result);
	}
}
