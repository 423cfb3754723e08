package com.torberel.wcm.protocol.webdav.dompath;

import org.w3c.dom.Node;

/**
 * A class that represents a location step over the node itself
 * and its ancestors.
 */
class SelfOrAncestorStep
    implements IStep
{

    /**
     * A null test matches only an element as self, but matches any ancestor, including the
     * document node.
     */
    private final INodeTest m_test;
    private final boolean m_includeSelf;
    private IStep m_next;
    private IExpression m_predicate;

    /**
     * Constructs a step that includes the node itself.
     *
     * @param test The node test, or null to match elements.
     */
    protected SelfOrAncestorStep( INodeTest test )
    {
        this( test, true );
    }

    /**
     * Constructs a step with a node test.
     *
     * @param test The node test, or null to match elements.
     * @param includeSelf Whether the node itself may be matched.
     */
    protected SelfOrAncestorStep( INodeTest test, boolean includeSelf )
    {
        m_test = test;
        m_includeSelf = includeSelf;
    }

    /**
     * Match the nodes to the path step.
     *
     * @param nodes Nodes to match using the step rule.
     * @param context The evaluation context.
     * @return The matched nodes.
     */
    public Node[] match( Node[] nodes, IContext context )
    {
        Result result = new Result( context );
        if ( m_predicate != null )
        {
            // Each input node gets its own candidate set, so predicate positions count within it:
            // self first, then the parent, then further ancestors. For c in a/b/c with a test
            // matching all three, [1] keeps c and [2] keeps b.
            Result intermediate = new Result( context );
            for( int i = 0; i < nodes.length; i++ )
            {
                // Reused for every input node, and cleared so candidates do not carry over from
                // one node to the next.
                intermediate.clear();
                Node node = nodes[ i ];
                if ( m_includeSelf )
                {
                    if ( m_test == null )
                    {
                        if ( node.getNodeType() == Node.ELEMENT_NODE )
                        {
                            intermediate.add( node );
                        }
                    }
                    else if ( m_test.matches( node ) )
                    {
                        intermediate.add( node );
                    }
                }
                addAncestors( node, intermediate );
                IContext eval = m_predicate.evaluate( intermediate.toContext() );
                // Results from all input nodes are merged; a node reached from several inputs
                // appears once.
                result.add( eval.getNodes() );
            }
        }
        else
        {
            for( int i = 0; i < nodes.length; i++ )
            {
                Node node = nodes[ i ];
                if ( m_includeSelf )
                {
                    if ( m_test == null )
                    {
                        if ( node.getNodeType() == Node.ELEMENT_NODE )
                        {
                            result.add( node );
                        }
                    }
                    else if ( m_test.matches( node ) )
                    {
                        result.add( node );
                    }
                }
                addAncestors( node, result );
            }
        }
        // The next step receives the merged, de-duplicated set, together with this step's original
        // context.
        return ( m_next != null ) ? m_next.match( result.getNodes(), context ) : result.getNodes();
    }

    /**
     * Match the first node using the step rule.
     *
     * @param context The context node.
     * @return The matched node, or null.
     */
    public Node matchFirst( Node context )
    {
        Node found = null;

        // With a null test, a non-element is not matched as self; only its ancestors are tried.
        if ( m_test == null && context.getNodeType() != Node.ELEMENT_NODE )
        {
            return ( m_next != null ) ? matchFirstAncestor( context ) : found;
        }

        // Returns the first node the next step finds, starting from self and then walking the
        // ancestors nearest first.
        if ( m_next != null )
        {
            if ( m_includeSelf )
            {
                // try self
                if ( m_test == null || m_test.matches( context ) )
                {
                    // self, do the next one
                    found = m_next.matchFirst( context );
                }
            }
            if ( found == null )
            {
                // nothing found from self, try the ancestors
                found = matchFirstAncestor( context );
            }
        }
        else if ( m_includeSelf )
        {
            if ( m_test == null || m_test.matches( context ) )
            {
                // correct node
                found = context;
            }
        }
        // Without a next step only self can be returned, so with includeSelf false the result is
        // null.
        return found;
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
        sb.append( '/' );
        // Without a next step the output is "//". The predicate is appended after the following
        // steps.
        if ( m_next != null )
        {
            sb.append( m_next.toString() );
        }
        else
        {
            sb.append( '/' );
        }
        if ( m_predicate != null )
        {
            sb.append( m_predicate.toString() );
        }
        return sb.toString();
    }

    private void addAncestors( Node node, Result result )
    {
        // GetParent makes an attribute's walk start at its owner element. Ancestors are added
        // nearest first, which fixes their predicate positions.
        Node parent = PathContext.GetParent( node );
        while( parent != null )
        {
            if ( m_test == null || m_test.matches( parent ) )
            {
                result.add( parent );
            }
            parent = PathContext.GetParent( parent );
        }
    }

    // match the first one use it for the next level. The first one
    // is matching if it contains any further matching nodes. Go Backwards
    // to find this.
    private Node matchFirstAncestor( Node node )
    {
        // Walks the ancestors nearest first; the first one from which the next step finds a node
        // wins.
        Node parent = PathContext.GetParent( node );
        while( parent != null )
        {
            if ( m_test == null || m_test.matches( parent ) )
            {
                Node found = m_next.matchFirst( parent );
                if ( found != null )
                {
                    return found;
                }
            }
            parent = PathContext.GetParent( parent );
        }

        // no matching ancestor
        return null;
    }
}
