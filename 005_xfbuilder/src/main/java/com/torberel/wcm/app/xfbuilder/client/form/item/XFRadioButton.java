package com.torberel.wcm.app.xfbuilder.client.form.item;

import com.torberel.wcm.app.xfbuilder.client.EditorManager;
import com.torberel.wcm.app.xfbuilder.client.util.FormItemFactory;

/**
 * Class that represents the RadioButton interactivity XFormsBuilder item.
 */
public class XFRadioButton extends FormItem {
    /**
     * Default tag name, readable name and caption of this item type, visible within the package.
     */
    static final String defTagName = "xfradiobutton";

    static final String defHRName = "XFRadioButton";

    static final String defCaption = "RadioButton";

    /**
     * constructor
     * 
     * @param m
     *            reference to the EditorManager
     */
    public XFRadioButton(EditorManager m, FormItemFactory f) {
        super(m, f);
        init();
    }

    /**
     * @return true
     */
    public boolean isEditingControl() {
        // A radio button always counts as an editing control.
        return true;
    }
}
