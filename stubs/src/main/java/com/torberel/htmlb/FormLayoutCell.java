/*
 * Stand-in for the portal page toolkit's layout cell (host runtime not in this commit): writes plain HTML.
 */
package com.torberel.htmlb;

public class FormLayoutCell extends Component {
  private Component content;
  private String paddingBottom;

  void setContent(Component content) {
    this.content = content;
  }

  /** The space below the content, in pixels. */
  public void setPaddingBottom(String paddingBottom) {
    this.paddingBottom = paddingBottom;
  }

  public void render(StringBuffer out) {
    out.append("<td");
    if (paddingBottom != null) {
      out.append(" style=\"padding-bottom:").append(encode(paddingBottom)).append("px\"");
    }
    out.append('>');
    if (content != null) {
      content.render(out);
    }
    out.append("</td>");
  }
}
