/*
 * Presents a plain text field as a StringValComponent whose value is its raw text. A protected
 * constructor lets subclasses supply a Document that filters input.
 */
package com.torberel.wcm.app.xfbuilder.client.util.optionui;

import com.torberel.wcm.app.xfbuilder.client.OptionActions;

import javax.swing.JTextField;
import javax.swing.text.Document;

/**
    This class wraps a JTextField to show/set the value as a non-concrete type,
    like a String.
*/
public class StringValTextField extends JTextField implements StringValComponent 
{
    // string value type: String
    
    private String key;
    private String defaultVal;
    private OptionActions.SetPropertyAction action;
    
    public StringValTextField(String key, String defaultVal,
        OptionActions.SetPropertyAction action)
    {
        super(defaultVal);
        this.key = key;
        // Reading the text back, instead of keeping the argument, stores a null default as an
        // empty string. With a filtering document, whatever the filter kept becomes the default.
        this.defaultVal = getText();
        this.action = action;
    }

    protected StringValTextField(String key, String defaultVal, Document doc,
        OptionActions.SetPropertyAction action)
    {
        super(doc, defaultVal, 0);
        this.key = key;
        this.defaultVal = getText();
        this.action = action;
    }
    
    public String getStringValue()
    {
        return getText();
    }

    public void setStringValue(String str)
    {
        setText(str);
    }

    public String getKey()
    {
        return key;
    }

    public String getDefault()
    {
        return defaultVal;
    }
    
    public OptionActions.SetPropertyAction getSetPropertyAction()
    {
        return action;
    }

    public void canEdit(boolean b)
    {
        // setEditable, unlike the setEnabled used by the check box and combo box, keeps the text
        // selectable and copyable while it is locked.
        setEditable(b);
    }
}
