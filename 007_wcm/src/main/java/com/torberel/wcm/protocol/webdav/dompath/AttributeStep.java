/*
 * Matches the attributes of the given nodes as one step of a compiled path, leaving out namespace
 * declarations. The matches can be filtered through an optional predicate, and the survivors are
 * handed to the next step. match collects attributes across all input nodes. matchFirst searches
 * depth-first from one node and stops at the first attribute that satisfies the rest of the path.
 * The next step and the predicate are read on every call, so a chain should be fully linked before
 * matching starts.
 */
package com.torberel.wcm.protocol.webdav.dompath;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

class AttributeStep implements IStep {

	private final INodeTest m_test;
	private IStep m_next;
	private IExpression m_predicate;
	
	protected AttributeStep(INodeTest test) {
		m_test = test;
	}
	
	public Node[] match(Node[] nodes, IContext context) {
		Result result = new Result(context);
		for(int i = 0; i < nodes.length; i++) {
			Node e = nodes[i];
			// hasAttributes is checked first, and the returned map is still tested for null before
			// use.
			if(e.hasAttributes()) {
				NamedNodeMap map = e.getAttributes();
				if(map != null) {
					int len = map.getLength();
					for(int j = 0; j < len; j++) {
						Node attr = map.item(j);
						if(m_test.matches(attr)) {
							String ns = attr.getNamespaceURI();
							// Leaves out namespace declarations in three forms: attributes in the
							// xmlns namespace, a null-namespace attribute whose local name is
							// xmlns, and any attribute whose node name is xmlns.
							if(!"http://www.w3.org/2000/xmlns/".equals(ns)
									&& !(ns == null && "xmlns".equals(attr.getLocalName()))
									&& !"xmlns".equals(attr.getNodeName())) {
								result.add(attr);
							}
						}
					}
				}
			}
		}
		if(m_predicate != null) {
			// The predicate sees the attributes of all input nodes as one context, not element by
			// element. The context it returns then replaces the caller's context for the next
			// step.
			context = m_predicate.evaluate(result.toContext());
			return m_next != null ? m_next.match(context.getNodes(), context) : context.getNodes();
		}
		return m_next != null ? m_next.match(result.getNodes(), context) : result.getNodes();
	}
	
	public Node matchFirst(Node context) {
		NamedNodeMap map = context.getAttributes();
		if(map != null) {
			int len = map.getLength();
			for(int i = 0; i < len; i++) {
				Node attr = map.item(i);
				if(m_test.matches(attr)) {
					String ns = attr.getNamespaceURI();
					if(!"http://www.w3.org/2000/xmlns/".equals(ns)
							&& !(ns == null && "xmlns".equals(attr.getLocalName()))
							&& !"xmlns".equals(attr.getNodeName())) {
						if(m_next == null) {
							return attr; 
						}
						// If the rest of the path fails below this attribute, the loop goes on to
						// the next attribute instead of giving up.
						Node result = m_next.matchFirst(attr);
						if(result != null) {
							return result;
						}
					}
				}
			}
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see com.torberel.wcm.protocol.webdav.dompath.IStep#setNext(com.torberel.wcm.protocol.webdav.dompath.IStep)
	 */
	public void setNext(IStep next) {
		m_next = next;
	}

	/* (non-Javadoc)
	 * @see com.torberel.wcm.protocol.webdav.dompath.IStep#setPredicate(com.torberel.wcm.protocol.webdav.dompath.IExpression)
	 */
	public void setPredicate(IExpression expression) {
		m_predicate = expression;
	}

	/* (non-Javadoc)
	 * @see com.torberel.wcm.protocol.webdav.dompath.IStep#containsPredicate()
	 */
	public boolean containsPredicate() {
		return m_predicate != null ? true : (m_next != null ? m_next.containsPredicate() : false);
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append('@').append(m_test.toString());
		if(m_predicate != null) {
			sb.append(m_predicate.toString());
		}
		if(m_next != null) {
			sb.append('/').append(m_next.toString());
		}
		return sb.toString();
	}

}
