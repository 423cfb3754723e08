/*
 * Applies XPath multiplication, div or mod to two subexpressions. Each side is evaluated against
 * the same context and converted to a number, and the result is wrapped in a new number context.
 * An unrecognised operator string is rejected in the constructor.
 */
package com.torberel.wcm.protocol.webdav.dompath;

class MultiExpression implements IExpression
{
	private final int UNKNOWN	= 0;
	private final int MULTIPLY	= 1;
	private final int DIV 		= 2;
	private final int MOD 		= 3;

	private final IExpression m_left;
	private final IExpression m_right;
	private final int m_operator;
	
	MultiExpression(IExpression left, String op, IExpression right)
	{
		m_left = left;
		m_right = right;
		m_operator = op.equals("*") ? MULTIPLY :
					op.equals("div") ? DIV :
					op.equals("mod") ? MOD : UNKNOWN;
						 
		if (m_operator == UNKNOWN) {
			throw new IllegalArgumentException("unknown multiplication operator: " + op);
		}
	}
	
	public IContext evaluate(IContext context)
	{
		double left = m_left.evaluate(context).toNumber();
		double right = m_right.evaluate(context).toNumber();
		double n = 0.0;
		switch (m_operator) {
		case MULTIPLY:
			n = left * right;
			break;
		case DIV:
			n = left / right;
			break;
		case MOD:
			// mod truncates both operands to int, so 7.9 mod 2.5 gives 7 % 2 = 1. A divisor that
			// truncates to 0, such as 0.5, yields NaN instead of an integer division error.
			n = ((int)right) == 0 ? Double.NaN : ((int)left) % ((int)right);
			break;
		}
		return context.newInstance(n);
	}

	public boolean evaluateBoolean(IContext context) {
		return evaluate(context).toBoolean();
	}

	public int getType()
	{
		return IContext.TYPE_NUMBER;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		string(m_left, sb);
		switch (m_operator) {
		case MULTIPLY:
			sb.append(" * ");
			break;
		case DIV:
			sb.append(" div ");
			break;
		case MOD:
			sb.append(" mod ");
			break;
		}
		// A right operand that is itself multiplicative is bracketed, so a * (b div c) keeps its
		// grouping when printed.
		if (m_right instanceof MultiExpression) {
			sb.append('(').append(m_right).append(')');
		} else {
			string(m_right, sb);
		}
		return sb.toString();
	}

	private void string(IExpression expr, StringBuffer sb) {
		if (expr instanceof AdditiveExpression) {
			sb.append('(').append(expr).append(')');
		} else {
			sb.append(expr);
		}
	}

}
