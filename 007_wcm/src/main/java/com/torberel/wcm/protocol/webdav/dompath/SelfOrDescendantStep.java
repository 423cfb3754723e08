/*
 * Evaluates a self-or-descendant axis step over DOM nodes. match expands each input node into
 * itself (when includeSelf is set) plus the element descendants that pass the node test. It runs
 * that per-node set through the optional predicate and hands the combined result to the next
 * chained step. matchFirst instead searches depth-first for the first node from which the rest of
 * the chain finds a match. setNext and setPredicate configure the chain after construction and are
 * read on each call.
 */
package com.torberel.wcm.protocol.webdav.dompath;

import org.w3c.dom.Node;

/**
 * PathStep
 */
class SelfOrDescendantStep
	implements IStep
{
	private final INodeTest m_test;
	private final boolean m_includeSelf;
	private IStep          m_next;
	private IExpression    m_predicate;


	protected SelfOrDescendantStep(INodeTest test)
	{
		// Includes the starting node itself by default.
		this(test, true);
	}

	protected SelfOrDescendantStep(INodeTest test, boolean includeSelf)
	{
		m_test = test;
		m_includeSelf = includeSelf;
	}

	public Node[] match(Node[] nodes, IContext context)
	{
		Result result = new Result(context); // initialize result
		if (m_predicate != null)
		{
			// The predicate is evaluated against one input node's candidates at a time, so
			// intermediate is cleared and reused for each node.
			Result intermediate = new Result(context);
			for (int i = 0; i < nodes.length; ++i)
			{
				intermediate.clear();
				Node node = nodes[i];
				// add node itself
				if (m_includeSelf)
				{
					if (m_test == null)
					{
						// With no node test only elements qualify, so text or comment nodes passed
						// in are dropped.
						if (node.getNodeType() == Node.ELEMENT_NODE) intermediate.add(node);
					}
					else if (m_test.matches(node)) intermediate.add(node);
				}
				// then go down the descendant axis
				addDescendants(node, intermediate);
				// validate predicate
				IContext eval = m_predicate.evaluate(intermediate.toContext());
				// add results of the predicate to intermediate result
				result.add(eval.getNodes());
			}
		}
		else
		{
			for (int i = 0; i < nodes.length; ++i)
			{
				Node node = nodes[i];
				if (m_includeSelf)
				{
					if (m_test == null)
					{
						if (node.getNodeType() == Node.ELEMENT_NODE) result.add(node);
					}
					else if (m_test.matches(node)) result.add(node);
				}
				// then go down the descendant axis
				addDescendants(node, result);
			}
		}
		// This step's output becomes the next step's input, while the original context is passed
		// along unchanged.
		return m_next != null ? m_next.match(result.getNodes(), context) : result.getNodes();
	}

	public Node matchFirst(Node context)
	{
		Node found = null;
		if (m_next != null)
		{
			// The node itself is tried first so a match there wins, and descendants are searched
			// only if it fails.
			if (m_includeSelf && (m_test == null || m_test.matches(context))) found = m_next.matchFirst(context);
			if (found == null) found = matchFirstDescendant(context);
		}
		else if (m_includeSelf && (m_test == null || m_test.matches(context))) found = context;
		return found;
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
		// Renders as '/' followed by the next step, or '//' when this is the last step.
		StringBuffer sb = new StringBuffer();
		sb.append('/');
		if (m_next != null) sb.append(m_next.toString());
		else sb.append('/');
		if (m_predicate != null) sb.append(m_predicate.toString());
		return sb.toString();
	}

	/**
	 * Helper method to build all descendants axis
	 * @param context current context node
	 * @param result result the matching descendants are added to
	 */
	private void addDescendants(Node context, Result result)
	{
		// Recurses depth-first in document order, adding a match before its own descendants, and
		// skips non-element children together with their subtrees.
		for (Node node = context.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (node.getNodeType() == Node.ELEMENT_NODE)
			{
				if (m_test == null || m_test.matches(node))
				{
					result.add(node);
				}
				addDescendants(node, result);
			}
		}
	}

	private Node matchFirstDescendant(Node context)
	{
		Node found = null;
		for (Node node = context.getFirstChild(); node != null; node = node.getNextSibling())
		{
			// Pre-order search: each child is tried as the start of the remaining chain, then its
			// subtree, before the next sibling; without a node test non-element children are
			// skipped entirely.
			if (m_test == null && node.getNodeType() != Node.ELEMENT_NODE) continue;
			if (m_test == null || m_test.matches(node)) found = m_next.matchFirst(node);
			if(found != null) return found;
			found = matchFirstDescendant(node);
			if(found != null) return found;
		}
		return found;
	}
}
