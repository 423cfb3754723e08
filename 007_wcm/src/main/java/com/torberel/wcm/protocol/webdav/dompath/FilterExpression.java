package com.torberel.wcm.protocol.webdav.dompath;

/**
 * Expression implementation for filtering node sets.
 */
class FilterExpression implements IExpression 
{
  private final IExpression m_expr;
  private final IExpression m_predicate;

  /**
   * Creates a new FilterExpression object.
   *
   * @param expr The expression to filter.
   * @param predicate The filter.
   */
  FilterExpression (IExpression expr, IExpression predicate)
  {
    m_expr = expr;
    m_predicate = predicate;
  }

  public IContext evaluate (IContext context)
  {
    // Without a predicate the result of the inner expression is returned unchanged. Otherwise the
    // predicate is applied to that result, not to the original context.
    IContext expr = m_expr.evaluate(context);
    if (m_predicate != null)
      return m_predicate.evaluate(expr);
    else
      return expr;
  }

  public boolean evaluateBoolean (IContext context)
  {
    return evaluate(context).toBoolean();
  }

  public int getType ()
  {
    return IContext.TYPE_NODESET;
  }

  public String toString ()
  {
    StringBuffer ret = new StringBuffer();
    ret.append(m_expr);
    if (m_predicate != null)
      ret.append(m_predicate);
    return ret.toString();
  }
}
