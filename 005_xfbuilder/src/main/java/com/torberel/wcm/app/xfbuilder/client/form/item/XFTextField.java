package com.torberel.wcm.app.xfbuilder.client.form.item;

import com.torberel.wcm.app.xfbuilder.client.EditorManager;
import com.torberel.wcm.app.xfbuilder.client.XFormsBuilder;
import com.torberel.wcm.app.xfbuilder.client.data.GenericDataObject;
import com.torberel.wcm.app.xfbuilder.client.util.FormItemFactory;
import com.torberel.wcm.app.xfbuilder.client.util.dialog.XFDialog;

/**
 * Class that represents the TextField interactivity XFormsBuilder item.
 */
public class XFTextField extends FormItem {

    static final String defTagName = "xftextfield";

    static final String defHRName = "XFTextField";

    static final String defCaption = "TextField";

    /**
     * constructor
     * 
     * @param m
     *            reference to the EditorManager
     */
    public XFTextField(EditorManager m, FormItemFactory f) {
        super(m, f);
        init();
    }

    /**
     * binds the FormItems View methods to it's controlling Methods
     */
    protected void bindViewMethods() {
        super.bindViewMethods();
        // Every change of "mandatory" reaches setMandatory as a String, which may force the value
        // back to "true".
        connectMethod(getProperty("mandatory"), "setMandatory", new String[] { "java.lang.String" });
    }

    /**
     * checks if the FormItem represents an editing field
     * 
     * @return true
     */
    public boolean isEditingControl() {
        return true;
    }

    /**
     * This method is connected to the "mandatory" property of the
     * XFTextField. It realises a consistency test to see whether
     * the change is consistent with the property it is tied to (a field tied
     * to a mandatory property must stay mandatory) WARNING: This method does
     * not set the property, it only acts as a reaction to consistency test failure
     */
    public void setMandatory(String mandatory) {
        // The check runs only with a data manager that has consistency checking on. Otherwise any
        // value is accepted.
        if (getDataManager() != null && getDataManager().isConsistencyChecking()) {
            String propertyRef = getProperty("propertyRef").getStringValue();
            GenericDataObject daro = (GenericDataObject) getDataManager().getPropertyNode(propertyRef);
            // Any value other than "true", ignoring case, counts as not mandatory. The argument
            // must not be null.
            if (daro != null && daro.isMandatory() && !mandatory.equalsIgnoreCase("true")) {
                XFDialog.showMessageDialog(XFormsBuilder.getInstance().editorFrame, res
                        .getString("xtit_mandatory_warning"), res.getString("xmsg_reset_mandatory_field"),
                        0);
                // The value is restored to "true" after the warning, because the referenced data
                // property is mandatory.
                setProperty("mandatory", "true", true);
            }
        }
    }
}
