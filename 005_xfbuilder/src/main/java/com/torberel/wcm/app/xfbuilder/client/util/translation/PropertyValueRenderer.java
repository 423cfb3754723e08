package com.torberel.wcm.app.xfbuilder.client.util.translation;

import com.torberel.wcm.app.xfbuilder.client.form.item.property.Property;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

/**
 * Renders the text value and the translate columns of the translation table: the text column
 * shows the property's value, the translate column the chosen option. Rows whose text will not be
 * translated are shown greyed out.
 */
public class PropertyValueRenderer extends DefaultTableCellRenderer {

  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
      boolean hasFocus, int row, int column) {
    super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    if (value instanceof Property) {
      Property p = (Property) value;
      if (table.convertColumnIndexToModel(column) == 3) {
        setText(p.getValueOption() != null ? p.getValueOption().toString() : p.getStringValue());
      }
      else {
        setText(p.getStringValue());
      }
    }
    TableModel model = table.getModel();
    if (!isSelected) {
      setForeground(table.getForeground());
      if (model instanceof TranslationTableModel
          && Boolean.FALSE.equals(((TranslationTableModel) model).getTranslationStatus(table.convertRowIndexToModel(row)))) {
        setForeground(Color.gray);
      }
    }
    return this;
  }
}
