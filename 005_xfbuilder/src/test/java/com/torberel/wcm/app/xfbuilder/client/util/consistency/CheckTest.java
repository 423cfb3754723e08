/*
 * Builds a form holding a default text field and a default image, runs the project consistency
 * check and the Section 508 check through the EditorManager, and expects both reports to fail. It
 * then hands the reports to the FormManager on the event thread and walks the info pane's
 * component tree to find the error panes, checking that a pane shows each report.
 */
package com.torberel.wcm.app.xfbuilder.client.util.consistency;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torberel.wcm.app.xfbuilder.client.ClientStart;
import com.torberel.wcm.app.xfbuilder.client.EditorManager;
import com.torberel.wcm.app.xfbuilder.client.form.FormManager;
import com.torberel.wcm.app.xfbuilder.client.form.item.FormItem;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

/** Consistency check and Section 508 check of a form, shown in the report panes. */
public class CheckTest {

  /**
   * Collects every ConsistencyErrorPane below c, depth first; a pane that is also a Container is
   * searched as well, so panes nested inside panes are found too.
   */
  private static void panes(Container c, List out) {
    for (int i = 0; i < c.getComponentCount(); i++) {
      Component ch = c.getComponent(i);
      if (ch instanceof ConsistencyErrorPane) out.add(ch);
      if (ch instanceof Container) panes((Container) ch, out);
    }
  }

  @Test
  public void reportsProblemsOfAForm() throws Exception {
    final EditorManager em = ClientStart.start();
    ClientStart.onEdt(new Runnable() { public void run() {
      em.setUnchanged();
      em.newProject();
      FormManager fm = em.getEditorModel().getFormManager();
      Vector items = new Vector();
      // The names are the factory's item class keys; each item gets its default children before
      // both are inserted in one insertItems call.
      String[] cls = {"XFTextField", "XFImage"};
      for (int i = 0; i < cls.length; i++) {
        FormItem item = em.getFormItemFactory().createFormItem(em, cls[i]);
        item.createDefaultChildren();
        items.add(item);
      }
      fm.insertItems(fm.getFormModel(), fm.getFormModel().getRootGroup(), items, true);
    }});
    // the checks run off the event thread, as the menu actions run them
    final ConsistencyCheckReport project = em.checkConsistency();
    final ConsistencyCheckReport s508 = em.check508Compliance();
    // an edit form without a save button and an unbound text field are reported
    assertFalse(project.ok());
    // the image has no alternative text
    assertFalse(s508.ok());
    final List found = new ArrayList();
    ClientStart.onEdt(new Runnable() { public void run() {
      FormManager fm = em.getEditorModel().getFormManager();
      // The updates change Swing components, so they run on the event thread, and the panes are
      // looked up only after both reports are in place.
      fm.updateProjectCheck(project);
      fm.update508Check(s508);
      List panes = new ArrayList();
      panes(fm.getInfoPane(), panes);
      for (int i = 0; i < panes.size(); i++) {
        found.add(((ConsistencyErrorPane) panes.get(i)).getReport());
      }
    }});
    assertTrue(found.contains(project));
    assertTrue(found.contains(s508));
    assertNotNull(project.getAll());
  }
}
