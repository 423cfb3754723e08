package com.torberel.wcm.util.regex;

import com.sap.tc.logging.Location;
import com.sap.tc.logging.LogController;
import com.torberel.wcm.util.logging.LoggingFormatter;
import com.torberel.wcm.util.regex.re.RE;
import com.torberel.wcm.util.regex.re.RESyntaxException;

/**
 * A class that supports Ant-like pattern matching for paths, similar to the
 * functionality that regular expressions provide for arbitrary strings.
 */
public class PathPatternMatcher {
    
    private static Location log = Location.getLocation(PathPatternMatcher.class);

    /**
     * Matches one character that is neither a tab nor '/', so '?' never crosses a path segment.
     */
    private static final String questionMarkReplacement = "[^\\t/]";
    /**
     * A '*' matches zero or more characters within one segment.
     */
    private static final String singleAsteriskReplacement = "([^\\t/])*";
    /**
     * A trailing or inner "**" matches any number of segments joined by '/', including none.
     */
    private static final String doubleAsteriskReplacement = "([^\\t/])*([/]([^\\t/])*)*";
    private static final String doubleAsteriskSeparatorReplacement = "(([^\\t/])*[/])*";

    /**
     * These arrays run in parallel. Index i refers to the i-th given pattern in every one of them.
     */
    private String[] originalPattern;
    private String[] localPattern;
    private boolean hasWildcards;
    private boolean matchesAnyAbsPath;
    private String rePattern;
    private RE re;
    private boolean[] prefixMatchMode;
    private boolean prefixOnlyMatchMode;
    private int[] prefixLen;
    private String[] prefix;

    /**
     * Constructor initializes this {@link PathPatternMatcher} so we can run
     * matches against this pattern.
     *
     * @param pattern the pattern string to be used for matching
     *
     * @throws PatternSyntaxException if the specified pattern string is
     *                                syntactically malformed
     *
     * @see #matches
     */
    public PathPatternMatcher (String pattern)
        throws PatternSyntaxException
    {

        int asteriskC = 0;
        int doubleAsteriskC = 0;
        int doubleAsteriskSeparatorC = 0;
        int questionMarkC = 0;

        if (pattern == null) {
            throw new NullPointerException("no pattern given");
        }

        if (((LogController) log).beInfo()) {
            log.infoT("PathPatternMatcher(187)", "pattern: " + pattern);
        }

        this.originalPattern = new String[1];
        this.localPattern = new String[1];
        this.originalPattern[0] = pattern;
        this.prefixMatchMode = new boolean[1];
        this.prefixLen = new int[1];
        this.prefix = new String[1];
        this.prefixOnlyMatchMode = true;

        if (pattern.endsWith("/")) {
            this.localPattern[0] = pattern + "**";
        } else {
            this.localPattern[0] = pattern;
        }
        this.matchesAnyAbsPath = localPattern[0].equals("/**");

        // determine number of wildcards
        for (int i = 0; i < localPattern[0].length();) {

            // check for pattern "**/"
            if (localPattern[0].startsWith("**/", i)) {
                i += "**/".length();
                doubleAsteriskSeparatorC++;
                continue;
            }

            // check for pattern "**"
            if (localPattern[0].startsWith("**", i)) {
                i += 2;
                doubleAsteriskC++;
                continue;
            }

            switch (localPattern[0].charAt(i)) {
            case '*' :
                asteriskC++;
                break;

            case '?' :
                questionMarkC++;
                break;
            }

            i++;
        }

        int wildcards = asteriskC + doubleAsteriskC + doubleAsteriskSeparatorC +
            questionMarkC;

        // optimization potential for single wildcard: check whether the regex
        // matching contains possible certain portions that we're not interested
        // in (start of pattern, end of pattern)
        if (! matchesAnyAbsPath && wildcards == 1) {
            int pl = localPattern[0].length();

            // check for wildcards ending on '**'; those are handled by a
            // simple prefix match
            if (pl > 1 && localPattern[0].startsWith("**", pl - 2)) {
                this.prefixLen[0] = pl - 2;
                this.prefix[0] = localPattern[0].substring(0, pl - 2);
                this.prefixMatchMode[0] = true;
            }
            // check for wildcards ending on '?' or '*' - also for those we
            // provide a simple optimization
            else {
                switch (localPattern[0].charAt(pl - 1)) {
                case '?' :
                case '*' :
                    this.prefixLen[0] = pl - 1;
                    this.prefix[0] = localPattern[0].substring(0, pl - 1);
                    this.prefixMatchMode[0] = true;
                }
            }
        }
        // With a single pattern, the prefix shortcut alone decides the match, and no regex is
        // built.
        this.prefixOnlyMatchMode = this.prefixMatchMode[0];

        // A pattern without wildcards builds no regex, and re stays null. It then matches only by
        // exact equality.
        if (! this.prefixMatchMode[0] && wildcards > 0) {
            // match in regular expression mode

            this.hasWildcards = true;
    
            // now, we convert the path pattern into a normal regular expression;
            // we
            // also take into account that paths can also contain some of the
            // strange characters that are used within regular expressions
            StringBuffer sb = new StringBuffer(
                localPattern[0].length() +
                questionMarkC * questionMarkReplacement.length() +
                asteriskC * singleAsteriskReplacement.length() +
                doubleAsteriskSeparatorC *
                    doubleAsteriskSeparatorReplacement.length() +
                doubleAsteriskC * doubleAsteriskReplacement.length());
            // The outer group makes group 0 span the whole expression. matches() checks that group
            // 0 covers the entire path.
            sb.append('(');
    
            // now, we convert the path pattern into a normal regular expression
            for (int i = 0; i < localPattern[0].length();) {
    
                // check for pattern "**/"
                if (localPattern[0].startsWith("**/", i)) {
                    i += "**/".length();
                    sb.append(doubleAsteriskSeparatorReplacement);
                    continue;
                }
    
                // check for pattern "**"
                if (localPattern[0].startsWith("**", i)) {
                    i += "**".length();
                    sb.append(doubleAsteriskReplacement);
                    continue;
                }
    
                switch (localPattern[0].charAt(i)) {
                case '*' :
                    sb.append(singleAsteriskReplacement);
                    break;
    
                case '?' :
                    sb.append(questionMarkReplacement);
                    break;
    
                default :
                    // Any other character is escaped if it has regex meaning, so '.' or '(' in a
                    // path match literally.
                    appendQuoted(sb, localPattern[0].charAt(i));
                    break;
                }
    
                i++;
            }
    
            sb.append(')');
            this.rePattern = sb.toString();
    
            // check matcher engine to validate the regular expression
            try {
                this.re = new RE(this.rePattern, 4);
            } catch (RESyntaxException e) {
                // The message shows the generated regex, not the original path pattern.
                throw new PatternSyntaxException(
                    "failed to generate regex for \"" + rePattern + "\"");
            }
        }

    }


    /**
     * Constructor initializes this {@link PathPatternMatcher} so we can run
     * matches against this pattern.
     *
     * @param pattern the pattern string to be used for matching
     *
     * @throws PatternSyntaxException if the specified pattern string is
     *                                syntactically malformed
     *
     * @see #matches
     */
    public PathPatternMatcher (String[] pattern)
        throws PatternSyntaxException
    {

        int asteriskC;
        int doubleAsteriskC;
        int doubleAsteriskSeparatorC;
        int questionMarkC;
        int wildcards;

        if (pattern == null) {
            throw new NullPointerException("no pattern given");
        }

        int l;
        // An empty array is rejected, and every element must be non-null. A later null throws even
        // though earlier entries were already processed.
        if ((l = pattern.length) == 0) {
            throw new IllegalArgumentException("length of pattern array is " +
                "zero");
        }

        if (((LogController) log).beInfo()) {
            StringBuffer b =
                new StringBuffer("pattern[" + pattern.length + "]: ");
            b.append(" [0]: " + pattern[0]);

            for (int i = 1; i < pattern.length; i++) {
                b.append(", [" + i + "]: " + pattern[i]);
            }
            log.infoT("PathPatternMatcher(329)", b.toString());
        }

        this.originalPattern = new String[l];
        this.localPattern = new String[l];
        this.prefixMatchMode = new boolean[l];
        this.prefixLen = new int[l];
        this.prefix = new String[l];
        StringBuffer sb = new StringBuffer(128 * (l + 1));

        int prefixMatchCount = 0;

        immediate_pdc:
        for (int i = 0; i < pattern.length; i++) {
            if (pattern[i] == null) {
                throw new NullPointerException("no pattern given");
            }

            // create default: match exactly the pattern that was given
            this.originalPattern[i] = pattern[i];

            if (pattern[i].endsWith("/")) {
                this.localPattern[i] = pattern[i] + "**";
            } else {
                this.localPattern[i] = pattern[i];
            }

            this.matchesAnyAbsPath = this.matchesAnyAbsPath ||
                this.localPattern[i].equals("/**");

            // check whether there is any wildcard present at all
            boolean wildcardsFound = false;
            // This scan only decides whether a wildcard exists, and it stops at the first one
            // found.
            for (int j = 0;
                j < this.localPattern[i].length() && ! wildcardsFound; ) {
                if (this.localPattern[i].startsWith("**", j)) {
                    wildcardsFound = true;
                    j += "**".length();
                    continue;
                }
                switch (this.localPattern[i].charAt(j)) {
                case '*' :
                case '?' :
                    wildcardsFound = true;
                    break;
                }
                j++;
            }

            if (! wildcardsFound) {
                // Patterns without wildcards add nothing to the regex. They match only by exact
                // equality, and their prefixMatchMode stays false.
                continue immediate_pdc;
            }

            if (! this.hasWildcards) {
                this.hasWildcards = true;
            }

            // Each wildcard pattern becomes one alternative, for example
            // "^((/a/([^\t/])*)|(/b[^\t/]x))$". The final ")$" is appended only when a regex is
            // actually built.
            sb.append(sb.length() == 0 ? "^((" : "|(");

            asteriskC = 0;
            doubleAsteriskC = 0;
            doubleAsteriskSeparatorC = 0;
            questionMarkC = 0;

            // now, we convert the path pattern into a normal regular expression
            // in other
            // words,
            // we also take into account that paths can also contain some of the
            // strange
            // characters that are used within regular expressions
            for (int j = 0; j < this.localPattern[i].length();) {

                // check for pattern "**/"
                if (this.localPattern[i].startsWith("**/", j)) {
                    j += "**/".length();
                    sb.append(doubleAsteriskSeparatorReplacement);
                    doubleAsteriskSeparatorC++;
                    continue;
                }

                // check for pattern "**"
                if (this.localPattern[i].startsWith("**", j)) {
                    j += "**".length();
                    sb.append(doubleAsteriskReplacement);
                    doubleAsteriskC++;
                    continue;
                }

                switch (this.localPattern[i].charAt(j)) {
                case '*' :
                    sb.append(singleAsteriskReplacement);
                    asteriskC++;
                    break;

                case '?' :
                    sb.append(questionMarkReplacement);
                    questionMarkC++;
                    break;

                default :
                    appendQuoted(sb, this.localPattern[i].charAt(j));
                    break;
                }

                j++;
            }

            sb.append(')');

            // optimization potential for single wildcard: check whether the
            // regex matching contains possible certain portions that we're not
            // interested in (start of pattern, end of pattern)
            wildcards = asteriskC + questionMarkC + doubleAsteriskSeparatorC +
                doubleAsteriskC;
            if (wildcards == 1) {
                int pl = this.localPattern[i].length();

                // Unlike the single-pattern constructor, a pattern that takes the prefix shortcut
                // is still added to the regex. The regex is used when the shortcuts fail for other
                // patterns.
                if (doubleAsteriskC > 0 &&
                    this.localPattern[i].startsWith("**", pl - 2)) {
                    this.prefixLen[i] = pl - 2;
                    this.prefix[i] = this.localPattern[i].substring(0, pl - 2);
                    this.prefixMatchMode[i] = true;
                    prefixMatchCount++;
                } else {
                    switch (this.localPattern[i].charAt(pl - 1)) {
                    case '?' :
                    case '*' :
                        this.prefixLen[i] = pl - 1;
                        this.prefix[i] = this.localPattern[i].substring(0,
                            pl - 1);
                        this.prefixMatchMode[i] = true;
                        prefixMatchCount++;
                    }

                }
            }

        } // immediate_pdc

        // Counts are compared against all patterns, so a single wildcard-free pattern turns
        // prefix-only mode off.
        this.prefixOnlyMatchMode = (prefixMatchCount == pattern.length);

        // A regex is built only if some pattern has wildcards and at least one pattern is not
        // handled by a prefix shortcut.
        if ((sb.length()) > 0 && ! this.prefixOnlyMatchMode) {

            sb.append(")$");
            this.rePattern = sb.toString();

            // check matcher engine to validate the regular expression
            try {
                this.re = new RE(this.rePattern, 4);
            } catch (RESyntaxException e) {
                throw new PatternSyntaxException(
                    "failed to generate regex for \"" + rePattern + "\"");
            }

        }


    }


    /**
     * Evaluate the given path against the path pattern(s) of this matcher.
     *
     * @param needle the path to be matched
     *
     * @return <code>true</code> if the given String matches the path
     *         pattern, <code>false</code> else
     */
    public boolean matches (String needle) {

        if (((LogController) log).beInfo()) {
            log.infoT("matches(481)",
                "needle: " + needle + "; " + this.toString());
        }
        // First pass: exact equality, then the prefix shortcut. With one pattern, the shortcut's
        // answer is final. With several, only a hit returns, and a miss moves on to the next
        // pattern.
        for (int i = 0; i < this.originalPattern.length; i++) {

            // simple exact matching mode?
            if (this.originalPattern[i].equals(needle)) {
                return true;
            }

            if (this.prefixMatchMode[i]) {

                int pl = localPattern[i].length();
                int nl = needle.length();

                // check whether needle is long enough to contain prefix and
                // prefix
                // matches for initial part of needle
                if (nl >= this.prefixLen[i] &&
                    needle.startsWith(this.prefix[i])) {

                    // check whether there are only 2 characters following the
                    // prefix (i.e. '**'; in this case a string match is
                    // sufficient to see whether the needle matches the
                    // pattern)
                    if (pl - this.prefixLen[i] == 2) {
                        if (this.originalPattern.length == 1) {
                            return needle.startsWith(this.prefix[i]);
                        } else if (needle.startsWith(this.prefix[i])) {
                            return true;
                        }
                    }

                    // mimic the behaviour of the single-wildcard pattern (i.e.
                    // '?' and '*')
                    else {
                        switch (localPattern[i].charAt(pl - 1)) {
                        case '*' :
                            if (this.originalPattern.length == 1) {
                                return
                                    needle.indexOf('/', this.prefixLen[i]) == -1;
                            } else if (
                                needle.indexOf('/', this.prefixLen[i]) == -1) {
                                return true;
                            }
                            break;

                        // With a '?' suffix, the length is compared after the prefix. "/a/?"
                        // accepts a 4-character path starting with "/a/" that does not end in
                        // '/' or a tab.
                        default :

                            // check whether needle length matches pattern
                            // length
                            boolean qmOk = nl == pl &&
                                needle.charAt(pl - 1) != '/' &&
                                needle.charAt(pl - 1) != '\t';
                            if (this.originalPattern.length == 1 ||
                                qmOk) {

                                // return whether needle length equals pattern
                                // length and the last character is no '/' or tab
                                return qmOk;
                            }
                        }
                    }
                }

                // needle does not match the pattern's prefix and therefore does
                // not match the pattern
                else if (this.originalPattern.length == 1) {
                    // A single pattern whose prefix does not match cannot match by any other
                    // route.
                    return false;
                }
            }

        }

        // matching shortcuts failed; do it the hard way

        if (! this.hasWildcards) {
            // Without wildcards, only the exact comparisons above could have matched.
            return false;
        }

        // handle special case here instead of doing a regular expressions match
        if (matchesAnyAbsPath &&
            (needle.length()) > 0 && needle.charAt(0) == '/') {
            return true;
        }

        // In prefix-only mode no regex exists (re is null), and all patterns were already tried.
        if (this.prefixOnlyMatchMode) {
            return false;
        }

        try {
            // The lock covers both the match and the group-0 reads that follow it on the same RE
            // object.
            synchronized (re) {
                if (re.match(needle)) {
                    // A hit only counts if it covers the whole path. A match on part of the path
                    // is rejected.
                    if (re.getParenStart(0) == 0 &&
                        re.getParenLength(0) == needle.length()) {
                        return true;
                    }
                }
                {
                    return false;
                }
            }
        } catch (RuntimeException e) {
            log.errorT("matches(566)", "needle: " + needle + "; " + this.toString() +
                " - " + LoggingFormatter.extractCallstack(e));
            // The failure is logged with the pattern and the path, then rethrown unchanged.
            throw e;
        }

    }


    /**
     * Lists every original pattern. The regexp part reads null when no regex was built.
     */
    public String toString () {
        String op = this.originalPattern[0];
        for (int i = 1; i < this.originalPattern.length; i++) {
            op += "," + this.originalPattern[i];
        }
        return "input pattern[" + this.originalPattern.length + "]: " + op +
            ", regexp: " + this.rePattern;
    }


    /**
     * Append the given character to the StringBuffer, with escaping
     * the character if it is a special character ('$', '(', ')', '*',
     * '+', '.', '[', ']', '?', '\', '^', '{', '}', '|').
     *
     * @param sb The StringBuffer
     * @param ch The character
     */
    private static void appendQuoted (StringBuffer sb, char ch) {

        // The constructors handle '*' and '?' before calling this, so those two are escaped only
        // for callers that pass them directly.
        switch (ch) {
        case '$' :
        case '(' :
        case ')' :
        case '*' :
        case '+' :
        case '.' :
        case '[' :
        case ']' :
        case '?' :
        case '\\' :
        case '^' :
        case '{' :
        case '|' :
        case '}' :
            sb.append('\\');
            break;

        default :
            break;
        }

        sb.append(ch);

    }

}
