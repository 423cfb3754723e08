/*
 * Starts the client through ClientStart and checks that the main window comes up offline, with the
 * versions checked and a new project holding forms and a data schema. It then clicks menu items
 * found by their text or name: the inverted low-vision theme and back to the default, the Windows
 * look and feel, the help item's state and About. The second test sets the Global "Version"
 * property and re-inits the version manager. It reads the About text through a dialog hook, then
 * restores the property and inits again in finally, so later tests see the old version.
 */
package com.torberel.wcm.app.xfbuilder.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.torberel.wcm.app.xfbuilder.client.lookandfeel.XFLafHighContrast;
import com.torberel.wcm.app.xfbuilder.util.Global;

import java.awt.Component;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;

import org.junit.Test;

/** The main window opens offline, versions are checked, look and feel, help and about. */
public class StartTest {

  /**
   * Walks each menu of the bar in order and returns the first item whose shown text or component
   * name equals the given string, or null; a missing item therefore fails as a
   * NullPointerException at doClick.
   */
  private static JMenuItem findItem(EditorView view, String text) {
    for (int m = 0; m < view.menuBar.getMenuCount(); m++) {
      JMenu menu = view.menuBar.getMenu(m);
      // JMenuBar.getMenu gives null for a bar component that is not a JMenu, and JMenu.getItem
      // gives null for a separator; both are skipped.
      for (int i = 0; menu != null && i < menu.getItemCount(); i++) {
        JMenuItem item = menu.getItem(i);
        if (item != null && (text.equals(item.getText()) || text.equals(item.getName()))) return item;
      }
    }
    return null;
  }

  @Test
  public void startsOfflineWithLookAndFeelHelpAndAbout() throws Exception {
    final EditorManager em = ClientStart.start();
    assertTrue(em.versionsChecked());
    assertFalse(em.isServerConnected());
    assertTrue(em.getXFormsBuilder().editorFrame.isShowing());
    assertTrue(em.getEditorView().isShowing());
    // a new project with its data model and forms is open
    assertTrue(em.getEditorModel().getFormManager().getFormModelVector().size() > 0);
    assertNotNull(em.getEditorModel().getDataManager().getDataView().getSchemaNode());

    // The bundle follows the editor's user locale, so the looked-up menu texts match the ones the
    // view shows.
    final ResourceBundle res = ResourceBundle.getBundle("com.torberel.wcm.app.xfbuilder.client.Res", em.getUserLocale());
    final EditorView view = em.getEditorView();
    ClientStart.onEdt(new Runnable() { public void run() {
      findItem(view, res.getString("xmit_LowVisionIverted")).doClick();
    }});
    // The chosen theme is a Metal theme, so the look and feel itself stays Metal and only the
    // current theme's name changes.
    assertSame(XFLafHighContrast.LOW_VISION_INVERTED, XFLafHighContrast.SELECTED_THEME);
    assertTrue(UIManager.getLookAndFeel() instanceof MetalLookAndFeel);
    assertEquals("Low Vision Inverted", MetalLookAndFeel.getCurrentTheme().getName());
    ClientStart.onEdt(new Runnable() { public void run() {
      findItem(view, res.getString("xmit_Default")).doClick();
    }});
    // The default entry leaves no high-contrast theme selected.
    assertNull(XFLafHighContrast.SELECTED_THEME);
    // the Windows look and feel is not there on this platform: the current one stays
    ClientStart.onEdt(new Runnable() { public void run() {
      findItem(view, res.getString("xmit_Windows")).doClick();
    }});
    assertTrue(UIManager.getLookAndFeel() instanceof MetalLookAndFeel);

    // help is offered because a help link was given
    assertTrue(findItem(view, "item_xfbuilder_help").isEnabled());

    ClientStart.takeClosedDialogs();
    // invokeLater returns at once, so this thread is not held by the click and can wait up to
    // 10000 ms for the dialog; exactly one title is expected.
    javax.swing.SwingUtilities.invokeLater(new Runnable() { public void run() {
      findItem(view, "item_about").doClick();
    }});
    List titles = ClientStart.waitForDialog(10000);
    assertEquals(1, titles.size());
  }

  @Test
  public void aboutShowsTheClientVersion() throws Exception {
    final EditorManager em = ClientStart.start();
    // Kept so the finally block can put the property back for later tests.
    final String old = Global.getProperty("Version");
    final String[] text = new String[1];
    // Copies the text of the dialog's JTextArea into a one-slot array, since the anonymous class
    // cannot assign a local variable.
    ClientStart.hook = new ClientStart.DialogHook() { public void dialogShown(java.awt.Dialog d) {
      text[0] = ((JTextArea) ClientStart.findComponent(d, JTextArea.class)).getText();
    }};
    try {
      // a client of another version than its form items
      Global.setProperty("Version", "6.4.1.9");
      // init runs after the change here and again after the restore in finally.
      em.getVersionManager().init();
      ClientStart.takeClosedDialogs();
      javax.swing.SwingUtilities.invokeLater(new Runnable() { public void run() {
        findItem(em.getEditorView(), "item_about").doClick();
      }});
      ClientStart.waitForDialog(10000);
    } finally {
      ClientStart.hook = null;
      Global.setProperty("Version", old);
      em.getVersionManager().init();
    }
    // The About text is the assertion message, so a failure shows what the dialog said.
    assertTrue(text[0], text[0].contains("6.4.1.9"));
  }
}
