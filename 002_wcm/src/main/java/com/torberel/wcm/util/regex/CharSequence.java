/*
 * Minimal string-like contract; Matcher.reset passes it on via toString.
 */
package com.torberel.wcm.util.regex;

public interface CharSequence {

  String toString();


  char charAt(int pos);

  int length();

  CharSequence subSequence(int beginIndex, int endIndex);
}
