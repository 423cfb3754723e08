/*
 * Stand-in for the portal page toolkit's layouts' base (a table of cells) (host runtime not in this commit): writes plain HTML.
 */
package com.torberel.htmlb;

import java.util.Map;
import java.util.TreeMap;

abstract class Layout extends Component {
  /** row to (column to component). */
  final Map rows = new TreeMap();
  int cellPadding;

  FormLayoutCell cell(int row, int column) {
    Map cells = (Map) rows.get(Integer.valueOf(row));
    if (cells == null) {
      cells = new TreeMap();
      rows.put(Integer.valueOf(row), cells);
    }
    FormLayoutCell cell = (FormLayoutCell) cells.get(Integer.valueOf(column));
    if (cell == null) {
      cell = new FormLayoutCell();
      cells.put(Integer.valueOf(column), cell);
    }
    return cell;
  }

  public void render(StringBuffer out) {
    out.append("<table cellpadding=\"").append(cellPadding).append("\" cellspacing=\"0\" border=\"0\">");
    for (java.util.Iterator r = rows.values().iterator(); r.hasNext();) {
      out.append("<tr>");
      for (java.util.Iterator c = ((Map) r.next()).values().iterator(); c.hasNext();) {
        ((FormLayoutCell) c.next()).render(out);
      }
      out.append("</tr>");
    }
    out.append("</table>");
  }
}
