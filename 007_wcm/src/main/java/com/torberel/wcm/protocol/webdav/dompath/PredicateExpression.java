package com.torberel.wcm.protocol.webdav.dompath;

/**
 * A class that represents a predicate expression, ala XPath.
 */
class PredicateExpression
   implements IExpression {

   private final IExpression m_expr;
   private PredicateExpression m_next;

   /**
    * Constructs a predicate from an expression.
    *
    * @param expr The predicate expression.
    */
   PredicateExpression(IExpression expr) {
      m_expr = expr;
   }

   /**
    * Evaluates a predicate given the current context. The predicate
    * is evaluated in turn against each node of the current context.
    *
    * @param context The context for this predicate.
    * @return The list of nodes produced by evaluating the expression.
    */
   public IContext evaluate(IContext context) {
      // The context holds its position as state, so it must restart at 1 before each pass.
      context.resetPosition();
      Result result = new Result(context);
      switch (m_expr.getType()) {
      case IContext.TYPE_NUMBER:
         // numeric predicate: select the node at that position
         while (context.nextPosition()) {
            IContext eval = m_expr.evaluate(context);
            // Positions are 1-based: [2] over three nodes keeps the second node. A value such as
            // 2.5 or NaN matches nothing. The expression is evaluated once per position, with the
            // context moved to that position.
            if ((eval.toNumber() == context.getPosition())) {
               result.add(context.getCurrentNode());
            }
         }
         break;
      default:
         while (context.nextPosition()) {
            if (m_expr.evaluateBoolean(context)) {
               result.add(context.getCurrentNode());
            }
         }
      }
      // Each following predicate sees only the surviving nodes, renumbered from 1. When nothing
      // survives, the chain stops and an empty set is returned.
      if ((m_next != null) && !result.isEmpty()) {
         return m_next.evaluate(result.toContext());
      }
      return result.toContext();
   }

   /**
    * Evaluates the boolean result of a predicate.
    *
    * @param context The context for this predicate.
    * @return True if any node matches the predicate.
    */
   public boolean evaluateBoolean(IContext context) {
      // In a chain, later predicates depend on positions after filtering, so a full evaluation is
      // needed. Without a chain, the loop below stops at the first match.
      if (m_next != null) {
         return evaluate(context).toBoolean();
      }
      context.resetPosition();
      switch (m_expr.getType()) {
      case IContext.TYPE_NUMBER:
         while (context.nextPosition()) {
            IContext eval = m_expr.evaluate(context);
            if ((eval.toNumber() == context.getPosition())) {
               return true;
            }
         }
         return false;
      default:
         while (context.nextPosition()) {
            if (m_expr.evaluateBoolean(context)) {
               return true;
            }
         }
         return false;
      }
   }

   /**
    * Sets the next predicate in a list of predicates.
    *
    * @param next The next predicate.
    */
   void setNext(PredicateExpression next) {
      m_next = next;
   }

   /**
    * Returns the expression type identifier.
    *
    * @return The expression type.
    */
   public int getType() {
      return IContext.TYPE_NODESET;
   }

   /**
    * Returns a string representation of the expression. This string
    * is ALMOST exactly the same as the input source expression but all
    * unnecessary whitespace is removed.
    *
    * @return The path expression string.
    */
   public String toString() {
      StringBuffer sb = new StringBuffer();
      sb.append('[').append(m_expr.toString()).append(']');
      if (m_next != null) {
         sb.append(m_next.toString());
      }
      return sb.toString();
   }
}
