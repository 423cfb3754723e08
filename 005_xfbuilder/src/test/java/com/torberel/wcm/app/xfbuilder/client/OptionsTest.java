package com.torberel.wcm.app.xfbuilder.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Dialog;

import javax.swing.JTextField;

import org.junit.Test;

/** Job 7: project details and client settings in the options dialog; cancel rolls back. */
public class OptionsTest {

  private static void fill(java.awt.Container d, String key, String value) {
    JTextField tf = (JTextField) ClientStart.findNamed(d, key);
    // other dialogs (such as an error message) have no such field
    if (tf == null) return;
    tf.setText(value);
    tf.postActionEvent();
  }

  @Test
  public void setsProjectDetailsAndClientSettings() throws Exception {
    final EditorManager em = ClientStart.start();
    ClientStart.onEdt(new Runnable() { public void run() {
      em.setUnchanged();
      em.newProject();
    }});
    final int[] result = new int[2];
    ClientStart.hook = new ClientStart.DialogHook() {
      public void dialogShown(Dialog d) {
        fill(d, "title", "Press Release");
        fill(d, "ServerTimeout", "55");
      }
    };
    ClientStart.answer = "button_yes";
    try {
      ClientStart.onEdt(new Runnable() { public void run() {
        result[0] = em.getEditorView().showProjectDetail();
      }});
      ClientStart.hook = new ClientStart.DialogHook() {
        public void dialogShown(Dialog d) {
          fill(d, "title", "Discarded");
        }
      };
      ClientStart.answer = "button_no";
      ClientStart.onEdt(new Runnable() { public void run() {
        result[1] = em.getEditorView().showProjectDetail();
      }});
    } finally {
      ClientStart.hook = null;
      ClientStart.answer = null;
    }
    // a value on the global settings pane is sent to the server at once; offline that save
    // fails with a message
    ClientStart.takeClosedDialogs();
    ClientStart.onEdt(new Runnable() { public void run() {
      fill(em.getEditorView().ProjectDetail.getGeneralPane(), "preview", "http://127.0.0.1:1/preview");
    }});
    String error = java.util.ResourceBundle.getBundle("com.torberel.wcm.app.xfbuilder.client.Res", em.getUserLocale()).getString("xtit_error");
    java.util.List titles = new java.util.ArrayList();
    for (int i = 0; i < 100 && !titles.contains(error); i++) titles.addAll(ClientStart.waitForDialog(100));
    assertTrue(titles.toString(), titles.contains(error));
    assertEquals(3, result[0]);
    assertFalse(result[1] == 3);
    assertEquals("Press Release", em.getEditorModel().getProjectProperty("title"));
    assertEquals("55", em.getEditorModel().getUserSettings().getProperty("ServerTimeout"));
  }
}
