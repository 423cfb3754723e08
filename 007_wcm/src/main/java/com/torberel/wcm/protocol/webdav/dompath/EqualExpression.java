package com.torberel.wcm.protocol.webdav.dompath;

/**
 * Expression implementation for equality and inequality checks.
 */
class EqualExpression implements IExpression 
{
  private final IExpression m_left;
  private final IExpression m_right;
  /**
   * Any operator other than "=" is treated as "!=".
   */
  private final boolean m_equality;

  /**
   * Creates a new EqualExpression object.
   *
   * @param left The left operand.
   * @param op "=" or "!=".
   * @param right The right operand.
   */
  EqualExpression (IExpression left, String op, IExpression right)
  {
    m_left = left;
    m_right = right;
    m_equality = op.equals("=");
  }

  public IContext evaluate (IContext context)
  {
    return context.newInstance(evaluateBoolean(context));
  }

  /**
   * Both operands are always evaluated. The result depends only on IContext.equals between the two
   * results.
   */
  public boolean evaluateBoolean (IContext context)
  {
    IContext left = m_left.evaluate(context);
    IContext right = m_right.evaluate(context);
    return m_equality ? left.equals(right) : !left.equals(right);
  }

  public int getType ()
  {
    return IContext.TYPE_BOOLEAN;
  }

  public String toString ()
  {
    StringBuffer ret = new StringBuffer();
    ret.append(m_left);
    ret.append(m_equality ? " = " : " != ");
    ret.append(m_right);
    return ret.toString();
  }
}
