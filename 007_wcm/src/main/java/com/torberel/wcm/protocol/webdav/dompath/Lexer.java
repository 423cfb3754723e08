package com.torberel.wcm.protocol.webdav.dompath;

import java.text.ParseException;
import java.util.HashSet;
import java.util.Set;

/**
 * Splits a path string into tokens on demand, with one token of pushback through unget. Whether
 * '*' or a bare word is a name or an operator depends on the token read before it, which is kept
 * in m_prevToken.
 */
class Lexer {

	/** No token. */
	static final int NONE = -1;
	
	/** [Token] End-of-file. */
	static final int EOF = 0;
	/** [Token] A string token, like NodeName. */
	static final int STRING = 2;
	/** [Token] A quoted literal. */
	static final int LITERAL = 3;
	/** [Token] A number, like the Number element in ABNF. */
	static final int NUMBER = 4;
	/** [Token] XPath single colon. */
	static final int DCOLON = 5;
	/** [Token] XPath double colon. */
	static final int DDCOLON = 6;
	/** [Token] Opening circle brace. */
	static final int OBRACE = 7;
	/** [Token] Closing circle brace. */
	static final int CBRACE = 8;
	/** [Token] Opening square bracket. */
	static final int OANGULAR = 9;
	/** [Token] Closing square bracket. */
	static final int CANGULAR = 10;
	/** [Token] XPath at-sign. */
	static final int AT = 11;
	/** [Token] Axis name. */
	static final int AXIS_NAME = 12;
	/** [Token] Node type. */
	static final int NODE_TYPE = 13;
	/** [Token] Name test. */
	static final int NAME_TEST = 14;
	/** [Token] Operator. */
	static final int OPERATOR = 15;
	/** [Token] Function name. */
	static final int FUNCTION_NAME = 16;
	/** [Token] Variable name. */
	static final int VARIABLE = 17;
	/** [Token] Comma. */
	static final int COMMA = 18;

	/**
	 * Characters that end an NCName in appendNCName. A prefix colon followed by one of these is
	 * not joined into a qualified name.
	 */
	private static final String SPECIAL = "()[]@.,:/|+-=!<>,$";

	/**
	 * A word becomes AXIS_NAME only when it is in this set and "::" follows it.
	 */
	private static final Set m_axisNames = new HashSet(17);
	static {
		m_axisNames.add("ancestor");
		m_axisNames.add("ancestor-or-self");
		m_axisNames.add("attribute");
		m_axisNames.add("child");
		m_axisNames.add("descendant");
		m_axisNames.add("descendant-or-self");
		m_axisNames.add("following");
		m_axisNames.add("following-sibling");
		m_axisNames.add("namespace");
		m_axisNames.add("parent");
		m_axisNames.add("preceding");
		m_axisNames.add("preceding-sibling");
		m_axisNames.add("self");
	}
	
	/**
	 * A word followed by "(" becomes NODE_TYPE if it is in this set and FUNCTION_NAME otherwise.
	 */
	private static final Set m_nodeTypes = new HashSet(7);
	static {
		m_nodeTypes.add("comment");
		m_nodeTypes.add("text");
		m_nodeTypes.add("processing-instruction");
		m_nodeTypes.add("node");
	}
	
	/**
	 * The only bare words accepted as OPERATOR when a word is not in a name position.
	 */
	private static final Set m_operators = new HashSet(7);
	static {
		m_operators.add("and");
		m_operators.add("or");
		m_operators.add("mod");
		m_operators.add("div");
	}
	
	private final String m_path;
	private final int m_len;
	private int m_index; 
	
	/**
	 * Collects the text of the token being read. It is cleared at the start of each fresh read but
	 * not when a pushed-back token is replayed.
	 */
	private final StringBuffer m_buffer;
	
	private int m_lastToken;
	private String m_lastString;
	
	/**
	 * The token pushed back by unget, or NONE when nothing is pending.
	 */
	private int m_nextToken;
	private String m_nextString;
	
	/**
	 * The token before the current one. It changes only on a fresh read, so a replayed token keeps
	 * its earlier context.
	 */
	private int m_prevToken;
	
// =============================================================================
// C O N S T R U C T O R
// =============================================================================

	Lexer(String path) {
		m_path = path;
		m_len = m_path.length();
		m_index = 0;	
		m_buffer = new StringBuffer(m_len);
		m_lastToken = NONE;
		m_nextToken = NONE;
		m_prevToken = NONE;
	}

// =============================================================================
// P U B L I C
// =============================================================================

	int getNext() throws ParseException {
		// A pushed-back token is returned without moving m_index or changing m_prevToken.
		if (m_nextToken != NONE) {
			m_lastToken = m_nextToken;
			m_lastString = m_nextString;
			m_nextToken = NONE;
			return m_lastToken;
		}
		m_buffer.setLength(0);
		// save token before whitespaces 
		m_prevToken = m_lastToken;
		
		char c;
		while (true) {
			// End of input, even after trailing whitespace, gives EOF with a null string. Further
			// calls keep returning EOF.
			if (m_index >= m_len) {
				m_lastToken = EOF;
				m_lastString = null;
				return EOF;
			}
			c = m_path.charAt(m_index);
			switch (c) {
			case ' ':
			case '\n':
			case '\r':
			case '\t':
				m_index++;
				continue;
			case '(':
				++m_index;
				m_lastToken = OBRACE;
				m_lastString = "(";
				return m_lastToken;
			case ')':
				++m_index;
				m_lastToken = CBRACE;
				m_lastString = ")";
				return m_lastToken;
			case '[':
				++m_index;
				m_lastToken = OANGULAR;
				m_lastString = "[";
				return m_lastToken;
			case ']':
				++m_index;
				m_lastToken = CANGULAR;
				m_lastString = "]";
				return m_lastToken;
			case '@':
				++m_index;
				m_lastToken = AT;
				m_lastString = "@";
				return m_lastToken;
			case ',':
				++m_index;
				m_lastToken = COMMA;
				m_lastString = ",";
				return m_lastToken;
			case '*':
				// At the start, or after '[', '(', an operator, '@', ',' or '::', '*' is a wildcard
				// name test. Anywhere else it is multiplication, so "a * *" gives OPERATOR and
				// then NAME_TEST.
				switch (m_prevToken) {
				// *, [, or,and,div,+,-,(,@,,letters..
				case OANGULAR:
				case NONE:
				case OBRACE:
				case OPERATOR:
				case AT:
				case COMMA:
				case DDCOLON:	// :: is before *
					++m_index;
					m_lastToken = NAME_TEST;
					m_lastString = "*";
					return m_lastToken;
				default:
					return getOperator();
				}
			case ':':
				++m_index;
				// Only a directly adjacent second colon makes "::". A colon followed by a space is
				// a single colon.
				if (m_index < m_len && m_path.charAt(m_index) == ':') {
					++m_index;
					m_lastToken = DDCOLON;
					m_lastString = "::";
				} else {
					m_lastToken = DCOLON;
					m_lastString = "/";
				}
				return m_lastToken;
			case '=':
			case '!':
			case '<':
			case '>':
			case '+':
			case '-':
			case '|':
			case '/':	// slash for a/b operation
				return getOperator();
			case '"':
				return getLiteral(c);
			case '\'':
				return getLiteral(c);
			case '0':
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
				return getNumber();
			case '$':
				m_index++;
				m_lastToken = VARIABLE;
				appendNCName();
				m_lastString = m_buffer.toString();
				return m_lastToken;
			case '.':
					// numbers begin also with . (fraction value .80)
					int nextIdx = m_index + 1;
					// ".80" starts a number. A '.' that no digit follows, as in "." or "..", is
					// read as a string token.
					if (nextIdx < m_len && Character.isDigit(m_path.charAt(nextIdx))) {
						return getNumber();
					}
				// otherwise it is processed as a string token
			default:
				return getStringToken();
			}
		}
	}
	
	String getString() {
		return m_lastString;
	}
	
	int getIndex() {
		return m_index;
	}

	/**
	 * Holds one token only: the next getNext call returns the last token and its string again.
	 */
	void unget() {
		m_nextToken = m_lastToken;
		m_nextString = m_lastString;
	}

// =============================================================================
// P R I V A T E
// =============================================================================

	private int getLiteral(char end) throws ParseException {
		// Reads up to the next quote of the same kind. There is no escape, so the other quote
		// character is kept as text. A missing closing quote throws ParseException.
		++m_index;	// move after the opening quote
		while (m_index < m_len) {
			char c = m_path.charAt(m_index);
			if (c == end) {
				++m_index;
				m_lastToken = LITERAL;
				m_lastString = m_buffer.toString();
				return m_lastToken;
			} else {
				m_buffer.append(c);
				++m_index;
			}
		}
		throw new ParseException("unterminated literal", m_index);
	}

	/**
	 * Reads a bare word up to whitespace or a delimiter. '*', '.', '+', '-', '<' and '>' do not
	 * end it, so "a-b" is one word.
	 */
	private int getStringToken() throws ParseException {
		// treat as element name, either prefaced by something or preceding something
		while(true) {
			if (m_index >= m_len) {
				if (m_buffer.length() > 0) {
					m_lastToken = STRING;
					m_lastString = m_buffer.toString();
					return m_lastToken;
				}
				throw new ParseException("unterminated literal", m_index);
			}
			char c = m_path.charAt(m_index);
			switch (c) {
			case ' ':
			case '\n':
			case '\r':
			case '\t':
			case '(':
			case ')':
			case '[':
			case ']':				
			case '@':
			case '=':
			case '!':
			case '/':
			case '|':				
			case ',':
			case ':':				
				// The terminating character is left unread for the next call.
				m_lastToken = STRING;
				m_lastString = m_buffer.toString();
				
				switch (m_prevToken) {
				// no previous token, or following something to follow string must be: 
				// operator, bracket, AND, OR, DIV, *, , , @, letters, :: (axis name)
				case OANGULAR:
				case NONE:
				case OBRACE:
				case OPERATOR:
				case AT:
				case COMMA:
				case DDCOLON:    // previous token was axis name!!
					// Looks past whitespace without consuming it, so "child ::" and "f (" are
					// still recognised.
					String following = nextNonWS();
					// we have an axis name
					if (following.startsWith("::") && m_axisNames.contains(m_lastString)) {
						m_lastToken = AXIS_NAME;
					} else if (following.startsWith("(")) {
						// parse for node type
                        if (m_nodeTypes.contains(m_lastString)) {
                            m_lastToken = NODE_TYPE;
                        } else {
                            m_lastToken = FUNCTION_NAME;
                        }
					// check for a prefix	
					} else if (c == ':' && m_index + 1 < m_len) {
						char n = m_path.charAt(m_index + 1);
						// name element
						if (n == '*') {
							m_index += 2; 
							m_buffer.append(":*");
							m_lastToken = NAME_TEST;
							m_lastString = m_buffer.toString();
						// element with prefix
						} else if (!Character.isDigit(n) && !isSpecial(n)) {
							++m_index;
							m_buffer.append(':');
							appendNCName();
							m_lastString = m_buffer.toString();
							following = nextNonWS();
							if (following.startsWith("(")) {
								m_lastToken = FUNCTION_NAME;
							} else {
								m_lastToken = NAME_TEST;
							}
						}
					}					
					return m_lastToken;						
				default:
					// ensure it is an operator
					if (m_operators.contains(m_lastString)) {
						m_lastToken = OPERATOR;
					} else {
						throw new ParseException("unknown operator '" + m_lastString + "'", m_index);
					}
					return m_lastToken;
				}
			default:
				m_buffer.append(c);
				++m_index;
			}
		}
	}

	/**
	 * Accepts digits with at most one '.'. For "1.5.2" the token is "1.5" and the second '.' is
	 * read next.
	 */
	private int getNumber() throws ParseException {
		boolean period = false;
		while (m_index < m_len) {
			char c = m_path.charAt(m_index);
			if (c == '.' && !period) {
				period = true;
				m_buffer.append(c);
			} else if (Character.isDigit(c)) {
				m_buffer.append(c);
			} else {
				m_lastToken = NUMBER;
				m_lastString = m_buffer.toString();
				return m_lastToken;
			}
			++m_index;
		}
		if (m_buffer.length() > 0) {
			m_lastToken = NUMBER;
			m_lastString = m_buffer.toString();
			return m_lastToken;
		} else {
			throw new ParseException("unterminated literal", m_index);
		}
	}
	
	/**
	 * A lone '!' that no '=' follows falls out of the switch and throws ParseException.
	 */
	private int getOperator() throws ParseException {
		char c = m_path.charAt(m_index);
		switch (c) {			
		// = + - * / //   no need to check for div mod it is handled above
		case '=':
		case '+':
		case '-':
		case '*':
		case '|':
			m_index++;
			m_lastToken = OPERATOR;
			m_lastString = String.valueOf(c);
			return m_lastToken;
		// one or two char symbol
		case '!':
			m_index++;
			if (m_index < m_len && m_path.charAt(m_index) == '=') {
				m_index++;
				m_lastToken = OPERATOR;
				m_lastString = "!=";
				return m_lastToken;				
			}
			break;
		case '<':
		case '>':
			m_index++;
			m_lastToken = OPERATOR;
			if (m_index < m_len && m_path.charAt(m_index) == '=') {
				m_index++;
				m_buffer.append(c).append('=');
			} else {
				m_buffer.append(c);
			}
			m_lastString = m_buffer.toString();
			return m_lastToken;
		// "//" is taken as one operator token. A single slash is "/".
		case '/':
			m_index++;
			m_lastToken = OPERATOR;
			if (m_index < m_len && m_path.charAt(m_index) == '/') {
				m_index++;
				m_lastString = "//";
				return m_lastToken;
			} else {
				m_lastString = "/";
				return m_lastToken;
			}
		}
		
		throw new ParseException("unrecognized operator '" + c + "'", m_index);
	}
	
	private final boolean isSpecial(char c) {
		return SPECIAL.indexOf(c) >= 0;
	}
	
	/**
	 * Returns the rest of the path from the first non-whitespace character, or "" if none is left.
	 * m_index is not moved.
	 */
	private final String nextNonWS() {
		for (int i = m_index; i < m_len; i++) {
			if (!Character.isWhitespace(m_path.charAt(i))) {
				return m_path.substring(i);
			}
		}
		return "";
	}
	
	private void appendNCName() {
		char c;
		while (m_index < m_len) {
			c = m_path.charAt(m_index);
			// This check must come before the SPECIAL test because '-' is in SPECIAL. Reversing
			// them would cut "following-sibling" at the hyphen.
			if (c == '-') {
				m_buffer.append(c);
				++m_index;				
			} else if (Character.isWhitespace(c) || isSpecial(c)) {
				return;
			} else {
				m_buffer.append(c);
				++m_index;				
			}
		}
	}

}
