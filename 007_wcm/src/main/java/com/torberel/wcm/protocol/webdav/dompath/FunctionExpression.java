package com.torberel.wcm.protocol.webdav.dompath;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 *	FunctionExpression represents a specific function. This class is configured 
 *	dynamically with the function name and function parameters.
 *
 */
class FunctionExpression implements IExpression {

	private static final int F_LAST = 1;
	private static final int F_POSITION = 2;
	private static final int F_COUNT = 3;
	private static final int F_ID = 4;
	private static final int F_LOCAL_NAME = 5;
	private static final int F_NAMESPACE_URI = 6;
	private static final int F_NAME = 7;
	private static final int F_STRING = 8;
	private static final int F_CONCAT = 9;
	private static final int F_STARTS_WITH = 10;
	private static final int F_CONTAINS = 11;
	private static final int F_SUBSTRING_BEFORE = 12;
	private static final int F_SUBSTRING_AFTER = 13;
	private static final int F_SUBSTRING = 14;
	private static final int F_STRING_LENGTH = 15;
	private static final int F_NORMALIZE_SPACE = 16;
	private static final int F_TRANSLATE = 17;
	private static final int F_BOOLEAN = 18;
	private static final int F_NOT = 19;
	private static final int F_TRUE = 20;
	private static final int F_FALSE = 21;
	private static final int F_LANG = 22;
	private static final int F_NUMBER = 23;
	private static final int F_SUM = 24;
	private static final int F_FLOOR = 25;
	private static final int F_CEILING = 26;
	private static final int F_ROUND = 27;

	// name -> code mapping
	private static final Map nameCode;
	
	// number of arguments needed by each function, indexed by opcode
	private static final int[] argCount;

	static {
		nameCode = new HashMap(31);
		nameCode.put("last", new Integer(F_LAST));
		nameCode.put("position", new Integer(F_POSITION));
		nameCode.put("count", new Integer(F_COUNT));
		nameCode.put("id", new Integer(F_ID));
		nameCode.put("local-name", new Integer(F_LOCAL_NAME));
		nameCode.put("namespace-uri", new Integer(F_NAMESPACE_URI));
		nameCode.put("name", new Integer(F_NAME));
		nameCode.put("string", new Integer(F_STRING));
		nameCode.put("concat", new Integer(F_CONCAT));
		nameCode.put("starts-with", new Integer(F_STARTS_WITH));
		nameCode.put("contains", new Integer(F_CONTAINS));
		nameCode.put("substring-before", new Integer(F_SUBSTRING_BEFORE));
		nameCode.put("substring-after", new Integer(F_SUBSTRING_AFTER));
		nameCode.put("substring", new Integer(F_SUBSTRING));
		nameCode.put("string-length", new Integer(F_STRING_LENGTH));
		nameCode.put("normalize-space", new Integer(F_NORMALIZE_SPACE));
		nameCode.put("translate", new Integer(F_TRANSLATE));
		nameCode.put("boolean", new Integer(F_BOOLEAN));
		nameCode.put("not", new Integer(F_NOT));
		nameCode.put("true", new Integer(F_TRUE));
		nameCode.put("false", new Integer(F_FALSE));
		nameCode.put("lang", new Integer(F_LANG));
		nameCode.put("number", new Integer(F_NUMBER));
		nameCode.put("sum", new Integer(F_SUM));
		nameCode.put("floor", new Integer(F_FLOOR));
		nameCode.put("ceiling", new Integer(F_CEILING));
		nameCode.put("round", new Integer(F_ROUND));

		// Each entry is indexed by opcode, so a new function needs its opcode and its entry at the
		// same position. A value of zero or more is an exact count; -1 allows 0 or 1, -3 allows 2
		// or 3, and -17 allows 2 or more arguments.
		argCount = new int[] {
			0,									// unused, opcodes start at 1
			0,									// F_LAST
			0,									// F_POSITION
			1,									// F_COUNT
			1,									// F_ID
			-1,									// F_LOCAL_NAME
			-1,									// F_NAMESPACE_URI
			-1,									// F_NAME
			-1,									// F_STRING
			-17,								// F_CONCAT
			2,									// F_STARTS_WITH
			2,									// F_CONTAINS
			2,									// F_SUBSTRING_BEFORE
			2,									// F_SUBSTRING_AFTER
			-3,									// F_SUBSTRING
			-1,									// F_STRING_LENGTH
			-1,									// F_NORMALIZE_SPACE
			3,									// F_TRANSLATE
			1,									// F_BOOLEAN
			1,									// F_NOT
			0,									// F_TRUE
			0,									// F_FALSE
			1,									// F_LANG
			-1,									// F_NUMBER
			1,									// F_SUM
			1,									// F_FLOOR
			1,									// F_CEILING
			1									// F_ROUND
		};
	}

	private final List      m_args;			// the arguments in the parsed expression
	private final String    m_name;			// the name of the function
	private final int       m_opcode;		// the opcode of the instance function
	private final int       m_args_len;		// the number of arguments for the function

	//----------------------------------------------------------------------------
	/**
	 *	Constructor. Checks if the right number of arguments are passed for the 
	 *  given function name.
	 *
	 */
	 FunctionExpression(String name, List args) {
		m_name = name;
		m_args = args;
		// A null argument list counts as zero arguments, so the checks below and evaluate never
		// touch m_args.
		m_args_len = m_args != null ? m_args.size() : 0;

		Integer code = (Integer)nameCode.get(m_name);
		// The lookup is case-sensitive and yields an opcode between 1 and 27, so argCount below is
		// indexed within bounds.
		if (code == null) {
			throw new IllegalArgumentException("unknown function: "+m_name);
		}
		m_opcode = code.intValue();

		int args_needed = argCount[m_opcode];
		switch(args_needed) {
		case -1:
			if (m_args_len > 1) {
				throw new IllegalArgumentException("function "+m_name+" needs 0 or 1 argument, got "+m_args_len);
			}
			break;
		case -2:
			if ((m_args_len < 1) || (m_args_len > 2)) {
				throw new IllegalArgumentException("function "+m_name+" needs 1 or 2 arguments, got "+m_args_len);
			}
			break;
		case -3:
			if ((m_args_len < 2) || (m_args_len > 3)) {
				throw new IllegalArgumentException("function "+m_name+" needs 2 or 3 arguments, got "+m_args_len);
			}
			break;
		case -17:
			if (m_args_len < 2) {
				throw new IllegalArgumentException("function "+m_name+" needs minimum of 2 arguments, got "+m_args_len);
			}				
			break;

		default:
			if (args_needed != m_args_len) {
				throw new IllegalArgumentException("function "+m_name+" needs "+args_needed+" arguments, got "+m_args_len);
			}
		}
	}

	/**
	 *	Evaluates the expression and returns the result. Might return and internal
	 *	context object if the result does not represent a clean type.
	 *
	 */
	public IContext evaluate(IContext context) {
		Node node = null;
		String tmp = null;
		IContext eval0 = null, eval1 = null, eval2 = null;

		// All arguments are evaluated up front, at most three here. An omitted optional argument
		// leaves its slot null, which the optional-argument functions test to fall back to the
		// current node.
		if (m_args_len > 0) {
			eval0 = ((IExpression)m_args.get(0)).evaluate(context);
			if (m_args_len > 1) {
				eval1 = ((IExpression)m_args.get(1)).evaluate(context);
				if (m_args_len > 2) {
					eval2 = ((IExpression)m_args.get(2)).evaluate(context);
				}
			}
		}

		switch(m_opcode) {
		case F_COUNT:
			// count(node-set) -> number
			return context.newInstance(eval0.getSize());

		case F_POSITION:
			// position() -> number
			return context.newInstance(context.getPosition());

		case F_LAST:
			// last() -> number
			return context.newInstance(context.getSize());

		case F_LOCAL_NAME:
			// local-name(node-set?) -> string
			if (eval0 == null) {
				// With no argument the current context node is used; an empty node-set, a null
				// node or a null local name all give the empty string.
				node = context.getCurrentNode();
			} else {
				Node[] nodes = eval0.getNodes();
				if ((nodes != null) && (nodes.length > 0)) {
					node = nodes[0];
				}
			}

			if (node != null) {
				tmp = node.getLocalName();
				if (tmp != null) {
					return context.newInstance(tmp);
				}
			}
			return context.newInstance("");

		case F_NAMESPACE_URI:
			// namespace-uri(node-set?) -> string
			if (eval0 == null) {
				node = context.getCurrentNode();
			} else {
				Node[] nodes = eval0.getNodes();
				if ((nodes != null) && (nodes.length > 0)) {
					node = nodes[0];
				}
			}

			if (node != null) {
				tmp = node.getNamespaceURI();
				if (tmp != null) {
					return context.newInstance(tmp);
				}
			}
			return context.newInstance("");

		case F_NAME:
			// name(node-set?) -> string
			if (eval0 == null) {
				node = context.getCurrentNode();
			} else {
				Node[] nodes = eval0.getNodes(); // might fail if not a node-set
				if ((nodes != null) && (nodes.length > 0)) {
					node = nodes[0];
				}
			}
			
			if (node != null) {
				tmp = node.getNodeName();
				if (tmp != null) {
					return context.newInstance(tmp);
				}
			}
			return context.newInstance("");

		case F_STRING:
			// string(object?) -> string
			if (eval0 == null) {
				// With no argument the string value of the current node is used, or the empty
				// string when there is none.
				node = context.getCurrentNode();
				if (node != null) {
					return context.newInstance(context.toString(node));
				}
				return context.newInstance("");
			} else {
				return context.newInstance(eval0.toString());
			}

		case F_CONCAT:
			// concat(string, string+) -> string
			{
				StringBuffer sb = new StringBuffer();

				// The constructor guarantees at least two arguments, so eval0 and eval1 are never
				// null here; arguments past the third are evaluated in the loop.
				sb.append(eval0.toString());
				sb.append(eval1.toString());
				if (eval2 != null) {
					sb.append(eval2.toString());
					if (m_args_len > 3) {
						// start from 4th element in arg list
						for (int i=3; i<m_args_len; i++) {
							IContext eval = ((IExpression)m_args.get(i)).evaluate(context);
							sb.append(eval.toString());
						}
					}
				}
				return context.newInstance(sb.toString());
			}

		case F_STARTS_WITH:
			// starts-with(string, string) -> boolean
			return context.newInstance(eval0.toString().startsWith(eval1.toString()));

		case F_CONTAINS:
			// contains(string, string) -> boolean
			return context.newInstance(eval0.toString().indexOf(eval1.toString()) >= 0);

		case F_SUBSTRING_BEFORE:
			// substring-before(string, string) -> string
			{
				String s0 = eval0.toString();
				int index = s0.indexOf(eval1.toString());
				// A match at index 0 and no match both yield the empty string, e.g.
				// substring-before("abc", "a").
				if (index > 0) {
					return context.newInstance(s0.substring(0, index));
				} else {
					return context.newInstance("");
				}
			}

		case F_SUBSTRING_AFTER:
			// substring-after(string, string) -> string
			{
				String s0 = eval0.toString();
				String s1 = eval1.toString();
				int index = s0.indexOf(s1);
				// For substring-after("key=val", "=") index is 3 and the result is "val"; an empty
				// second string matches at 0 and returns the whole first string.
				if (index >= 0) {
					return context.newInstance(s0.substring(index+s1.length()));
				} else {
					return context.newInstance("");
				}
			}

		case F_SUBSTRING:
			// substring(string, number, number?) -> string
			{
				String s0 = eval0.toString();
				double d1 = eval1.toNumber();
				if (Double.isNaN(d1)) {
					return context.newInstance("");  // empty string instead of NaN
				}
				// XPath positions start at 1 and are rounded half up before being shifted to a
				// zero-based index. For substring("12345", 1.5, 3), start becomes 2 and then 1,
				// and end becomes 1 + 3 = 4.
				int start = (int)Math.round(d1);  // using commonly accepted straight rounding
				if (start < 0) {  // start negative equals start == 0
					start = 0;
				} else {
				start--; // adjust the start position to zero base
				}
				UnicodeString us0 = new UnicodeString(s0);
				int len = us0.length();
				// A start beyond the last character gives the empty string, with or without a
				// length argument.
				if (start >= len) {
					return context.newInstance(""); // offset bigger than string size -> empty string
				}
				int end = len;
				if (eval2 != null) {
					d1 = eval2.toNumber();
					if (Double.isNaN(d1)) {
						return context.newInstance("");  // need to return empty string
					}
					// end is an index, not a length, and is clamped to the string length, so a
					// longer requested length only returns the rest of the string.
					end = start + (int)Math.round(d1);
					if (end > len) {  // end greater than length of string
						end = len;
					}
					return context.newInstance(us0.substr(start, end)); // zero based
				} else {
					return context.newInstance(us0.substr(start));  // zero based
				}
			}

		case F_STRING_LENGTH:
			// string-length(string?) -> number
			if (eval0 == null) {
				node = context.getCurrentNode();
				if (node == null) {
					return context.newInstance(0);
				}
				tmp = context.toString(node);  // not always existing (in case of left out argument)
			} else {
				tmp = eval0.toString();
			}
			// Length is taken from UnicodeString, the same type substring indexes, so both
			// functions count characters alike.
			UnicodeString utmp = new UnicodeString(tmp);
			return context.newInstance(utmp.length());

		case F_NORMALIZE_SPACE:
			// normalize-space(string?) -> string
			if (eval0 == null) {
				node = context.getCurrentNode();
				if (node != null) {
					tmp = context.toString(node);  // not always existing (in case of left out argument)
				} else {
					tmp = "";
				}
			} else {
				tmp = eval0.toString();
			}
			
			int len = tmp.length();
			StringBuffer sb = new StringBuffer(len);
			// Whitespace is written only as one space before the next word, so leading and
			// trailing runs are dropped and inner runs collapse. Two spaces, a, a tab, b and two
			// spaces give "a b". Any char that Character.isWhitespace accepts counts.
			boolean prefixSpace = false;
			boolean seenWord = false;

			for (int i=0; i<len; i++) {
				char c = tmp.charAt(i);
				if (!Character.isWhitespace(c)) {
					if (prefixSpace) {
						sb.append(" ");
						prefixSpace = false;
					}
					sb.append(c);
					seenWord = true;
				} else {
					if (seenWord) {
						prefixSpace = true;
					}
				}
			}
			return context.newInstance(sb.toString());

		case F_TRANSLATE:
			// translate(string, string, string) -> string
			{
				UnicodeString us0 = new UnicodeString(eval0.toString());
				return context.newInstance(us0.translate(eval1.toString(), eval2.toString()));
			}

		case F_BOOLEAN:
			// boolean(object) -> boolean
			return context.newInstance(eval0.toBoolean());

		case F_NOT:
			// not(boolean) -> boolean
			return context.newInstance(!eval0.toBoolean());

		case F_TRUE:
			// true() -> boolean
			return context.newInstance(true);

		case F_FALSE:
			// false() -> boolean
			return context.newInstance(false);

		case F_LANG:
			{
				Element element;
				Attr  attr;
				String attrValue;
				boolean match = false;

				// lang(string) -> boolean
				node = context.getCurrentNode();
				if ((node != null) && (node.getNodeType() == Node.ELEMENT_NODE)) {
					
					tmp = eval0.toString().toLowerCase();
					element = (Element)node;
					
					// Only the lang attribute in the XML namespace counts, looked up by namespace
					// URI and local name.
					attr = element.getAttributeNodeNS("http://www.w3.org/XML/1998/namespace", "lang");

					// walk up the ancestors until an xml:lang attribute is found
					while((attr == null) && (element != null)) {
						// The walk stops at the first parent that is not an element, such as the
						// document node; getParent must return a non-null node here or the next
						// line throws.
						Node parent = context.getParent(element);
						if (parent.getNodeType() == Node.ELEMENT_NODE) {
							element = (Element)parent;
							attr = element.getAttributeNodeNS("http://www.w3.org/XML/1998/namespace", "lang");
						} else {
							element = null;
							attr = null;
						}
					}
					
					// Comparison ignores case. Besides an exact match, the argument matches when
					// it is a prefix followed by a hyphen: lang("en") is true for "EN-us" but
					// false for "en_us" and "eng".
					if (attr != null) {
						attrValue = attr.getNodeValue().toLowerCase();
						if (attrValue.equals(tmp)) {
							match = true;
						} else {
							if (attrValue.startsWith(tmp)) {
								if (attrValue.length() > tmp.length() && attrValue.charAt(tmp.length()) == '-') {
									match = true;
								}
							}
						}
					}
				}
				return context.newInstance(match);
			}
			
		case F_NUMBER:
			// number(object?) -> number
			if(eval0 == null) {
				node = context.getCurrentNode();
				if (node != null) {
					return context.newInstance(context.toNumber(node));
				}
				return context.newInstance(0);
			} else {
				return context.newInstance(eval0.toNumber());
			}
			
		case F_SUM:
			// sum(node-set) -> number
			{
				double sum = 0.0;
				// A null node array sums to 0.0; each node is converted through the context.
				Node[] nodes = eval0.getNodes();
				if (nodes != null) {
					for (int i=0; i<nodes.length; i++) {
						sum += context.toNumber(nodes[i]);
					}
				}
				return context.newInstance(sum);
			}

		case F_FLOOR:
			// floor(number) -> number
			return context.newInstance(Math.floor(eval0.toNumber()));

		case F_CEILING:
			// ceiling(number) -> number
			{
				return context.newInstance(Math.ceil(eval0.toNumber()));
			}

		case F_ROUND:
			// round(number) -> number
			{
				double d = eval0.toNumber();
				// NaN and infinities are returned unchanged, since Math.round would map them to 0
				// or to Long bounds. Math.round rounds halves up, so -2.5 gives -2 and 2.5 gives
				// 3.
				if (Double.isNaN(d) || Double.isInfinite(d)) {
					return context.newInstance(d);
				} else {
					return context.newInstance(Math.round(d));
				}
			}
		}

		throw new IllegalArgumentException("not implemented: "+m_name);
	}

	/**
	 *	Evaluates the expression and returns the result as a boolean.
	 *
	 */
	public boolean evaluateBoolean(IContext context) {
		return evaluate(context).toBoolean();
	}

	/** 
	 * Returns the type of the object represented by this expression.
	 * Can be one of number, string or boolean.
	 *
	 */
	public int getType() {
		// Must stay in step with evaluate: each opcode reports the type of the value its case
		// returns.
		switch(m_opcode) {
		case F_COUNT:
		case F_POSITION:
		case F_LAST:
		case F_STRING_LENGTH:
			return IContext.TYPE_NUMBER;

		case F_LOCAL_NAME:
		case F_NAMESPACE_URI:
		case F_NAME:
		case F_STRING:
		case F_CONCAT:
			return IContext.TYPE_STRING;

		case F_TRANSLATE:
		case F_SUBSTRING:
		case F_SUBSTRING_AFTER:
		case F_SUBSTRING_BEFORE:
		case F_NORMALIZE_SPACE:
			return IContext.TYPE_STRING;

		case F_STARTS_WITH:
		case F_CONTAINS:
		case F_BOOLEAN:
		case F_NOT:
		case F_TRUE:
		case F_FALSE:
		case F_LANG:
			return IContext.TYPE_BOOLEAN;

		case F_NUMBER:
		case F_SUM:
		case F_FLOOR:
		case F_CEILING:
		case F_ROUND:
			return IContext.TYPE_NUMBER;
		}

		throw new IllegalArgumentException("not implemented: "+m_name);
	}

	/**
	 * Returns a string representation of the function expression
	 *
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(m_name);
		if ((m_args == null) || (m_args.isEmpty())) {
			sb.append("()");
		} else {
			sb.append('(');
			int len = m_args.size();
			for (int i=0; i<len; i++) {
				if (i > 0) {
					sb.append(", ");
				}
				// Arguments are printed through their own toString, comma separated, e.g.
				// concat(a, b).
				sb.append(m_args.get(i));
			}
			sb.append(')');
		}
		return sb.toString();
	}
}
