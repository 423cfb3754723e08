package com.torberel.wcm.protocol.webdav.dompath;

/**
 * A class that represents a relational predicate expression.
 */
class RelationalExpression
   implements IExpression {

   private final int UNKNOWN = 0;
   private final int GT = 1;
   private final int GE = 2;
   private final int LT = 3;
   private final int LE = 4;

   private final IExpression m_left;
   private final IExpression m_right;
   private final int m_operator;

   /**
    * Constructs a relational comparison.
    *
    * @param left The left operand.
    * @param op The compare operator.
    * @param right The right operand.
    */
   RelationalExpression(IExpression left, String op, IExpression right) {
      m_left = left;
      m_right = right;
      // Only these four spellings are accepted. Anything else, including "=", throws at
      // construction.
      m_operator = op.equals(">") ? GT
         : op.equals(">=") ? GE
            : op.equals("<") ? LT
               : op.equals("<=") ? LE
                  : UNKNOWN;
      if (m_operator == UNKNOWN) {
         throw new IllegalArgumentException("unknown compare operator: " + op);
      }
   }

   /**
    * Evaluates the comparison given the current context.
    *
    * @param context The context for this expression.
    * @return A boolean context holding the result of the comparison.
    */
   public IContext evaluate(IContext context) {
      // The boolean result comes back as the shared TRUE or FALSE context.
      return context.newInstance(evaluateBoolean(context));
   }

   /**
    * Tests whether the comparison holds for the current context.
    *
    * @param context The context for this expression.
    * @return True if the comparison holds.
    */
   public boolean evaluateBoolean(IContext context) {
      // Both operands are evaluated against the same context before they are compared.
      IContext left = m_left.evaluate(context);
      IContext right = m_right.evaluate(context);
      boolean result = false;
      switch (m_operator) {
      case GT:
         result = left.greaterThan(right);
         break;
      case GE:
         result = left.greaterOrEqual(right);
         break;
      case LT:
         // a < b is computed as b > a, and a <= b as b >= a, so node sets use the same
         // max-against-min rule. {1, 5} < {3} holds since 3 > 1, and {1, 5} > {3} holds as well.
         result = right.greaterThan(left);
         break;
      case LE:
         result = right.greaterOrEqual(left);
         break;
      }
      return result;
   }

   /**
    * Returns the expression type identifier.
    *
    * @return The expression type.
    */
   public int getType() {
      return IContext.TYPE_BOOLEAN;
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
      sb.append(m_left);
      switch (m_operator) {
      case GT:
         sb.append(" > ");
         break;
      case GE:
         sb.append(" >= ");
         break;
      case LT:
         sb.append(" < ");
         break;
      case LE:
         sb.append(" <= ");
         break;
      }
      sb.append(m_right);
      return sb.toString();
   }
}
