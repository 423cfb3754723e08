package com.torberel.wcm.protocol.webdav.dompath;

import org.w3c.dom.Node;

/**
 * The ".." step maps each node to its parent, filters by the test and then the predicate, and
 * passes the result to the next step.
 */
class ParentStep implements IStep
{
	private final INodeTest m_test;
	private IStep m_next;
	private IExpression m_predicate;
	
	protected ParentStep(INodeTest test)
	{
		m_test = test;
	}

	public Node[] match(Node[] nodes, IContext context)
	{
		Result result = new Result(context);
		for (int j = 0; j < nodes.length; ++j) {
			Node parent = context.getParent(nodes[j]);
			// A null test accepts every parent; the document has none.
			if ((parent != null) && ((m_test == null) || m_test.matches(parent))) {
				result.add(parent);
			}
		}
		
		// The predicate is evaluated once over the whole set of parents. The next step receives
		// the filtered nodes and that new context.
		if (m_predicate != null) {
			context = m_predicate.evaluate(result.toContext());
			return m_next != null ? m_next.match(context.getNodes(), context) :  context.getNodes();
		} else {
			return m_next != null ? m_next.match(result.getNodes(), context) : result.getNodes();
		}
	}
	
	public Node matchFirst(Node context)
	{
		// Takes the parent through PathContext; a missing parent or one the test rejects ends the
		// search, else the next steps follow it for the first match.
		context = PathContext.GetParent(context);
		if ((context == null) || ((m_test != null) && !m_test.matches(context))) {
			return null;
		}
		return m_next != null ? m_next.matchFirst(context) : context;
	}
	
	public void setNext(IStep next)
	{
		m_next = next;
	}
	
	public void setPredicate(IExpression expression)
	{
		m_predicate = expression;
	}
	
	public boolean containsPredicate()
	{
		// True if this step or any later step has a predicate.
		return m_predicate != null || (m_next != null && m_next.containsPredicate());  
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("..");
		if (m_predicate != null) {
			sb.append(m_predicate.toString());
		}
		if (m_next != null) {
			sb.append('/').append(m_next.toString());
		}
		return sb.toString();
	}
}
