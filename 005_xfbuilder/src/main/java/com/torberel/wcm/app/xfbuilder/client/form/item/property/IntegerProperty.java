/*
 * Holds an integer-valued property of a form item and supplies the Swing table cell editors and
 * renderer for it. parseXML reads the DOM node in one of two ways: as a list of option elements
 * with one of them selected, or as a single integer text. getEditor lazily builds and caches a
 * combo-box editor for collections and a text-field editor otherwise; destroy drops the cached
 * editor and renderer. Both editors and the renderer receive the cell value as an array of
 * PropertyOption, show its first element and turn gray when the elements' values differ.
 * myParseInt is the one integer parser used by parsing, validation and the editors.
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

class IntegerProperty
    extends Property
{
    /**
     * Built on first getEditor call and reused; destroy resets it so the next call builds a fresh
     * one.
     */
    private TableCellEditor editor = null;
    private TableCellRenderer renderer = null;

    public IntegerProperty(FormItem it, Node n)
    {
        super(it, n);
    }

    public void destroy()
    {
        super.destroy();
        this.editor = null;
        this.renderer = null;

    }



    /**
     *     @see com.torberel.wcm.app.xfbuilder.client.form.item.property.Property#parseXML()
     */
    protected void parseXML()
    {
    	super.parseXML();

        // Reset first so a reparse never keeps a selection from earlier content.
        selectedValue = null;

        if ( isCollection() )
        {
        	// Cleared so parsing the same node again does not append duplicate options.
        	optionValues.clear();

            // Only the first options element is read, and it must exist, since its option children
            // are fetched without a null check.
            NodeList nl1 = ((Element)domrep).getElementsByTagName("options");
            Element options = (Element)nl1.item( 0 );
            NodeList nl2 = options.getElementsByTagName("option");
            for ( int i=0; i < nl2.getLength(); i++)
            {
                Element cnode = (Element)nl2.item(i);
                String csval = "";
                if ( cnode.getFirstChild() != null )
                        csval = cnode.getFirstChild().getNodeValue().trim();
                // A value attribute overrides the text as the integer. For example, <option
                // value="3">Three</option> gives Integer 3 shown as "Three", while text "5" with
                // no attribute gives 5. Non-numeric text with no value attribute throws
                // NumberFormatException.
                String attVal=csval;
                if ( cnode.hasAttribute("value") )
                            attVal = cnode.getAttribute("value");
                    Object oval = new Integer(myParseInt(attVal));
                    String optDisplayName = (csval != null) ? csval : "";
                    // A resource key replaces the display text with the factory's display name,
                    // unless the lookup returns null.
                    if (cnode.hasAttribute("resourceKey"))
	                {
						String key = cnode.getAttribute("resourceKey");
						String tmp = theItem.getFormItemFactory().getPropertyDisplayName(key);
						if (tmp != null)
							optDisplayName = tmp;
					}
                    PropertyOption option = new PropertyOption(oval, optDisplayName);


                    // getAttribute returns an empty string for a missing attribute, so this
                    // compare is safe. If several options are marked selected, the last one wins.
                    if ( cnode.getAttribute("selected").equals("true") )
                    {
                        selectedValue = option;
                    }
                    optionValues.add(option);
            } //for loop end

            // no option marked as selected: fall back to the first one
            if (selectedValue == null)
            {
            	// This needs at least one option element. The fallback is the first instance
            	// stored in optionValues, so it carries the same display name as in the list.
            	selectedValue = (PropertyOption) optionValues.get(0);
            }

        }
        else
        {
            String optDisplayName = "";
            // The node's own value is used unless it has children, in which case the trimmed value
            // of the first child takes over.
            String sval = (domrep.getNodeValue() == null) ? "" : domrep.getNodeValue();

            if(domrep.hasChildNodes()){
				sval = domrep.getFirstChild().getNodeValue();
				if (sval != null) sval = sval.trim();
			}

            if (sval != null)
            	optDisplayName = sval;

            // Empty text parses to 0 here, with an empty display name.
            Integer ival = new Integer(myParseInt(sval));
	        PropertyOption option = new PropertyOption(ival, optDisplayName);
            this.selectedValue = option;



        }

    }

    /**
     * The editor kind is fixed when the editor is first built.
     */
    public TableCellEditor getEditor()
    {
        if(this.editor == null){
        	if ( this.isCollection() )
        	{
         		this.editor = new OptionEditor( this, new JComboBox() );
        	}
        	else
        	{
        		this.editor =  new Editor( this, new JTextField() );
        	}
        }
        return this.editor;
    }

    public TableCellRenderer getRenderer()
    {
        if(this.renderer == null){
            this.renderer = new Renderer();
        }
        return this.renderer;
    }

    public String getValueAsString()
    {
       return getValue().toString();
    }

    public  int getValueAsInt()
    {
       return ((Integer) getValue()).intValue();
    }

    /**
     * @param o the object to be stored in the optionlist
     * @return the string to be displayed for the object
     */
    protected String getOptionValueAsString(Object o){
        return (o == null) ? "" : o.toString();
    }

    /**
     * Integers pass directly; anything else is checked through its string form. For example, "12a"
     * fails, while "" passes because myParseInt turns it into 0.
     */
    boolean validate(Object inobj)
    {
        if(inobj instanceof Integer)
        {
        	return true;
        }

        String str = inobj.toString();
        try
        {
        	myParseInt(str);
        }
        catch (NumberFormatException e)
        {
            return false;
        }

        return true;
    }

// parses an optionally signed decimal; the empty string yields 0
private int myParseInt(String s) throws NumberFormatException
{
	// The value is accumulated in a long, so the range check below cannot itself overflow.
	long val = 0;
	boolean negative = false;
	if(s.length() > 0){
		char[] ch = s.toCharArray();
		int i = 0;
			// A lone "+" or "-" leaves the loop empty and returns 0.
			if(ch[0] == '+'){
				i++;
			}else if(ch[0] == '-'){
				negative = true;
				i++;
			}		
		for( ; i < ch.length; i++){
			if(ch[i] < '0' || ch[i] > '9'){
			    throw new NumberFormatException("not a valid integer: "+s);	
			}
			// The limit depends on the sign. For example, "-2147483648" may reach 2147483648 and
			// is negated to Integer.MIN_VALUE, whereas "2147483648" exceeds MAX_VALUE on its last
			// digit and throws.
			if(val * 10 + (ch[i] - '0') > (negative ? -(long)Integer.MIN_VALUE : Integer.MAX_VALUE)){
			    throw new NumberFormatException("not a valid integer: "+s);
			}
			val *= 10;
			val += ch[i] - '0';  
		}			
	}
	if(negative)
	{ return (int) -val; }
	else
	{ return (int) val; }
}

/**
 * Inner class, so its validate and myParseInt calls use the enclosing property's methods.
 */
class Editor
    extends DefaultCellEditor
{
	private Property property = null;
	private Color bgColor = new Color(235, 235, 235);
	private Border border = BorderFactory.createMatteBorder(1, 1, 1, 1, FormItemPropertyPanel.getSelectionBackground());

	JTextField tf = null;

    public Editor(Property prop, JTextField _tf)
    {
		super(_tf);
		property = prop;
		tf =  _tf;

        // A single click starts editing instead of the default double click.
        setClickCountToStart(1);
        tf.setForeground(Color.blue);
        tf.setBackground(bgColor);
        tf.setBorder(border);

        // Enter commits valid text and cancels the edit for invalid text; losing focus below does
        // the same.
        tf.addActionListener(new ActionListener(){
					public void actionPerformed(ActionEvent e){
						if(validate(tf.getText()))
							fireEditingStopped();
						else
							fireEditingCanceled();
	        		}
		});
        tf.addFocusListener(new FocusAdapter(){
        			public void focusLost(FocusEvent e){
						if(validate(tf.getText()))
							fireEditingStopped();
						else
							fireEditingCanceled();
	        		}
        });




	}

    /**
     * Overridden as public so the anonymous listeners above can fire it. AbstractCellEditor
     * declares it protected.
     */
    public void fireEditingStopped()
    {
    	super.fireEditingStopped();
    }

    // The table stops the edit itself too (another cell clicked); invalid text is cancelled
    // there as well, as getCellEditorValue cannot parse it.
    public boolean stopCellEditing()
    {
		if(validate(tf.getText()))
			return super.stopCellEditing();
		// Returns true after cancelling, so the table treats the edit as finished rather than
		// keeping the editor open.
		cancelCellEditing();
		return true;
    }

    public Object getCellEditorValue()
    {
		// A display-name match comes first, so a typed option label maps back to its value.
		// Otherwise the text is parsed, with empty text as 0. For example, typing "7" with no
		// matching option gives PropertyOption(7, "7").
		PropertyOption option = property.getOptionWithDisplayName(tf.getText());
		if(option == null)
		{
			String text = "".equals(tf.getText())?"0":tf.getText();
			option = new PropertyOption(new Integer(myParseInt(text)), text);
		}

    	return option;
    }


    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
    {
		tf.setEditable(property.isEditable());


		PropertyOption[] options = (PropertyOption[]) value;
		// The array must hold at least one element. Its first element is the text shown.
		tf.setText(""+options[0]);

		// Blue means all values agree; gray marks a mixed value.
		boolean sameValue = true;
		for(int i = 0 ; i < options.length; i++)
		{
			if(!options[i].getValue().equals(options[0].getValue()))
			{
				sameValue = false;
				break;
			}
		}

		if (sameValue)
			tf.setForeground(Color.blue);
		else
			tf.setForeground(Color.gray);


	    return tf;


    }


}

class Renderer  extends JLabel implements TableCellRenderer
{
	 private Color bgColor = Color.white;
	 /**
	  * Both borders have the same size, so the text does not move when selection toggles. The
	  * unselected one is white to blend with the white background.
	  */
	 private Border selBorder = BorderFactory.createCompoundBorder( BorderFactory.createMatteBorder(1, 1, 1, 1, FormItemPropertyPanel.getSelectionBackground()), BorderFactory.createEmptyBorder(1,0,0,0));
	 private Border notSelBorder = BorderFactory.createCompoundBorder( BorderFactory.createMatteBorder(1, 1, 1, 1, Color.white), BorderFactory.createEmptyBorder(1,0,0,0));

    public Renderer()
    {
    	this.setForeground( Color.blue );
		this.setBackground(bgColor);
		this.setBorder(notSelBorder);
        this.setFont(Font.decode("Dialog"));


    }

	public Component getTableCellRendererComponent(JTable table, Object val, boolean isSelected, boolean hasFocus, int row, int column){

		// Same uniformity test as in the editors: every element's value is compared with the
		// first.
		PropertyOption[] options = (PropertyOption[]) val;
		boolean sameValue = true;
		for(int i = 0 ; i < options.length; i++)
		{
			if(!options[i].getValue().equals(options[0].getValue()))
			{
				sameValue = false;
				break;
			}
		}
		val = options[0];
		if(val instanceof Vector)
			val = ((Vector)val).firstElement();

		this.setText(""+val);

		if(isSelected)
		{
		 	this.setBorder(selBorder);
		}else{
		 		this.setBorder(notSelBorder);
		}
		if (sameValue)
		{
			// The inverted low-vision theme draws uniform values in white instead of blue.
			if (XFLafHighContrast.SELECTED_THEME == XFLafHighContrast.LOW_VISION_INVERTED)
				this.setForeground(Color.white);
			else
				this.setForeground(Color.blue);
		}
		else
		{
			this.setForeground( Color.gray );
		}

    	return this;
    }


}

class OptionEditor  extends DefaultCellEditor
{
	private Color bgColor = new Color(235, 235, 235);
	private Border border = BorderFactory.createMatteBorder(1, 1, 1, 1, FormItemPropertyPanel.getSelectionBackground());
	private Property property = null;

	JTextField tf = null;
	JComboBox combo = null;

    public OptionEditor(Property prop, JComboBox cb)
    {
		super(cb);
		cb.putClientProperty("ComboBox.calculateMaxStringLength",Boolean.TRUE);
		property = prop;
		combo = cb;
		cb.setForeground( Color.black );
		cb.setBackground(bgColor);
		cb.setBorder(null);

        // Editing starts on a single click.
        setClickCountToStart(1);

		// The combo's editor component is cast to JTextField; typed text is read from it.
		tf = (JTextField) cb.getEditor().getEditorComponent();
		tf.setForeground(Color.blue);
		tf.setBackground(bgColor);
		tf.setBorder(border);
		cb.setFont(tf.getFont());

		// Choosing an item in the list commits the edit immediately.
		cb.addItemListener(new ItemListener(){
					public void itemStateChanged(ItemEvent e){
						if(e.getStateChange() == e.SELECTED)
				        	fireEditingStopped();
           	}});

        // Any key press hides the popup, so getCellEditorValue reads the typed text instead of the
        // list selection.
        tf.addKeyListener(new KeyAdapter(){
        			public void keyPressed(KeyEvent e){
				        	combo.setPopupVisible(false);
	        		}
		});
        tf.addFocusListener(new FocusAdapter(){
        			public void focusLost(FocusEvent e){
        				// Focus loss while the popup is open is ignored, since clicking into the
        				// list takes focus from the text field.
        				if( ! combo.isPopupVisible())
			        		if(validate(tf.getText()))
								fireEditingStopped();
							else
									fireEditingCanceled();
	        		}
        });
	}


    /**
     * Uses the combo's selected item only while the popup is shown. Otherwise it matches the typed
     * text to an option's display name, then falls back to parsing. Unlike Editor, invalid text
     * becomes 0 instead of throwing; for example, "abc" gives PropertyOption(0, "abc").
     */
    public Object getCellEditorValue(){
    	PropertyOption opt = null;

    	if(combo.isPopupVisible()){
    		opt = (PropertyOption) combo.getSelectedItem();
    	}else{
    	opt = property.getOptionWithDisplayName(tf.getText());
		if(opt == null)
		{
			int val = 0;
			try {
				val = myParseInt(tf.getText());
			}catch (NumberFormatException e){ val = 0; }
			opt = new PropertyOption(new Integer(val), tf.getText());
		}

    }
	    return opt;
    }




    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
    {

		// The model is rebuilt from the property's options each time editing starts, and
		// editability follows the property.
		Vector v = property.getValueOptions();

 		if(v != null){
			combo.setModel( new DefaultComboBoxModel(v));
			combo.setEditable(property.isEditable());
		}
        // The current option is preselected only when options exist.
        if(property.optionValues.size() > 0)
        {
		     Object cval = property.getValueOption();
		     combo.setSelectedItem(cval);
        }
        // The text field is set separately so it shows the current option even when the combo list
        // is empty.
        tf.setText((property.getValueOption()).toString());

       Property.PropertyOption[] options = (Property.PropertyOption[]) value;
		boolean sameValue = true;
		for(int i = 0 ; i < options.length; i++)
		{
			if(!options[i].getValue().equals(options[0].getValue()))
			{
				sameValue = false;
				break;
			}
		}
		
		if (sameValue)
		{
			combo.setForeground(Color.blue);
			tf.setForeground(Color.blue);
		}
		else
		{
			combo.setForeground( Color.gray );
			tf.setForeground(Color.gray);
		}
		


        return combo;
    }
}



	/**
	 * Null becomes 0, an Integer is returned unchanged, and any other object is parsed from its
	 * string form, which can throw NumberFormatException.
	 */
	protected Object parseVal(Object in) {

		if(in == null) return new Integer(0);
		
		if (in instanceof Integer) return in;
		
		return new Integer(myParseInt(in.toString()));
	}

}
