/*
 * Gives indexed access to a fixed XPath node-set result, forwarding length, item and node-list
 * lookups to the inner snapshot in xpsi.
 */
package com.zalmefen.lib.xml.dom.xpath;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XPathSetSnapshotImpl {
	public com.sap.engine.lib.xml.dom.xpath.XPathSetSnapshotImpl xpsi;

	/**
	 * xpsi stays null until getSetSnapshot sets it.
	 */
	public XPathSetSnapshotImpl() {
		super();
	}
	XPathSetSnapshotImpl(NodeList set) {
		super();
		this.xpsi=new com.sap.engine.lib.xml.dom.xpath.XPathSetSnapshotImpl(set);
	}
	public int getLength(){
		return xpsi.getLength();
	}

	public Node item(int index){
		return xpsi.item(index);
	}

	public NodeList getNodeList() {
		return xpsi.getNodeList();
	}
}
