/*
 * Handles a form item property whose value is a size: a non-negative integer, optionally followed
 * by '%'. parseXML reads either one value from the node text or a list of options, and parseSize
 * normalizes each value. In the property table a Renderer shows the value and an Editor wrapping a
 * text field changes it. Both are built on first request and dropped by destroy. The editor checks
 * typed text with the same parseSize rules. When several items are shown at once, the first item's
 * value is displayed, in gray if the items differ.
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
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class SizeProperty extends Property
{
  private TableCellEditor editor = null;
  private TableCellRenderer renderer = null;

  public SizeProperty( FormItem it, Node n )
  {
    super( it, n );
  }

  public void destroy()
  {
    super.destroy();
    editor = null;
    renderer = null;
  }

    /**
     * Parses the size value or the size options from the XML node.
     */
    protected void parseXML()
    {
      super.parseXML();

      // Reset so that a reparse does not keep a selection from an earlier parse.
      selectedValue = null;

      if ( isCollection() )
      {
        // Cleared so that reparsing does not append the options a second time.
        optionValues.clear();

        NodeList nl1 = ( ( Element ) domrep ).getElementsByTagName( "options" );
        Element options = ( Element ) nl1.item( 0 );
        NodeList nl2 = options.getElementsByTagName( "option" );
        for ( int i = 0; i < nl2.getLength(); i++ )
        {
          Element cnode = ( Element ) nl2.item( i );
          String csval = "";
          if ( cnode.getFirstChild()!=null ) {
              csval = cnode.getFirstChild().getNodeValue().trim();
          }
          // The option value comes from the value attribute when present, else from the text; the
          // display name stays the text, so <option value="50%">Half</option> gives value "50%"
          // shown as "Half".
          String attVal = csval;
          if ( cnode.hasAttribute( "value" ) )
          {
            attVal = cnode.getAttribute( "value" );
          }
          // parseSize throws NumberFormatException for text that is not a size, which propagates
          // out of parseXML.
          Object oval = parseSize(attVal);

          String optDisplayName = csval != null ? csval : "";

          // A resource key replaces the display name only when the factory returns a non-null
          // name.
          if ( cnode.hasAttribute( "resourceKey" ) )
          {
            String key = cnode.getAttribute( "resourceKey" );
            String tmp = theItem.getFormItemFactory().getPropertyDisplayName( key );
            if ( tmp != null )
            {
              optDisplayName = tmp;
            }
          }

          PropertyOption option = new PropertyOption( oval, optDisplayName );
          // getAttribute gives an empty string for a missing attribute, so this comparison needs
          // no null check; if several options are marked selected, the last one wins.
          if ( cnode.getAttribute( "selected" ).equals( "true" ) )
          {
            selectedValue = option;
          }
          optionValues.add( option );
        }

        // With no option marked, a new option built from the first option becomes selected. Unlike
        // in the loop, its display name is the value attribute when one is given, so the example
        // above shows "50%" here.
        if ( selectedValue == null )
        {
          Element cnode = ( Element ) nl2.item( 0 );
          // the value is taken from the text content unless a value attribute is given
          String csval = "";
          if ( cnode.getFirstChild()!=null ) {
              csval = cnode.getFirstChild().getNodeValue().trim();
          }
          if ( cnode.hasAttribute( "value" ) )
          {
            csval = cnode.getAttribute( "value" );
          }
          Object oval = parseSize( csval );
          String optDisplayName = csval != null ? csval : "";

          if ( cnode.hasAttribute( "resourceKey" ) )
          {
            String key = cnode.getAttribute( "resourceKey" );
            String tmp = theItem.getFormItemFactory().getPropertyDisplayName( key );
            if ( tmp != null )
            {
              optDisplayName = tmp;
            }
          }

          PropertyOption option = new PropertyOption( oval, optDisplayName );
          selectedValue = option;
        }
      }
      else
      {
        String optDisplayName = "";

        // A single value is read from the node's own value or, if it has children, from its first
        // child.
        String sval = domrep.getNodeValue()==null?"":domrep.getNodeValue();
        if ( domrep.hasChildNodes() )
        {
          sval = domrep.getFirstChild().getNodeValue();
        }

        if ( sval != null )
        {
          optDisplayName = sval;
        }

        // The stored value is normalized but the display keeps the raw text, so " 25 %" is stored
        // as "25%" and shown as " 25 %".
        String ival = parseSize(sval);
        PropertyOption option = new PropertyOption( ival, optDisplayName );
        selectedValue = option;
      }
    }


  public TableCellEditor getEditor()
  {
    // Created on first use and reused until destroy clears it.
    if ( editor == null )
    {
      editor = new Editor( this , new JTextField());
    }
    return editor;
  }

  public TableCellRenderer getRenderer()
  {
    if ( renderer == null )
    {
      renderer = new Renderer();
    }
    return renderer;
  }

  /**
   *  Answer this Property's displayed value in the Property Table.
   *  The editor or renderer will call this method to get the string to display in
   *  the property table.
   */
  public String getValueAsString()
  {
    return getValueOption().getValue() != null ? getValueOption().getValue().toString() : "";
  }

  /**
   * A percentage yields 0; otherwise the absolute number, so "120" gives 120 and "50%" gives 0.
   * The value passes through parseSize again, so unnormalized text such as " 120 " still parses.
   */
  public int getValueAsInt()
  {
      String s = parseSize(getValue().toString());
      if (s.endsWith("%")) {
          return 0;
      }
    return Integer.parseInt(s);
  }

  protected String getOptionValueAsString(Object o)
  {
    // A null option value is shown as an empty string.
    if (o == null ) return "";
      return ""+ o ;
  }

  /**
   * required to check if the entered value is valid.
   * @param o
   */
  boolean validate( Object o )
  {
      // An Integer is accepted as it is; any other object is checked through its toString text.
      if (o instanceof Integer)  return true;
      String str = o.toString();
    try
    {
        parseSize(str);
    }
    catch ( NumberFormatException nfe )
    {
      return false;
    }
    return true;
  }


    // accepts a non-negative integer, optionally followed by '%'
    private String parseSize(String s) throws NumberFormatException{
        // The untrimmed input is kept for the exception message.
        String orgs = s;
        int val = 0;
        boolean percentage = false;
        // Whitespace around the number and before '%' is ignored, so "  25 %" gives "25%". Empty
        // text gives "0" and a lone "%" gives "0%". Only ASCII digits count, and digit strings
        // beyond int range throw.
        s = s.trim();
        if (s.endsWith("%")) {
            s = s.substring(0,s.length()-1).trim();
            percentage = true;
        }
        if (s.length() > 0){
            char[] ch = s.toCharArray();
            for (int i = 0;i<ch.length;i++){
                if (ch[i] < '0' || ch[i] > '9'){
                    throw new NumberFormatException("not a valid size: "+orgs);
                }
                // Guarantees val*10 + digit ≤ Integer.MAX_VALUE before multiplying. For
                // "2147483648", at the last digit val is 214748364 and (2147483647-8)/10 is
                // 214748363, so it throws; "2147483647" passes.
                if (val > (Integer.MAX_VALUE - (ch[i]-'0')) / 10){
                    throw new NumberFormatException("not a valid size: "+orgs);
                }
                val*= 10;
                val += ch[i]-'0';
            }
        }
        // Leading zeros are dropped, so "007 %" becomes "7%".
        if (percentage){
            return String.valueOf(val)+'%';
        }
        return String.valueOf(val);
    }

  //---------------------------------------------------------------------
  // editor
  //---------------------------------------------------------------------

    class Editor extends DefaultCellEditor
    {
      private Property property;
      private Color bgColor = new Color( 235, 235, 235 );
      private Border border = BorderFactory.createMatteBorder( 1, 1, 1, 1,
                                                               FormItemPropertyPanel.getSelectionBackground() );
      /**
       * The same text field handed to DefaultCellEditor, kept so the listeners and overrides can
       * read its text.
       */
      JTextField tf = null;

      public Editor( Property prop, JTextField _tf )
      {
        super( _tf );
        property = prop;
          tf = _tf;
        // A single click starts editing instead of the default double click.
        setClickCountToStart( 1 );
        tf.setForeground( Color.black );
        tf.setBackground( bgColor );
        tf.setBorder( border );
        tf.addActionListener( new ActionListener()
        {
          public void actionPerformed( ActionEvent e )
          {
            // Enter commits valid text and cancels invalid text, which discards what was typed.
            if ( validate( tf.getText() ) )
            {
              fireEditingStopped();
            }
            else
            {
              fireEditingCanceled();
            }
          }
        } );
        tf.addFocusListener( new FocusAdapter()
        {
          // Losing focus follows the same rule as Enter.
          public void focusLost( FocusEvent e )
          {
            if ( validate( tf.getText() ) )
            {
              fireEditingStopped();
            }
            else
            {
              fireEditingCanceled();
            }
          }
        } );
      }

      public void fireEditingStopped()
      {
        super.fireEditingStopped();
      }

      // The table stops the edit itself too (another cell clicked); invalid text is cancelled
      // there as well, as getCellEditorValue cannot parse it.
      public boolean stopCellEditing()
      {
        if ( validate( tf.getText() ) )
        {
          return super.stopCellEditing();
        }
        cancelCellEditing();
        // Returning true lets the table finish the edit; the cancel has already restored the old
        // value.
        return true;
      }

      public Object getCellEditorValue()
      {
        // Text equal to an existing option's display name yields that option. Other text becomes a
        // new option whose value and display are both the normalized size, so " 25 % " gives
        // "25%".
        PropertyOption option = property.getOptionWithDisplayName( tf.getText() );
        if ( option == null )
        {
            option = new PropertyOption( parseSize(tf.getText()), parseSize(tf.getText()) );
        }
        return option;
      }

      public Component getTableCellEditorComponent( JTable table, Object value, boolean isSelected, int row, int column )
      {
          // value contains the options of all edited items
          tf.setEditable( property.isEditable() );
          // Expects an array with at least one option; the first one's text is shown, and gray
          // text marks items whose values differ.
          PropertyOption options[] = ( PropertyOption[] ) value;
          tf.setText( "" + options[0]);
          boolean sameValue = true;
          for(int i=0;i<options.length;i++){
              if (!options[i].getValue().equals( options[0].getValue())){
                  sameValue = false;
                  break;
              }
          }
          if (sameValue){
              tf.setForeground(Color.black);
          } else {
              tf.setForeground(Color.gray);
          }
        return tf;
      }
    }

    //---------------------------------------------------------------------
    // renderer
    //---------------------------------------------------------------------

    class Renderer extends JLabel implements TableCellRenderer
    {
      private Color bgColor = Color.white;

      /**
       * The selected and unselected borders use the same insets, so the text does not shift when
       * selection changes.
       */
      private Border selBorder = BorderFactory.createCompoundBorder
        (
          BorderFactory.createMatteBorder( 1, 1, 1, 1, FormItemPropertyPanel.getSelectionBackground() ),
          BorderFactory.createEmptyBorder( 1, 0, 0, 0 )
        );

      private Border notSelBorder = BorderFactory.createCompoundBorder
        (
          BorderFactory.createMatteBorder( 1, 1, 1, 1, Color.white ),
          BorderFactory.createEmptyBorder( 1, 0, 0, 0 )
        );

      public Renderer()
      {
        setForeground( Color.black );
        setBackground( bgColor );
        setBorder( notSelBorder );
        // Uses the logical Dialog font so the label matches the platform's default dialog text.
        setFont( Font.decode( "Dialog" ) );
      }


      public Component getTableCellRendererComponent( JTable table, Object val, boolean isSelected, boolean hasFocus, int row, int column )
      {
          // val contains the options of all displayed items
          PropertyOption options[] = ( PropertyOption[] ) val;
          // Any value unequal to the first marks the cell as mixed.
          boolean sameValue = true;
          for(int i=0;i<options.length;i++){
              if (!options[i].getValue().equals( options[0].getValue())){
                  sameValue = false;
                  break;
              }
          }
          // display first occurence
          val = options[0];
          if ( val instanceof Vector )
          {
            val = ( ( Vector ) val ).firstElement();
          }

        // The label text is the toString of the first item's option.
        setText( "" + val );

        if ( isSelected )
          setBorder( selBorder );
        else
          setBorder( notSelBorder );

        if ( sameValue )
        {
          // Uniform values use white text under the inverted low-vision theme and black otherwise;
          // mixed values are gray in every theme.
          if ( XFLafHighContrast.SELECTED_THEME == XFLafHighContrast.LOW_VISION_INVERTED )
          {
            setForeground( Color.white );
          }
          else
          {
            setForeground( Color.black );
          }
        }
        else
        {
          setForeground( Color.gray );
        }

        return this;
      }
    }

    protected Object parseVal( Object o ){
        // Null maps to "0"; anything else is its toString, not checked against the size rules.
        if (o==null) return "0";
        return o.toString();
    }


}
