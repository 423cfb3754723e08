/*
 * Resolves namespace prefixes to URIs by forwarding each call to an inner resolver built from the
 * given node.
 */
package com.zalmefen.lib.xml.dom.xpath;

import org.w3c.dom.Node;

public class XPathNSResolverImpl {
	com.sap.engine.lib.xml.dom.xpath.XPathNSResolverImpl xpnsi=null;
	public XPathNSResolverImpl(Node node){
		xpnsi=new com.sap.engine.lib.xml.dom.xpath.XPathNSResolverImpl(node);
	}
	protected void addNamespaceMapping(String prefix,String uri){
		xpnsi.addNamespaceMapping(prefix,uri);
	}
	public String lookupNamespaceURI(String prefix){
		return xpnsi.lookupNamespaceURI(prefix);
	}
}
