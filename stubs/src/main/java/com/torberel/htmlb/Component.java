/*
 * Stand-in for the portal page toolkit's component base (host runtime not in this commit): writes plain HTML.
 */
package com.torberel.htmlb;

public abstract class Component {
  /** Appends the HTML of the component. */
  public abstract void render(StringBuffer out);

  /** Text with the HTML special characters escaped. */
  protected static String encode(String text) {
    if (text == null) {
      return "";
    }
    StringBuffer b = new StringBuffer();
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '&': b.append("&amp;"); break;
        case '<': b.append("&lt;"); break;
        case '>': b.append("&gt;"); break;
        case '"': b.append("&quot;"); break;
        default: b.append(c);
      }
    }
    return b.toString();
  }
}
