/*
 * Shows a four-column table with every translatable, visible and non-empty property of each form's
 * items, and keeps the table's selection and the form selection in step. init loads
 * skip-translation patterns from the server, passes them to the table model, builds the table,
 * fills it by walking each form's item tree, and registers for form selection changes. It must run
 * before clear or update, which use the table and model it creates. An UPDATE event from the model
 * marks the owning form as changed. One shared listener handles selection in both directions and
 * uses a flag so that neither direction re-triggers the other.
 */
package com.torberel.wcm.app.xfbuilder.client.util.translation;

import com.torberel.wcm.app.xfbuilder.client.EditorManager;
import com.torberel.wcm.app.xfbuilder.client.event.FormItemSelectionEvent;
import com.torberel.wcm.app.xfbuilder.client.event.FormItemSelectionListener;
import com.torberel.wcm.app.xfbuilder.client.form.FormModel;
import com.torberel.wcm.app.xfbuilder.client.form.FormView;
import com.torberel.wcm.app.xfbuilder.client.form.item.FormItem;
import com.torberel.wcm.app.xfbuilder.util.soap.Message;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TranslationPanel extends JPanel {
  /**
   * Column widths in pixels, indexed like the table columns (item, property, text value,
   * translation); init applies entries 0 to 3, so each array needs four entries.
   */
  private static final int[] MIN_WIDTH = { 50, 50, 50, 40 };
  private static final int[] PREFERRED_WIDTH = { 120, 160, 160, 60 };

  private JTable table;
  private EditorManager editorManager;
  private TranslationTableModel tableModel;
  private SelectionChangeListener selectionChangeListener;
  /**
   * A set, so duplicate patterns from the server collapse to one before they are copied into the
   * model's array.
   */
  private Set ignorePatterns;

  public TranslationPanel(EditorManager editorManager) {
    this.editorManager = editorManager;
  }

  public void init() {

	selectionChangeListener = new SelectionChangeListener();
	ignorePatterns = new HashSet();
    // The patterns must be loaded before the array is handed to the model, because the model fixes
    // each row's state when the row is added during update.
    loadPatterns();
    tableModel = new TranslationTableModel(editorManager.getXFormsBuilder(), editorManager.getUserLocale());
    tableModel.setIgnorePatterns((String[])ignorePatterns.toArray(new String[ignorePatterns.size()]));
    table = createTable(tableModel);

    JScrollPane scroll = new JScrollPane(table);
    // The rows are filled before the table is placed in the panel.
    update();

    setLayout(new BorderLayout());
    add(scroll, BorderLayout.CENTER);
    
	// The loop bound of 4 matches the model's four columns and the width arrays.
	for (int i = 0; i< 4; i++) {
	      table.getColumnModel().getColumn(i).setPreferredWidth(PREFERRED_WIDTH[i]);
	      table.getColumnModel().getColumn(i).setMinWidth(MIN_WIDTH[i]);
	}

    // Registered last because selectionChanged reads the table, which exists only from this point.
    editorManager.getEditorModel().getFormManager().addFormItemSelectionListener(selectionChangeListener);
  }
  
  private void loadPatterns() {
	  // request the skip-translation patterns
	  Message msg = new Message("GETSKIPTRANSLATIONPATTERNS",null,"");
	  Message response = editorManager.send(msg);
	  // On any other reply the set stays empty and no value is excluded by a pattern.
	  // Without a server connection send returns null and no pattern is known.
	  if(response != null && "SUCCESS".equals(response.getBodyFunction())) {
	  	Object[] obj = response.getParam("patterns");
	  	if(obj != null) {
	  		// The element is read from index 2 of the parameter array; each pattern element's
	  		// first child node supplies the pattern text, and an element with no children adds the
	  		// empty string.
	  		Element patterns = (Element) obj[2];
	  		NodeList nl = patterns.getElementsByTagName("pattern");
	  		for (int i = 0; i < nl.getLength(); i++) {
	  			Element elt = (Element) nl.item(i);
	  			if (elt.hasChildNodes()) {
	  				String pat = elt.getFirstChild().getNodeValue();
	  				ignorePatterns.add(pat);
			  		} else {
	  				ignorePatterns.add("");
	  			}
			  }
	  	}
	  }
  }

  public void clear() {
    // The selection is cleared while the rows still exist; valueChanged then finds no selected row
    // and leaves the form selection alone.
    table.getSelectionModel().clearSelection();
    tableModel.clear();
  }

  public void update() {
    Vector formModels = editorManager.getEditorModel().getFormManager().getFormModelVector();

    // Clear current Items in DataVector
    table.getSelectionModel().clearSelection();
    tableModel.clear();

    // A null vector leaves the table empty after the clear above.
    if (formModels != null) {
      // fill the DataVector again with all FormItems
      Iterator it = formModels.iterator();
      while (it.hasNext()) {
        FormModel model = (FormModel) it.next();
        FormItem root = model.getRootGroup();

        addItemToDataVector(tableModel, root);
      }
    }
  }

  private JTable createTable(TableModel model) {

    // Create JTable
    JTable table = new JTable(model);
    table.getTableHeader().setReorderingAllowed(false);
    // With auto-resize off, the preferred widths set in init hold, and the scroll pane shows a
    // horizontal bar when the columns are wider than the view.
    table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    model.addTableModelListener(new ValueChangeListener());

    // Set DefaultCellRenderer for all Columns
    TableColumn col = table.getColumnModel().getColumn(0);
    col.setCellRenderer(new FormItemRenderer());

    col = table.getColumnModel().getColumn(1);
    col.setCellRenderer(new PropertyKeyRenderer());

    col = table.getColumnModel().getColumn(2);
    PropertyValueRenderer valueRenderer = new PropertyValueRenderer();
    col.setCellRenderer(valueRenderer);

    col = table.getColumnModel().getColumn(3);
    // Columns 2 and 3 share one value renderer, and only column 3 gets an editor, which matches
    // the model's isCellEditable.
    col.setCellRenderer(valueRenderer);

    // TableCellEditor
    TranslationChoiceEditor editor = new TranslationChoiceEditor();
    col.setCellEditor(editor);

    // Set Selection Model
    table.setRowSelectionAllowed(true);
    table.setColumnSelectionAllowed(false);
    // This is the same listener instance that init registers with the form manager, so both
    // directions share its changing flag.
    table.getSelectionModel().addListSelectionListener(selectionChangeListener);

    return table;
  }

  private void addItemToDataVector(TranslationTableModel model, FormItem item) {

      // "translate" lists property keys separated by commas; for example "caption,hint" yields up
      // to two rows, one for each key whose property is visible, has a "translate_" companion and
      // is not empty.
      if (item.hasProperty("translate")) {
        String tr = item.getProperty("translate").getStringValue();

        // Add to list
        StringTokenizer tokens = new StringTokenizer(tr, ",");
        while (tokens.hasMoreTokens()) {
          String key = tokens.nextToken();
          String translateKey = "translate_" + key;
          if (item.isPropertyVisible(key) 
               && item.hasProperty(translateKey) 
                && !"".equals(item.getProperty(key).getStringValue())) {
        	  model.addRow(item, item.getProperty(key), item.getProperty(translateKey));
          }
        }

      }

    // process this method recursivly all child items
    Iterator it = item.childIterator(0);
    while (it.hasNext()) {
      FormItem child = (FormItem) it.next();
      addItemToDataVector(model, child);
    }
  }

  private class ValueChangeListener implements TableModelListener {

    public void tableChanged(TableModelEvent e) {

      // Only UPDATE events count, so the inserts and deletes done by update and clear do not mark
      // any form as changed.
      if (e.getType() == TableModelEvent.UPDATE) {
        int row = e.getFirstRow();

        if (row >= 0) {
          // Get FormItem which belongs to the row
          FormItem item = (FormItem) table.getValueAt(row, 0);

          FormView fv = editorManager.getEditorModel().getFormManager().findRootForm(item);
          if (fv != null) {
            fv.getFormModel().setChanged();
          }
        }
      }
    }
  }

  private class SelectionChangeListener implements ListSelectionListener,
      FormItemSelectionListener {

    /**
     * Set while valueChanged pushes a table row into the form selection, so the selectionChanged
     * callback this causes does not push the selection back into the table.
     */
    private boolean changing = false;

    public void valueChanged(ListSelectionEvent e) {

      changing = true;
      try {
        // select the item of the first selected row in the form
        int first = e.getFirstIndex();
        int last = e.getLastIndex();
        int row = first;
        // The event's changed range is scanned and only the first selected row is acted on,
        // because of the break below.
        while (row <= last) {
          if (table.isRowSelected(row)) {

            // Get FormItem which belongs to the row
            FormItem item = (FormItem) table.getValueAt(row, 0);
            // If the item is already selected in the form, the form manager is left untouched and
            // only the table scrolls.
            if (!editorManager.getEditorModel().getFormManager().getSelectedItems().contains(item)) {

              // ensure that the FormView is actived
              FormView fv = editorManager.getEditorModel().getFormManager().findRootForm(item);
              if (fv != null) {
                editorManager.getEditorModel().getFormManager().setActiveForm(fv);

                if (item.getJCView() != null) {
                  fv.getFormModel().getRootPanel().scrollRectToVisible(item.getJCView().getBounds());
                }
              }

              editorManager.getEditorModel().getFormManager().setSelectedItem(item);
              // Focus is taken back after setSelectedItem, so the table keeps keyboard control.
              table.requestFocus();
            }

            Rectangle rect = table.getCellRect(row, 0, false);
            table.scrollRectToVisible(rect);

            break;
          }
          row++;
        }
      }
      finally {
        changing = false;
      }
    }

    public void selectionChanged(FormItemSelectionEvent e) {
      if (!changing) {
        FormItem item = editorManager.getEditorModel().getFormManager().getSelectedItem();
        if (item != null) {
          int row = table.getSelectedRow();
          FormItem sel = (row < 0) ? null : (FormItem) table.getValueAt(row, 0);
          // Items are compared by identity. If the selected row already shows the item, nothing
          // happens; otherwise the first row holding it is selected, even when the item has
          // several rows.
          if (item != sel) {
            for (row = 0; row < table.getRowCount(); row++) {
              FormItem item2 = (FormItem) table.getValueAt(row, 0);
              if (item == item2) {
                // This fires valueChanged, which finds the item already selected in the form and
                // only scrolls the row into view.
                table.getSelectionModel().setSelectionInterval(row, row);
                return;
              }
            }
          }
        }
      }
    }
  }
}
