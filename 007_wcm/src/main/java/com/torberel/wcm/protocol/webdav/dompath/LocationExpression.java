package com.torberel.wcm.protocol.webdav.dompath;

import java.util.Collections;

import org.w3c.dom.Node;

class LocationExpression implements IExpression
{
	private final IStep m_step;
	
	LocationExpression(IStep step)
	{
		m_step = step;
	}
	
	public IContext evaluate(IContext context)
	{
		// With no current node the result is an empty node set, not an error.
		Node current = context.getCurrentNode();
		if (current != null) {
			Node[] nodes = new Node[] { current };
			return context.newInstance(m_step.match(nodes, context));
		} else {
			return context.newInstance(Collections.EMPTY_LIST);
		}
	}

	public boolean evaluateBoolean(IContext context) {
		// The boolean form needs only one match, so it uses matchFirst and builds no full node
		// set. matchFirst skips predicates, so a path that holds one runs the full match.
		if (m_step.containsPredicate()) {
			return evaluate(context).toBoolean();
		}
		return m_step.matchFirst(context.getCurrentNode()) != null;
	}
	
	public int getType()
	{
		return IContext.TYPE_NODESET;
	}
	
	public IStep getStep() {
		return m_step;
	}
	
	public String toString()
	{
		return m_step.toString();
	}
}
