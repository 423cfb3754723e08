/*
 * Drives the editor end to end through ClientStart and checks its local copies. The first test
 * builds a project on the event thread, saves it under the client's home folder with an XFWorker,
 * then clears the editor and reopens the project to find its schema node and form item again. The
 * second test copies the current files to .xfb___save_file files and rolls the main files back to
 * build the disk state of an interrupted save, then checks how opening treats it. Model changes
 * run inside ClientStart.onEdt, while saves and opens start from the test thread and are awaited
 * with join.
 */
package com.torberel.wcm.app.xfbuilder.client.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torberel.wcm.app.xfbuilder.client.ClientStart;
import com.torberel.wcm.app.xfbuilder.client.EditorManager;
import com.torberel.wcm.app.xfbuilder.client.data.DataView;
import com.torberel.wcm.app.xfbuilder.client.data.GenericDataObject;
import com.torberel.wcm.app.xfbuilder.client.data.XNode;
import com.torberel.wcm.app.xfbuilder.client.form.FormManager;
import com.torberel.wcm.app.xfbuilder.client.form.item.FormItem;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

/** A project saved to ~/.xfbuilder/<project>/ and opened from there. */
public class LocalCopyTest {

  @Test
  public void savesAndOpensLocalCopy() throws Exception {
    final EditorManager em = ClientStart.start();
    ClientStart.onEdt(new Runnable() { public void run() {
      em.setUnchanged();
      em.newProject();
      em.getEditorModel().setProjectName("demo");
      DataView dv = em.getEditorModel().getDataManager().getDataView();
      // Adds a schema node named title under the first child of the schema root; after the reopen
      // it is looked up as /DataSchema/data/title, so that first child is expected to be data.
      dv.addSchemaNode((XNode) dv.getSchemaNode().getChildAt(0), -1, "title");
      FormManager fm = em.getEditorModel().getFormManager();
      FormItem label = em.getFormItemFactory().createFormItem(em, "XFLabel");
      label.createDefaultChildren();
      // The label goes into the root group of the current form model; after the reopen the
      // root-group children summed over all forms must come to exactly 1.
      fm.insertItems(fm.getFormModel(), fm.getFormModel().getRootGroup(), new Vector(Arrays.asList(new Object[] {label})), true);
    }});
    XFWorker save = em.saveCurrentProjectToClient();
    // join waits at most 30 seconds, and success is checked only after that wait.
    save.join(30000);
    assertTrue(save.success);
    // Each project gets its own folder under .xfbuilder in the home folder ClientStart reports,
    // named after the project.
    File dir = new File(ClientStart.getHome(), ".xfbuilder/demo");
    assertTrue(new File(dir, "demo-Schema.xml").isFile());
    assertTrue(new File(dir, "demo-GUIModel-internal.xml").isFile());
    assertTrue(em.existsProjectLocally("demo"));

    ClientStart.onEdt(new Runnable() { public void run() {
      em.setUnchanged();
      em.newProject();
    }});
    // Shows the reset really emptied the form, so the count of 1 after the reopen can only come
    // from the saved files.
    assertEquals(0, em.getEditorModel().getFormManager().getFormModel().getRootGroup().getChildCount());
    // A project with no local folder gives no worker at all, not a failing one.
    assertNull(em.openProjectFromClient("missing"));
    XFWorker open = em.openProjectFromClient("demo");
    open.join(30000);
    // The anonymous Runnable can only write to final locals through a holder, so results read on
    // the event thread come out through this array.
    final Object[] out = new Object[2];
    ClientStart.onEdt(new Runnable() { public void run() {
      out[0] = em.getEditorModel().getDataManager().getSchemaNode("/DataSchema/data/title");
      int n = 0;
      Vector forms = em.getEditorModel().getFormManager().getFormModelVector();
      for (int i = 0; i < forms.size(); i++) {
        n += ((com.torberel.wcm.app.xfbuilder.client.form.FormModel) forms.get(i)).getRootGroup().getChildCount();
      }
      out[1] = new Integer(n);
    }});
    assertEquals("demo", em.getEditorModel().getProjectName());
    assertNotNull(out[0]);
    assertEquals(new Integer(1), out[1]);
  }

  /**
   * Suffixes of the four project files the second test snapshots and rewrites; each is put between
   * the project name and .xml, e.g. unfinished-Schema.xml.
   */
  private static final String[] FILES = {"-Schema", "-GUIModel-internal", "-Properties", "-ProjectSettings"};

  /**
   * Inserts one default XFLabel into the root group of the current form, on the event thread; each
   * call adds one more label, which is what makes the second save differ from the first.
   */
  private static void addLabel(final EditorManager em) throws Exception {
    ClientStart.onEdt(new Runnable() { public void run() {
      FormManager fm = em.getEditorModel().getFormManager();
      FormItem label = em.getFormItemFactory().createFormItem(em, "XFLabel");
      label.createDefaultChildren();
      fm.insertItems(fm.getFormModel(), fm.getFormModel().getRootGroup(), new Vector(Arrays.asList(new Object[] {label})), true);
    }});
  }

  /**
   * Clears the editor, opens the named project from the client folder, waits up to 30 seconds and
   * returns the root-group children summed over every form model, e.g. 2 after two addLabel calls
   * and a save.
   */
  private static int openAndCount(final EditorManager em, String name) throws Exception {
    ClientStart.onEdt(new Runnable() { public void run() {
      em.setUnchanged();
      em.newProject();
    }});
    XFWorker open = em.openProjectFromClient(name);
    open.join(30000);
    final int[] n = new int[1];
    ClientStart.onEdt(new Runnable() { public void run() {
      Vector forms = em.getEditorModel().getFormManager().getFormModelVector();
      for (int i = 0; i < forms.size(); i++) {
        n[0] += ((com.torberel.wcm.app.xfbuilder.client.form.FormModel) forms.get(i)).getRootGroup().getChildCount();
      }
    }});
    return n[0];
  }

  /** A save that stopped before its copy step is opened from its temporary files, a partly removed set is not. */
  @Test
  public void opensTheTemporaryFilesOfAnUnfinishedSave() throws Exception {
    final EditorManager em = ClientStart.start();
    ClientStart.onEdt(new Runnable() { public void run() {
      em.setUnchanged();
      em.newProject();
      em.getEditorModel().setProjectName("unfinished");
    }});
    addLabel(em);
    XFWorker save = em.saveCurrentProjectToClient();
    save.join(30000);
    assertTrue(save.success);
    File dir = new File(ClientStart.getHome(), ".xfbuilder/unfinished");
    // Keeps the bytes of the first save, which holds one label, so they can be written back later
    // to stand for files the second save never replaced.
    byte[][] first = new byte[FILES.length][];
    for (int i = 0; i < FILES.length; i++) {
      first[i] = Files.readAllBytes(new File(dir, "unfinished" + FILES[i] + ".xml").toPath());
    }
    addLabel(em);
    save = em.saveCurrentProjectToClient();
    save.join(30000);
    assertTrue(save.success);
    // the second save wrote its temporary files but stopped before copying them
    for (int i = 0; i < FILES.length; i++) {
      File f = new File(dir, "unfinished" + FILES[i] + ".xml");
      // Each current file, holding two labels, becomes its .xfb___save_file copy, and the file
      // itself is rolled back to the one-label bytes; the open must still count 2, so the content
      // of the copies is what gets opened.
      Files.copy(f.toPath(), new File(dir, f.getName() + ".xfb___save_file").toPath(), StandardCopyOption.REPLACE_EXISTING);
      Files.write(f.toPath(), first[i]);
    }
    // Drains the closed dialogs gathered so far, so the check at the end covers only the two opens
    // that follow.
    ClientStart.takeClosedDialogs();
    assertEquals(2, openAndCount(em, "unfinished"));

    // the copy went through and the removal of the temporary files stopped after the first one
    for (int i = 0; i < FILES.length; i++) {
      File f = new File(dir, "unfinished" + FILES[i] + ".xml");
      // The main files get the two-label content back from the copies, as if the copy step had
      // finished.
      Files.copy(new File(dir, f.getName() + ".xfb___save_file").toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    // Only the schema copy is deleted, leaving the other three copies beside complete main files;
    // the open must count 2 and close no dialog.
    assertTrue(new File(dir, "unfinished-Schema.xml.xfb___save_file").delete());
    assertEquals(2, openAndCount(em, "unfinished"));
    assertTrue(ClientStart.takeClosedDialogs().isEmpty());
  }
}
