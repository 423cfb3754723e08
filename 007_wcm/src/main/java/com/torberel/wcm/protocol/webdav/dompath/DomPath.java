package com.torberel.wcm.protocol.webdav.dompath;

import com.sap.tc.logging.Location;
import com.torberel.wcm.protocol.webdav.Name;
import com.torberel.wcm.util.logging.LoggingFormatter;

import java.text.ParseException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * DomPath language is a subset of XPath.
 * 
 * As a special feature DomPath - like XPath - can be used as path language.
 *  a) root is specified by '/'
 *  b) just the child axis '/' is allowed between steps
 * 
 * In this sense we call DomPath as single source iterator for DOM.
 * In its simplest form DomPath is 'Path'.
 * 
 * Default bindings:
 * 
 * xml http://www.w3.org/XML/1998/namespace
 * xmlns http://www.w3.org/2000/xmlns/
 * xs http://www.w3.org/2001/XMLSchema
 * xsi http://www.w3.org/2001/XMLSchema-instance
 */
public class DomPath {
	
	private final static Location log = Location.getLocation(DomPath.class.getName());

	/**
	 * xml, xmlns, xsi and xs must be named exactly as defined in XML specifications.
	 * D is bound to DAV namespace - as required by WebDAV.
	 */
	public static final Map DEFAULT_NAMESPACE_BINDINGS;
	static {
		Map map = new HashMap(13);
		map.put("xml", "http://www.w3.org/XML/1998/namespace");
		map.put("xmlns", "http://www.w3.org/2000/xmlns/");
		map.put("xs", "http://www.w3.org/2001/XMLSchema");
		map.put("xsi", "http://www.w3.org/2001/XMLSchema-instance");
		map.put("D", "DAV:");
		// Read-only; put throws UnsupportedOperationException, so copy this map to add bindings.
		DEFAULT_NAMESPACE_BINDINGS = Collections.unmodifiableMap(map);
	}
	
	private final IExpression m_expr;
	private final IStep m_step;
	private final boolean m_containsPredicate;

	/**
	 * Parse given path and initialize this automaton.
	 * @param path
	 * @param nsBindings
	 */
	public DomPath(String path, Map nsBindings) {
		IExpression expr = null;
		try {
			DomPathParser p = new DomPathParser();
			expr = p.parse(path, nsBindings);
		}
		catch(ParseException ex) {
			// Rethrown unchecked with only the parser's message; the ParseException is not
			// attached as the cause.
			log.errorT("unable to parse given path(" + path + ")" + " - " + LoggingFormatter.extractCallstack(ex));
			throw new IllegalArgumentException(ex.getMessage());
		}
		m_expr = expr;
		// Plain location paths run the step chain directly. Other expressions are evaluated
		// through a PathContext.
		if(m_expr instanceof LocationExpression) {
			m_step = ((LocationExpression)m_expr).getStep();
			// Computed once so that matchFirst knows whether its depth-first short-cut applies.
			m_containsPredicate = m_step.containsPredicate();
		}
		else {
			m_step = null;
			m_containsPredicate = false;
		}
	}

	/**
	 * Match automaton on given start node and return matching path.
	 * @param start
	 * @return List
	 */
	public List match(Node start) {
		Node[] result = matchNodes(start);
		return toList(result);
	}

	/**
	 * Invoke the match and validate the result.
	 * @param start
	 * @param minOccur
	 * @param maxOccur
	 * @param message
	 * @return List
	 * @throws DomPathAssertionFailedException
	 */
	public List matchOrDie(Node start, int minOccur, int maxOccur, String message) throws DomPathAssertionFailedException {
		Node[] result = matchNodes(start);
		// A null result counts as zero matches. Both bounds are inclusive, e.g. minOccur 1 fails
		// when nothing matches.
		int count = result != null ? result.length : 0;
		if(count < minOccur || count > maxOccur) {
			throw new DomPathAssertionFailedException(message);
		}
		return toList(result);
	}

	/**
	 * Match this expression.
	 * @param start
	 * @return
	 */
	public Node[] matchNodes(Node start) {
		Node[] result = null;
		if(m_step != null) {
			Node[] nodes = {start};
			result = m_step.match(nodes, PathContext.EMPTY_SET);
		}
		else 
		if(m_expr != null) {
			IContext eval = m_expr.evaluate(new PathContext(start));
			if(eval.getType() == IContext.TYPE_NODESET) {
				result = eval.getNodes();
			}
		}
		// Null when there is no expression or the result is not a node-set, so callers must check.
		return result;
	}
	
	/**
	 * Return the first matching node.
	 * @param start
	 * @return Node
	 */
	public Node matchFirst(Node start) {
		if(m_step != null) {
			// A predicate may need the whole node set, so the full match runs and the first node
			// is taken. Without predicates, matchFirst stops at the first hit.
			if(m_containsPredicate) {
				Node[] nodes = {start};
				Node[] result = m_step.match(nodes, PathContext.EMPTY_SET);
				return result.length > 0 ? result[0] : null;
			}
			return m_step.matchFirst(start);
		}
		else if(m_expr != null) {
			IContext result = m_expr.evaluate(new PathContext(start));
			Node[] nodes = result.getNodes();
			if(nodes != null && nodes.length > 0) {
				return nodes[0];
			}
		}
		return null;
	}
	
	/**
	 * Match this expression on starting point under the assumption that the result is unique names
	 * @param start
	 * @return Map
	 * @throws DomPathException
	 */
	public Map matchUniqueNames(Node start) throws DomPathException {
		Node[] nodes = matchNodes(start);
		if(nodes != null && nodes.length > 0) {
			Map result = new HashMap(nodes.length * 2);
			for(int i = 0; i < nodes.length; i++) {
				Node node = nodes[i];
				Name name = new Name(node);
				// Fails on the first duplicate Name. The partly filled map is not returned.
				if(result.put(name, node) != null) {
					throw new DomPathException("name " + name + " not unique");
				}
			}
			return result;
		}
		return Collections.EMPTY_MAP;
	}

	/**
	 * Return first matches
	 * @param start
	 * @return Map
	 */
	public Map matchFirstNames(Node start) {
		Node[] nodes = matchNodes(start);
		if(nodes != null && nodes.length > 0) {
			Map result = new HashMap(nodes.length * 2);
			for(int i = 0; i < nodes.length; i++) {
				Node node = nodes[i];
				Name name = new Name(node);
				Object o = result.put(name, node);
				if(o != null) {
					// restore
					result.put(name, o);
				}
			}
			return result;
		}
		return Collections.EMPTY_MAP;
	}

	/**
	 * Delete nodes matching this expression.
	 * @param start
	 * @return List
	 */
	public List delete(Node start) {
		// Detaches matches from their parent or owner element and returns them. A document node is
		// never removed.
		Node[] nodes = matchNodes(start);
		if(nodes == null) {
			// Null matches give the empty list.
			return toList(nodes);
		}
		for(int i = 0; i < nodes.length; i++) {
			Node node = nodes[i];
			switch(node.getNodeType()) {
			case Node.ELEMENT_NODE:
				Node parent = node.getParentNode();
				if(parent != null) {
					parent.removeChild(node);
				}
				break;
			case Node.ATTRIBUTE_NODE:
				Attr attr = (Attr)node;
				Element owner = attr.getOwnerElement();
				if(owner != null) {
					owner.removeAttributeNode(attr);
				}
				break;
			case Node.DOCUMENT_NODE:
				// document nodes are left in place
				break;
			default:
				parent = node.getParentNode();
				if(parent != null) {
					parent.removeChild(node);
				}
			}
		}
		return toList(nodes);
	}

	/**
	 * Delete nodes matching this expression.
	 * @param start
	 * @return Node[]
	 */
	public Node[] deleteNodes(Node start) {
		// Same as delete, but returns the array itself, or null when the expression gives no
		// node-set.
		Node[] nodes = matchNodes(start);
		if(nodes == null) {
			return nodes;
		}
		for(int i = 0; i < nodes.length; i++) {
			Node node = nodes[i];
			switch(node.getNodeType()) {
			case Node.ELEMENT_NODE:
				Node parent = node.getParentNode();
				if(parent != null) {
					parent.removeChild(node);
				}
				break;
			case Node.ATTRIBUTE_NODE:
				Attr attr = (Attr)node;
				Element owner = attr.getOwnerElement();
				if(owner != null) {
					owner.removeAttributeNode(attr);
				}
				break;
			case Node.DOCUMENT_NODE:
				// document nodes are left in place
				break;
			default:
				parent = node.getParentNode();
				if(parent != null) {
					parent.removeChild(node);
				}
			}
		}
		return nodes;
	}
	
	/**
	 * Test for expression.
	 * @param start
	 * @return boolean
	 */
	public boolean matches(Node start) {
		// Goes through matchFirst, so without predicates it stops at the first hit.
		return matchFirst(start) != null;
	}
	
	public String toString() {
		if(m_step != null) {
			return m_step.toString();		
		}
		return super.toString();			
	}
	
	/**
	 * Create new NodeList from array, if not empty list empty in any other case.
	 * @param nodes
	 * @return List
	 */
	private final List toList(Node[] nodes) {
		// Null and empty results both give the shared immutable empty list.
		return (nodes == null || nodes.length == 0) ? Collections.EMPTY_LIST : new FixedNodeList(nodes);
	}
	
}
