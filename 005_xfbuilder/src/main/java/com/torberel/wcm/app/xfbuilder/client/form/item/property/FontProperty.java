/*
 * Handles an item property whose value is an AWT font, turning strings into fonts with Font.decode
 * and using the NoFont singleton for an empty value. parseXML reads either an options list, in
 * which each option's value attribute or text is decoded and named by its text or a resource key,
 * or a single font string from the node text. The editor is a combo box that lists the options,
 * each drawn in its own font; text typed into it is decoded and matched to an option by value. The
 * renderer shows the first value's font name in that font, grayed when the values passed to it
 * differ.
 */
package com.torberel.wcm.app.xfbuilder.client.form.item.property;

import com.torberel.wcm.app.xfbuilder.client.form.FormItemPropertyPanel;
import com.torberel.wcm.app.xfbuilder.client.form.item.FormItem;
import com.torberel.wcm.app.xfbuilder.client.lookandfeel.XFLafHighContrast;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class FontProperty extends Property {
  private TableCellEditor editor = null;
  private TableCellRenderer renderer = null;

  public FontProperty(FormItem it, Node n) {
    super(it, n);
  }

  /**
   * Dropping the cached editor and renderer makes the next getEditor or getRenderer build fresh
   * ones.
   */
  public void destroy() {
    super.destroy();
    editor = null;
    renderer = null;
  }

  protected void parseXML() {
    super.parseXML();
    // Reset so the code after the loop can tell whether any option was marked selected="true".
    selectedValue = null;
    
    if (isCollection()) { //Options with a collection
      optionValues.clear();
      Element options;
      
      // Only the first options element is read; getElementsByTagName searches all descendants.
      NodeList nl1 = ((Element)domrep).getElementsByTagName("options");
      options = (Element)nl1.item(0);
      
      Object oval;
      Element cnode;
      NodeList nl2 = options.getElementsByTagName("option");
      
      for (int i = 0; i < nl2.getLength(); i++) {
        cnode = (Element)nl2.item(i);
        
        String csval = "";
        if (cnode.getFirstChild() != null) {
          csval = cnode.getFirstChild().getNodeValue().trim();
        }
        
        // The value attribute, when present, is what gets decoded, while the display name stays
        // the text: value="Serif-BOLD-12" with text Heading gives a Serif bold 12 font shown as
        // "Heading".
        String attVal = csval;
        if (cnode.hasAttribute("value")) {
          attVal = cnode.getAttribute("value");
        }
        oval = decodeFont(attVal);
        
        String optDisplayName = (csval != null) ? csval : "";

        // A resource key replaces the display name only when the factory returns a name for it.
        if (cnode.hasAttribute("resourceKey")) {
          String key = cnode.getAttribute("resourceKey");
          String tmp = theItem.getFormItemFactory().getPropertyDisplayName(key);
          if (tmp != null)
            optDisplayName = tmp;
        }
        
        PropertyOption option = new PropertyOption(oval, optDisplayName);
        
        // getAttribute gives "" when the attribute is absent, so the test is false then; if
        // several options are marked, the last one wins.
        if (cnode.getAttribute("selected").equals("true")) {
          selectedValue = option;
        }
        optionValues.add(option);
      }
      
      // With none marked, a new option is built from the first option element. Here the value
      // attribute also becomes the display name, so the example above would show "Serif-BOLD-12"
      // unless a resource key supplies a name.
      if (selectedValue == null) {
        cnode = (Element)nl2.item(0);
        
        String csval = "";
        if (cnode.getFirstChild() != null) {
          csval = cnode.getFirstChild().getNodeValue().trim();
        }
        if (cnode.hasAttribute("value")) {
          csval = cnode.getAttribute("value");
        }
        oval = decodeFont(csval);
        
        String optDisplayName = (csval != null) ? csval : "";
        
        if (cnode.hasAttribute("resourceKey")) {
          String key = cnode.getAttribute("resourceKey");
          String tmp = theItem.getFormItemFactory().getPropertyDisplayName(key);
          if (tmp != null)
            optDisplayName = tmp;
        }
        
        PropertyOption option = new PropertyOption(oval, optDisplayName);
        selectedValue = option;
      }
    }
    else { //option without a collection
      Object ival;
      PropertyOption option;
      
      String optDisplayName = "";
      // Empty or absent text decodes to NoFont with an empty display name.
      String sval = domrep.getNodeValue() == null ? "" : domrep.getNodeValue();

      if (domrep.hasChildNodes()) {
        sval = domrep.getFirstChild().getNodeValue();
      }

      if (sval != null) {
        optDisplayName = sval;
      }

      ival = decodeFont(sval);
      option = new PropertyOption(ival, optDisplayName);
      selectedValue = option;
    }
  }
    

  public TableCellEditor getEditor() {
    if (editor == null) editor = new Editor(this, new JComboBox());
    return editor;
  }

  class Editor extends DefaultCellEditor {
    private Color bgColor = new Color(235, 235, 235);
    private Border border = BorderFactory.createMatteBorder(1, 1, 1, 1, FormItemPropertyPanel.getSelectionBackground());
    JTextField tf = null;
    private Property property;
    private JComboBox combo;

    public Editor(Property prop, JComboBox cb) {
      super(cb);
      combo = cb;
      cb.putClientProperty("ComboBox.calculateMaxStringLength", Boolean.TRUE);
      property = prop;
      cb.setBackground(bgColor);
      cb.setForeground(Color.black);
      cb.setBorder(null);
      setClickCountToStart(1);
      // The combo's editor component must be a JTextField for this cast.
      tf = (JTextField)cb.getEditor().getEditorComponent();
      tf.setBorder(border);
      cb.setFont(tf.getFont());
      cb.setRenderer(new ComboBoxFontRenderer());
      // ItemListener fires on deselection as well as selection, so either ends the edit.
      cb.addItemListener(new ItemListener() {
        public void itemStateChanged(ItemEvent e) {
          fireEditingStopped();
        }
      });
      tf.addFocusListener(new FocusAdapter() {
        public void focusLost(FocusEvent e) {
          fireEditingStopped();
        }
      });
    }
    
    /**
     * An editable combo yields a String when the user types; it is decoded and matched by value,
     * e.g. "Dialog-PLAIN-12" becomes a new option named "Dialog" when no option holds an equal
     * font. List entries are returned as they are.
     */
    public Object getCellEditorValue()  {
      Object o = ((JComboBox)editorComponent).getSelectedItem();
      Object ret;
      if (o instanceof String) {
        o = decodeFont(o.toString().trim());
        ret = property.getOptionWithValue(o);
        if (ret == null) {
          String name = "";
          if (o instanceof Font) {
            name = ((Font)o).getName();
          } 
          ret = new PropertyOption(o, name);
        }
      }
      else {
        ret = o;
      }
      
      return ret;
    }


    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
      Font font = null;
      PropertyOption[] options = (PropertyOption[])value;
      // Only the first entry sets the text and font; NoFont or a non-font value leaves the text
      // field empty.
      value = options[0];

      if (value instanceof PropertyOption) {
        value = ((PropertyOption)value).getValue();
      }
      if (!(value instanceof NoFont) && value instanceof Font) {
        font = (Font)value;
      }

      JComboBox cb = (JComboBox)editorComponent;
      Vector v = property.getValueOptions();
      if (v != null) {
        cb.setModel(new DefaultComboBoxModel(v));
        cb.setEditable(property.isEditable());
      }
      cb.setSelectedItem(property.getValueOption());
      if (font != null) {
        tf.setText(font.getName());
      }
      else {
        tf.setText("");
      }
      tf.setFont(font);

      // Any entry whose value differs from the first grays both combo and text field.
      boolean sameValue = true;
      for (int i = 0; i < options.length; ++i) {
        if (!options[i].getValue().equals(options[0].getValue())) {
          sameValue = false;
          break;
        }
      }
      if (sameValue) {
        combo.setForeground(Color.black);
        tf.setForeground(Color.black);
      }
      else { 
        combo.setForeground(Color.gray);
        tf.setForeground(Color.gray);
      }
      return editorComponent;
    }
  }

  public TableCellRenderer getRenderer() {
    if (renderer == null) renderer = new Renderer();
    return renderer;
  }

  class Renderer extends JLabel implements TableCellRenderer {
    private Color bgColor = Color.white;
    private Border selBorder = BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, FormItemPropertyPanel.getSelectionBackground())
        ,BorderFactory.createEmptyBorder(1, 0, 0, 0));
    private Border notSelBorder = BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, Color.white)
        ,BorderFactory.createEmptyBorder(1, 0, 0, 0));

    public Renderer() {
      setBackground(bgColor);
      setForeground(Color.black);
      setBorder(notSelBorder);
    }
    
    /**
     * NoFont draws empty text in Arial; a Font draws its own name in itself, with the name as
     * tooltip.
     */
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
      String toolTip = null;

      PropertyOption options[] = (PropertyOption[])value;
      Object font = options[0];
			
      if (font instanceof PropertyOption) {
        font = ((PropertyOption)font).getValue();
      }
      if (font instanceof NoFont) {
				setFont(Font.decode("Arial"));
        setText("");
        if (isSelected) {
          setBorder(selBorder);
        } else {
          setBorder(notSelBorder);
        }
      }
      else if (font instanceof Font) {
        Font f = (Font)font;
        setFont(f); 
        setText(f.getName());
				toolTip = f.getName();
        if (isSelected) {
          setBorder(selBorder);
        } else {
          setBorder(notSelBorder);
        }
      }
      setToolTipText(toolTip);

      boolean sameValue = true;
      for (int i = 0; i < options.length; ++i) {
        if (!options[i].getValue().equals(options[0].getValue())) {
          sameValue = false;
          break;
        }
      }
      if (sameValue) {
      	// In the inverted low-vision theme, uniform values are drawn white instead of black.
      	if (XFLafHighContrast.SELECTED_THEME == XFLafHighContrast.LOW_VISION_INVERTED) {
          setForeground(Color.white);
        }
        else {
          setForeground(Color.black);
        }
      } else { 
        setForeground(Color.gray);
      }
            
      return this;
    }
  }	
  
  /**
   * Draws each list entry in its own font, so the list previews every choice; NoFont shows a
   * single space in Arial.
   */
  class ComboBoxFontRenderer extends DefaultListCellRenderer {
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
      setComponentOrientation(list.getComponentOrientation());

			String toolTip = null;
			
      if (isSelected) {
        setBackground(list.getSelectionBackground());
        setForeground(list.getSelectionForeground());
      } else {
        setBackground(list.getBackground());
        setForeground(list.getForeground());
      }
			
      if (value instanceof PropertyOption) {
        value = ((PropertyOption)value).getValue();
      }
      
      if (value instanceof Icon) {
        setIcon((Icon)value);
        setText("");
      }
      else if (value instanceof NoFont) {
        setIcon(null);
        setText(" ");
      }
      else {
        setIcon(null);
        setText((value == null) ? "" : ((Font)value).getName());
      }

      setEnabled(list.isEnabled());
			
      if (value instanceof Font) {
        setFont((Font)value);
				toolTip = ((Font)value).getName();
      }
      else if (value instanceof NoFont) {
        setFont(Font.decode("Arial"));
      }
			
      // Shows the look-and-feel focus border on the focused cell, else the empty border inherited
      // from DefaultListCellRenderer.
      setBorder(cellHasFocus ? UIManager.getBorder("List.focusCellHighlightBorder") : noFocusBorder);
			setToolTipText(toolTip);
			
      return this;
    }
  }
  
  /**
   * Font and NoFont values pass through; anything else is decoded from its string, and null stays
   * null.
   */
  protected Object parseVal(Object o) {
    if (o == null) 
      return null;

    // Font and NoFont values are returned unchanged
    if (o instanceof Font)
      return o;    
    if (o instanceof NoFont)
      return o;
      
    return decodeFont(o.toString());
  }

  public boolean checkForValueEquals() {
    return false;
  }


  /**
   * Singleton meaning no font; its empty toString makes it show as blank text.
   */
  public static class NoFont {
    private static NoFont instance = new NoFont();
    
    public static NoFont getInstance() {
      return instance;
    }
    public String toString() {
      return "";
    }
  }

  /**
   * Fonts and NoFont pass directly; any other object is decoded from its string.
   */
  boolean validate(Object o) {
    if (o instanceof Font || o instanceof NoFont) {
      return true;
    }
    else {
      String str = o.toString();
      Object f = decodeFont(str);
      if (f != null) {
        return true;
      }
      else {
        return false;
      }
    }
  }

  /**
   * A null or empty string gives the NoFont singleton; other strings go to Font.decode in its
   * name-style-size form, e.g. "Serif-BOLD-12".
   */
  private Object decodeFont(String s) {
    Object f = null;
    
    if ((s != null) && !s.equals("")) {
    f = Font.decode(s);
    }
    if (f == null) {
      f = NoFont.getInstance();
    }
    
    return f;
  }
  
  /**
   * Only the font name is kept, so Font.decode("Serif-BOLD-12") gives "Serif" and its style and
   * size are dropped.
   */
  protected String getOptionValueAsString(Object o) {
    if (o instanceof NoFont) {
      return "";
    }
    if (o instanceof Font) {
      return ((Font)o).getName();
    }
    return o.toString();
  }
  
  /**
   * Same rule as getOptionValueAsString for the current value, with "" when no value is set.
   */
  public String getValueAsString() {
    if (getValueOption().getValue() == null) {
      return "";
    }
    else if (getValueOption().getValue() instanceof Font) {
      return ((Font)getValueOption().getValue()).getName(); 
    }
    else {
      return getValueOption().getValue().toString();
    }
  }

  /**
   * Fonts have no integer form, so this is always 0.
   */
  public int getValueAsInt() {
    return 0;
  }
}
