package com.torberel.wcm.app.xfbuilder.client.form.item;

import com.torberel.wcm.app.xfbuilder.client.EditorManager;
import com.torberel.wcm.app.xfbuilder.client.XFormsBuilder;
import com.torberel.wcm.app.xfbuilder.client.data.GenericDataObject;
import com.torberel.wcm.app.xfbuilder.client.util.FormItemFactory;
import com.torberel.wcm.app.xfbuilder.client.util.dialog.XFDialog;

/**
 * Class that represents the TimestampEdit interactivity XFormsBuilder item.
 */
public class XFTimestampEdit extends FormItem {
    /** Constructor
     * @param m reference to the EditorManager
     */    
    public XFTimestampEdit(EditorManager m, FormItemFactory fac) {
        super(m, fac);
        init();
    }

    /**
     * binds the FormItems View methods to it's controlling Methods
     */
    protected void bindViewMethods()
    {
        super.bindViewMethods();
        // This uses the same mandatory guard as the text field.
        connectMethod( getProperty("mandatory"), "setMandatory", new String[]{"java.lang.String"});
        // The date and time captions are bound separately, each passed as a String.
        connectMethod( getProperty("caption_date"), "setDateText", new String[]{"java.lang.String"});
        connectMethod( getProperty("caption_time"), "setTimeText", new String[]{"java.lang.String"});
    }

    /**
     * the View state of an XFTimestampEdit is always edit
     */
    public boolean isEditingControl() {
        return true;
    }
    
    /**
     * This method is connected to the "mandatory" property of the XFTimestampEdit.
     * It realises a consistency test to see whether the change is consistent with the property it is tied to (a
     * field tied to a mandatory property must stay mandatory)
     * WARNING: This method does not set the property, it only acts as a reaction to consistency test failure 
     */
    public void setMandatory(String mandatory) {
        // The check is skipped without a data manager or when consistency checking is off.
        if( getDataManager() != null && getDataManager().isConsistencyChecking() )
        {
          String propertyRef = getProperty("propertyRef").getStringValue();
          GenericDataObject daro = (GenericDataObject)getDataManager().getPropertyNode(propertyRef);
          // Any value other than "true", ignoring case, counts as not mandatory. The argument must
          // not be null.
          if (daro != null && daro.isMandatory() && !mandatory.equalsIgnoreCase("true")) {
            XFDialog.showMessageDialog(XFormsBuilder.getInstance().editorFrame, res.getString("xtit_mandatory_warning"), res.getString("xmsg_reset_mandatory_field"), 0);
            // The value is forced back to "true" after the warning, because the tied data property
            // must stay mandatory.
            setProperty("mandatory", "true", true);
          }
        }
    }
}
