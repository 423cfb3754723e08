package com.torberel.wcm.protocol.webdav.dompath;

import org.w3c.dom.Node;

/**
 * A class that evaluates the starting step of a location path,
 * whether it be relative or absolute.
 */
class RootStep
    implements IStep
{

    /**
     * The node test given to the constructor is not kept; this step always selects owner
     * documents.
     */
    private IStep m_next;
    private IExpression m_predicate;

    /**
     * Constructs the root step of an absolute location path.
     */
    protected RootStep( INodeTest test )
    {
    };

    /**
     * Match the nodes to the path step, starting from their owner
     * documents.
     *
     * @param nodes Nodes to match using the step rule.
     * @param context The evaluation context.
     * @return The matched nodes.
     */
    public Node[] match( Node[] nodes, IContext context )
    {
        Result result = new Result( context );
        for( int i = 0; i < nodes.length; i++ )
        {
            Node node = nodes[ i ];
            // A document has no owner document, so it is taken as it is.
            if ( node.getNodeType() == Node.DOCUMENT_NODE )
            {
                // it is the document node we need.
                result.add( node );
            }
            else
            {
                // find the owner document
                Node doc = node.getOwnerDocument();
                // add ignores null, so nodes without an owner document drop out. Nodes of one
                // document collapse to a single entry.
                result.add( doc );
            }
        }

        // only copy the matching nodes
        if ( m_predicate != null )
        {
            // The predicate runs over the set of documents, and its result becomes the context for
            // the next step.
            context = m_predicate.evaluate( result.toContext() );
            return ( m_next != null ) ? m_next.match( context.getNodes(), context ) : context.getNodes();
        }
        else
        {
            return ( m_next != null ) ? m_next.match( result.getNodes(), context ) : result.getNodes();
        }
    }

    /**
     * Match the first node using the step rule.
     *
     * @param context The context node.
     * @return The matched node.
     */
    public Node matchFirst( Node context )
    {
        if ( context.getNodeType() == Node.DOCUMENT_NODE )
        {
            return ( m_next != null ) ? m_next.matchFirst( context ) : context;
        }
        else
        {
            // A null owner document ends the match with null, without calling the next step.
            context = context.getOwnerDocument();
            return ( m_next != null && context != null ) ? m_next.matchFirst( context ) : context;
        }
    }

    /**
    * Sets the next location step.
    *
    * @param next The next step.
    */
    public void setNext( IStep next )
    {
        m_next = next;
    }

    /**
     * Sets the predicate of this step, which limits the nodes that can
     * be selected.
     *
     * @param expression The expression to set.
     */
    public void setPredicate( IExpression expression )
    {
        m_predicate = expression;
    }

    /**
    * Tests if this step or a following step contains a predicate.
    *
    * @return True if a predicate is present.
    */
    public boolean containsPredicate( )
    {
        return ( ( m_predicate != null ) || ( m_next != null && m_next.containsPredicate() ) );
    }

    /**
     * Returns a string representation.
     *
     * @return a string representation.
     */
    public String toString( )
    {
        StringBuffer sb = new StringBuffer();
        // Rendered as "/", then the predicate, then the following steps.
        sb.append( '/' );
        if ( m_predicate != null )
        {
            sb.append( m_predicate.toString() );
        }
        if ( m_next != null )
        {
            sb.append( m_next.toString() );
        }
        return sb.toString();
    }
}
