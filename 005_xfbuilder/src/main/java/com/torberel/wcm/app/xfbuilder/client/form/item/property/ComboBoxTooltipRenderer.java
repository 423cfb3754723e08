package com.torberel.wcm.app.xfbuilder.client.form.item.property;

import java.awt.Component;

import javax.swing.JList;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

/**
 * Renders the entries of a property's drop-down list with their full text as tooltip, so entries
 * wider than the narrow property column can still be read.
 */
public class ComboBoxTooltipRenderer extends BasicComboBoxRenderer {

  public Component getListCellRendererComponent(JList list, Object value, int index,
      boolean isSelected, boolean cellHasFocus) {
    Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
    String text = value != null ? value.toString() : null;
    list.setToolTipText(text != null && text.length() > 0 ? text : null);
    return c;
  }
}
