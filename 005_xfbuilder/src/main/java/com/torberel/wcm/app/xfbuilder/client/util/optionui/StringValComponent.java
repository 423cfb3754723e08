package com.torberel.wcm.app.xfbuilder.client.util.optionui;

import com.torberel.wcm.app.xfbuilder.client.OptionActions;

import java.awt.Container;

/**
    This interface corresponds to the components' methods used with properties
    and (wrapped) by StringValue-* components, mainly to get/set the values as strings.
*/
public interface StringValComponent
{
    /**
     * Each implementation has its own string form: "true"/"false" for check boxes, an Option value
     * for combo boxes, the raw text for text fields.
     */
    String getStringValue();
    void setStringValue(String str);
    
    String getKey();
    String getDefault();
    /**
     * Matches java.awt.Component.getParent, so the Swing subclasses satisfy it without extra code.
     */
    Container getParent();
    
    OptionActions.SetPropertyAction getSetPropertyAction();
    
    void canEdit(boolean b); // enables or disables editing of the value
}
