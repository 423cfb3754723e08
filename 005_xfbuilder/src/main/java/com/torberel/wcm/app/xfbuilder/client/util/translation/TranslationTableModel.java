/*
 * Holds the translation table's rows. Each row is a four-entry vector of form item, original
 * property (twice) and its "translate_" companion, and a parallel vector holds a Boolean
 * translation state at the same index. A companion value of "true" or "false" sets the state
 * directly; any other value falls back to checkValue, which uses the text, label bindings and
 * ignore patterns. Only column 3 is editable, and setValueAt writes the chosen option to the item
 * and recomputes that row's state. Column headers come from a locale-specific bundle named Res in
 * this package.
 */
package com.torberel.wcm.app.xfbuilder.client.util.translation;

import com.torberel.wcm.app.xfbuilder.client.XFormsBuilder;
import com.torberel.wcm.app.xfbuilder.client.form.item.FormItem;
import com.torberel.wcm.app.xfbuilder.client.form.item.XFLabel;
import com.torberel.wcm.app.xfbuilder.client.form.item.property.Property;

import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

public class TranslationTableModel extends AbstractTableModel {

  private XFormsBuilder xfb;
  private String[] colNames;
  private String[] ignorePatterns;
  private Vector data;
  /**
   * Kept the same size as data: addRow appends to both, and clear empties both.
   */
  private Vector state;

  public TranslationTableModel(XFormsBuilder xfb, Locale loc) {

    ResourceBundle res = ResourceBundle.getBundle(getClass().getPackage().getName() + ".Res", loc);

    colNames = new String[4];
    colNames[0] = res.getString("xcol_control");
    colNames[1] = res.getString("xcol_property");
    colNames[2] = res.getString("xcol_textvalue");
    colNames[3] = res.getString("xcol_translate");

    this.xfb = xfb;
    data = new Vector();
    state = new Vector();
  }

  void setIgnorePatterns(String[] patterns) {
	  // The array is stored as given; until this is called it is null, and checkValue then treats
	  // every non-empty, unbound value as needing translation.
	  ignorePatterns = patterns;  
  }
  
  public String getColumnName(int column) {
    return colNames[column];
  }

  public int getColumnCount() {
    return colNames.length;
  }

  public int getRowCount() {
    return data.size();
  }

  public Class getColumnClass(int columnIndex) {

    switch (columnIndex) {
    case 0: // form item
      return FormItem.class;

    case 1: // property key
      return Property.class;

    case 2: // property value
      return Property.class;

    case 3: // translation value
      return Property.class;

    default:
      return super.getColumnClass(columnIndex);
    }
  }

  public void addRow(FormItem item, Property property, Property translation) {
    Vector row = new Vector();
    row.add(item); 
    row.add(property); // column 1 always contains the original property
    row.add(property); // for now fill column 2 with the original property
    row.add(translation); // finally add the translation property
    data.add(row);
    // For example, a companion value of "true" gives TRUE whatever the text is, while an empty or
    // other value is judged by checkValue.
    String val = translation.getStringValue();
    if("false".equals(val)) {
		state.add(Boolean.FALSE);    	
    } else if("true".equals(val)) {
		state.add(Boolean.TRUE);    	    	
    } else {
	    state.add(checkValue(item,property.getKey(), property.getStringValue()));
    }
    // Fired only after both vectors have grown, so listeners see a consistent row.
    fireTableRowsInserted(data.size()-1, data.size()-1);
  }

  public void clear() {
  	int size = data.size();
  	// An empty model fires nothing, which avoids a deleted range from 0 to -1.
  	if(size > 0) {
	    data.clear();
	    state.clear();
	    fireTableRowsDeleted(0,size-1);
  	}
  }
  
  public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
    // Any other column or value type is ignored without an event.
    if (columnIndex == 3 && aValue instanceof Property.PropertyOption) {
      Property.PropertyOption opt = (Property.PropertyOption) aValue;
	  FormItem item = (FormItem) getValueAt(rowIndex, 0);
      Property property = (Property) getValueAt(rowIndex, 1);
      Property translation = (Property) getValueAt(rowIndex, 3);
      item.setProperty(translation.getKey(), opt, false);
      // The state is recomputed from the value read back after setProperty, so it follows whatever
      // the item stored.
      String val = translation.getStringValue();
	  if("false".equals(val)) {
			state.set(rowIndex, Boolean.FALSE);    	
      } else if("true".equals(val)) {
			state.set(rowIndex, Boolean.TRUE);    	    	
      } else {
		    state.set(rowIndex, checkValue(item, property.getKey(), property.getStringValue()));
      }
      fireTableRowsUpdated(rowIndex, rowIndex);
    }
  }

  private Boolean checkValue(FormItem item, String pKey, String val) {
    	// The checks run in this order: empty text gives FALSE; a label caption with a non-empty
    	// schemaRef or propertyRef gives FALSE; a match with any pattern gives FALSE; otherwise
    	// TRUE. For example, an XFLabel caption "OK" with propertyRef "x" gives FALSE without any
    	// pattern being consulted.
    	if("".equals(val)) return Boolean.FALSE;

    	// check if the label has a propertyRef or schemaRef
    	if(item instanceof XFLabel && "caption".equals(pKey)) {
    		if(item.hasProperty("schemaRef") && !"".equals(item.getProperty("schemaRef").getStringValue())) {
    			return Boolean.FALSE;
    		}
    		if(item.hasProperty("propertyRef") && !"".equals(item.getProperty("propertyRef").getStringValue())) {
    			return Boolean.FALSE;
    		}
    	}
	  
	  if (ignorePatterns == null) return Boolean.TRUE;
	        // Check if the value matches one of the ignorePatterns
    	
    	for(int i=0; i<ignorePatterns.length; i++) {
    		// The first pattern that xfb reports as matching ends the loop.
    		if (xfb.stringMatchesPattern(val,ignorePatterns[i])) return Boolean.FALSE;
    	}
    	return Boolean.TRUE;
  }
  
  public boolean isCellEditable(int rowIndex, int columnIndex) {
    return (columnIndex == 3); // only the 4th column can be edited
  }
  
  public Boolean getTranslationStatus(int r) {
  	// The row index must be valid, or Vector.get throws an ArrayIndexOutOfBoundsException.
  	return (Boolean) state.get(r);
  }
  
  public Object getValueAt(int rowIndex, int columnIndex) {
    Vector row = (Vector) data.get(rowIndex);
    return row.get(columnIndex);
  }

}
