/*
 * Creates a button with a caption and a link description, inserts it into the current form and
 * refreshes the TranslationPanel found in the info pane, all on the event thread. It then scans
 * the panel's table model for rows whose first column holds the button, switches the translate
 * flag of the first such row through the model, and reads back the button property, the row status
 * and the rendered text column. Values are gathered in an array inside the Runnable and asserted
 * after it returns.
 */
package com.torberel.wcm.app.xfbuilder.client.util.translation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.torberel.wcm.app.xfbuilder.client.ClientStart;
import com.torberel.wcm.app.xfbuilder.client.EditorManager;
import com.torberel.wcm.app.xfbuilder.client.form.FormManager;
import com.torberel.wcm.app.xfbuilder.client.form.item.FormItem;
import com.torberel.wcm.app.xfbuilder.client.form.item.property.Property;

import java.util.Arrays;
import java.util.Vector;

import javax.swing.JTable;

import org.junit.Test;

/** The translations table lists the texts of the project's forms and sets their flags. */
public class TranslationTest {

  @Test
  public void listsAndFlagsTexts() throws Exception {
    final EditorManager em = ClientStart.start();
    // Six slots: first matching row, its status before, translate_caption after, status after,
    // rendered text, and the number of matching rows.
    final Object[] out = new Object[6];
    ClientStart.onEdt(new Runnable() { public void run() {
      em.setUnchanged();
      em.newProject();
      FormManager fm = em.getEditorModel().getFormManager();
      // a button: its caption and its tooltip are both listed
      FormItem button = em.getFormItemFactory().createFormItem(em, "XFButton");
      button.createDefaultChildren();
      button.setProperty("caption", "Hello", false);
      button.setProperty("linkdesc", "Sends the form", false);
      fm.insertItems(fm.getFormModel(), fm.getFormModel().getRootGroup(), new Vector(Arrays.asList(new Object[] {button})), true);
      TranslationPanel panel = (TranslationPanel) ClientStart.findComponent(fm.getInfoPane(), TranslationPanel.class);
      panel.update();
      JTable table = (JTable) ClientStart.findComponent(panel, JTable.class);
      TranslationTableModel model = (TranslationTableModel) table.getModel();
      int row = -1;
      int rows = 0;
      for (int r = 0; r < model.getRowCount(); r++) {
        // The first column holds the form item itself, compared by identity; row keeps the first
        // match and rows counts all of them, 2 here for caption and link description.
        if (model.getValueAt(r, 0) == button && row < 0) row = r;
        if (model.getValueAt(r, 0) == button) rows++;
      }
      out[0] = new Integer(row);
      out[5] = new Integer(rows);
      out[1] = model.getTranslationStatus(row);
      Property tr = (Property) model.getValueAt(row, 3);
      // Column 3 holds a Property, so the value set is its option whose value is false, not a
      // plain string; the model passes it on to the button's translate_caption property.
      model.setValueAt(tr.getOptionWithValue("false"), row, 3);
      out[2] = button.getProperty("translate_caption").getStringValue();
      out[3] = model.getTranslationStatus(row);
      // the renderers show the control and the text
      out[4] = ((javax.swing.JLabel) table.prepareRenderer(table.getCellRenderer(row, 2), row, 2)).getText();
    }});
    assertTrue(((Integer) out[0]).intValue() >= 0);
    assertEquals(Boolean.TRUE, out[1]);
    assertEquals("false", out[2]);
    assertEquals(Boolean.FALSE, out[3]);
    assertEquals("Hello", out[4]);
    assertEquals(new Integer(2), out[5]);
  }
}
