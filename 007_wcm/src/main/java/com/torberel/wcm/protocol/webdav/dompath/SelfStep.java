/*
 * Evaluates a self axis step. Each input node is kept or dropped by the optional node test and, if
 * a predicate is set, replaced by what the predicate yields for that node alone. The result then
 * goes to the next chained step, while matchFirst applies only the node test.
 */
package com.torberel.wcm.protocol.webdav.dompath;

import org.w3c.dom.Node;

/**
 * PathStep
 */
class SelfStep
	implements IStep
{
	private final INodeTest m_test;
	private IStep m_next;
	private IExpression m_predicate;

	protected SelfStep(INodeTest test)
	{
		m_test = test;
	}

	public Node[] match(Node[] nodes, IContext context)
	{
		// With neither a test nor a predicate the step is an identity, so the input array is
		// passed on without copying.
		if (m_test == null && m_predicate == null) return m_next != null ? m_next.match(nodes, context) : nodes;
		Result result = new Result(context); // initialize result
		for (int i = 0; i < nodes.length; i++)
		{
			Node node = nodes[i];
			if (m_test != null)
			{
				if (m_test.matches(node))
				{
					if (m_predicate != null)
					{
						// The predicate gets a context holding just this node, so it is judged per
						// node rather than over the whole set.
						IContext eval = m_predicate.evaluate(context.newInstance(node));
						result.add(eval.getNodes());
					}
					else result.add(node);
				}
			}
			else if (m_predicate != null)
			{
				IContext eval = m_predicate.evaluate(context.newInstance(node));
				result.add(eval.getNodes());
			}
			else throw new IllegalStateException("should not be reached");
		}
		return m_next != null ? m_next.match(result.getNodes(), context) : result.getNodes();
	}

	public Node matchFirst(Node context)
	{
		// A failing node test ends the search here, and no other node is tried.
		if (m_test != null && !m_test.matches(context)) return null;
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
		return m_predicate != null || (m_next != null && m_next.containsPredicate());
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append('.');
		if (m_predicate != null) sb.append(m_predicate.toString());
		if (m_next != null) sb.append('/').append(m_next.toString());
		return sb.toString();
	}
}
