package com.torberel.wcm.protocol.webdav.dompath;

import java.util.List;

import org.w3c.dom.Node;

/**
 *	A context holds the state for the XPath object tree and the results 
 *  and intermediate objects computed from the XPath expression against 
 *  a specific DOM tree. Additionally, it implements the XPath data model.
 *  This implementation internally has only one result, with which the 
 *  methods work.
 */
interface IContext
{
	/**
	 * Result type codes; FunctionExpression.getType only ever reports number, string or boolean.
	 */
	static final int TYPE_NODESET = 1;
	static final int TYPE_NUMBER  = 2;
	static final int TYPE_STRING  = 3;
	static final int TYPE_BOOLEAN = 4;
	static final int TYPE_OBJECT  = 5;

	/**
	 * Each overload wraps a value as a new result; FunctionExpression returns every function
	 * result this way.
	 */
	IContext newInstance(List nodes);					// from list of nodes
	IContext newInstance(Node[] nodes);
	IContext newInstance(Node node);
	IContext newInstance(boolean value);				// a boolean value
	IContext newInstance(int value);					// a number
	IContext newInstance(double value);					// a number
	IContext newInstance(String value);					// a string
	IContext newInstance(Object value);					// object

	int      getType();		// returns the type of the result object
	Node[]   getNodes();	// returns an array of nodes
	Object   getCurrent();	// returns the current result object
	Node     getCurrentNode();

	int      getSize();		// number of elements in the result object
	int      getPosition();

	boolean  nextPosition();
	void     resetPosition();

	boolean  equals(IContext other);						
	boolean  greaterThan(IContext other);					
	boolean  greaterOrEqual(IContext other);				
	boolean  equals(String[] values);

	String   toString();						// string value of the result object
	double   toNumber();						// number value of the result object
	boolean  toBoolean();						// boolean value of the result object

	double   getMin();
	double   getMax();

	/**
	 * lang calls getNodeType on the result without a null check, so the parent of an element
	 * should be a node, such as the document.
	 */
	Node     getParent(Node node);
	String   toString(Node node);
	double   toNumber(Node node);
}
