package com.torberel.wcm.app.xfbuilder.client.form.item;

import com.torberel.wcm.app.xfbuilder.client.EditorManager;
import com.torberel.wcm.app.xfbuilder.client.util.FormItemFactory;

/**
 * Class that represents the TextArea interactivity XFormsBuilder item.
 */
public class XFTextArea extends FormItem {
    /**
     * Default tag name, readable name and caption of this item type, visible within the package.
     */
    static final String defTagName = "xftextarea";

    static final String defHRName = "XFTextArea";

    static final String defCaption = "TextArea";

    /**
     * constructor
     * 
     * @param m
     *            reference to the EditorManager
     */
    public XFTextArea(EditorManager m, FormItemFactory f) {
        super(m, f);
        init();
    }

    /**
     * A text area always counts as an editing control.
     */
    public boolean isEditingControl() {
        return true;
    }
}
