/*
 * Stand-in for the portal page toolkit's link (host runtime not in this commit): writes plain HTML.
 */
package com.torberel.htmlb;

public class Link extends Component {
  private final String id;
  private final String text;
  private String reference;
  private String target;

  public Link(String id, String text) {
    this.id = id;
    this.text = text;
  }

  public void setReference(String reference) {
    this.reference = reference;
  }

  public void setTarget(String target) {
    this.target = target;
  }

  public void render(StringBuffer out) {
    out.append("<a id=\"").append(encode(id)).append('"');
    if (reference != null) {
      out.append(" href=\"").append(encode(reference)).append('"');
    }
    if (target != null) {
      out.append(" target=\"").append(encode(target)).append('"');
    }
    out.append('>').append(encode(text)).append("</a>");
  }
}
