/*
 * Both tests start the client, open a new project and get the ButtonWizard plug-in by name. They
 * click its menu entry while ClientStart.answer is "button_ok", and clear the answer again in
 * finally. The first test checks through ButtonWizard.findButtonOrLink that the root group has no
 * save button before the click and both save and cancel after it. The second adds an XFButton with
 * action save first, then uses styleOf to check that the cancel button the wizard adds has style
 * "button".
 */
package com.torberel.wcm.app.xfbuilder.client.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torberel.wcm.app.xfbuilder.client.ClientStart;
import com.torberel.wcm.app.xfbuilder.client.EditorManager;
import com.torberel.wcm.app.xfbuilder.client.form.item.FormItem;
import com.torberel.wcm.app.xfbuilder.client.plugin.plugins.buttonwizard.ButtonWizard;

import java.util.Iterator;

import org.junit.Test;

/** The button wizard plug-in adds save, cancel and reset buttons to an edit form. */
public class ButtonWizardTest {

  @Test
  public void addsButtonsToTheEditForm() throws Exception {
    final EditorManager em = ClientStart.start();
    // The plug-in is looked up by name; null would mean it is not loaded.
    final XFPlugin plugin = em.getPlugin("ButtonWizard");
    assertNotNull(plugin);
    final Object[] out = new Object[4];
    ClientStart.onEdt(new Runnable() { public void run() {
      em.setUnchanged();
      em.newProject();
      FormItem root = em.getEditorModel().getFormManager().getFormModel().getRootGroup();
      // A new project's form starts without a save button.
      out[0] = Boolean.valueOf(ButtonWizard.findButtonOrLink(root, "save"));
    }});
    // Set just for the wizard's click and reset in finally, so later tests do not inherit the
    // answer.
    ClientStart.answer = "button_ok";
    try {
      ClientStart.onEdt(new Runnable() { public void run() {
        try {
          // the wizard's menu entry, as the Extras menu offers it
          plugin.getMenuEntry().doClick();
        } catch (MenuEntryNotSupportedException e) {
          // Runnable.run cannot throw a checked exception, so it is wrapped and the test fails
          // with it.
          throw new RuntimeException(e);
        }
        FormItem root = em.getEditorModel().getFormManager().getFormModel().getRootGroup();
        out[1] = Boolean.valueOf(ButtonWizard.findButtonOrLink(root, "save"));
        out[2] = Boolean.valueOf(ButtonWizard.findButtonOrLink(root, "cancel"));
      }});
    } finally {
      ClientStart.answer = null;
    }
    assertEquals(Boolean.FALSE, out[0]);
    assertEquals(Boolean.TRUE, out[1]);
    assertEquals(Boolean.TRUE, out[2]);
  }

  /** the style of the first button below the item with the action, null if there is none */
  private static String styleOf(FormItem item, String action) {
    // Pre-order depth-first search: each child is checked before its own subtree and the first
    // match wins; hasProperty guards items that have no action, and null means no match anywhere.
    for (int i = 0; i < item.getChildCount(); i++) {
      FormItem ch = (FormItem) item.getChildAt(i);
      if (ch.hasProperty("action") && action.equals(ch.getProperty("action").getStringValue())) {
        return ch.getProperty("style").getStringValue();
      }
      String s = styleOf(ch, action);
      if (s != null) return s;
    }
    return null;
  }

  /** With a save button already there, the buttons the wizard adds still get their styles. */
  @Test
  public void stylesTheButtonsAfterAnExistingOne() throws Exception {
    final EditorManager em = ClientStart.start();
    final XFPlugin plugin = em.getPlugin("ButtonWizard");
    ClientStart.onEdt(new Runnable() { public void run() {
      em.setUnchanged();
      em.newProject();
      FormItem root = em.getEditorModel().getFormManager().getFormModel().getRootGroup();
      FormItem save = em.getFormItemFactory().createFormItem(em, "XFButton");
      // The save button is placed straight into the root group, with its action set after adding
      // it.
      root.add(save);
      save.setProperty("action", "save", false);
    }});
    final String[] style = new String[1];
    ClientStart.answer = "button_ok";
    try {
      ClientStart.onEdt(new Runnable() { public void run() {
        try {
          plugin.getMenuEntry().doClick();
        } catch (MenuEntryNotSupportedException e) {
          throw new RuntimeException(e);
        }
        style[0] = styleOf(em.getEditorModel().getFormManager().getFormModel().getRootGroup(), "cancel");
      }});
    } finally {
      ClientStart.answer = null;
    }
    // The cancel button the wizard adds after the existing save button has style "button".
    assertEquals("button", style[0]);
  }
}
