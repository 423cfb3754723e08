package com.torberel.wcm.util.regex;

/**
 * Compatibility wrapper with a subset of the API of "java.util.regex.Matcher".
 */
public class Matcher {

    /**
     * The matcher keeps only the pattern and the input. Match results live in the pattern's single
     * RE, which every Matcher of that pattern shares.
     */
    private Pattern m_pattern = null;
    private String m_input = null;

    public Matcher(Pattern pattern, String input) {
        m_pattern = pattern;
        m_input = input;
    }


    /**
     * Not supported; always throws {@link UnsupportedOperationException}.
     */
    public void appendReplacement(StringBuffer sb, String replacement) {
        throw new UnsupportedOperationException();
    }


    /**
     * Not supported; always throws {@link UnsupportedOperationException}.
     */
    public void appendTail(StringBuffer sb) {
        throw new UnsupportedOperationException();
    }


    /**
     * Not supported; always throws {@link UnsupportedOperationException}.
     */
    public int end() {
        throw new UnsupportedOperationException();
    }


    /**
     * Returns the end index of the subsequence captured by the given group during the previous match operation.
     */
    public int end(int group) {
        // Reads the shared RE's group data. Call it right after matches() on this matcher, before
        // another matcher of the same pattern runs.
        return m_pattern.getExpression().getParenEnd(group);
    }


    /**
     * Not supported; always throws {@link UnsupportedOperationException}.
     */
    public boolean find() {
        throw new UnsupportedOperationException();
    }

    
    /**
     * Not supported; always throws {@link UnsupportedOperationException}.
     */
    boolean find(int start) {
        throw new UnsupportedOperationException();
    }


    /**
     * Not supported; always throws {@link UnsupportedOperationException}.
     */
    public String group() {
        throw new UnsupportedOperationException();
    }


    /**
     * Returns the input subsequence captured by the given group during the previous match operation.
     */
    public String group(int group) {
        // Like end(int), this reads the most recent match on the pattern's shared RE, not state
        // held by this matcher.
        return m_pattern.getExpression().getParen(group);
    }


    /**
     * Returns the number of capturing groups in this matcher's pattern.
     */
    public int groupCount() {
        // Group 0 is the whole match. PathPatternMatcher relies on this when it checks the span of
        // group 0.
        return m_pattern.getExpression().getParenCount();
    }


    /**
     * Not supported; always throws {@link UnsupportedOperationException}.
     */
    public boolean lookingAt() {
        throw new UnsupportedOperationException();
    }


    /**
     * Matches the input sequence against the pattern.
     */
    public boolean matches() {
        // Every call runs the pattern's RE again on the stored input. Its result replaces the
        // group data that group(), start() and end() read.
        return m_pattern.getExpression().match(m_input);
    }


    /**
     * Returns the pattern that is interpreted by this matcher.
     */
    public Pattern pattern() {
        return m_pattern;
    }


    /**
     * Not supported; always throws {@link UnsupportedOperationException}.
     */
    public String replaceAll(String replacement) {
        throw new UnsupportedOperationException();
    }


    /**
     * Not supported; always throws {@link UnsupportedOperationException}.
     */
    public void reset() {
        throw new UnsupportedOperationException();
    }


    /**
     * Not supported; always throws {@link UnsupportedOperationException}.
     */
    public void reset(CharSequence input) {
        throw new UnsupportedOperationException();
    }


    /**
     * Not supported; always throws {@link UnsupportedOperationException}.
     */
    public int start() {
        throw new UnsupportedOperationException();
    }


    /**
     * Returns the start index of the subsequence captured by the given group during the previous match operation.
     */
    public int start(int group) {
        // Reads the shared RE's group data, like end(int).
        return m_pattern.getExpression().getParenStart(group);
    }

}
