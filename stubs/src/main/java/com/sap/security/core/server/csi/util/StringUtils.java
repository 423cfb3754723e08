/*
 * Stand-in for the portal's string utilities (outside code not in this commit), as far as the
 * XSL stylesheets the XML Forms Builder generates call them (extension namespace "stringutils").
 */
package com.sap.security.core.server.csi.util;

public final class StringUtils {
  private StringUtils() {
  }

  /** The text escaped for use inside a JavaScript string literal (quoted either way). */
  public static String escapeToJS(String text) {
    if (text == null) {
      return "";
    }
    StringBuffer b = new StringBuffer(text.length() + 16);
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '\\': b.append("\\\\"); break;
        case '\'': b.append("\\'"); break;
        case '"': b.append("\\\""); break;
        case '\n': b.append("\\n"); break;
        case '\r': b.append("\\r"); break;
        case '\t': b.append("\\t"); break;
        case '<': b.append("\\u003c"); break;
        case '>': b.append("\\u003e"); break;
        default: b.append(c);
      }
    }
    return b.toString();
  }
}
