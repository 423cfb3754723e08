/*
 * Matches child nodes as one step of a compiled path, with an optional predicate and a link to the
 * next step. match expands each input node into its matching children and passes the combined set
 * on. matchFirst searches depth-first for the first node that satisfies the whole remaining path.
 */
package com.torberel.wcm.protocol.webdav.dompath;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class ChildStep implements IStep {
	
	private final INodeTest m_test;
	private final boolean m_isNameTest;
	private IStep m_next;
	private IExpression m_predicate;
	
	protected ChildStep(INodeTest test) {
		m_test = test;
		// Worked out once, because matchFirst takes a separate route for name tests.
		m_isNameTest = m_test instanceof NameTest;
	}
	
	public Node[] match(Node[] nodes, IContext context) {
		Result result = new Result(context);
		if(m_predicate != null) {
			Result intermediate = new Result(context);
			for(int i = 0; i < nodes.length; i++) {
				// Cleared for each input node, so the predicate judges one parent's children at a
				// time rather than all children together.
				intermediate.clear();
				Node e = nodes[i];
				for(Node node = e.getFirstChild(); node != null; node = node.getNextSibling()) {
					if(m_test.matches(node)) {
						intermediate.add(node);
					}
				}
				IContext eval = m_predicate.evaluate(intermediate.toContext());
				// A parent whose children all fail the predicate adds nothing.
				if(eval.getSize() > 0) {
					result.add(eval.getNodes());
				}
			}
		}
		else {
			for(int i = 0; i < nodes.length; i++) {
				Node e = nodes[i];
				for(Node node = e.getFirstChild(); node != null; node = node.getNextSibling()) {
					if(m_test.matches(node)) {
						result.add(node);
					}
				}
			}
		}
		// Unlike AttributeStep, this passes the caller's context to the next step, not the context
		// returned by the predicate.
		return m_next != null ? m_next.match(result.getNodes(), context) : result.getNodes();
	}
	
	public Node matchFirst(Node context) {
		if(!m_isNameTest) {
			for(Node node = context.getFirstChild(); node != null; node = node.getNextSibling()) {
				if(m_test.matches(node)) {
					// For tests that are not name tests, only the first matching child is tried;
					// if the rest of the path fails there, null is returned without trying later
					// siblings.
					return m_next != null ? m_next.matchFirst(node) : node;
				}
			}
			return null;
		}
		// Name tests descend only from an element or a document; any other node type gives null.
		switch(context.getNodeType()) {
		case Node.ELEMENT_NODE:
			for(Node node = context.getFirstChild(); node != null; node = node.getNextSibling()) {
				if(node.getNodeType() == Node.ELEMENT_NODE && m_test.matches(node)) {
					if(m_next == null) {
						return node;
					}
					Node found = m_next.matchFirst(node);
					if(found != null) {
						return found;
					}
				}
			}
			break;
		case Node.DOCUMENT_NODE:
			// On a document, only the document element is tested, so a first step such as a in /a
			// matches the root element.
			Element e = ((Document)context).getDocumentElement();
			if(e != null && m_test.matches(e)) {
				return m_next != null ? m_next.matchFirst(e) : e;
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
		sb.append(m_test.toString());
		if(m_predicate != null) {
			sb.append(m_predicate.toString());
		}
		if(m_next != null) {
			sb.append('/').append(m_next.toString());
		}
		return sb.toString();
	}

}
