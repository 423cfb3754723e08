package com.torberel.wcm.app.xfbuilder.client.util.optionui;

import com.torberel.wcm.app.xfbuilder.client.OptionActions;

import java.util.Vector;

import javax.swing.JComboBox;

/**
    This class wraps a JComboBox to show/set the value as a non-concrete type,
    like a String.
*/
public class StringValComboBox extends JComboBox implements StringValComponent
{
    // string value type: keys of items added
    
    private String key;
    private String defaultVal;
    private OptionActions.SetPropertyAction action;
    
    /**
     * items are expected to be Option instances; the string value is an Option's value, not its
     * display text.
     */
    public StringValComboBox(String key, Vector items,
             String defaultVal, OptionActions.SetPropertyAction action)
    {
        // setEditable(false) restricts the selection to the given items.
        super(items);
        setEditable(false);
        this.key = key;
        // The default is stored as given, unlike the other StringVal components. If it matches no
        // item, the stored default can differ from what the box shows.
        setStringValue(defaultVal);
        this.defaultVal = defaultVal;
        this.action = action;
    }

    public String getStringValue()
    {
        return getSelectedItem() != null ? ((Option)getSelectedItem()).getValue()
                : null;
    }

    /**
     * Selects the first item whose value equals str. If no item matches, the current selection is
     * left unchanged.
     */
    public void setStringValue(String str)
    {
        for(int i = 0; i < getItemCount(); i++)
        {
            Option o = (Option)getItemAt(i);
            
            if(str.equals(o.getValue()))
            {
                setSelectedIndex(i);
                return;
            }
        }
    }

    public String getKey()
    {
        return key;
    }

    public String getDefault()
    {
        return defaultVal;
    }
    
    /**
        Convenience class to use instances of this class as items in JComboBox.
    */
    public static class Option
    {
        private String display;
        private String value;

        public Option(String display, String value)
        {
            this.display = display;
            this.value = value;
        }

        public String toString()
        {
            // the combo box shows the display text
            return display;
        }

        public String getValue()
        {
            return value;
        }
    }
    
    public OptionActions.SetPropertyAction getSetPropertyAction()
    {
        return action;
    }
    
    public void canEdit(boolean b)
    {
        setEnabled(b);
    }
}
