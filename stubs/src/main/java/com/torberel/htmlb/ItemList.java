/*
 * Stand-in for the portal page toolkit's item list (host runtime not in this commit): writes plain HTML.
 */
package com.torberel.htmlb;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ItemList extends Component {
  private final List items = new ArrayList();

  public void addComponent(Component item) {
    items.add(item);
  }

  public void render(StringBuffer out) {
    out.append("<ul>");
    for (Iterator it = items.iterator(); it.hasNext();) {
      out.append("<li>");
      ((Component) it.next()).render(out);
      out.append("</li>");
    }
    out.append("</ul>");
  }
}
