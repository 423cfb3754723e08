/*
 * Wraps a java.util.regex.Matcher instance held as a plain Object and reaches its operations
 * through reflection. The nested info class looks up the Method handles once, when the static
 * field is initialised, and each delegating method invokes one of them on the wrapped matcher,
 * unboxing Integer or Boolean results. Any lookup or invocation failure is logged with its call
 * stack and rethrown as a RuntimeException carrying only the exception's toString text. Calls
 * follow the JDK matcher's own state rules, so positions and groups need a preceding successful
 * find, lookingAt or match.
 */
package com.torberel.wcm.util.regex;

import com.sap.tc.logging.Location;
import com.torberel.wcm.util.logging.LoggingFormatter;

import java.lang.reflect.Method;

public class Matcher {

  private static Location s_trace = Location.getLocation(Pattern.class.getName());

  // used classes
  private static class MatcherClassInfo {

    /**
     * Reflection handles resolved against java.util.regex.Matcher; the _int variants are the
     * overloads taking a group index or start position.
     */
    public  Class  s_class;
    public  Method s_appendReplacement;
    public  Method s_appendTail;
    public  Method s_end;
    public  Method s_end_int;
    public  Method s_find;
    public  Method s_find_int;
    public  Method s_group;
    public  Method s_group_int;
    public  Method s_groupCount;
    public  Method s_lookingAt;
    public  Method s_matches;
    public  Method s_pattern;
    public  Method s_replaceAll;
    public  Method s_replaceFirst;
    public  Method s_reset;
    public  Method s_reset_CharSequence;
    public  Method s_start;
    public  Method s_start_int;


    /**
     * Each getMethod call needs the exact parameter type list; one missing method or class aborts
     * the whole lookup.
     */
    public MatcherClassInfo() {
      try {
        Class [] parameterTypes;

        // Loading by name means this class holds no compile-time reference to
        // java.util.regex.Matcher.
        s_class = Class.forName("java.util.regex.Matcher");

        parameterTypes    = new Class[] { StringBuffer.class, String.class };
        s_appendReplacement = s_class.getMethod("appendReplacement", parameterTypes);

        parameterTypes  = new Class[] { StringBuffer.class };
        s_appendTail    = s_class.getMethod("appendTail", parameterTypes);

        parameterTypes  = new Class[] { };
        s_end           = s_class.getMethod("end", parameterTypes);

        parameterTypes  = new Class[] { int.class };
        s_end_int       = s_class.getMethod("end", parameterTypes);

        parameterTypes  = new Class[] { };
        s_find          = s_class.getMethod("find", parameterTypes);

        parameterTypes  = new Class[] { int.class };
        s_find_int      = s_class.getMethod("find", parameterTypes);

        parameterTypes  = new Class[] { };
        s_group         = s_class.getMethod("group", parameterTypes);

        parameterTypes  = new Class[] { int.class };
        s_group_int     = s_class.getMethod("group", parameterTypes);

        parameterTypes  = new Class[] { };
        s_groupCount    = s_class.getMethod("groupCount", parameterTypes);

        parameterTypes  = new Class[] { };
        s_lookingAt     = s_class.getMethod("lookingAt", parameterTypes);

        parameterTypes  = new Class[] { };
        s_matches       = s_class.getMethod("matches", parameterTypes);

        parameterTypes  = new Class[] { };
        s_pattern       = s_class.getMethod("pattern", parameterTypes);

        parameterTypes  = new Class[] { String.class };
        s_replaceAll    = s_class.getMethod("replaceAll", parameterTypes);

        parameterTypes  = new Class[] { String.class };
        s_replaceFirst  = s_class.getMethod("replaceFirst", parameterTypes);

        parameterTypes  = new Class[] { };
        s_reset         = s_class.getMethod("reset", parameterTypes);

        // reset takes java.lang.CharSequence, not this package's CharSequence interface, so that
        // type is resolved by name as well.
        parameterTypes  = new Class[] { Class.forName("java.lang.CharSequence") };
        s_reset_CharSequence = s_class.getMethod("reset", parameterTypes);

        parameterTypes  = new Class[] { };
        s_start         = s_class.getMethod("start", parameterTypes);

        parameterTypes  = new Class[] { int.class };
        s_start_int     = s_class.getMethod("start", parameterTypes);

        
      }
      catch (Exception ex) {
        s_trace.errorT("failed to get class java.util.regex.Matcher or its methods - "+LoggingFormatter.extractCallstack(ex));
        // Thrown from the static initialiser, this surfaces as ExceptionInInitializerError on
        // first use of Matcher, and the class stays unusable afterwards.
        throw new RuntimeException(ex.toString());
      }
    }
  }

  // reflective access to methods in java.util.regex.Matcher
  private static MatcherClassInfo s_matcherClass = new MatcherClassInfo();

  // members
  private Pattern  m_pattern = null;
  /**
   * Wrapped native matcher, typed Object because every access goes through reflection; all methods
   * except pattern() need it non-null and of the JDK matcher type.
   */
  private Object   m_matcher = null;


  // **************************************************************************
  // public constructors
  // **************************************************************************

  public Matcher(Pattern pattern, String input) {
    m_pattern = pattern;
    // Delegates creation of the native matcher for this input to the Pattern wrapper.
    m_matcher = pattern.getNativeMatcher(input);
  }

  /**
   * Adopts an existing native matcher without checking its type; a wrong object fails only at the
   * first reflective call, as a wrapped IllegalArgumentException.
   */
  public Matcher(Pattern pattern, Object matcher) {
    m_pattern = pattern;
    m_matcher = matcher;
  }
	
	
  //**************************************************************************
  // Methods analogous to java.util.regex.Matcher
  // are calling methods of wrapped object java.util.regex.Matcher
  // **************************************************************************

  public void appendReplacement(StringBuffer sb, String replacement) {
    try {
      Object [] parameters = new Object[] { sb, replacement };
      // Appends the text between the previous append position and the current match, then the
      // expanded replacement, to sb; needs a successful find first.
      s_matcherClass.s_appendReplacement.invoke(m_matcher, parameters);
    }
    catch (Exception ex) {
      s_trace.errorT("appendReplacement() failed - "+LoggingFormatter.extractCallstack(ex));
      throw new RuntimeException(ex.toString());
    }
  }

  public void appendTail(StringBuffer sb) {
    try {
      Object [] parameters = new Object[] { sb };
      // Copies the input after the last appended match into sb, completing a
      // find/appendReplacement loop.
      s_matcherClass.s_appendTail.invoke(m_matcher, parameters);
    }
    catch (Exception ex) {
      s_trace.errorT("appendTail() failed - "+LoggingFormatter.extractCallstack(ex));
      throw new RuntimeException(ex.toString());
    }
  }

  public int end() {
    try {
      // The varargs form of invoke passes no arguments; the boxed Integer result is unboxed below.
      Integer retval = (Integer)s_matcherClass.s_end.invoke(m_matcher);
      // return
      return retval.intValue();
    }
    catch (Exception ex) {
      s_trace.errorT("end() failed - "+LoggingFormatter.extractCallstack(ex));
      throw new RuntimeException(ex.toString());
    }
  }

  public int end(int group) {
    try {
      // Primitive arguments must be boxed for Method.invoke; reflection unboxes them back to int.
      Object [] parameters  = new Object[] { new Integer(group) };
      Integer retval        = (Integer)s_matcherClass.s_end_int.invoke(m_matcher, parameters);
      // return
      return retval.intValue();
    }
    catch (Exception ex) {
      s_trace.errorT("end() failed - "+LoggingFormatter.extractCallstack(ex));
      throw new RuntimeException(ex.toString());
    }
  }

public boolean find() {
    try {
      // Each call continues scanning after the previous match, so a loop of find() visits all
      // matches in order.
      Boolean retval = (Boolean)s_matcherClass.s_find.invoke(m_matcher);
      // return
      return retval.booleanValue();
    }
    catch (Exception ex) {
      s_trace.errorT("find() failed - "+LoggingFormatter.extractCallstack(ex));
      throw new RuntimeException(ex.toString());
    }
  }

  public boolean find(int start) {
    try {
      // Resets the native matcher and searches from this index; an index outside the input makes
      // the JDK throw IndexOutOfBoundsException, which arrives here inside an
      // InvocationTargetException.
      Object [] parameters  = new Object[] { new Integer(start) };
      Boolean retval        = (Boolean)s_matcherClass.s_find_int.invoke(m_matcher, parameters);
      // return
      return retval.booleanValue();
    }
    catch (Exception ex) {
      s_trace.errorT("find() failed - "+LoggingFormatter.extractCallstack(ex));
      throw new RuntimeException(ex.toString());
    }
  }

public String group() {
    try {
      return (String)s_matcherClass.s_group.invoke(m_matcher);
    }
    catch (Exception ex) {
      s_trace.errorT("group() failed - "+LoggingFormatter.extractCallstack(ex));
      throw new RuntimeException(ex.toString());
    }
  }

  public String group(int group) {
    try {
      Object [] parameters  = new Object[] { new Integer(group) };
      // A group that took no part in the match yields null, not an empty string.
      return (String)s_matcherClass.s_group_int.invoke(m_matcher, parameters);
    }
    catch (Exception ex) {
      s_trace.errorT("group() failed - "+LoggingFormatter.extractCallstack(ex));
      throw new RuntimeException(ex.toString());
    }
  }

  public int groupCount() {
    try {
      // Counts capturing groups in the pattern without group 0, so "(a)(b)" gives 2.
      Integer retval = (Integer)s_matcherClass.s_groupCount.invoke(m_matcher);
      // return
      return retval.intValue();
    }
    catch (Exception ex) {
      s_trace.errorT("groupCount() failed - "+LoggingFormatter.extractCallstack(ex));
      throw new RuntimeException(ex.toString());
    }
  }

  public boolean lookingAt() {
    try {
      // Anchors at the start of the input but, unlike a full match, allows text to remain after
      // the match.
      Boolean retval = (Boolean)s_matcherClass.s_lookingAt.invoke(m_matcher);
      // return
      return retval.booleanValue();
    }
    catch (Exception ex) {
      s_trace.errorT("lookingAt() failed - "+LoggingFormatter.extractCallstack(ex));
      throw new RuntimeException(ex.toString());
    }
  }

  public boolean matches() {
    try {
      Boolean retval = (Boolean)s_matcherClass.s_find.invoke(m_matcher);
      // return
      return retval.booleanValue();
    }
    catch (Exception ex) {
      s_trace.errorT("matches() failed - "+LoggingFormatter.extractCallstack(ex));
      throw new RuntimeException(ex.toString());
    }
  }

  public boolean matches_JDK() {
    try {
      // Uses the JDK full-input match, so input "ab" against pattern "a" gives false.
      Boolean retval = (Boolean)s_matcherClass.s_matches.invoke(m_matcher);
      // return
      return retval.booleanValue();
    }
    catch (Exception ex) {
      s_trace.errorT("matches_JDK() failed - "+LoggingFormatter.extractCallstack(ex));
      throw new RuntimeException(ex.toString());
    }
  }

	
  public Pattern pattern() {
    return m_pattern;
  }

public String replaceAll(String replacement) {
    try {
      Object [] parameters  = new Object[] { replacement };
      // Replaces every match in the whole input, resetting the native matcher first; $n in the
      // replacement refers to groups.
      return (String)s_matcherClass.s_replaceAll.invoke(m_matcher, parameters);
     }
    catch (Exception ex) {
      s_trace.errorT("replaceAll() failed - "+LoggingFormatter.extractCallstack(ex));
      throw new RuntimeException(ex.toString());
    }
  }

public void reset() {
    try {
      // Discards match state so the next find starts at the beginning of the input again.
      s_matcherClass.s_reset.invoke(m_matcher);
      // return
      return;
    }
    catch (Exception ex) {
      s_trace.errorT("reset() failed - "+LoggingFormatter.extractCallstack(ex));
      throw new RuntimeException(ex.toString());
    }
  }

  public void reset(CharSequence input) {
    try {
      // The String from toString satisfies the java.lang.CharSequence parameter; a null input
      // throws NullPointerException inside the try and is wrapped like any other failure.
      Object [] parameters = new Object[] { input.toString() };
      s_matcherClass.s_reset_CharSequence.invoke(m_matcher, parameters);
      // return
      return;
    }
    catch (Exception ex) {
      s_trace.errorT("reset() failed - "+LoggingFormatter.extractCallstack(ex));
      throw new RuntimeException(ex.toString());
    }
  }

public int start() {
    try {
      Integer retval = (Integer)s_matcherClass.s_start.invoke(m_matcher);
      // return
      return retval.intValue();
    }
    catch (Exception ex) {
      s_trace.errorT("start() failed - "+LoggingFormatter.extractCallstack(ex));
      throw new RuntimeException(ex.toString());
    }
  }

  public int start(int group) {
    try {
      Object [] parameters  = new Object[] { new Integer(group) };
      // Start of the given group in the previous match, or -1 if that group did not take part.
      Integer retval        = (Integer)s_matcherClass.s_start_int.invoke(m_matcher, parameters);
      // return
      return retval.intValue();
    }
    catch (Exception ex) {
      s_trace.errorT("start() failed - "+LoggingFormatter.extractCallstack(ex));
      throw new RuntimeException(ex.toString());
    }
  }

}
