/*
 * Matches element and attribute nodes by local name and namespace URI; the name "*" accepts any
 * element or attribute whatever its namespace, and every other node type is rejected.
 */
package com.torberel.wcm.protocol.webdav.dompath;

import org.w3c.dom.Node;

class NameTest implements INodeTest {

	private final String m_ns;
	private final String m_name;
	private final boolean m_allNames;
	
	NameTest(String namespace, String name)
	{
		m_ns = namespace;
		m_name = name;
		m_allNames = "*".equals(m_name);
	}
	
	public boolean matches(Node node)
	{
		switch (node.getNodeType()) {
		case Node.ELEMENT_NODE:
		case Node.ATTRIBUTE_NODE:
			if (m_allNames) {
				// all
				return true;
			}
			String node_ns = node.getNamespaceURI();
			// A null namespace matches nodes with no namespace or an empty one; a non-null
			// namespace must equal the node's URI exactly.
			return m_name.equals(node.getLocalName()) &&
				((m_ns != null && m_ns.equals(node_ns)) ||
				 (m_ns == null && (node_ns == null || node_ns.length() == 0)));
		default:
			return false;
		}
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		if (m_ns != null) {
			sb.append('{').append(m_ns).append('}');
		}
		sb.append(m_name);
		return sb.toString();
	}

}
