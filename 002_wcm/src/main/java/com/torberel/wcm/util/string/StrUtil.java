package com.torberel.wcm.util.string;

import com.torberel.wcm.util.uri.URICodec;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Utility class for string operations.<BR>
 */
public class StrUtil {

  /**
   * Shared by encodeStrings and decodeStrings. Both must see the same value, or encoded strings no
   * longer split back into their elements.
   */
  private static char DELIMITER = '|';

  /**
   * Extract the components of the given string by splitting the given string on
   * all <CODE>separator</CODE> chars and add all string components top a
   * <CODE>Set</CODE>.
   * <P>
   * The result of extractStringComponents(String, int) is put into a
   * <CODE>Set</CODE> and returned.
   * <P>
   * @param aString (String) <CODE>String</CODE>.
   * @param separator the separator to use.
   * @param doTrim if true, all String components are loaded to the Set using
   *            trim().
   * @return <CODE>Set</CODE>.
   */
  public static Set extractStringComponentsToSet(String aString, int separator, boolean doTrim) {
    // Duplicate components collapse and their order is lost: "a|b|a" gives a set of two.
    List stringComp = extractStringComponents(aString, separator, doTrim);

    HashSet stringSet = new HashSet(stringComp.size());
    for (Iterator it = stringComp.iterator(); it.hasNext();) {
      stringSet.add(it.next());
    }
    return stringSet;
  }

  /**
   * Extract the components of the given string by splitting the given string on
   * all <CODE>separator</CODE> chars and add all string components to a
   * <CODE>String[]</CODE>.
   * <P>
   * The result of extractStringComponents(String, int) is put into a
   * <CODE>String[]</CODE> and returned.
   * <P>
   * @param aString (String) <CODE>String</CODE>.
   * @param separator the separator to use.
   * @param doTrim if true, all String components are loaded to the Array using
   *            trim().
   * @return <CODE>String[]</CODE>.
   */
  public static String[] extractStringComponentsToArray(String aString, int separator, boolean doTrim) {
    // Keeps the order of the components.
    List stringComp = extractStringComponents(aString, separator, doTrim);

    String[] stringArray = new String[stringComp.size()];
    Iterator it = stringComp.iterator();
    for (int i = 0; it.hasNext(); i++) {
      stringArray[i] = (String) it.next();
    }
    return stringArray;
  }

  /**
   * Extract the components of the given string by splitting on all
   * <CODE>separator</CODE> chars. If doTrim is true all components are
   * trimmed (white chars are removed at the start and at the end). A
   * <CODE>List><CODE> is returned to allow accessing all components by index. 
   * <P>For example "facts   and | figures" becomes {"facts   and", "figures"}
   * @param aString (String) <CODE>String</CODE>
   * @param separator the separator described by a char value, eg. ':'.
   * @param doTrim if true, all String components are trimmed (remove whitespces).
   * @throws <CODE>NullPointerException</CODE> if aString is null
   * @return <CODE>List</CODE>.
   */
  public static LinkedList extractStringComponents(String aString, int separator, boolean doTrim) {
    if (aString == null) {
      throw new NullPointerException();
    }
    // Only one separator is stripped at each end, and empty middle components are kept. "|a||b|"
    // gives {"a", "", "b"}, and "||a" gives {"", "a"}.
    LinkedList stringComp = new LinkedList();
    // eliminate separators at the beginning
    if (aString.length() > 0 && aString.charAt(0) == separator) {
      aString = aString.substring(1);
    }
    // eliminate separators at the end
    if (aString.length() > 0 && aString.charAt(aString.length() - 1) == separator) {
      aString = aString.substring(0, aString.length() - 1);
    }
    if (aString.length() > 0) {
      for (;;) {
        int aStringComma = aString.indexOf(separator); // check for separator
        if (aStringComma >= 0) {
          stringComp.add(doTrim ? aString.substring(0, aStringComma).trim() : aString.substring(0, aStringComma)); // add first string component
          // eliminate first string component
          if (aStringComma + 1 < aString.length()) {
            aString = aString.substring(aStringComma + 1); // eliminate first string component
          } else {
            // Reached when the text ended in two separators. "a||" became "a|" above, so only
            // {"a"} is returned, with no trailing empty component.
            aString = ""; // protection against illegal string
          }
        } else {
          break;
        }
      }
      // An empty tail is dropped, but with doTrim a blank tail is kept as "": "a| " gives {"a",
      // ""}.
      if (aString.length() > 0) {
        stringComp.add(doTrim ? aString.trim() : aString); // add last string component
      }
    }
    return stringComp;
  }

  /**
   * Extracts all components of the input <CODE>String</CODE> by splitting it on
   * all separator chars given by <CODE>separators</CODE> and adds all resulted
   * string components in a <CODE>Set</CODE>.<br>
   * The result of extractStringComponents(String, String) is put into a
   * <CODE>Set</CODE> and returned.
   * <P>
   * @param aString input <CODE>String</CODE> which is to be splitted over its separators.
   * @param separators <CODE>String</CODE> containing separator characters.
   * @param doTrim if <B>true</B> all extracted string components are added in
   *            the Set using trim().
   * @return <CODE>Set</CODE> containing the extracted components.
   */

  public static Set extractStringComponentsToSet(String aString, String separators, boolean doTrim) {
    List stringComp = extractStringComponents(aString, separators, doTrim);
    HashSet stringSet = new HashSet(stringComp.size());
    for (Iterator it = stringComp.iterator(); it.hasNext();) {
      stringSet.add(it.next());
    }
    return stringSet;
  }

  /**
   * Extracts all components of the input <CODE>String</CODE> by splitting it on
   * all separator chars given by <CODE>separators</CODE> and adds all resulted
   * string components in a <CODE>String[]</CODE>.<br>
   * The result of extractStringComponents(String, String) is put into a
   * <CODE>String[]</CODE> and returned.
   * <P>
   * @param aString input <CODE>String</CODE> which is to be splitted over its separators.
   * @param separators <CODE>String</CODE> containing separator characters.
   * @param doTrim if <B>true</B> all extracted string components are added in the Array using trim().
   * @return <CODE>String[]</CODE> containing the extracted components.
   */
  public static String[] extractStringComponentsToArray(String aString, String separators, boolean doTrim) {
    List stringComp = extractStringComponents(aString, separators, doTrim);
    String[] stringArray = new String[stringComp.size()];
    Iterator it = stringComp.iterator();
    for (int i = 0; it.hasNext(); i++) {
      stringArray[i] = (String) it.next();
    }
    return stringArray;
  }

  /**
   * Extracts all components of the input <CODE>String</CODE> by splitting it on
   * all separator chars given by <CODE>separators</CODE> and adds all resulted
   * string components in a <CODE>List</CODE>.<br>
   * <P>The resulted list contains values without separators.
   * <P>
   * @param aString input <CODE>String</CODE> which is to be splitted over its separators.
   * @param separators <CODE>String</CODE> containing separator characters.
   * @param doTrim if <B>true</B> all extracted string components are added in the List using trim().
   * @throws NullPointerException if aString or separators is null.
   * @return <CODE>List</CODE> containing the extracted components.
   */
  public static LinkedList extractStringComponents(String aString, String separators, boolean doTrim) {

    if (aString == null || separators == null) { throw new NullPointerException(); }
    // we have both params
    LinkedList stringComp = new LinkedList();
    // remove separator at the beginning
    if (aString.length() > 0 && separators.indexOf(aString.charAt(0)) >= 0) {
      aString = aString.substring(1);
    }
    // remove separator at the end
    if (aString.length() > 0 && separators.indexOf(aString.charAt(aString.length() - 1)) >= 0) {
      aString = aString.substring(0, aString.length() - 1);
    }
    // Any single character of separators splits, and at most one of them has been stripped from
    // each end. With ",;" the text ";a,b;" gives {"a", "b"}, and ",,a" gives {"", "a"}.
    if (aString.length() > 0) {
      for (;;) {
        int aStringComma = -1;
        for (int i = 0; i < aString.length(); i++) {
          if (separators.indexOf(aString.charAt(i)) >= 0) { // check for one of the separators
            aStringComma = i;
            break;
          }
        }
        if (aStringComma < 0) break;
        // add first string component
        stringComp.add(doTrim ? aString.substring(0, aStringComma).trim() : aString.substring(0, aStringComma));
        // eliminate first string component
        if (aStringComma + 1 < aString.length()) {
          aString = aString.substring(aStringComma + 1); // eliminate first string component
        } else {
          aString = ""; // protection against illegal string
        }
      }
      if (aString.length() > 0) {
        stringComp.add(doTrim ? aString.trim() : aString); // add last string component
      }
    }
    return stringComp;
  }
  
  
  /**
   * Extracts substrings using separators from a string taking into account escape characters.
   * @param aString
   * @param separators
   * @param doTrim
   * @param escapeCharacter
   * @return array of substrings
   */
  public static String[] extractStringComponentsToArray(String aString, String separators, boolean doTrim, int escapeCharacter) {
    // Unlike the other splitters, no separator is stripped at the start: ",a" gives {"", "a"}. A
    // null aString throws NullPointerException at the length call.
    LinkedList stringComp = new LinkedList();
    String subStr = "";
    for (int i=0;i<aString.length();i++)
    {
      char c = aString.charAt(i);
      // The escape test comes first, so the next character is taken literally even if it is a
      // separator or another escape. With separator ',' and escape '\', the text a\,b,c gives
      // {"a,b", "c"}.
      if (c==escapeCharacter)
      {
        if (i+1>=aString.length())
        {
          // A lone escape at the very end is dropped.
          break; //too short at the end - forget about this
        }
        i++; //ok, take the next char as part of substr
        subStr+=aString.charAt(i);
        continue;
      }
      if (separators.indexOf(c)>=0)
      {
        // Empty components are kept, including one at the start.
        stringComp.add(doTrim ? subStr.trim() : subStr);
        subStr="";
        continue;
      }
      subStr+=c;
    }
    // A trailing empty component is not added: "a,b," gives {"a", "b"}, and "" gives an empty
    // array.
    if (subStr.length()>0)
    {
      stringComp.add(doTrim ? subStr.trim() : subStr);
    }
    
    
    String[] stringArray = new String[stringComp.size()];
    Iterator it = stringComp.iterator();
    for (int i = 0; it.hasNext(); i++) {
      stringArray[i] = (String) it.next();
    }
    return stringArray;
  }  

  /**
   * overloaded
   */
  public static String[] extractStringComponentsToArray(String aString, int separator, boolean doTrim, int escapeCharacter) {
    return extractStringComponentsToArray(aString, "" + (char) separator, doTrim, escapeCharacter);
  }
  


  /**
   * Replaces a substring.
   * @param text the stringt to be searched.
   * @param oldString string to be replace.
   * @param newString the replacement string.
   * @param replaceAll if true replace all, else replace the first occurance.
   * @return <CODE>String</CODE> the resulting string after replacements, or null if
   *         text, oldString or newString is null or oldString is empty.
   */
  public static String replace(String text, String oldString, String newString, boolean replaceAll) {

    // Bad arguments give null rather than an exception. An empty oldString is refused because it
    // would match at the same position forever.
    if (text == null || oldString == null || oldString.length() == 0 || newString == null) { return null; }

    StringBuffer res = null;
    int pos = 0;
    int oldpos = 0;

    for (;;) {
      pos = text.indexOf(oldString, oldpos);
      if (pos < 0) break;
      if (res == null) res = new StringBuffer();
      res.append(text.substring(oldpos, pos));
      res.append(newString);
      // Scanning resumes after the replaced text, so matches never overlap and newString is never
      // rescanned. replace("aaa", "aa", "b", true) gives "ba".
      pos += oldString.length();
      oldpos = pos;
      if (replaceAll == false) break;
    }

    // oldString is non-empty, so oldpos stays 0 only when nothing matched, and the same text
    // instance is returned.
    if (oldpos == 0) return text;
    res.append(text.substring(oldpos));
    return new String(res);
  }

  /**
   * Encodes an array of Strings to a String.
   * Delimiter is "|".
   * @param array the String array to be encoded.
   * @return <CODE>String</CODE> the encoded String.
   */
  public static String encodeStrings(String[] array) {
    if (array == null) { return null; }
    StringBuffer b = new StringBuffer(100);
    for (int i = 0; i < array.length; i++) {
      // A null element is written as an empty component. The delimiter goes only between elements,
      // so an empty array and {null} both give "".
      b.append((array[i] == null) ? "" : URICodec.EncodePath(array[i]));
      if (i < array.length - 1) {
        b.append(DELIMITER);
      }
    }
    return b.toString();
  }

  /**
   * Decodes an String to a array of Strings.
   * Delimiter is "|".
   * @param encodeString the String to be decoded.
   * @return <CODE>String[]</CODE> the decoded String[].
   */
  public static String[] decodeStrings(String encodeString) {
    if (encodeString == null) { return null; }
    // An empty input gives a one-element array holding null, not an empty array.
    if ("".equals(encodeString)) { return new String[1]; }
    ArrayList list = new ArrayList();
    int pos = 0;
    int nextPos = 0;
    while (nextPos >= 0) {
      // Every DELIMITER splits, so an element comes back whole only if its encoded form holds
      // none. n delimiters give n + 1 elements, and a trailing delimiter gives a last element
      // decoded from "".
      nextPos = encodeString.indexOf(DELIMITER, nextPos);
      if (nextPos >= 0) {
        list.add(URICodec.Decode(encodeString.substring(pos, nextPos)));
        pos = ++nextPos;
      } else {
        list.add(URICodec.Decode(encodeString.substring(pos)));
      }
    }
    return (String[]) list.toArray(new String[1]);
  }

  /**
   * Tests if the string <code>str</code> matches the string 
   * pattern <code>patt</code>, which may contain '*' and '?' characters. 
   * <p>
   * The '*' and '?' characters have the same syntax as in '*nix shell. 
   * A '*' means zero or one or more characters, a '?' exactly one character. 
   * The string may not contain these characters; if it does, true is returned.
   * 
   * @param patt a pattern string, including pattern characters '*' and '?'
   * @param str the string, not containing pattern characters
   * @return true, if the strings matches the pattern, false otherwise
   */
  public static boolean match(String patt, String str, boolean ignoreCase) {
    if (patt == null && str == null) return true;
    if (patt == null || str == null) return false;
    if (patt.equals("*")) return true;
    // Because str holds neither wildcard past this point, the literal comparison below can never
    // consume a '*' or '?' of patt.
    if (str.indexOf('*') >= 0) return true;
    if (str.indexOf('?') >= 0) return true;
    if (ignoreCase) {
      // Locale.ENGLISH keeps case folding independent of the default locale, for example of the
      // Turkish dotted and dotless i.
      patt = patt.toUpperCase(Locale.ENGLISH);
      str = str.toUpperCase(Locale.ENGLISH);
    }
    // psave is the pattern index just after the most recent '*'. ssave is the str index where that
    // '*' currently stops. -1 means no '*' has been seen.
    int psave = -1;
    int ssave = -1;
    int pi = 0;
    int si = 0;
    int pl = patt.length();
    int sl = str.length();
    for (;;) {
      while (pi < pl && si < sl && patt.charAt(pi) == str.charAt(si)) {
        ++pi;
        ++si;
      }
      // A trailing '*' is consumed by the '*' branch with si already at the end, so "ab*" matches
      // "ab".
      if (pi >= pl && si >= sl) return true;
      if (si < sl && pi < pl && patt.charAt(pi) == '?') {
        ++pi;
        ++si;
        continue;
      }
      if (pi < pl && patt.charAt(pi) == '*') {
        ++pi;
        psave = pi;
        ssave = si;
        continue;
      }
      // backtrack: let the last '*' swallow one more character
      if (ssave != -1 && ssave < sl) {
        ++ssave;
        pi = psave;
        si = ssave;
        continue;
      }
      return false;
    }
  }
}
