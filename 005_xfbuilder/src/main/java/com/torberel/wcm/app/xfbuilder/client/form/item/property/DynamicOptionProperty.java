/*
 * A property whose option list and visibility come at runtime from a DynamicOptionProvider, which
 * parseXML builds by reflection from the class named in the node's optionProvider attribute,
 * passing this property to its constructor. parseXML also reads the current value from the node
 * text and the comma-separated keys in the depends attribute. getVisible and update each collect
 * the current string values of those other properties of the same item into a map and hand it to
 * the provider. update swaps in the provider's option list and then tries to keep the previous
 * selection. The lazily created editor and renderer show combo boxes and labels, drawn in gray
 * when the PropertyOption array they receive holds differing values.
 */
package com.torberel.wcm.app.xfbuilder.client.form.item.property;

import com.torberel.wcm.app.xfbuilder.client.form.FormItemPropertyPanel;
import com.torberel.wcm.app.xfbuilder.client.form.item.FormItem;
import com.torberel.wcm.app.xfbuilder.client.form.item.property.dynamic.DynamicOptionProvider;
import com.torberel.wcm.app.xfbuilder.client.lookandfeel.XFLafHighContrast;
import com.torberel.wcm.app.xfbuilder.util.Category;
import com.torberel.wcm.app.xfbuilder.util.Global;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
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

class DynamicOptionProperty extends Property {
  private static Category logCat = Global.getLog(DynamicOptionProperty.class.getName());

  private TableCellEditor editor = null;
  private TableCellRenderer renderer = null;

  /**
   * Stays null when the class cannot be loaded or built; getVisible then answers "true" and update
   * answers false.
   */
  private DynamicOptionProvider provider;
  /**
   * Keys of other properties on the same item whose values feed the provider; filled in parseXML,
   * which must run before getVisible, update or visibilityDependsOn iterate it.
   */
  private Set dependencies;

  DynamicOptionProperty(FormItem it, Node n) {
    super(it, n);
  }

  /**
   * The option list is cleared here because only update fills it, from the provider.
   */
  protected void parseXML() {
    super.parseXML();
    optionValues.clear();

    String optDisplayName = "";
    
    if (domrep.hasChildNodes()) {
      optDisplayName = domrep.getFirstChild().getNodeValue();
    }
    
    // The value attribute overrides the stored value but not the display name: value="a" with text
    // Alpha gives value "a", display "Alpha"; without the attribute both are "Alpha".
    String sval = ((Element)domrep).hasAttribute("value") ?
                    ((Element)domrep).getAttribute("value") : optDisplayName;
            
    PropertyOption option = new PropertyOption(sval, optDisplayName);
    selectedValue = option;
    
    String prv = ((Element)domrep).getAttribute("optionProvider");
    // a missing attribute comes back as an empty string
    if (prv != null && prv.length() > 0) {
      Class prvClass = null;
      try {
        // Loaded through this class's own class loader; on failure the error is logged and no
        // provider is built.
        prvClass = getClass().getClassLoader().loadClass(prv);
      }
      catch (ClassNotFoundException e) {
        logCat.error("OptionProvider class \"" + prv + "\" for property \"" + getKey() + "\" not found.");
      } 
      
      if (prvClass != null) {
        Constructor constr = null;
        try {
          // getConstructor only finds a public constructor whose single parameter is declared
          // exactly as Property.
          constr = prvClass.getConstructor(new Class[] { Property.class });
        }
        catch (SecurityException e) {
          logCat.error("Cannot access Constructor of OptionProvider class \"" + prv + "\" for property \"" + getKey() + "\".");
        } 
        catch (NoSuchMethodException e) {
          logCat.error("Constructor of OptionProvider class \"" + prv + "\" for property \"" + getKey() + "\" does not exist.");
        }
        
        if (constr != null) {
          try {
            provider = (DynamicOptionProvider)constr.newInstance(new Object[] { this });
          }
          catch (IllegalArgumentException e) {
            logCat.error("Illegal arguments passed to Constructor of OptionProvider class \"" + prv + "\" for property \"" + getKey() + "\".");
          }
          catch (InstantiationException e) {
            logCat.error("OptionProvider class \"" + prv + "\" for property \"" + getKey() + "\" cannot be instantiated.");
          }
          catch (IllegalAccessException e) {
            logCat.error("Constructor of OptionProvider class \"" + prv + "\" for property \"" + getKey() + "\" cannot be accessed.");
          }
          catch (InvocationTargetException e) {
            // InvocationTargetException wraps whatever the provider's constructor threw, so its
            // message and text are logged as the nested cause.
            logCat.error("Exception while initializing OptionProvider class \"" + prv + "\" for property \"" + getKey() + "\".");
            logCat.error("Nested Exception: ");
            logCat.error(e.getMessage());
            logCat.error(e.toString());
          }
        }
      }
    } else {
      // Without a provider the property acts as always visible and is never refreshed by update.
      logCat.error("Property \"" + getKey() + "\" of type \"dynamic\" must specify an OptionProvider."); 
    }
    
    dependencies = new HashSet();
    String dep = ((Element)domrep).getAttribute("depends");
    if (dep != null) {
      // Keys are split on commas and trimmed, so depends="type, size" yields {"type", "size"}; an
      // empty attribute yields no tokens and an empty set.
      StringTokenizer tokens = new StringTokenizer(dep, ",");
      while (tokens.hasMoreTokens()) {
        String key = tokens.nextToken().trim();
        dependencies.add(key);
      }
    }
  }

  /**
   * Answers "true" or "false" as a string; each dependency key must name an existing property of
   * theItem.
   */
  public String getVisible() {
    if (provider == null) return "true";

    Map values = new HashMap();
    String key;
    String val;
    for (Iterator it = dependencies.iterator(); it.hasNext(); ) {
      key = (String)it.next();
      val = theItem.getProperty(key).getStringValue();
      values.put(key, val);
    }

    return provider.isVisible(values) ? "true" : "false";
  }

  /**
   * Reports that an update is always needed, since the options depend on other properties' current
   * values.
   */
  public boolean needsUpdate() {
    return true;
  }

  public boolean update() {
    if (provider == null) return false;

    // The old selection is read before optionValues is replaced, so it can be looked up again in
    // the new list.
    PropertyOption sel = getValueOption();

    Map values = new HashMap();
    String key;
    String val;
    for (Iterator it = dependencies.iterator(); it.hasNext(); ) {
      key = (String)it.next();
      val = theItem.getProperty(key).getStringValue();
      values.put(key, val);
    }
    
    // Uses the editor manager's user locale when one exists, else the JVM default locale.
    Locale loc = (theItem.getEditorManager() != null) ? theItem.getEditorManager().getUserLocale() : Locale.getDefault();
    final Vector options = provider.getOptions(loc, values);
    // Vector.clone makes a shallow copy, so this property holds its own list and not the
    // provider's instance.
    optionValues = (Vector)options.clone();
    // The provider default is written first; the option chosen below then overwrites it. For
    // example, old value "b" with display "Beta" against new options containing only value "B"
    // named "Beta" is matched by display name.
    setDomValues(provider.getDefault(loc, values));

    // search for current value in updated options list
    PropertyOption opt = (sel != null) ? getOptionWithValue(sel.getValue()) : null;
    
    // if not found: search for current value in updated options list based on DisplayName      
    if (opt == null && sel != null) {
      opt = getOptionWithDisplayName(sel.toString());
    }
    
    // if not found: select default
    if (opt == null)              
      opt = provider.getDefault(loc, values);

    setDomValues(opt);    
    return true;
  }

  public TableCellEditor getEditor() {
    // Built once and reused for every edit of this property.
    if (editor == null) editor = new OptionEditor(this, new JComboBox());
    return editor;
  }

  class OptionEditor extends DefaultCellEditor {
    private Color bgColor = new Color(235, 235, 235);
    private Border border = BorderFactory.createMatteBorder(1, 1, 1, 1, FormItemPropertyPanel.getSelectionBackground());
    private Property property;
    JTextField tf = null;
    JComboBox combo = null;

    public OptionEditor(Property prop, JComboBox cb) {
      super(cb);
      cb.putClientProperty("ComboBox.calculateMaxStringLength", Boolean.TRUE);
      property = prop;
      combo = cb;
      cb.setForeground(Color.black);
      cb.setBackground(bgColor);
      cb.setBorder(null);
      cb.setRenderer(new ComboBoxTooltipRenderer());
      // A single click starts editing.
      setClickCountToStart(1);
      tf = (JTextField)cb.getEditor().getEditorComponent();
      tf.setForeground(Color.black);
      tf.setBackground(bgColor);
      tf.setBorder(border);
      cb.setFont(tf.getFont());
      
      // Choosing an item ends editing at once, so getCellEditorValue runs with the popup still
      // reporting its state.
      cb.addItemListener(new ItemListener() {
        public void itemStateChanged(ItemEvent e) {
          if (e.getStateChange() == ItemEvent.SELECTED) {
            fireEditingStopped();
          }
        }
      });
      
      // A key press closes the popup, so getCellEditorValue then reads the typed text, not the
      // list selection.
      tf.addKeyListener(new KeyAdapter() {
        public void keyPressed(KeyEvent e) {
          combo.setPopupVisible(false);
        }
      });
      
      // Losing focus to the open popup must not end the edit, so editing stops only when the popup
      // is hidden.
      tf.addFocusListener(new FocusAdapter() {
        public void focusLost(FocusEvent e) {
          if (!combo.isPopupVisible()) {
            fireEditingStopped();
          }
        }
      });
    }

    // Override to retrieve the editable text
    public Object getCellEditorValue() {
      // With the popup open the list selection wins; otherwise the text is matched to an option's
      // display name, and unknown text such as "Foo" becomes a new option with "Foo" as both value
      // and display name.
      PropertyOption opt = null;
      
      if (combo.isPopupVisible()) {
        opt = (PropertyOption)combo.getSelectedItem();
      }
      else {
        opt = property.getOptionWithDisplayName(tf.getText());
        if (opt == null) {
          opt = new PropertyOption(tf.getText(), tf.getText());
        }
      }
      return opt;
    }

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
      // The model is rebuilt from the property's current options on every edit, since update may
      // have replaced them.
      Vector v = property.getValueOptions();
      if (v != null) {
        combo.setModel(new DefaultComboBoxModel(v));
        combo.setEditable(property.isEditable());
      }
      
      if (property.optionValues.size() > 0) {
        Object cval = property.getValueOption();
        combo.setSelectedItem(cval);
      }
      tf.setText(property.getValueOption().toString());
      
      
      PropertyOption[] options = (PropertyOption[])value;

      // Compares every entry's value to the first; any difference grays the text. An empty array
      // leaves it black.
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
      setForeground(Color.black);
      setBackground(bgColor);
      setBorder(notSelBorder);
      setFont(Font.decode("Dialog"));
    }
    
    public Component getTableCellRendererComponent(JTable table, Object val, boolean isSelected, boolean hasFocus, int row, int column) {
      String toolTip = null;
      PropertyOption options[] = (PropertyOption[])val;

      boolean sameValue = true;
      for (int i = 0; i < options.length; ++i) {
        if (!options[i].getValue().equals(options[0].getValue())) {
          sameValue = false;
          break;
        }
      }
      // Only the first entry is shown; the loop above decides its color.
      val = options[0];
      
      if (val instanceof Vector) {
        val = ((Vector)val).firstElement();
      }
      setText("" + val);
      // A tooltip is set only when the shown text is non-empty.
      if (val != null && !"".equals(val.toString())) {
        toolTip = val.toString();
      }
      
      if (isSelected) {
        setBorder(selBorder);
      } else {
        setBorder(notSelBorder);
      }
      
      setToolTipText(toolTip);
      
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
  
  protected String getOptionValueAsString(Object o) {
    if (o == null) {
      return "";
    }

    return o.toString();
  }

  /**
   * The option's value as text, or "" when that value is null.
   */
  public String getValueAsString() {
    return (getValueOption().getValue() != null) ? getValueOption().getValue().toString() : "";
  }

  /**
   * Non-numeric text gives 0: "12" gives 12, "abc" gives 0.
   */
  public int getValueAsInt() {
    int ret = 0;
    try{
      ret = Integer.parseInt(getValueAsString());
    }catch(NumberFormatException e){
      ret = 0;
    }
    return ret;
  }

  /**
   * Every non-null value is stored as its string; null becomes "".
   */
  protected Object parseVal(Object o) {
    if (o == null) {
      return "";
    }
          
    return o.toString();
  }

  /**
   * Adds the provider dependency keys to the set the base class returns.
   */
  public Set visibilityDependsOn() {
    Set vis = super.visibilityDependsOn();
    vis.addAll(dependencies);
    return vis;
  }

}
