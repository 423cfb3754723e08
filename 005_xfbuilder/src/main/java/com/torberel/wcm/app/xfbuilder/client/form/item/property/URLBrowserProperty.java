/*
 * Holds a form item's URL property and supplies the table renderer and editors for it in the
 * property sheet. parseXML turns the property's DOM node into PropertyOption values: a plain
 * string, or a list of options headed by a localized browse entry. getEditor picks, once, either a
 * text field with a "..." button or an editable combo box. Both editors return a PropertyOption
 * whose display name matches the typed text, or a new one built from it. Clicking the button or
 * choosing the browse entry passes the property to the form manager's openURLBrowser.
 */
package com.torberel.wcm.app.xfbuilder.client.form.item.property;

import com.torberel.wcm.app.xfbuilder.client.form.FormItemPropertyPanel;
import com.torberel.wcm.app.xfbuilder.client.form.item.FormItem;
import com.torberel.wcm.app.xfbuilder.client.lookandfeel.XFLafHighContrast;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A form item property holding a URL, edited either in a text field with a<br/>
 * browse button or in a combo box whose first entry opens the URL browser
 */
public class URLBrowserProperty extends Property
{
  /**
   * Loaded once for the class with the default locale, unlike res2, which follows the user's
   * locale.
   */
  static ResourceBundle res = ResourceBundle.getBundle(
      "com.torberel.wcm.app.xfbuilder.client.form.item.Res");

  /**
   * Synthetic first entry of optionValues. OptionEditor tests the selected item against it by
   * identity, so the same instance must stay in the list.
   */
  public PropertyOption     browseOption;
  /**
   * Created on first request and reused for every later call.
   */
  private TableCellEditor   editor;
  private TableCellRenderer renderer;
  /**
   * Per-instance bundle for the user's locale, loaded on the first getResourceString call.
   */
  private ResourceBundle    res2;

  /**
   * Constructor for holding property values for a FormItem instance
   * @param item The FormItem instance associated with this property object
   * @param node The default value for the properties
   */
  public URLBrowserProperty(FormItem item, Node node)
  {
    super(item, node);
  }

  protected void parseXML()
  {
    super.parseXML();
    String optDisplayName = null;
    // Cleared so that a stale value cannot survive. It is set either by an option marked selected
    // or by the fallback below.
    selectedValue = null;
    if (isCollection())
    {
      // Cleared first so that parsing again does not duplicate entries.
      optionValues.clear();
      NodeList optionsList = ((Element)domrep).getElementsByTagName(
          "options");
      // If the node has no options element, options is null and the next call throws
      // NullPointerException.
      Element options = (Element)optionsList.item(0);
      NodeList optionNodes = options.getElementsByTagName("option");
      // Value and display name are both the localized browse label, so the entry shows that text
      // in the list.
      browseOption = new PropertyOption(
          getResourceString("xlst_browse"), getResourceString("xlst_browse"));
      optionValues.add(browseOption);
      // For each option, the trimmed text is the default value and display name. A value attribute
      // overrides the value, and a resourceKey attribute replaces the display name through the
      // item's factory.
      for (int i = 0; i < optionNodes.getLength(); i++)
      {
        Element cnode = (Element)optionNodes.item(i);
        String csval = "";
        if (cnode.getFirstChild() != null)
          csval = cnode.getFirstChild().getNodeValue().trim();
        String attVal = csval;
        if (cnode.hasAttribute("value"))
          attVal = cnode.getAttribute("value");
        Object oval = (Object)attVal;
        PropertyOption option;
        // csval starts as "" and is only ever replaced by a trimmed string, so the null check
        // never applies here.
        optDisplayName = csval != null ? csval : "";
        if (cnode.hasAttribute("resourceKey"))
        {
          String key = cnode.getAttribute("resourceKey");
          optDisplayName = theItem.getFormItemFactory().getPropertyDisplayName(
              key);
        }
        option = new PropertyOption(oval, optDisplayName);
        // getAttribute returns "" for a missing attribute, so the comparison is null-free. If
        // several options are marked selected, the last one wins.
        if (cnode.getAttribute("selected").equals("true"))
        {
          selectedValue = option;
        }
        optionValues.add(option);
      }
      // With no option marked selected, a fresh option mirroring the first option node becomes the
      // value, so the browse entry is never the default. For options A and B, the value is "A"
      // with display name "A". With no option nodes at all, item(0) is null and this throws.
      if (selectedValue == null)
      {
        Element cnode = (Element)optionNodes.item(0);
        String csval = "";
        if (cnode.getFirstChild() != null)
          csval = cnode.getFirstChild().getNodeValue().trim();
        Object oval = csval;
        if (cnode.hasAttribute("value"))
          oval = cnode.getAttribute("value");
        optDisplayName = csval != null ? csval : "";
        if (cnode.hasAttribute("resourceKey"))
        {
          String key = cnode.getAttribute("resourceKey");
          optDisplayName = theItem.getFormItemFactory().getPropertyDisplayName(
              key);
        }
        PropertyOption option = new PropertyOption(oval, optDisplayName);
        selectedValue = option;
      }
    }
    else
    {
      // For an element the node value is null, so sval starts as "". The first child's value then
      // takes precedence. For example, <p>abc</p> gives "abc".
      String sval = (domrep.getNodeValue() == null) ? "" : domrep.
          getNodeValue();
      if (domrep.hasChildNodes())
      {
        sval = domrep.getFirstChild().getNodeValue();
      }
      // The first child's value can be null, for example when it is an element. Display name and
      // value then differ: "" versus null.
      optDisplayName = sval != null ? sval : "";
      PropertyOption option = new PropertyOption(sval, optDisplayName);
      selectedValue = option;
    }
  }

  public TableCellEditor getEditor()
  {
    // Whether the property is a collection is read only on the first call. Later changes do not
    // swap the cached editor.
    if (editor == null)
    {
      if (isCollection())
      {
        editor = new OptionEditor(this, new JComboBox());
      }
      else
      {
        editor = new Editor(this);
      }
    }
    return (editor);
  }

  public TableCellRenderer getRenderer()
  {
    if (renderer == null)
    {
      renderer = new Renderer();
    }
    return (renderer);
  }

  public String getValueAsString()
  {
    // A null option value yields "" rather than "null".
    return getValueOption().getValue() != null ? getValueOption().
        getValue().toString() : "";
  }

  public int getValueAsInt()
  {
    int ret = 0;
    try
    {
      // Non-numeric text such as "12a" or "" yields 0 instead of an exception.
      ret = Integer.parseInt(getValueAsString());
    }
    catch (NumberFormatException e)
    {
      ret = 0;
    }
    return ret;
  }

  protected String getOptionValueAsString(Object value)
  {
    if (value == null)
    {
      return "";
    }
    return value.toString();
  }

  private String getResourceString(String key)
  {
    // The locale is taken from the editor manager on the first call only. A missing key makes
    // getString throw MissingResourceException.
    if (res2 == null)
    {
      res2 = ResourceBundle.getBundle(
          "com.torberel.wcm.app.xfbuilder.client.form.item.Res",
          theItem.getFormManager().getEditorManager().getUserLocale());
    }
    return res2.getString(key);
  }

  class Renderer
      extends JLabel
      implements TableCellRenderer
  {
    private Color  bgColor      = Color.white;
    private Border selBorder    = BorderFactory.createCompoundBorder(
        BorderFactory.createMatteBorder(1, 1, 1, 1,
    FormItemPropertyPanel.getSelectionBackground()),
        BorderFactory.createEmptyBorder(1, 0, 0, 0));
    private Border notSelBorder = BorderFactory.createCompoundBorder(
        BorderFactory.createMatteBorder(1, 1, 1, 1, Color.white),
        BorderFactory.createEmptyBorder(1, 0, 0, 0));

    public Renderer()
    {
      setForeground(Color.black);
      setBackground(bgColor);
      setBorder(notSelBorder);
      setFont(Font.decode("Dialog"));
    }

    public Component getTableCellRendererComponent(JTable table, Object val,
        boolean isSelected, boolean hasFocus, int row, int column)
    {
      String toolTip = null;
      // The cell value must be an array of PropertyOption. Its first entry is what gets shown.
      PropertyOption[] options = (PropertyOption[])val;

      boolean sameValue = true;
      // Compares each value with the first one, treating two nulls as equal. Values "a", "a", null
      // become mixed at index 2.
      for (int i = 0; i < options.length; i++)
      {
        if (options[i].getValue() == null ? options[0].getValue() != null
            : !options[i].getValue().equals(options[0].getValue()))
        {
          sameValue = false;
          break;
        }
      }

      val = options[0];
      if (val instanceof Vector)
      {
        val = ((Vector)val).firstElement();
      }
      // The label text is the first option's toString.
      setText("" + val);
      // Tooltip only for non-empty text; otherwise it is reset to null, because the renderer is
      // shared across cells.
      if (val != null && !"".equals(val.toString()))
      {
        toolTip = val.toString();
      }
      // Both branches set the border, since the same label paints every cell.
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
        setForeground(Color.black);
      }
      else
      {
        // Gray marks that the entries in the array differ.
        setForeground(Color.gray);
      }
      setToolTipText(toolTip);
      return this;
    }
  }

  class Editor
      extends AbstractCellEditor
      implements TableCellEditor, java.awt.event.ActionListener
  {
    JPanel         panel;
    JTextField     tf;
    JButton        browse;
    Property       property;
    /**
     * True while the mouse is over the browse button. This lets focus moving to the button avoid
     * ending the edit.
     */
    boolean        overBrowse;

    private Color  bgColor = new Color(235, 235, 235);
    private Border border  = BorderFactory.createMatteBorder(1, 1, 1, 1,
        FormItemPropertyPanel.getSelectionBackground());

    Editor(Property prop)
    {
      property = prop;
      overBrowse = false;
      BorderLayout layout = new BorderLayout();
      layout.setHgap(0);
      layout.setVgap(0);
      panel = new JPanel(layout);
      panel.setBackground(Color.red);

      tf = new JTextField();
      tf.setForeground(Color.black);
      tf.setBackground(bgColor);
      tf.setBorder(border);

      browse = new JButton("...");
      // Fixed 12-pixel width. The height of 1 is a minimum that BorderLayout stretches to the
      // panel height.
      browse.setPreferredSize(new Dimension(12, 1));
      browse.setMinimumSize(new Dimension(12, 1));

      panel.add(tf, BorderLayout.CENTER);
      panel.add(browse, BorderLayout.EAST);

      // Pressing Enter in the field commits the edit.
      tf.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          fireEditingStopped();
        }
      });

      // Losing focus to the browse button must not end the edit
      tf.addFocusListener(new FocusAdapter()
      {
        public void focusLost(FocusEvent e)
        {
          if (!overBrowse)
          {
            fireEditingStopped();
          }
        }
      });

      browse.addMouseListener(new MouseAdapter()
      {
        public void mouseEntered(MouseEvent e)
        {
          overBrowse = true;
        }

        public void mouseExited(MouseEvent e)
        {
          overBrowse = false;
        }
      });
      browse.addActionListener(this);
    }

    public Object getCellEditorValue()
    {
      // Typed text is matched against option display names. Unmatched text becomes a new option
      // with the text as both value and name.
      PropertyOption option = property.getOptionWithDisplayName(tf.getText());
      if (option == null)
        option = new PropertyOption(tf.getText(), tf.getText());
      return option;
    }

    public Component getTableCellEditorComponent(JTable table, Object val,
        boolean isSelected, int row, int col)
    {
      PropertyOption[] options = (PropertyOption[])val;
      tf.setText(options[0].toString());
      // Non-editable properties disable both typing and browsing.
      tf.setEditable(property.isEditable());
      browse.setEnabled(property.isEditable());

      boolean sameValue = true;
      for (int i = 0; i < options.length; i++)
      {
        if (options[i].getValue() == null ? options[0].getValue() != null
            : !options[i].getValue().equals(options[0].getValue()))
        {
          sameValue = false;
          break;
        }
      }

      if (sameValue)
      {
        tf.setForeground(Color.black);
      }
      else
      {
        tf.setForeground(Color.gray);
      }
      return (panel);
    }

    public void actionPerformed(ActionEvent e)
    {
      // Editing stops before the browser opens, so the table stores the current text first.
      fireEditingStopped();
      property.theItem.getFormManager().openURLBrowser(property);
    }
  }

  class OptionEditor
      extends DefaultCellEditor
      implements TableCellEditor
  {
    JComboBox cb;
    JTextField tf;
    Property   property;

    private Color  bgColor = new Color(235, 235, 235);

    private Border border  = BorderFactory.createMatteBorder(1, 1, 1, 1,
        FormItemPropertyPanel.getSelectionBackground());

    OptionEditor(Property prop, JComboBox combo)
    {
      super(combo);
      cb = combo;
      cb.putClientProperty("ComboBox.calculateMaxStringLength",
                           Boolean.TRUE);

      property = prop;
      // Relies on the combo's editor component being a JTextField, as in the standard Swing
      // editor.
      tf = (JTextField)cb.getEditor().getEditorComponent();
      tf.setForeground(Color.black);
      tf.setBackground(bgColor);
      tf.setBorder(border);
      
      cb.setRenderer(new ComboBoxTooltipRenderer());
      cb.setFont(tf.getFont());

      cb.addItemListener(new ItemListener()
      {
        public void itemStateChanged(ItemEvent e)
        {
          if (e.getStateChange() == ItemEvent.SELECTED)
          {
            // Choosing the browse entry cancels the edit, so its label is never stored as the URL,
            // and then opens the URL browser. Any other selection commits.
            if (e.getItem() == browseOption)
            {
              fireEditingCanceled();
              property.theItem.getFormManager().openURLBrowser(property);
            }
            else
            {
              fireEditingStopped();
            }
          }
        }
      });

      tf.addKeyListener(new KeyAdapter()
      {
        public void keyPressed(KeyEvent e)
        {
          // Any key press closes the popup, so getCellEditorValue reads the typed text instead of
          // the highlighted item.
          cb.setPopupVisible(false);
        }
      });

      tf.addFocusListener(new FocusAdapter()
      {
        public void focusLost(FocusEvent e)
        {
          // Focus lost while the popup is open, for example while picking from it, does not end
          // the edit.
          if (!cb.isPopupVisible())
          {
            fireEditingStopped();
          }
        }
      });

    }

    public Object getCellEditorValue()
    {
      PropertyOption opt = null;
      // With the popup open, the highlighted entry is the value. Otherwise the text is matched by
      // display name, as in Editor.
      if (cb.isPopupVisible())
      {
        opt = (PropertyOption)cb.getSelectedItem();
      }
      else
      {
        opt = property.getOptionWithDisplayName(tf.getText());
        if (opt == null)
          opt = new PropertyOption(tf.getText(), tf.getText());
      }
      return opt;
    }

    public Component getTableCellEditorComponent(JTable table, Object val,
        boolean isSelected, int row, int col)
    {

      Vector v = property.getValueOptions();
      if (v != null)
      {
        // The model is rebuilt on each edit, so the list shows the property's current options,
        // browse entry included.
        cb.setModel(new DefaultComboBoxModel(v));
        cb.setEditable(property.isEditable());

      }

      if (property.optionValues.size() > 0)
      {
        Object cval = property.getValueOption();
        cb.setSelectedItem(cval);
      }
      // The text shows the current value even when it matches no list entry.
      tf.setText((property.getValueOption()).toString());

      PropertyOption[] options = (PropertyOption[])val;

      boolean sameValue = true;
      for (int i = 0; i < options.length; i++)
      {
        if (options[i].getValue() == null ? options[0].getValue() != null
            : !options[i].getValue().equals(options[0].getValue()))
        {
          sameValue = false;
          break;
        }
      }

      if (sameValue)
      {
        // The inverted low-vision theme needs white text for uniform values.
        if(XFLafHighContrast.SELECTED_THEME == XFLafHighContrast.LOW_VISION_INVERTED){
          cb.setForeground(Color.white);
          tf.setForeground(Color.white);
        } else {
          cb.setForeground(Color.black);
          tf.setForeground(Color.black);          
        }    
      }
      else
      {
        cb.setForeground(Color.gray);
        tf.setForeground(Color.gray);
      }

      // editorComponent is the combo box handed to the DefaultCellEditor constructor.
      return (editorComponent);
    }
  }

    protected Object parseVal(Object value)
    {
        // A null value becomes "". Anything else becomes its toString.
        if (value == null) {
            return "";          
        }
        return value.toString();
    } 
}
