/*
 * Negates the numeric value of its single operand, evaluated in the given context; toString puts "
 * -" before the operand's text.
 */
package com.torberel.wcm.protocol.webdav.dompath;

class NegateExpression implements IExpression
{
	private final IExpression m_expr;
	
	NegateExpression(IExpression expr)
	{
		m_expr = expr;
	}

	public IContext evaluate(IContext context)
	{
		return context.newInstance(-m_expr.evaluate(context).toNumber());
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
		sb.append(" -");
		sb.append(m_expr);
		return sb.toString();
	}
}
