/*
 * Group item whose context menu gets an add-item entry.
 */
package com.torberel.wcm.app.xfbuilder.client.form.item;

import com.torberel.wcm.app.xfbuilder.client.EditorManager;
import com.torberel.wcm.app.xfbuilder.client.util.FormItemFactory;

public class XFList extends XFGroup {
    /**
     * constructor
     */
    public XFList(EditorManager m, FormItemFactory f) {
        super(m, f);
        // Runs after super(m, f) and inserts the entry at position 0 of the inherited contextMenu.
        insertAddItemToContextMenu(contextMenu, 0);
    }
}
