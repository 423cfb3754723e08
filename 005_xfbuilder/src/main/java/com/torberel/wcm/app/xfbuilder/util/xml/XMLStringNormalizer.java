package com.torberel.wcm.app.xfbuilder.util.xml;

/**
 * Makes a string fit to stand as XML text or as a quoted attribute value: the characters
 * &amp;, &lt;, &gt;, " and ' become entity references.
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
          sb.append("&amp;");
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
}
