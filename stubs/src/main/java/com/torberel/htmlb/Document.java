/*
 * Stand-in for the portal page toolkit's page document (host runtime not in this commit): writes plain HTML.
 */
package com.torberel.htmlb;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Document extends Component {
  private final String title;
  private final List parts = new ArrayList();

  public Document(String title) {
    this.title = title;
  }

  public String getTitle() {
    return title;
  }

  public void addComponent(Component component) {
    parts.add(component);
  }

  /** Text put into the page as it is (scripts, markup). */
  public void addRawText(String text) {
    parts.add(text);
  }

  public void render(StringBuffer out) {
    out.append("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>").append(encode(title)).append("</title></head>\n<body>\n");
    for (Iterator it = parts.iterator(); it.hasNext();) {
      Object part = it.next();
      if (part instanceof Component) {
        ((Component) part).render(out);
      } else {
        out.append(part);
      }
      out.append('\n');
    }
    out.append("</body></html>\n");
  }
}
