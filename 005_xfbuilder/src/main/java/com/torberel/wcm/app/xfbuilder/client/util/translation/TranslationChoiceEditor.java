package com.torberel.wcm.app.xfbuilder.client.util.translation;

import com.torberel.wcm.app.xfbuilder.client.form.item.property.Property;

import java.awt.Component;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JTable;

/**
 * Edits the translate column of the translation table: a drop-down list of the translate
 * property's options. The edited value is the chosen Property.PropertyOption, which the table
 * model writes to the control.
 */
public class TranslationChoiceEditor extends DefaultCellEditor {

  private JComboBox combo;

  public TranslationChoiceEditor() {
    super(new JComboBox());
    combo = (JComboBox) getComponent();
    setClickCountToStart(1);
  }

  public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
      int row, int column) {
    Vector options = new Vector();
    Object selected = null;
    if (value instanceof Property) {
      Property p = (Property) value;
      if (p.getValueOptions() != null) {
        options.addAll(p.getValueOptions());
      }
      selected = p.getValueOption();
    }
    combo.setModel(new DefaultComboBoxModel(options));
    combo.setSelectedItem(selected);
    return combo;
  }

  public Object getCellEditorValue() {
    return combo.getSelectedItem();
  }
}
