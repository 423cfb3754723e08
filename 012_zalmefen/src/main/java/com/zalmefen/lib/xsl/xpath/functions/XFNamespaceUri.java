/*
 * Implements namespace-uri, returning the namespace URI of the context node or of the first node
 * of its argument as an XPath string. Nodes are integer handles into the context's dtm.
 */
package com.zalmefen.lib.xsl.xpath.functions;

import com.zalmefen.lib.xsl.xpath.XFunction;
import com.zalmefen.lib.xsl.xpath.XPathContext;
import com.zalmefen.lib.xsl.xpath.XPathException;
import com.zalmefen.lib.xsl.xpath.xobjects.XNodeSet;
import com.zalmefen.lib.xsl.xpath.xobjects.XObject;
import com.zalmefen.lib.xsl.xslt.QName;

public final class XFNamespaceUri implements XFunction {

  /**
   * Accepts zero or one argument; execute converts the argument to a node-set.
   */
  public boolean confirmArgumentTypes(XObject args[]){
    return (args.length <= 1);
  }

  public XObject execute(XObject args[], XPathContext pctx) throws XPathException{
    if (args.length==0) return getNameSpaceURI(pctx.node, pctx);
    XNodeSet ns=args[0].toXNodeSet();
    // An empty node-set yields the empty string rather than an error.
    if (ns.isEmpty()) return pctx.getXFactCurrent().getXStringEmpty();
    return getNameSpaceURI(ns.firstInDocumentOrder(), pctx);
  }

  private static XObject getNameSpaceURI(int node, XPathContext context){
    QName qname = context.dtm.name[node];
    // A node with a null name entry yields the empty string.
    if (qname == null) return context.getXFactCurrent().getXStringEmpty();
    return context.getXFactCurrent().getXString(qname.uri);
  }

  public String getFunctionName(){
    return "namespace-uri";
  }
}
