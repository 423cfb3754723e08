/*
 * Cell renderer that keeps the default renderer's colours and focus border but shows a property's
 * display name instead of its toString text.
 */
package com.torberel.wcm.app.xfbuilder.client.util.translation;

import com.torberel.wcm.app.xfbuilder.client.form.item.property.Property;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders the property column of the translation table with the property's display name.
 */
public class PropertyKeyRenderer extends DefaultTableCellRenderer {

  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
      boolean hasFocus, int row, int column) {
    super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    // Any value that is not a Property keeps the text the superclass set.
    if (value instanceof Property) {
      setText(((Property) value).getDisplayName());
    }
    return this;
  }
}
