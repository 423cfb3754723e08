/*
 * Wraps the RE engine behind a Pattern-like API. The constructor turns Pattern flags into RE flags
 * and compiles the expression once. Matcher objects then reach that compiled RE through
 * getExpression to match and read groups. The static matches method compiles and matches in one
 * call. Only CASE_INSENSITIVE and MULTILINE change the RE flags; other flags are only stored and
 * returned by flags().
 */
package com.torberel.wcm.util.regex;

import com.torberel.wcm.util.regex.re.RE;
import com.torberel.wcm.util.regex.re.RESyntaxException;

/**
 * Compatibility wrapper with a subset of the API of "java.util.regex.Pattern".
 */
public class Pattern {
	
	/** Canonical equivalence */
    public static int CANON_EQ = 1;
    
    /** Case-insensitive matching */
    public static int CASE_INSENSITIVE = 2;
    
    /** Permit whitespace and comments in the expression  */
    public static int COMMENTS = 4;
    
    /** Dotall mode */
    public static int DOTALL = 8;
    
    /** Multiline mode */
    public static int MULTILINE = 16;
    
    /** Unicode-aware case-insensitive matching */
    public static int UNICODE_CASE = 32;
    
    /** Unix lines mode */
    public static int UNIX_LINES = 64;

    /**
     * Every Matcher made from this Pattern uses this one RE object, so group, start and end report
     * the RE's latest match.
     */
    private RE m_expression = null;
    private String m_pattern = null;
    private int m_flags = 0;

    public Pattern(String pattern)
    throws PatternSyntaxException
    {
        this(pattern, 0);
    }

    public Pattern(String pattern, int flags)
    throws PatternSyntaxException
    {
        m_pattern = pattern;
        m_flags = flags;
        int reFlags = 0;

        // map the Pattern flags onto the RE engine flags
        if ((flags & Pattern.CASE_INSENSITIVE) != 0)
            reFlags = reFlags | 1;
        else
            reFlags = reFlags | 0;

        // Exactly one of 2 or 4 is always set, so reFlags ends up as 2, 3, 4 or 5;
        // CASE_INSENSITIVE alone gives 1|4 = 5.
        if ((flags & Pattern.MULTILINE) != 0)
            reFlags = reFlags | 2;
        else
            reFlags = reFlags | 4;

        // Any Exception thrown while compiling, not just a syntax error, reaches callers as
        // PatternSyntaxException.
        try {
            m_expression = new RE(pattern, reFlags);
        } catch ( RESyntaxException e ) {
            throw new PatternSyntaxException(e.toString());
        } catch ( Exception e ) {
            throw new PatternSyntaxException(
                "failed to create RE for pattern=[" + pattern + "] and flags=["  
                + flags + "] because of " + e.toString());
        }
    }

    public static Pattern compile(String regex)
    throws PatternSyntaxException
    {
        return new Pattern(regex);
    }

    public static Pattern compile(String regex, int flags)
    throws PatternSyntaxException
    {
        return new Pattern(regex, flags);
    }
    
    public int flags() {
        return m_flags;
    }

    public Matcher matcher(CharSequence input) {
        // The CharSequence is converted to a String here, because Matcher only stores String
        // input.
        return new Matcher(this, input.toString());
    }

    public Matcher matcher(String input) {
        return new Matcher(this, input);
    }

    public static boolean matches(String regex, CharSequence input)
    throws PatternSyntaxException
    {
        // This compiles a new Pattern on each call, so a regex used repeatedly should be compiled
        // once with compile instead.
        return new Matcher(compile(regex), input.toString()).matches();
    }

    public String pattern() {
        return m_pattern;
    }

    public String[] split(CharSequence input) {
        // Splitting is delegated to the RE engine with the flags set in the constructor.
        return m_expression.split(input.toString());
    }

    /**
     * Not supported; always throws {@link UnsupportedOperationException}.
     */
    public String[] split(CharSequence input, int limit) {
        throw new UnsupportedOperationException();
    }

    protected RE getExpression() {
        return m_expression;
    }

}
