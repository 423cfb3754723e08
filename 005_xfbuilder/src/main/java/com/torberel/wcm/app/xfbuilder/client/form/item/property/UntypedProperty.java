/*
 * Holds one editable property of a form item whose value is either free text or one choice from a
 * list of options, read from the property's XML node, and supplies the Swing table editor and
 * renderer that show and edit it. parseXML fills selectedValue and, for collections, optionValues
 * from the DOM. getEditor then builds a combo-box editor for collections or a text-field editor
 * otherwise, and keeps it until destroy clears it. Both editors and the renderer receive the cell
 * value as an array of PropertyOption, show the first entry and turn the text gray when the
 * entries' values differ. The editors turn typed text back into an option by matching display
 * names.
 */
package com.torberel.wcm.app.xfbuilder.client.form.item.property;

import com.torberel.wcm.app.xfbuilder.client.form.FormItemPropertyPanel;
import com.torberel.wcm.app.xfbuilder.client.form.item.FormItem;
import com.torberel.wcm.app.xfbuilder.client.lookandfeel.XFLafHighContrast;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
* The untyped property implements an option property with a dropdown list
* or a text field for the property value.
*/

class UntypedProperty
  extends Property
{
  // use the internal table editor
  private TableCellEditor editor = null;
  /**
   * Created lazily by getRenderer and returned again on every later call; destroy drops it.
   */
  private TableCellRenderer renderer = null;


  UntypedProperty(FormItem it, Node n)
  {
    super(it, n);
  }

  /**
   * Releases the cached editor and renderer, so a later getEditor or getRenderer call builds fresh
   * ones.
   */
  public void destroy()
  {
    super.destroy();
    editor = null;
    renderer = null;
  }


  /*
   * Get the the value and options from the XML representation of this property.
   */

  protected void parseXML()
  {
    super.parseXML();

    // Cleared first so a choice from an earlier parse cannot survive when the XML no longer marks
    // any option as selected.
    selectedValue = null;

    if (isCollection())
    {
      // lookup options
      optionValues.clear();

      // Only the first options element is read, and all of its option descendants become
      // optionValues in document order.
      NodeList nl1 = ((Element)domrep).getElementsByTagName("options");

      // we should have just one here 
      Element options = (Element)nl1.item(0);
      NodeList nl2 = options.getElementsByTagName("option");

      for (int i=0; i < nl2.getLength(); i++)
      {
        Element cnode = (Element)nl2.item(i);
        
        
        // first try textContent

        String csval = "";
        if (cnode.getFirstChild() != null)
        {
          // Text content comes from the first child only and is trimmed; it is both the fallback
          // value and the default display name.
          csval = cnode.getFirstChild().getNodeValue().trim();
        }
        
        // then try value
        String attVal = csval;
        if (cnode.hasAttribute("value"))
        {
          // A value attribute, when present, overrides the text as the stored value; e.g. an
          // option with value "l" and text "Left" gives value "l" shown as "Left".
          attVal = cnode.getAttribute("value");
        }
        Object oval = attVal;
        
        
        // then check for resource key
        String optDisplayName = (csval != null) ? csval : "";
        
        if (cnode.hasAttribute("resourceKey"))
        {
          String key = cnode.getAttribute("resourceKey");
          // A resourceKey replaces the display name only when the factory resolves it; a null
          // lookup keeps the text content.
          String tmp = theItem.getFormItemFactory().getPropertyDisplayName(key);
          if (tmp != null)
          {
            optDisplayName = tmp;
          }
        }
        
        PropertyOption option = new PropertyOption(oval, optDisplayName);
        
        // getAttribute returns an empty string for an absent attribute, so only options marked
        // selected="true" are chosen here; if several are marked, the last one wins.
        if (cnode.getAttribute("selected").equals("true"))
        {
          selectedValue = option;
        }

        optionValues.add(option);
      }

      // With no marked option the first option is chosen, rebuilt the same way as in the loop, so
      // selectedValue is a separate PropertyOption built from the same data, not the instance
      // stored in optionValues.
      if (selectedValue == null && nl2.getLength() > 0)
      {
        // select first
        Element cnode = (Element)nl2.item(0);

        // first try textContent

        String csval = "";
        if (cnode.getFirstChild() != null)
        {
          csval = cnode.getFirstChild().getNodeValue().trim();
        }
        
        // then try value
        Object oval = csval;
        if (cnode.hasAttribute("value"))
        {
          oval = cnode.getAttribute("value");
        }
        
        
        // then check for resource key
        String optDisplayName = (csval != null) ? csval : "";
        
        if (cnode.hasAttribute("resourceKey"))
        {
          String key = cnode.getAttribute("resourceKey");
          String tmp = theItem.getFormItemFactory().getPropertyDisplayName(key);
          if (tmp != null)
          {
            optDisplayName = tmp;
          }
        }
        
        PropertyOption option = new PropertyOption(oval, optDisplayName);
        selectedValue = option;
      }
      // With no options at all the selection is empty, as for an empty single value.
      else if (selectedValue == null)
      {
        selectedValue = new PropertyOption("", "");
      }
    }
    else
    {
      // determine current value
      String optDisplayName = "";
      // An element has a null node value, so sval starts as an empty string, and the first child's
      // value replaces it when there is one.
      String sval = domrep.getNodeValue() == null ? "" : domrep.getNodeValue();

      if (domrep.hasChildNodes())
      {
        // This sets sval to null when the first child is itself an element; the display name then
        // stays empty.
        sval = domrep.getFirstChild().getNodeValue();
      }

      if (sval != null)
      {
        optDisplayName = sval;
      }

      // Value and display name are the same string, so a plain value is shown exactly as stored.
      PropertyOption option = new PropertyOption(sval, optDisplayName);
      selectedValue = option;
    }
  }

  public javax.swing.table.TableCellEditor getEditor()
  {
    // The editor kind is fixed on first use: collections get a combo box, anything else a text
    // field, and the choice is not revisited until destroy clears the cache.
    if (editor == null)
    {
      if (isCollection())
      {
        editor = new OptionEditor(this, new JComboBox());
      }
      else
      {
        editor = new Editor(this, new JTextField());
      }
    }

    return editor;
  }


  public TableCellRenderer getRenderer()
  {
    if (renderer == null)
    {
      renderer = new Renderer();
    }

    return renderer;
  }


  public String getValueAsString()
  {
    return (getValueOption().getValue() != null) ? getValueOption().getValue().toString() : "";
  }

  public int getValueAsInt()
  {
    // Falls back to 0 for text that is not a decimal int; e.g. "12" gives 12, while "12px" gives
    // 0.
    int ret = 0;
    try
    {
      ret = Integer.parseInt(getValueAsString());
    }
    catch (NumberFormatException nfe)
    {
      ret = 0;
    }
    return ret;
  }


  // ---- Editor and renderer classes ----

  /**
   * This is the internal table editor for this
   * property.
   */
  class Editor
    extends DefaultCellEditor
  {
    private Property property;
    private Color bgColor = new Color(235, 235, 235);
    private Border border = BorderFactory.createMatteBorder(1, 1, 1, 1, FormItemPropertyPanel.getSelectionBackground());
    JTextField tf = null;

    public Editor(Property prop, JTextField _tf)
    {
      super(_tf);

      this.property = prop;
      this.tf = _tf;

      // One click starts editing, instead of the two clicks DefaultCellEditor normally needs for a
      // text field.
      this.setClickCountToStart(1);

      tf.setForeground(Color.black);
      tf.setBackground(bgColor);
      tf.setBorder(border);

      // Fire editing stopped when pressing enter or focus lost
      tf.addActionListener(new java.awt.event.ActionListener()
      {
        public void actionPerformed(java.awt.event.ActionEvent e)
        {
          // Enter commits the edit through the table's editing-stopped listeners.
          fireEditingStopped();
        }
      });

      tf.addFocusListener(new java.awt.event.FocusAdapter()
      {
        public void focusLost(java.awt.event.FocusEvent e)
        {
          // Losing focus also commits, so clicking elsewhere does not leave the cell in editing
          // state.
          fireEditingStopped();
        }
      });
    }


    /**
     * Only forwards to DefaultCellEditor, which notifies the table so it reads getCellEditorValue.
     */
    public void fireEditingStopped()
    {
      super.fireEditingStopped();
    }


    /**
     * Get the edited value as a PropertyOption.
     */
    public Object getCellEditorValue()
    {
      // return new PropertyOption value

      PropertyOption option = property.getOptionWithDisplayName(tf.getText());

      // Typed text is matched against the options' display names first; text that matches none
      // becomes a new option whose value and name are both the text, e.g. "foo" gives ("foo",
      // "foo").
      if (option == null)
      {
        option = new PropertyOption(tf.getText(), tf.getText());
      }

      return option;
    }


    /**
     * Shows the first of the given values in the text field; if the
     * values differ, the text is shown in gray.
     */

    public Component getTableCellEditorComponent(JTable table,
                                                 Object value,
                                                 boolean isSelected,
                                                 int row,
                                                 int column)
    {
      // Editability is taken from the property on each activation, so a read-only property still
      // shows its text but cannot change it.
      tf.setEditable(property.isEditable() );

      // The cell value must be a non-empty PropertyOption array, because the first element is
      // always read.
      PropertyOption[] options = (PropertyOption[])value;

      boolean sameValue = true;

      for (int i = 0; i < options.length; i++)
      {
        // Every value is compared against the first; a null value matches only null.
        if (options[i].getValue() == null ? options[0].getValue() != null
            : !options[i].getValue().equals(options[0].getValue()))
        {
          sameValue = false;
          break;
        }
      }

      tf.setText("" + options[0]);

      if (sameValue)
      {
        tf.setForeground(Color.black);
      }
      else
      {
        tf.setForeground(Color.gray);
      }

      return tf;
    }
  }

  /**
   * Maps null to an empty string and anything else to its toString, so callers can format option
   * values without null checks.
   */
  protected String getOptionValueAsString(Object o)
  {
    if (o == null) return "";
    else return o.toString();
  }


  /**
   * Renders values for values that have no other specified renderer.
   */
  class Renderer
        extends JLabel
        implements TableCellRenderer
  {
    private Color bgColor = Color.white;

    // double border
    private Border selBorder =
      BorderFactory.createCompoundBorder(
      BorderFactory.createMatteBorder(1, 1, 1, 1, FormItemPropertyPanel.getSelectionBackground())
      , BorderFactory.createEmptyBorder(1, 0, 0, 0)
      );

    private Border notSelBorder =
      BorderFactory.createCompoundBorder(
      BorderFactory.createMatteBorder(1, 1, 1, 1, Color.white)
      , BorderFactory.createEmptyBorder(1, 0, 0, 0)
      );

    public Renderer()
    {
      setForeground(Color.black);
      setBackground(bgColor);
      setBorder(notSelBorder);
      // The selected border and the text colour are set on every paint call; the constructor only
      // sets the starting look.
      setFont(Font.decode("Dialog"));
    }

    /**
     * Renders the first of the given values; if the values differ,
     * the text is shown in gray.
     */
    public Component getTableCellRendererComponent(JTable table
                                                   , Object val
                                                   , boolean isSelected
                                                   , boolean hasFocus
                                                   , int row
                                                   , int column)
    {
      // Stays null for empty text, so setToolTipText below removes any tooltip left over from the
      // previous cell this label painted.
      String toolTip = null;

      // detect different values

      PropertyOption[] options = (PropertyOption[])val;

      boolean sameValue = true;

      for (int i = 0; i < options.length; i++)
      {
        // Same comparison as in the editor: each value is compared with equals against the first,
        // and null matches only null.
        if (options[i].getValue() == null ? options[0].getValue() != null
            : !options[i].getValue().equals(options[0].getValue()))
        {
          sameValue = false;
          break;
        }
      }

      val = options[0];

      // unwrap collection values

      if (val instanceof Vector)
      {
        val = ((Vector)val).firstElement();
      }

      // render

      setText("" + val);

      if (val != null)
      {
        if (!"".equals(val.toString()))
        {
          toolTip = val.toString();
        }
      }

      // The border is reset on every call because this single label is reused for all the cells it
      // paints.
      if (isSelected)
      {
        setBorder(selBorder);
      }
      else
      {
        setBorder(notSelBorder);
      }

      if (sameValue)
      {
        // The inverted low-vision theme needs white text for equal values; differing values stay
        // gray in every theme.
        if (XFLafHighContrast.SELECTED_THEME == XFLafHighContrast.LOW_VISION_INVERTED )
          setForeground(Color.white);
        else 
          setForeground(Color.black);
      }
      else
      {
        setForeground(Color.gray);
      }

      setToolTipText(toolTip);

      return this;
    }
  }

    /**
     * Combo-box editor for collection properties: the list comes from the property's value
     * options, and typed text is resolved to an option by display name, as in Editor.
     */
    class OptionEditor
        extends DefaultCellEditor
    {
      private Color bgColor = new Color(235, 235, 235);
      private Border border = BorderFactory.createMatteBorder(1, 1, 1, 1, FormItemPropertyPanel.getSelectionBackground());
      private Property property;
      JTextField tf = null;
      JComboBox combo = null;
   
      public OptionEditor(Property prop, JComboBox cb)
      {
        super(cb);
        cb.putClientProperty("ComboBox.calculateMaxStringLength", Boolean.TRUE);
        this.property = prop;
        this.combo = cb;
      
        cb.setForeground(Color.black);
        cb.setBackground(bgColor);
        cb.setBorder(null);
        cb.setRenderer(new ComboBoxTooltipRenderer());
      
        setClickCountToStart(1);
      
        // Assumes the combo's editor component is a JTextField, as with the default Swing combo
        // editor; styling and listeners go on it so they apply when the combo is editable.
        tf = (JTextField) cb.getEditor().getEditorComponent();
        tf.setForeground(Color.black);
        tf.setBackground(bgColor);
        tf.setBorder(border);
      
        cb.setFont(tf.getFont());

        // Fire editing stopped when an item has been chosen
        cb.addItemListener(new java.awt.event.ItemListener()
        {
          public void itemStateChanged(java.awt.event.ItemEvent e)
          {
            // Choosing an item fires DESELECTED for the old item and SELECTED for the new one;
            // only SELECTED stops editing, so one choice commits once.
            if (e.getStateChange() == ItemEvent.SELECTED)
            {
              fireEditingStopped();
            }
          }
        });

        tf.addKeyListener(new java.awt.event.KeyAdapter()
        {
          public void keyPressed(java.awt.event.KeyEvent e)
          {
            // Arrow keys are left to the combo for opening and moving through the popup; any other
            // key closes the popup so the list does not cover the text being typed.
            switch (e.getKeyCode())
            {
              case java.awt.event.KeyEvent.VK_DOWN:                      // opens the combobox
              case java.awt.event.KeyEvent.VK_UP:
              case java.awt.event.KeyEvent.VK_KP_DOWN:
              case java.awt.event.KeyEvent.VK_KP_UP:
                break;

              default:
                combo.setPopupVisible(false);
                break;
            }
          }
        });
        
        // Fire editing stopped when focus lost
        tf.addFocusListener(new java.awt.event.FocusAdapter()
        {
          public void focusLost(java.awt.event.FocusEvent e)
          {
            // Losing focus while the popup is open does not commit, so a choice can still be made
            // in the list; the item listener commits it then.
            if (!combo.isPopupVisible())
              fireEditingStopped();
          }
        });
      }


      /**
       * Get the edited value as a PropertyOption.
       */


      public Object getCellEditorValue()
      {
        // return new PropertyOption value

        PropertyOption opt;

        // With the popup open, the highlighted list item is taken as is; otherwise the text field
        // decides, resolved by display name and falling back to a new option built from the text.
        if (combo.isPopupVisible())
        {
          opt = (PropertyOption) combo.getSelectedItem();
        }
        else
        {
          opt = property.getOptionWithDisplayName(tf.getText());

          if (opt == null)
          {
            opt = new PropertyOption(tf.getText(), tf.getText());
          }
        }

        return opt;
      }




      public Component getTableCellEditorComponent(JTable table
                                                   , Object value
                                                   , boolean isSelected
                                                   , int row
                                                   , int column)
      {     
        // The model is rebuilt on every activation, so changes to the property's options show the
        // next time the cell is edited; a null list leaves the previous model and editability in
        // place.
        Vector v = property.getValueOptions();

        if (v != null)
        {
          combo.setModel(new DefaultComboBoxModel (v));
          combo.setEditable(property.isEditable());
        }

        
        // The current value is selected in the list only when the property has options.
        if ( property.optionValues.size() > 0 )
        {
          Object cval = property.getValueOption();  
          combo.setSelectedItem(cval); 
        }
        
        // The text is set after the selection so the field shows the property's current value,
        // even when that value is not among the options.
        tf.setText(property.getValueOption().toString());
        

        // detect different values

        PropertyOption[] options = (PropertyOption[])value;

        boolean sameValue = true;

        for (int i = 0; i < options.length; i++)
        {
          // Any differing value among the passed options grays both the combo and its text field.
          if (!options[i].getValue().equals(options[0].getValue()))
          {
            sameValue = false;
            break;
          }
        }

        if (sameValue)
        {
          combo.setForeground(Color.black);
          tf.setForeground(Color.black);
        }
        else
        {
          combo.setForeground(Color.gray);
          tf.setForeground(Color.gray);
        }

        // Returns the combo box that DefaultCellEditor holds as its editor component, not the
        // inner text field.
        return editorComponent;
      }
    }
    

     /**
      * Same null-to-empty conversion as getOptionValueAsString, returned as Object.
      */
     protected Object parseVal(Object o)
    {
      if (o == null)
      {
        return "";
      }
      else return o.toString();
    }

}
