/*
 * A label form item that can be marked as a table header, linked to another item ("link"), or
 * linked to a control ("linkedControl"), each from its own context-menu entry. Changes are
 * collected in a SetPropertyTransaction, committed, and reported to the form manager as
 * UDSetProperties undoable edits. The bound view methods link(String) and linkControl(String) then
 * copy the stored ids into the manager's linkMap/revLinkMap and linkControlMap/revLinkControlMap.
 * Turning the header on clears both links in the same transaction, and creating either link sets
 * the header to "false". destroy removes any link another label holds to this one.
 */
package com.torberel.wcm.app.xfbuilder.client.form.item;

import com.torberel.wcm.app.xfbuilder.client.EditorManager;
import com.torberel.wcm.app.xfbuilder.client.form.FormManager;
import com.torberel.wcm.app.xfbuilder.client.form.item.property.SetPropertyTransaction;
import com.torberel.wcm.app.xfbuilder.client.util.FormItemFactory;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.event.UndoableEditEvent;

/*
 * called for label tag
 *The 'header' property is needed for the form output. The context menu
 *entry deals with the behaviour in the editor
 */

public class XFLabel extends FormItem implements Linkable, ControlLinkable {
  static final String PROPERTY_HEADER = "header";
  static final String PROPERTY_LINK = "link";
  static final String PROPERTY_LINKEDCONTROL = "linkedControl";

  static final String defTagName = "xflabel";
  static final String defHRName = "XFLabel";
  static final String defCaption = "Label";

  JMenuItem headerItem = null;
  JMenuItem linkItem = null;
  JMenuItem linkControl = null;
  SetPropertyTransaction headerTransaction = null;
  /**
   * One listener serves all three menu entries and picks its action by comparing the event source.
   */
  LocalContextMenuListener lcontextMenuListener = new LocalContextMenuListener();

  public XFLabel(EditorManager man, FormItemFactory parent) {
    super(man, parent);
    init();

    linkItem = addContextMenuEntry(res.getString("LBL_LINK_ITEM"));
    linkItem.setName("item_link_visibility");
    linkControl = addContextMenuEntry(res.getString("xmit_LinkControl"));
    linkControl.setName("item_link_control");
    //separator
    addContextMenuEntry(null);
    headerItem = addContextMenuEntry(res.getString("xmit_TableHeader"));
    headerItem.setName("item_table_header");

    linkItem.addActionListener(lcontextMenuListener);
    linkControl.addActionListener(lcontextMenuListener);
    headerItem.addActionListener(lcontextMenuListener);

  }

  protected void bindViewMethods() {
    super.bindViewMethods();
    connectMethod(getProperty("size"), "setFontSize", new String[] {"java.lang.String"});

    // Unlike the other bindings, bgcolor is bound by Class array with a Color parameter.
    connectMethod(getProperty("bgcolor"), "setBgColor", new Class[] {java.awt.Color.class});

    connectMethod(getProperty("header"), "setHeader", new String[] {"java.lang.String"});

    connectMethod(getProperty("link"), "link", new String[] {"java.lang.String"});
    connectMethod(getProperty("linkedControl"), "linkControl", new String[] {"java.lang.String"});
  }

  class LocalContextMenuListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      if (e.getSource() == linkItem) {
        // If this label already has a link, the click removes it, but only when the linked item
        // still exists. With no link, the manager enters link mode with this label as the
        // destination.
        String lid = (String) getFormManager().linkMap.get(id);
        if (lid != null) {
          FormItem linkedItem = getFormManager().getItemById(lid);
          if (linkedItem != null) {
            unlink();
          }
        }
        else {
          getFormManager().setLinkModeEnabled(true);
          getFormManager().setLinkDestination(that);
        }
      }
      else if (e.getSource() == linkControl) {
        // The same flow as the link entry, using the control-link maps and control-link mode.
        String lid = (String) getFormManager().linkControlMap.get(id);
        if (lid != null) {
          FormItem linkedControlItem = getFormManager().getItemById(lid);
          if (linkedControlItem != null) {
            unlinkControl();
          }
        }
        else {
          getFormManager().setLinkControlModeEnabled(true);
          getFormManager().setLinkDestination(that);
        }
      }
      else if (e.getSource() == headerItem) {
        // "true" in any case counts as on here.
        String val = getProperty("header").getStringValue();
        String b;
        if ("true".equalsIgnoreCase(val)) {
          b = "false";
        }
        else {
          b = "true";
        }
        // Goes through setHeader(String), which opens a transaction only because the new value
        // differs from the current one.
        setHeader(b);
      }
    }
  }

  /*
   * Override: destroy
   */
  public void destroy() {
    // The id is copied locally before super.destroy() and used for the reverse-map lookups
    // afterwards.
    String id = this.id;

    super.destroy();
    //this to the garbage collector
    linkItem = null;
    headerItem = null;

    if (getFormManager() != null) {
      // revLinkMap maps a link target to the label that links to it, so these steps drop another
      // label's link to this one and clear that label's "link" property.
      String lid = (String) getFormManager().revLinkMap.get(id);
      getFormManager().linkMap.remove(lid);
      getFormManager().revLinkMap.remove(id);
      FormItem linkedBy = getFormManager().getItemById(lid);
      if (linkedBy != null) {
        if (linkedBy.hasProperty("link")) {
          linkedBy.setProperty("link", "", true);
        }
      }
    }
    lcontextMenuListener = null;
  }

  /**
   * This only records into pta and changes nothing until commit. A label that already
   * control-links to the same id gets its linkedControl cleared in the same transaction, so each
   * control ends up with one linking label.
   */
  public void linkControl(String id, SetPropertyTransaction pta) {
    String oldLink = (String) getFormManager().revLinkControlMap.get(id);
    if (oldLink != null) {
      FormItem old = getFormManager().getItemById(oldLink);
      if (old instanceof ControlLinkable) {
        ((ControlLinkable) old).unlinkControl(pta);
      }
    }
    pta.addOldPropertyState(this, PROPERTY_LINKEDCONTROL, getProperty(PROPERTY_LINKEDCONTROL).getStringValue());
    pta.addPropertyChange(this, PROPERTY_LINKEDCONTROL, id);
  }

  /**
   * This is the bound view method for "linkedControl". A non-empty id registers the link in both
   * directions; null or "" removes the highlight (when links are shown) and both map entries.
   */
  public void linkControl(String id) {
    if (id != null && !id.equals("")) {
      getFormManager().linkControlMap.put(this.id, id);
      getFormManager().revLinkControlMap.put(id, this.id);
    }
    else {
      if (getFormManager().isShowLinksEnabled()) {
        unhighlightLinkedControl();
      }

      String lid = (String) getFormManager().linkControlMap.get(this.id);
      if (lid != null) {
        getFormManager().revLinkControlMap.remove(lid);
      }
      getFormManager().linkControlMap.remove(this.id);
    }
  }

  /**
   * @return  flag whether link has been set
   */
  public boolean linkControl(FormItem dst) {
    // Linking a label to itself returns false and changes nothing.
    if (this != dst) {
      final FormItem blinkDst = dst;
      // The background thread marks the destination for 100 ms as a blink; the finally block also
      // unmarks it if the sleep is interrupted.
      Thread blink = new Thread() {
        public void run() {
          if (blinkDst != null) {
            blinkDst.setMarked(true);
            try {
              sleep(100);
            }
            catch (InterruptedException exp) {
              return;
            }
            finally {
              blinkDst.setMarked(false);
            }
          }
        }
      };
      blink.start();

      SetPropertyTransaction pta = new SetPropertyTransaction(getFormManager());
      linkControl(dst.id, pta);
      // The header is turned off in the same transaction, so one undo restores both the old link
      // and the old header.
      setHeader("false", pta);
      pta.commit();
      getFormManager().fireUndoableEditHappened(new UndoableEditEvent(getFormManager(), new FormManager.UDSetProperties(getFormManager(), pta)));

			
      if (getFormManager().isShowLinksEnabled()) {
        highlightLinkedControl();
      }

      getFormManager().getFormModel().setChanged();
      return true;
    }
    else
      return false;
  }

  public void setHeader(String s) {
    boolean b = Boolean.valueOf(s).booleanValue();
    // The transaction runs only when the requested value differs from the stored one. For example,
    // s = "true" with header "false" calls setHeader(true), while s = "true" with header "true"
    // skips it. Text such as "yes" parses as false.
    if ((b && getProperty("header").getStringValue().equalsIgnoreCase("true")) == false && (!b &&
        getProperty("header").
        getStringValue().equalsIgnoreCase("false")) == false) {

      setHeader(b);
    }

    // The tint follows s even when no transaction was made.
    if (b) {
      addFilterColor("header", 128, 128, 255);
    }
    else {
      removeFilterColor("header");
    }
    getJCView().repaint();
  }

  /**
   * Turning the header on also clears link and linkedControl in the same transaction; turning it
   * off leaves the links as they are.
   */
  public void setHeader(boolean b) {
    SetPropertyTransaction pta = new SetPropertyTransaction(getFormManager());
    setHeader(b ? "true" : "false", pta);
    if (b) {
      unlink(pta);
      unlinkControl(pta);
    }
    pta.commit();
    getFormManager().fireUndoableEditHappened(new UndoableEditEvent(getFormManager(), new FormManager.UDSetProperties(getFormManager(), pta)));
  }

  public void setHeader(String s, SetPropertyTransaction pta) {
    // This only records the old and new values; the property changes on commit. The model is
    // marked changed and the view repainted right away.
    pta.addOldPropertyState(this, PROPERTY_HEADER, getProperty(PROPERTY_HEADER).getStringValue());
    pta.addPropertyChange(this, PROPERTY_HEADER, s);
    
    getFormManager().getFormModel().setChanged();
    getJCView().repaint();
  }

  public void setBgColor(Color c) {
    if (c != null) {
      JComponent comp = getJCView();
      if (comp != null) {
        // A non-opaque Swing component does not paint its background, so it is made opaque before
        // the colour is set. A null colour is ignored.
        if (comp.isOpaque() == false) {
          comp.setOpaque(true);
        }
        comp.setBackground(c);
      }
    }
  }

  public void unlinkControl() {
    // The highlight is removed even when the item has no "linkedControl" property.
    if (getFormManager().isShowLinksEnabled()) {
      unhighlightLinkedControl();
    }

    if (hasProperty("linkedControl")) {
      SetPropertyTransaction pta = new SetPropertyTransaction(getFormManager());
      unlinkControl(pta);
      pta.commit();
      getFormManager().fireUndoableEditHappened(new UndoableEditEvent(getFormManager(), new FormManager.UDSetProperties(getFormManager(), pta)));
    }
  }

  public void unlinkControl(SetPropertyTransaction pta) {
    pta.addOldPropertyState(this, PROPERTY_LINKEDCONTROL, getProperty(PROPERTY_LINKEDCONTROL).getStringValue());
    pta.addPropertyChange(this, PROPERTY_LINKEDCONTROL, "");
  }

  public void unlink() {
    if (hasProperty("link")) {
      SetPropertyTransaction pta = new SetPropertyTransaction(getFormManager());
      unlink(pta);
      pta.commit();
      getFormManager().fireUndoableEditHappened(new UndoableEditEvent(getFormManager(), new FormManager.UDSetProperties(getFormManager(), pta)));
    }
  }

  public void unlink(SetPropertyTransaction pta) {
    pta.addOldPropertyState(this, "link", getProperty("link").getStringValue());
    pta.addPropertyChange(this, "link", "");
  }

  // Overrides
  // FormItem::initContextMenu

  protected void initContextMenu() {
    super.initContextMenu();
    if ((this.getParent() instanceof XFGrouping) && ((FormItem) this.getParent()).hasProperty("onecell") && ((FormItem) this.getParent()).getProperty("onecell").
        getStringValue().equalsIgnoreCase("true")) {
      headerItem.setEnabled(false);
    }
    else {
      headerItem.setEnabled(true);
    }

    // An empty link shows the "link" text, enabled only when both schemaRef and propertyRef are
    // empty. Otherwise the "unlink" text is shown, and the enabled state is left as it was.
    if (hasProperty("link") && getProperty("link").getStringValue().equals("")) {
      linkItem.setText(res.getString("LBL_LINK_ITEM"));
      if (getProperty("schemaRef").getStringValue().equals("") && getProperty("propertyRef").getStringValue().equals("")) {
        linkItem.setEnabled(true);
      }
      else {
        linkItem.setEnabled(false);
      }
    }
    else {
      linkItem.setText(res.getString("LBL_UNLINK_ITEM"));
    }

    // Here only the exact string "true" selects the table-body text, unlike the toggle, which
    // ignores case.
    if (hasProperty("header") && getProperty("header").getStringValue().equals("true")) {
      headerItem.setText(res.getString("xmit_TableBody"));
    }
    else {
      headerItem.setText(res.getString("xmit_TableHeader"));
    }

    if (hasProperty("linkedControl") && getProperty("linkedControl").getStringValue().equals("")) {
      linkControl.setText(res.getString("xmit_LinkControl"));
    }
    else {
      linkControl.setText(res.getString("xmit_UnlinkControl"));
    }

  }

  /**
   * Only this label's link is recorded; unlike linkControl, no other label's link to the same id
   * is cleared here.
   */
  public void link(String id, SetPropertyTransaction pta) {
    pta.addOldPropertyState(this, "link", getProperty("link").getStringValue());
    pta.addPropertyChange(this, "link", id);
  }

  /**
   * This is the bound view method for "link" and works like linkControl(String), using linkMap and
   * revLinkMap.
   */
  public void link(String id) {
    if (id != null && !id.equals("")) {
      getFormManager().linkMap.put(this.id, id);
      getFormManager().revLinkMap.put(id, this.id);
    }
    else {
      if (getFormManager().isShowLinksEnabled()) {
        unhighlightLinked();
      }

      String lid = (String) getFormManager().linkMap.get(this.id);
      if (lid != null) {
        getFormManager().revLinkMap.remove(lid);
      }
      getFormManager().linkMap.remove(this.id);
    }
  }

  /**
   * @return  flag whether link has been set
   */
  public boolean link(FormItem dst) {
    // Works like linkControl(FormItem), but records "link" and highlights with highlightLinked.
    if (this != dst) {
      final FormItem blinkDst = dst;
      Thread blink = new Thread() {
        public void run() {
          if (blinkDst != null) {
            blinkDst.setMarked(true);
            try {
              sleep(100);
            }
            catch (InterruptedException exp) {
              return;
            }
            finally {
              blinkDst.setMarked(false);
            }
          }
        }
      };
      blink.start();

      SetPropertyTransaction pta = new SetPropertyTransaction(getFormManager());
      link(dst.id, pta);
      setHeader("false", pta);
      pta.commit();
      getFormManager().fireUndoableEditHappened(new UndoableEditEvent(getFormManager(), new FormManager.UDSetProperties(getFormManager(), pta)));

			
      if (getFormManager().isShowLinksEnabled()) {
        highlightLinked();
      }

      getFormManager().getFormModel().setChanged();
      return true;
    }
    else
      return false;
  }
}
