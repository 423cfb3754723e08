/*
 * Tests DOM nodes by node type, with the no-argument constructor building a test that accepts
 * every node.
 */
package com.torberel.wcm.protocol.webdav.dompath;

import org.w3c.dom.Node;

class NodeTest implements INodeTest {
	
	private final int m_type;
	// true matches any node type
	private final boolean m_all;
	
	NodeTest()
	{
		m_type = 0;
		m_all = true;
	}
	
	NodeTest(int nodeType)
	{
		m_type = nodeType;
		m_all = false;
	}
	
	public final boolean matches(Node node)
	{
		if (m_all) {
			return true;
		}
		switch (m_type) {
		// Text and CDATA nodes count as one kind, so a test built for either type accepts both.
		case Node.TEXT_NODE:		
		case Node.CDATA_SECTION_NODE:
			int nt = node.getNodeType();
			return nt == Node.TEXT_NODE || nt == Node.CDATA_SECTION_NODE;
		default:
			return node.getNodeType() == m_type;
		}
	}

	public String toString()
	{
		if (m_all) {
			return "node()";
		}
		switch (m_type) {
		case Node.TEXT_NODE:		
			return "text()";
		case Node.COMMENT_NODE:
			return "comment()";
		case Node.PROCESSING_INSTRUCTION_NODE:
			return "processing-instruction()";
		}
		// Types other than text, comment and processing instruction, CDATA included, print as
		// "???()".
		return "???()";
	}

}
