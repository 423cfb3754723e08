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

/** Job 9: the button wizard plug-in adds save, cancel and reset buttons to an edit form. */
public class ButtonWizardTest {

  @Test
  public void addsButtonsToTheEditForm() throws Exception {
    final EditorManager em = ClientStart.start();
    final XFPlugin plugin = em.getPlugin("ButtonWizard");
    assertNotNull(plugin);
    final Object[] out = new Object[4];
    ClientStart.onEdt(new Runnable() { public void run() {
      em.setUnchanged();
      em.newProject();
      FormItem root = em.getEditorModel().getFormManager().getFormModel().getRootGroup();
      out[0] = Boolean.valueOf(ButtonWizard.findButtonOrLink(root, "save"));
    }});
    ClientStart.answer = "button_ok";
    try {
      ClientStart.onEdt(new Runnable() { public void run() {
        try {
          // the wizard's menu entry, as the Extras menu offers it
          plugin.getMenuEntry().doClick();
        } catch (MenuEntryNotSupportedException e) {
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
}
