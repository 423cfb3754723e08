/*
 * Backs a property editor with a check box whose value is exchanged as the text "true" or "false",
 * matched case-insensitively on input. It reports its key, normalized default and property action
 * to callers through StringValComponent.
 */
package com.torberel.wcm.app.xfbuilder.client.util.optionui;

import com.torberel.wcm.app.xfbuilder.client.OptionActions;

import javax.swing.JCheckBox;

/**
    This class wraps a JCheckBox to show/set the value as a non-concrete type,
    like a String.
*/
public class StringValCheckBox extends JCheckBox implements StringValComponent
{
    // string value type: "true"/"false"
    
    private String key;
    private String defaultVal;
    private OptionActions.SetPropertyAction action;

    public StringValCheckBox(String key, String defaultVal, OptionActions.SetPropertyAction action)
    {
        this.key = key;
        // This runs before defaultVal is assigned, so an unrecognised default such as "yes" falls
        // back to Boolean.valueOf(null), which is unselected. The next line then stores the
        // normalized "false" as the default.
        setStringValue(defaultVal);
        this.defaultVal = getStringValue();
        this.action = action;
    }

    public String getStringValue()
    {
        return String.valueOf(isSelected());
    }

    public void setStringValue(String str)
    {
        boolean valid = "true".equalsIgnoreCase(str) ||
                "false".equalsIgnoreCase(str);
        if(valid) setSelected(Boolean.valueOf(str).booleanValue());
        else setSelected(Boolean.valueOf(defaultVal).booleanValue());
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
        setEnabled(b);
    }
}
