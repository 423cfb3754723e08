package com.torberel.wcm.protocol.webdav.dompath;

import org.w3c.dom.Node;

/**
 *	IStep is the interface implemented by all DOM tree traversal steps. It declares 
 *	methods to set the "next step" in traversal sequence or a predicate to 
 *	filter matched nodes. It also declares methods to match a single node or 
 *	a node set, given a context.
 *
 */
interface IStep 
{
  /**
   * Matches a node-set against this step.
   * For every node in the array, add new nodes according to the algorithm for this step.
   * @param nodes an array of input nodes to evaluate the step expression upon.
   * @param context the evaluation context
   * @return the node-set describing the result of the step evaluation.
   */
  public Node[] match(Node[] nodes, IContext context);

  /**
   * Matches a single input node against this step expression.
   * @param node the input expression to evalute the step expression for.
   * @return null if matching fails or fails the predicate.
   */
  public Node matchFirst(Node node);

  /**
   * Sets the next step in the path expression.
   * @param step the next step or null to finish the path expression.
   */
  public void setNext(IStep step); // the next step in the path expression or null

  /**
   * Sets the predicate for additional condition to filter the nodes in step.
   * @param expression the predicate expression to set.
   */
  public void setPredicate(IExpression expression);

  /**
   * Returns if the current step contains a predicate already set.
   * @return true if a predicate is set.
   */
  public boolean containsPredicate();
}
