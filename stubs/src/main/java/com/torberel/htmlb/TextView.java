/*
 * Stand-in for the portal page toolkit's text view (host runtime not in this commit): writes plain HTML.
 */
package com.torberel.htmlb;

import com.torberel.htmlb.enums.TextViewDesign;

public class TextView extends Component {
  private final String text;
  private boolean encode = true;
  private TextViewDesign design = TextViewDesign.STANDARD;

  public TextView(String text) {
    this.text = text;
  }

  /** With false the text is written as HTML, unescaped. */
  public void setEncode(boolean encode) {
    this.encode = encode;
  }

  public void setDesignExt(TextViewDesign design) {
    this.design = design;
  }

  public void render(StringBuffer out) {
    out.append('<').append(design.getTag()).append('>');
    out.append(encode ? encode(text) : text);
    out.append("</").append(design.getTag()).append('>');
  }
}
