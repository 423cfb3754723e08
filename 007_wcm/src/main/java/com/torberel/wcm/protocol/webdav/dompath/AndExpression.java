/*
 * Represents the logical and of two sub-expressions. evaluate wraps the boolean result in a
 * context, while evaluateBoolean returns it directly.
 */
package com.torberel.wcm.protocol.webdav.dompath;

class AndExpression implements IExpression {

	private final IExpression m_left;
	private final IExpression m_right;
	
	AndExpression(IExpression left, IExpression right) {
		m_left = left;
		m_right = right;
	}

	/* (non-Javadoc)
	 * @see com.torberel.wcm.protocol.webdav.dompath.IExpression#evaluate(com.torberel.wcm.protocol.webdav.dompath.IContext)
	 */
	public IContext evaluate(IContext context) {
		return context.newInstance(evaluateBoolean(context));
	}

	/* (non-Javadoc)
	 * @see com.torberel.wcm.protocol.webdav.dompath.IExpression#evaluateBoolean(com.torberel.wcm.protocol.webdav.dompath.IContext)
	 */
	public boolean evaluateBoolean(IContext context) {
		// Short-circuits, so the right operand is not evaluated when the left one is false.
		return m_left.evaluateBoolean(context) && m_right.evaluateBoolean(context);
	}

	/* (non-Javadoc)
	 * @see com.torberel.wcm.protocol.webdav.dompath.IExpression#getType()
	 */
	public int getType() {
		return IContext.TYPE_BOOLEAN;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		string(m_left, sb);
		sb.append(" and ");
		string(m_right, sb);
		return sb.toString();
	}
	
	private void string(IExpression expr, StringBuffer sb) {
		// Or operands get parentheses so the printed form keeps its grouping, for example a and (b
		// or c).
		if(expr instanceof OrExpression) {
			sb.append("(").append(expr).append(")");
		}
		else {
			sb.append(expr);
		}
	}
}
