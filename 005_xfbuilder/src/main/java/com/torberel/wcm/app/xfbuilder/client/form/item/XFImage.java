/*
 * An image form item with a context-menu toggle for its "header" property. A click flips the
 * property between "true" and "false" through the form manager. bindViewMethods ties the property
 * to setHeader, which tints the view and swaps the menu text between table header and table body.
 * initContextMenu disables the toggle inside a grouping whose "onecell" is true.
 */
package com.torberel.wcm.app.xfbuilder.client.form.item;

import com.torberel.wcm.app.xfbuilder.client.EditorManager;
import com.torberel.wcm.app.xfbuilder.client.util.FormItemFactory;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

public class XFImage extends FormItem {
  static final String defTagName = "xfimage";
  static final String defHRName = "XFImage";
  static final String defCaption = "Image";

  JMenuItem headerItem = null;

  public XFImage(EditorManager man, FormItemFactory parent) {
    super(man, parent);
    init();
    addContextMenuEntry(null);
    headerItem = addContextMenuEntry(res.getString("xmit_TableHeader"));
    headerItem.setName("item_table_header");

    ActionListener al = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (e.getSource() == headerItem) {
          String val = getProperty("header").getStringValue();
          // Any casing of "true" counts as on; every other value, including empty, turns the
          // header on.
          if (val.equalsIgnoreCase("true")) {
            val = "false";
          }
          else {
            val = "true";
          }
          // The view itself is not touched here; it changes through setHeader, which is bound to
          // the "header" property.
          getFormManager().setPropertyWithTransaction(that, "header", val);
        }
      }
    };
    headerItem.addActionListener(al);

  }

  protected void bindViewMethods() {
    super.bindViewMethods();
    // Connects the "header" property to setHeader(String).
    connectMethod(getProperty("header"), "setHeader", new String[] {"java.lang.String"});
  }

  public void destroy() {
    super.destroy();
    headerItem = null;
  }

  public void setHeader(String s) {
    // Boolean.valueOf ignores case, so "TRUE" gives true, while null or any other text gives
    // false.
    boolean b = Boolean.valueOf(s).booleanValue();
    if (b) {
      // The tint is stored under the key "header", so removeFilterColor("header") takes exactly
      // this colour off again.
      addFilterColor("header", 128, 128, 255);
      headerItem.setText(res.getString("xmit_TableBody"));
    }
    else {
      removeFilterColor("header");
      headerItem.setText(res.getString("xmit_TableHeader"));
    }
    if (getFormManager() != null) {
      getFormManager().getFormModel().setChanged();
    }
    getJCView().repaint();
  }

  // Overrides
  // FormItem::initContextMenu

  protected void initContextMenu() {
    super.initContextMenu();
    // The toggle is disabled only when the parent is an XFGrouping whose "onecell" property is
    // "true" in any case.
    if ((this.getParent() instanceof XFGrouping) && ((FormItem) this.getParent()).hasProperty("onecell") && ((FormItem) this.getParent()).getProperty("onecell").
        getStringValue().equalsIgnoreCase("true")) {
      headerItem.setEnabled(false);
    }
    else {
      headerItem.setEnabled(true);
    }
  }
}
