package com.torberel.wcm.protocol.webdav.dompath;

import org.w3c.dom.Node;

/**
 *	The INodeTest interface tests if the given node matches the 
 *	criterion set for its implementation
 *
 */
interface INodeTest
{
    /**
     *	Returns true if the node passed as an argument matches the 
     *	node characteristics implemented by this test
     *
     */
    public boolean matches(Node node);
}
