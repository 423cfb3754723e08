/*
 * Cell renderer that lets the default renderer set colours, font and focus border, then replaces
 * the text with the form item's display name.
 */
package com.torberel.wcm.app.xfbuilder.client.util.translation;

import com.torberel.wcm.app.xfbuilder.client.form.item.FormItem;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders the control column of the translation table with the control's display name.
 */
public class FormItemRenderer extends DefaultTableCellRenderer {

  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
      boolean hasFocus, int row, int column) {
    super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    // Any value that is not a FormItem keeps the text the superclass gave it.
    if (value instanceof FormItem) {
      setText(((FormItem) value).getDisplayName());
    }
    return this;
  }
}
