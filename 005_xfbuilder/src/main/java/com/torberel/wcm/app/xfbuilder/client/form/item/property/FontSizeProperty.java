/*
 * Models a form item's font-size property for a Swing property table. parseXML reads the size from
 * the item's XML node, either as a list of options or as a single value, and stores it as
 * PropertyOption objects in the inherited selectedValue and optionValues fields. parseFontSize
 * turns HTML sizes, bare numbers and "pt" strings into point sizes. toHTMLSize maps point sizes
 * back to HTML sizes 1 to 7 for getValueAsString. The inner editors and renderer read those same
 * inherited fields, and parse typed text through parseFontSize when it matches no option.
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
import java.util.Iterator;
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
 * Each PropertyOption pairs a stored size value with the text shown in the table.
 */
class FontSizeProperty extends Property {
  /**
   * Returned by parseFontSize for any bare number below 1, so "0" or "-3" gives "2".
   */
  public static final int minFontSize = 2;
  public static final int maxFontSize = 128;
  /**
   * Bounds used by toHTMLSize: a point size at or below 8 maps to HTML size 1, and one above 36
   * maps to 7.
   */
  public static final int minFontPointSize = 8;
  public static final int maxFontPointSize = 36;


  /**
   * Created lazily by getEditor and getRenderer and reused on later calls; destroy clears both so
   * the next request builds new ones.
   */
  private TableCellEditor editor = null;
  private TableCellRenderer renderer = null;

  public FontSizeProperty(FormItem item, Node node) {
    super(item,node);
  }

  public void destroy(){
    super.destroy();

    editor = null;
    renderer = null;
  }

  /*
   * parse xml to read data out of control
   */
  protected void parseXML(){
    super.parseXML();

    // Cleared first so that a selection from an earlier parse cannot survive when no option is
    // marked selected.
    selectedValue = null;

    if (isCollection()) {//  this is a collection
      // Emptied before reading so that parsing again does not append duplicate options.
      optionValues.clear();
        // get option values for list
      NodeList optionsList = ((Element)domrep).getElementsByTagName("options");
      // Only the first options element is read. At least one option element is needed, because the
      // fallback below takes the first one.
      Element options = (Element)optionsList.item(0);
      NodeList optionNodes = options.getElementsByTagName("option");
      for (int i = 0; i < optionNodes.getLength(); i++) {
        Element cnode = (Element)optionNodes.item(i);
        String csval = "";
        if (cnode.getFirstChild() != null) {
          // The option text is trimmed, and an option with no child node keeps an empty text.
          csval = cnode.getFirstChild().getNodeValue().trim();
        }
        String attVal = csval;
        // A value attribute replaces the text as the stored value, though the branches below may
        // still override it.
        if (cnode.hasAttribute("value"))
          attVal = cnode.getAttribute("value");
        String optDisplayName = (csval != null ? csval : "");
        // A resource key swaps the shown text for a looked-up display name, but only when the
        // factory returns one.
        if (cnode.hasAttribute("resourceKey")) {
          String key = cnode.getAttribute("resourceKey");
          String tmp = theItem.getFormItemFactory().getPropertyDisplayName(key);
          if (tmp != null)
            optDisplayName = tmp;
        }

        // Picks the stored value from the display text. A blank text with value "12" stores blank,
        // so the default size stays unset; a blank text with any other value keeps that value.
        // "14pt" stores "14". Any other text is read by parseFontSize as an HTML size, so "4"
        // stores "14".
        if (optDisplayName.equals("")){
          if (attVal.equals("12"))
            attVal = "";
        }
        else if (optDisplayName.endsWith("pt")){
          String ps =  optDisplayName.substring(0, optDisplayName.length() -2).trim();
          attVal = ps;
        }
        else{
          attVal = parseFontSize(optDisplayName);
        }

        PropertyOption option =
            new PropertyOption(attVal, optDisplayName);
        // getAttribute returns an empty string for a missing attribute, so only an explicit "true"
        // selects; if several options are marked, the last one wins.
        if (cnode.getAttribute("selected").equals("true")) {
          selectedValue = option;
        }
        optionValues.add(option);
      }
      // No option was marked selected, so the first list entry built above is the selection.
      if (selectedValue == null) {
        selectedValue = (PropertyOption) optionValues.get(0);
      }
    } else { // single value with no collection
      String optDisplayName = "";
      // A plain value comes from the node's own value or, when the node has children, from its
      // first child's value. The raw text is shown and the parsed point size is stored.
      String sval = domrep.getNodeValue() == null
          ? ""
          : domrep.getNodeValue();
      if (domrep.hasChildNodes()) {
        // The first child's value can be null, for instance for an element child; the display then
        // stays blank and parseFontSize gives "12".
        sval = domrep.getFirstChild().getNodeValue();
      }
      if (sval != null) {
        optDisplayName = sval;
      }
      Object val = parseFontSize(sval);

      PropertyOption option = new PropertyOption(val,optDisplayName);
      selectedValue = option;
    }
  }


  /**
   * A list property gets a combo-box editor and a plain property gets a text-field editor; the
   * choice is fixed at the first call.
   */
  public TableCellEditor getEditor(){
    if (editor == null){
      if (isCollection()) {//	has option
        editor = new OptionEditor(this, new JComboBox());
      } else { // no options
        editor = new Editor(this, new JTextField());
      }
    }
    return editor;
  }

  public TableCellRenderer getRenderer(){
    if (renderer == null){
      renderer = new Renderer();
    }
    return renderer;
  }

  /**
   * Converts the stored point size back to an HTML size, e.g. "16" gives "5" and blank gives
   * blank.
   */
  public String getValueAsString(){
    return toHTMLSize(getValue().toString());
  }
  public int getValueAsInt(){
    int ret = 0;
    // The stored value is in points and is passed to parseFontSize as such, so "5" gives 5 and a
    // blank value gives 12.
    String s = parseFontSize(getValue().toString().trim() + "pt");
    try{
      ret = Integer.parseInt(s);
    }
    catch(NumberFormatException e){
       ret = 0;
    }
    return ret;
  }

  /**
   * Null gives an empty string, so a missing option shows as blank text.
   */
  protected String getOptionValueAsString(Object o) {
    if ( o == null) {
      return "";
    }
    return o.toString();
  }

  /**
   * Accepts blank text, or an integer with an optional trailing "pt". "14pt" and "-3" pass. "14
   * pt" fails because the space stays before parseInt, and "big" fails.
   */
  boolean validate(Object o){
    String str = o.toString().trim();
    if ("".equals(str))
      return true;

    if(str.endsWith("pt")){
      str = str.substring(0, str.length()-2);
    }

    try{
        Integer.parseInt(str);
    }
    catch(NumberFormatException e){
       return false;
    }
    return true;
  }

  /**
   * Returns a point size as a string. Text ending in "pt" is returned as that number unchanged, so
   * "100pt" gives "100". A bare number below 1 gives 2, and 1 to 6 is read as an HTML size. 7 or
   * more uses (n - 3) * 12, so "7" gives "48". Null, blank or non-numeric text gives "12".
   */
  private String parseFontSize(String size) {
    int ret = 12; // points, default 3 (12pt) is the HTML default size
    try {

      if (size != null && size.endsWith("pt")) { 	  //  point size
        size = size.substring(0, size.length() -2).trim();
        int isize = Integer.parseInt(size);
        return String.valueOf(isize);
      }

      if(size != null && size.length() > 0)
      {
        int isize = Integer.parseInt(size);
        if(isize < 1)
          ret = minFontSize;
        else if(isize < 7) //html size
        {
          // Maps HTML sizes 1 to 6 to 8, 10, 12, 14, 18 and 24 points.
          switch(isize)
          {
            case 1:
            {
              ret = 8;
            }
            break;
            case 2:
            {
              ret = 10;
            }
            break;
            case 3:
            {
              ret = 12;
            }
            break;
            case 4:
            {
              ret = 14;
            }
            break;
            case 5:
            {
              ret = 18;
            }
            break;
            case 6:
            {
              ret = 24;
            }
            break;
            case 7:
            {
              ret = 36;
            }
            break;
          }
        }
        else
          ret = (isize - 3) * 12;
      }
    }
    catch (NumberFormatException e) {
      // Reached for text like "abc" or "12px", and also for "abcpt", because the pt branch parses
      // inside the same try.
      ret = 12;
    }
    return String.valueOf(ret);
  }


  /**
   * Maps a point size onto HTML sizes 1 to 7. Up to 8 gives 1 and above 36 gives 7. Otherwise the
   * upper bounds are 10, 12, 14, 18, 24 and 36, so 16 gives 5. Blank stays blank so an unset size
   * stays unset. Non-numeric text gives "3".
   */
  private String toHTMLSize(String size){
  if(size.trim().equals(""))
    return "";
  size = size.trim();
  try{
    int iSize = Integer.parseInt(size);
    // The checks run in order, so each later bound only sees sizes above the earlier ones; 11
    // falls through to the 12 bound and gives 3.
    if(iSize <= minFontPointSize)
      iSize = 1;
    else if(iSize > maxFontPointSize)
      iSize = 7;
    else if(iSize <= 10)
      iSize = 2;
    else if(iSize <= 12)
      iSize = 3;
    else if(iSize <= 14)
      iSize = 4;
    else if(iSize <= 18)
      iSize = 5;
    else if(iSize <= 24)
      iSize = 6;
    else if(iSize <= 36)
      iSize = 7;
    return String.valueOf(iSize);
  }
  catch(NumberFormatException e){
     // Suffixed text also ends here, so "14pt" gives "3".
     return "3";
  }
}
  /**
   * Text-field editor for a single-value size. One click starts editing, and pressing Enter or
   * leaving the field commits valid text and discards invalid text.
   */
  class Editor extends DefaultCellEditor {
    private Property property;
    private Color bgColor = new Color(235, 235, 235);
    private Border border = BorderFactory.createMatteBorder(1, 1, 1, 1, FormItemPropertyPanel.
        getSelectionBackground());

    JTextField tf = null;
    public Editor(Property prop, JTextField textField) {
      super(textField);
      property = prop;
      tf = textField;
      setClickCountToStart(1);

      tf.setForeground(Color.blue);
      tf.setBackground(bgColor);
      tf.setBorder(border);

      tf.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          if (validate(tf.getText())){
            stopCellEditing();
          } else {
            cancelCellEditing();
          }
        }
      });

      tf.addFocusListener(new FocusAdapter() {
        public void focusLost(FocusEvent e){
          if (validate(tf.getText())){
            stopCellEditing();
          } else {
            cancelCellEditing();
          }
        }
      });
    }

    public void fireEditingStopped() {
      super.fireEditingStopped();
    }

    public Object getCellEditorValue() {
      // validation is done via action listener earlier

      PropertyOption option = property.getOptionWithDisplayName(tf.getText());
      // Typed text that matches an option's display name reuses that option. Otherwise the text is
      // parsed as in parseFontSize, so "14pt" stores "14", a bare "3" stores "12" and a bare "14"
      // stores "132".
      if (option == null){
        String val = parseFontSize(tf.getText());
        option = new PropertyOption(val, tf.getText());
      }

      return option;
    }

    /**
     * The table passes one PropertyOption per edited item. The first one's text is shown, and a
     * gray foreground marks items whose stored values differ.
     */
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        tf.setEditable(property.isEditable());

        // The value must be a non-empty PropertyOption array, since index 0 is read without a
        // check.
        PropertyOption options[] = (PropertyOption[]) value;
        tf.setText("" + options[0]);

        // compare values of all elements, use gray if no selection
        boolean sameValue = true;
        for (int i = 0; i < options.length; i++) {
          if (!options[i].getValue().equals(options[0].getValue())) {
            sameValue = false;
            break;
          }
        }
        if (sameValue)
         tf.setForeground(Color.black);
        else
         tf.setForeground(Color.gray);

        return tf;
    }
  }


  /**
   * Shows the first item's option text in a label, with a selection-colored border when the row is
   * selected and a white border otherwise.
   */
  class Renderer extends JLabel implements TableCellRenderer{
    private Color bgColor = Color.white;
    private Border selBorder = BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, FormItemPropertyPanel.
        getSelectionBackground()), BorderFactory.createEmptyBorder(1, 0, 0, 0));

    private Border notSelBorder = BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, Color.white), BorderFactory.createEmptyBorder(1, 0, 0, 0));

    public Renderer() {
        setForeground(Color.blue);
        setBackground(bgColor);
        setBorder(notSelBorder);
        setFont(java.awt.Font.decode("Dialog"));
    }

    /**
     * set the selected border
     */
    public Component getTableCellRendererComponent(JTable table, Object val, boolean isSelected, boolean hasFocus, int row, int column) {

      PropertyOption options[] = (PropertyOption[]) val;

      // compare values of all elements, use gray if no selection
      boolean sameValue = true;
      for (int i = 0; i < options.length; i++) {
        if (!options[i].getValue().equals(options[0].getValue())) {
          sameValue = false;
          break;
        }
      }
      val = options[0];

      if (val instanceof Vector)
        val = ((Vector)val).firstElement();
      setText("" + val);

      if (isSelected) {
        setBorder(selBorder);
      } else {
        setBorder(notSelBorder);
      }

      // high contrast mode
      if( sameValue )
      {
        // When all items share a value, the text is white under the low-vision inverted theme and
        // black otherwise; differing values stay gray.
        if(XFLafHighContrast.SELECTED_THEME == XFLafHighContrast.LOW_VISION_INVERTED)
          setForeground(Color.white);
		else
          setForeground(Color.black);
      }
      else
        setForeground(Color.gray);
      return this;
    }
  }


  /**
   * Combo-box editor for list properties, whose text field also takes typed sizes when the
   * property is editable. While the popup is open, a choice commits directly; with the popup
   * closed, the typed text is validated first.
   */
  class OptionEditor extends DefaultCellEditor {
    private Color bgColor = new Color(235, 235, 235);
    private Border border = BorderFactory.createMatteBorder(1, 1, 1, 1, com.torberel.wcm.app.xfbuilder.client.form.FormItemPropertyPanel.
        getSelectionBackground());
    private Property property;

    JTextField tf = null;
    JComboBox combo = null;
    public OptionEditor(Property prop, JComboBox comboBox) {
      super(comboBox);
      comboBox.putClientProperty("ComboBox.calculateMaxStringLength", java.lang.Boolean.TRUE);
      property = prop;
      combo = comboBox;
      comboBox.setForeground(Color.black);
      comboBox.setBackground(bgColor);

      comboBox.setBorder(null);

      setClickCountToStart(1);
      tf = (JTextField) comboBox.getEditor().getEditorComponent();
      tf.setForeground(Color.blue);
      tf.setBackground(bgColor);
      tf.setBorder(border);
      comboBox.setFont(tf.getFont());
      comboBox.addItemListener(new ItemListener() {
        public void itemStateChanged(ItemEvent e) {
          if (e.getStateChange() == ItemEvent.SELECTED) {
            // check for validity here
            // if it is valid - stop editing
            // if invalid - cancel editing

            if (!combo.isPopupVisible()){
              if (validate(tf.getText())){
                stopCellEditing();
              } else {
                cancelCellEditing();
              }
            }
            else{
                stopCellEditing();
            }
          }
        }
      });

      tf.addKeyListener(new KeyAdapter(){
        public void keyPressed(KeyEvent e){
          // Any key press closes the popup, so the Enter, focus loss or selection that follows
          // takes the validated typed-text path instead of committing the list choice.
          combo.setPopupVisible(false);
        }
      });

      tf.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          if (!combo.isPopupVisible()){
            if (validate(tf.getText())){
              stopCellEditing();
            } else {
              cancelCellEditing();
            }
          }
        }
      });

      tf.addFocusListener(new FocusAdapter() {
        public void focusLost(FocusEvent e){

          if (!combo.isPopupVisible()){
            if (validate(tf.getText())){
              stopCellEditing();
            } else {
              cancelCellEditing();
            }
          }
        }
      });

    }

    /**
     * With the popup closed, invalid text cancels the edit but still returns true, so callers
     * treat editing as finished. With the popup open, the list choice is committed without
     * validation.
     */
    public boolean stopCellEditing(){
      if (!combo.isPopupVisible()){
        if (validate(tf.getText())){
          return super.stopCellEditing();
        } else {
          cancelCellEditing();
          return true;
        }
      }
      return super.stopCellEditing();
    }

    public Object getCellEditorValue() {

      PropertyOption opt = null;
      // An open popup means the list choice wins. Otherwise the typed text is matched or parsed
      // the same way as in the plain editor's getCellEditorValue.
      if (combo.isPopupVisible()) {
        opt = (PropertyOption) combo.getSelectedItem();
      } else {
        opt = property.getOptionWithDisplayName(tf.getText());
        if (opt == null){
          opt = new PropertyOption(parseFontSize(tf.getText()), tf.getText());
        }
      }
      return opt;

    }

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {

      // Rebuilds the model from the property's options on each call so that list changes show up;
      // the editable flag is only set when options exist.
      Vector values = property.getValueOptions();
      if (values != null) {
        combo.setModel(new DefaultComboBoxModel(values));
        combo.setEditable(property.isEditable());
      }
        // set the selected value
      if ( property.optionValues.size() > 0) {
        Object cval = property.getValueOption();
        combo.setSelectedItem(cval);
      }

      // The text field shows the property's own current option rather than the passed-in array,
      // which only drives the coloring below.
      tf.setText(property.getValueOption().toString());

      // compare values of all elements, use gray if no selection
      PropertyOption options[] = (PropertyOption[]) value;
      boolean sameValue = true;
      for (int i = 0; i < options.length; i++) {
        if (!options[i].getValue().equals(options[0].getValue())) {
          sameValue = false;
          break;
        }
      }
      if (sameValue){
        combo.setForeground(Color.black);
        tf.setForeground(Color.black);
      }
      else{
        combo.setForeground(Color.gray);
        tf.setForeground(Color.gray);
      }

      // editorComponent is the inherited DefaultCellEditor field, here the combo box passed to the
      // constructor.
      return editorComponent;
    }
  }
  /**
   *  checks whether the vector contains the PropertyOption,
   *  val refers to the PropertyOption.value, str refers to the PropertyOption.toString
   * 
   */
   protected boolean containsOption(Vector v, String val, String str){
    
      // A null entry matches only a null val. Other entries need both the stored value and the
      // display text to be equal, e.g. value "14" together with text "14pt".
      for (Iterator iterator = v.iterator(); iterator.hasNext(); ){
        Object o = iterator.next();
        if ( o == null){
          if (val == null)
            return true;
        } else {
          PropertyOption option = (PropertyOption)o;
          if ( option.getValue().equals(val)){
            if ( option.toString().equals(str))
              return true;
          }
        }
    }
    return false;
   }
   
   /**
    * Looks for an option whose value and display text both equal the arguments, with null matching
    * null. The current selection is tried first, then optionValues in order, and the first match
    * or null is returned.
    */
   protected PropertyOption getOption(Object value, String str){
    PropertyOption opt = null;
    PropertyOption current = selectedValue;
    if ( current != null ){
      if ( (value == null && current.getValue() == null ) || (value !=null && value.equals(current.getValue()))) {
        if ( current != null ){
          if ( (str == null && current.toString() == null ) || (str !=null && str.equals(current.toString())))
            opt = current;
        }
      }
    }
    if (opt == null){
      for (Iterator iterator = optionValues.iterator(); iterator.hasNext(); ){
        current = (PropertyOption) iterator.next();
        if ( current != null ){
          if ( (value == null && current.getValue() == null ) || (value !=null && value.equals(current.getValue()))) {
              if ( current != null ){
                if ( (str == null && current.toString() == null ) || (str !=null && str.equals(current.toString()))){
                  opt = current;
                  break;
                }
              }
            }
          }
      }
    }
    return opt;
   }

   /**
    * Null becomes "0", and anything else becomes its string form.
    */
   protected Object parseVal(Object o) {
    if(o == null)
      return "0";

    return o.toString();
  }
}
