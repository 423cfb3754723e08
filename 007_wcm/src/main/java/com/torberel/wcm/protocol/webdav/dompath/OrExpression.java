/*
 * Combines two subexpressions with XPath or and wraps the outcome in a boolean context.
 */
package com.torberel.wcm.protocol.webdav.dompath;

class OrExpression implements IExpression
{
	private final IExpression m_left;
	private final IExpression m_right;
	
	OrExpression(IExpression left, IExpression right)
	{
		m_left = left;
		m_right = right;
	}
	
	public IContext evaluate(IContext context)
	{
		return context.newInstance(evaluateBoolean(context));
	}

	public boolean evaluateBoolean(IContext context) {
		// Java's || short-circuits, so the right operand is not evaluated when the left one is
		// true.
		return m_left.evaluateBoolean(context) || m_right.evaluateBoolean(context);
	}

	public int getType()
	{
		return IContext.TYPE_BOOLEAN;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		string(m_left, sb);
		sb.append(" or ");
		string(m_right, sb);
		return sb.toString();
	}

	private void string(IExpression expr, StringBuffer sb) {
		// An AndExpression operand is bracketed when printed, which keeps the and grouping
		// explicit in the text.
		if (expr instanceof AndExpression) {
			sb.append('(').append(expr).append(')');
		} else {
			sb.append(expr);
		}
	}
}
