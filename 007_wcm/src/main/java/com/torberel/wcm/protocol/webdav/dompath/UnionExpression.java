/*
 * Combines two expressions as a node-set union. Both are evaluated against the same context; left
 * results keep their order, and right results follow, skipping any node already present.
 */
package com.torberel.wcm.protocol.webdav.dompath;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * UnionExpression unites the results of two expressions. It ensures, that the result does not contain any duplicated nodes.
 */
class UnionExpression
	implements IExpression
{
	private final IExpression m_left;
	private final IExpression m_right;

	UnionExpression(IExpression left, IExpression right)
	{
		m_left = left;
		m_right = right;
	}

	public IContext evaluate(IContext context)
	{
		IContext leval = m_left.evaluate(context);
		IContext reval = m_right.evaluate(context);
		List result = new ArrayList(20);
		Node[] nodes = leval.getNodes();
		for (int i = 0; i < nodes.length; ++i)
		{
			Node node = nodes[i];
			// List.contains is a linear scan, so merging cost grows with the product of the result
			// sizes; duplicates within one side are dropped too.
			if (!result.contains(node)) result.add(node);
		}
		nodes = reval.getNodes();
		for (int i = 0; i < nodes.length; ++i)
		{
			Node node = nodes[i];
			if (!result.contains(node)) result.add(node);
		}
		return context.newInstance(result);
	}

	public boolean evaluateBoolean(IContext context)
	{
		// Short-circuits: the right side is not evaluated when the left is true.
		return m_left.evaluateBoolean(context) || m_right.evaluateBoolean(context);
	}

	public int getType()
	{
		return IContext.TYPE_NODESET;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(m_left).append("|").append(m_right);
		return sb.toString();
	}
}
