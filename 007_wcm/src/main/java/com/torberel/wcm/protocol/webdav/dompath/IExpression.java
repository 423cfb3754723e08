package com.torberel.wcm.protocol.webdav.dompath;

/**
 * The interface for all expressions in the object model that contribute to XPath expression tree.
 *
 */
interface IExpression 
{
    /**
     * Returns an evaluation result for the expression based on the given Context object.
     */
    public IContext evaluate(IContext context);

    /**
     * Returns an evaluation result as a boolean for the expression
     * based on the given Context object.
     */
    public boolean evaluateBoolean(IContext context);

    /**
     * Returns the type of result the given expression will evaluate to.
     */
    public int getType();
}
