package com.torberel.wcm.util.regex;

import com.sap.tc.logging.Location;
import com.torberel.wcm.util.logging.LoggingFormatter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * A compiled representation of a regular expression.
 * <p>
 * A regular expression, specified as a string, must first be compiled into
 * an instance of this class. The resulting pattern can then be used to create
 * a {@link Matcher} object that can match arbitrary 
 * {@link CharSequence character sequences} against the regular expression.
 * All of the state involved in performing a match resides in the matcher,
 * so many matchers can share the same pattern.
 *
 */
public class Pattern
{
    /* (non-Javadoc)
     * internal use helper class
     */
    private static class PatternClassInfo
    {
        /**
         * Runs once, while Pattern's static fields initialize. It resolves java.util.regex.Pattern
         * and the methods this class calls by reflection. Any failure is logged and rethrown
         * unchecked, so the Pattern class itself then fails to load.
         */
        public PatternClassInfo()
        {
            try
            {
                // The class is looked up by name at runtime, so this file does not reference
                // java.util.regex at compile time.
                s_class = Class.forName("java.util.regex.Pattern");

                // getMethod needs the exact parameter types, so each array is rebuilt to match one
                // overload.
                Class[] paramTypes = new Class[1];
                paramTypes[0] = String.class;
                s_compile_string = s_class.getMethod("compile", paramTypes);

                paramTypes = new Class[2];
                paramTypes[0] = String.class;
                paramTypes[1] = int.class;
                s_compile_string_int = s_class.getMethod("compile", paramTypes);

                paramTypes = new Class[0];
                s_flags = s_class.getMethod("flags", paramTypes);

                paramTypes = new Class[1];
                // CharSequence is also resolved by name; a signature taking String instead would
                // not be found.
                paramTypes[0] = Class.forName("java.lang.CharSequence");
                s_matcher = s_class.getMethod("matcher", paramTypes);

                paramTypes = new Class[2];
                paramTypes[0] = String.class;
                paramTypes[1] = Class.forName("java.lang.CharSequence");
                s_matches = s_class.getMethod("matches", paramTypes);

                paramTypes = new Class[0];
                s_pattern = s_class.getMethod("pattern", paramTypes);

                paramTypes = new Class[1];
                paramTypes[0] = Class.forName("java.lang.CharSequence");
                s_split_CharSequence = s_class.getMethod("split", paramTypes);

                paramTypes = new Class[2];
                paramTypes[0] = Class.forName("java.lang.CharSequence");
                paramTypes[1] = int.class;
                s_split_CharSequence_int = s_class.getMethod("split", paramTypes);
            }
            catch (Exception e)
            {
                // s_trace is already set here only because it is declared above s_patternClass,
                // and static fields initialize in textual order.
                s_trace.errorT("failed to get class java.util.regex.Pattern or its methods - " + LoggingFormatter.extractCallstack(e));
                throw new RuntimeException(e.toString());
            }
        }
        /**
         * Filled once by the constructor and shared by every Pattern instance through
         * s_patternClass.
         */
        public Class s_class;
        public Method s_compile_string;
        public Method s_compile_string_int;
        public Method s_flags;
        public Method s_matcher;
        public Method s_matches;
        public Method s_pattern;
        public Method s_split_CharSequence;
        public Method s_split_CharSequence_int;
    }

    /**
     * the logger object for this class
     */
    private static Location s_trace = Location.getLocation(Pattern.class.getName());
    /**
     * pattern class info object
     */
    private static PatternClassInfo s_patternClass = new PatternClassInfo();

    /**
     * returns the value of the static flag int
     * @param p_flag - the name of the static flag int
     * @return the value of the static flag int
     */
    private static int getNativeFlag(String p_flag)
    {
        // Reads the public static int of that name from java.util.regex.Pattern. The flag
        // constants below call this, so they rely on s_patternClass being declared before them.
        try
        {
            Field f = s_patternClass.s_class.getField(p_flag);
            // getInt(null) works because the field is static.
            return f.getInt(null);
        }
        catch (Exception e)
        {
            s_trace.errorT("getNativeFlag() failed - " + LoggingFormatter.extractCallstack(e));
            // A missing field yields 0, so that flag adds no bits and has no effect when combined
            // into a mask.
            return 0;
        }
    }

    /**
     * Enables canonical equivalence.
     * <p>When this flag is specified then two characters will be considered to
     * match if, and only if, their 
     * <i>Unicode&nbsp;Technical&nbsp;Report&nbsp;15</i> 
     * canonical decompositions match.
     * <p> When this flag is specified then the semantics of the pattern 
     * <tt>"a\u030A"</tt> is equivalent to the character &aring;.
     * <p> By default, matching does <i>not</i> take canonical equivalence into account.
     * <p> There is no embedded flag character for enabling 
     * canonical equivalence.
     */
    public static int CANON_EQ = getNativeFlag("CANON_EQ");

    /**
     * Enables case-insensitive matching.
     * <p> By default, case-insensitive matching assumes that only characters 
     * in the US-ASCII charset are being matched.  Unicode-aware 
     * case-insensitive matching can be enabled by specifying the {@link #UNICODE_CASE} flag 
     * in conjunction with this flag.
     * <p> Specifying this flag may impose a slight performance penalty.</p>
     * <p> The embedded flag character is i, eg. <tt>(?i)</tt>.
     */
    public static int CASE_INSENSITIVE = getNativeFlag("CASE_INSENSITIVE");

    /**
     * Permits whitespace and comments in pattern.
     * In this mode, whitespace is ignored, and embedded comments starting 
     * with # are ignored until the end of a line.
     * <p> The embedded flag character is x, eg. <tt>(?x)</tt>.</p>
     */
    public static int COMMENTS = getNativeFlag("COMMENTS");

    /**
     * Enables dotall mode.
     * <p> In dotall mode, the expression <tt>.</tt> matches any character,
     * including a line terminator.  By default this expression 
     * does not match line terminators.</p>
     * <p> The embedded flag character is s, eg. <tt>(?s)</tt>.</p>
     */
    public static int DOTALL = getNativeFlag("DOTALL");

    /**
     * Enables multiline mode.
     * <p> In multiline mode the expressions <tt>^</tt> and <tt>$</tt> match 
     * just after or just before, respectively, a line terminator and the end of 
     * the input sequence.  By default these expressions only match at the 
     * beginning and the end of the entire input sequence.</p>
     * <p> The embedded flag character is m, eg. <tt>(?m)</tt>.</p>
     */
    public static int MULTILINE = getNativeFlag("MULTILINE");

    /**
     * Enables Unicode-aware case folding.
     * <p> When this flag is specified then case-insensitive matching, when
     * enabled by the {@link #CASE_INSENSITIVE} flag, is done in a manner 
     * consistent with the Unicode Standard.  By default, case-insensitive matching
     * assumes that only characters in the US-ASCII charset are being matched.</p>
     * <p> There is no embedded flag character for enabling 
     * Unicode-aware case folding.</p>
     */
    public static int UNICODE_CASE = getNativeFlag("UNICODE_CASE");
    
    /**
     * Enables Unix lines mode.
     * <p> In this mode, only the '\n' line terminator is recognized
     * in the behavior of <tt>.</tt>, <tt>^</tt>, and <tt>$</tt>.</p>
     * <p> The embedded flag character is d, eg. <tt>(?d)</tt>.</p>
     */
    public static int UNIX_LINES = getNativeFlag("UNIX_LINES");

    /**
     * constructor flags
     */
    private int m_flags = 0;

    /**
     * regex string
     */
    private String m_regex = null;
    
    /**
     * java.util.regex.Pattern object
     */
    private Object m_pattern = null;

    /**
     * Constructs a regular expression parser.
     * <p>This class is immutable and thread safe.</p>
     * 
     * @param p_regex - the regular expression
     * 
     * @throws PatternSyntaxException
     */
    public Pattern(String p_regex) throws PatternSyntaxException
    {
        // Flags 0 means no matching options.
        this(p_regex, 0);
    }

    /**
     * Constructs a regular expression parser.
     * <p>This class is immutable and thread safe.</p>
     * 
     * @param p_regex - the regular expression
     * @param p_flags - flags bitmask, can be set using the flag
     *  constants >DOTALL<, >MULTILINE<, >CANON_EQ<, >CASE_INSENSITIVE<,
     *  >COMMENTS<, >UNICODE_CASE<, >UNIX_LINES<
     * 
     * @throws PatternSyntaxException
     */
    public Pattern(String p_regex, int p_flags) throws PatternSyntaxException
    {
        try
        {
            // Both fields are assigned before compiling. If compiling throws, the constructor
            // fails and the half-built object never escapes.
            m_flags = p_flags;
            m_regex = p_regex;
            Object[] args = new Object[2];
            args[0] = p_regex;
            // Method.invoke takes Object arguments, so the int is boxed and unboxed again by
            // reflection.
            args[1] = new Integer(p_flags);
            
            // The target is null because compile is static. A bad regex, or a null one, arrives as
            // an exception from invoke and is rethrown as this package's PatternSyntaxException.
            m_pattern = s_patternClass.s_compile_string_int.invoke(null, args);
        }
        catch (Exception e)
        {
            s_trace.errorT("Pattern() failed - " + LoggingFormatter.extractCallstack(e));
            throw new PatternSyntaxException(e.toString());
        }
    }

    /** 
     * Compiles the given regular expression into a pattern. 
     * <p>This class is immutable and thread safe.</p>
     * 
     * @param p_regex - the regular expression
     * @return the compiled pattern
     */
    public static Pattern compile(String p_regex) throws PatternSyntaxException
    {
        return new Pattern(p_regex, 0);
    }

    /** 
     * Compiles the given regular expression into a pattern with the given flags. 
     * <p>This class is immutable and thread safe.</p>
     * 
     * @param p_regex - the regular expression
     * @param p_flags - flags bitmask, can be set using the flag
     *  constants >DOTALL<, >MULTILINE<, >CANON_EQ<, >CASE_INSENSITIVE<,
     *  >COMMENTS<, >UNICODE_CASE<, >UNIX_LINES<
     * @return the compiled pattern
     */
    public static Pattern compile(String p_regex, int p_flags) throws PatternSyntaxException
    {
        return new Pattern(p_regex, p_flags);
    }

    /** 
     * Returns this pattern's match flags.
     * 
     * @return flags bitmask, can be set using the flag
     *  constants >DOTALL<, >MULTILINE<, >CANON_EQ<, >CASE_INSENSITIVE<,
     *  >COMMENTS<, >UNICODE_CASE<, >UNIX_LINES<
     */
    public int flags()
    {
        // Returns the mask exactly as passed to the constructor; the compiled pattern is not
        // queried.
        return m_flags;
    }

    /** 
     * Creates a matcher that will match the given input against this pattern.
     * 
     * @param p_input - the character arrray to be matched
     * @return a new matcher for this pattern
     */
    public Matcher matcher(CharSequence p_input)
    {
        // The input is converted with toString because getNativeMatcher takes a String. A null
        // input throws NullPointerException here.
        return new Matcher(this, getNativeMatcher(p_input.toString()));
    }

    /** 
     * Creates a matcher that will match the given input against this pattern.
     * 
     * @param p_input - the character arrray to be matched
     * @return a new matcher for this pattern
     */
    public Matcher matcher(String p_input)
    {
        return new Matcher(this, getNativeMatcher(p_input));
    }

    /**
     * Compiles the given regular expression and attempts to match the given 
     * input against it. 
     * <p>An invocation of this convenience method of the form
     * <pre>
     * Pattern.matches(regex, input);</pre>
     * behaves in exactly the same way as the expression
     * <pre>
     * Pattern.compile(regex).matcher(input).matches()</pre>
     * <p>If a pattern is to be used multiple times, compiling it once and reusing
     * it will be more efficient than invoking this method each time.  
     * 
     * @param p_regex - the regular expression
     * @param p_input - the character arrray to be matched
     * @return true if, and only if, the entire region sequence matches this matcher's pattern
     */
    public static boolean matches(String p_regex, CharSequence p_input) throws PatternSyntaxException
    {
        // A new Pattern is compiled on every call. Arguments evaluate left to right, so a bad
        // regex throws before p_input is touched.
        return new Matcher(new Pattern(p_regex), p_input.toString()).matches();
    }

    /**
     * Returns the regular expression from which this pattern was compiled. 
     * @return the source of this pattern
     */
    public String pattern()
    {
        // Returns the stored source string, not one read back from the compiled pattern.
        return m_regex;
    }

    /**
     * Splits the given input sequence around matches of this pattern. 
     * @param p_input - the character arrray to be matched
     * @return the array of strings computed by splitting the input around matches of this pattern
     */
    public String[] split(CharSequence p_input)
    {
        try
        {
            Object[] args = new Object[1];
            args[0] = p_input;
            // Invoked on this instance's compiled java.util.regex.Pattern.
            Object result = s_patternClass.s_split_CharSequence.invoke(m_pattern, args);
            return (String[])result;
        }
        catch (Exception e)
        {
            s_trace.errorT("split() failed - " + LoggingFormatter.extractCallstack(e));
            // Any failure, including a null input, returns an empty array instead of throwing.
            return new String[0];
        }
    }

    /**
     * Splits the given input sequence around matches of this pattern. 
     * <p>The array returned by this method contains each substring of the input 
     * sequence that is terminated by another subsequence that matches this pattern 
     * or is terminated by the end of the input sequence.  The substrings in the array 
     * are in the order in which they occur in the input. If this pattern does not match 
     * any subsequence of the input then the resulting array has just one element, namely 
     * the input sequence in string form.
     *
     * @param p_input - the character arrray to be matched
     * @param p_limit - threshold
     *   The <i>n</i>&nbsp;parameter controls the number of times the
     *   pattern is applied and therefore affects the length of the resulting
     *   array. If <i>n</i>&nbsp;is greater than zero then the pattern
     *   will be applied at most <i>n</i>&nbsp;- 1 times, the array's
     *   length will be no greater than <i>n</i>, and the array's last entry 
     *   will contain all input beyond the last matched delimiter. If 
     *   <i>n</i>&nbsp;is non-positive then the pattern will be applied 
     *   as many times as possible and the array can have any length. If 
     *   <i>n</i>&nbsp;is zero then the pattern will be applied as many
     *   times as possible, the array can have any length, and trailing empty 
     *   strings will be discarded.</p>
     * @return the array of strings computed by splitting the input around matches of this pattern
     */
    public String[] split(CharSequence p_input, int p_limit)
    {
        try
        {
            Object[] args = new Object[2];
            args[0] = p_input;
            // The limit is boxed for Method.invoke. A limit of 0 drops trailing empty strings; a
            // negative limit keeps them.
            args[1] = new Integer(p_limit);
            Object result = s_patternClass.s_split_CharSequence_int.invoke(m_pattern, args);
            return (String[])result;
        }
        catch (Exception e)
        {
            s_trace.errorT("split() failed - " + LoggingFormatter.extractCallstack(e));
            // Failures return an empty array, the same as the single-argument split.
            return new String[0];
        }
    }
    
    /**
     * Creates a matcher that will match the given input against the 
     * underlying java.util.regex.Pattern object.
     * 
     * @param p_input - the character arrray to be matched
     * @return a new java.util.regex.Matcher object for the underlying java.util.regex.Pattern
     */
    protected Object getNativeMatcher(String p_input)
    {
        // Returns a java.util.regex.Matcher typed as Object. Unlike split, a failure here is
        // rethrown as a RuntimeException.
        try
        {
            Object[] args = new Object[1];
            args[0] = p_input;
            return s_patternClass.s_matcher.invoke(m_pattern, args);
        }
        catch (Exception e)
        {
            s_trace.errorT("getNativeMatcher() failed - " + LoggingFormatter.extractCallstack(e));
            throw new RuntimeException(e.toString());
        }
    }

}
