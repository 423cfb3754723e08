package com.torberel.wcm.app.xfbuilder.util.xml;

/**
 * Makes a string fit to stand as XML text or as a quoted attribute value: the characters
 * &amp;, &lt;, &gt;, " and ' become entity references. An entity or character reference already
 * in the string (such as the "&amp;lt;" the generator's controls write into XSL tests) stays as it
 * is, so a value is not escaped twice.
 */
public class XMLStringNormalizer {

  /**
   * Returns the string with the markup characters replaced; null gives an empty string.
   */
  public String normalize(String s) {
    if (s == null) {
      return "";
    }
    StringBuffer sb = new StringBuffer(s.length() + 16);
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&':
          sb.append(isReference(s, i) ? "&" : "&amp;");
          break;
        case '<':
          sb.append("&lt;");
          break;
        case '>':
          sb.append("&gt;");
          break;
        case '"':
          sb.append("&quot;");
          break;
        case '\'':
          sb.append("&apos;");
          break;
        default:
          sb.append(c);
      }
    }
    return sb.toString();
  }

  /** True if a reference (&name; &#nn; &#xhh;) starts at index i. */
  private static boolean isReference(String s, int i) {
    int end = s.indexOf(';', i);
    return end > i + 1 && s.substring(i + 1, end).matches("[A-Za-z_][A-Za-z0-9._-]*|#[0-9]+|#x[0-9A-Fa-f]+");
  }
}
