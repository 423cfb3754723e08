/*
 * Evaluates a binary plus or minus node of a path expression. Both operands are turned into
 * numbers and combined. The sum or difference is then wrapped in a new number context built from
 * the caller's context.
 */
package com.torberel.wcm.protocol.webdav.dompath;

class AdditiveExpression implements IExpression {
	private final int UNKNOWN = 0;
	private final int ADD = 1;
	private final int SUBSTRACT = 2;
	
	private final IExpression m_left;
	private final IExpression m_right;
	private final int m_operator;
	
	AdditiveExpression(IExpression left, String op, IExpression right) {
		m_left = left;
		m_right = right;
		// Any operator text other than "+" or "-", for example "*", stays UNKNOWN and is rejected
		// at once, so the later switch and toString only ever see ADD or SUBSTRACT.
		m_operator = op.equals("+") ? ADD : op.equals("-") ? SUBSTRACT : UNKNOWN;
		if(m_operator == UNKNOWN) {
			throw new IllegalArgumentException("unknown additive operator: " + op);
		}
	}

	/* (non-Javadoc)
	 * @see com.torberel.wcm.protocol.webdav.dompath.IExpression#evaluate(com.torberel.wcm.protocol.webdav.dompath.IContext)
	 */
	public IContext evaluate(IContext context) {
		return context.newInstance(evaluateDouble(context));
	}

	/* (non-Javadoc)
	 * @see com.torberel.wcm.protocol.webdav.dompath.IExpression#evaluateBoolean(com.torberel.wcm.protocol.webdav.dompath.IContext)
	 */
	public boolean evaluateBoolean(IContext context) {
		// Any non-zero result other than NaN is true; for example, 2 - 2 gives false.
		return evaluate(context).toBoolean();
	}

	private double evaluateDouble(IContext context) {
		// The left operand is evaluated before the right, and each result is converted with
		// toNumber whatever its own type.
		double left =  m_left.evaluate(context).toNumber();
		double right =  m_right.evaluate(context).toNumber();
		double result = 0;
		switch(m_operator) {
		case ADD:
			result = left + right;
			break;
		case SUBSTRACT:
			result = left - right;
			break;
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see com.torberel.wcm.protocol.webdav.dompath.IExpression#getType()
	 */
	public int getType() {
		return IContext.TYPE_NUMBER;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		// Operands print without parentheses, so a nested expression such as a - (b + c) prints as
		// a - b + c.
		sb.append(m_left).append(m_operator == ADD ? " + " : " - ").append(m_right);
		return sb.toString();
	}

}
