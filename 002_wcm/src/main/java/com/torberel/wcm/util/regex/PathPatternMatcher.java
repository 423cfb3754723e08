package com.torberel.wcm.util.regex;

import com.sap.tc.logging.Location;
import com.torberel.wcm.util.logging.LoggingFormatter;

/*
All expressions like ant JAR files are matched on / as separator between path
components. Wildcards are translated into regular expressions.
All expressions split into their atoms are connected by "|"'s.
All expressions with only one trailing wildcard are optimised to
a simple prefix-match mode.
All expressions taken together are put into an enclosing brackets.
*/
public class PathPatternMatcher {
  private static Location log = Location.getLocation(PathPatternMatcher.class);
	// patterns for wildcards to be replaced by regular expressions
	private static final String questionMarkReplacement		     = "[^\\t/]"; // ? stands for single character not tab, separator and path-separator
	/**
	 * Single-character wildcards and * never cross '/' or a tab; only the ** forms do.
	 */
	private static final String singleAsteriskReplacement		   = "([^\\t/])*"; // * stands for any number of characters and not seperator
	private static final String doubleAsteriskReplacement		   = "([^\\t/])*([/]([^\\t/])*)*"; // ** stands for any number of characters including separators
	private static final String doubleAsteriskSeparatorReplacement = "(([^\\t/])*[/])*"; // ** has separator after asterisks and maybe not preceded by words

  private String[] originalPattern;
  private String[] localPattern;
  private boolean hasWildcards;
  private boolean matchesAnyAbsPath;
  private String rePattern;
  private Pattern pattern;
  private boolean[] prefixMatchMode;
  private boolean   prefixOnlyMatchMode;
  private int[] prefixLen;
  private String[] prefix;






	/*
	 * Pattern syntax, from ANT
	 *
	 * ? stands for single character not tab, separator and path-separator
	 * * stands for any number of characters and not seperator
	 * ** stands for any number of characters
	 * ** used as prefix and followed by separator may be not preceded by
     characters.
	 */

	public PathPatternMatcher(String pattern) throws PatternSyntaxException {
    // The per-kind counts size the regex buffer and decide between prefix mode and regex matching.
    int singleAsteriskCount=0;
    int doubleAsteriskCount=0;
    int doubleAsteriskSeparatorCount=0;
    int questionMarkCount=0;

		// check input
		if (pattern == null) {
			throw new NullPointerException("no pattern given");
		}
    if (log.beInfo()) {
      log.infoT("PathPatternMatcher(187)", "pattern: "+pattern);
    }

    // init members
    originalPattern    = new String[1];
    localPattern       = new String[1];
    originalPattern[0] = pattern;
    prefixMatchMode    = new boolean[1];
    prefixLen          = new int[1];
    prefix             = new String[1];
    prefixOnlyMatchMode = true;
    if (pattern.endsWith("/")) {
      localPattern[0]=pattern+"**";
    }
    else {
      localPattern[0]=pattern;
    }
    matchesAnyAbsPath=localPattern[0].equals("/**");

    // count wildcards
    for (int j = 0; j < localPattern[0].length(); ) {
      if (localPattern[0].startsWith("**/", j)) {
        j += 3;
        doubleAsteriskSeparatorCount++;
      }
      else if (localPattern[0].startsWith("**", j)) {
        j += 2;
        doubleAsteriskCount++;
      }
      else {
        switch (localPattern[0].charAt(j)) {
          case '*':
            singleAsteriskCount++;
          break;
          case '?':
            questionMarkCount++;
          break;
        }
        j++;
      }
    }
    int wildcardCount=singleAsteriskCount+doubleAsteriskCount+doubleAsteriskSeparatorCount+questionMarkCount;

    // a single trailing wildcard is handled by prefix matching
    if (!matchesAnyAbsPath && wildcardCount==1) {
      int pl=localPattern[0].length();
      if (pl>1 && localPattern[0].startsWith("**",pl-2)) {
        prefixLen[0]=pl-2;
        prefix[0]=localPattern[0].substring(0,pl-2);
        prefixMatchMode[0]=true;
      }
      else if (localPattern[0].charAt(pl-1)=='?' || localPattern[0].charAt(pl-1)=='*') {
        prefixLen[0]=pl-1;
        prefix[0]=localPattern[0].substring(0,pl-1);
        prefixMatchMode[0]=true;
      }
    }
    prefixOnlyMatchMode=prefixMatchMode[0];

    // The regex is built only when prefix mode does not apply. A pattern without wildcards leaves
    // pattern null, so only exact equality can match it.
    if (!prefixMatchMode[0] && wildcardCount>0) {
      hasWildcards=true;
      StringBuffer sb=new StringBuffer(localPattern[0].length()
        +questionMarkCount*questionMarkReplacement.length()
        +singleAsteriskCount*singleAsteriskReplacement.length()
        +doubleAsteriskSeparatorCount*doubleAsteriskSeparatorReplacement.length()
        +doubleAsteriskCount*doubleAsteriskReplacement.length());
      sb.append('(');

      // build regex
      for (int j = 0; j < localPattern[0].length(); ) {
        if (localPattern[0].startsWith("**/", j)) {
          j += 3;
          sb.append(doubleAsteriskSeparatorReplacement);
        }
        else if (localPattern[0].startsWith("**", j)) {
          j += 2;
          sb.append(doubleAsteriskReplacement);
        }
        else {
          switch (localPattern[0].charAt(j)) {
            case '*':
              sb.append(singleAsteriskReplacement);
            break;
            case '?':
              sb.append(questionMarkReplacement);
            break;
            default:
              // Literal characters are escaped, so '.' or '(' in a path matches itself.
              appendQuoted(sb,localPattern[0].charAt(j));
          }
          j++;
        }
      }
      // build regex pattern
      rePattern = sb.append(')').toString();
      this.pattern = Pattern.compile(rePattern);
    }
	}

	/**
	 * All patterns are joined into one alternation ((p1)|(p2)...), so one regex run tests them
	 * all. Prefix mode is tracked per pattern.
	 */
	public PathPatternMatcher(String[] pattern) throws PatternSyntaxException {

		// check input
		if (pattern == null) {
			throw new NullPointerException("no pattern given");
		}
    int i;
    // i keeps the array length for the allocations below.
    if ((i=pattern.length)==0) {
			throw new IllegalArgumentException("length of pattern array is zero");
		}
    if (log.beInfo()) {
      StringBuffer b=new StringBuffer("pattern["+pattern.length+"]: ");
      b.append(" [0]: "+pattern[0]);
      for (i=1;i<pattern.length;i++) {
        b.append(", ["+i+"]: "+pattern[i]);
      }
      log.infoT("PathPatternMatcher(329)", b.toString());
    }

    // init members
    originalPattern = new String[i];
    localPattern    = new String[i];
    prefixMatchMode = new boolean[i];
    prefixLen       = new int[i];
    prefix          = new String[i];

		// build regex string
		StringBuffer sb=new StringBuffer(128*(i+1));
    int prefixMatchCount=0;


		for (i=0;i<pattern.length;i++) {
      if (pattern[i]==null) {
			  throw new NullPointerException("no pattern given");
		  }
      originalPattern[i]=pattern[i];
      if (pattern[i].endsWith("/")) {
        localPattern[i]=pattern[i]+"**";
      }
      else {
        localPattern[i]=pattern[i];
      }
      matchesAnyAbsPath=matchesAnyAbsPath || localPattern[i].equals("/**");

      boolean wildcardsFound=false;
		  // Only detects whether the pattern has any wildcard; the scan stops at the first one.
		  for (int j = 0; j < localPattern[i].length() && !wildcardsFound; j++) {
			  if (localPattern[i].startsWith("**", j)) {
          // wildcards found, is **
          wildcardsFound = true;
          j += 2;
        }
			  else {
				  // check each char
				  switch (localPattern[i].charAt(j)) {
					  // current char is '?'
					  case '?':
					  // current char is '*'
					  case '*':
              wildcardsFound = true;
            break;
				  }
        }
      }
      if (wildcardsFound) {
        if (!hasWildcards) {

          hasWildcards=true;
        }

				// The first alternative also opens the outer group, which is closed once all
				// patterns are appended.
				sb.append(sb.length()==0?"((":"|(");

				// build regex
        int wc1=0,wc2=0;
				for (int j = 0; j < localPattern[i].length(); ) {
					if (localPattern[i].startsWith("**/", j)) {
						// any number of leading path components
            j += 3;
						sb.append(doubleAsteriskSeparatorReplacement);
            wc1++;
          }
					else if (localPattern[i].startsWith("**", j)) {
						j += 2;
						// any number of characters including separators
						sb.append(doubleAsteriskReplacement);
            wc1++;
          }
					else {
						// check each char
						switch (localPattern[i].charAt(j)) {
							// current char is '?'
							case '?':
								sb.append(questionMarkReplacement);
                wc2++;
							break;
							// current char is '*'
							case '*':
								sb.append(singleAsteriskReplacement);
                wc2++;
							break;
							default:
								// add input char
                appendQuoted(sb,localPattern[i].charAt(j));
						}
						j++;
					}
				}
				sb.append(')');

        // wc1 counts ** forms and wc2 counts ? and *. Prefix mode needs exactly one wildcard, at
        // the end. The pattern stays in the alternation anyway, for when the regex is needed.
        if ((wc1+wc2)==1) {
          int pl=localPattern[i].length();
          if (wc1>0 && localPattern[i].startsWith("**",pl-2)) {
              prefixLen[i]=pl-2;
              prefix[i]=localPattern[i].substring(0,pl-2);
              prefixMatchMode[i]=true;
              prefixMatchCount++;
          }
          else if (localPattern[i].charAt(pl-1)=='?' || localPattern[i].charAt(pl-1)=='*') {
            prefixLen[i]=pl-1;
            prefix[i]=localPattern[i].substring(0,pl-1);
            prefixMatchMode[i]=true;
            prefixMatchCount++;
          }
        }
      }
    }
    // The regex is compiled only if some wildcard pattern is not prefix-only. With no wildcards at
    // all, sb is empty and pattern stays null.
    prefixOnlyMatchMode=prefixMatchCount==pattern.length;
		if (sb.length() > 0 && !prefixOnlyMatchMode) {
			// build regex pattern
			rePattern = sb.append(')').toString();
			this.pattern = Pattern.compile(rePattern);
		}
	}

	/**
	 * The needle must not be null. Equality with an original pattern is tested first, so a needle
	 * may match a pattern literally, wildcard characters included.
	 */
	public boolean matches(String needle) {
    if (log.beInfo()) {
      log.infoT("matches(481)", "needle: "+needle+"; "+this);
    }

    // fastest simple check
    for (int i=0;i<originalPattern.length;i++) {
      // shortcut to save performance
      if (originalPattern[i].equals(needle)) {
        return true;
      }
      if (prefixMatchMode[i]) {
        int pl=localPattern[i].length();
        int nl=needle.length();
        if (nl>=prefixLen[i] && needle.startsWith(prefix[i])) {
          // Trailing **: any continuation of the prefix matches, e.g. prefix "a/" accepts "a/b/c".
          if (pl-prefixLen[i]==2) {
            if (originalPattern.length==1) {
              // only one expression is tested
              return needle.startsWith(prefix[i]);
            }
            else if (needle.startsWith(prefix[i])) {
              return true;
            }
          }
          else if (localPattern[i].charAt(pl-1)=='*') {
            if (originalPattern.length==1) {
              // only one expression is tested
              return needle.indexOf('/',prefixLen[i])==-1;
            }
            else if (needle.indexOf('/',prefixLen[i])==-1) {
              return true;
            }
          }
          else {
            // Trailing ?: the needle must be exactly one character longer than the prefix, and that
            // character is neither '/' nor a tab. With several patterns, a mismatch moves on to the
            // next pattern.
            boolean single=nl==pl && needle.charAt(pl-1)!='/' && needle.charAt(pl-1)!='\t';
            if (originalPattern.length==1 || single) {
              return single;
            }
          }
        }
        else if (originalPattern.length==1) {
          return false;
        }
      }
    }
    // No wildcards anywhere, so only the equality test above could have matched.
    if (!hasWildcards) {
      return false;
    }
    // match on all ABSOLUTE pathes
		if (matchesAnyAbsPath && needle.length()>0 && needle.charAt(0)=='/')
      return true;

    // shortcut
    if (prefixOnlyMatchMode)
      return false;


		// use regex
    try {
      // The shared Pattern is locked while a matcher is created and run. It is non-null here
      // because hasWildcards is true and prefixOnlyMatchMode is false.
      synchronized (this.pattern) {
        Matcher matcher = this.pattern.matcher(needle);
        return matcher.matches_JDK();
      }
    }
    catch (RuntimeException re) {
      log.errorT("matches(566)", "needle: "+needle+"; "+this+" - "+LoggingFormatter.extractCallstack(re));
      throw re;
    }
	}

  public String toString() {

    String op=originalPattern[0];
    for (int i=1;i<originalPattern.length;i++) {
      op+=","+originalPattern[i];
    }
    // rePattern is null when no regex was built.
    return "input pattern["+originalPattern.length+"]: "+op
      +", regexp: "+rePattern;
  }


  /**
   * Escapes regex metacharacters with a backslash. '/' and all other characters are appended
   * unchanged.
   */
  private static void appendQuoted(StringBuffer sb, char c) {
    switch (c) {
      case '.':
      case '|':
      case '*':
      case '[':
      case ']':
      case '(':
      case ')':
      case '+':
      case '?':
      case '^':
      case '$':
      case '{':
      case '}':
      case '\\':
        sb.append('\\');
        break;
    }
    sb.append(c);
  }
}
