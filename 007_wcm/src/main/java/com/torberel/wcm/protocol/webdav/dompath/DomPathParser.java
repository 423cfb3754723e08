/*
 * Parses a DOM path string, written in an XPath-like grammar, into a tree of IExpression and IStep
 * objects by recursive descent over tokens from a Lexer. parse stores the namespace map and a
 * fresh lexer in fields, then calls expr, which descends through or, and, equality, relational,
 * additive, multiplicative, unary and union levels down to location paths and filter expressions.
 * Most rules peek by reading a token and ungetting it, and each rule leaves the first token it
 * does not consume for its caller. Location paths become chains of steps linked through setNext,
 * and bracketed predicates become linked PredicateExpression chains. Syntax errors end in a
 * ParseException carrying the lexer index.
 */
package com.torberel.wcm.protocol.webdav.dompath;

import com.sap.tc.logging.Location;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * Class for parsing DOM paths.
 */
class DomPathParser 
{
  /**
   * Cached Class object for this parser, filled on first use by the logger initialiser below
   * through loadClass.
   */
  static Class dompathParserClass;
  /**
   * The log location is named after the fully qualified class name; a ClassNotFoundException here
   * surfaces as NoClassDefFoundError during class initialisation.
   */
  private static final Location log = Location.getLocation((dompathParserClass == null ? (dompathParserClass = loadClass("com.torberel.wcm.protocol.webdav.dompath.DomPathParser")) : dompathParserClass).getName());
  /**
   * Prefix-to-URI map for the current parse call, read only by nodeTest when a name has a prefix,
   * so it must be non-null whenever prefixed names appear.
   */
  private Map m_namespaces;
  /**
   * Lexer for the current parse call, replaced on each parse, so one instance should not parse two
   * paths at the same time.
   */
  private Lexer m_lex;

  /**
   * Creates a new DomPathParser object.
   *
   */
  public DomPathParser ()
  {
  }

  /**
   * Parses the given DOM path expression.
   *
   * @param path The DOM path expression to parse.
   * @param namespaces Maps namespace prefixes to namespace URIs.
   * @exception ParseException If an error occurs.
   */
  IExpression parse (String path, Map namespaces) throws java.text.ParseException
  {
    m_namespaces = namespaces;
    m_lex = new Lexer(path);
    IExpression expr = expr();
    if(log.beDebug())
      log.debugT("path(" + path + ") is " + expr.toString());      
    // Any token left after the top-level expression is trailing input, e.g. "a)" parses "a" and
    // then fails on ")".
    int token = m_lex.getNext();
    // end of input
    if (token != Lexer.EOF) {
        log.errorT(expr.toString());      
      unexpected(token);
    }
    return expr;
  }

  /**
   * Chooses between an absolute path, one starting with "/" or "//", and a relative one by peeking
   * at the first token.
   */
  private IStep locationStep() throws java.text.ParseException
  {
    IStep ret = null;
    int token = m_lex.getNext();
    m_lex.unget();
    switch (token) {
    // operator token such as "/" or "//"
    case Lexer.OPERATOR:
      String s = m_lex.getString();
      // An operator that does not start with '/' is not a path prefix, so control falls through to
      // the relative path.
      if (s.charAt(0) != '/') {
        m_lex.unget();
      } else {
        ret = absoluteLocation();
        break;
      }
      // fall through
    default:
      ret = relativeLocation();
      break;
    }
    return ret;
  }

  /**
   * Builds a RootStep, adds a SelfOrDescendantStep after it when the path starts with "//", and
   * appends the relative path unless input ends there; "//a" yields Root, then SelfOrDescendant,
   * then child a, while "/" alone yields just Root.
   */
  private IStep absoluteLocation() throws java.text.ParseException
  {
    int token = m_lex.getNext();
    String s = m_lex.getString();
    if (token != Lexer.OPERATOR || !s.equals("/") && !s.equals("//")) {
      unexpected(token);
    }
    IStep ret = new RootStep(null);
    IStep node = ret;
    if (s.equals("//")) {
        node = new SelfOrDescendantStep(null);
        ret.setNext(node);
    }
    // skip if absolute path is just "/" or "//"
    token = m_lex.getNext();
    m_lex.unget();
    if (token != Lexer.EOF) {
        IStep next = relativeLocation();
        node.setNext(next);
    }
    return ret;
  }

  /**
   * Parses one step and, when "/" or "//" follows, recursively parses the rest and links it as the
   * next step, so "a/b/c" becomes the chain a, b, c.
   */
  private IStep relativeLocation() throws java.text.ParseException
  {
    IStep left = step();
    int token = m_lex.getNext();
    switch (token) {
    case Lexer.OPERATOR:
      String s = m_lex.getString();
      if (s.equals("/")) {
        IStep right = relativeLocation();
        left.setNext(right);
        break;
      } else if (s.equals("//")) {
        IStep check = null;
        // "./" collapses into one descendant-or-self step that includes the context node, rather
        // than a self step followed by a descendant step.
        if (left instanceof SelfStep) {
            left = new SelfOrDescendantStep(null, true);
            check = left;
        } else {
            check = new SelfOrDescendantStep(null);
            left.setNext(check);
        }
        // skip if relative location path ends with "//"
        token = m_lex.getNext();
        m_lex.unget();
        if (token != Lexer.EOF) {
            IStep right = relativeLocation();
            check.setNext(right);
        }
        break;
      } else
        m_lex.unget();
      break;
    default:
      m_lex.unget();
      break;
    }
    return left;
  }

  /**
   * Builds one step from an axis, a node test and optional predicates; "." and ".." are shorthands
   * for self and parent with no node test.
   */
  private IStep step() throws java.text.ParseException
  {
    IStep ret = null;
    int token = m_lex.getNext();
    // plain name, covers the "." and ".." abbreviations
    if (token == Lexer.STRING) {
      String s = m_lex.getString();
      if (".".equals(s)) {
          ret = new SelfStep(null);
      } else if ("..".equals(s)) {
          ret = new ParentStep(null);
      }
    }
    // Not an abbreviation, so the token is pushed back and read again as an axis and a node test.
    if (ret == null) {
      m_lex.unget();
      String s = axisSpecifier();
      INodeTest test = nodeTest();
      if (s.equals("child")) {
          ret = new ChildStep(test);
      } else if (s.equals("attribute")) {
          ret = new AttributeStep(test);
      } else if (s.equals("parent")) {
          ret = new ParentStep(test);
      } else if (s.equals("self")) {
          ret = new SelfStep(test);
      } else if (s.equals("descendant")) {
          // The plain descendant axis uses the same step class as descendant-or-self with the flag
          // false, which excludes the context node; ancestor works the same way.
          ret = new SelfOrDescendantStep(test, false);
      } else if (s.equals("descendant-or-self")) {
          ret = new SelfOrDescendantStep(test, true);
      } else if (s.equals("ancestor")) {
          ret = new SelfOrAncestorStep(test, false);
      } else if (s.equals("ancestor-or-self")) {
          ret = new SelfOrAncestorStep(test, true);
      } else {
        throw new java.text.ParseException("Axisspecifier not supported: " + s, m_lex.getIndex());
      }
    }

    // Predicates attach to the step just built, e.g. "a[1][2]" gives a child step a with a chain
    // of two predicates.
    IExpression predicate = predicateList();
    if (predicate != null) {
        ret.setPredicate(predicate);
    }
    return ret;
  }

  /**
   * Returns the axis name for the next step; with neither an axis token nor "@", the token is left
   * unread and the child axis is assumed, so "a" means "child::a".
   */
  private String axisSpecifier() throws java.text.ParseException
  {
    int token = m_lex.getNext();
    switch (token) {
    default:
      m_lex.unget();
      return "child";

    // axis name, must be followed by "::"
    case Lexer.AXIS_NAME:
      String s = m_lex.getString();
      token = m_lex.getNext();
      if (token != Lexer.DDCOLON)
        unexpected(token);
      return s;

    // "@" attribute abbreviation
    case Lexer.AT:
      return "attribute";
    }
  }

  private INodeTest nodeTest() throws java.text.ParseException
  {
    INodeTest ret = null;
    int token = m_lex.getNext();
    switch (token) {
    default:
      unexpected(token);
      break;

    case Lexer.STRING:
      ret = new NameTest(null, m_lex.getString());
      break;

    // possibly prefixed name
    case Lexer.NAME_TEST:
      String ns = null;
      String name = m_lex.getString();
      // For "d:prop" with "d" mapped in the namespace map, the test gets that URI and the local
      // name "prop"; a name without a colon keeps a null namespace.
      int colon = name.indexOf(':');
      if (colon >= 0) {
        String prefix = name.substring(0, colon);
        ns = (String) m_namespaces.get(prefix);
        if (ns == null)
          throw new java.text.ParseException("undefined namespace prefix: " + prefix, m_lex.getIndex());
        name = name.substring(colon + 1);
      }
      ret = new NameTest(ns, name);
      break;

    // node type test, followed by "(" and ")"
    case Lexer.NODE_TYPE:
      String testname = m_lex.getString();
      token = m_lex.getNext();
      if (token != Lexer.OBRACE)
        throw new java.text.ParseException("expected '()', found " + token, m_lex.getIndex());
      token = m_lex.getNext();
      if (token != Lexer.CBRACE)
        throw new java.text.ParseException("expected '()', found " + token, m_lex.getIndex());

      // "node()" yields a NodeTest with no type, while any other node type name leaves ret null
      // and is rejected below.
      if (testname.equals("comment"))
        ret = new NodeTest(Node.COMMENT_NODE);
      else if (testname.equals("text"))
        ret = new NodeTest(Node.TEXT_NODE);
      else if (testname.equals("processing-instruction"))
        ret = new NodeTest(Node.PROCESSING_INSTRUCTION_NODE);
      else if (testname.equals("node"))
        ret = new NodeTest();
      if (ret == null)
        throw new java.text.ParseException("node test for " + testname + " not implemented", m_lex.getIndex());
      break;
    }
    return ret;
  }

  /**
   * Reads consecutive bracketed predicates, links each to the previous one through setNext, and
   * returns null when no "[" follows.
   */
  private IExpression predicateList() throws java.text.ParseException
  {
    PredicateExpression ret = null;
    PredicateExpression left = null;
    while (true) {
      int token = m_lex.getNext();
      // "["
      if (token != Lexer.OANGULAR)
        break;
      // The "[" is pushed back because predicate reads and checks it itself.
      m_lex.unget();
      PredicateExpression right = predicate();
      if (ret == null)
        ret = right;
      else
        left.setNext(right);
      left = right;
    }
    // The loop exits holding a token that is not "[", which is handed back to the caller.
    m_lex.unget();
    return ret;
  }

  /**
   * Parses "[" expr "]" into one PredicateExpression; when "]" is missing, the parsed predicate is
   * logged before the error.
   */
  private PredicateExpression predicate() throws java.text.ParseException
  {
    int token = m_lex.getNext();
    if (token != Lexer.OANGULAR)
      unexpected(token);
    PredicateExpression ret = new PredicateExpression(expr());
    token = m_lex.getNext();
    // "]"
    if (token != Lexer.CANGULAR)
    {
        log.errorT(ret.toString());
      unexpected(token);
    }
    return ret;
  }

  private IExpression expr() throws java.text.ParseException
  {
    return orExpr();
  }

  private IExpression orExpr() throws java.text.ParseException
  {
    // The right operand is parsed recursively, so "a or b or c" is built as a or (b or c). The
    // and, equality and relational rules below follow the same pattern.
    IExpression left = andExpr();
    int token = m_lex.getNext();
    if ((token == Lexer.OPERATOR) && (m_lex.getString().equals("or")))
      return new OrExpression(left, orExpr());
    m_lex.unget();
    return left;
  }

  private IExpression andExpr() throws java.text.ParseException
  {
    IExpression left = equalityExpr();
    int token = m_lex.getNext();
    if ((token == Lexer.OPERATOR) && (m_lex.getString().equals("and")))
      return new AndExpression(left, andExpr());
    m_lex.unget();
    return left;
  }

  private IExpression equalityExpr() throws java.text.ParseException
  {
    IExpression left = relationalExpr();
    int token = m_lex.getNext();
    String s = m_lex.getString();
    if ((token == Lexer.OPERATOR) && (s.equals("=") || s.equals("!=")))
      return new EqualExpression(left, s, equalityExpr());
    m_lex.unget();
    return left;
  }

  private IExpression relationalExpr() throws java.text.ParseException
  {
    IExpression left = additiveExpr();
    int token = m_lex.getNext();
    String s = m_lex.getString();
    if ((token == Lexer.OPERATOR) && (s.equals("<") || s.equals(">") || s.equals("<=") || s.equals(">=")))
      return new RelationalExpression(left, s, relationalExpr());
    m_lex.unget();
    return left;
  }

  /**
   * Unlike the or, and, equality and relational rules, additive and multiplicative operators loop
   * and fold to the left, so "1 - 2 - 3" becomes (1 - 2) - 3.
   */
  private IExpression additiveExpr() throws java.text.ParseException
  {
    IExpression left = multiExpr();
    int token = m_lex.getNext();
    String s = m_lex.getString();
    while ((token == Lexer.OPERATOR) && (s.equals("+") || s.equals("-"))) {
      left = new AdditiveExpression(left, s, multiExpr());
      token = m_lex.getNext();
      s = m_lex.getString();
    }
    m_lex.unget();
    return left;
  }

  private IExpression multiExpr() throws java.text.ParseException
  {
    IExpression left = unaryExpr();
    int token = m_lex.getNext();
    String s = m_lex.getString();
    while ((token == Lexer.OPERATOR) && (s.equals("*") || s.equals("div") || s.equals("mod"))) {
      left = new MultiExpression(left, s, unaryExpr());
      token = m_lex.getNext();
      s = m_lex.getString();
    }
    m_lex.unget();
    return left;
  }

  /**
   * A leading "-" recurses, so "--x" is a negation of a negation; otherwise the token goes back
   * and a union expression is read.
   */
  private IExpression unaryExpr() throws java.text.ParseException
  {
    int token = m_lex.getNext();
    String s = m_lex.getString();
    if ((token == Lexer.OPERATOR) && s.equals("-"))
      return new NegateExpression(unaryExpr());
    m_lex.unget();
    return unionExpr();
  }

  /**
   * Union sits below unary, so "|" binds tighter than every arithmetic operator, and "a | b | c"
   * nests to the right as a | (b | c).
   */
  private IExpression unionExpr() throws java.text.ParseException
  {
    IExpression left = pathExpr();
    int token = m_lex.getNext();
    String s = m_lex.getString();
    if ((token == Lexer.OPERATOR) && s.equals("|"))
      return new UnionExpression(left, unionExpr());
    m_lex.unget();
    return left;
  }

  /**
   * Tokens OBRACE, LITERAL, NUMBER, VARIABLE and FUNCTION_NAME start a filter expression. Everything
   * else is parsed as a location path.
   */
  private IExpression pathExpr() throws java.text.ParseException
  {
    int token = m_lex.getNext();
    m_lex.unget();
    switch (token) {
    // "(", literals, function names and variables start a filter expression
    case Lexer.OBRACE:
    case Lexer.LITERAL:
    case Lexer.NUMBER:
    case Lexer.VARIABLE:
    case Lexer.FUNCTION_NAME:
      return filterExpr();

    default:
      return locationPath();
    }
  }

  private IExpression locationPath() throws java.text.ParseException
  {
    return new LocationExpression(locationStep());
  }

  /**
   * A primary expression followed by "[" becomes a FilterExpression over the predicate chain;
   * otherwise the primary is returned unchanged.
   */
  private IExpression filterExpr() throws java.text.ParseException
  {
    IExpression left = primaryExpr();
    int token = m_lex.getNext();
    m_lex.unget();
    if (token != Lexer.OANGULAR)
      return left;
    return new FilterExpression(left, predicateList());
  }

  /**
   * Literals and numbers become constants tagged with their token type, a function name starts a
   * call, and a parenthesised expression returns its inner expression with no wrapper node.
   */
  private IExpression primaryExpr() throws java.text.ParseException
  {
    int token = m_lex.getNext();
    String s = m_lex.getString();
    switch (token) {
    // literal values
    case Lexer.LITERAL:
    case Lexer.NUMBER:
      return new ConstantExpression(token, s);

    // function name
    case Lexer.FUNCTION_NAME:
      return functionCall(s);

    case Lexer.OBRACE:
      IExpression expr = expr();
      token = m_lex.getNext();
      if (token != Lexer.CBRACE)
        unexpected(token);
      return expr;

    // variable reference
    case Lexer.VARIABLE:
      // pathExpr routes VARIABLE tokens here, where they are rejected.
      throw new java.text.ParseException("variable references not supported", m_lex.getIndex());
    }
    unexpected(token);
    return null;
  }

  /**
   * Reads the argument list after a function name; "f()" gives a null argument list, while "f(a,
   * b)" gives a list of two expressions.
   */
  private IExpression functionCall(String name) throws java.text.ParseException
  {
    int token = m_lex.getNext();
    if (token != Lexer.OBRACE)
      unexpected(token);
    token = m_lex.getNext();
    boolean first = true;
    boolean finished = token == Lexer.CBRACE;
    List args = null;
    while (!finished) {
      if (first) {
        first = false;
        // The first argument's token was already read to test for ")", so it is pushed back before
        // parsing.
        m_lex.unget();
        args = new ArrayList(10);
      }
      IExpression val = expr();
      args.add(val);
      token = m_lex.getNext();
      // "," separates arguments
      finished = token != Lexer.COMMA;
    }
    // The loop ends on the first token that is not ",", and that token must be ")".
    if (token != Lexer.CBRACE)
      unexpected(token);
    return new FunctionExpression(name, args);
  }

  /**
   * Throws a ParseException naming the token code, its text and the lexer index, so it never
   * returns normally.
   */
  private void unexpected(int token) throws java.text.ParseException
  {
      if(log.beDebug())
          ;
    String tok = m_lex.getString();
    int index = m_lex.getIndex();
    throw new java.text.ParseException("unexpected token: " + token + " (" + tok + ") at " + index, index);
  }
  
    /**
     * Loads a class by name and turns ClassNotFoundException into NoClassDefFoundError, which a
     * static initialiser may throw.
     */
    static Class loadClass(String className)
    {
        try {
            return Class.forName(className);
        } catch ( ClassNotFoundException e ) {
            throw new NoClassDefFoundError(e.getMessage());
        }
        
    }
}
